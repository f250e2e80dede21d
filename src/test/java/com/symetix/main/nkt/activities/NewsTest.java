/*
 * Starts StubServer over target/test-packs-none, opens the news screen from the main menu and
 * checks that rows come newest first with their new markers. It then opens the first item's card,
 * checks its date, time and HTML body, and returns to the list. After a pause and resume of the
 * list, only the read item has lost its marker. The default zone is fixed to UTC so the card's
 * formatted date and time do not depend on the machine.
 */
package com.symetix.main.nkt.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.host.AppHost;
import com.symetix.main.nkt.MainActivity;
import com.symetix.main.nkt.activities.news.RssItem;
import com.symetix.nkt.R;

import java.io.File;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The news feed of the server stand-in, newest first, read items no longer new. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = StubServer.start(new File("target/test-packs-none"));
    }

    @After
    public void tearDown() {
        AppHost.stopAds();
        // Each test starts its own server in setUp, so each is stopped here.
        server.stop();
    }

    @Test
    public void feedNewestFirstAndAReadItemIsNoLongerNew() {
        AppHost.mountStorage(null);
        MainActivity main = AppHost.startMain().get();
        main.findViewById(R.id.button_news).performClick();
        ActivityController<NewsActivity> newsController =
                Robolectric.buildActivity(NewsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        NewsActivity news = newsController.get();
        ListAdapter list = ((ListView) news.findViewById(R.id.rssListView)).getAdapter();
        // The feed fills the adapter later, so this waits for all three rows.
        AppHost.waitFor(() -> list.getCount() == 3);
        assertEquals("Деловая программа|V Новые участники|V Открытие выставки|V", rows(list));

        list.getView(0, null, null).performClick();
        Intent intent = shadowOf(news).getNextStartedActivity();
        NewsDescriptionActivity card = Robolectric.buildActivity(NewsDescriptionActivity.class, intent).setup().get();
        assertEquals("14.10.2015", ((TextView) card.findViewById(R.id.tvDate)).getText().toString());
        assertEquals("16:00", ((TextView) card.findViewById(R.id.tvTime)).getText().toString());
        // The escaped &amp; stays as it is in the data given to loadDataWithBaseURL.
        assertEquals("<p>Круглый стол &amp; семинары во второй день.</p>",
                shadowOf(card.wvNewsDesc).getLastLoadDataWithBaseURL().data);

        card.finish();
        // Pausing and resuming the list reloads it; the wait also requires three rows so that a
        // half-refilled list is not read.
        newsController.pause().resume();
        AppHost.waitFor(() -> !((RssItem) list.getItem(0)).isNew() && list.getCount() == 3);
        assertEquals("Деловая программа|G Новые участники|V Открытие выставки|V", rows(list));
    }

    /** Each row's title and new marker (V visible, G gone), as the list shows them. */
    private static String rows(ListAdapter list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getView(i, null, null);
            // Rows are joined by spaces, each as title then |V or |G; for example two rows give
            // "A|V B|G".
            b.append(i == 0 ? "" : " ").append(((TextView) row.findViewById(R.id.tvNews)).getText())
                    .append(row.findViewById(R.id.ivNew).getVisibility() == View.VISIBLE ? "|V" : "|G");
        }
        return b.toString();
    }
}
