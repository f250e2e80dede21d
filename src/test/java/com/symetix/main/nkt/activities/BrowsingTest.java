/*
 * Robolectric tests of browsing from the main menu: the tab host and its shared navigation bar,
 * drilling through the catalog, favourite checkboxes, paging and links in the company card, the
 * cabinet's favourites and schedule, and the category list InfoCatalog. setUp mounts storage,
 * starts MainActivity and empties comp_fav and ev_fav, so each test begins with no favourites.
 * Helpers drain the started-activity queue, open MainTabActivity from a menu button, render list
 * rows as "|"-joined texts and count favourites in the database. Lists fill asynchronously, so
 * tests wait for an expected row before asserting on the rest.
 */
package com.symetix.main.nkt.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.host.AppHost;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.MainActivity;
import com.symetix.neoapplib.data.MapManager;
import com.symetix.nkt.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Tabs, catalog, favourites, company card, cabinet, category catalog. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    /**
     * The menu activity started in setUp. started() and tabs() read the intents it launched.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        AppHost.mountStorage(null);
        main = AppHost.startMain().get();
        // Both favourite tables are cleared so that favCount and the cabinet's lists start from
        // zero in every test.
        MainActivityTemplate.myDbHelper.exec("DELETE FROM comp_fav");
        MainActivityTemplate.myDbHelper.exec("DELETE FROM ev_fav");
    }

    @After
    public void tearDown() {
        AppHost.stopAds();
    }

    /** The intent the activity started last (the queue is emptied). */
    private Intent started(Class<?> cls) {
        Intent last = null;
        // Drains the whole queue, so the last intent read is the newest and later calls see only
        // newer starts. If nothing was started, last stays null and the next line throws a
        // NullPointerException.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) last = i;
        assertEquals(cls.getName(), last.getComponent().getClassName());
        return last;
    }

    /** Opens the main menu's button, then MainTabActivity with the intent that button started. */
    private MainTabActivity tabs(int button) {
        main.findViewById(button).performClick();
        // Robolectric records a start without launching it, so the tab activity is built by hand
        // from the captured intent.
        return Robolectric.buildActivity(MainTabActivity.class, started(MainTabActivity.class)).setup().get();
    }

    /** Each row's visible texts, joined by "|", rendered through the list's adapter. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            // No convertView is passed, so every row is inflated fresh from the adapter's current
            // data rather than read from on-screen children.
            AppHost.visibleTexts(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join("|", texts));
        }
        return rows;
    }

    private static List<String> waitRows(ListView list, String expected) {
        // Polls until a row equals expected, then renders the list once more for the caller's
        // index-based assertions.
        AppHost.waitFor(() -> rows(list).contains(expected));
        return rows(list);
    }

    private static int favCount(int id) {
        // id is joined into the SQL text. Callers pass only literal ints.
        Cursor c = MainActivityTemplate.myDbHelper.select("SELECT count(*) FROM comp_fav WHERE comp_id=" + id);
        c.moveToFirst();
        return c.getInt(0);
    }

    @Test
    public void tabsOpenTheNamedTabAndMoveItsNavigationBar() {
        MainTabActivity tabs = tabs(R.id.button_catalog);
        ViewGroup navBar = tabs.findViewById(R.id.nav_bar);
        Activity catalog = tabs.getLocalActivityManager().getActivity(CatalogActivity.TAG);
        assertEquals(CatalogActivity.TAG, tabs.getTabHost().getCurrentTabTag());
        // The child activity's own navigation bar view sits inside the tab host's nav_bar, hence
        // assertSame rather than a comparison of contents.
        assertSame(((Navigationable) catalog).getNavigationBar(), navBar.getChildAt(0));

        tabs.getTabHost().setCurrentTabByTag(CabinetActivity.TAG);
        Activity cabinet = tabs.getLocalActivityManager().getActivity(CabinetActivity.TAG);
        // Switching tabs replaces the bar rather than adding a second one: nav_bar still has one
        // child, now the cabinet's bar.
        assertEquals(1, navBar.getChildCount());
        assertSame(((Navigationable) cabinet).getNavigationBar(), navBar.getChildAt(0));

        // An intent without extras opens the cabinet tab.
        Intent plain = new Intent(main, MainTabActivity.class);
        MainTabActivity noExtras = Robolectric.buildActivity(MainTabActivity.class, plain).setup().get();
        assertEquals(CabinetActivity.TAG, noExtras.getTabHost().getCurrentTabTag());
    }

    @Test
    public void catalogDrillsDownOpensCardsAndTheMap() {
        MainTabActivity tabs = tabs(R.id.button_catalog);
        Activity catalog = tabs.getLocalActivityManager().getActivity(CatalogActivity.TAG);
        ListView list = catalog.findViewById(R.id.list);
        TextView header = catalog.findViewById(R.id.catalog_header_categoty_name);
        // In the root list, row 0 counts all 3 companies, rows 1 and 2 are categories with a
        // leading space and their counts, row 3 is the recommended group, and row 7 is company
        // 103.
        List<String> root = waitRows(list, "Все компании|(3)");
        assertEquals(" Строительство|(1)", root.get(1));
        assertEquals(" Энергетика|(2)", root.get(2));
        assertEquals("Рекомендуемые компании|(2)", root.get(3));
        assertEquals("Вектор Кровля", root.get(7));
        assertEquals(View.GONE, header.getVisibility());

        // Position 1 opens the first category. Its name moves into the header, and the map button
        // becomes visible.
        list.performItemClick(null, 1, 1);
        List<String> cat10 = waitRows(list, "Кровля и фасады|(2)");
        assertEquals(" Строительство", header.getText().toString());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.llMap).getVisibility());
        assertEquals("Дельта Бетон", cat10.get(6));

        list.performItemClick(null, 6, 6);
        Intent card = started(CompanyDescriptionActivity.class);
        // The card gets the clicked id, its index and the whole list: 105 sits at index 2 of {101,
        // 103, 105}, which lets the card page through the category.
        assertEquals(105, card.getIntExtra("id", -1));
        assertEquals(2, card.getIntExtra("pos", -1));
        assertArrayEquals(new int[] {101, 103, 105}, card.getIntArrayExtra("idList"));

        tabs.findViewById(R.id.llMap).performClick();
        // The map gets one value per company in the list, duplicates kept: two of the three
        // companies share 501.
        assertArrayEquals(new int[] {501, 501, 504}, started(MapActivity.class).getIntArrayExtra("idList"));

        tabs.findViewById(R.id.ivBack).performClick();
        waitRows(list, "Все компании|(3)");
        assertEquals(View.GONE, header.getVisibility());
        // Back to the root hides the header with GONE but only makes the map button INVISIBLE.
        assertEquals(View.INVISIBLE, tabs.findViewById(R.id.llMap).getVisibility());
    }

    @Test
    public void catalogCheckboxAddsTheFavouriteOnceAndTheCabinetShowsIt() {
        MainTabActivity tabs = tabs(R.id.button_catalog);
        ListView list = tabs.getLocalActivityManager().getActivity(CatalogActivity.TAG).findViewById(R.id.list);
        // Two views of the same row are inflated before either is clicked. The second click comes
        // from a view whose state predates the first, yet the favourite must be stored only once.
        int row = waitRows(list, "Все компании|(3)").indexOf("Вектор Кровля");
        View first = list.getAdapter().getView(row, null, list);
        View stale = list.getAdapter().getView(row, null, list);
        first.findViewById(R.id.list_item_category_checkbox).performClick();
        stale.findViewById(R.id.list_item_category_checkbox).performClick();
        assertEquals(1, favCount(103));

        tabs.getTabHost().setCurrentTabByTag(CabinetActivity.TAG);
        ListView cabinet = tabs.getLocalActivityManager().getActivity(CabinetActivity.TAG).findViewById(android.R.id.list);
        // The cabinet tab lists the favourite just added from the catalog.
        waitRows(cabinet, "Вектор Кровля");

        // A freshly inflated row reads the stored favourite as checked, so one click on it removes
        // the favourite.
        list.getAdapter().getView(row, null, list).findViewById(R.id.list_item_category_checkbox).performClick();
        assertEquals(0, favCount(103));
    }

    @Test
    public void companyCardStepsWithinTheListAndItsLinksActOnTheShownCompany() {
        ListView list = tabs(R.id.button_catalog).getLocalActivityManager().getActivity(CatalogActivity.TAG).findViewById(R.id.list);
        waitRows(list, "Все компании|(3)");
        list.performItemClick(null, 1, 1);
        waitRows(list, "Кровля и фасады|(2)");
        // This is the same path as the catalog test and leads to company 105 at index 2 of {101,
        // 103, 105}.
        list.performItemClick(null, 6, 6);
        Intent intent = started(CompanyDescriptionActivity.class);
        CompanyDescriptionActivity card = Robolectric.buildActivity(CompanyDescriptionActivity.class, intent).setup().get();
        WebView web = card.findViewById(R.id.web_view);
        String html = "file://" + MainActivityTemplate.currentMapDir() + "/data/html/";
        // Card pages are file URLs into the pack's data/html folder, named by company id.
        assertEquals(html + "105.html", shadowOf(web).getLastLoadedUrl());
        // Down at the last index keeps 105. Three Ups from index 2 stop at index 0 (101), so
        // paging is clamped at both ends, and one Down then goes to index 1 (103).
        card.findViewById(R.id.button_down).performClick();
        assertEquals(html + "105.html", shadowOf(web).getLastLoadedUrl());
        for (int i = 0; i < 3; i++) card.findViewById(R.id.button_up).performClick();
        assertEquals(html + "101.html", shadowOf(web).getLastLoadedUrl());
        card.findViewById(R.id.button_down).performClick();
        assertEquals(html + "103.html", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client handles add_to_fav_sw itself and returns true, so the WebView does not load
        // it. The favourite stored is the company shown now, 103, not the one the card opened
        // with.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///add_to_fav_sw"));
        assertEquals(1, favCount(103));
        // When the page is loaded again, the client pushes the stored favourite state into it with
        // a javascript: URL.
        client.onLoadResource(web, html + "103.html");
        AppHost.waitFor(() -> "javascript:setFavorite(true)".equals(shadowOf(web).getLastLoadedUrl()));
        client.shouldOverrideUrlLoading(web, "file:///rem_from_fav_sw");
        assertEquals(0, favCount(103));

        // A local_pavilion link starts MapActivity and leaves a parameter in the MapManager
        // singleton. The parameter is read through addTopParameter and removed afterwards, because
        // that state outlives the card.
        client.shouldOverrideUrlLoading(web, "file:///local_pavilion/pav4");
        assertEquals(MapActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        MapManager.getInstance(null).addTopParameter();
        assertEquals(504, MapManager.getInstance(null).getParameter("showOnMapId"));
        MapManager.getInstance(null).removeTopParameters();

        // A tel: link becomes an ACTION_CALL intent that carries the same URI.
        client.shouldOverrideUrlLoading(web, "tel:+70000000000");
        Intent call = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+70000000000", call.getDataString());
    }

    @Test
    public void cabinetListsFavouritesAndOpensTheirCards() {
        // Events are inserted out of id order, 205 before 201, while the schedule below lists them
        // by date.
        for (String sql : new String[] {"INSERT INTO comp_fav VALUES (101)", "INSERT INTO comp_fav VALUES (103)",
                "INSERT INTO ev_fav VALUES (205)", "INSERT INTO ev_fav VALUES (201)"}) {
            MainActivityTemplate.myDbHelper.exec(sql);
        }
        MainTabActivity tabs = tabs(R.id.button_cabinet);
        CabinetActivity cabinet = (CabinetActivity) tabs.getLocalActivityManager().getActivity(CabinetActivity.TAG);
        ListView list = cabinet.getListView();
        List<String> task = waitRows(list, "Вектор Кровля");
        // Each group header counts 1, and each names one of the two favourite companies.
        assertEquals("[Рекомендуемые компании|(1), АльфаСтрой, Все компании|(1), Вектор Кровля]", task.toString());
        list.performItemClick(null, 1, 1);
        Intent card = started(CompanyDescriptionActivity.class);
        assertEquals(101, card.getIntExtra("id", -1));
        assertEquals(0, card.getIntExtra("pos", -1));
        // Position 1 is company 101, at index 0 of {101, 103}, the favourite companies in row
        // order.
        assertArrayEquals(new int[] {101, 103}, card.getIntArrayExtra("idList"));

        TextView tvShedule = cabinet.findViewById(R.id.tvShedule);
        TextView tvTask = cabinet.findViewById(R.id.tvTask);
        cabinet.findViewById(R.id.rlShedule).performClick();
        // Selecting the schedule bolds its label with one StyleSpan over the first 11 characters,
        // and the task label is left without bold.
        assertEquals(1, ((Spanned) tvShedule.getText()).getSpans(0, 11, StyleSpan.class).length);
        assertFalse(tvTask.getText() instanceof Spanned && ((Spanned) tvTask.getText()).getSpans(0, 8, StyleSpan.class).length > 0);
        List<String> schedule = waitRows(list, "среда, 14 октября");
        assertEquals("среда, 14 октября", schedule.get(0));
        // The schedule lists a date header row, then that day's events as "time range|title" rows.
        assertEquals("10:00 - 11:00|Открытие выставки", schedule.get(1));
        assertEquals("четверг, 15 октября", schedule.get(2));
        list.performItemClick(null, 3, 3);
        Intent event = started(EventDescriptionActivity.class);
        int[] ids = event.getIntArrayExtra("idList");
        // pos indexes idList, so the event is checked through idList instead of assuming a
        // position.
        assertEquals(205, ids[event.getIntExtra("pos", -1)]);
        EventDescriptionActivity eventCard = Robolectric.buildActivity(EventDescriptionActivity.class, event).setup().get();
        assertTrue(shadowOf((WebView) eventCard.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/data/html/ev205.html"));
    }

    @Test
    public void infoCatalogListsTheCategoryAndOpensCompanyCards() {
        // cat_type chooses which category is listed, and cat_header becomes the header text.
        Intent intent = new Intent(main, InfoCatalog.class).putExtra("cat_type", 7).putExtra("cat_header", "Гостиницы");
        InfoCatalog info = Robolectric.buildActivity(InfoCatalog.class, intent).setup().get();
        assertEquals("Гостиницы", ((TextView) info.findViewById(R.id.header_text)).getText().toString());
        ListView list = info.findViewById(R.id.list);
        List<String> rows = waitRows(list, "Хостел Центр");
        assertEquals("Гостиница Выставочная", rows.get(2));
        assertEquals("Отель Парк", rows.get(4));
        list.performItemClick(null, 0, 0); // the list's header row opens nothing
        // Row 0 is a header, so list positions and idList indexes differ: position 4 is company
        // 107 at index 1 of {106, 107, 108}.
        list.performItemClick(null, 4, 4);
        Intent card = started(CompanyDescriptionActivity.class);
        assertEquals(107, card.getIntExtra("id", -1));
        assertEquals(1, card.getIntExtra("pos", -1));
        assertArrayEquals(new int[] {106, 107, 108}, card.getIntArrayExtra("idList"));
    }
}
