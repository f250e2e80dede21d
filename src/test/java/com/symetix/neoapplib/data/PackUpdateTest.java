/*
 * Runs the main screen against a StubServer that serves pack zips from target/test-packs-j2, and
 * follows the update flow end to end. The first check finds nothing newer and schedules the next
 * one; a newer pack is then written into the served folder and the check offers it. The download
 * reports recaching while a marker file exists, then finishes with a done dialog, and opening the
 * pack unpacks it so its changed data shows. The second test checks that a second main screen
 * still runs its checks, and that a download whose file vanished is not reported as done.
 * writeNewerPack builds the newer pack by copying the built asset zip with two entries changed.
 */
package com.symetix.neoapplib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.symetix.host.AppHost;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.MainActivity;
import com.symetix.main.nkt.activities.InfoActivity;
import com.symetix.nkt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Pack update against the server stand-in: no update, update offered, recaching, download, open. */
@RunWith(RobolectricTestRunner.class)
public class PackUpdateTest {
    /**
     * Written into bin/TIMER of the newer pack and read back after unpacking, to prove the new
     * pack is the one in use.
     */
    private static final String NEW_TIMER = "1444800000000";
    /**
     * Folder StubServer serves packs from; the tests write the zip beneath it.
     */
    private final File packs = new File("target/test-packs-j2");
    private StubServer server;

    @After
    public void tearDown() {
        // Ads are stopped and the server shut down after each test, so nothing from one test keeps
        // running into the next.
        AppHost.stopAds();
        server.stop();
    }

