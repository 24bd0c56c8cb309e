/*
 * Business outreach screen: it records the screen view to both analytics services and offers one
 * button that starts an email to the outreach address with a preset subject.
 */
package com.pritetor.cadlmobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

public class BusinessOutreachActivity extends BaseActivity {

    ImageView background;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_businessoutreach);

        // Caches the default SharedPreferences, the same store that BaseActivity reads for account
        // data.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Analytics
        gaTracker.setScreenName("Business Outreach");
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Business Outreach", "Business Outreach Screen");
    }

    /**
     * message/rfc822 limits the chooser to email apps; with none installed, startActivity throws
     * ActivityNotFoundException and a toast is shown instead.
     */
    public void businessOutreach(View view) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"outreach@library.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Business Outreach Inquiry");

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(BusinessOutreachActivity.this,
                    "You have no email clients installed or configured.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
