package com.symetix.neoapplib.controls.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.symetix.neoapplib.controls.cursor.SQLiteListCursor;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.nkt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The catalog's list (J8, J9) as ListView recycles its rows: row type, separator counts, taps. */
@RunWith(RobolectricTestRunner.class)
public class ListUniAdapterTest {

    private static String text(View row, int id) {
        TextView v = row.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void recycledRowsTakeTheirNewTypeEmptyGroupsHideAndSeparatorsTakeNoTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // A category, a featured header with no companies under it, the all header, one company.
        SQLiteCursor rows = (SQLiteCursor) db.rawQuery(
                "SELECT -1 AS _sep, 10 AS id, 'Cat' AS name, 2 AS counter, 0 AS is_comp, 0 AS added"
                + " UNION ALL SELECT 0, -1, 'Featured', 0, 0, 0 UNION ALL SELECT 0, -1, 'All', 0, 0, 0"
                + " UNION ALL SELECT -1, 101, 'Comp', 0, 1, 1", null);
        ListUniAdapter adapter = new ListUniAdapter("_sep", 1, "", "", activity, R.layout.catalog_list_category_item,
                new SQLiteListCursor(rows), new ListUniParams[] {
                        new ListUniParams(R.id.catalog_list_category_item1,
                                new String[] {"name", "counter", "is_comp", "added"},
                                new int[] {R.id.category_name, R.id.category_count, R.id.list_item_category_checkbox,
                                        R.id.list_item_category_checkbox},
                                new DataSetType[] {DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                        DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT, DataSetType.BOOL_TO_VISIBILITY,
                                        DataSetType.BOOL_TO_CHECKBOX_STATE}),
                        new ListUniParams(R.id.catalog_list_category_item2, new String[] {"name", "sepCounter"},
                                new int[] {R.id.separator_category_name, R.id.separator_category_count},
                                new DataSetType[] {DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                        DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT})},
                0, true, null);
        assertEquals(4, adapter.getCount());

        View row = adapter.getView(3, null, null);
        CheckBox fav = row.findViewById(R.id.list_item_category_checkbox);
        assertEquals(View.VISIBLE, shown(row, R.id.catalog_list_category_item1));
        assertEquals(View.GONE, shown(row, R.id.catalog_list_category_item2));
        assertEquals(View.VISIBLE, fav.getVisibility());
        assertTrue(fav.isChecked());

        // The company's view reused for the category: its count shows, its checkbox goes.
        assertSame(row, adapter.getView(0, row, null));
        assertEquals("Cat", text(row, R.id.category_name));
        assertEquals("(2)", text(row, R.id.category_count));
        assertEquals(View.GONE, fav.getVisibility());

        // A header followed at once by the next header counts nothing and is hidden.
        adapter.getView(1, row, null);
        assertEquals(View.GONE, shown(row, R.id.catalog_list_category_item1));
        assertEquals(View.GONE, shown(row, R.id.catalog_list_category_item2));
        adapter.getView(2, row, null);
        assertEquals(View.VISIBLE, shown(row, R.id.catalog_list_category_item2));
        assertEquals("All", text(row, R.id.separator_category_name));
        assertEquals("(1)", text(row, R.id.separator_category_count));

        // Back to a company row: the header part goes again, the checkbox comes back.
        adapter.getView(3, row, null);
        assertEquals(View.VISIBLE, shown(row, R.id.catalog_list_category_item1));
        assertEquals(View.GONE, shown(row, R.id.catalog_list_category_item2));
        assertEquals(View.VISIBLE, fav.getVisibility());
        assertEquals("", text(row, R.id.category_count));

        // A tap on a header must not reach the screen's item listener.
        assertTrue(adapter.isEnabled(0));
        assertFalse(adapter.isEnabled(1));
        assertFalse(adapter.isEnabled(2));
        assertTrue(adapter.isEnabled(3));
        db.close();
    }
}
