/*
 * Drives item details, holds, digital items, the New & On Order pickers and staff picks against
 * the library server, with each fetch held in the paused executor until the test drains it.
 * catalogItem() builds an ObjItem whose cover and link URLs derive from its bnumber. details()
 * passes that item as Gson JSON together with a material code, the same form list rows send, then
 * drains the details load. Two tests run the background work apart from the main looper to show
 * that lists change only on the UI thread. Both also check that covers arriving out of order stay
 * on their own rows.
 */
package com.pritetor.cadlmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/**
 * Item details and requests, New & On Order, and staff picks
 * against the stand-in library server.
 */
public class ItemsServerTest extends JobTestSupport {

    private ObjItem catalogItem(String bnumber, String title, boolean digital, boolean requestable) {
        ObjItem item = new ObjItem();
        item.uid = bnumber;
        item.title = title;
        item.author = "Author";
        item.material = "Book";
        // The cover and link both derive from the bnumber; for example, b1003 gives the link that
        // the digital test expects VIEW ONLINE to open.
        item.coverImage = "https://appserver.example/covers/" + bnumber + ".png";
        item.link = "https://ebooks.library.example/title/" + bnumber;
        item.isDigital = digital;
        item.isRequestable = requestable;
        return item;
    }

    private ItemDetailsActivity details(ObjItem item, String material) {
        Intent intent = new Intent(app(), ItemDetailsActivity.class)
                .putExtra("item", new Gson().toJson(item)).putExtra("strMaterial", material);
        ItemDetailsActivity details = start(ItemDetailsActivity.class, intent);
        runBackground();
        return details;
    }

