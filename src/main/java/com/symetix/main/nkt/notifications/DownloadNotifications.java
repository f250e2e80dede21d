/*
 * Shows download progress in a single status-bar notification with a custom progress-bar layout.
 * Every post uses id 1, so each notify replaces the one before. initProgress builds the
 * notification, posts it at 0 of 100, and returns it. The caller must pass that same object to
 * updateProgress and updateRecaching, which change its content view in place and post it again.
 */
package com.symetix.main.nkt.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.symetix.neoapplib.data.NotificationProgress;
import com.symetix.nkt.R;

public class DownloadNotifications extends NotificationProgress
{
    @Override
    public Notification initProgress(Context ctx, NotificationManager mNotificationManager) {
        Intent intent = new Intent();
        // Wraps an empty Intent with request code 0 and no flags as the tap action.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0, intent, 0);

        Notification notification = new Notification(R.drawable.icon,
                                                     ctx.getResources().getText(R.string.dlmap),
                                                      System.currentTimeMillis());
        notification.contentView = new RemoteViews(ctx.getApplicationContext().getPackageName(), R.layout.progress_bar);
        notification.contentIntent = contentIntent;
        notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
        mNotificationManager.notify(1, notification);
        notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
        // Sets the label to the download text followed by "0", matching the empty bar, and posts
        // again.
        notification.contentView.setTextViewText(R.id.text_progress, (String) ctx.getResources().getText(R.string.newmapdl) +
                                                 Integer.toString(0));
        mNotificationManager.notify(1, notification);
        return notification;
    }

    @Override
    public void updateProgress(Notification notification, Context ctx, int length, int progressed,
                               int newvalue, NotificationManager mNotificationManager) {
        // Bar maximum and position come from length and progressed, while the label shows newvalue
        // with a percent sign, for example newvalue 40 gives the download text followed by "40%".
        notification.contentView.setProgressBar(R.id.status_progress, length, progressed, false);
        notification.contentView.setTextViewText(R.id.text_progress, (String) ctx.getResources().getText(R.string.newmapdl) + newvalue + "%");
        mNotificationManager.notify(1, notification);
    }

    @Override
    public void updateRecaching(Notification notification, Context ctx, int restart,
                                NotificationManager mNotificationManager) {
        // Only the label changes, to the recache text followed by the restart count; the progress
        // bar keeps its last state.
        notification.contentView.setTextViewText(R.id.text_progress, ((String) ctx.getResources().getText(R.string.newmapservrecach)+restart));
        mNotificationManager.notify(1, notification);
    }
}
