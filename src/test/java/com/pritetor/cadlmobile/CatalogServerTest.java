/*
 * Exercises the catalog search screens end to end: the Find menu's launchers, catalog search by
 * material, ISBN look-up from a typed or scanned code, and the digital-title search. Searches run
 * off the UI thread, so most checks set terms, trigger the search and drain the work before
 * reading list rows or dialogs. Two checks stop after background.runAll, before runBackground.
 * They prove the shown list is replaced only by the later UI step. Lists whose rows have covers
 * are also passed to assertLateCoverFailureStaysOnItsRow.
 */
package com.pritetor.cadlmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Find Books & More, ISBN look-up, catalog search and OverDrive search against the stand-in
 * library server.
 */
public class CatalogServerTest extends JobTestSupport {

    /**
     * With a non-null query, the screen also types it, searches and drains the work; null leaves
     * the screen idle for the input checks.
     */
    private SearchCollectionActivity search(String type, String query) {
        Intent intent = new Intent(app(), SearchCollectionActivity.class).putExtra("search_type", type);
        SearchCollectionActivity search = start(SearchCollectionActivity.class, intent);
        if (query != null) {
            ((EditText) search.findViewById(R.id.txtSearchTerms)).setText(query);
            search.startSearch(null);
            runBackground();
        }
        return search;
    }

    @Test
    public void findMenuOpensSearchesAndChoosers() {
        SearchCatalogActivity find = start(SearchCatalogActivity.class);
        EditText quick = find.findViewById(R.id.txtSearchTerms);
        quick.setText("gardening");
        // The keyboard's Done action starts a search-all with the typed terms.
        quick.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent done = nextStarted(find);
        assertEquals("SEARCH_ALL", done.getStringExtra("search_type"));
        assertEquals("gardening", done.getStringExtra("search_query"));
        SearchCollectionActivity results = start(SearchCollectionActivity.class, done);
        runBackground();
        assertEquals(3, ((ListView) results.findViewById(R.id.listView)).getAdapter().getCount());
        find.startSearch(null);
        assertEquals("gardening", nextStarted(find).getStringExtra("search_query"));

        // finds and menus are parallel: menu i must start a collection search of type finds[i][0]
        // whose screen shows heading finds[i][1].
        String[][] finds = {{"SEARCH_MOVIES", "Find Movies & TV"}, {"SEARCH_BOOKS", "Find Books"}, {"SEARCH_MUSIC", "Find Music"},
                {"SEARCH_AUDIOBOOKS", "Find Audiobooks"}, {"SEARCH_MAGAZINES", "Find Magazines"}};
        Runnable[] menus = {() -> find.menuFindMovies(null), () -> find.menuFindBooks(null), () -> find.menuFindMusic(null),
                () -> find.menuFindAudiobooks(null), () -> find.menuFindMagazines(null)};
        for (int i = 0; i < menus.length; i++) {
            menus[i].run();
            Intent intent = nextStarted(find);
            assertEquals(finds[i][0], intent.getStringExtra("search_type"));
            assertEquals(finds[i][1], text(start(SearchCollectionActivity.class, intent), R.id.txtSearchType));
        }

        // The general collection search opens with the everything heading.
        find.menuSearchCollection(null);
        SearchCollectionActivity advanced = start(SearchCollectionActivity.class, nextStarted(find));
        assertEquals("Find Everything", text(advanced, R.id.txtSearchType));
        ((EditText) advanced.findViewById(R.id.txtSearchTerms)).setText("lighthouse");
        advanced.startSearch(null);
        runBackground();
        assertEquals(1, ((ListView) advanced.findViewById(R.id.listView)).getAdapter().getCount());

        find.menuNewOnOrderItems(null);
        assertEquals(NewOnOrderActivity.class.getName(), nextStarted(find).getComponent().getClassName());
        // The staff-picks chooser is reopened on each pass, and item i must start with type
        // kinds[i].
        String[] kinds = {"STAFF_BOOKS", "STAFF_MOVIES", "STAFF_MUSIC", "STAFF_AUDIOBOOKS", "STAFF_EBOOKS", "STAFF_KIDS"};
        for (int i = 0; i < kinds.length; i++) {
            find.menuStaffPicks(null);
            clickDialogItem(i);
            assertEquals(kinds[i], nextStarted(find).getStringExtra("type"));
        }
    }

