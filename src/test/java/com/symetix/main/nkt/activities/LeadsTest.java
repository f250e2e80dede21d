/*
 * Robolectric tests of leads. UsersActivity scans a code through BarCodeScannerActivity and a
 * confirm dialog, stores it once per scan zone in barcodeDbHelper, and lists synched and unsynched
 * leads. UserActivity shows a lead's contact and comments, which are edited through
 * UserCommentActivity and UserCommentEditActivity. setUp mounts storage, starts MainActivity and
 * sets the active scan zone to ZONE; tearDown clears the camera's code and stops the ads. Helpers
 * store a synched lead, drive one scan and return the latest dialog, and save a comment through
 * the screens. Results are handed back by hand with receiveResult.
 */
package com.symetix.main.nkt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.symetix.host.AppHost;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.activities.adapters.BarcodeListAdapter;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.profile.Profile;
import com.symetix.nkt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import stubcamera.BarcodeCamera;

/** Leads list and scanning; lead card and its comment. */
@RunWith(RobolectricTestRunner.class)
public class LeadsTest {
    /**
     * The scan zone set in setUp. Leads stored in ZONE + 1 must not be listed.
     */
    private static final long ZONE = 5;
    /**
     * Contact data in JSON, written with single quotes and turned into double quotes by replace.
     */
    private static final String CONTACT = ("{'surname':'Иванов','name':'Пётр','patronymic':'Сергеевич',"
            + "'emails':[{'email':'petr@ivanov.example'}],'companies':[{'name':{'ru':{'str':'ООО Ромашка'}},"
            + "'position':{'other':'Директор'},'addresses':[{'phones_faxes':[{'str_number':'+7 495 000-00-00'}],"
            + "'city':{'ru':{'str':'Москва'}}}]}]}").replace('\'', '"');

    @Before
    public void setUp() {
        AppHost.mountStorage(null);
        AppHost.startMain();
        Profile.setActiveScanZone(ZONE);
    }

    @After
    public void tearDown() {
        BarcodeCamera.show(null);
        AppHost.stopAds();
    }

    @Test
    public void scannedCodeIsStoredOnceInTheActiveZoneAndListed() {
        storeSynched("VISITOR-1", ZONE);
        storeSynched("VISITOR-2", ZONE + 1);
        ActivityController<UsersActivity> list = startUsers();
        UsersActivity users = list.get();
        // Of two synched leads in different zones, only the one in the active zone is counted.
        // With no unsynched leads, that section is GONE.
        assertEquals("1", text(users, R.id.text_header_users_count));
        assertEquals(View.GONE, users.findViewById(R.id.llUnSyncUsers).getVisibility());
        assertEquals(Arrays.asList("Иванов Пётр Сергеевич", "ООО Ромашка"), visible(users, R.id.synched_users_list));

        AlertDialog nothingSeen = ShadowAlertDialog.getLatestAlertDialog();
        // With no code shown to the camera, the scan brings up no new dialog: the latest dialog is
        // still the earlier one.
        assertEquals(nothingSeen, scan(users, null));

        // The stored time must fall between these bounds, so it is taken when the lead is saved.
        long before = System.currentTimeMillis();
        AlertDialog confirm = scan(users, "4601234567893");
        // The message is the format name, a newline, then the code.
        assertEquals("EAN-13\n4601234567893", shadowOf(confirm).getMessage().toString());
        yes(confirm);
        Intent card = shadowOf(users).getNextStartedActivity();
        // the synch ran; nobody is logged in, so it leaves the lead unsynched
        AppHost.waitFor(() -> Profile.synchId.get() >= 0 && !Profile.synchRunning.get());
        Barcode stored = MainActivityTemplate.barcodeDbHelper.getByBarcode("4601234567893", ZONE);
        // 0 is the unsynched state.
        assertEquals(0, stored.getSynched());
        assertTrue(stored.getTime() >= before && stored.getTime() <= System.currentTimeMillis());
        UserActivity user = Robolectric.buildActivity(UserActivity.class, card).setup().get();
        assertEquals("4601234567893", text(user, R.id.text_user_name));
        assertEquals(new ArrayList<String>(), visible(user, R.id.llCommentsList));

        // pause and resume reload the list from the database: the count becomes 2, and the new
        // code is listed as unsynched.
        list.pause().resume();
        assertEquals("2", text(users, R.id.text_header_users_count));
        assertEquals(Arrays.asList("4601234567893"), visible(users, R.id.non_synched_users_list));

        yes(scan(users, "4601234567893"));
        // Confirming the same code again starts no card, and after a refresh the count is still 2,
        // so the code is stored once.
        assertNull(shadowOf(users).getNextStartedActivity());
        users.findViewById(R.id.image_refresh).performClick();
        list.pause().resume();
        assertEquals("2", text(users, R.id.text_header_users_count));
    }

