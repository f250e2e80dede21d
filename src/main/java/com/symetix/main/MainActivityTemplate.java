/*
 * Prepares a location's map pack and databases at start, keeps checking for newer packs, registers
 * for push messages and hands them to the subclass. onCreate needs mounted external storage. It
 * then sets up the shared ImageLoader, Play Services and the stored registration id, applies the
 * locale or asks for one, and runs InitLocAsyncTask. That task copies the bundled pack from assets
 * when needed, unzips it, opens the databases and loads a font off the UI thread. It then either
 * shows an exit dialog or calls PackUtils.trydownload. Databases, image loader, current activity
 * and visibility flag are static, so other classes reach them directly.
 */
package com.symetix.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.symetix.main.nkt.notifications.DownloadNotifications;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.data.IDownloadPackDialog;
import com.symetix.neoapplib.data.MapManager;
import com.symetix.neoapplib.data.PackUtils;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neoapplib.db.DataBaseSupporter;
import com.symetix.neoapplib.utils.HttpReqType;
import com.symetix.neoapplib.utils.JSONGetter;
import com.symetix.nkt.R;
import com.symetix.texturetext.TextureTextLib;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MainActivityTemplate extends FragmentActivity implements IDownloadPackDialog {

    /**
     * Runs on the UI thread in onPreExecute, before any background copying, unzipping or database
     * work.
     */
    protected abstract void preInitLoc(Context ctx);

    /**
     * Runs on the UI thread after background init, before the success check, so it is called on
     * failure too.
     */
    protected abstract void postInitLoc(Context ctx);

    /**
     * Called in onCreate right after mainContext is set and before storage, image loader or locale
     * setup.
     */
    protected abstract void initContentView();

    /**
     * Parent for the download dialog and target of push dispatch. onDestroy sets it to null, and
     * callPushNotification drops messages while it is null.
     */
    protected static MainActivityTemplate currentMainActivity = null;

    protected static String defaultLocale;
    /**
     * Set at the start of onCreate, returned by getCtx and handed to the init task as its ctx.
     */
    protected static Context mainContext;

    /**
     * When true, onCreate shows the language dialog and init starts only after a choice.
     * customSetup sets it false.
     */
    protected static boolean selectLang;

    public static final boolean SHOW_ADS = true;
    /**
     * Combined with the selected language by getLocaledLocID to form the pack id and the map
     * directory name.
     */
    public static final String LOCATION_ID = "VNJ1ZMUBJT";
    /**
     * Passed with the localized pack id to PackUtils.checktimestamp, whose result decides whether
     * the bundled pack is copied from assets.
     */
    protected static final String INNERMAPTIMESTAMP = "1444767853601";

    /**
     * Holds at most one pending update check. runChecks replaces it, and onDestroy cancels it.
     */
    private Timer checkUpdateTimer;
    private NotificationManager notificationManager;


    /**
     * Static, so it reflects whichever instance last resumed or paused.
     */
    private static boolean activityVisible;

    /** PUSH NOTIFICATIONS **/

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Set in onCreate when Play Services are present, or on first use inside registerInBackground.
     */
    public static GoogleCloudMessaging gcm;

    /**
     * Stored next to the registration id. A mismatch with the current version code makes
     * getRegistrationId report no id.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";


    public static final String PROPERTY_REG_ID = "registration_id";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * True while a delayed check is pending, so further runChecks calls are ignored. The task
     * clears it when it fires. Both sides use the activity's monitor.
     */
    private Boolean checksRunned = false;

    @Override
    public Context getCtx()
    {
        return mainContext;
    }

    @Override
    public NotificationManager getNotificationManager(){
        return notificationManager;
    }

    /**
     * Runs once on the Timer thread. It clears the flag before trydownload so that a later skip
     * can schedule the next check.
     */
    private class ScheduledCheckTask extends TimerTask {
        private String location_id;
        public ScheduledCheckTask(String location_id){
            this.location_id=location_id;
        }
        @Override
        public void run() {
            synchronized (MainActivityTemplate.this) {
                checksRunned = false;
                PackUtils.trydownload(location_id);
            }
        }
    }

    protected static PackUtils packUtils;


    /**
     * Static defaults read by onCreate: "ru" as the starting locale, and no language dialog.
     */
    protected static void customSetup() {
        selectLang = false;
        defaultLocale = "ru";
    }

// LANGUAGES ////////////////////////////////////////////////////////////
    protected void languageSelect() {

        // The negative button (Russian) selects "ru" and any other button selects "en". Init
        // starts only after the locale has been applied.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject props = new JSONObject();
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            props.put("lang", "en"); break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            props.put("lang", "ru"); break;
                    }
                } catch (JSONException jse) {}
                setupLocale(new Locale(which == DialogInterface.BUTTON_NEGATIVE ? "ru" : "en"));
                doInitLocAtAsyncTask(LOCATION_ID, INNERMAPTIMESTAMP);
            }
        };
        // The key listener is attached after show on the same dialog object, so it still applies
        // to the visible dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(getResources().getString(R.string.select_language));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "English", listener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Русский", listener);
        dialog.show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the dialog and finishes the activity, so init never runs without a
                // language choice.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    protected void setupLocale(Locale locale) {
        DataSettings.setupLocale(this, locale);
    }

    /**
     * Appends the language DataSettings reports, so each language gets its own pack id and
     * directory. For example "abc" with "en" becomes "abcen".
     */
    protected static String getLocaledLocID(String loc_id) {
        return loc_id + DataSettings.getSelectedLanguage();
    }
