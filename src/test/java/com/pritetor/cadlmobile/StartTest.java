/*
 * Checks the first start and the main menu. With no account and no skip, MainActivity sends the
 * user to account setup and finishes. Skip stores a flag in the default preferences that lets
 * later starts stay on the menu. The second test then clicks each menu button and starts the
 * screen it targets.
 */
package com.pritetor.cadlmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;

/** First start and Skip; the main menu opens each screen. */
public class StartTest extends JobTestSupport {

    @Test
    public void firstStartAsksForAccountAndSkipReturnsToMenu() {
        MainActivity main = start(MainActivity.class);
        // On a first start MainActivity opens setup with first_setup set and finishes itself.
        Intent setup = nextStarted(main);
        assertEquals(AccountSetupActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("first_setup", false));
        assertTrue(main.isFinishing());

        AccountSetupActivity account = start(AccountSetupActivity.class, setup);
        // A first setup has no account to remove, so Remove is hidden.
        assertEquals(View.GONE, account.findViewById(R.id.btnRemove).getVisibility());
        account.findViewById(R.id.btnSkip).performClick();
        // This SKIPPED flag is what keeps the next MainActivity from finishing.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("SKIPPED", false));
        assertEquals(MainActivity.class.getName(), nextStarted(account).getComponent().getClassName());
        assertTrue(account.isFinishing());

        MainActivity again = start(MainActivity.class);
        assertFalse(again.isFinishing());
    }

    @Test
    public void mainMenuOpensEachScreen() {
        skipSetup();
        // Confirms the manifest's launcher entry is MainActivity before starting it with that
        // intent.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity main = start(MainActivity.class, launcher);
        // buttons and screens are paired by index, so both must keep the same length and order.
        int[] buttons = {R.id.btnAccount, R.id.btnSearchCatalog, R.id.btnLibraryInformation, R.id.btnEBooks,
                R.id.btnEvents, R.id.btnKids, R.id.btnResearch};
        Class<?>[] screens = {AccountActivity.class, SearchCatalogActivity.class, LibraryInformationActivity.class,
                ServicesActivity.class, EventsActivity.class, KidsActivity.class, ResearchActivity.class};
        // Clears intents started while opening the menu, so each nextStarted returns the intent
        // from the click.
        shadowOf(main).clearNextStartedActivities();
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent intent = nextStarted(main);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Each target screen must start without finishing at once.
            assertFalse(start(screens[i].asSubclass(android.app.Activity.class), intent).isFinishing());
        }
    }
}
