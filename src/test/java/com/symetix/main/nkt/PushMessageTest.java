/*
 * Delivers push messages by starting GCMIntentService with a "message" extra. The tests cover
 * three cases: MainActivity not running, in front, and paused but running. In the background a
 * notification is posted, and its tap intent opens MainActivity with the type and id extras. In
 * front, the dialog shows at once. A tapped notification taken by a running MainActivity shows its
 * dialog once and not again after it is dismissed. pushDialogs finds the dialogs whose message is
 * the pushmessage string and reports their positive button labels.
 */
package com.symetix.main.nkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.symetix.host.AppHost;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * The title becomes both the ticker text and the dialog's button label, and type 1 and id 42
     * come back as intent extras.
     */
    private static final String MESSAGE = "{\"alert\":\"Открыт зал 2\",\"title\":\"Новости выставки\",\"type\":1,\"id\":42}";

    @After
    public void tearDown() {
        AppHost.stopAds();
    }

    @Test
    public void inBackgroundANotificationOpensMainWithThePushDialog() {
        AppHost.mountStorage(null);
        // No activity has been started yet, so the message arrives while the app is in the
        // background and becomes a notification.
        deliver(MESSAGE);
        assertEquals(1, notifications().size());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Новости выставки", notification.tickerText.toString());
        // getSavedIntent unwraps the intent held by the notification's PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("PushMessageType", -1));
        assertEquals(42, open.getIntExtra("PushMessageId", -1));

        // MainActivity is built from the tapped intent, as the system would do on a tap.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        AppHost.waitFor(() -> main.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
        assertEquals(1, pushDialogs(main).size());
        assertEquals("Новости выставки", pushDialogs(main).get(0));
    }

    @Test
    public void inFrontTheDialogShowsAtOnceAndEmptyOrBrokenMessagesShowNothing() {
        AppHost.mountStorage(null);
        ActivityController<MainActivity> controller = AppHost.startMain();
        MainActivity main = controller.get();
        // The first message has no alert, the second is not JSON, and the third has only an alert.
        // Only the third shows a dialog, and with no title its label is the alert text.
        deliver("{\"type\":1,\"id\":7}");
        deliver("Открыт зал 2");
        deliver("{\"alert\":\"Открыт зал 3\"}");
        // The dialog is posted to the looper, so the test waits for it before counting.
        AppHost.waitFor(() -> !pushDialogs(main).isEmpty());
        assertEquals(1, pushDialogs(main).size());
        assertEquals("Открыт зал 3", pushDialogs(main).get(0));
        // Once paused, MainActivity is no longer in front, so messages would become notifications;
        // the two below produce none.
        controller.pause();
        deliver("{\"id\":8}");
        deliver("не JSON");
        assertEquals(0, notifications().size());
        controller.stop().destroy();
    }

    @Test
    public void aRunningMainTakesTheTappedNotificationAndShowsItsDialogOnce() {
        AppHost.mountStorage(null);
        ActivityController<MainActivity> controller = AppHost.startMain();
        MainActivity main = controller.get();
        // Pausing first sends the next message down the notification path.
        controller.pause();
        deliver("{\"alert\":\"Зал B открыт до 20:00\",\"title\":\"Переезд\",\"type\":2,\"id\":315}");
        Intent open = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
        // a single-top activity still running gets the notification's intent
        controller.newIntent(open).resume();
        // The dialog comes from the intent delivered to the running activity, not from a new one.
        AppHost.waitFor(() -> !pushDialogs(main).isEmpty());
        assertEquals(Arrays.asList("Переезд"), pushDialogs(main));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button is clicked, a pause and resume must not show the dialog again,
        // so the notification's push is consumed once.
        controller.pause().resume();
        // An always-true condition runs the main looper once, so anything that resume posted is
        // handled before the count.
        AppHost.waitFor(() -> true);
        assertEquals(0, pushDialogs(main).size());
        controller.pause().stop().destroy();
    }

    /** Delivers a message as Google's service does: starts the service with the "message" extra. */
    private static void deliver(String message) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, push).create();
        // Calls onStartCommand with flags 0 and start id 1, as a single delivery.
        service.startCommand(0, 1);
        // Waiting until the service stops itself finishes each delivery before the next one
        // starts.
        AppHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The button labels of the shown pushmessage dialogs. */
    private static List<String> pushDialogs(MainActivity main) {
        List<String> titles = new ArrayList<>();
        // getShownDialogs also keeps dismissed dialogs, so only those still showing are counted.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null
                    && main.getString(R.string.pushmessage).equals(message.getText().toString()))
                titles.add(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        }
        return titles;
    }
}
