/*
 * Runs the kids-and-parents menu screen. onCreate picks the background image and enables or
 * disables the summer reading entry depending on whether today falls inside a yearly window. The
 * remaining public methods are click handlers, and each one first logs a "user_interaction" event
 * with a button_name to Firebase. They then open another activity, a browser, or a chooser dialog.
 * onWindowFocusChanged stretches the content layout to the background image's measured height, and
 * the screen name is reported from onCreate through Google Analytics and from onResume through
 * Firebase.
 */
package com.pritetor.cadlmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Calendar;

public class KidsActivity extends BaseActivity {
	
	/**
	 * Entry for summer reading; it is only enabled or disabled by the date check, never removed
	 * from the layout.
	 */
	LinearLayout summerReading;
	AlertDialogManager alert = new AlertDialogManager();
	
	/**
	 * Set in onCreate and read again in onWindowFocusChanged, which relies on onCreate having
	 * already bound it.
	 */
	ImageView background;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kids);
        background = (ImageView) findViewById(R.id.imgBackground);
        
        summerReading = (LinearLayout) findViewById(R.id.summerReading);
        
        // Only show the summer reading option if we're in the specified time period for summer reading
        Calendar current = Calendar.getInstance();
        // All three instances start with the current year and time of day; only the day and month
        // are changed below, so the window repeats every year.
        Calendar end = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        
        // Set our starting date to April 23
        start.set(Calendar.DAY_OF_MONTH, 23);
    	// Calendar.MONTH is zero-based, so 3 means April and the 8 below means September.
    	start.set(Calendar.MONTH, 3);
        
    	// Set our end date to September 1
    	end.set(Calendar.DAY_OF_MONTH, 1);
    	end.set(Calendar.MONTH, 8);
        
    	
    	// Once we have all of that just do a check on the current date
        Log.v("current", current.toString());
        Log.v("start", start.toString());
        Log.v("end", end.toString());
        Log.v("before", String.valueOf(current.before(end)));
        Log.v("after", String.valueOf(current.after(start)));
        // Both comparisons use full timestamps in the current year. For example, July 4 is after
        // April 23 and before September 1, so the entry is enabled with the summer image, while
        // October 10 fails before(end) and gets the regular image.
        if(current.before(end) && current.after(start) ){
        	Log.v("Date","show summer reading");
        	summerReading.setEnabled(true);
        	// The drawable is looked up by its resource name at runtime rather than through a
        	// compiled R constant.
        	background.setImageResource(getResources().getIdentifier("kids_summer", "drawable", getPackageName()));
        } else {
        	Log.v("Date","Hide summer reading");
        	
        	summerReading.setEnabled(false);
        	background.setImageResource(getResources().getIdentifier("kids_h", "drawable", getPackageName()));
        }
        
        // Google Analytics Integration
        gaTracker.setScreenName("Kids & Parents");
        // Sends a screen view for Google Analytics; Firebase gets its screen name separately in
        // onResume, so it is reported on every return to the screen.
        gaTracker.send(new HitBuilders.AppViewBuilder().build());

        
    }
    
    @Override
	protected void onResume() {
    	super.onResume();
    	mFirebaseAnalytics.setCurrentScreen(this, "Kids & Parents", "Kids & Parents Screen");
    }
    
    /**
     * Views have no measured size in onCreate; by the time focus changes the image has been laid
     * out, so its real height is available. This runs again on every focus change.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
    	// Match the content layout's height to the background image's height
    	int height = background.getHeight();
    	
    	LinearLayout l = (LinearLayout) findViewById(R.id.content);
    	LayoutParams params = l.getLayoutParams();
    	params.height = height;
    	l.setLayoutParams(params);
    }
    
    public void menuStaffPicks(View view) {
    	Bundle bundle = new Bundle();
        bundle.putString("button_name", "Kids Staff Picks");

    	mFirebaseAnalytics.logEvent("user_interaction", bundle);

    	Intent intent = new Intent(this, StaffPicksActivity.class);
    	// The staff-pick category travels as the enum constant's name string rather than as the
    	// enum itself.
    	intent.putExtra("type", StaffPicksActivity.StaffPickType.STAFF_KIDS.name());
    	this.startActivity(intent);
    }
    
    public void menuNewOnOrderItems(View view) {
    	Bundle bundle = new Bundle();
        bundle.putString("button_name", "Kids New On Order");

    	mFirebaseAnalytics.logEvent("user_interaction", bundle);

        Intent intent = new Intent(this, NewOnOrderActivity.class);
        // The same isKids flag is used for both the new-on-order screen and the events screen,
        // switching them to children's content.
        intent.putExtra("isKids", true);
    	this.startActivity(intent);
    }
    
    
    public void showSummerReading(View view) {
    	Bundle bundle = new Bundle();
        bundle.putString("button_name", "Summer Reading");
        	
    	mFirebaseAnalytics.logEvent("user_interaction", bundle);
        
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.library.example/summer"));

        startActivity(browser);
    }
    
    public void showHomeworkHelp(View view) {
    	Bundle bundle = new Bundle();
        bundle.putString("button_name", "Show Homework Help");
        
    	mFirebaseAnalytics.logEvent("user_interaction", bundle);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 	builder.setTitle("Homework Help");
	    
	    // The position of each label is the index handed to onClick below, so the order here must
	    // match the if branches.
	    final CharSequence[] items = {"Grades K-6", "Grades 7-12"};
	    
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	Intent intent = new Intent();
	        	if(item == 0)
	        	{
	        		// Both grade ranges open the databases screen; only the SUBJECT extra differs.
	        		intent = new Intent(KidsActivity.this, DatabasesActivity.class);
	        		intent.putExtra("SUBJECT", "Homework Help K-6");
	        	}
	        	else if(item == 1)
	        	{
	        		intent = new Intent(KidsActivity.this, DatabasesActivity.class);
	        		intent.putExtra("SUBJECT", "Homework Help 7-12");
	        	}
	        	startActivity(intent);
	        }
	    });

	 	builder.create().show();
	    
    }
    
    public void menuEvents(View view) {
    	Bundle bundle = new Bundle();
        bundle.putString("button_name", "Kids Events");
        
    	mFirebaseAnalytics.logEvent("user_interaction", bundle);

        Intent intent = new Intent(this, EventsActivity.class);
        intent.putExtra("isKids", true);
    	this.startActivity(intent);
    }
    
    public void menuKidsEbooks(View view) {
    	Bundle bundle = new Bundle();
        bundle.putString("button_name", "Kids Ebooks");
        
    	mFirebaseAnalytics.logEvent("user_interaction", bundle);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 	builder.setTitle("eBooks for Kids");
	    // The three labels map by index, in order, to the three web addresses opened in onClick.
	    final CharSequence[] items = {"Overdrive for Kids", "Tumblebooks Library", "BookFlix"};
	    
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	Intent intent = new Intent();
	        	if(item == 0)
	        	{
	        		intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mlc.libraryreserve.com/10/45/en/SignIn2.htm?branchid=89&URL=default.htm"));
	        	}
	        	else if(item == 1)
	        	{
	        		intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tumblebooklibrary.com/autologin.aspx?userid=YOUR_TUMBLEBOOKS_USER_ID"));
	        	}
	        	else if(item == 2)
	        	{
	        		intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://galesupport.com/migeoipcheck/migeoipcheck-scholastic.php"));
	        	}

	        	startActivity(intent);
	        }
	    });

	 	builder.create().show();

    }

} // End KidsActivity class
