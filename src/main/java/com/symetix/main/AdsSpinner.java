/*
 * Rotates ad images read from the `ads` table in an ImageView, about one every five seconds, and
 * opens the linked company, event or web page for the ad on screen. All state is static and
 * shared. init loads the rows and starts AdsSpinThread, which advances currentAd and calls
 * updateAdView. updateAdView decodes the image on the calling thread and posts only setImageBitmap
 * to the Activity given to setAdView. stop clears the running flag. activateAd and the image
 * posting both use the Activity from setAdView, so that call must come before either.
 */
package com.symetix.main;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.symetix.main.nkt.activities.CompanyDescriptionActivity;
import com.symetix.main.nkt.activities.EventDescriptionActivity;
import com.symetix.neoapplib.db.ISqlSelectMode;

import java.util.ArrayList;
import java.util.List;

public class AdsSpinner {
    /**
     * One ad row. An id of -1 means no link of that kind, and activateAd tries company, then
     * event, then href.
     */
    static class AdInfo {
        public String image_file = "";
        public long company_id = -1;
        public long event_id = -1;
        public String href = "";
    }

    /**
     * The column order here must match the cursor indexes 0 to 3 that init reads.
     */
    static class SelectAds implements ISqlSelectMode {
        @Override
        public String getSelectRequest() {
            return "SELECT image_file, company_id, event_id, href FROM ads ORDER BY position";
        }
    }

    /**
     * Milliseconds. The thread polls every 100 ms and switches on the first poll past 5000 ms, so
     * an ad stays up for between 5000 and about 5100 ms.
     */
    private static final long AD_SHOW_TIME = 5000;

    private static List<AdInfo> ads = null;
    private static int currentAd = 0;
    private static AdInfo curAd = null;
    private static ImageView adView;
    private static Activity context;
    /**
     * Volatile so that a running thread sees a newer assignment from init and leaves its loop on
     * the `thread == this` test.
     */
    private static volatile AdsSpinThread thread = null;

    private static volatile boolean running = false;

    /**
     * Synchronized on the class, the same lock as setAdView, so a view swap and a redraw cannot
     * interleave. An index past the end, as with an empty list, changes nothing. With no view set,
     * curAd is still updated, so activateAd follows the rotation.
     */
    public static synchronized void updateAdView() {
        if (currentAd < ads.size()) {
            curAd = ads.get(currentAd);
            if (adView != null) {
                // FOR CORRECT WORK ON RETINA DEVICES
                String f_name = curAd.image_file;
                int dot_ind = f_name.lastIndexOf(".");
                if (dot_ind > -1) {
                    f_name = f_name.substring(0, dot_ind) + "@2x" + f_name.substring(dot_ind);
                }

                // decodeFile returns null for a missing or undecodable file, and that null is then
                // passed to setImageBitmap.
                final Bitmap myBitmap = BitmapFactory.decodeFile(MainActivityTemplate.currentMapDir() + "/data/ads/" + f_name);

                // Views may only be touched on the UI thread, so only the finished bitmap crosses
                // over. Decoding stays off the UI thread when this is called from the spin thread.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adView.setImageBitmap(myBitmap);
                    }
                });

            }
        }
    }

    public static synchronized void setAdView(ImageView view, Activity activity) {
        // Only a changed view or activity triggers a redraw, so repeated calls from one screen do
        // not decode the image again.
        if (activity != context || adView != view) {
            adView = view;
            context = activity;
            updateAdView();
        }
    }

    /**
     * Needs MainActivityTemplate.myDbHelper already open. Rows are kept in the table's position
     * order, and each call starts a new rotation thread; the previous one leaves its loop.
     */
    public static void init() {
        ads = new ArrayList<AdInfo>();
        SQLiteCursor ads_cursor = MainActivityTemplate.myDbHelper.select(new SelectAds());
        // An empty table leaves an empty list. The thread then keeps wrapping to index 0 and shows
        // nothing.
        if (ads_cursor.moveToFirst()) {
            do {
                AdInfo ad_info = new AdInfo();
                ad_info.image_file = ads_cursor.getString(0);
                ad_info.company_id = ads_cursor.getLong(1);
                ad_info.event_id = ads_cursor.getLong(2);
                ad_info.href = ads_cursor.getString(3);
                ads.add(ad_info);

            } while(ads_cursor.moveToNext());
        }
        ads_cursor.close();
        running = true;
        // Assigned before start so that the older thread's `thread == this` check fails and it
        // stops.
        thread = new AdsSpinThread();
        thread.start();
    }

    public static void stop() {
        // The thread sees this within one 100 ms sleep; nothing waits for it to end.
        running = false;
    }

    public static void activateAd() {
        Log.d("MY", "ACTIVATE AD " + curAd);
        if (curAd != null) {
            if (curAd.company_id > -1) {
                Intent intent = new Intent(context, CompanyDescriptionActivity.class);
                // pos 0 is the index of this id within the one-element idList.
                intent.putExtra("id", (int)curAd.company_id);
                intent.putExtra("pos", 0);
                int[] list = new int[]{(int)curAd.company_id};
                intent.putExtra("idList", list);
                context.startActivity(intent);
            } else
                if (curAd.event_id > -1) {
                    Intent intent = new Intent(context, EventDescriptionActivity.class);
                    intent.putExtra("id", (int)curAd.event_id);
                    intent.putExtra("pos", 0);
                    int[] list = new int[1];
                    list[0] = (int)curAd.event_id;
                    intent.putExtra("idList", list);
                    context.startActivity(intent);
                } else
                    if (curAd.href.length() > 0) {
                        String url = curAd.href;
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(browserIntent);
                    }
        }
    }

    private static class AdsSpinThread extends Thread {
        @Override
        public void run() {
            if (ads == null)
                running = false;
            // Each new thread restarts at the first ad and shows it at once, without waiting for
            // the first interval.
            currentAd = 0;
            updateAdView();
            long lastTime = System.currentTimeMillis();
            while (running && thread == this) {
                if (System.currentTimeMillis() - lastTime > AD_SHOW_TIME) {
                    lastTime = System.currentTimeMillis();
                    // With three ads the index runs 0, 1, 2, 0.
                    currentAd = currentAd + 1;
                    if (currentAd >= ads.size())
                        currentAd = 0;
                    updateAdView();
                }
                try {
                    sleep(100);
                } catch (InterruptedException ie) {
                    // Because running is static, an interrupt here stops the whole rotation until
                    // init runs again.
                    running = false;
                }
            }
        }
    }
}
