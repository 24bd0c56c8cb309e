/*
 * Receives Google Cloud Messaging callbacks from GCMBaseIntentService. On registration it passes
 * the device's ANDROID_ID and the new registration id to ServerUtilities.register, and on
 * unregistration it passes the id to ServerUtilities.unregister. Each incoming message's "message"
 * extra goes first to CommonUtilities.displayMessage and then to generateNotification. The
 * deleted-messages and error callbacks only log.
 */
package com.pritetor.cadlmobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The string handed to the base class is the GCM sender id used for registration.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String regId) {

        Log.i(TAG, "Device registered: regId = " + regId);
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The third argument is always the literal "barcode", not a user value.
        ServerUtilities.register(context, android_id,"barcode", regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.i(TAG, "Device unregistered");

        ServerUtilities.unregister(context, regId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");

        // The message extra is expected to be present; if the key is absent getString returns
        // null, and that null reaches both consumers below.
        String message = intent.getExtras().getString("message");

        CommonUtilities.displayMessage(context, message);
        generateNotification(context, message);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returning the base class's answer keeps its default retry decision for recoverable
        // errors.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Builds the notification parts for a received message; nothing is posted to the notification manager.
     */
    private static void generateNotification(Context context, String message) {

        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.mipmap.ic_launcher, message, when);
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top instead of stacking
        // another. NEW_TASK is required when starting from a non-activity context.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        //Broadcast intent carrying the message to the receiver
        Intent intent = new Intent();
        intent.setClassName(context, GCMReceiver.class.getName());
        intent.setAction("Test");
        intent.putExtra("message", message);
        // FLAG_CANCEL_CURRENT cancels an earlier matching pending broadcast, so the latest message
        // extra replaces the old one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    }

}
