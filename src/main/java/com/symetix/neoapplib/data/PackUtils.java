/*
 * Manages map content packs on external storage. It asks the server whether an update exists,
 * downloads pack archives with progress notifications, copies a bundled pack from assets, reads
 * the timestamp of an installed pack, and unpacks an archive into its location folder. A static
 * IDownloadPackDialog caller, registered through getInstance, provides the context and
 * notification manager and receives results. trydownload leads to ask_download_pack or
 * skip_download_pack. downloadpack leads to post_download_pack once the archive is saved. Archives
 * sit in the locations directory as "<localized id>-android-<format>-<mode>.mp3", and
 * unzippackByUID extracts one into locations/<localized id>/.
 */
package com.symetix.neoapplib.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.symetix.neoapplib.profile.Profile;
import com.symetix.neoapplib.utils.HttpGetter;
import com.symetix.neoapplib.utils.HttpReqType;
import com.symetix.neoapplib.utils.JSONGetter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import jnitest.symetix.com.jniziplib.ZipJNILib;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class PackUtils {
    private static PackUtils instance;
    /**
     * Shared by all tasks. downloadpack and trydownload call getInstance(null), so the caller must
     * already be set.
     */
    private static IDownloadPackDialog caller=null;

    /**
     * Any non-null argument replaces the caller, even if it is the same object.
     */
    public static PackUtils getInstance(IDownloadPackDialog call) {
        if (call!=null)
            caller=call;
        if (instance!=null)
            return instance;
        else {
            instance=new PackUtils();
            return instance;
        }
    }

    /**
     * Its fields are filled in by downloadpack, or by the previous task when a recaching retry
     * happens, before execute is called.
     */
    private class DownloadMapTask extends AsyncTask<String, Integer, Integer> {

        Context ctx;
        NotificationProgress notify_progress;
        NotificationManager notificationManager;
        Notification notification = null;
        String mapname,uid = "";
        String zipname;
        boolean recaching = false;
        boolean downloaded = false;

        @Override
        protected void onPreExecute() {
            Log.d("ASYNC", "DownloadMapTask onprexec");
        }

        @Override
        protected Integer doInBackground(String... params) {
            int contentlength = 0;
            uid = params[0];
            String lang = DataSettings.getSelectedLanguage()+"-";
            String platform = "android-";
            String version = DataSettings.getMapFormatVersion()+"-";
            String mode = DataSettings.MAPMODE;
            // For example, uid "abc", language "en", format "3" and mode "debug" give
            // "abcen-android-3-debug". This is the name unzippackByUID builds for loc_uid "abcen".
            zipname = uid+lang+platform+version+mode;

            Log.d("ASYNC", "DownloadMapTask doninback");
            try {

                // A retry task receives the existing notification, so it is created only once per
                // download.
                if (notification == null) {
                    notification = notify_progress.initProgress(ctx, notificationManager);
                }

                // For example, ".../abc/android_2-3-en-debug" is built from the update URL, the
                // uid and the content identifier.
                String query = DataSettings.getServerUpdate() + "/" + uid + "/" + DataSettings.getContentIdentifier();

                Log.d("REQ", query);
                DefaultHttpClient httpclient = new DefaultHttpClient();
                Profile.setCookies(httpclient);

                HttpEntity httpEntity = HttpGetter.getStream(httpclient,query);
                Log.d("MY","CONTENT_T: "+httpEntity.getContentType().getName()+" "+httpEntity.getContentType().getValue());
                // A text/plain reply is read as a JSON status instead of a pack. Any other content
                // type is streamed to disk.
                if (!httpEntity.getContentType().getValue().startsWith("text/plain")) {
                    InputStream is = httpEntity.getContent();

                    // Creates the location folder that later receives .nomedia. The archive itself
                    // is written next to that folder, in the locations directory.
                    File file = new File(DataSettings.getLocationsPath() + mapname + "/");
                    file.mkdirs();
                    contentlength = (int) httpEntity.getContentLength();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    Log.d("MY", DataSettings.getLocationsPath() + zipname);
                    FileOutputStream fos = new FileOutputStream(DataSettings.getLocationsPath() + zipname);
                    notify_progress.updateProgress(notification, ctx, contentlength, 0, 0, notificationManager);
                    byte data[] = new byte[1024];
                    int n, total = 0, oldvalue = 0;
                    while (-1 != (n = bis.read(data))) {
                        fos.write(data, 0, n);
                        total += n;
                        // The percentage is computed in long so that total*100 cannot overflow for
                        // large files. The notification is refreshed only when it rises by more
                        // than 2 points: starting from 0, updates happen at 3, then 6, and so on.
                        int newvalue = (int) (total * 100L / contentlength);
                        if (oldvalue + 2 < newvalue) {
                            oldvalue = newvalue;
                            notify_progress.updateProgress(notification, ctx, contentlength, total, newvalue, notificationManager);
                            notificationManager.notify(1, notification);
                        }
                    }
                    notificationManager.notify(1, notification);
                    bis.close();
                    fos.close();
                    notificationManager.cancelAll();

                    // the downloaded pack gets the .mp3 extension once complete
                    File f = new File(DataSettings.getLocationsPath() + zipname);
                    // downloaded holds the result of the rename, and only a true value leads
                    // onPostExecute to call post_download_pack.
                    downloaded = f.renameTo(new File(DataSettings.getLocationsPath() + zipname + ".mp3"));
                    FileOutputStream fos1 = new FileOutputStream(DataSettings.getLocationsPath() + mapname + "/.nomedia");
                    fos1.close();
                    // Debug builds also get an empty changes subfolder.
                    if (DataSettings.DEBUGMODE) {
                        File changesDir = new File(DataSettings.getLocationsPath() + mapname + "/changes/");
                        changesDir.mkdirs();
                    }
                } else {
                    JSONObject json = JSONGetter.getJSON(httpEntity);
                    Log.d("MY", json.toString());
                    // If res.recaching is true, the task counts down 10 seconds, updating the
                    // notification each second, and then marks the task for a retry. Any other
                    // reply clears the notifications and leaves downloaded false, so no callback
                    // runs.
                    if (!json.isNull("res")) {
                        JSONObject child = json.getJSONObject("res");
                        if (child.getBoolean("recaching")) {
                            for (int i = 10; i > 0; i--) {
                                notify_progress.updateRecaching(notification, ctx, i, notificationManager);
                                Thread.sleep(1000);
                            }
                            recaching = true;
                        } else {
                            notificationManager.cancelAll();
                        }
                    } else {
                        notificationManager.cancelAll();
                    }
                }
            } catch (Exception e) {
                Log.d("LoadManager", "Error: " + e);
                if (notificationManager!=null)
                    notificationManager.cancelAll();

            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The retry copies the folder name, context, progress hooks and notification, and is
            // passed the same uid. Retries continue for as long as the server keeps reporting
            // recaching.
            if (recaching) {
                DownloadMapTask task = PackUtils.getInstance(null).new DownloadMapTask();
                task.mapname = mapname;
                task.ctx = ctx;
                task.notify_progress = notify_progress;
                task.notificationManager = notificationManager;
                task.notification = notification;
                task.execute(uid);
            } else if (downloaded) {
                caller.post_download_pack(uid);
            }
        }

        @Override
        protected void onCancelled(){
            Log.d("ASYNC", "DownloadMapTask onpcancelled");
        }
    }

    /**
     * Reads the first line of locations/<mapname>/bin/TIMER as a long. A missing file leaves s as
     * "", and an empty file makes readLine return null; in both cases Long.parseLong throws
     * NumberFormatException to the caller.
     */
    public static long getcurrenttimestamp(String mapname) {
        String directory = DataSettings.getLocationsPath();
        String s = "";
        BufferedReader bin = null;
        try {
            FileInputStream fin = new FileInputStream(directory+mapname+"/bin/TIMER");
            bin = new BufferedReader(new InputStreamReader(fin));
            s = bin.readLine();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bin != null) {
            try {
                bin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return Long.parseLong(s);
    }
    /**
     * The asset is named like a downloaded archive, without the language part, so loc_uid must be
     * the localized id for unzippackByUID to find the copy. A missing asset or a write error is
     * only printed.
     */
    public static void copyFromAssets(AssetManager assets, String loc_uid) {
        try {
            Log.d("MY", "COPY FROM ASSETS");
            String zipname = loc_uid+"-android-"+DataSettings.getMapFormatVersion()+"-"+DataSettings.MAPMODE+".mp3";
            Log.d("MY", zipname);
            InputStream assetsInput = assets.open(zipname);
            File locdir = new File(DataSettings.getLocationsPath());
            locdir.mkdirs();
            File zip_f = new File(DataSettings.getLocationsPath()+zipname);
            if (!zip_f.exists())
                zip_f.createNewFile();
            OutputStream f = new FileOutputStream(zip_f);
            IOUtils.copy(assetsInput,f);
            assetsInput.close();
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns 0 when the timestamps are equal, 1 when the server's is newer and -1 when the local
     * one is newer. For example, local 100 and server 150 give 1. It returns 2 on any error,
     * including a missing TIMER file or a server value that is not a number.
     */
    public static int checktimestamp(String mapname, String servertimestamp) {
        int result = 0;
        try {
            long long_s = getcurrenttimestamp(mapname);
            long long_servertimestamp = Long.parseLong(servertimestamp);
            result =
                    (long_servertimestamp == long_s) ?
                            0 : (long_servertimestamp > long_s) ? 1 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            result = 2;
        }
        return result;
    }

    /**
     * Does nothing when the archive is absent. Otherwise the archive is deleted once the unzip
     * call returns.
     */
    public static void unzippackByUID(String loc_uid) {
        String zipname = DataSettings.getLocationsPath()+loc_uid+"-android-"+DataSettings.getMapFormatVersion()
                +"-"+DataSettings.MAPMODE+".mp3";
        File zipfile = new File(zipname);
        if (zipfile.exists()) {
            Log.d("MY","Really unzip: "+DataSettings.getLocationsPath()+loc_uid+"/   "+loc_uid);
            ZipJNILib.unzip(zipname,DataSettings.getLocationsPath()+loc_uid+"/");
            zipfile.delete();
        }
    }


    public static void trydownload(String uid) {
        getInstance(null).new TryDownloadTask().execute(uid);
    }
    private class TryDownloadTask extends AsyncTask<String, Integer, Integer> {
        DefaultHttpClient httpclient;
        boolean isDownload = false;
        String uid = "";
        @Override
        protected void onPreExecute() {
            httpclient = new DefaultHttpClient();
        }
        @Override
        protected Integer doInBackground(String... params) {
            uid = params[0];
            try {
            // The query adds the local timestamp of the uid+language pack and "/check". If no
            // timestamp can be read, the exception is caught and isDownload stays false.
            String query = DataSettings.getServerUpdate() + "/" + uid + "/" + DataSettings.getContentIdentifier()
                    + "/" + PackUtils.getcurrenttimestamp(uid + DataSettings.getSelectedLanguage()) + "/check";
                JSONObject json = (JSONObject)JSONGetter.getJSON(httpclient, query, HttpReqType.GET, null);
                String update = "";
                if (!json.isNull("update")) {
                    update = json.getString("update");
                }
                // Only an "update" value equal to "true", in any letter case, leads to a download
                // prompt. A missing key counts as no update.
                if (update.equalsIgnoreCase("true")) {
                    isDownload = true;
                }
            }catch (Exception e) {e.printStackTrace();}
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... value) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A skip always reports the timestamp as 0.
            if (isDownload) caller.ask_download_pack(uid);
            else caller.skip_download_pack(uid,0);
            super.onPostExecute(result);
        }
    }

    /**
     * uid names the pack on the server, and localed_loc_id names the local folder the task creates
     * and marks with .nomedia.
     */
    public static void downloadpack(String uid,String localed_loc_id, NotificationProgress progress) {
        DownloadMapTask task = getInstance(null).new DownloadMapTask();
        task.mapname = localed_loc_id;
        task.ctx = caller.getCtx();
        task.notify_progress = progress;
        task.notificationManager=caller.getNotificationManager();
        task.execute(new String[] {uid});
    }
}
