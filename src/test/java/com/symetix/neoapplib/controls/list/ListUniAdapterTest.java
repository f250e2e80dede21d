/*
 * Exercises ListUniAdapter under Robolectric. The tests cover how one recycled row view switches
 * between its item part and its header part, how headers with no items under them are hidden and
 * disabled, and how a filtered list maps shown positions onto loaded rows. They also check that
 * expansion fetches the next page in the background and applies it on the main looper. Pages feeds
 * in-memory rows through the UniFilter listener path, and load() drives the paused AsyncTask
 * executor and the main looper so each step runs in a known order. Two smaller checks cover
 * closing both cursors of a count query, and how image URIs and date strings are passed on.
 */
package com.symetix.neoapplib.controls.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.symetix.neoapplib.controls.cursor.IListCursor;
import com.symetix.neoapplib.controls.cursor.InMemListCursor;
import com.symetix.neoapplib.controls.cursor.InMemRaw;
import com.symetix.neoapplib.controls.cursor.SQLiteListCursor;
import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.controls.viewdata.Setter;
import com.symetix.neoapplib.controls.viewdata.UniImageDisplayer;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataBaseSupporter;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.nkt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The catalog's list as ListView recycles its rows: row type, separator counts, taps. */
@RunWith(RobolectricTestRunner.class)
public class ListUniAdapterTest {

    /**
     * Returns the text only while the TextView is visible, so a hidden field compares as an empty
     * string whatever stale text a recycled view still holds.
     */
    private static String text(View row, int id) {
        TextView v = row.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /**
     * Visibility of the view with that id inside the row, such as the item part or the header part
     * of a two-type row.
     */
    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /** A filter over in-memory rows (_sep, name) as a server gives them: total, then pages from start. */
    private static class Pages extends UniFilter {
        /**
         * Rows in server order, each {_sep, name}; in these tests -1 marks an item and 0 a header.
         */
        final List<Object[]> rows;
        /**
         * How many rows one queryWithCursor call returns.
         */
        final int size;
        /**
         * Offset of the last query, read by a test to see where expansion asked to continue.
         */
        int start;

        Pages(int total, int size, Object[]... rows) {
            // Sets the inherited total as a server would report it; it may exceed the rows held,
            // so there is always more to ask for.
            this.total = total;
            this.size = size;
            this.rows = Arrays.asList(rows);
        }

        /**
         * Returns true without reading any input, since generate builds no fields for this filter.
         */
        @Override
        protected boolean fillVals() {
            return true;
        }

        @Override
        public void generate(LinearLayout layout, Context context) {}

        @Override
        public IListCursor queryWithCursor(int start, InMemRaw lastraw) {
            // Recorded before building the page so a test can read the offset that expansion asked
            // for.
            this.start = start;
            List<InMemRaw> page = new ArrayList<>();
            // Takes rows from start up to start + size, clipped to the list, with a negative start
            // treated as 0; for example start 2 with size 2 over four rows yields rows 2 and 3.
            for (int i = Math.max(start, 0); i < Math.min(rows.size(), Math.max(start, 0) + size); i++)
                page.add(new InMemRaw(rows.get(i)));
            // The column names match the keys the ListUniParams use, with _sep as the header
            // column that init receives when there are two row types.
            return new InMemListCursor(new String[] {"_sep", "name"}, page);
        }
    }

    /**
     * Holds AsyncTask background work until a test calls runAll, so background and UI steps run in
     * an order the test chooses.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    /** A list over the filter's first page, loaded as a screen does: the query in the background. */
    private ListUniAdapter load(Pages filter, String text, int expander, ListUniParams... params) throws Exception {
        // Installed before applyFilters so the query task waits on this executor until runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ListUniAdapter adapter = new ListUniAdapter();
        // With two ListUniParams the _sep column picks each row's type; with one, no header column
        // is passed and every row uses the same layout.
        adapter.init(params.length > 1 ? "_sep" : null, -1, text, "name", Robolectric.buildActivity(Activity.class).get(),
                R.layout.search_list_item, params, expander, true, null);
        // Registering the adapter as listener is what hands it the results of applyFilters.
        filter.setFilterListener(adapter);
        filter.applyFilters();
        // runAll performs the query, and idling the main looper then delivers the result to the
        // adapter on the UI thread.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return adapter;
    }

    @Test
    public void recycledRowsTakeTheirNewTypeEmptyGroupsHideAndSeparatorsTakeNoTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // In-memory database with a null path, used only to get a real SQLiteCursor for
        // SQLiteListCursor.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // A category, a featured header with no companies under it, the all header, one company.
        SQLiteCursor rows = (SQLiteCursor) db.rawQuery(
                "SELECT -1 AS _sep, 10 AS id, 'Cat' AS name, 2 AS counter, 0 AS is_comp, 0 AS added"
                + " UNION ALL SELECT 0, -1, 'Featured', 0, 0, 0 UNION ALL SELECT 0, -1, 'All', 0, 0, 0"
                + " UNION ALL SELECT -1, 101, 'Comp', 0, 1, 1", null);
        // Rows with _sep -1 use the first ListUniParams and rows with 0 the second; both parts
        // live in one inflated layout, one shown and the other gone. sepCounter is no column of
        // the query: the expectations show it as the number of items up to the next header, so All
        // followed by one company shows (1).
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
        // An expander id of 0 adds no extra row, so the count is just the four cursor rows.
        assertEquals(4, adapter.getCount());

        // Row 3 is the company: is_comp 1 shows the checkbox and added 1 checks it, both on the
        // same CheckBox.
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
        // is_comp 0 must hide the checkbox on the reused view; a state left over from the company
        // row would fail here.
        assertEquals(View.GONE, fav.getVisibility());

        // A header followed at once by the next header counts nothing and is hidden.
        adapter.getView(1, row, null);
        assertEquals(View.GONE, shown(row, R.id.catalog_list_category_item1));
        assertEquals(View.GONE, shown(row, R.id.catalog_list_category_item2));
        adapter.getView(2, row, null);
        assertEquals(View.VISIBLE, shown(row, R.id.catalog_list_category_item2));
        assertEquals("All", text(row, R.id.separator_category_name));
        // One company lies between All and the end of the list, hence (1).
        assertEquals("(1)", text(row, R.id.separator_category_count));

        // Back to a company row: the header part goes again, the checkbox comes back.
        adapter.getView(3, row, null);
        assertEquals(View.VISIBLE, shown(row, R.id.catalog_list_category_item1));
        assertEquals(View.GONE, shown(row, R.id.catalog_list_category_item2));
        assertEquals(View.VISIBLE, fav.getVisibility());
        // The company's counter is 0 and shows no count, so the category's (2) must not linger on
        // the reused view.
        assertEquals("", text(row, R.id.category_count));

        // A tap on a header must not reach the screen's item listener.
        assertTrue(adapter.isEnabled(0));
        // Headers are disabled whether empty or not; items of either kind stay enabled.
        assertFalse(adapter.isEnabled(1));
        assertFalse(adapter.isEnabled(2));
        assertTrue(adapter.isEnabled(3));
        db.close();
    }

