/*
 * Drives the About screen and the screens reached from it under Robolectric. It checks the intents
 * those screens start rather than the screens the intents would open. Each test starts an
 * activity, calls a menu or button handler, then takes the next started intent or the shown dialog
 * and checks its component, extras, action or URL. Several handlers are called both before and
 * after an account is linked or a permission is granted, so one test covers both of their
 * branches.
 */
package com.pritetor.cadlmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The About screen, the branch screen, and the Local History and Business Outreach screens. */
public class AboutTest extends JobTestSupport {

    @Test
    public void branchInformationOpensTheHomeBranchOrAChosenOne() {
        LibraryInformationActivity about = start(LibraryInformationActivity.class);
        about.menuBranchInformation(null);
        // Fourteen branch choices. Without a linked account, the chosen item is passed on as
        // branch_code.
        assertEquals(14, shadowOf(dialog()).getItems().length);
        clickDialogItem(3);
        assertEquals("Downtown Lansing", nextStarted(about).getStringExtra("branch_code"));

        // With a linked account, the handler skips the list and opens BranchActivity with the
        // account's home branch code.
        linkGoodPatron();
        about.menuBranchInformation(null);
        Intent home = nextStarted(about);
        assertEquals(BranchActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("MS", home.getStringExtra("branch_code"));
    }

    @Test
    public void aboutLinksAndTheTwoServiceScreens() {
        LibraryInformationActivity about = start(LibraryInformationActivity.class);
        about.showNewsletters(null);
        assertTrue(nextStartedUrl(about).startsWith("http://library.booksite.com/"));
        String[] social = {"https://www.facebook.com/", "https://twitter.com/", "https://www.pinterest.com/", "http://instagram.com/"};
        // showConnect reopens the chooser on each pass, and item i must lead to the URL prefix at
        // the same index of social.
        for (int i = 0; i < social.length; i++) {
            about.showConnect(null);
            clickDialogItem(i);
            assertTrue(nextStartedUrl(about).startsWith(social[i]));
        }

        about.findViewById(R.id.btnLocalHistory).performClick();
        // The intent About launched is fed to start, so the next screen is built from exactly what
        // the button sent.
        LocalHistoryActivity history = start(LocalHistoryActivity.class, nextStarted(about));
        history.localHistory(null);
        Intent email = nextStarted(history);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("localhistory@library.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Local History Inquiry", email.getStringExtra(Intent.EXTRA_SUBJECT));

        about.findViewById(R.id.btnBusinessOutreach).performClick();
        BusinessOutreachActivity outreach = start(BusinessOutreachActivity.class, nextStarted(about));
        outreach.businessOutreach(null);
        assertEquals("outreach@library.example", nextStarted(outreach).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Without an email app the screens say so instead of failing.
        shadowOf(app()).checkActivities(true);
        history.localHistory(null);
        assertEquals("You have no email clients installed or configured.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        outreach.businessOutreach(null);
        assertEquals("You have no email clients installed or configured.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void branchScreenShowsChangesDialsAndLinks() {
        // The extra is lower case here, yet the branch is found, so the lookup must not depend on
        // case.
        BranchActivity branch = start(BranchActivity.class, new Intent(app(), BranchActivity.class).putExtra("branch_code", "ms"));
        assertEquals("Mason", text(branch, R.id.lblBranchName));
        assertEquals("555.010.0108", text(branch, R.id.lblBranchPhone));
        assertEquals("170 Ash St, Mason, MI", text(branch, R.id.lblAddress));

        branch.changeBranch(null);
        // After item 1 the shown branch changes, and the dial, directions and events checks below
        // all use the new branch, not the one from the intent.
        clickDialogItem(1);
        assertEquals("Bookmobile", text(branch, R.id.lblBranchName));
        assertEquals("555.010.0114", text(branch, R.id.lblBranchPhone));

        // Without the call permission the handler requests it and starts no call; after the grant,
        // the same call dials the shown branch's number.
        branch.dialBranch(null);
        assertNotEquals(Intent.ACTION_CALL, nextStarted(branch).getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(branch).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        branch.dialBranch(null);
        Intent dial = nextStarted(branch);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:555.010.0114", dial.getDataString());
        branch.showDirections(null);
        assertEquals("http://maps.google.com/maps?daddr=230+Capitol+Ave,+Lansing,+MI", nextStartedUrl(branch));
        branch.branchWebsite(null);
        // Item 13, the last of the fourteen, picks a branch website other than the branch on
        // screen.
        clickDialogItem(13);
        assertEquals("https://www.library.example/williamston", nextStartedUrl(branch));
        branch.showEvents(null);
        Intent events = nextStarted(branch);
        assertEquals(EventsActivity.class.getName(), events.getComponent().getClassName());
        assertEquals("Bookmobile", events.getStringExtra("search_query"));
        branch.menuAccountSetup(null);
        assertEquals(AccountSetupActivity.class.getName(), nextStarted(branch).getComponent().getClassName());
        branch.browseLibraryCard(null);
        assertEquals("https://opac.library.example/selfreg", nextStartedUrl(branch));
    }
}
