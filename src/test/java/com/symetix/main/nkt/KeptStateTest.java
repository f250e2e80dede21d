/*
 * Checks what survives between starts. The first test makes the installed pack look older than the
 * app's own by deleting one of its files and lowering its TIMER. The restart must then unpack the
 * app's pack again. The second test marks three titles as read and opens the news screen. It
 * checks that only the title still in the feed stays read and is shown as not new.
 */
package com.symetix.main.nkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.symetix.host.AppHost;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.activities.NewsActivity;
import com.symetix.main.nkt.activities.news.AlreadyReadItem;
import com.symetix.main.nkt.activities.news.RssItem;
import com.symetix.nkt.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** State kept between starts: the installed pack against the app's own, read news. */
@RunWith(RobolectricTestRunner.class)
public class KeptStateTest {

    @After
    public void tearDown() {
        AppHost.stopAds();
    }

    @Test
    public void anInstalledPackOlderThanTheAppsOwnIsReplacedAtStart() throws Exception {
        AppHost.mountStorage(null);
        AppHost.startMain();
        File pack = new File(MainActivityTemplate.currentMapDir());
        File about = new File(pack, "data/html/about.html");
        // The deleted file is a marker: it only comes back if the restart unpacks the pack again.
        assertTrue(about.delete());
        // The test expects 1444767853601 after the restart, so this value is one below it and the
        // installed pack counts as older.
        Files.write(new File(pack, "bin/TIMER").toPath(), "1444767853600\n".getBytes("UTF-8"));
        AppHost.startMain();
        assertTrue("the app's pack is unpacked again", about.exists());
        // After the restart, TIMER holds the app's own value again.
        assertEquals("1444767853601",
                new String(Files.readAllBytes(new File(pack, "bin/TIMER").toPath())).trim());
    }

    @Test
    public void titlesGoneFromTheFeedAreDroppedAndTheOthersStayRead() throws Exception {
        StubServer server = StubServer.start(new File("target/test-packs-none"));
        try {
            AppHost.mountStorage(null);
            MainActivity main = AppHost.startMain().get();
            AlreadyReadItem read = new AlreadyReadItem(main);
            // Two of these three titles are not among the feed's items.
            read.addNews("Старая новость 1");
            read.addNews("Старая новость 2");
            read.addNews("Открытие выставки");
            main.findViewById(R.id.button_news).performClick();
            // Under Robolectric the click only records the intent, so the test builds NewsActivity
            // from that intent itself.
            NewsActivity news = Robolectric.buildActivity(NewsActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            ListAdapter list = ((ListView) news.findViewById(R.id.rssListView)).getAdapter();
            // The items arrive in the background, so the looper is run until the adapter holds all
            // 3.
            AppHost.waitFor(() -> list.getCount() == 3);
            assertEquals("Открытие выставки", ((RssItem) list.getItem(2)).getTitle());
            // The title kept as read, at position 2, is not new, while item 0 still is.
            assertTrue(!((RssItem) list.getItem(2)).isNew() && ((RssItem) list.getItem(0)).isNew());
            // The two titles that are no longer in the feed have been dropped from the read list.
            assertEquals("[{\"title\":\"Открытие выставки\"}]", read.getNews().toString());
        } finally {
            server.stop();
        }
    }
}
