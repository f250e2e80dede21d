package com.symetix.neoapplib.utils;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONGetter {

    /**
     * Runs a GET, or a POST of params as form fields (UTF-8), and parses the body. Returns a
     * JSONObject or a JSONArray, as the body holds; any other body throws JSONException. The
     * status code is not looked at, and params may be null.
     */
    public static final Object getJSON(final HttpClient httpclient, final String url, final HttpReqType type, final List<NameValuePair> params) throws ClientProtocolException, IOException, JSONException {
        HttpUriRequest request;
        if (type == HttpReqType.POST) {
            HttpPost httppost = new HttpPost(url);
            if (params != null) {
                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            }
            request = httppost;
        } else {
            request = new HttpGet(url);
        }
        HttpResponse response = httpclient.execute(request);
        return parse(response.getEntity());
    }

    /**
     * Reads the whole entity and parses it as a JSON object.
     */
    public static final JSONObject getJSON(final HttpEntity entity) throws IOException, JSONException {
        return new JSONObject(read(entity));
    }

    private static Object parse(final HttpEntity entity) throws IOException, JSONException {
        Object o = new JSONTokener(read(entity)).nextValue();
        if (o instanceof JSONObject || o instanceof JSONArray) {
            return o;
        }
        throw new JSONException("Not a JSON object or array: " + o);
    }

    /**
     * The body as text, UTF-8 unless the entity names its charset. No entity reads as "".
     */
    private static String read(final HttpEntity entity) throws IOException {
        if (entity == null) {
            return "";
        }
        return EntityUtils.toString(entity, "UTF-8");
    }
}
