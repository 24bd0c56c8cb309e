package com.pritetor.cadlmobile;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches a URL for the screens that read JSON from the library server. It blocks, so it is
 * called from doInBackground.
 */
public class WebService {

    /**
     * GETs the url (method 1, the only one) and returns the response body, or null when the
     * request fails or the status is not 200.
     */
    public String makeServiceCall(String url, int method) {
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse httpResponse = httpClient.execute(new HttpGet(url));
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                Log.e("WebService", "Status " + httpResponse.getStatusLine().getStatusCode() + " from " + url);
                return null;
            }
            return EntityUtils.toString(httpResponse.getEntity());
        } catch (IOException e) {
            Log.e("WebService", "Request failed: " + url, e);
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
