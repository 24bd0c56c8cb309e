/*
 * Covers account work that goes through the library server: revalidation when MainActivity starts,
 * linking and removing a card in AccountSetupActivity, and the patron record with its renew,
 * freeze and cancel actions. Tests seed saved credentials with link and start a screen. They then
 * drain queued work with runBackground before checking dialogs, list rows and the default
 * SharedPreferences. The expected values depend on what the server returns for each card number
 * and PIN, so changing that data means changing these assertions.
 */
package com.pritetor.cadlmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Revalidation at start, account setup and the patron record
 * against the stand-in library server.
 */
public class AccountServerTest extends JobTestSupport {

    /**
     * The same default preferences the app's screens read, where the saved credentials and the
     * CONFIGURED flag are kept.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Row background colour taken from its mainLayout. This throws ClassCastException if that
     * background is not a plain colour.
     */
    private static int colour(View row) {
        return ((ColorDrawable) row.findViewById(R.id.mainLayout).getBackground()).getColor();
    }

    /** The row whose title is the given one, or null. */
    private View rowTitled(ListView list, String title) {
        // Scans every adapter position, so rows are found by title whatever order the record lists
        // them in.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (text(row, R.id.lblTitle).equals(title)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void startRevalidatesTheLinkedCard() {
        // Seeds a stale name, type and an empty home library, so each field the server returns has
        // to overwrite a different value.
        link(GOOD_BARCODE, "1234", "Old Name", "0", "", "12-31-40");
        // stdout is swapped for a buffer around the start so anything printed can be searched; the
        // finally restores it even if start throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            start(MainActivity.class);
            runBackground();
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Jordan Reader", prefs().getString("NAME", ""));
        // Neither the card number nor the library's answer about the patron goes to the logs.
        assertFalse(printed.toString().contains(GOOD_BARCODE));
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(GOOD_BARCODE) || log.msg.contains("Jordan Reader"));
        }
        // Type, home branch and expiry all come from the server's answer, so each differs from the
        // seeded value.
        assertEquals("1", prefs().getString("PTYPE", ""));
        assertEquals("MS", prefs().getString("HOMELIBRARY", ""));
        assertNotEquals("12-31-40", prefs().getString("EXPIRATION", ""));
        assertTrue(prefs().getBoolean("CONFIGURED", false));
    }

    @Test
    public void startClearsARefusedCardAndFlagsAnExpiredOne() {
        // Right card, wrong PIN: the server refuses, and the saved account is cleared.
        link(GOOD_BARCODE, "9999", "Jordan Reader", "1", "MS", "12-31-40");
        start(MainActivity.class);
        runBackground();
        assertEquals("Invalid Credentials", dialogTitle());
        assertFalse(prefs().getBoolean("CONFIGURED", true));
        assertEquals("", prefs().getString("BARCODE", "x"));

        // This card is already expired in the seeded data, so the alert appears at start without
        // any background work being run.
        link("21234000000002", "2222", "Casey Lapsed", "16", "OK", "01-01-20");
        start(MainActivity.class);
        assertEquals("Library Card Expired", dialogTitle());
    }

    @Test
    public void linkingACardChecksItWithTheLibrary() {
        AccountSetupActivity setup = start(AccountSetupActivity.class);
        EditText barcode = setup.findViewById(R.id.txtBarcode);
        EditText pin = setup.findViewById(R.id.txtPIN);
        // Empty fields are caught before any request is made, barcode first and then PIN.
        setup.findViewById(R.id.btnValidate).performClick();
        assertEquals("No Barcode Entered", dialogTitle());
        barcode.setText(GOOD_BARCODE);
        setup.findViewById(R.id.btnValidate).performClick();
        assertEquals("No Password Entered", dialogTitle());

        // A wrong PIN reaches the server and leaves the account unlinked.
        pin.setText("0000");
        setup.findViewById(R.id.btnValidate).performClick();
        runBackground();
        assertEquals("Invalid Information", dialogTitle());
        assertEquals("The barcode and PIN you entered do not match our records.", dialogMessage());
        assertFalse(prefs().getBoolean("CONFIGURED", false));

        pin.setText("1234");
        setup.findViewById(R.id.btnValidate).performClick();
        runBackground();
        assertEquals("Success", dialogTitle());
        assertEquals("Your library account is linked, Jordan Reader.", dialogMessage());
        assertTrue(prefs().getBoolean("CONFIGURED", false));
        assertEquals("1234", prefs().getString("PIN", ""));
        assertEquals("MS", prefs().getString("HOMELIBRARY", ""));
        // Confirming the success dialog finishes the setup screen.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(setup.isFinishing());
    }

    @Test
    public void linkingAnExpiredCardWarnsAndRemovingClearsTheAccount() {
        AccountSetupActivity setup = start(AccountSetupActivity.class);
        ((EditText) setup.findViewById(R.id.txtBarcode)).setText("21234000000002");
        ((EditText) setup.findViewById(R.id.txtPIN)).setText("2222");
        setup.validate(null);
        runBackground();
        assertTrue(dialogMessage().contains("However your library card is expired"));

        setup.forgotPIN(null);
        assertEquals("https://opac.library.example/pinreset~S15", nextStartedUrl(setup));

        // Removal asks first; only the positive button clears the saved account and the barcode
        // field.
        setup.findViewById(R.id.btnRemove).performClick();
        assertEquals("Are you sure?", dialogTitle());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("CONFIGURED", true));
        assertEquals("", prefs().getString("BARCODE", "x"));
        assertEquals("", ((EditText) setup.findViewById(R.id.txtBarcode)).getText().toString());
    }

    @Test
    public void recordListsCheckoutsHoldsAndFines() {
        linkGoodPatron();
        ViewRecordActivity record = start(ViewRecordActivity.class);
        runBackground();
        ListView list = record.findViewById(R.id.listView);
        // Six rows: positions 0 to 2 are checkouts and 3 to 5 are holds, and only the first row of
        // each group shows its header.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("3 Checkouts (1 Overdue)", text(row(list, 0), R.id.lblSectionLabel));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.layoutHeader).getVisibility());
        assertEquals("3 Holds (1 Ready)", text(row(list, 3), R.id.lblSectionLabel));

        // Each row's colour reflects its state; the ready hold also hides its cancel button, and
        // the frozen hold offers UNFREEZE.
        assertEquals(Color.YELLOW, colour(rowTitled(list, "Lake Life: A Documentary")));
        assertEquals(Color.parseColor("#FFB2B2"), colour(rowTitled(list, "Songs of the Great Lakes")));
        View ready = rowTitled(list, "Space Rangers");
        assertEquals(Color.parseColor("#c6ffa1"), colour(ready));
        assertEquals("Ready for pickup at Mason", text(ready, R.id.lblStatus));
        assertEquals(View.INVISIBLE, ready.findViewById(R.id.btnCancel).getVisibility());
        View frozen = rowTitled(list, "Winter Harbor");
        assertEquals(Color.parseColor("#cfdeff"), colour(frozen));
        assertEquals("UNFREEZE", text(frozen, R.id.btnFreeze));

        assertEquals("Fines: $6.25", ((TextView) record.findViewById(R.id.lblFines)).getText().toString());
        assertEquals(View.VISIBLE, record.findViewById(R.id.lblFines).getVisibility());
        assertEquals(View.VISIBLE, record.findViewById(R.id.btnPayFines).getVisibility());
        record.findViewById(R.id.btnPayFines).performClick();
        // Both web links carry the card number and PIN as query parameters; the payment link adds
        // a redirect to the overdues page.
        assertTrue(nextStartedUrl(record).endsWith("&code=" + GOOD_BARCODE + "&pin=1234&redirect=/overdues"));
        record.findViewById(R.id.btnViewOnline).performClick();
        assertTrue(nextStartedUrl(record).endsWith("&code=" + GOOD_BARCODE + "&pin=1234"));
    }

    @Test
    public void blockedCardAndRefusedCredentialsAreShown() {
        // This card's record load ends in the blocked-card dialog.
        link("21234000000003", "3333", "Morgan Owes", "50", "LL", "12-31-40");
        start(ViewRecordActivity.class);
        runBackground();
        assertEquals("Card Blocked", dialogTitle());

        // A wrong PIN: the error dialog shows and the list stays empty.
        link(GOOD_BARCODE, "9999", "Jordan Reader", "1", "MS", "12-31-40");
        ViewRecordActivity refused = start(ViewRecordActivity.class);
        runBackground();
        assertEquals("Could Not Access Account Information:", dialogTitle());
        assertEquals(0, ((ListView) refused.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void leavingWhileTheRecordLoadsClosesTheProgressAndShowsNothingLater() {
        link("21234000000003", "3333", "Morgan Owes", "50", "LL", "12-31-40");
        // setup() runs create, start and resume, so the load's progress dialog is already showing
        // here.
        ActivityController<ViewRecordActivity> screen = Robolectric.buildActivity(ViewRecordActivity.class).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Tearing the screen down before the load finishes must dismiss the progress dialog. The
        // assertSame check then shows that draining the work afterwards opens no new dialog.
        screen.pause().stop().destroy();
        assertFalse(progress.isShowing());
        runBackground();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * Links a patron whose record has renewable checkouts and freezable holds, and loads it before
     * returning.
     */
    private ViewRecordActivity robinsRecord() {
        link("21234000000004", "4444", "Robin Renewer", "18", "HA", "12-31-40");
        ViewRecordActivity record = start(ViewRecordActivity.class);
        runBackground();
        return record;
    }

    /** Clicks a row button, closes the server's answer and reloads; returns the answer's title. */
    private String act(ViewRecordActivity record, View row, int button) {
        // The second runBackground drains the reload that follows closing the answer, so the
        // caller's next rowTitled sees fresh rows.
        row.findViewById(button).performClick();
        runBackground();
        String title = dialogTitle();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        runBackground();
        return title;
    }

    @Test
    public void renewMovesTheDueDateUnlessRefused() {
        ViewRecordActivity record = robinsRecord();
        ListView list = record.findViewById(R.id.listView);
        // Status text before renewing; a successful renew must change it.
        String before = text(rowTitled(list, "The Little Lighthouse"), R.id.lblStatus);
        assertEquals("Renewed", act(record, rowTitled(list, "The Little Lighthouse"), R.id.btnRenew));
        String after = text(rowTitled(list, "The Little Lighthouse"), R.id.lblStatus);
        assertNotEquals(before, after);

        // Refused renewals come back as dialog messages that name the reason.
        rowTitled(list, "Dragon Valley").findViewById(R.id.btnRenew).performClick();
        runBackground();
        assertEquals("Dragon Valley has reached its renewal limit.", dialogMessage());
        rowTitled(list, "Mystery at Maple School").findViewById(R.id.btnRenew).performClick();
        runBackground();
        assertTrue(dialogMessage().contains("other patrons are waiting"));
    }

    @Test
    public void freezeUnfreezeAndCancelAHold() {
        ViewRecordActivity record = robinsRecord();
        ListView list = record.findViewById(R.id.listView);
        // Row count before the cancel, so it can be shown to remove exactly one row.
        int rows = list.getAdapter().getCount();
        assertEquals("Hold Frozen", act(record, rowTitled(list, "Northern Lights Live"), R.id.btnFreeze));
        assertEquals("UNFREEZE", text(rowTitled(list, "Northern Lights Live"), R.id.btnFreeze));
        assertEquals("Frozen", text(rowTitled(list, "Northern Lights Live"), R.id.lblStatus));
        // The same button toggles, so a second press unfreezes.
        assertEquals("Hold Unfrozen", act(record, rowTitled(list, "Northern Lights Live"), R.id.btnFreeze));
        assertEquals("FREEZE", text(rowTitled(list, "Northern Lights Live"), R.id.btnFreeze));

        // Some holds show no freeze button at all.
        assertEquals(View.INVISIBLE, rowTitled(list, "Puppy Parade").findViewById(R.id.btnFreeze).getVisibility());
        assertEquals("Hold Cancelled", act(record, rowTitled(list, "Northern Lights Live"), R.id.btnCancel));
        assertEquals(rows - 1, list.getAdapter().getCount());
        assertEquals(null, rowTitled(list, "Northern Lights Live"));
    }
}
