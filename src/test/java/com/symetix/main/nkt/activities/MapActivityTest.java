/*
 * Drives MapActivity through Robolectric after AppHost starts the main screen. It checks the
 * renderer's native calls by reading the lines appended to the log file named by NKT_NATIVE_LOG.
 * Each test records the log's length as a mark, and nativeCalls reads only what follows it, so
 * moving the mark before a step isolates that step's calls. startMap builds the map from an intent
 * the app started, checks the progress dialog on a first load, and waits for either the attach
 * call or a different dialog. The tests cover the menu path, a company card's pavilion link and a
 * missing map file.
 */
package com.symetix.main.nkt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.host.AppHost;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.MainActivity;
import com.symetix.neoapplib.data.MapManager;
import com.symetix.nkt.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The map screen, its load, the renderer's callbacks and the touches. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * The variable must be set when the class loads: new File(null) throws NullPointerException,
     * so without it the class fails to initialise.
     */
    private static final File LOG = new File(System.getenv("NKT_NATIVE_LOG"));
    /**
     * Byte offset into the log; reset after setup and again before any step whose calls are
     * compared as an exact list.
     */
    private long logMark;
    private MainActivity main;

    @Before
    public void setUp() {
        AppHost.mountStorage(null);
        main = AppHost.startMain().get();
        // The mark is taken after the main screen has started, so any calls it makes are excluded
        // from every read in the test.
        logMark = LOG.length();
    }

    @After
    public void tearDown() {
        AppHost.stopAds();
    }

    /** The native stand-ins' calls logged since the mark. */
    private List<String> nativeCalls() {
        // Reads the bytes from the mark to the file's current end, decodes them as UTF-8 and
        // splits on newlines. split drops trailing empty strings, so a final newline adds no
        // entry, but an empty range yields a list holding one empty string.
        try (RandomAccessFile f = new RandomAccessFile(LOG, "r")) {
            // The cast to int assumes the region read since the mark is under 2 GB.
            byte[] b = new byte[(int) (f.length() - logMark)];
            f.seek(logMark);
            f.readFully(b);
            // Arrays.asList is fixed-size; copying it into an ArrayList gives callers a list they
            // can change.
            return new ArrayList<>(Arrays.asList(new String(b, StandardCharsets.UTF_8).split("\n")));
        } catch (IOException e) {
            // Rethrown unchecked so the helper can be called inside the lambdas given to waitFor.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the map with the intent the app started; waits until the map is attached or another
     * dialog replaced the progress dialog (shown when no map was loaded yet).
     */
    private ActivityController<MapActivity> startMap(Intent intent) {
        // The intent must target MapActivity before the activity is built from it.
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        // A zero map data pointer means no map is loaded yet; only then is the progress dialog
        // expected.
        boolean fresh = MapManager.getMapDataPointer() == 0;
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, intent).setup();
        Dialog progress = null;
        // Keeps the last ProgressDialog among the shown dialogs, or null if there is none.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) progress = d;
        if (fresh) {
            assertEquals(main.getString(R.string.preparemap),
                    shadowOf((ProgressDialog) progress).getMessage().toString());
        }
        // Either the attach call is logged, or a dialog other than the progress dialog is now the
        // latest, as with the missing-map dialog in the third test.
        AppHost.waitFor(() -> nativeCalls().toString().contains("attachMapData")
                || ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The progress dialog must be gone only if a first load succeeded; when loading fails the
        // pointer stays zero and this check is skipped.
        if (fresh && MapManager.getMapDataPointer() != 0) assertFalse(progress.isShowing());
        return map;
    }

    /**
     * idXY is a flat list of (id, x, y) triples: 5, 10, 11, 6, 20, 21 gives pointer 5 at (10, 11)
     * and pointer 6 at (20, 21). Integer division ignores a trailing incomplete triple.
     */
    private static MotionEvent touch(int action, int... idXY) {
        int n = idXY.length / 3;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = idXY[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = idXY[3 * i + 1];
            coords[i].y = idXY[3 * i + 2];
        }
        // Down and event times are 0, precision is 1, and device, edge flags, source and flags are
        // 0; only action, pointer ids and coordinates matter here.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void menuMapLoadsAttachesAndServesTheRendererCallbacks() throws Exception {
        main.findViewById(R.id.button_map).performClick();
        ActivityController<MapActivity> controller = startMap(shadowOf(main).getNextStartedActivity());
        MapActivity map = controller.get();
        long handle = MapManager.getMapDataPointer();
        assertTrue(handle != 0);
        List<String> calls = nativeCalls();
        // The first call after the mark is loadMap with the location's bin directory and the new
        // handle; the message shows the whole list when it fails.
        assertTrue(calls.toString(), calls.get(0).matches("loadMap .*/nkt/locations/VNJ1ZMUBJTru/bin/ " + handle));
        assertTrue(calls.contains("attachMapData " + handle + " 0"));
        assertFalse("no showOnMapId from the menu", calls.toString().contains("goToDest"));

        // The renderer reports the floors from its own thread.
        Thread gl = new Thread(() -> map.initMapUI(new String[] {"1 этаж", "2 этаж"}, new int[] {1, 2}));
        gl.start();
        gl.join();
        AppHost.waitFor(() -> ((LinearLayout) map.findViewById(R.id.ln_floors)).getChildCount() == 2);
        LinearLayout floors = (LinearLayout) map.findViewById(R.id.ln_floors);
        assertEquals(View.VISIBLE, floors.getVisibility());
        // View id 1002 holds the label of floor 2, and 1001 that of floor 1, as the clicks below
        // show.
        assertEquals("2 этаж", ((TextView) ((LinearLayout) map.findViewById(1002)).getChildAt(0)).getText().toString());
        // Moved so that only the two switchFloor calls are compared.
        logMark = LOG.length();
        map.findViewById(1002).performClick();
        map.findViewById(1001).performClick();
        assertEquals(Arrays.asList("switchFloor " + handle + " 2", "switchFloor " + handle + " 1"), nativeCalls());
        // Called on the test thread with a single floor; the bar is hidden at once, with no wait
        // needed.
        map.initMapUI(new String[] {"1 этаж"}, new int[] {1});
        assertEquals(View.GONE, floors.getVisibility());

        // A bubble of a pavilion with one company opens its card, with several a chooser.
        MapManager.bubbleClicked("502");
        Intent card = shadowOf(map).getNextStartedActivity();
        assertEquals(CompanyDescriptionActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(102, card.getIntExtra("id", -1));
        assertEquals(102, card.getIntArrayExtra("idList")[0]);
        MapManager.bubbleClicked("pav1");
        assertNull(shadowOf(map).getNextStartedActivity());
        MapManager.bubbleClicked("501");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = chooser.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            names.add(row.getString(row.getColumnIndex("c_name")));
        }
        assertEquals(Arrays.asList("АльфаСтрой", "Вектор Кровля"), names);
        // The second row of the chooser opens company 103.
        shadowOf(chooser).clickOnItem(1);
        assertEquals(103, shadowOf(map).getNextStartedActivity().getIntExtra("id", -1));

        // Touches, relative to the view as it gets them: a slot per pointer, slots packed when one
        // is released.
        View view = map.findViewById(R.id.loc_map);
        logMark = LOG.length();
        // Pointers 5, 6 and 7 get slots 0, 1 and 2. POINTER_UP carries no index bits, so it
        // releases pointer index 0 (id 5): slot 0 is deactivated and slots 1 and 2 move down to 0
        // and 1. The next move of ids 6 and 7 then reports slots 0 and 1.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 10, 11, 6, 20, 21, 7, 30, 31));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 5, 10, 11, 6, 20, 21, 7, 30, 31));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 6, 22, 23, 7, 32, 33));
        assertEquals(Arrays.asList("movePoint 0 10 11", "movePoint 1 20 21", "movePoint 2 30 31",
                "deactivatePoint 0", "changePointI 1 0 1", "changePointI 2 1 1",
                "movePoint 0 22 23", "movePoint 1 32 33"), nativeCalls());

        logMark = LOG.length();
        // Destroying the screen detaches the same handle that was attached.
        controller.pause().stop().destroy();
        assertTrue(nativeCalls().contains("detachMapData " + handle));
    }

    @Test
    public void cardPavilionLinkShowsThatDestOnItsFloor() throws Exception {
        // Company 104's card, whose page links to pavilion pav3.
        Intent cardIntent = new Intent(main, CompanyDescriptionActivity.class)
                .putExtra("id", 104).putExtra("pos", 0).putExtra("idList", new int[] {104});
        CompanyDescriptionActivity card = Robolectric.buildActivity(CompanyDescriptionActivity.class, cardIntent).setup().get();
        WebView web = (WebView) card.findViewById(R.id.web_view);
        // Returning true means the card handles the link itself, here by starting the map.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///local_pavilion/pav3"));
        startMap(shadowOf(card).getNextStartedActivity());
        long handle = MapManager.getMapDataPointer();
        List<String> calls = nativeCalls();
        // The three calls right after the attach look up dest 503's floor (2), switch to it, and
        // go to the dest.
        int attach = calls.indexOf("attachMapData " + handle + " 0");
        assertEquals(Arrays.asList("getFloorByDestId " + handle + " 503 2", "switchFloor " + handle + " 2",
                "goToDest " + handle + " 503"), calls.subList(attach + 1, attach + 4));

        // The parameter was the card's own: a map opened from the menu goes nowhere.
        logMark = LOG.length();
        // A later map opened from the menu must not reuse the card's destination.
        main.findViewById(R.id.button_map).performClick();
        startMap(shadowOf(main).getNextStartedActivity());
        assertFalse(nativeCalls().toString().contains("goToDest"));
    }

    @Test
    public void withoutMapFileNoExpoPlanDialogClosesTheScreen() throws Exception {
        // The map file is renamed away so the load fails; finally renames it back for later tests.
        File mapFile = new File(MainActivityTemplate.currentMapDir(), "bin/MAP");
        File moved = new File(mapFile.getPath() + ".off");
        // renameTo reports failure by returning false rather than throwing, so the result is
        // asserted.
        assertTrue(mapFile.renameTo(moved));
        try {
            main.findViewById(R.id.button_map).performClick();
            MapActivity map = startMap(shadowOf(main).getNextStartedActivity()).get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(R.string.noexpoplan), shadowOf(dialog).getTitle().toString());
            // The screen stays open until the dialog's negative button is pressed.
            assertFalse(map.isFinishing());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.waitFor(map::isFinishing);
            // The pointer is still zero after the failed load.
            assertEquals(0, MapManager.getMapDataPointer());
        } finally {
            moved.renameTo(mapFile);
        }
    }
}
