/*
 * Callbacks that PackUtils uses to get a context and a notification manager, and to report the
 * results of pack checks and downloads.
 */
package com.symetix.neoapplib.data;

import android.app.NotificationManager;
import android.content.Context;

public interface IDownloadPackDialog {
    Context getCtx();
    NotificationManager getNotificationManager();
    void dialogandexit(String text);
    void ask_download_pack(String loc_uid);
    void post_download_pack(String loc_uid);
    void skip_download_pack(String loc_uid, long timestamp);
}
