/*
 * Shows the account menu screen and sends each menu tap to the record view, the digital card,
 * account setup or an external sign-up page. Each tap handler first logs a "user_interaction"
 * event with its button name. The record and card handlers then open their screen only when
 * isAccountConfigured() is true, and otherwise show a dialog asking the user to link an account. A
 * screen view is reported to the analytics tracker once in onCreate, and the current screen is set
 * again on every onResume.
 */
package com.pritetor.cadlmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;

public class AccountActivity extends BaseActivity {
	ImageView background;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myaccount);

		background = (ImageView) findViewById(R.id.imgBackground);

        gaTracker.setScreenName("My Account");
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFirebaseAnalytics.setCurrentScreen(this, "My Account", "My Account Screen");
	}

	/**
	 * Stretches the content layout to the background image's height. getHeight() is 0 until the
	 * image has been laid out, so it is read here rather than in onCreate, and it is applied again
	 * on every focus change.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
    	int height = background.getHeight();
    	LinearLayout mainLayout = (LinearLayout) findViewById(R.id.content);
    	ViewGroup.LayoutParams lp = mainLayout.getLayoutParams();
    	lp.height = height;
    	mainLayout.setLayoutParams(lp);
	}
	
	/**
	 * Takes a View so it can act as a click handler. The event is logged before the account check,
	 * so the tap is counted even when no account is linked.
	 */
	public void menuViewRecord(View view) {

		Bundle bundle = new Bundle();
		bundle.putString("button_name", "View My Record");
		mFirebaseAnalytics.logEvent("user_interaction", bundle);

        if (isAccountConfigured()){
        	Intent intent = new Intent(this, ViewRecordActivity.class);
        	startActivity(intent);

        } else {
        	showAccountConfigureMessage();
        }

    }

    public void menuDigitalCard(View view) {
		Bundle bundle = new Bundle();
		bundle.putString("button_name", "Digital Library Card");
		mFirebaseAnalytics.logEvent("user_interaction", bundle);

        if (isAccountConfigured()){
        	Intent intent = new Intent(this, DigitalCardActivity.class);
        	startActivity(intent);
        } else {
        	showAccountConfigureMessage();
        }

    }

    /**
     * Opens setup with no extras, so AccountSetupActivity sees first_setup as false and shows
     * Remove instead of Skip.
     */
    public void menuAccountSetup(View view) {
		Bundle bundle = new Bundle();
		bundle.putString("button_name", "Account Setup");
		mFirebaseAnalytics.logEvent("user_interaction", bundle);

    	Intent intent = new Intent(this, AccountSetupActivity.class);
    	startActivity(intent);

    }

    public void browseLibraryCard(View view) {
		Bundle bundle = new Bundle();
		bundle.putString("button_name", "Browse Library Card");
		mFirebaseAnalytics.logEvent("user_interaction", bundle);

    	Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://opac.library.example/selfreg"));
    	startActivity(browserIntent);

    }


	private void showAccountConfigureMessage(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Account Not Linked");
		builder.setMessage("Before you can use this feature, you must link your account in the ‘My Account’ menu.");
		builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
			}  
		});  
	   
		builder.show();  
	}


}
