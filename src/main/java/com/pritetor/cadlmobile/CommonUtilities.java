package com.pritetor.cadlmobile;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a pushed message to the screen that shows it.
 */
public final class CommonUtilities {

    /**
     * Broadcasts the message to MainActivity's receiver, which shows it as an alert.
     */
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent("com.pritetor.cadlmobile.DISPLAY_MESSAGE");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }
}
