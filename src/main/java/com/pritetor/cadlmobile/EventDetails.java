/*
 * Shows one event passed in by the events list as a Gson JSON string in the "event" extra. It
 * fills the title, description, date, time and library views from the parsed ObjEvent. The
 * register button is hidden when the event's signup value is 0. registerOnline opens the event's
 * link with an ACTION_VIEW intent.
 */
package com.pritetor.cadlmobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

public class EventDetails extends BaseActivity {
	ObjEvent event;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eventdetails);

		// The starting intent must carry extras with an "event" string; otherwise extras or the
		// parsed event is null and the lines below throw.
		Bundle extras = getIntent().getExtras();
		Gson gson = new Gson();
		String event_json = extras.getString("event");

		event = gson.fromJson(event_json, ObjEvent.class);

		TextView eventTitle = (TextView) findViewById(R.id.eventTitle);
		TextView eventDetails = (TextView) findViewById(R.id.eventDetails);
		TextView eventDate = (TextView) findViewById(R.id.eventDate);
		TextView eventTime = (TextView) findViewById(R.id.eventTime);
		TextView eventLibrary = (TextView) findViewById(R.id.eventLibrary);

		eventTitle.setText(event.eventName);
		eventDetails.setText(event.eventDescription);
		eventDate.setText(event.eventDate);
		eventTime.setText(event.eventTime);
		eventLibrary.setText(event.eventLibrary);
		
		// INVISIBLE hides the button but keeps its space in the layout, unlike GONE, so the views
		// around it don't shift.
		if (event.eventSignup == 0){
			Button btnReg = (Button)findViewById(R.id.btnRegister);
			
			btnReg.setVisibility(Button.INVISIBLE);
		}

		gaTracker.setScreenName("Event Details");
		gaTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFirebaseAnalytics.setCurrentScreen(this, "Event Details",
				"Event Details Screen");
	}

	/**
	 * eventLink is parsed as a URI and handed to whatever app handles ACTION_VIEW for it. If no
	 * app handles it, startActivity throws ActivityNotFoundException.
	 */
	public void registerOnline(View arg) {
		Bundle params = new Bundle();
		params.putString("button_name", "Register Online");
		mFirebaseAnalytics.logEvent("user_interaction", params);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(event.eventLink));
		startActivity(i);
	}

}
