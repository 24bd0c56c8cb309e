/*
 * Drives the Digital Downloads, Kids and Research screens by calling their click handlers or
 * clicking views, then answers any dialog and checks the intent each choice starts. Each choice
 * starts one activity, so its intent is read with nextStarted or nextStartedUrl right after the
 * click and before the next choice. The research tests also open DatabasesActivity with the
 * SUBJECT extra that a subject row sends, and check which databases it lists.
 */
package com.pritetor.cadlmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.util.Calendar;

/** Digital Downloads, Kids & Parents and Research. */
public class ServicesTest extends JobTestSupport {

    /**
     * Only works on explicit intents; an intent with no component throws here.
     */
    private String component(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void digitalDownloadsOpenTheirPagesAppsAndQuickSearch() {
        ServicesActivity services = start(ServicesActivity.class);
        // The handlers are called with a null View, so they must not use the view they are given.
        services.showResearch(null);
        assertEquals(ResearchActivity.class.getName(), component(nextStarted(services)));
        services.showTumbleBooks(null);
        assertTrue(nextStartedUrl(services).startsWith("http://www.tumblebooklibrary.com/autologin.aspx"));

        // Hoopla's dialog opens the web page on the positive button and the store listing on the
        // negative one. The dialog is reopened for each choice because a click dismisses it.
        services.showHoopla(null);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://www.hoopladigital.com/home", nextStartedUrl(services));
        services.showHoopla(null);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("market://details?id=com.hoopladigital.android", nextStartedUrl(services));

        services.showZinio(null);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://www.rbdigital.com/examplelibrary/zinio", nextStartedUrl(services));
        services.showZinio(null);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("market://details?id=com.zinio.mobile.android.libraries", nextStartedUrl(services));

        // Overdrive has three choices: neutral opens the website, negative opens the store
        // listing, and positive opens the in-app quick search.
        services.showOverdrive(null);
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(nextStartedUrl(services).startsWith("https://mlc.libraryreserve.com/"));
        services.showOverdrive(null);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("market://details?id=com.overdrive.mobile.android.mediaconsole", nextStartedUrl(services));
        services.showOverdrive(null);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent quickSearch = nextStarted(services);
        assertEquals(SearchOverdriveActivity.class.getName(), component(quickSearch));
        // Starting the quick search with the very intent the menu built checks that the screen
        // accepts it.
        start(SearchOverdriveActivity.class, quickSearch);
    }

    @Test
    public void kidsMenuOpensKidsScreensAndSummerReadingOnlyInItsWindow() {
        KidsActivity kids = start(KidsActivity.class);
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH), day = now.get(Calendar.DAY_OF_MONTH);
        // Mirrors the app's window from today's date; Calendar months are zero-based. April 23
        // gives false, April 24 through August 31 give true, and September 1 gives false. So the
        // test checks whichever side of the window today falls on.
        boolean summer = (month > Calendar.APRIL || (month == Calendar.APRIL && day > 23)) && month < Calendar.SEPTEMBER;
        View summerReading = kids.findViewById(R.id.summerReading);
        assertEquals(summer, summerReading.isEnabled());
        Drawable background = ((ImageView) kids.findViewById(R.id.imgBackground)).getDrawable();
        assertEquals(summer ? R.drawable.kids_summer : R.drawable.kids_h, shadowOf(background).getCreatedFromResId());

        // The button is forced on so its click path is tested even outside the window.
        summerReading.setEnabled(true);
        summerReading.performClick();
        assertEquals("http://www.library.example/summer", nextStartedUrl(kids));

        kids.menuStaffPicks(null);
        Intent picks = nextStarted(kids);
        assertEquals("STAFF_KIDS", picks.getStringExtra("type"));
        kids.menuNewOnOrderItems(null);
        Intent newItems = nextStarted(kids);
        assertTrue(newItems.getBooleanExtra("isKids", false));
        assertEquals(NewOnOrderActivity.class.getName(), component(newItems));
        kids.menuEvents(null);
        Intent events = nextStarted(kids);
        assertTrue(events.getBooleanExtra("isKids", false));
        assertEquals(EventsActivity.class.getName(), component(events));

        kids.showHomeworkHelp(null);
        // Item 0 sends subject "Homework Help K-6" and item 1 sends "Homework Help 7-12". Both go
        // to DatabasesActivity.
        clickDialogItem(0);
        assertEquals("Homework Help K-6", nextStarted(kids).getStringExtra("SUBJECT"));
        kids.showHomeworkHelp(null);
        clickDialogItem(1);
        Intent homework = nextStarted(kids);
        assertEquals("Homework Help 7-12", homework.getStringExtra("SUBJECT"));
        assertEquals(DatabasesActivity.class.getName(), component(homework));

        // Listed in the order of the dialog's items, so index i checks item i. startsWith allows
        // the started URL to carry more after these prefixes.
        String[] ebooks = {"https://mlc.libraryreserve.com/10/45/", "http://www.tumblebooklibrary.com/", "http://galesupport.com/"};
        for (int i = 0; i < ebooks.length; i++) {
            kids.menuKidsEbooks(null);
            clickDialogItem(i);
            assertTrue(nextStartedUrl(kids).startsWith(ebooks[i]));
        }
    }

    @Test
    public void researchSubjectListsItsDatabasesAndOpensOne() {
        ResearchActivity research = start(ResearchActivity.class);
        ListView subjects = research.findViewById(R.id.listView);
        // The row index is looked up in SUBJECTS, so the test keeps working if the subjects are
        // reordered. It is passed as both position and id.
        int homework = java.util.Arrays.asList(ResearchActivity.SUBJECTS).indexOf("Homework Help K-6");
        subjects.performItemClick(row(subjects, homework), homework, homework);
        Intent intent = nextStarted(research);
        assertEquals("Homework Help K-6", intent.getStringExtra("SUBJECT"));

        DatabasesActivity databases = start(DatabasesActivity.class, intent);
        ListView list = databases.findViewById(R.id.listView);
        // K-6 lists two databases. Row 1 is opened as a plain ACTION_VIEW of its URL.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Encyclopedia Online", ((android.widget.TextView) row(list, 0).findViewById(android.R.id.text1)).getText().toString());
        list.performItemClick(row(list, 1), 1, 1);
        Intent open = nextStarted(databases);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.library.example/databases/kids-reference", open.getDataString());
    }

    @Test
    public void databasesMatchWholeSubjectsOnly() {
        Intent history = new Intent(app(), DatabasesActivity.class).putExtra("SUBJECT", "History");
        ListView list = start(DatabasesActivity.class, history).findViewById(R.id.listView);
        // "Genealogy & Local History" alone does not make a database a History one.
        assertEquals(2, list.getAdapter().getCount());
        // Every subject must list at least one database. The subject is the assert message, so a
        // failure names it.
        for (String subject : ResearchActivity.SUBJECTS) {
            Intent intent = new Intent(app(), DatabasesActivity.class).putExtra("SUBJECT", subject);
            assertTrue(subject, ((ListView) start(DatabasesActivity.class, intent).findViewById(R.id.listView)).getAdapter().getCount() > 0);
        }
    }
}
