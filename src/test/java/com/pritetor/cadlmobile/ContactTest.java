/*
 * Drives the main menu's contact buttons and checks what each one starts: calls that depend on
 * CALL_PHONE, email topics whose form URL gains the patron's name and card once an account is
 * linked, the contact options dialog, the website and the home button. Each test gets its screen
 * from menu(). That helper marks setup as skipped, starts MainActivity and drops the activities
 * recorded during startup, so nextStarted() sees only what the clicks launch.
 */
package com.pritetor.cadlmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Call, email, contact options, website and home from the main menu. */
public class ContactTest extends JobTestSupport {

    private MainActivity menu() {
        skipSetup();
        MainActivity main = start(MainActivity.class);
        // Clearing here stops anything MainActivity started while launching from being read as the
        // result of the first click.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    @Test
    public void callWithoutPermissionAsksForItAndWithItDialsTheChosenBranch() {
        MainActivity main = menu();
        main.findViewById(R.id.btnCall).performClick();
        // The first click happens with no permission granted, so only a CALL_PHONE request is
        // recorded and a toast reports the denial instead of opening the branch picker.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CALL_PHONE));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have denied phone permissions"));

        // Granting through the application's shadow makes the next permission check pass, so the
        // same button now opens the picker.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.btnCall).performClick();
        assertEquals("Touch to Call", dialogTitle());
        // Index 13 is the last of the 14 items, so the two clicks below reach both a middle entry
        // and the end of the list.
        assertEquals(14, shadowOf(dialog()).getItems().length);
        clickDialogItem(2);
        Intent call = nextStarted(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100103", call.getDataString());
        main.findViewById(R.id.btnCall).performClick();
        clickDialogItem(13);
        assertEquals("tel:5550100114", nextStartedUrl(main));
    }

    @Test
    public void emailTopicsCarryTheCardOnlyWhenLinked() {
        MainActivity main = menu();
        main.findViewById(R.id.btnEmail).performClick();
        assertEquals(5, shadowOf(dialog()).getItems().length);
        clickDialogItem(0);
        // With no account linked, the topic URL carries no name or card query.
        assertEquals("https://www.library.example/plain-forms/ask-lib", nextStartedUrl(main));

        linkGoodPatron();
        main.findViewById(R.id.btnEmail).performClick();
        clickDialogItem(4);
        // After linking, the name is percent-encoded, with its space as %20, and the card is
        // GOOD_BARCODE.
        assertEquals("https://www.library.example/plain-forms/other?name=Jordan%20Reader&card=" + GOOD_BARCODE, nextStartedUrl(main));
    }

    @Test
    public void contactOptionsWebsiteAndHome() {
        MainActivity main = menu();
        main.findViewById(R.id.btnContact).performClick();
        clickDialogItem(0);
        // Item 0 is a call, so without CALL_PHONE nothing starts and only the permission request
        // is recorded.
        assertNull(nextStarted(main));
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.btnContact).performClick();
        clickDialogItem(0);
        assertEquals("tel:5550100199", nextStartedUrl(main));
        main.findViewById(R.id.btnContact).performClick();
        clickDialogItem(1);
        Intent email = nextStarted(main);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("reference@library.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        main.findViewById(R.id.btnWebsite).performClick();
        assertEquals("http://www.library.example", nextStartedUrl(main));
        main.findViewById(R.id.btnHome).performClick();
        Intent home = nextStarted(main);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The check masks for the one flag, so other flags set alongside FLAG_ACTIVITY_CLEAR_TOP
        // don't fail it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
