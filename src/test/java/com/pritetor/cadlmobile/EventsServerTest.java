/*
 * Runs the events screens against the library server through JobTestSupport's paused executor, so
 * each fetch completes only when the test drains it. The tests cover the full list, the filter
 * switch, and search with its empty and no-match dialogs. They also cover the type, branch and
 * storytime limits, the details page's register button, leaving during a load, and the kids and
 * branch variants chosen by intent extras. events() starts the screen and drains its first load,
 * and list() and firstTitle() read rows through the adapter.
 */
package com.pritetor.cadlmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Events, and a branch's events, against the stand-in library server. */
public class EventsServerTest extends JobTestSupport {

    private EventsActivity events(Intent intent) {
        EventsActivity events = start(EventsActivity.class, intent);
        // The first load is queued at start, and draining it here means every test begins from a
        // filled list.
        runBackground();
        return events;
    }

    private String firstTitle(EventsActivity events) {
        return text(row(list(events), 0), R.id.eventTitle);
    }

    private ListView list(EventsActivity events) {
        return events.findViewById(R.id.listView);
    }

    @Test
    public void eventsListFilterAndSearch() {
        EventsActivity events = events(new Intent(app(), EventsActivity.class));
        assertEquals(8, list(events).getAdapter().getCount());
        assertEquals("Resume Workshop", firstTitle(events));
        assertEquals("Haslett", text(row(list(events), 6), R.id.eventLocationType));

        ((Switch) events.findViewById(R.id.switch1)).setChecked(true);
        runBackground();
        // Checking the switch triggers a reload that leaves three events, and unchecking restores
        // the full list before search is tried.
        assertEquals(3, list(events).getAdapter().getCount());
        ((Switch) events.findViewById(R.id.switch1)).setChecked(false);
        runBackground();

        EditText terms = events.findViewById(R.id.txtSearchTerms);
        terms.setText("");
        // An empty term is refused with the Invalid Search dialog, and nothing is queued.
        events.startSearch(null);
        assertEquals("Invalid Search", dialogTitle());
        terms.setText("lego");
        events.startSearch(null);
        background.runAll();
        // The answer is parsed off the UI thread; the shown list changes only on it.
        assertEquals(8, list(events).getAdapter().getCount());
        // Idling the main looper delivers the parsed result, and only then does the count drop to
        // the single match.
        runBackground();
        assertEquals(1, list(events).getAdapter().getCount());
        assertEquals("Lego Club", firstTitle(events));

        events.limitType(null);
        // Each limit opens a picker, and the chosen item reloads the list, which is checked by its
        // new first title.
        clickDialogItem(3);
        runBackground();
        assertEquals("Book Discussion: The River Between Us", firstTitle(events));
        events.limitBranch(null);
        clickDialogItem(14);
        runBackground();
        assertEquals("Computer Basics", firstTitle(events));
        // limitStorytimes opens no picker, and after its reload one event remains.
        events.limitStorytimes(null);
        runBackground();
        assertEquals(1, list(events).getAdapter().getCount());
        assertEquals("Toddler Storytime", firstTitle(events));

        terms.setText("zebra");
        events.startSearch(null);
        runBackground();
        // A search that matches nothing shows No Results and empties the list instead of keeping
        // the old rows.
        assertEquals("No Results", dialogTitle());
        assertEquals(0, list(events).getAdapter().getCount());
    }

    @Test
    public void leavingWhileEventsLoadClosesTheProgressAndShowsNothingLater() {
        // setup() runs the lifecycle up to resume, so the zebra search from the extra begins and
        // its progress dialog shows while the fetch waits in the paused executor.
        ActivityController<EventsActivity> screen = Robolectric.buildActivity(EventsActivity.class,
                new Intent(app(), EventsActivity.class).putExtra("search_query", "zebra")).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Tearing down must dismiss the progress dialog, and finishing the fetch afterwards must
        // add no dialog, such as No Results, for the gone screen, which assertSame proves.
        screen.pause().stop().destroy();
        assertFalse(progress.isShowing());
        runBackground();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void eventDetailsRegisterOnlyWhenSignupIsOpen() {
        EventsActivity events = events(new Intent(app(), EventsActivity.class));
        ListView list = list(events);
        // The row click records an EventDetails intent, and passing that intent to start() builds
        // the details screen the app would open.
        list.performItemClick(row(list, 0), 0, 0);
        Intent intent = nextStarted(events);
        EventDetails details = start(EventDetails.class, intent);
        assertEquals("Resume Workshop", text(details, R.id.eventTitle));
        assertEquals("Downtown Lansing", text(details, R.id.eventLibrary));
        assertEquals(View.VISIBLE, details.findViewById(R.id.btnRegister).getVisibility());
        details.findViewById(R.id.btnRegister).performClick();
        assertEquals("https://events.library.example/signup?event=resume-workshop", nextStartedUrl(details));

        list.performItemClick(row(list, 1), 1, 1);
        EventDetails closed = start(EventDetails.class, nextStarted(events));
        assertEquals("Toddler Storytime", text(closed, R.id.eventTitle));
        // Signup for this event is closed, so the button is INVISIBLE and keeps its space rather
        // than being GONE.
        assertEquals(View.INVISIBLE, closed.findViewById(R.id.btnRegister).getVisibility());
    }

    @Test
    public void kidsEventsAndBranchEvents() {
        // The isKids extra narrows the list to three events.
        EventsActivity kids = events(new Intent(app(), EventsActivity.class).putExtra("isKids", true));
        assertEquals(3, list(kids).getAdapter().getCount());
        assertEquals("Toddler Storytime", firstTitle(kids));

        // A search_query extra runs a search at start and also fills the search field with the
        // query.
        EventsActivity branch = events(new Intent(app(), EventsActivity.class).putExtra("search_query", "Downtown Lansing"));
        assertEquals(2, list(branch).getAdapter().getCount());
        assertEquals("Downtown Lansing", ((EditText) branch.findViewById(R.id.txtSearchTerms)).getText().toString());
    }
}
