/*
 * Starts MainActivity once and taps each main-menu control, checking which activity each tap
 * starts. The three tab buttons all open MainTabActivity with a tab_tag extra. Each of those is
 * built to check that its TabHost really selected that tab, which relies on the framework's own
 * TabHost code that FrameworkShadows lets run. The about button opens InfoAbout, whose WebView
 * must load about.html from the current pack.
 */
package com.symetix.main.nkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.symetix.host.AppHost;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.activities.CabinetActivity;
import com.symetix.main.nkt.activities.CatalogActivity;
import com.symetix.main.nkt.activities.CompanyDescriptionActivity;
import com.symetix.main.nkt.activities.InfoAbout;
import com.symetix.main.nkt.activities.InfoActivity;
import com.symetix.main.nkt.activities.MainTabActivity;
import com.symetix.main.nkt.activities.MapActivity;
import com.symetix.main.nkt.activities.NewsActivity;
import com.symetix.main.nkt.activities.ScheduleActivity;
import com.symetix.main.nkt.activities.SearchActivity;
import com.symetix.nkt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each main-menu button opens its screen; the advert image activates the advert. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @After
    public void tearDown() {
        AppHost.stopAds();
    }

    /**
     * Drains the earlier started intents, clicks, and returns the one intent the click started. If
     * the click starts nothing, intent is null and the check throws.
     */
    private static Intent click(Activity main, int id, Class<?> expected) {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(id).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void eachButtonOpensItsScreen() {
        AppHost.mountStorage(null);
        MainActivity main = AppHost.startMain().get();
        // the advert shown first (position order) is company 101's
        assertEquals(101, click(main, R.id.advertise_img, CompanyDescriptionActivity.class).getIntExtra("id", -1));

        // The ids are stored as strings so that each row can hold an id and a tag in one String[];
        // they are parsed back in the loop.
        String[][] tabs = {{"" + R.id.button_program, ScheduleActivity.TAG},
                {"" + R.id.button_catalog, CatalogActivity.TAG}, {"" + R.id.button_cabinet, CabinetActivity.TAG}};
        for (String[] tab : tabs) {
            Intent intent = click(main, Integer.parseInt(tab[0]), MainTabActivity.class);
            assertEquals(tab[1], intent.getStringExtra("tab_tag"));
            // Building the activity checks the tab it actually selects, not just the extra that
            // was passed.
            MainTabActivity tabs0 = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
            assertEquals(tab[1], tabs0.getTabHost().getCurrentTabTag());
        }

        click(main, R.id.button_map, MapActivity.class);
        click(main, R.id.button_news, NewsActivity.class);
        click(main, R.id.button_info, InfoActivity.class);
        // SearchActivity is only set up, to check that it starts without throwing.
        Robolectric.buildActivity(SearchActivity.class, click(main, R.id.button_search, SearchActivity.class)).setup();

        Intent about = click(main, R.id.button_about, InfoAbout.class);
        assertEquals("about.html", about.getStringExtra("href"));
        InfoAbout info = Robolectric.buildActivity(InfoAbout.class, about).setup().get();
        // endsWith is used because the loaded URL may carry a prefix in front of the pack path.
        assertTrue(shadowOf((WebView) info.findViewById(R.id.web_view)).getLastLoadedUrl()
                .endsWith(MainActivityTemplate.currentMapDir() + "/data/html/about.html"));

    }
}
