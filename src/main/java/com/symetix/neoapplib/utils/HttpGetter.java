/*
 * Runs a GET for the given URL on the caller's client and returns only the response entity,
 * dropping status and headers; protocol and I/O errors go to the caller.
 */
package com.symetix.neoapplib.utils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class HttpGetter {

    public static final HttpEntity getStream(final HttpClient httpclient, final String request ) throws ClientProtocolException, IOException{
        HttpGet httpget = new HttpGet(request);
        HttpResponse response = httpclient.execute(httpget);
        return response.getEntity();
    }
}