    @Test
    public void leadCardShowsTheContactAndTheEditedComment() {
        storeSynched("VISITOR-3", ZONE);
        ActivityController<UsersActivity> list = startUsers();
        UsersActivity users = list.get();
        ((ViewGroup) users.findViewById(R.id.synched_users_list)).getChildAt(0).performClick();
        ActivityController<UserActivity> cardController = Robolectric.buildActivity(UserActivity.class,
                shadowOf(users).getNextStartedActivity()).setup();
        UserActivity card = cardController.get();
        // The name is shown upper-cased. The other fields come from the company, position, phone,
        // email and city in CONTACT.
        assertEquals(Arrays.asList("ИВАНОВ ПЁТР СЕРГЕЕВИЧ", "ООО Ромашка", "Директор", "+7 495 000-00-00",
                "petr@ivanov.example", "Москва"), Arrays.asList(text(card, R.id.text_user_name),
                text(card, R.id.text_company_value), text(card, R.id.text_position_value),
                text(card, R.id.text_phone_value), text(card, R.id.text_email_value), text(card, R.id.text_address_value)));

        // The single quotes check that the comment is stored and read back unchanged.
        String text = "Позвонить в 'пятницу'";
        UserCommentActivity comment = saveComment(card, text);
        assertEquals(text, MainActivityTemplate.barcodeDbHelper.getByBarcode("VISITOR-3", ZONE).getComment());
        assertEquals(text, text(comment, R.id.text_comment));
        // After pause and resume, the card lists the saved comment.
        cardController.pause().resume();
        assertEquals(Arrays.asList(text), visible(card, R.id.llCommentsList));

        // a lead the server does not know yet keeps its raw code and stays unsynched
        MainActivityTemplate.barcodeDbHelper.add(new Barcode(ZONE, 3000L, "VISITOR-4"));
        list.pause().resume();
        ((ViewGroup) users.findViewById(R.id.non_synched_users_list)).getChildAt(0).performClick();
        UserActivity raw = Robolectric.buildActivity(UserActivity.class, shadowOf(users).getNextStartedActivity()).setup().get();
        saveComment(raw, "Прислать каталог");
        list.pause().resume();
        assertEquals(Arrays.asList("VISITOR-4"), visible(users, R.id.non_synched_users_list));
        Barcode kept = MainActivityTemplate.barcodeDbHelper.getAllUnsynched(ZONE).get(0);
        // After a comment is saved, the lead keeps its raw code, stays the zone's first unsynched
        // lead and carries the comment.
        assertEquals("VISITOR-4 Прислать каталог", kept.getBarcode() + " " + kept.getComment());
    }

    @Test
    public void aRecycledLeadRowShowsItsOwnCode() {
        ArrayList<Barcode> codes = new ArrayList<>(Arrays.asList(new Barcode(ZONE, 1L, "111"), new Barcode(ZONE, 2L, "222")));
        BarcodeListAdapter adapter = new BarcodeListAdapter(RuntimeEnvironment.getApplication(), codes);
        // Row 0's view is passed as convertView for row 1, so the recycled view must be rebound:
        // it shows row 1's code, and its tag on text_barcode is the position, 1.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("222", ((TextView) row.findViewById(R.id.text_barcode)).getText().toString());
        assertEquals(1, row.getTag(R.id.text_barcode));
    }

    /** Taps the card's comment, saves text in its editor and hands the result back; the comment screen. */
    private static UserCommentActivity saveComment(UserActivity card, String text) {
        ((ViewGroup) card.findViewById(R.id.llCommentsList)).getChildAt(0).performClick();
        UserCommentActivity comment = Robolectric.buildActivity(UserCommentActivity.class,
                shadowOf(card).getNextStartedActivity()).setup().get();
        comment.findViewById(R.id.llEditComment).performClick();
        IntentForResult edit = shadowOf(comment).getNextStartedActivityForResult();
        UserCommentEditActivity editor = Robolectric.buildActivity(UserCommentEditActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.edit_comment)).setText(text);
        editor.findViewById(R.id.save_button).performClick();
        // Robolectric does not deliver activity results, so the editor's result code and intent
        // are handed to the comment screen here.
        shadowOf(comment).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        return comment;
    }

    /** A lead as the synch stores it: scanned, then marked synched with the visitor's data. */
    private static void storeSynched(String code, long zone) {
        MainActivityTemplate.barcodeDbHelper.add(new Barcode(zone, 1000L, code));
        // The update writes CONTACT for the same code and zone, after which the lead is listed as
        // synched with the contact's name.
        MainActivityTemplate.barcodeDbHelper.update(new Barcode(0, 1, code, zone, 2000L, CONTACT, ""));
    }

    private static ActivityController<UsersActivity> startUsers() {
        return Robolectric.buildActivity(UsersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UsersActivity.class)).setup();
    }

    /** Shows code to the camera, taps scan and hands the scanner's own result back; the latest dialog. */
    private static AlertDialog scan(UsersActivity users, String code) {
        BarcodeCamera.show(code);
        users.findViewById(R.id.image_scanner).performClick();
        IntentForResult started = shadowOf(users).getNextStartedActivityForResult();
        assertEquals(BarCodeScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(users).getNextStartedActivity(); // the same start, off the plain list
        // Only create runs. The scanner must already be finishing, with its result set from the
        // code given to BarcodeCamera.show.
        Activity scanner = Robolectric.buildActivity(BarCodeScannerActivity.class, started.intent).create().get();
        assertTrue(scanner.isFinishing());
        // The scanner's result is fed back to the list, which then shows the confirm dialog if a
        // code was read.
        shadowOf(users).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the dialog has closed, so the caller's next checks see what the positive
        // button did.
        AppHost.waitFor(() -> !dialog.isShowing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> visible(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(activity.findViewById(id), texts);
        return texts;
    }
}
