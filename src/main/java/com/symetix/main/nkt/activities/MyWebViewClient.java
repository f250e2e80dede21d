package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symetix.main.MainActivityTemplate;
import com.symetix.neoapplib.data.MapManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWebViewClient extends WebViewClient {
    private Long companyId;
    private Long eventId;
    /**
     * Activity used to start the map and call intents and to run JavaScript on the UI thread.
     */
    private Activity startFrom;
    public MyWebViewClient(Long compId, Long eventId, Activity a){
        companyId = compId;
        this.eventId = eventId;
        startFrom = a;
    }
    /**
     * Returning true consumes the URL, so the WebView does not navigate to it.
     */
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {

        if (url.startsWith("file:///")) {
            String[] splits = url.substring(8).split("/");
            if (splits.length > 0){
                if (splits[0].equals("rem_from_fav_sw")) {
                    if (companyId != null) {
                        MainActivityTemplate.myDbHelper.exec("DELETE FROM comp_fav WHERE comp_id="
                                + companyId);
                        try{
                            JSONObject props = new JSONObject();
                            props.put("type", "company");
                            props.put("action", "delete");
                            props.put("from_card", "true");
                            props.put("id", "" + companyId);
                        }
                        catch(JSONException jsex){

                        }
                    }
                    else if (eventId != null) {
                        MainActivityTemplate.myDbHelper.exec("DELETE FROM ev_fav WHERE ev_id="
                                + eventId);
                        try{
                            JSONObject props = new JSONObject();
                            props.put("type", "event");
                            props.put("action", "delete");
                            props.put("from_card", "true");
                            props.put("id", "" + companyId);
                        }
                        catch(JSONException jsex){

                        }
                    }
                } else if (splits[0].equals("add_to_fav_sw")) {
                    // Adding checks the table first, so a second tap inserts no duplicate row. The
                    // cursor is closed whether or not an insert happened.
                    if (companyId != null) {
                        SQLiteCursor cur = MainActivityTemplate.myDbHelper.select("SELECT comp_id FROM comp_fav WHERE comp_id="
                                + companyId);
                        if ( cur != null && cur.getCount() == 0) {
                            MainActivityTemplate.myDbHelper.exec("INSERT INTO comp_fav (comp_id) VALUES ("
                                    + companyId + ")");
                            try{
                                JSONObject props = new JSONObject();
                                props.put("type", "company");
                                props.put("action", "add");
                                props.put("from_card", "true");
                                props.put("id", "" + companyId);
                            }
                            catch(JSONException jsex){

                            }
                        }
                        if (cur != null) {
                            cur.close();
                        }
                    }
                    else if (eventId != null)  {

                        SQLiteCursor cur = MainActivityTemplate.myDbHelper.select("SELECT ev_id FROM ev_fav WHERE ev_id="
                                + eventId);
                        if ( cur != null && cur.getCount() == 0) {
                            MainActivityTemplate.myDbHelper.exec("INSERT INTO ev_fav (ev_id) VALUES ("
                                    + eventId + ")");
                            try{
                                JSONObject props = new JSONObject();
                                props.put("type", "company");
                                props.put("action", "add");
                                props.put("from_card", "true");
                                props.put("id", "" + companyId);
                            }
                            catch(JSONException jsex){

                            }
                        }
                        if (cur != null) {
                            cur.close();
                        }

                    }
                } else if (splits[0].equals("local_pavilion")) {
                    // The pavilion name is the second path segment, and it is quoted with
                    // sqlEscapeString before it goes into the query.
                    String pav = splits[1];
                    SQLiteCursor c = MainActivityTemplate.myDbHelper.select("SELECT dest_id FROM pavilions WHERE name_id = "
                            + DatabaseUtils.sqlEscapeString(pav));
                    if (c != null)
                    {
                        if (c.getCount() != 0) {

                            c.moveToFirst();
                            int destId = c.getInt(0);

                            Intent intent = new Intent(startFrom, MapActivity.class);
                            // Stores the destination under "showOnMapId" in the shared MapManager.
                            // MapActivity.postInitMap reads it to jump there once the map has
                            // loaded.
                            MapManager mm = MapManager.getInstance(null);
                            mm.pretopParameter("showOnMapId", destId);
                            startFrom.startActivity(intent);
                            try{
                                JSONObject props = new JSONObject();
                                props.put("from_card", "true");
                                props.put("dest_id", "" + destId);
                            }
                            catch(JSONException jsex){

                            }
                        }
                        c.close();
                    }

                }
            }


            return true;
        }

        if (url.startsWith("tel:")) {

            String telString = url.substring(4);

            try {
                // ACTION_CALL receives the whole tel: URL, and telString is only logged. If no
                // activity handles the intent, the failure is logged and the URL is still
                // consumed.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse(url));
                startFrom.startActivity(callIntent);
            } catch (ActivityNotFoundException activityException) {
                Log.e("Calling a Phone Number", "Call failed", activityException);
            }

            Log.d("MY", "CALL PHONE " + telString);
            return true;
        }
        Log.d("MY", "DEFAULT URL HANDLE: " + url);
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Only .html pages inside the current map's data/html folder trigger the favorite check;
        // other resources are ignored.
        if (url.startsWith("file://" + MainActivityTemplate.currentMapDir() + "/data/html/") && url.endsWith(".html")) {
            if (companyId != null) {
                new InitJSTask().execute(view, "SELECT * FROM comp_fav where comp_id = " + companyId, startFrom);
            }
            else if (eventId != null) {
                new InitJSTask().execute(view, "SELECT * FROM ev_fav where ev_id = " + eventId, startFrom);
            }
        }

    }


    /**
     * Runs the favorite lookup off the UI thread. Its parameters are positional: the WebView, the
     * SQL text, and the Activity whose UI thread runs the JavaScript. A non-empty result means the
     * item is in favorites; a null cursor counts as not.
     */
    private class InitJSTask extends AsyncTask<Object, Integer, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            final WebView webView = (WebView)params[0];
            String favReq = (String)params[1];
            Activity act = (Activity)params[2];

            boolean isInFavorites;

            try {
                // Waits 100 ms before querying. An interrupt is only printed, and the task carries
                // on.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            SQLiteCursor c = MainActivityTemplate.myDbHelper.select(favReq);
            if (c != null && c.getCount() != 0) {
                isInFavorites = true;
            } else {
                isInFavorites = false;
            }
            Log.d("MY", "RUN JS");
            final boolean favorite = isInFavorites;
            // loadUrl must run on the UI thread. favorite is a copied boolean, so closing the cursor
            // afterwards does not affect it.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Produces javascript:setFavorite(true) or javascript:setFavorite(false) for
                    // the page's own function.
                    webView.loadUrl("javascript:setFavorite("+favorite+")");
                }
            });

            if (c != null) {
                c.close();
            }
            return 0;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(Integer result) {
        }

        @Override
        protected void onCancelled() {}
    }
}
