/*
 * Shows the Local History screen and reports its screen name to Google Analytics in onCreate and
 * to Firebase in onResume. Its one button handler pre-fills an email to the local history address
 * with a fixed subject. If no app can take the email, it shows a toast instead of crashing.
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

public class LocalHistoryActivity extends BaseActivity {

	SharedPreferences prefs;
	
	ImageView background;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localhistory);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Google Analytics Integration
        gaTracker.setScreenName("Local History");
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
    }
    
    @Override
	protected void onResume() {
    	super.onResume();
    	mFirebaseAnalytics.setCurrentScreen(this, "Local History", "Local History Screen");
    }
    
    public void localHistory(View view) {
    	Intent ic = new Intent(Intent.ACTION_SEND);
    	// The message/rfc822 type asks Android for apps that handle email, so the chooser lists
    	// mail clients rather than every app that can share text.
    	ic.setType("message/rfc822");
    	ic.putExtra(
    	  Intent.EXTRA_EMAIL,
    	  new String[] {"localhistory@library.example"});
    	ic.putExtra(Intent.EXTRA_SUBJECT, "Local History Inquiry");
    	
    	// startActivity throws ActivityNotFoundException when no app matches the send intent;
    	// catching it turns that into a long toast message.
    	try {
    	    startActivity(ic);
    	} catch (ActivityNotFoundException ex) {
    	    Toast.makeText(LocalHistoryActivity.this, 
    	      "You have no email clients installed or configured.", 
    	      Toast.LENGTH_LONG).show();
    	} // Catch
    }
    
} // End LocalHistoryActivity class