    @Test
    public void filteredListShowsOnlyGroupsWithMatchesAndMapsItsRows() throws Exception {
        // Ten items on the server, six rows loaded; "open" leaves no item under Afternoon.
        Pages filter = new Pages(10, 6, new Object[] {-1, "Grand opening"}, new Object[] {-1, "Lunch"},
                new Object[] {0, "Afternoon"}, new Object[] {-1, "Tea"}, new Object[] {0, "Evening"},
                new Object[] {-1, "Late opening"});
        // The first ListUniParams has one empty setter-callback slot, one empty data-function slot
        // and a five-argument callback that does nothing; the second lays out headers in
        // separator_name.
        ListUniAdapter adapter = load(filter, "open", 0,
                new ListUniParams(R.id.search_list_item1, new String[] {"name"}, new int[] {R.id.title},
                        new DataSetType[] {DataSetType.STRING_TO_TEXTVIEW_SIMPLE}, new ISetterCallback[1],
                        new IStringDataMonade[1], (view, first, last, afterSep, beforeSep) -> {}),
                new ListUniParams(R.id.search_list_item2, new String[] {"name"}, new int[] {R.id.separator_name},
                        new DataSetType[] {DataSetType.STRING_TO_TEXTVIEW_SIMPLE}));
        // Shown in order: Grand opening, which sits before any header, the Evening header over
        // Late opening, Late opening itself, then one more position; Afternoon is dropped because
        // Tea does not match.
        assertEquals(4, adapter.getCount());
        View row = adapter.getView(0, null, null);
        assertEquals("Grand opening", text(row, R.id.title));
        adapter.getView(1, row, null);
        assertEquals("Evening", text(row, R.id.separator_name));
        adapter.getView(2, row, null);
        assertEquals("Late opening", text(row, R.id.title));
        adapter.getView(3, row, null);
        // The fourth position shows neither part and takes no taps.
        assertEquals(View.GONE, shown(row, R.id.search_list_item1));
        assertEquals(View.GONE, shown(row, R.id.search_list_item2));
        assertFalse(adapter.isEnabled(1));
        assertTrue(adapter.isEnabled(2));
        assertFalse(adapter.isEnabled(3));

        // More is asked for after the four loaded items, not after the shown ones.
        adapter.expand();
        background.runAll();
        // The six loaded rows hold two headers, so the offset counts items only: 6 - 2 = 4.
        assertEquals(4, filter.start);
    }

