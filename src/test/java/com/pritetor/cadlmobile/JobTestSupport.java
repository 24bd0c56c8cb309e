package com.pritetor.cadlmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Shared steps of the job tests: the app's AsyncTasks wait in a paused executor until
 * runBackground() runs them (network to the stand-in library server included).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {
    static final String GOOD_BARCODE = "21234000000001";

    protected PausedExecutorService background;
    private String savedHosts;

    @Before
    public void pauseBackgroundTasks() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Sends the app's requests for host to an address where nothing listens, as when the network
     * drops, until the test ends. The JVM reads this hosts file on each lookup (no cache).
     */
    protected void unreachable(String host) throws IOException {
        savedHosts = Files.readString(hostsFile());
        Files.writeString(hostsFile(), savedHosts.replace(" " + host + " ", " ").replace(" " + host + "\n", "\n") + "127.0.0.2 " + host + "\n");
    }

    @After
    public void restoreHosts() throws IOException {
        if (savedHosts != null) {
            Files.writeString(hostsFile(), savedHosts);
        }
    }

    /** The stand-in server's hosts file, which the test JVM resolves names from. */
    private static Path hostsFile() {
        return Paths.get(System.getProperty("jdk.net.hosts.file"));
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a linked account the way AccountSetupActivity does. */
    protected void link(String barcode, String pin, String name, String pType, String home, String expiration) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("BARCODE", barcode).putString("PIN", pin).putString("NAME", name)
                .putString("PTYPE", pType).putString("HOMELIBRARY", home).putString("EXPIRATION", expiration)
                .putBoolean("CONFIGURED", true).commit();
    }

    protected void linkGoodPatron() {
        link(GOOD_BARCODE, "1234", "Jordan Reader", "1", "MS", "12-31-40");
    }

    protected void skipSetup() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("SKIPPED", true).commit();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app(), type));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the queued background work and what it posts back, until nothing is left. */
    protected void runBackground() {
        do {
            background.runAll();
            idle();
        } while (background.hasQueuedTasks());
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }

    protected String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected void clickDialogItem(int index) {
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    protected void clickDialogButton(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    protected Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected String nextStartedUrl(Activity activity) {
        return nextStarted(activity).getDataString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The drawable resource a row's cover shows; not defaultcover for a fetched image. */
    static int coverOf(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.coverImage)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Binds the row whose cover can't be had, then a row with a cover, and lets the second fetch
     * end before the first fails, as a slow network can: each row keeps its own cover.
     */
    protected void assertLateCoverFailureStaysOnItsRow(ListView list, int failing, int good) {
        View slowRow = row(list, failing);
        PausedExecutorService slow = background;
        pauseBackgroundTasks();
        View goodRow = row(list, good);
        runBackground();
        slow.runAll();
        idle();
        assertEquals(R.drawable.defaultcover, coverOf(slowRow));
        assertNotEquals(R.drawable.defaultcover, coverOf(goodRow));
    }

    /** Row i of the list, as its adapter makes it. */
    protected android.view.View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }
}
