/*
 * Base Activity that every screen in the app extends. It supplies analytics set-up, menu handlers
 * for home, website and contact dialogs, and helpers that read the patron's account from the
 * default SharedPreferences. onCreate fills gaTracker and mFirebaseAnalytics, so a subclass must
 * call super.onCreate before it uses them. onStart and onStop report each visible period to Google
 * Analytics. The account helpers share the preference keys CONFIGURED, SKIPPED, BARCODE, PIN,
 * NAME, PTYPE, EXPIRATION and HOMELIBRARY. isAccountExpired builds on isAccountConfigured and
 * getUserExpiration.
 */
package com.pritetor.cadlmobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class provides core functionality for every Activity in the app. All
 * Activities should extend this Activity rather than {@link Activity}.
 */
public class BaseActivity extends Activity {

    /**
     * Firebase Analytics handle, set in onCreate and null before it; subclasses log screens and
     * button events through it.
     */
    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Google Analytics tracker taken from the application's shared APP_TRACKER; subclasses set a
     * screen name on it and send a view hit.
     */
    protected Tracker gaTracker;

    protected static final String PREF_MANGO = "PREF_OVERDRIVE1";
    protected static final String PREF_OVERDRIVE = "PREF_OVERDRIVE1";
    protected static final String PREF_FREEGAL = "PREF_FREEGAL1";
    protected static final String PREF_ZINIO = "PREF_ZINIO1";

