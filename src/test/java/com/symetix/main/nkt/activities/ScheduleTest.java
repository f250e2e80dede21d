/*
 * Checks the schedule tab, the event card and the filters against the database that
 * MainActivityTemplate.myDbHelper opens. openSchedule goes from the main menu's program button to
 * MainTabActivity and takes the schedule child by its TAG. rows waits for data, forces row
 * creation and collects the visible texts. favourites counts ev_fav rows for an event. One test
 * builds a ScheduleFilter directly over a bare layout.
 */
package com.symetix.main.nkt.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.host.AppHost;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.MainActivity;
import com.symetix.main.nkt.activities.filters.ScheduleFilter;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.nkt.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Schedule, event card, filters. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    @After
    public void tearDown() {
        AppHost.stopAds();
    }

    /** The program button of the main menu: the tabs with the schedule tab shown. */
    private ScheduleActivity openSchedule() {
        MainActivity main = AppHost.startMain().get();
        main.findViewById(R.id.button_program).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
        // The schedule is a child activity of the tab host, reached through its
        // LocalActivityManager.
        return (ScheduleActivity) tabs.getLocalActivityManager().getActivity(ScheduleActivity.TAG);
    }

    private static List<String> rows(ScheduleActivity schedule) {
        ListView list = schedule.getListView();
        // populateItems makes the shadow list create its row views, so visibleTexts has children
        // to read.
        AppHost.waitFor(() -> list.getCount() > 0);
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(list, texts);
        return texts;
    }

    private static int favourites(int evId) {
        // The id is inserted into the SQL as a number, and the count is 0 or 1 as the checkbox
        // toggles.
        Cursor c = MainActivityTemplate.myDbHelper.select("SELECT count(*) FROM ev_fav WHERE ev_id=" + evId);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void scheduleShowsTheDaysEventsStepsDaysKeepsFavouritesAndOpensCards() throws Exception {
        AppHost.mountStorage(null);
        ScheduleActivity schedule = openSchedule();
        TextView date = schedule.findViewById(R.id.date);
        // The expected header is built from the first schedule day with the pattern EEEE, dd MMMM
        // in the default locale.
        assertEquals(new SimpleDateFormat("EEEE, dd MMMM")
                .format(new SimpleDateFormat("MM.dd.yyyy").parse("10.14.2015")), date.getText().toString());
        // Each part of the day shows a header with its event count, then a time range and a title
        // for each event.
        assertEquals(Arrays.asList("Утром", "(2)", "10:00 - 11:00", "Открытие выставки", "11:30 - 12:30",
                "Технологии BIM в строительстве", "Днем", "(1)", "14:00 - 15:30", "Энергия будущего",
                "Вечером", "(1)", "18:00 - 20:00", "Деловой ужин"), rows(schedule));
        View down = schedule.findViewById(R.id.button_day_down);
        View up = schedule.findViewById(R.id.button_day_up);
        // On the first day only the step forward is enabled.
        assertFalse(down.isEnabled());
        assertTrue(up.isEnabled());

        ListView list = schedule.getListView();
        // List positions follow the card's idList, where headers hold -1, so child 2 is event
        // 202's row.
        CheckBox fav = list.getChildAt(2).findViewById(R.id.list_item_schedule_checkbox);
        // Each click toggles the event's row in ev_fav.
        fav.performClick();
        assertEquals(1, favourites(202));
        fav.performClick();
        assertEquals(0, favourites(202));

        shadowOf(list).performItemClick(2);
        Intent card = shadowOf(schedule).getNextStartedActivity();
        assertEquals(EventDescriptionActivity.class.getName(), card.getComponent().getClassName());
        // idList mirrors the whole list, headers included as -1, and pos is the clicked position
        // in it.
        assertArrayEquals(new int[] {-1, 201, 202, -1, 203, -1, 204}, card.getIntArrayExtra("idList"));
        assertEquals(2, card.getIntExtra("pos", -1));

        // Moving to the second and last day enables the step back and disables the step forward.
        up.performClick();
        assertEquals(Arrays.asList("Утром", "(1)", "09:30 - 10:30", "Кровельные решения", "Днем", "(1)",
                "16:00 - 17:00", "Закрытие выставки"), rows(schedule));
        assertTrue(date.getText().toString().contains("15"));
        assertTrue(down.isEnabled());
        assertFalse(up.isEnabled());

        // With every event deleted, opening the schedule again shows the no-schedule dialog
        // instead of rows.
        MainActivityTemplate.myDbHelper.exec("DELETE FROM ev_dates");
        openSchedule();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(schedule.getString(R.string.noschedule), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void eventCardLoadsItsPageStepsAndKeepsTheFavourite() {
        AppHost.mountStorage(null);
        ScheduleActivity schedule = openSchedule();
        rows(schedule);
        // Position 1 is event 201, the first row after the morning header.
        shadowOf(schedule.getListView()).performItemClick(1);
        Activity card = Robolectric.buildActivity(EventDescriptionActivity.class,
                shadowOf(schedule).getNextStartedActivity()).setup().get();
        WebView page = card.findViewById(R.id.webview);
        // Event pages are loaded from data/html under the current map directory as ev<id>.html.
        String html = "file:///" + MainActivityTemplate.currentMapDir() + "/data/html/";
        assertEquals(html + "ev201.html", shadowOf(page).getLastLoadedUrl());
        // The add_to_fav_sw link adds the event to ev_fav, and rem_from_fav_sw below removes it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///add_to_fav_sw");
        assertEquals(1, favourites(201));

        View up = card.findViewById(R.id.button_event_up);
        up.performClick();
        assertEquals(html + "ev202.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///add_to_fav_sw");
        assertEquals(1, favourites(202));
        // Two clicks take the card from 202 to 203, across the header position that lies between
        // them in idList.
        up.performClick();
        up.performClick();
        assertEquals(html + "ev203.html", shadowOf(page).getLastLoadedUrl());
        card.findViewById(R.id.button_event_down).performClick();
        card.findViewById(R.id.button_event_down).performClick();
        assertEquals(html + "ev202.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///rem_from_fav_sw");
        assertEquals(0, favourites(202));

        // The add button stores the favourite and starts a calendar insert for the event.
        card.findViewById(R.id.add_button).performClick();
        assertEquals(1, favourites(202));
        Intent calendar = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Технологии BIM в строительстве", calendar.getStringExtra(Events.TITLE));
        assertEquals(1444822200000L, calendar.getLongExtra(Events.DTSTART, 0));
        // The end is 3600000 ms, one hour, after the start, matching the event's listed time
        // range.
        assertEquals(1444825800000L, calendar.getLongExtra(Events.DTEND, 0));
        // Cancel removes the favourite that the add button stored.
        card.findViewById(R.id.cancel_button).performClick();
        assertEquals(0, favourites(202));
    }

    @Test
    public void aFilterValueWithoutKeyShowsAnEmptyCheckbox() {
        // A value whose key is null gets a checkbox with id 0 and empty text.
        List<Object> days = new ArrayList<>(Arrays.asList(new Pair<Object, Integer>(null, 0)));
        ScheduleFilter filter = new ScheduleFilter(Arrays.asList(new Pair<String, List<Object>>("day_filter", days)));
        LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
        filter.generate(layout, layout.getContext());
        assertEquals("", ((CheckBox) layout.findViewById(0)).getText().toString());
    }

    @Test
    public void filtersShowEveryDayAndThemeAndAnUncheckedThemeLeavesTheSchedule() {
        AppHost.mountStorage(null);
        ScheduleActivity schedule = openSchedule();
        rows(schedule);
        schedule.getNavigationBar().findViewById(R.id.llFilters).performClick();
        Intent intent = shadowOf(schedule).getNextStartedActivity();
        Activity filters = Robolectric.buildActivity(FiltersActivity.class, intent).setup().get();
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(filters.findViewById(R.id.filters), texts);
        assertEquals(Arrays.asList("day_filter", "10.14.2015", "10.15.2015", "theme_filter", "Бизнес",
                "Технологии"), texts);
        // Id 100 is the Бизнес theme checkbox; every theme starts checked, and the click unchecks
        // it.
        CheckBox business = filters.findViewById(100);
        assertTrue(business.isChecked());
        business.performClick();
        filters.findViewById(R.id.button_ok).performClick();
        assertTrue(filters.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filters).getResultCode());
        // Android hands a tab child's result to the child through the ActivityGroup; Robolectric
        // records no child as the target, so the result goes to the schedule directly.
        shadowOf(schedule).receiveResult(intent, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        // Polls until the schedule is refreshed without the Бизнес events.
        AppHost.waitFor(() -> !rows(schedule).contains("Открытие выставки"));
        // Only the Технологии events of the first day remain, in two parts of the day.
        assertEquals(Arrays.asList("Утром", "(1)", "11:30 - 12:30", "Технологии BIM в строительстве", "Днем",
                "(1)", "14:00 - 15:30", "Энергия будущего"), rows(schedule));
    }
}
