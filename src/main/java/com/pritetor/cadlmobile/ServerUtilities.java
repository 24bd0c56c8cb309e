/*
 * Reports this device's push registration to the app server. register and unregister build
 * parameter maps and call post, which writes them as a form body and turns any status other than
 * 200 into an IOException. register retries up to MAX_ATTEMPTS times with a randomized, doubling
 * backoff, and marks the device registered through GCMRegistrar on success. unregister tries once
 * and clears that mark only if its POST succeeds. Both block the calling thread on network I/O,
 * and register also sleeps between attempts.
 */
package com.pritetor.cadlmobile;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public final class ServerUtilities {
	
	/**
	 * Five attempts mean at most four sleeps.
	 */
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	/**
	 * Register this account/device pair within the server.
	 */
	static void register(final Context context, 
			final String deviceID,
			String bNumber,
			final String regId) {
		Log.i("CADL GCM", "registering device (regId = " + regId + ")");
		String serverUrl = "https://appserver.example/app/v1/register/";
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", regId);
		params.put("id", deviceID);
		params.put("barcode", bNumber);
		params.put("version", Build.VERSION.RELEASE);
		params.put("device", Build.MODEL);
		
		// Starts between 2000 and 2999 ms and doubles after each failure, e.g. 2400, 4800, 9600
		// and 19200 ms across the four waits.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d("CADL GCM", "Attempt #" + i + " to register");
			try {
				
				post(serverUrl, params);
				// Reached only when post returned without throwing, that is, with a 200 status.
				GCMRegistrar.setRegisteredOnServer(context, true);
				return;
			} catch (IOException e) {
				// Retry on any error
				Log.e("CADL GCM", "Failed to register on attempt " + i + ":" + e);
				// No sleep follows the last failure; the method ends without marking the device
				// registered.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d("CADL GCM", "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Log.d("CADL GCM", "Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag that the catch cleared, so callers further up
					// can still see it.
					Thread.currentThread().interrupt();
					return;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
	
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	static void unregister(final Context context, final String regId) {
		Log.i("CADL GCM", "unregistering device (regId = " + regId + ")");
		String serverUrl = "https://appserver.example/app/v1/register/" +
				"/unregister";
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		try {
			post(serverUrl, params);
			// Skipped when post throws, so the local registered mark stays as it was.
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (IOException e) {
			// Failure is ignored; the device stays registered on the server.
		}
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint POST address.
	 * @param params request parameters.
	 * 
	 * @throws IOException propagated from POST.
	 */
	private static void post(String endpoint, Map<String, String> params)
			throws IOException {
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			// Thrown as an unchecked exception, so register's IOException retry does not catch it.
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			// Keys and values are appended as given, with no percent-encoding, and HashMap
			// iteration order decides the parameter order.
			bodyBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		Log.v("CADL GCM", "Posting to " + url);
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		try {
			Log.e("URL", "> " + url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Fixed-length mode needs the exact byte count, which is why the body is converted to
			// bytes before connecting.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// handle the response
			int status = conn.getResponseCode();
			if (status != 200) {
			  throw new IOException("Post failed with error code " + status);
			}
		} finally {
			if (conn != null) {
				// Runs after both success and failure, releasing the connection before any
				// IOException propagates.
				conn.disconnect();
			}
		}
	}

}
