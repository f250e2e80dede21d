/*
 * Keeps process-wide login and sync state in static fields and runs a periodic two-way sync of
 * scanned barcodes with the server. loginToServer posts credentials using a shared cookie store,
 * and setCookies attaches that same store to every later request. restartSynch schedules a Syncher
 * on a one-thread scheduler. When logged in with a zone chosen, each run pulls server changes
 * newer than the latest synched time into BarcodeDatabaseHelper, uploads unsynched rows, and tells
 * registered SynchListeners when anything changed. A random token in synchId plus the synchRunning
 * flag keeps a single chain of runs alive, each scheduling the next after 180 seconds.
 */
package com.symetix.neoapplib.profile;

import android.content.Context;
import android.util.Log;

import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neoapplib.utils.HttpReqType;
import com.symetix.neoapplib.utils.JSONGetter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Profile {
    private static BarcodeDatabaseHelper profBarcodeDbHelper;
    /**
     * Created lazily on the first setCookies call and shared by all clients, so the session cookie
     * from login goes out with sync requests.
     */
    private static CookieStore cookieStore = null;
    private static boolean isLoggedIn = false;
    /**
     * -1 means no zone is selected; Syncher skips network work until the value is 0 or more.
     */
    private static long activeScanZone = -1;

    /**
     * A single thread, so scheduled sync tasks run one at a time.
     */
    public final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Token of the only Syncher allowed to work. A task whose synch_id differs exits without
     * rescheduling, which ends older chains. restartSynch hands out -1.
     */
    public static AtomicInteger synchId = new AtomicInteger(-1);
    public static AtomicBoolean synchRunning = new AtomicBoolean(false);
    private final static Random rand = new Random();

    private static String currentExpoId = null;
    private static List<SynchListener> synchListeners = new CopyOnWriteArrayList<SynchListener>();

 
    
    public static void setCookies(DefaultHttpClient httpclient) {
        if (cookieStore==null) {
            cookieStore = new BasicCookieStore();
        }
        httpclient.setCookieStore(cookieStore);
        httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);


    }

    public static void setCurrentExpoId(String curExpoId) {
        currentExpoId = curExpoId;
    }

    /**
     * Result codes: 0 with the temp token when the server status is 0 and temptoken is present; 1
     * for any other server status; 2 when status is missing, the reply is not an object, or
     * anything throws. For example, {"status":0} without temptoken gives 1.
     */
    public static ProfileLoginResponse loginToServer(DefaultHttpClient httpclient, String email, String password) {
        ProfileLoginResponse response;
        try {
            setCookies(httpclient);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("pass", password));
            Object o = JSONGetter.getJSON(httpclient, DataSettings.getServerLogin(), HttpReqType.POST, params);
            if (o instanceof JSONObject) {
                JSONObject obj = (JSONObject) o;
                if (!obj.isNull("status")) {
                    int status = obj.getInt("status");
                    if (status == 0 && obj.has("temptoken")) {
                        response = new ProfileLoginResponse(0, obj.getString("temptoken"));
                    } else {
                        response = new ProfileLoginResponse(1, "");
                    }
                } else {
                    response = new ProfileLoginResponse(2, "");
                }
            } else {
                response = new ProfileLoginResponse(2, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = new ProfileLoginResponse(2, "");
        }
        return response;
    }

    /**
     * The context is ignored. The flag lives only in memory, so it is lost when the process
     * restarts.
     */
    public static boolean isAuthenticated(Context context) {
    	return isLoggedIn;
    }
    
    public static void setAuthenticated(Context context, boolean isAuthenticated) {
    	isLoggedIn = isAuthenticated;
    }

    public static CookieStore getCookieStore() {
        return cookieStore;
    }

    public static long getActiveScanZone() {
        return activeScanZone;
    }

    public static void setActiveScanZone(long scanZone) {
        activeScanZone = scanZone;
    }

    /**
     * A non-null helper replaces the stored one, and null keeps the previous helper. If no run is
     * in progress, the token is reset to -1 and an immediate Syncher carrying -1 is scheduled; any
     * task still queued with the old token then fails its check, ending the old chain. While a run
     * is in progress nothing is scheduled, and that run's successor carries on.
     */
    public static synchronized void restartSynch(BarcodeDatabaseHelper barcodeDbHelper) {
        if (barcodeDbHelper!=null) {
            profBarcodeDbHelper = barcodeDbHelper;
        }

        if (synchRunning.get()==false) {
            synchId.set(-1);
            scheduler.schedule(new Syncher(-1, profBarcodeDbHelper), 0, TimeUnit.SECONDS);
        }
    }

    static class Syncher implements Runnable
    {
        private final int synch_id;
        private final BarcodeDatabaseHelper barcodeDbHelper;

        public Syncher(int synch_id, BarcodeDatabaseHelper barcodeDbHelper)
        {
            this.synch_id = synch_id;
            this.barcodeDbHelper = barcodeDbHelper;
        }
        public void run()
        {
            // The task needs a matching token and must win the atomic getAndSet on the running
            // flag. Stale or concurrent tasks do nothing and do not reschedule.
            if (synch_id == Profile.synchId.get() && !Profile.synchRunning.getAndSet(true))
            {
                int nextRandomId = synch_id;
                // Draws until the new token differs from the current one, so a task still carrying
                // the old id fails the check. For example, if the current id is 437, a draw of 437
                // is retried. Draws range over 0 to 999, so they never equal the -1 that
                // restartSynch uses.
                while (nextRandomId == synch_id)
                {
                    nextRandomId = Profile.rand.nextInt(1000);
                }

                Profile.synchId.set(nextRandomId);
                
                try {
                    if (activeScanZone>-1 && isLoggedIn) {
                        if (barcodeDbHelper!=null) {
                            // The sync itself uses the static profBarcodeDbHelper; this task's own
                            // helper is only checked for null.
                            Profile.profileServerSynch(20);
                        }
                    }
                } finally {
                    Log.d("MY", "Network synching finished");
                    // Placed in finally so the chain continues even when the sync throws an
                    // unchecked exception. The successor is queued before the flag is cleared, so
                    // restartSynch cannot start a second chain in between.
                    scheduler.schedule(new Syncher(nextRandomId, barcodeDbHelper), 180, TimeUnit.SECONDS);

                    Profile.synchRunning.set(false);
                }
            }
        }
    }

    
    private static void profileServerSynch(int synchItemsLimit) {
        Log.d("MY", "here we synch users");
        // The newest synched time becomes from_time, so only changes after it are requested.
        long maxTime = profBarcodeDbHelper.getLatestSynchTime(activeScanZone);
        boolean downloaded=false;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(httpClient);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("from_time", maxTime+""));
        params.add(new BasicNameValuePair("json",currentExpoId+"_regscan_track_request"));
        params.add(new BasicNameValuePair("extraId","zone_"+activeScanZone));
        Object o;
        try {
            // The expected reply is an object whose arr holds entries with an obj field. Other
            // reply shapes skip the download, but the upload below still runs.
            o = JSONGetter.getJSON(httpClient, "http://api.example/tracked/ScanUserRef", HttpReqType.POST,  params);
            if (o instanceof JSONObject) {
                JSONObject response = (JSONObject) o;
                JSONArray upd_arr = response.getJSONArray("arr");
                for (int upd_i = 0; upd_i < upd_arr.length(); upd_i += 1) {
                    JSONObject obj_upd = upd_arr.getJSONObject(upd_i);
                    JSONObject obj = obj_upd.getJSONObject("obj");
                    String bc = "";
                    if (obj.has("barcode")) {
                        bc = obj.getString("barcode");
                    }

                    String comment = "";
                    if (obj.has("comment")) {
                        comment = obj.getString("comment");
                    }

                    long zone = -1;
                    if (obj.has("scanzone")) {
                        zone = obj.getJSONObject("scanzone").getLong("_id");
                    }
                    // Entries without a barcode or a scanzone are skipped. Here updated_at and uu
                    // are required: a missing one throws JSONException, which abandons the rest of
                    // the download and the upload as well.
                    if (bc.length()>0 && zone>-1) {
                        long t = obj.getLong("updated_at");
                        JSONObject user = obj.getJSONObject("uu");
                        String data = user.toString();
                        Log.d("MY","synch data: "+ data );
                        // Server records are stored as synched = 1, with the user JSON as data; id
                        // 0 is not used by add or update.
                        Barcode new_bc = new Barcode(0, 1, bc, zone, t, data, comment);
                        // An existing barcode and zone pair is updated in place, otherwise a row
                        // is inserted, so repeated downloads do not duplicate rows.
                        if (profBarcodeDbHelper.getByBarcode(bc, zone)!=null) {
                            profBarcodeDbHelper.update(new_bc);
                        } else {
                            profBarcodeDbHelper.add(new_bc);
                        }
                        downloaded=true;
                    }
                }
            }
            // uploadSynch is evaluated first, so it runs whether or not anything was downloaded.
            // Listeners are refreshed if the upload confirmed rows or the download stored any.
            if (uploadSynch(0, synchItemsLimit) > 0 || downloaded) {
                Log.d("MY", "SHOULD UPDATE LISTENERS");
                for (SynchListener sl : synchListeners) {
                    sl.refresh();
                }
                Log.d("MY", "FINISHED UPDATING");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the active zone's unsynched rows from position offset, at most limit of them, as a
     * JSON array string in vals. Returns how many rows the server confirmed. For example, with
     * offset 0, limit 20 and 45 unsynched rows, rows 0 to 19 are joined with commas and the rest
     * are only counted.
     */
    private static int uploadSynch(int offset, int limit) {

        int updated=0;
        String unsynched = "";
        int collected_num = 0;
        String send_str;
        int offsetted_limit = offset + limit;
        for (Barcode barcode: profBarcodeDbHelper.getAllUnsynched(activeScanZone)){
            if (collected_num>=offset && collected_num<offsetted_limit) {
                // Strings go through JSONObject.quote for escaping, and String.valueOf turns null
                // into the text null. Time and zone are written as bare numbers.
                send_str = "{\"barcode\":"+JSONObject.quote(String.valueOf(barcode.getBarcode()))+",\"comment\":"+JSONObject.quote(String.valueOf(barcode.getComment()))+",\"time\":"+barcode.getTime()+",\"zone\":"+barcode.getZone()+"}";
                if (collected_num==offset) {
                    unsynched=send_str;
                } else {
                    unsynched+=","+send_str;
                }
            }
            collected_num++;
        }
        // Nothing is sent when no row sits at or past offset.
        if (collected_num>offset) {
                unsynched = "["+unsynched+"]";
                Log.d("MY", "to synch vals: "+unsynched);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                setCookies(httpClient);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("vals", unsynched));
                Object o;
                try {
                    o = JSONGetter.getJSON(httpClient, "http://api.example/leadgenapi/upload", HttpReqType.POST,  params);
                    if (o instanceof JSONArray) {
                        JSONArray users_arr = (JSONArray) o;
                        Log.d("MY", "Got response array: "+users_arr.length());
                        for (int arr_i=0; arr_i < users_arr.length(); arr_i++) {
                            JSONObject synchObj = users_arr.getJSONObject(arr_i);
                            // Only entries with synched equal to 1 change local rows, and rows not
                            // found in the active zone are skipped. The updated row takes the
                            // server's time and user_data but keeps its local comment.
                            if (synchObj.has("synched") && synchObj.getInt("synched")==1) {
                                long zone = synchObj.getLong("zone");
                                long t = synchObj.getLong("time");
                                String bc = synchObj.getString("barcode");
                                Barcode local_bc = profBarcodeDbHelper.getByBarcode(bc, activeScanZone);
                                if (local_bc == null) continue;
                                Barcode new_bc = new Barcode(0,1, bc,zone, t, synchObj.getString("user_data"), local_bc.getComment());
                                profBarcodeDbHelper.update(new_bc);
                                updated++;
                            }
                        }
                        if (collected_num==(offset+limit)) {
                            updated += uploadSynch(offset+limit, limit);
                        }
                    } else if (o instanceof JSONObject) {
                        JSONObject obj = (JSONObject) o;
                        // A not_logged_in error clears the login flag, so later runs skip network
                        // work until setAuthenticated sets it again.
                        if (obj.has("error") && obj.getString("error").equals("not_logged_in")) {
                            Profile.setAuthenticated(null, false);
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return updated;
    }

    /**
     * A listener equal to one already registered is ignored. The copy-on-write list lets the sync
     * thread iterate while other threads add or remove listeners.
     */
    public static void addSynchListener(SynchListener synchListener) {
        for (SynchListener sl : synchListeners) {
            if (sl.equals(synchListener)) {
                return;
            }
        }
        synchListeners.add(synchListener);
    }

    public static void removeSynchListener(SynchListener synchListener) {
        synchListeners.remove(synchListener);
    }
}