//////////////////////////////////////////////////////////////////////////

    public static DataBaseSupporter myDbHelper;
    public static BarcodeDatabaseHelper barcodeDbHelper;

    protected abstract void handlePushNotification(String title, int msg_type, int msg_id);

    public static ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // mainContext is set before initContentView and everything else, so getCtx works from the
        // first hook onward.
        super.onCreate(savedInstanceState);
        mainContext=this;
        Log.d("MY", "ON CREATE" + savedInstanceState);
        initContentView();

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        DataSettings.init(this);

        final String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        }

        // Without mounted storage onCreate shows the exit dialog and returns, skipping the image
        // loader, push setup and init.
        if (!mExternalStorageAvailable) {
            dialogandexit((String) getResources().getText(R.string.insertcard));
            return;
        }

        imageLoader = ImageLoader.getInstance();
        // Images are limited to 480x800 and saved to disk as JPEG at quality 75. Both caches are
        // limited to 2 * 1024 * 1024 = 2,097,152 bytes, and the disk cache lives in the app cache
        // directory. Loading uses 3 threads at priority NORM_PRIORITY - 1 = 4, with a 5 s connect
        // timeout and a 30 s read timeout.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).memoryCacheExtraOptions(480, 800)
                        .discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 75)
                        .threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 1)
                        .denyCacheImageMultipleSizesInMemory()
                        .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .discCache(new TotalSizeLimitedDiscCache(getCacheDir(), 2 * 1024 * 1024))
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(getApplicationContext(), 5 * 1000, 30 * 1000))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple()).enableLogging() // Not
                // necessary
                // in
                // common
                .build();
        imageLoader.init(config);

        // When services are missing, checkPlayServices has already shown a resolution dialog or
        // called finish. In either case no push setup is done here.
        DataSettings.setHasPlayServices(checkPlayServices());

        if (DataSettings.getHasPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            DataSettings.setPushRegId(getRegistrationId(this));

            // Empty means nothing is stored, or it was stored under another app version, so a new
            // registration is started.
            if (DataSettings.getPushRegId().isEmpty()) {
                registerInBackground();
            }
        }

        /** Override normal behavior **/

        customSetup();

        try {
            // Blocks the UI thread for 500 ms before locale setup. An interrupt is only logged and
            // startup continues.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        // The default locale is applied even when the language dialog follows, and the dialog's
        // choice then replaces it.
        setupLocale(new Locale(defaultLocale));

        Log.d("EARLY START", "" + selectLang);
        if (!selectLang) {
            doInitLocAtAsyncTask(LOCATION_ID, INNERMAPTIMESTAMP);
        } else {
            languageSelect();
        }
    }

    /**
     * Schedules a single delayed check, not a repeating one. Calls made while a check is pending
     * change nothing.
     */
    protected void runChecks(String location_id,long repeat)
    {
        synchronized (this)
        {
            if (!checksRunned)
            {
                checksRunned = true;
                // The previous timer's one check has fired (the flag was clear): let its thread end.
                if (checkUpdateTimer != null)
                    checkUpdateTimer.cancel();
                checkUpdateTimer = new Timer();
                if (repeat == 0) {
                    // A repeat of 0 falls back to 120000 ms, that is two minutes.
                    repeat = 120000;
                }
                // schedule with a delay fires the task once. The next check needs another call to
                // runChecks.
                checkUpdateTimer.schedule(new ScheduledCheckTask(location_id), repeat);
            }
        }
    }

    protected void doInitLocAtAsyncTask(String location_id, String inner_timestamp) {
        // A new task each time, since an AsyncTask instance may only be executed once.
        InitLocAsyncTask task = new InitLocAsyncTask();
        task.ctx = mainContext;
        task.location_id = location_id;
        task.inner_timestamp = inner_timestamp;
        Log.d("EARLY", "ASYNC SETUP");
        task.execute();
    }

    protected void opendb() {
        File datadir = new File(currentMapDir() + "/data/");
        // Creates <map dir>/data/ when missing, so the database helper has a directory to work in.
        if (!datadir.exists())
            datadir.mkdirs();
        try {
            // Closing the earlier helpers first matters when init runs again, for example after a
            // language change.
            if (myDbHelper != null)
                myDbHelper.close();
            myDbHelper = new DataBaseSupporter(this, currentMapDir()+"/data/", DataSettings.getDbName());
            myDbHelper.openDataBase();
            dbFix();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each database is opened in its own try, so a failure on the first does not stop the
        // barcode database. Exceptions are printed and not rethrown.
        try {
            if (barcodeDbHelper != null)
                barcodeDbHelper.close();
            barcodeDbHelper = new BarcodeDatabaseHelper(this, currentMapDir());
            barcodeDbHelper.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dbFix() {}

    public static String currentMapDir() {
        // Used by opendb and by AdsSpinner for image paths. It changes with the selected language.
        return DataSettings.getLocationsPath() + getLocaledLocID(LOCATION_ID);
    }


    @Override
    public void ask_download_pack( final String uid){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                    { //Yes button clicked
                        Log.d("MY", "DOWNLOAD UID: " + uid);
                        PackUtils.downloadpack(uid, getLocaledLocID(uid), new DownloadNotifications());
                    }break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    { //No button clicked
                    }break;

                };

            }
        };
        Log.d("MY", "ASK UPDATE: " + currentMainActivity);
        AlertDialog.Builder builder = new AlertDialog.Builder(currentMainActivity);
        builder.setMessage(getResources().getText(R.string.newmapawailable) ).setCancelable(false).setPositiveButton(
                getResources().getText(R.string.download), dialogClickListener).setNegativeButton(
                getResources().getText(R.string.nodownload), dialogClickListener).show();
    }



    @Override
    public void skip_download_pack(String location_id, long repeat) {
        // Declining or skipping routes to a single delayed recheck; see runChecks for the 0
        // default.
        runChecks(location_id, repeat);
    }

    @Override
    public  void dialogandexit(String message) {
        Dialog d = new Dialog(this);
        d.setContentView(R.layout.closedialog);
        d.setCancelable(false);
        TextView tv = (TextView)d.findViewById(R.id.tv_dialog_1);
        tv.setText(message);
        Button btn = (Button)d.findViewById(R.id.btn_dialog);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dofinish();
            }
        });
        d.show();
    }

    /**
     * Each close has its own try, so one failure does not skip the other. Notifications are then
     * cancelled and System.exit(0) ends the whole process.
     */
    protected void dofinish() {
        try {
            if (myDbHelper != null)
                myDbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (barcodeDbHelper != null)
                barcodeDbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(notificationManager!=null)notificationManager.cancelAll();
        System.exit(0);
    }

    /**
     * The result becomes prepared. Returning false makes onPostExecute show the exit dialog
     * instead of starting update checks.
     */
    protected boolean backgroundInitLoc() {
        return true;
    }

    private class InitLocAsyncTask extends AsyncTask<String, Integer, Integer> {
        String location_id;
        String inner_timestamp;
        Context ctx;

        /**
         * Written only in doInBackground and read in onPostExecute. AsyncTask orders the two, so
         * no lock is needed.
         */
        private boolean prepared = false;

        @Override
        protected void onPreExecute() {
            preInitLoc(ctx);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            postInitLoc(ctx);
            if (!prepared) {
                dialogandexit("Some error");
                return;
            }
            // Reached only after a successful init; it starts the first update check for this
            // location.
            PackUtils.trydownload(location_id);
        }

        @Override
        protected Integer doInBackground(String... params) {

            boolean needcopy = true;

            PackUtils.getInstance(MainActivityTemplate.this);
            int checkres = PackUtils.checktimestamp(getLocaledLocID(location_id), inner_timestamp);
            // Only results 1 and 2 copy the bundled pack from assets; any other value keeps the
            // pack already on storage.
            needcopy = (checkres == 2 ||
                    checkres == 1);
            if(needcopy){
                Log.d("MY", "needcopy from assets");
                PackUtils.copyFromAssets(getAssets(), getLocaledLocID(location_id));
            }

            long t1 = System.currentTimeMillis();
            // The unzip runs on every start, whether or not a copy was made, and its duration in
            // milliseconds is logged.
            PackUtils.unzippackByUID(getLocaledLocID(location_id));
            long t2 = System.currentTimeMillis();
            Log.d("INIT", "UNZIP TIME: " + (t2 - t1));

            Log.d("INIT", "INIT ASYNC: LOAD DB");
            // The databases are opened after the unzip, since their files come from the pack.
            opendb();
            Log.d("INIT", "DB LOADED: " + myDbHelper);
            MapManager.cleanAndDetachMapData();
            try {
                TextureTextLib.addFont(getAssets(), "arialuni.ttf", "arial");
                // When the font load throws, backgroundInitLoc is skipped and prepared becomes
                // false.
                prepared = backgroundInitLoc();
            } catch (IOException ie) {
                prepared = false;
                ie.printStackTrace();
            }

            // The constant result is ignored; success is carried by prepared.
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }
    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If it does not, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Both failure branches return false. A recoverable error shows Google's resolution
        // dialog, and any other error finishes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("GCM", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("GCM", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("GCM", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // getSimpleName of this class is "MainActivityTemplate" for every subclass, so all
        // subclasses share one private preferences file.
        return getSharedPreferences(MainActivityTemplate.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A lookup of the app's own package; failure becomes a RuntimeException.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's shared preferences.
     */
    private void registerInBackground() {
        new AsyncTask<String, String, String> () {
            @Override
            protected String doInBackground(String... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(MainActivityTemplate.this);
                    }
                    // The new id goes into DataSettings at once, but into preferences only after
                    // the server confirms the subscription below.
                    DataSettings.setPushRegId(gcm.register(SENDER_ID));
                    msg = "Device registered";
                    //subs
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    // A GET to the host's profile/subscribe path with the Android id, location id
                    // and token as parts of the URL.
                    String query_subscribe = DataSettings.getHost() + "profile/subscribe/" + DataSettings.getAndroidId() +
                            "?locid=" + LOCATION_ID + "&token=" + DataSettings.getPushRegId();
                    JSONObject obj = (JSONObject) JSONGetter.getJSON(httpclient, query_subscribe, HttpReqType.GET, null);
                    // A reply without "ok", or with "ok" false, stores nothing, so the next start
                    // finds no id and registers again.
                    if (obj.has("ok"))
                        if (obj.getBoolean("ok"))
                            storeRegistrationId(MainActivityTemplate.this, DataSettings.getPushRegId());
                } catch (IOException ex) {
                    // Errors become the message string that onPostExecute logs on the UI thread.
                    msg = "Error :" + ex.getMessage();
                } catch (JSONException jex) {
                    msg = "JSON parse error : " + jex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d("GCM", msg);
            }
        }.execute();
    }

    /**
     * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("GCM", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which is fine on this background thread, and stores id and
        // version together.
        editor.commit();
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // PUSH NOTIFICATION //
        Intent intent = getIntent();
        String title = intent.getStringExtra("PushMessage");
        Log.d("GCM", title + " " + intent);
        if (title != null) {
            // Type and id default to -1 when the extras are missing. Dispatch happens only when a
            // title is present, and the title is then dropped so that the message is dispatched once.
            int msg_type = intent.getIntExtra("PushMessageType", -1);
            int msg_id = intent.getIntExtra("PushMessageId", -1);
            // The message is posted to currentMainActivity's UI thread, which is not necessarily
            // this instance.
            callPushNotification(title, msg_type, msg_id);
            intent.removeExtra("PushMessage");
        }

        // The visibility flag is set only after push dispatch has been attempted.
        activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MY", "PAUSE MAIN APP");
        MainActivityTemplate.activityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MY", "DESTROY MAIN APP");
        // Map data is released and currentMainActivity cleared, so later pushes are dropped. The
        // pending check is cancelled so it does not fire after destroy.
        MapManager.cleanAndDetachMapData();
        currentMainActivity = null;
        if (checkUpdateTimer != null) {
            checkUpdateTimer.cancel();
        }
    }

    /**
     * Static so that it can be called from any thread or class. Without a current activity the
     * message is only logged and then lost.
     */
    public static void callPushNotification(final String title, final int msg_type, final int msg_id) {
        Log.d("GCM", "CALL PUSH NOTIFICATION: " + title + " " + msg_type + " " + msg_id);
        Log.d("GCM", "" + currentMainActivity);
        if (currentMainActivity != null) {
            currentMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentMainActivity.handlePushNotification(title, msg_type, msg_id);
                }
            });
        }
    }


}
