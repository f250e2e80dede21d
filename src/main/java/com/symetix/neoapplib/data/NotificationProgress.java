/*
 * Abstract hooks that PackUtils' download task calls to create a progress notification, update it
 * with byte counts and a percentage, and show a countdown while the server recaches a pack.
 */
package com.symetix.neoapplib.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public abstract class NotificationProgress {
    abstract public Notification initProgress(Context ctx, NotificationManager nm);
    abstract public void updateProgress(Notification notification, Context ctx, int max, int cur,
                                        int percent, NotificationManager nm);
    abstract public void updateRecaching(Notification notification, Context ctx, int sec, NotificationManager nm);
}
