/*
 * Holds process-wide settings in static fields: server hosts and paths, external storage
 * directories, build version and debug flag, the selected language and its database name, plus
 * values other code sets (brand zone size, Play Services flag, push registration id). init must
 * run first with an Activity, because it reads string resources, package info and the device id,
 * then creates the directory tree. setupLocale can run afterwards to switch language, which
 * changes DB_NAME and the content identifier used in server queries. Until init runs, the host and
 * directory fields are null.
 */
package com.symetix.neoapplib.data;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;

import com.symetix.neoapplib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class DataSettings {
    static String VERSIONNAME = "";
    static int VERSIONCODE = 0;
    static int BRAND_ZONE_WIDTH = 0;
    static int BRAND_ZONE_HEIGHT = 0;
    static boolean HAS_PLAY_SERVICES = false;
    static String PUSH_REGID = "";
    /**
     * Set by init from the FLAG_DEBUGGABLE bit of this app's package, and read directly by
     * PackUtils to decide whether to create a changes folder.
     */
    static boolean DEBUGMODE = false;
    /**
     * Replaced by init with the content_mode resource. It is the last part of the content
     * identifier and of every pack archive name.
     */
    public static String MAPMODE = "debug";
    static String SERVERHOST, SECSERVERHOST, SERVERUPDATE, MAINDIR, LOCATIONSDIR,SDCARD,
            SERVERLOGIN, SERVERZONES, TEMPDIR, DEBUG_PROFILE_EMAIL, DEBUG_PROFILE_PASSWORD;
    private static final String BASE_DB_NAME = "db.";
    /**
     * Becomes BASE_DB_NAME plus the language code in setupLocale, for example "db." + "fr" gives
     * "db.fr". Before that it is just the base.
     */
    static String DB_NAME = BASE_DB_NAME;
    static String DB_LOCALS_NAME = "db_locals.sqlite";
    static String language_selected = "en";
    private static String MAPFORMATVERSION;
    static String androidid;

    public static String getSelectedLanguage() {
        return language_selected;
    }

    public static String getMainDir() {
        return MAINDIR;
    }

    public static String getLocationsDir() {
        return LOCATIONSDIR;
    }

    public static String getDbName() {
        return DB_NAME;
    }

    public static String getDbLocalsName() {
        return DB_LOCALS_NAME;
    }

    public static String getTempDir() {
        return TEMPDIR;
    }

    public static String getHost() {
        return SERVERHOST;
    }
    public static String getSecureHost() {
        return SECSERVERHOST;
    }

    public static String getServerUpdate() {
        return SERVERHOST + SERVERUPDATE;
    }
    public static String getServerLogin() {
        return SECSERVERHOST + SERVERLOGIN;
    }
    public static String getServerZones() {
        return SERVERHOST + SERVERZONES;
    }

    public static String getMapFormatVersion() {
        return MAPFORMATVERSION;
    }

    /**
     * Joins the platform tag, map format version, language and mode with dashes. For example,
     * format "3", language "en" and mode "debug" give "android_2-3-en-debug". PackUtils uses this
     * as a path segment in update queries.
     */
    public static String getContentIdentifier() {
        String sep = "-";
        String platform = "android_2"+sep;
        String format = getMapFormatVersion()+sep;
        String language = getSelectedLanguage()+sep;
        String mode = MAPMODE;
        return platform + format + language + mode;
    }

    /**
     * The order matters: MAINDIR has to be set before TEMPDIR, which is built from it, and before
     * the folders are created.
     */
    public static void init(Activity main_act) {

        SERVERHOST = (String)main_act.getResources().getText(R.string.servhost);
        SECSERVERHOST = (String)main_act.getResources().getText(R.string.secservhost);
        SERVERUPDATE = (String)main_act.getResources().getText(R.string.update_serv_path);
        SERVERLOGIN = (String)main_act.getResources().getText(R.string.login_serv_path);
        SERVERZONES = (String)main_act.getResources().getText(R.string.getzones_serv_path);
        MAPFORMATVERSION = (String)main_act.getResources().getText(R.string.map_format_version);
        DEBUG_PROFILE_EMAIL = (String)main_act.getResources().getText(R.string.debug_email);
        DEBUG_PROFILE_PASSWORD = (String)main_act.getResources().getText(R.string.debug_password);
        // If the app's own package cannot be found, the version fields keep their defaults and
        // DEBUGMODE is false.
        try {
            PackageInfo packageInfo = main_act.getPackageManager().getPackageInfo(main_act.getPackageName(), 0);
            VERSIONNAME = packageInfo.versionName;
            VERSIONCODE = packageInfo.versionCode;
            ApplicationInfo myAppInfo = packageInfo.applicationInfo;
            if ((myAppInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                DEBUGMODE = true;
            } else {
                DEBUGMODE = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            DEBUGMODE = false;
        }
        MAPMODE = (String)main_act.getResources().getText(R.string.content_mode);
        androidid = Settings.Secure.getString(main_act.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // SDCARD ends with "/" and the maindir resource is appended directly. LOCATIONSDIR is
        // stored relative to MAINDIR and only joined to it in getLocationsPath.
        SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        MAINDIR = SDCARD + (String)main_act.getResources().getText(R.string.maindir);
        LOCATIONSDIR = (String)main_act.getResources().getText(R.string.locationsdir);
        TEMPDIR = MAINDIR + (String)main_act.getResources().getText(R.string.tempdir);

        // The result of mkdirs is ignored, so a tree that already exists is not treated as an
        // error.
        File f = new File(MAINDIR);
        f.mkdirs();
        File f2 = new File(MAINDIR + LOCATIONSDIR);
        f2.mkdirs();
        File f3 = new File(TEMPDIR);
        f3.mkdirs();
        // Empty .nomedia files tell the Android media scanner to skip the main and locations
        // folders. An IOException here is only printed, and init still completes.
        try {
            FileOutputStream fos = new FileOutputStream(MAINDIR + ".nomedia");
            fos.close();
            FileOutputStream fos1 = new FileOutputStream(MAINDIR + LOCATIONSDIR + ".nomedia");
            fos1.close();
        } catch (IOException e)
        {e.printStackTrace();}
    }

    /**
     * Only the language part of the locale is used. For example, Locale("fr","CA") sets
     * language_selected to "fr" and DB_NAME to "db.fr". The method then sets the JVM default
     * locale and updates the base context's resource configuration, so later resource lookups use
     * the new locale.
     */
    public static void setupLocale(final Activity main_act, Locale locale) {
        String loc_str = locale.getLanguage();

        DB_NAME = BASE_DB_NAME + loc_str;
        language_selected = loc_str;

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        main_act.getBaseContext().getResources().updateConfiguration(config,
                main_act.getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * PackUtils and MapManager build every archive, map and TIMER path by appending to this
     * string.
     */
    public static String getLocationsPath() {
        return MAINDIR+LOCATIONSDIR;
    }

    /**
     * The brand zone size, Play Services flag and push id are stored as given, with no checks.
     * Their defaults are 0, false and "".
     */
    public static void setBrandZoneWidth(int bzw) {
        BRAND_ZONE_WIDTH = bzw;
    }
    public static int getBrandZoneWidth() {
        return BRAND_ZONE_WIDTH;
    }
    public static void setBrandZoneHeight(int bzh) {
        BRAND_ZONE_HEIGHT = bzh;
    }
    public static int getBrandZoneHeight() {
        return BRAND_ZONE_HEIGHT;
    }
    public static void setHasPlayServices(boolean hasPlayServices) {
        HAS_PLAY_SERVICES = hasPlayServices;
    }
    public static boolean getHasPlayServices() {
        return HAS_PLAY_SERVICES;
    }
    public static void setPushRegId(String regId) {
        PUSH_REGID = regId;
    }
    public static String getPushRegId() {
        return PUSH_REGID;
    }
    public static String getAndroidId() {
        return androidid;
    }
}
