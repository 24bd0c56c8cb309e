/*
 * Shows a screen of buttons that send the user to outside reading and research services, logging
 * each tap to Firebase Analytics first. Two buttons go straight to a destination: one opens the
 * in-app research screen and one opens a web page. The other three raise a dialog where the user
 * chooses a web page, an in-app search (one dialog only) or the service's own Android app. Each
 * app choice asks the PackageManager whether the package is installed and launches it if so;
 * otherwise it opens the app's store listing, trying the store app's market scheme before the web
 * store page.
 */
package com.pritetor.cadlmobile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

public class ServicesActivity extends BaseActivity {
    SharedPreferences prefs;
    ImageView background;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebooks);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The screen view goes to the Google Analytics tracker once per creation, while onResume
        // tells Firebase Analytics the current screen each time the activity comes back to the
        // front.
        gaTracker.setScreenName("Digital Downloads");
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Digital Downloads", "Digital Downloads Screen");
    }

    /**
     * Each button handler first logs a user_interaction event, with button_name telling the taps
     * apart, so a tap is counted even when the launch that follows fails. The View argument is
     * never read; the public void signature with one View parameter is the form Android needs to
     * bind a handler from a layout onClick attribute.
     */
    public void showResearch(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Show Research");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        Intent i = new Intent(ServicesActivity.this, ResearchActivity.class);
        startActivity(i);
    }

    public void showTumbleBooks(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Tumblebooks");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        // ACTION_VIEW with an http address lets the system choose an app, normally a browser, to
        // open the page.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tumblebooklibrary.com/autologin.aspx?userid=TUMBLEBOOKS_USER_ID"));
        startActivity(intent);
    }

    public void showHoopla(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Browse Hoopla");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        // This dialog has a title but no message and two buttons: the positive one opens the
        // service's web site and the negative one goes to its app.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Hoopla App");
        builder.setPositiveButton("Browse", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Each button cancels the dialog before starting the next screen, so the dialog is
                // gone when the user returns here.
                dialog.cancel();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.hoopladigital.com/home"));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Open Hoopla App", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                PackageManager pm = getPackageManager();
                boolean app_installed;
                try {
                    // getPackageInfo serves only as an install check: it throws
                    // NameNotFoundException when no package has this name, so the returned info is
                    // discarded and the flag records which way the call went.
                    pm.getPackageInfo("com.hoopladigital.android", PackageManager.GET_ACTIVITIES);
                    app_installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    app_installed = false;
                }
                if (app_installed) {
                    // getLaunchIntentForPackage gives the intent for the package's launcher
                    // activity, so the app opens as if started from the home screen.
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.hoopladigital.android");
                    startActivity( intent );
                } else {
                    try {
                        // The market scheme opens the listing in the store app; a device with no
                        // handler for that scheme throws ActivityNotFoundException, and the catch
                        // opens the same listing on the web store instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hoopladigital.android")));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.hoopladigital.android")));
                    }
                }
            }
        });
        builder.show();
    }

    public void showZinio(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Browse Zinio");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        // Follows the same pattern as the previous dialog for a different package: web page on the
        // positive button, installed app or store listing on the negative one.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Zinio App");
        builder.setPositiveButton("Browse and check out", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rbdigital.com/examplelibrary/zinio"));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Read in Zinio app", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                PackageManager pm = getPackageManager();
                boolean app_installed;
                try {
                    pm.getPackageInfo("com.zinio.mobile.android.libraries", PackageManager.GET_ACTIVITIES);
                    app_installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    app_installed = false;
                }
                if (app_installed) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.zinio.mobile.android.libraries");
                    startActivity( intent );
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zinio.mobile.android.libraries")));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.zinio.mobile.android.libraries")));
                    }
                }
            }
        });
        builder.show();
    }

    public void showOverdrive(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Browse Overdrive");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        // Unlike the other dialogs, this one has a message and three buttons. The positive button
        // stays inside this app and opens SearchOverdriveActivity, the neutral one opens a web
        // sign-in page, and the negative one runs the same install check and store fallback as the
        // other app buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("OverDrive");
        builder.setMessage("How would you like to view Overdrive?");
        builder.setPositiveButton("Quick Search", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent intent = new Intent(getBaseContext(), SearchOverdriveActivity.class);
                startActivity(intent);
            }
        });

        builder.setNeutralButton("Browse", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mlc.libraryreserve.com/10/50/en/SignIn2.htm?branchid=89&URL=default.htm"));
                startActivity(intent);
            }
        });

        builder.setNegativeButton("Open Overdrive App", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                PackageManager pm = getPackageManager();
                boolean app_installed;
                try {
                    pm.getPackageInfo("com.overdrive.mobile.android.mediaconsole", PackageManager.GET_ACTIVITIES);
                    app_installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    app_installed = false;
                }
                if (app_installed) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.overdrive.mobile.android.mediaconsole");
                    startActivity( intent );
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.overdrive.mobile.android.mediaconsole")));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.overdrive.mobile.android.mediaconsole")));
                    }
                }
            }
        });
        builder.show();
    }
}