    @Test
    public void catalogSearchListsResultsOfTheChosenMaterial() {
        SearchCollectionActivity music = search("SEARCH_MUSIC", "great lakes");
        ListView list = music.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("Songs of the Great Lakes", text(row, R.id.lblTitle));
        assertEquals("The Lakeshore Band", text(row, R.id.lblAuthor));
        assertEquals("Music CD", text(row, R.id.lblMaterial));

        // A tapped row opens details with the item serialized as JSON and a material code extra.
        list.performItemClick(row, 0, 0);
        Intent details = nextStarted(music);
        assertEquals(ItemDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("j", details.getStringExtra("strMaterial"));
        assertEquals("b1005", new Gson().fromJson(details.getStringExtra("item"), ObjItem.class).uid);

        // Four books: the last (b1017) has no cover to fetch.
        ListView books = search("SEARCH_BOOKS", "ma").findViewById(R.id.listView);
        assertLateCoverFailureStaysOnItsRow(books, 3, 0);

        ((EditText) music.findViewById(R.id.txtSearchTerms)).setText("zebra");
        music.startSearch(null);
        background.runAll();
        // The answer is parsed off the UI thread; the shown list changes only on it.
        assertEquals(1, list.getAdapter().getCount());
        runBackground();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void catalogSearchRefusesShortQueriesAndOffersTheWiderSearch() {
        // A null query leaves the screen untouched, so the empty-terms check runs first.
        SearchCollectionActivity search = search("SEARCH_BOOKS", null);
        search.startSearch(null);
        assertEquals("You have not entered any terms to search for.", dialogMessage());
        ((EditText) search.findViewById(R.id.txtSearchTerms)).setText("a");
        search.startSearch(null);
        assertEquals("You must enter at least 2 characters.", dialogMessage());
        // Neither refused query queued any background work.
        assertTrue(!background.hasQueuedTasks());

        ((EditText) search.findViewById(R.id.txtSearchTerms)).setText("zebra stripes");
        search.startSearch(null);
        runBackground();
        assertEquals("No Results", dialogTitle());
        // Confirming No Results opens the wider web search with the terms placed in its path.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://search.mel.org/iii/encore/plus/C__Szebra+stripes__Orightresult__U__X0?lang=eng&suite=mobile", nextStartedUrl(search));
    }

    /**
     * Opens the ISBN dialog, types the code and submits with the negative button, then drains the
     * look-up.
     */
    private SearchCatalogActivity lookUp(String isbn) {
        SearchCatalogActivity find = start(SearchCatalogActivity.class);
        find.scanISBN(null);
        find.ISBN.setText(isbn);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        runBackground();
        return find;
    }

    @Test
    public void isbnFoundOpensTheItemAndNotFoundOffersASearch() throws IOException {
        // The hyphenated form is accepted and still finds the item.
        SearchCatalogActivity find = lookUp("978-0-00-000001-1");
        Intent details = nextStarted(find);
        ObjItem item = new Gson().fromJson(details.getStringExtra("item"), ObjItem.class);
        assertEquals("b1001", item.uid);
        assertEquals("The River Between Us", item.title);
        assertTrue(item.isRequestable);

        // When nothing is found, the dialog offers a keyword search, and its button starts a
        // search-all with the typed words.
        SearchCatalogActivity missing = lookUp("9781111111111");
        Dialog notFound = ShadowDialog.getLatestDialog();
        assertEquals("Sorry, not found", shadowOf(notFound).getTitle().toString());
        ((EditText) notFound.findViewById(R.id.editTextISBN)).setText("river");
        notFound.findViewById(R.id.buttonSignIn).performClick();
        Intent search = nextStarted(missing);
        assertEquals("river", search.getStringExtra("search_query"));
        assertEquals("SEARCH_ALL", search.getStringExtra("search_type"));

        // A lookup that gets no answer does not reopen the item found before.
        unreachable("appserver.library.example");
        find.scanISBN(null);
        find.ISBN.setText("978-0-00-000001-1");
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        runBackground();
        assertNull(nextStarted(find));
        assertEquals("Sorry, not found", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void isbnFromTheCameraScanner() {
        // With a camera present, scanning is offered; without the permission, the positive button
        // shows a toast and requests CAMERA.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        SearchCatalogActivity find = start(SearchCatalogActivity.class);
        find.scanISBN(null);
        assertEquals("Scan ISBN", dialogTitle());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have denied camera permissions"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(find).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        find.scanISBN(null);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The scanner app answers with the code it read.
        find.onActivityResult(0x0000c0de, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9780000000059"));
        runBackground();
        Intent details = nextStarted(find);
        assertEquals("b1005", new Gson().fromJson(details.getStringExtra("item"), ObjItem.class).uid);
    }

    @Test
    public void overdriveSearchShowsCopiesAndOpensTitles() {
        SearchOverdriveActivity overdrive = start(SearchOverdriveActivity.class);
        TextView terms = overdrive.findViewById(R.id.txtSearchTerms);
        // Empty and one-character terms are refused here as in the catalog search.
        overdrive.startSearch(null);
        assertEquals("You have not entered any terms to search for.", dialogMessage());
        terms.setText("x");
        overdrive.startSearch(null);
        assertEquals("You must enter at least 2 characters.", dialogMessage());

        terms.setText("lake");
        overdrive.startSearch(null);
        runBackground();
        ListView list = overdrive.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertLateCoverFailureStaysOnItsRow(list, 1, 0);

        terms.setText("river");
        overdrive.startSearch(null);
        background.runAll();
        // The answer is parsed off the UI thread; the shown list changes only on it.
        assertEquals(2, list.getAdapter().getCount());
        runBackground();
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        // A title with no free copies shows its count in red; the later title with free copies
        // shows green.
        assertEquals("0 of 2 copies available", text(row, R.id.lblCopies));
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.lblCopies)).getCurrentTextColor());
        assertEquals("Audiobook", text(row, R.id.lblMaterial));

        terms.setText("stars");
        // Done on the keyboard searches like the button.
        terms.onEditorAction(EditorInfo.IME_ACTION_DONE);
        runBackground();
        row = row(list, 0);
        assertEquals(Color.GREEN, ((TextView) row.findViewById(R.id.lblCopies)).getCurrentTextColor());
        list.performItemClick(row, 0, 0);
        // Tapping a digital title opens its web page rather than a details screen.
        assertTrue(nextStartedUrl(overdrive).startsWith("https://overdrive.library.example/title/"));

        terms.setText("zebra");
        overdrive.startSearch(null);
        runBackground();
        // An empty result shows the No Results dialog here too.
        assertEquals("No Results", dialogTitle());
    }
}