    @Test
    public void itemDetailsShowTheItemAndItsPage() {
        // With material "a" and a requestable item, Request shows, the WebView loads the details
        // page for the item id, and the fetched cover becomes a bitmap.
        ItemDetailsActivity details = details(catalogItem("b1002", "Gardening in Michigan", false, true), "a");
        assertEquals("Gardening in Michigan", text(details, R.id.lblTitle));
        assertEquals("Book", text(details, R.id.itemMaterial));
        assertEquals("https://appserver.example/library/v1/details/?itemid=b1002",
                shadowOf((WebView) details.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(((ImageView) details.findViewById(R.id.coverImage)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, details.findViewById(R.id.btnRequest).getVisibility());

        // The button is GONE when the item is not requestable (b1004), and also when the material
        // is "n" even though the item is requestable (b1006).
        assertEquals(View.GONE, details(catalogItem("b1004", "Atlas", false, false), "a").findViewById(R.id.btnRequest).getVisibility());
        assertEquals(View.GONE, details(catalogItem("b1006", "Garden Monthly", false, true), "n").findViewById(R.id.btnRequest).getVisibility());
    }

    @Test
    public void linkedPatronRequestsForAChosenBranch() throws IOException {
        // With a linked account, Request goes straight to the pickup picker with no credentials
        // dialog.
        link("21234000000004", "4444", "Robin Renewer", "18", "HA", "12-31-40");
        ItemDetailsActivity details = details(catalogItem("b1002", "Gardening in Michigan", false, true), "a");
        details.findViewById(R.id.btnRequest).performClick();
        assertEquals("Pickup Location", dialogTitle());
        // Item 8 of the picker is the branch that the confirmation message names, Mason.
        clickDialogItem(8);
        runBackground();
        assertEquals("Request Placed", dialogTitle());
        assertEquals("Your hold on Gardening in Michigan will be ready for pickup at Mason.", dialogMessage());

        // A second request for the same item gets the already-have-a-hold answer instead of a new
        // hold.
        details.findViewById(R.id.btnRequest).performClick();
        clickDialogItem(0);
        runBackground();
        assertEquals("You already have a hold on Gardening in Michigan.", dialogMessage());

        // With appserver.example pointed at an address where nothing listens, the request fails
        // and only the generic could-not-send message appears.
        unreachable("appserver.example");
        details.findViewById(R.id.btnRequest).performClick();
        clickDialogItem(0);
        runBackground();
        assertEquals("Your request could not be sent. Please try again later.", dialogMessage());
    }

    @Test
    public void unlinkedPatronGivesCredentialsForTheRequest() {
        ItemDetailsActivity details = details(catalogItem("b1011", "Mystery at Maple School", false, true), "a");
        details.findViewById(R.id.btnRequest).performClick();
        // Without a linked account, choosing a branch opens a Request Item credentials dialog
        // instead of sending the request at once.
        clickDialogItem(3);
        Dialog credentials = ShadowDialog.getLatestDialog();
        assertEquals("Request Item", shadowOf(credentials).getTitle().toString());
        ((EditText) credentials.findViewById(R.id.editTextUserNameToLogin)).setText("21234000000004");
        ((EditText) credentials.findViewById(R.id.editTextPasswordToLogin)).setText("0000");
        ((EditText) credentials.findViewById(R.id.editTextName)).setText("Robin");
        credentials.findViewById(R.id.buttonSignIn).performClick();
        runBackground();
        // A PIN that doesn't match the barcode returns the mismatch message, and no hold is
        // placed.
        assertEquals("The barcode and PIN do not match our records.", dialogMessage());

        // The flow starts again from Request, this time leaving the name field empty, and the hold
        // still goes through at the branch in item 3.
        details.findViewById(R.id.btnRequest).performClick();
        clickDialogItem(3);
        credentials = ShadowDialog.getLatestDialog();
        ((EditText) credentials.findViewById(R.id.editTextUserNameToLogin)).setText("21234000000004");
        ((EditText) credentials.findViewById(R.id.editTextPasswordToLogin)).setText("4444");
        credentials.findViewById(R.id.buttonSignIn).performClick();
        runBackground();
        assertEquals("Your hold on Mystery at Maple School will be ready for pickup at Downtown Lansing.", dialogMessage());
    }

    @Test
    public void digitalItemIsViewedOnline() {
        ItemDetailsActivity details = details(catalogItem("b1003", "Stars Over the Lake", true, false), "a");
        Button view = details.findViewById(R.id.btnRequest);
        // For a digital item the button reads VIEW ONLINE and opens the item's link instead of
        // placing a hold.
        assertEquals("VIEW ONLINE", view.getText().toString());
        view.performClick();
        assertEquals("https://ebooks.library.example/title/b1003", nextStartedUrl(details));
    }

    @Test
    public void newAndOnOrderPickersListTheirItems() {
        // Each pair names a picker method on NewOnOrderActivity and the heading its option 0
        // shows, and the Kids methods run on a screen started with isKids.
        String[][] pickers = {{"NewItems", "New Books"}, {"OnOrderItems", "On Order Books"},
                {"KidsNewItems", "Family DVDs"}, {"KidsOnOrderItems", "Kids & Family Blu-Rays"}};
        for (String[] picker : pickers) {
            boolean kids = picker[0].startsWith("Kids");
            NewOnOrderActivity screen = start(NewOnOrderActivity.class,
                    new Intent(app(), NewOnOrderActivity.class).putExtra("isKids", kids));
            // Options 0 to 3 of each picker are tried in turn, and each one must leave a non-empty
            // list.
            for (int option = 0; option < 4; option++) {
                try {
                    // The method is found by name and called with a null View, as a layout onClick
                    // would call it, and a missing method fails the test as an AssertionError.
                    NewOnOrderActivity.class.getMethod(picker[0], View.class).invoke(screen, (View) null);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                clickDialogItem(option);
                runBackground();
                ListView list = screen.findViewById(R.id.listView);
                assertTrue(picker[0] + " " + option, list.getAdapter().getCount() > 0);
                if (option == 0) {
                    assertEquals(picker[1], text(screen, R.id.txtSearchType));
                    View row = row(list, 0);
                    assertNotNull(text(row, R.id.lblDescription));
                    list.performItemClick(row, 0, 0);
                    // The row click passes the item as Gson JSON, and decoding it shows the title
                    // matches the row and that the listed item is requestable.
                    ObjItem item = new Gson().fromJson(nextStarted(screen).getStringExtra("item"), ObjItem.class);
                    assertEquals(text(row, R.id.lblTitle), item.title);
                    assertTrue(item.isRequestable);
                }
            }
        }
    }

    @Test
    public void newItemsReplaceTheListOnTheUiThreadAndEachRowKeepsItsCover() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewOnOrderActivity screen = start(NewOnOrderActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        screen.NewItems(null);
        clickDialogItem(0);
        runBackground();
        assertEquals(3, list.getAdapter().getCount());
        // Row 2's cover fails late while row 0's succeeds, and each row must keep its own image.
        assertLateCoverFailureStaysOnItsRow(list, 2, 0);

        // Each answer is parsed off the UI thread; the shown list changes only on it.
        screen.OnOrderItems(null);
        clickDialogItem(0);
        // runAll() alone finishes the On Order fetch but leaves its posted update waiting, so the
        // old three rows stay until runBackground() idles the looper and one row shows.
        background.runAll();
        assertEquals(3, list.getAdapter().getCount());
        runBackground();
        assertEquals(1, list.getAdapter().getCount());
        screen.NewItems(null);
        clickDialogItem(0);
        // Switching back works the same way: the single row stays until the UI thread applies the
        // three New items.
        background.runAll();
        assertEquals(1, list.getAdapter().getCount());
        runBackground();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void staffPicksFillTheListOnTheUiThreadAndEachRowKeepsItsCover() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StaffPicksActivity picks = start(StaffPicksActivity.class,
                new Intent(app(), StaffPicksActivity.class).putExtra("type", "STAFF_BOOKS"));
        ListView list = picks.findViewById(R.id.listView);
        // The staff-picks fetch starts with the screen, and its result reaches the list only when
        // the looper runs, so the list is still empty here.
        background.runAll();
        assertEquals(0, list.getAdapter().getCount());
        runBackground();
        assertEquals(3, list.getAdapter().getCount());
        assertLateCoverFailureStaysOnItsRow(list, 2, 0);
    }

    @Test
    public void staffPicksOfEachKindOpenTheirDetailsAndItem() {
        // Each StaffPickType is started by its name in the type extra, and the details intent must
        // carry the type's ordinal as a string under material.
        for (StaffPicksActivity.StaffPickType type : StaffPicksActivity.StaffPickType.values()) {
            StaffPicksActivity picks = start(StaffPicksActivity.class,
                    new Intent(app(), StaffPicksActivity.class).putExtra("type", type.name()));
            runBackground();
            ListView list = picks.findViewById(R.id.listView);
            assertTrue(type.name(), list.getAdapter().getCount() > 0);
            if (type == StaffPicksActivity.StaffPickType.STAFF_BOOKS) {
                // Row 1 of the staff books has no preview, so its label reads No Preview
                // Available.
                assertEquals("No Preview Available", text(row(list, 1), R.id.lblPreview));
            }
            View row = row(list, 0);
            list.performItemClick(row, 0, 0);
            Intent pick = nextStarted(picks);
            assertEquals(String.valueOf(type.ordinal()), pick.getStringExtra("material"));

            StaffPickDetailsActivity details = start(StaffPickDetailsActivity.class, pick);
            assertEquals(text(row, R.id.lblTitle), text(details, R.id.lblTitle));
            assertEquals(text(row, R.id.lblPickedBy), text(details, R.id.lblPickedBy));
            // viewItem starts ItemDetailsActivity with the pick's ObjItem as JSON. Ebooks become
            // digital items linked to the record for their uid, and the other kinds become
            // requestable items.
            details.viewItem(null);
            Intent itemIntent = nextStarted(details);
            ObjItem item = new Gson().fromJson(itemIntent.getStringExtra("item"), ObjItem.class);
            if (type == StaffPicksActivity.StaffPickType.STAFF_EBOOKS) {
                assertTrue(item.isDigital);
                assertEquals("http://opac.library.example/record=" + item.uid, item.link);
            } else {
                assertTrue(item.isRequestable);
            }
            // Starting ItemDetailsActivity from that intent checks that the JSON it carries is
            // enough to open the screen.
            start(ItemDetailsActivity.class, itemIntent);
        }
    }
}
