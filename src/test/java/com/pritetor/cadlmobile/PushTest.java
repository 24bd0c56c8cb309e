/*
 * Checks push registration and push messages from start to finish. Each test starts MainActivity
 * and runs its background work, then plays the push service by sending REGISTRATION or RECEIVE
 * intents through deliver(), which runs the app's GCMIntentService by hand. Registration state
 * lives in the GCM preference file, which storeRegistration writes and GCMRegistrar reads.
 * serverKnows probes the library server by unregistering there, so it changes that server's state
 * and comes last for each id.
 */
package com.pritetor.cadlmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

/**
 * Push messages: the test plays the device's push service, delivering the intents it would
 * send; the app's receiver, intent service and ServerUtilities talk to the stand-in library
 * server.
 */
public class PushTest extends JobTestSupport {

    /** Delivers a push intent to the app, then runs the intent service the receiver started. */
    private void deliver(Intent push) {
        // The broadcast carries the app's package as its category, as a push addressed to this app
        // would. The receiver answers by starting the intent service that is checked next.
        app().sendBroadcast(push.addCategory(app().getPackageName()));
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        // IntentService handles each intent on its own worker looper, which idling the main looper
        // does not run. The test reads the private mServiceLooper and idles it so onHandleIntent
        // runs before the asserts.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).idle();
        idle();
    }

    private void storeRegistration(String regId, boolean onServer) {
        // Writes the same preference file and key that GCMRegistrar reads, so the app sees a
        // stored id without a push round trip.
        app().getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", regId).commit();
        GCMRegistrar.setRegisteredOnServer(app(), onServer);
    }

    /** True when the stand-in server knew the device: unregistering it there succeeds. */
    private boolean serverKnows(String regId) {
        // The flag is set first so that only a successful unregister can clear it. The probe
        // unregisters the id, so use it only as the last check for that id.
        GCMRegistrar.setRegisteredOnServer(app(), true);
        ServerUtilities.unregister(app(), regId);
        return !GCMRegistrar.isRegisteredOnServer(app());
    }

    @Test
    public void firstStartRegistersAndTheServerRecordsTheDevice() {
        // Skipping setup keeps MainActivity on the menu, so its start reaches the push
        // registration.
        skipSetup();
        start(MainActivity.class);
        runBackground();
        Intent request = shadowOf(app()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("YOUR_GCM_SENDER_ID", request.getStringExtra("sender"));

        String regId = "reg-" + UUID.randomUUID();
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", regId));
        assertEquals(regId, GCMRegistrar.getRegistrationId(app()));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app()));

        // The stub clears the stored id to "" and passes the old id to onUnregistered. The asserts
        // below expect the app to drop the on-server flag and the server to forget the id.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.pritetor.cadlmobile"));
        assertEquals("", GCMRegistrar.getRegistrationId(app()));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app()));
        assertFalse(serverKnows(regId));
    }

    @Test
    public void laterStartsSendTheStoredRegistrationAgain() {
        linkGoodPatron();
        String regId = "reg-" + UUID.randomUUID();
        // The id is stored as already on the server, yet the start must still send it, and
        // serverKnows then finds it there.
        storeRegistration(regId, true);
        start(MainActivity.class);
        runBackground();
        assertTrue(serverKnows(regId));

        String retried = "reg-" + UUID.randomUUID();
        // With the flag false, the next start must send the new id and set the flag back to true.
        storeRegistration(retried, false);
        start(MainActivity.class);
        runBackground();
        assertTrue(GCMRegistrar.isRegisteredOnServer(app()));
        assertTrue(serverKnows(retried));
    }

    @Test
    public void pushedMessageIsShownOnTheMainMenu() {
        skipSetup();
        storeRegistration("reg-" + UUID.randomUUID(), true);
        start(MainActivity.class);
        runBackground();
        // There is no message_type extra, so the stub routes this to onMessage, not
        // onDeletedMessages.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "All branches close at 5 today."));
        assertEquals("Library App", dialogTitle());
        assertEquals("All branches close at 5 today.", dialogMessage());
    }
}
