/*
 * Robolectric tests of the info section. InfoActivity lists top categories: a row starts either
 * InfoAbout for an html page or InfoInnerActivity for subcategories. InfoInnerActivity drills into
 * a subcategory in place and steps back on Back until it finishes. A separate test checks that
 * InfoAbout loads its href only inside the pack's html folder. Helpers read a view's shown texts,
 * take and check the next started intent and read an activity's header. Each started activity is
 * built by hand from its captured intent.
 */
package com.symetix.main.nkt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.host.AppHost;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.MainActivity;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.nkt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Info screens and the info page. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @After
    public void tearDown() {
        AppHost.stopAds();
    }

    private static List<String> texts(View view) {
        // Robolectric's populateItems creates the list's row views, so their texts can be
        // collected.
        if (view instanceof ListView) shadowOf((ListView) view).populateItems();
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(view, texts);
        return texts;
    }

    private static Intent next(Activity from, Class<?> expected) {
        // Takes one intent off the queue on each call, so successive calls see successive starts.
        // It throws if nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String header(Activity a) {
        return ((TextView) a.findViewById(R.id.header_text)).getText().toString();
    }

    @Test
    public void infoListsTopCategoriesAndDrillsDownAndBack() {
        AppHost.mountStorage(null);
        MainActivity main = AppHost.startMain().get();
        // MainActivity records the brand zone after its layout; the weather panel is sized from it.
        assertTrue(DataSettings.getBrandZoneWidth() > 0);
        main.findViewById(R.id.button_info).performClick();
        Activity info = Robolectric.buildActivity(InfoActivity.class, next(main, InfoActivity.class))
                .setup().get();
        ViewGroup rows = info.findViewById(R.id.wvMain);
        // The row order gives the indexes used below: 0 opens a page, and 2 opens a subcategory
        // list.
        assertEquals(Arrays.asList("О выставке", "Сервисы", "Как добраться"), texts(rows));

        rows.getChildAt(0).findViewById(R.id.empty_about_line_click).performClick();
        assertEquals("info_expo.html", next(info, InfoAbout.class).getStringExtra("href"));
        // This view opens about.html, apart from row 0's info_expo.html.
        info.findViewById(R.id.about_forum_expo).performClick();
        assertEquals("about.html", next(info, InfoAbout.class).getStringExtra("href"));

        rows.getChildAt(2).findViewById(R.id.empty_about_line_click).performClick();
        Activity inner = Robolectric.buildActivity(InfoInnerActivity.class, next(info, InfoInnerActivity.class))
                .setup().get();
        ListView list = inner.findViewById(R.id.list);
        // The inner list fills asynchronously, so the test polls its texts.
        AppHost.waitFor(() -> texts(list).equals(Arrays.asList("На метро", "На автомобиле")));
        assertEquals("Как добраться", header(inner));
        shadowOf(list).performItemClick(0);
        assertEquals("info_metro.html", next(inner, InfoAbout.class).getStringExtra("href"));

        // Item 1 has children, so the click replaces the list's contents in place and moves the
        // item's name into the header.
        shadowOf(list).performItemClick(1);
        AppHost.waitFor(() -> texts(list).equals(Arrays.asList("Парковка", "Такси")));
        assertEquals("На автомобиле", header(inner));
        inner.onBackPressed();
        AppHost.waitFor(() -> texts(list).equals(Arrays.asList("На метро", "На автомобиле")));
        assertEquals("Как добраться", header(inner));
        inner.onBackPressed();
        // Back at the top level finishes the activity instead of stepping further.
        assertTrue(inner.isFinishing());
    }

    @Test
    public void infoPageLoadsItsHtmlUnderTheTitleAndNothingOutsideTheHtmlFolder() {
        AppHost.mountStorage(null);
        AppHost.startMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoAbout.class)
                .putExtra("href", "info_food.html").putExtra("navtitle", "Сервисы");
        Activity page = Robolectric.buildActivity(InfoAbout.class, intent).setup().get();
        assertEquals("Сервисы", header(page));
        WebView web = page.findViewById(R.id.web_view);
        assertEquals("file:///" + MainActivityTemplate.currentMapDir() + "/data/html/info_food.html",
                shadowOf(web).getLastLoadedUrl());

        // The same intent is reused with only href changed. A path that climbs out of data/html
        // with .. must load nothing, so the last URL stays null.
        intent.putExtra("href", "../db.ru");
        page = Robolectric.buildActivity(InfoAbout.class, intent).setup().get();
        assertNull(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
