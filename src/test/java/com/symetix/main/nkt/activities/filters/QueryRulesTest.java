/*
 * Runs the SQL built by SearchFilter and ScheduleFilter with their generators on a temporary copy
 * of the built pack's db.ru. The helpers read the title column of each row, or the first column as
 * a count. The first test feeds single quotes through the search text and through a theme name
 * inserted into the copy. The second checks that ScheduleQueryGenerator and
 * CabinetScheduleQueryGenerator page after ordering.
 */
package com.symetix.main.nkt.activities.filters;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The generators' SQL run on a copy of the pack's db.ru: quotes stay inside the literals. */
@RunWith(RobolectricTestRunner.class)
public class QueryRulesTest {

    /** Filter values as the activities build them: (value, 0). */
    private static List<Object> values(Object... keys) {
        List<Object> l = new ArrayList<Object>();
        for (Object k : keys) l.add(new Pair<Object, Integer>(k, 0));
        return l;
    }

    private static List<String> titles(SQLiteDatabase db, String sql) {
        List<String> out = new ArrayList<String>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("title")));
        c.close();
        return out;
    }

    private static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** The built pack's database, copied so that a test may write to it. */
    private static SQLiteDatabase packCopy(File copy) throws Exception {
        // createTempFile has already created the target file, so without REPLACE_EXISTING the copy
        // would throw FileAlreadyExistsException.
        Files.copy(new File("target/pack/data/db.ru").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Test
    public void quotesInTheSearchTextAndInThemeNamesAreHarmless() throws Exception {
        File copy = File.createTempFile("pack", ".ru");
        SQLiteDatabase db = packCopy(copy);

        // The text as SearchActivity hands it to its SearchFilter, a single quote first
        List<Pair<String, List<Object>>> search = new ArrayList<Pair<String, List<Object>>>();
        search.add(new Pair<String, List<Object>>("parent", values("")));
        SearchFilter searchFilter = new SearchFilter(search, "");
        // A leading single quote; the query must still match on the rest of the text.
        searchFilter.setFilter("'кровл");
        searchFilter.setQueryGenerator(new SearchQueryGenerator(RuntimeEnvironment.getApplication()));
        assertEquals(Arrays.asList("Компании", "АльфаСтрой", "Вектор Кровля", "Программа", "Кровельные решения"),
                titles(db, searchFilter.getQuery(DBRequestType.DB, -1).key));
        // The total here equals the five listed rows, both headers included.
        assertEquals(5, count(db, searchFilter.getTotalQuery(DBRequestType.DB)));

        // A theme holding a quote, every theme checked as the schedule starts, the first day set
        db.execSQL("INSERT INTO ev_dates VALUES (207, 'Вечер д''Арт', '', 1444838400, 1444842000, '', '10.14.2015', 'Д''Арт')");
        List<Pair<String, List<Object>>> schedule = new ArrayList<Pair<String, List<Object>>>();
        schedule.add(new Pair<String, List<Object>>("day_filter", values("10.14.2015", "10.15.2015")));
        schedule.add(new Pair<String, List<Object>>("theme_filter", values("Бизнес", "Д'Арт", "Технологии")));
        ScheduleFilter scheduleFilter = new ScheduleFilter(schedule);
        List<Pair<String, List<Pair<String, Boolean>>>> day = new ArrayList<Pair<String, List<Pair<String, Boolean>>>>();
        day.add(new Pair<String, List<Pair<String, Boolean>>>("day_filter", Arrays.asList(
                new Pair<String, Boolean>("10.14.2015", true), new Pair<String, Boolean>("10.15.2015", false))));
        scheduleFilter.setFilter(day);
        scheduleFilter.setQueryGenerator(new ScheduleQueryGenerator());
        assertEquals(Arrays.asList("Утром", "Открытие выставки", "Технологии BIM в строительстве", "Днем",
                "Энергия будущего", "Вечер д'Арт", "Вечером", "Деловой ужин"),
                titles(db, scheduleFilter.getQuery(DBRequestType.DB, -1).key));
        // The total is five, the number of events listed, without the three headers.
        assertEquals(5, count(db, scheduleFilter.getTotalQuery(DBRequestType.DB)));
        db.close();
        copy.delete();
    }

    @Test
    public void scheduleListsPageAfterTheirOrder() throws Exception {
        File copy = File.createTempFile("pack", ".ru");
        SQLiteDatabase db = packCopy(copy);
        List<Pair<String, List<Object>>> none = new ArrayList<Pair<String, List<Object>>>();
        assertEquals(Arrays.asList("Технологии BIM в строительстве", "Энергия будущего"),
                titles(db, new ScheduleQueryGenerator().getQuery(none, DBRequestType.DB, 1, 2).key));
        // Favourites are inserted out of order; the cabinet list shows them in its own order, not
        // insertion order.
        db.execSQL("INSERT INTO ev_fav VALUES (206), (201), (205)");
        // Headers come back with the title -1 here; the first page of size 2 yields two headers,
        // each followed by one event.
        assertEquals(Arrays.asList("-1", "Открытие выставки", "-1", "Кровельные решения"),
                titles(db, new CabinetScheduleQueryGenerator().getQuery(none, DBRequestType.DB, 0, 2).key));
        db.close();
        copy.delete();
    }
}
