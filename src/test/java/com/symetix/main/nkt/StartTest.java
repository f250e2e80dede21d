/*
 * Robolectric tests of app start. With storage mounted, the first start of MainActivity unpacks
 * the pack into the current map directory, fills the ads table, opens barcodeDbHelper, hides the
 * splash and shows the menu with its advert image. A second start leaves the installed pack as it
 * is. Without mounted storage, only the insert-card dialog appears. AppHost mounts storage and
 * starts the activity, and tearDown stops the ads after every test.
 */
package com.symetix.main.nkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.host.AppHost;
import com.symetix.main.MainActivityTemplate;
import com.symetix.nkt.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Start and unpack. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        // Runs after both tests, including the one that never mounts storage or goes through
        // AppHost.startMain.
        AppHost.stopAds();
    }

    @Test
    public void firstStartUnpacksThePackAndShowsTheMenuSecondStartCopiesNothing() throws Exception {
        AppHost.mountStorage(null);
        MainActivity main = AppHost.startMain().get();

        File pack = new File(MainActivityTemplate.currentMapDir());
        // The file's content is trimmed before the comparison, so a trailing newline in TIMER does
        // not fail the test.
        assertEquals("1444767853601",
                new String(Files.readAllBytes(new File(pack, "bin/TIMER").toPath())).trim());
        // After unpacking, no file named by the pack path plus this suffix may remain next to the
        // pack directory.
        assertFalse(new File(pack.getPath() + "-android-3-release.mp3").exists());
        Cursor ads = MainActivityTemplate.myDbHelper.select("SELECT count(*) FROM ads");
        ads.moveToFirst();
        assertEquals(3, ads.getInt(0));
        assertNotNull(MainActivityTemplate.barcodeDbHelper);
        assertEquals(View.GONE, main.findViewById(R.id.splash_layout).getVisibility());
        assertEquals("Каталог", ((TextView) main.findViewById(R.id.text_catalog)).getText().toString());
        // The advert image is set some time after startMain returns, so it is polled with waitFor
        // instead of being asserted at once.
        AppHost.waitFor(() -> ((ImageView) main.findViewById(R.id.advertise_img)).getDrawable() != null);

        File about = new File(pack, "data/html/about.html");
        // One unpacked file is removed before the second start. If that start copied the pack
        // again, about.html would be back.
        assertTrue(about.delete());
        AppHost.startMain();
        assertFalse("the installed pack is kept", about.exists());
    }

    @Test
    public void withoutMountedStorageOnlyTheInsertCardDialogShows() {
        // No storage is mounted, so the activity is built straight through Robolectric, and the
        // latest dialog must carry the insertcard string.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.insertcard),
                ((TextView) dialog.findViewById(R.id.tv_dialog_1)).getText().toString());
    }
}