    @Test
    public void noUpdateSchedulesACheckThenAnUpdateIsDownloadedAfterRecachingAndOpened() throws Exception {
        File zip = new File(packs, "VNJ1ZMUBJT/android_2-3-ru-release.zip");
        File recaching = new File(zip.getPath() + ".recaching");
        // Removing a zip left from an earlier run makes the first check find no newer pack.
        zip.delete();
        zip.getParentFile().mkdirs();
        server = StubServer.start(packs);
        AppHost.mountStorage(null);
        MainActivity main = AppHost.startMain().get();

        // no newer pack held: no dialog, the next check is scheduled
        AppHost.waitFor(() -> (Boolean) ReflectionHelpers.getField(main, "checksRunned"));
        assertNotNull(ReflectionHelpers.getField(main, "checkUpdateTimer"));
        // The latest dialog so far is the progress dialog from the initial unpacking; later waits
        // compare against it to spot a new dialog.
        AlertDialog unpacked = ShadowAlertDialog.getLatestAlertDialog(); // init's progress dialog
        assertTrue(unpacked instanceof ProgressDialog);

        // the server gets a newer pack, still being prepared; the scheduled check runs
        writeNewerPack(zip);
        // While this empty marker exists the download reports recaching instead of finishing;
        // deleting it below lets the download complete.
        Files.write(recaching.toPath(), new byte[0]);
        // Runs the check at once rather than waiting for the scheduled one.
        PackUtils.trydownload(MainActivityTemplate.LOCATION_ID);
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != unpacked);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.newmapawailable), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        NotificationManager nm = (NotificationManager) main.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the notification's label reads the recaching text followed by 10.
        AppHost.waitFor(() -> progressText(main, shadowOf(nm).getNotification(1))
                .equals(main.getString(R.string.newmapservrecach) + 10));
        assertEquals(main.getString(R.string.dlmap), shadowOf(nm).getNotification(1).tickerText.toString());
        // Removing the marker lets the download go on; assertTrue also proves nothing removed it
        // earlier.
        assertTrue(recaching.delete());
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.mapdled), shadowOf(done).getMessage().toString());
        // Notification 1 is cancelled once the download ends.
        assertNull("progress notification gone", shadowOf(nm).getNotification(1));

        // Confirming the done dialog starts unpacking, and the wait ends when that dialog closes.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog unpacking = ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> !unpacking.isShowing());
        File pack = new File(MainActivityTemplate.currentMapDir());
        // currentMapDir must now point at the new pack, whose bin/TIMER holds NEW_TIMER.
        assertEquals(NEW_TIMER, new String(Files.readAllBytes(new File(pack, "bin/TIMER").toPath())).trim());
        // No file with the -android-3-release.mp3 suffix remains beside the unpacked folder.
        assertFalse(new File(pack.getPath() + "-android-3-release.mp3").exists());
        main.findViewById(R.id.button_info).performClick();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        List<String> names = new ArrayList<String>();
        AppHost.visibleTexts(info.findViewById(R.id.wvMain), names);
        // The info screen lists categories from data/db.ru, so the name set in writeNewerPack
        // proves the new database is loaded.
        assertEquals("[О выставке 2016, Сервисы, Как добраться]", names.toString());
    }

    @Test
    public void aRestartedMainScreenGetsTheChecksAndAFailedDownloadIsNotReportedAsDone() throws Exception {
        File zip = new File(packs, "VNJ1ZMUBJT/android_2-3-ru-release.zip");
        zip.delete();
        zip.getParentFile().mkdirs();
        server = StubServer.start(packs);
        AppHost.mountStorage(null);
        ActivityController<MainActivity> first = AppHost.startMain();
        AppHost.waitFor(() -> (Boolean) ReflectionHelpers.getField(first.get(), "checksRunned"));
        // The first instance runs its checks and is destroyed; the second must run them again on
        // its own.
        first.pause().stop().destroy();
        MainActivity main = AppHost.startMain().get();
        AppHost.waitFor(() -> (Boolean) ReflectionHelpers.getField(main, "checksRunned"));

        // an update is offered, but the pack is gone from the server when Download asks for it
        writeNewerPack(zip);
        AlertDialog unpacked = ShadowAlertDialog.getLatestAlertDialog();
        PackUtils.trydownload(MainActivityTemplate.LOCATION_ID);
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != unpacked);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The zip is removed after the offer appears, so the download finds no pack.
        assertTrue(zip.delete());
        PausedExecutorService background = new PausedExecutorService();
        // From here AsyncTasks queue on a paused executor, so the failed download can be run to
        // its end before the dialog check.
        ShadowPausedAsyncTask.overrideExecutor(background);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle runs the click's UI work, runAll runs the download task, and the second idle
        // delivers its result.
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("no mapdled dialog", offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The text of the progress notification's label, as its RemoteViews shows it. */
    private static String progressText(Context ctx, Notification n) {
        // Empty before the notification exists, so waitFor can keep polling.
        if (n == null) return "";
        FrameLayout parent = new FrameLayout(ctx);
        // apply builds a real view tree from the RemoteViews so findViewById can read the label.
        return ((TextView) n.contentView.apply(ctx, parent).findViewById(R.id.text_progress)).getText().toString();
    }

    /** The built pack with a newer bin/TIMER and one info category renamed in data/db.ru. */
    private static void writeNewerPack(File zip) throws Exception {
        // SQLite needs a file on disk to open and update the database entry.
        File db = File.createTempFile("newpack", ".db");
        try (ZipInputStream in = new ZipInputStream(
                        Files.newInputStream(new File("target/assets/VNJ1ZMUBJTru-android-3-release.mp3").toPath()));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Copies the built asset zip entry by entry into the served zip.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // A new entry with only the name lets ZipOutputStream compute size and checksum
                // for rewritten content.
                out.putNextEntry(new ZipEntry(e.getName()));
                if (e.getName().equals("bin/TIMER")) {
                    // The newline is dropped again by trim() when the test reads the file back.
                    out.write((NEW_TIMER + "\n").getBytes("UTF-8"));
                } else if (e.getName().equals("data/db.ru")) {
                    // Reads only the current entry, since ZipInputStream ends each read at the
                    // entry's end.
                    Files.copy(in, db.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                    // Renames the category with cat_id 1; the info screen check expects this name
                    // first.
                    sql.execSQL("UPDATE info_categories SET name = ? WHERE cat_id = 1", new Object[] {"О выставке 2016"});
                    // Closed before copying so the update is on disk.
                    sql.close();
                    Files.copy(db.toPath(), out);
                } else {
                    // Every other entry is copied unchanged.
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
        db.delete();
    }
}