    /**
     * Passed to requestPermissions before a call. CALL_PHONE must be granted before the
     * ACTION_CALL intents are started.
     */
    String[] PERMISSIONS = {Manifest.permission.CALL_PHONE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call must come first; the analytics fields are filled only after it, so
        // subclass code that runs after super.onCreate can rely on them.
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        CADLMobileApplication application = (CADLMobileApplication) getApplication();
        // The cast needs the manifest to declare CADLMobileApplication as the application class;
        // any other class makes it throw ClassCastException here.
        gaTracker = application.getTracker(CADLMobileApplication.TrackerName.APP_TRACKER);

        // Obtain the Firebase Analytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }

    /**
     * Navigates to the library website.
     *
     * @param view
     */
    public void showWebsite(View view) {
        // Show the library site in the web browser
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.library.example")));
    }

    /**
     * Navigate to the app home.
     *
     * @param view Clicked view.
     */
    public void navigateHome(View view) {
        // Navigate to main menu
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP makes Android finish any activities stacked above an existing MainActivity
        // instead of pushing a second copy, so Home unwinds the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        // Paired with reportActivityStop in onStop so Google Analytics sees each period in which
        // this screen is visible.
        super.onStart();
        // Analytics for Activity Start events
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        // Must mirror reportActivityStart in onStart; a start without a stop would leave the
        // analytics session open.
        super.onStop();
        // Analytics for Activity Stop events
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Check whether the library account is set.
     *
     * @return true if the account has been configured
     */
    public boolean isAccountConfigured() {
        // Reads CONFIGURED from the default SharedPreferences; when the key has never been
        // written, the false default means "not configured".
        boolean accountConfigured = false;

        // Get the shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Check the value of the "configured" preferences
        accountConfigured = prefs.getBoolean("CONFIGURED", false);

        return accountConfigured;
    }

    /**
     * Removes the current patron information
     *
     * @param view Clicked view.
     */
    public void removeAccount(View view) {

    }

    /**
     * Checks to see if the account has expired.
     *
     * @return true if today is after the account expiration date
     */
    public boolean isAccountExpired() {
        // Expiry is judged by calendar day: the stored EXPIRATION text and today's date both go
        // through the same MM-dd-yy format, and the account counts as expired only once today is
        // later than that day.
        boolean accountExpired = false;

        // Get the expiration date of the account
        String accountExpiration = getUserExpiration();

        // Get the date
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yy");
        // Formatting today and parsing it again at the parse step drops the time of day, so
        // todayDate becomes midnight of the current day, the same precision as the parsed
        // expiration.
        String today = df.format(new Date());
        Date date = new Date();
        Date todayDate = new Date();

        Log.v("Expiration", date.toString());
        Log.v("Today", todayDate.toString());

        // If the account is not set just return false
        if (!isAccountConfigured()) {
            // An unconfigured account is never reported as expired, even if an EXPIRATION value is
            // left over.
            return accountExpired;
        }

        // Fallback if parsing fails, for example when EXPIRATION is the empty default. expireDate
        // stays at this moment and todayDate keeps the earlier moment made above it. The earlier
        // one cannot be after the later one, so the method then returns false.
        Date expireDate = new Date();
        try {
            expireDate = df.parse(accountExpiration);
            todayDate = df.parse(today);
            System.out.println(expireDate);
            System.out.println(todayDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The comparison is strictly "after", so the expiration day itself still counts as valid;
        // only the next day onward yields true.
        if (todayDate.after(expireDate)) {
            accountExpired = true;
        }

        return accountExpired;
    }

    // Shows an alert and an explanation that the account is expired.
    public void showAccountExpired() {
        // Informational dialog only; it changes no stored account data, and Close just cancels it.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Library Card Expired");
        alert.setMessage("Your library account is expired and we cannot access your account information. " +
                "Please visit the library to renew your card.");

        alert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Gets the status of the "Skipped" preference setting.
     *
     * @return true if the account configuration was skipped
     */
    public boolean didSkipConfiguration() {
        // Get the shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Check the value of the "skipped" preferences
        return prefs.getBoolean("SKIPPED", false);
    }

    /**
     * Returns "0" when no barcode has been stored; emailLibrary puts this value into the form URL
     * only when the account is configured.
     */
    public String getUserBarcode() {
        // Get the shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Read the stored barcode
        return prefs.getString("BARCODE", "0");
    }

    /**
     * Returns "0" when no PIN has been stored.
     */
    public String getUserPIN() {
        // Get the shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Read the stored PIN
        return prefs.getString("PIN", "0");
    }

    /**
     * Returns an empty string when no name has been stored.
     */
    public String getUserName() {
        // Get the shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Read the stored name
        return prefs.getString("NAME", "");
    }

    /**
     * Returns "0" when no patron type has been stored.
     */
    public String getUserType() {
        // Get the shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Read the stored patron type
        return prefs.getString("PTYPE", "0");
    }

    /**
     * Stored as MM-dd-yy text, which isAccountExpired parses. The empty default does not parse, so
     * an absent value never marks the account expired.
     */
    public String getUserExpiration() {
        // Get the shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Read the stored expiration date
        return prefs.getString("EXPIRATION", "");
    }

    /**
     * Returns an empty string when no home library has been stored.
     */
    public String getUserHome() {
        // Get the shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Read the stored home library
        return prefs.getString("HOMELIBRARY", "");
    }

    /**
     * Returns true only if every listed permission is granted. A null context, a null array or an
     * empty array skip the loop and also give true, so a caller that passes no permissions is
     * allowed through.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void callLibrary(View view) {
        // ACTION_CALL needs CALL_PHONE at run time. Without it, the code asks for the permission
        // with request code 1 and shows a toast instead of the branch list; the user has to tap
        // again after granting it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
            Toast.makeText(this, "You have denied phone permissions. To access this feature please enable the permission.", Toast.LENGTH_LONG).show();
        } else {

            // The position of each label here is the index the click listener receives. The switch
            // below must list the same branches in the same order, or a tap dials a different
            // branch than its label shows.
            final CharSequence[] items = {"Aurelius: 555.010.0101", "Dansville: 555.010.0102", "Downtown Lansing: 555.010.0103",
                    "Foster: 555.010.0104 ", "Haslett: 555.010.0105", "Holt-Delhi: 555.010.0106", "Leslie: 555.010.0107", "Mason: 555.010.0108",
                    "Okemos: 555.010.0109", "South Lansing: 555.010.0110", "Stockbridge: 555.010.0111", "Webberville: 555.010.0112", "Williamston: 555.010.0113", "Bookmobile: 555.010.0114"};

            //Create anAlert Dialog
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Touch to Call");

            alert.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    Intent callIntent = new Intent(Intent.ACTION_CALL);

                    // Maps the tapped index, 0 to 13, to its tel: URI. For example, index 2, the
                    // third label, gets the third number. An index outside the switch would leave
                    // the intent without data.
                    switch(item)
                    {
                        case 0:
                            callIntent.setData(Uri.parse("tel:5550100101"));
                            break;
                        case 1:
                            callIntent.setData(Uri.parse("tel:5550100102"));
                            break;
                        case 2:
                            callIntent.setData(Uri.parse("tel:5550100103"));
                            break;
                        case 3:
                            callIntent.setData(Uri.parse("tel:5550100104"));
                            break;
                        case 4:
                            callIntent.setData(Uri.parse("tel:5550100105"));
                            break;
                        case 5:
                            callIntent.setData(Uri.parse("tel:5550100106"));
                            break;
                        case 6:
                            callIntent.setData(Uri.parse("tel:5550100107"));
                            break;
                        case 7:
                            callIntent.setData(Uri.parse("tel:5550100108"));
                            break;
                        case 8:
                            callIntent.setData(Uri.parse("tel:5550100109"));
                            break;
                        case 9:
                            callIntent.setData(Uri.parse("tel:5550100110"));
                            break;
                        case 10:
                            callIntent.setData(Uri.parse("tel:5550100111"));
                            break;
                        case 11:
                            callIntent.setData(Uri.parse("tel:5550100112"));
                            break;
                        case 12:
                            callIntent.setData(Uri.parse("tel:5550100113"));
                            break;
                        case 13:
                            callIntent.setData(Uri.parse("tel:5550100114"));
                            break;
                    }

                    // Started only after the permission check above succeeded, so this ACTION_CALL
                    // places the call directly.
                    startActivity(callIntent);
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    /**
     * Shows five topics, each opening a web form in the browser. When an account is configured,
     * the patron's name and card barcode are added as query parameters so the form can arrive
     * prefilled.
     */
    public void emailLibrary(View view) {
        final CharSequence[] items = {"Ask a Librarian", "Account Help", "eBooks or Technology Help", "Purchase Suggestions", "Other"};
        //Create anAlert Dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Contact the Library");

        alert.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Left empty for unconfigured accounts, so the form URL carries no query string at
                // all.
                String userDetails = "";
                if (isAccountConfigured())
                    userDetails = "?name=" + Uri.encode(getUserName()) + "&card=" + Uri.encode(getUserBarcode());

                Intent intent = new Intent(Intent.ACTION_VIEW);

                // The case numbers follow the order of the items array above. For example, tapping
                // "Account Help" (index 1) opens the account-question form. Uri.encode
                // percent-escapes the values, so a name with a space such as "first last" is sent
                // as first%20last.
                switch (item) {
                    case 0:
                        intent.setData(Uri.parse("https://www.library.example/plain-forms/ask-lib" + userDetails));
                        break;
                    case 1:
                        intent.setData(Uri.parse("https://www.library.example/plain-forms/account-question" + userDetails));
                        break;
                    case 2:
                        intent.setData(Uri.parse("https://www.library.example/plain-forms/tech" + userDetails));
                        break;
                    case 3:
                        intent.setData(Uri.parse("https://www.library.example/plain-forms/purchase" + userDetails));
                        break;
                    case 4:
                        intent.setData(Uri.parse("https://www.library.example/plain-forms/other" + userDetails));
                        break;
                }

                startActivity(intent);
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Two-choice entry point: index 0 places a phone call once CALL_PHONE is granted, and index 1
     * hands an email to whatever mail app is installed.
     */
    public void showContactOptions(View view) {
        final CharSequence[] items = {"Call Us", "Email Us"};

        //Create anAlert Dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("How would you like to reach us?");

        alert.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // Without CALL_PHONE the call would throw; ask for it and let the user tap again.
                        if (!hasPermissions(BaseActivity.this, PERMISSIONS)) {
                            ActivityCompat.requestPermissions(BaseActivity.this, PERMISSIONS, 1);
                            break;
                        }
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:5550100199"));
                        startActivity(callIntent);
                        break;
                    case 1:
                        // The message/rfc822 type limits the chooser to email apps. When none is
                        // installed, startActivity throws ActivityNotFoundException, which becomes
                        // a toast instead of a crash.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reference@library.example"});
                        try {
                            startActivity(emailIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(BaseActivity.this,
                                    "You have no email clients installed or configured.",
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
}
