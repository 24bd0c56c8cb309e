/*
 * Runs the "About" screen, whose buttons open branch details, a newsletter signup page, social
 * media pages, local history and business outreach. Each click handler except the last two logs a
 * "user_interaction" event to Firebase first. For branch details, the user's configured home
 * branch is used when an account is set up. Otherwise a dialog asks the user to pick a branch, and
 * that name is passed on the same way.
 */
package com.pritetor.cadlmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

public class LibraryInformationActivity extends BaseActivity {

	SharedPreferences prefs;

	ImageView background;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_libraryinformation);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
     // Google Analytics Integration
        gaTracker.setScreenName("About");
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
        
    }
    @Override
	protected void onResume() {
    	super.onResume();
    	mFirebaseAnalytics.setCurrentScreen(this, "About", "About Screen");
    }
	

    public void menuBranchInformation(View view) {
    	Bundle bundle = new Bundle();
        bundle.putString("button_name", "Branch Information");
        
    	mFirebaseAnalytics.logEvent("user_interaction", bundle);
        
    	// View Branch info here
    	// Display alert of branch choice and switch
    	if(isAccountConfigured())
    	{
    		Intent intent = new Intent(this, BranchActivity.class);
        	intent.putExtra("branch_code", getUserHome());
    		startActivity(intent);
    	}
    	else
    	{
    	
	    	// This display list and the switch below must stay in the same order; adding a branch
	    	// means updating both, or the chosen index maps to the wrong name.
	    	final CharSequence[] branches = {"Aurelius", "Bookmobile", "Dansville", "Downtown Lansing", "Foster",
		    		"Haslett", "Holt-Delhi", "Leslie", "Mason", "Okemos", "South Lansing", "Stockbridge", "Webberville", "Williamston"};
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 	builder.setTitle("You have not chosen a Branch. Please do so now.");
		    builder.setItems(branches, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {

					String branch = "";
					// Converts the clicked index back to the branch name. An index outside 0 to 13
					// leaves branch as an empty string.
					switch(item)
					{
					case 0: 
						branch = "Aurelius";
						break;
					case 1:
						branch = "Bookmobile";
						break;
					case 2:
						branch = "Dansville";
						break;
					case 3:
						branch = "Downtown Lansing";
						break;
					case 4:
						branch = "Foster";
						break;
					case 5:
						branch = "Haslett";
						break;
					case 6:
						branch = "Holt-Delhi";
						break;
					case 7:
						branch = "Leslie";
						break;
					case 8:
						branch = "Mason";
						break;
					case 9:
						branch = "Okemos";
						break;
					case 10:
						branch = "South Lansing";
						break;
					case 11:
						branch = "Stockbridge";
						break;
					case 12:
						branch = "Webberville";
						break;
					case 13:
						branch = "Williamston";
						break;
					}
						
					Log.v("Chosen Library", branch);
					
					Intent intent = new Intent(LibraryInformationActivity.this, BranchActivity.class);
					Log.e("CHOSEN", branch);
					// Uses the same branch_code key as the configured-account path, so
					// BranchActivity receives a branch name either way.
					intent.putExtra("branch_code", branch);
					startActivity(intent);
		        }
		    });
		 	
		 	builder.create().show();
    	}
    	
    }

   
    public void showNewsletters(View view) {
    	
    	Bundle bundle = new Bundle();
        bundle.putString("button_name", "Newsletter");
    	mFirebaseAnalytics.logEvent("user_interaction", bundle);

        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://library.booksite.com/5462/signup/?list=NLSGN"));
        startActivity(browser);
    	
    }

    public void showConnect(View view) {
    	Bundle bundle = new Bundle();
        bundle.putString("button_name", "Show Connect With Us");
    	mFirebaseAnalytics.logEvent("user_interaction", bundle);
    	
    	// Index order here decides which page the switch below opens; position 0 opens the first
    	// address, and so on.
    	CharSequence[] items = {"Facebook", "Twitter", "Pinterest", "Instagram"};
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Connect With Us");
		builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	Intent intent;
	        	switch(item)
	        	{
	        		case 0:
	        			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplelibrary"));
	                	startActivity(intent);
	        			break;
	        		case 1:
	        			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplelib"));
	                	startActivity(intent);
	        			// Start twitter intent
	        			break;
	        		case 2:
	        			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pinterest.com/examplelib/"));
	                	startActivity(intent);
	        			// Start pinterest intent
	        			break;
	        		case 3: 
	        			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/examplelibrary"));
	        			startActivity(intent);
	        			break;
	        	}
	        	
	        }
		});
		 	
		// builder.show() creates and displays the dialog in one call, equivalent to
		// create().show() used elsewhere.
		builder.show();

    }

    public void showLocalHistory(View view) {
        startActivity(new Intent(this, LocalHistoryActivity.class));
    }

    public void showBusinessOutreach(View view) {
        startActivity(new Intent(this, BusinessOutreachActivity.class));
    }


} // End LibraryInformationActivity class