    @Test
    public void singleTypeListShowsItsExpanderAndTakesMoreRowsOnTheUiThread() throws Exception {
        Pages filter = new Pages(4, 2, new Object[] {-1, "News 1"}, new Object[] {-1, "News 2"},
                new Object[] {-1, "News 3"}, new Object[] {-1, "News 4"});
        ListUniAdapter adapter = load(filter, "", R.id.search_list_item2,
                new ListUniParams(R.id.search_list_item1, new String[] {"name"}, new int[] {R.id.title},
                        new DataSetType[] {DataSetType.STRING_TO_TEXTVIEW_SIMPLE}));
        // Two loaded rows plus one expander row, since the total of 4 exceeds them.
        assertEquals(3, adapter.getCount());
        View row = adapter.getView(0, null, null);
        assertEquals("News 1", text(row, R.id.title));
        assertEquals(View.GONE, shown(row, R.id.search_list_item2));
        // Position 2 is the expander: the view whose id was given as the expander is shown and the
        // item part is hidden.
        adapter.getView(2, row, null);
        assertEquals(View.GONE, shown(row, R.id.search_list_item1));
        assertEquals(View.VISIBLE, shown(row, R.id.search_list_item2));

        // The next page is fetched in the background; the list takes it on the UI thread.
        adapter.expand();
        background.runAll();
        assertEquals(3, adapter.getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Rows 2 and 3 are appended and the expander row goes, since 2 + 2 rows now reach the
        // total of 4.
        assertEquals(4, adapter.getCount());
        assertEquals("News 4", text(adapter.getView(3, row, null), R.id.title));
    }

    @Test
    public void countQueryCursorIsClosed() throws Exception {
        List<Cursor> opened = new ArrayList<>();
        // Wraps select to record every cursor it returns, so the test can check afterwards that
        // each one was closed.
        DataBaseSupporter db = new DataBaseSupporter(Robolectric.buildActivity(Activity.class).get(), "", "none") {
            @Override
            public SQLiteCursor select(String sql) {
                SQLiteCursor c = super.select(sql);
                opened.add(c);
                return c;
            }
        };
        // Set directly so select runs against an in-memory database.
        db.myDataBase = SQLiteDatabase.create(null);
        Pages filter = new Pages(0, 0);
        // getCursor runs the data query and the count query; SELECT 5 makes the count 5, so
        // getTotal shows which query supplied it. Closing the returned cursor covers only the data
        // cursor, so the count cursor must be closed by getCursor itself.
        filter.getCursor(new Pair<>("SELECT 1", DBRequestType.DB), "SELECT 5", db, null, null).close();
        assertEquals(5, filter.getTotal());
        // Exactly two selects, one for each query.
        assertEquals(2, opened.size());
        for (Cursor c : opened) assertTrue(c.isClosed());
    }

    @Test
    public void webIconsGoToTheLoaderAndOtherDatesShowAsGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<String> asked = new ArrayList<>();
        // A loader that only records the URI it is asked for, so nothing is fetched.
        ImageLoader loader = new ImageLoader() {
            @Override
            public void displayImage(String uri, ImageView view, DisplayImageOptions options) {
                asked.add(uri);
            }
        };
        // An https URI reaches the loader as given, not joined to the /icons/ prefix.
        new UniImageDisplayer("/icons/", loader, null, R.drawable.no_logo_placeholder)
                .displayImage("https://api.example/logo.png", new ImageView(activity));
        assertEquals(Arrays.asList("https://api.example/logo.png"), asked);
        // getDate returns a string in this dotted form unchanged.
        assertEquals("15.10.2015", Setter.getInstance(activity).getDate("15.10.2015"));
    }
}
