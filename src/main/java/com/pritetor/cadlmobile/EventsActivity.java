/*
 * Lists library events from a web service and lets the user narrow them by keyword, a featured
 * switch, a type pick, a branch pick or a storytime shortcut. Startup, the switch, the keyboard
 * Done key, a non-empty search, and each pick or shortcut start a new GetEvents task. That task
 * reads the current search text, featured flag and kids flag, builds the query URL, and parses the
 * JSON into ObjEvent objects off the UI thread. Back on the UI thread it swaps them into the
 * shared events list. Tapping a row serialises that event with Gson and opens EventDetails. The
 * kids flag and an optional starting query come from intent extras, and the kids flag also chooses
 * the layout.
 */
package com.pritetor.cadlmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsActivity extends BaseActivity {
	EventsAdapter arrayAdapter;
	ArrayList<ObjEvent> events = null;
	ListView lstResults;
	/**
	 * Written by each GetEvents task from the response's count and read in onPostExecute to decide
	 * whether to show the "No Results" alert.
	 */
	int totalResults = 0;
	/**
	 * Chooses the kids layout and is sent as kids=1 or kids=0 on each request.
	 */
	boolean isKids = false;

	// Progress Dialog
	private ProgressDialog pDialog;

	EditText txtSearchTerms;

	// URL to get events JSON
	private static String url = "https://appserver01.library-app.example/mobile/v1/events/?query=";

	// JSON Node names
	private static final String TAG_NAME = "title";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_LOCATION = "location";
	private static final String TAG_DATE = "date";
	private static final String TAG_LIBRARY = "library";
	private static final String TAG_LINK = "link";
	private static final String TAG_TIME = "time";
	private static final String TAG_SIGNUP = "signup";

	JSONObject jsonResponse = null;

	// Button
	Button btnSearch;

	private Switch featuredSwitch;
	/**
	 * Either "1" or "0", sent as the featured parameter; it follows the switch state.
	 */
	private String featured = "0";
	
	/**
	 * Starting search text passed in by the caller; it stays empty unless a non-empty search_query
	 * extra arrives.
	 */
	private String external_query = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//we need to see if there was an external query
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getBoolean returns false when the extra is absent, so the regular layout is the
			// default.
			isKids = extras.getBoolean("isKids");			
			if (getIntent().hasExtra("search_query")) {
				if (extras.getString("search_query").length() > 0){
					external_query = extras.getString("search_query");
				}
			}
		}
		
		// The layout must be set before any findViewById below. Both layouts need the same view
		// ids, because the same lookups run for either one.
		if (isKids == true) {
			setContentView(R.layout.activity_eventskids);
		} else {
			setContentView(R.layout.activity_events);
		}

		lstResults = (ListView) findViewById(R.id.listView);
		events = new ArrayList<ObjEvent>();
		arrayAdapter = new EventsAdapter(this, R.layout.cell_event, events);
		lstResults.setAdapter(arrayAdapter);
		lstResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes events directly, because that same list backs the adapter, so
				// rows and items stay aligned.
				ObjEvent item = events.get(position);
				Intent intent = new Intent(getApplicationContext(),
						EventDetails.class);
				// Pass data using a Gson, which parses a POJO object to JSON.
				Gson gson = new Gson();
				String json = gson.toJson(item);
				intent.putExtra("event", json);
				startActivity(intent);

			}
		});

		// Get featured switch
		featuredSwitch = (Switch) findViewById(R.id.switch1);
		featuredSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each toggle updates the flag and searches again with whatever text is in
						// the box.
						if (isChecked == true) {
							featured = "1";
						} else {
							featured = "0";
						}
						new GetEvents().execute();
					}
				});

		// Get Searchfield
		txtSearchTerms = (EditText) findViewById(R.id.txtSearchTerms);
		txtSearchTerms.setHint("Enter Event Keywords");
		
		// Filled in before the first GetEvents runs, so the initial fetch already uses the
		// caller's query.
		if (external_query.length() > 0){
			txtSearchTerms.setText(external_query);
		}
		txtSearchTerms.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// Calling async task to get json
		new GetEvents().execute();

		gaTracker.setScreenName("Events");
		gaTracker.send(new HitBuilders.AppViewBuilder().build());

		txtSearchTerms.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				Log.e("PRESSED", "PRESSED");
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					new GetEvents().execute();
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// of Done still runs after the search starts.
				return false;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		mFirebaseAnalytics.setCurrentScreen(this, "Events", "Events Screen");

	}

	@Override
	protected void onDestroy() {
		// Closes a dialog still shown by a running fetch, so it doesn't outlive the activity's
		// window.
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Async task class to get json by making HTTP call
	 * */
	private class GetEvents extends AsyncTask<Void, Void, Void> {
		// Filled in the background; the list the adapter shows takes it over in onPostExecute.
		ArrayList<ObjEvent> found = new ArrayList<ObjEvent>();

		/**
		 * Each fetch creates a new dialog in pDialog, and the dialog can't be cancelled until
		 * onPostExecute, or onDestroy, dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			totalResults = 0;
			// Showing progress dialog
			pDialog = new ProgressDialog(EventsActivity.this);
			pDialog.setMessage("Please wait...");
			pDialog.setCancelable(false);
			pDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Creating service handler class instance
			WebService sh = new WebService();

			// The search text is read on the background thread at the moment the task runs, not
			// when it was started.
			String query = txtSearchTerms.getText().toString();

			String qury = "";
			try {
				// Form-encodes the text, so "Art, Music & Theater" becomes
				// "Art%2C+Music+%26+Theater" and the & can't split the query string. If encoding
				// fails, qury stays empty and the request carries no keywords.
				qury = URLEncoder.encode(query, "utf-8");
			} catch (UnsupportedEncodingException e1) {

			}

			Bundle params = new Bundle();
			// Analytics gets the raw text, not the encoded form.
			params.putString("event_query", txtSearchTerms.getText().toString());
			mFirebaseAnalytics.logEvent("event_search", params);

			String kids_val = "";
			if (isKids == true) {
				kids_val = "&kids=1";
			} else {
				kids_val = "&kids=0";
			}

			// Making a request to url and getting response
			String finalurl = url + qury + "&featured=" + featured + kids_val;
			Log.e("FinalUrl", finalurl);
			String jsonStr = sh.makeServiceCall(finalurl, 1);

			// A null response leaves found empty and totalResults at 0, so the list is cleared and
			// "No Results" is shown.
			if (jsonStr != null) {
				try {
					jsonResponse = new JSONObject(jsonStr);

					// count drives the loop, not the array length.
					totalResults = jsonResponse.getInt("count");
					// The response must be an object holding an int "count" and a "results" array.
					// If count is larger than the array, getJSONObject throws, the outer catch
					// ends the loop, and the events parsed so far stay in found.
					JSONArray tempevents = jsonResponse.getJSONArray("results");
					for (int i = 0; i < totalResults; i++) {
						JSONObject c = tempevents.getJSONObject(i);

						ObjEvent temp = new ObjEvent();
						// Each field has its own try, so a missing or wrongly typed key leaves
						// just that field at ObjEvent's default and the event is still added.
						try {
							temp.eventName = c.getString(TAG_NAME);
						} catch (Exception ez) {
							Log.e("EROR", "Name");
						}

						try {
							temp.eventDescription = c.getString(TAG_DESCRIPTION);
						} catch (Exception ez) {
							Log.e("EROR", "desc");
						}

						try {
							temp.eventLocation = c.getString(TAG_LOCATION);
						} catch (Exception ez) {
							Log.e("EROR", "location");
						}

						try {
							temp.eventDate = c.getString(TAG_DATE);
						} catch (Exception ez) {
							Log.e("EROR", "date");
						}

						try {
							temp.eventTime = c.getString(TAG_TIME);
						} catch (Exception ez) {
							Log.e("EROR", "date");
						}

						try {
							temp.eventLink = c.getString(TAG_LINK);
						} catch (Exception ez) {
							Log.e("EROR", "Link");
						}

						try {
							temp.eventLibrary = c.getString(TAG_LIBRARY);
						} catch (Exception ez) {
							Log.e("EROR", "Link");
						}

						try {
							// Read as an int; EventDetails hides its register button when this is
							// 0.
							temp.eventSignup = c.getInt(TAG_SIGNUP);
						} catch (Exception ez) {
							Log.e("EROR", "Link");
						}

						found.add(temp);

					}
				} catch (JSONException e) {
					// A failure to read count or results leaves found empty; a failure partway
					// through the loop keeps the earlier events.
					e.printStackTrace();
					Log.e("ERRZ", "ERRZ");
				}

			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onDestroy has closed the progress dialog; a finished screen shows nothing more.
			if (isDestroyed())
				return;
			// Dismiss the progress dialog
			if (pDialog.isShowing())
				pDialog.dismiss();

			// totalResults is reset per request, so a failed request counts as no results.
			if (totalResults == 0) {
				AlertDialog.Builder alert2 = new AlertDialog.Builder(
						EventsActivity.this);
				alert2.setTitle("No Results");
				alert2.setMessage("Your search query returned no results.");
				alert2.setPositiveButton("Close", null);
				alert2.show();
			}

			// Updating parsed JSON data into ListView
			events.clear();
			events.addAll(found);
			arrayAdapter.notifyDataSetChanged();
			lstResults.setAdapter(arrayAdapter);
			arrayAdapter.notifyDataSetChanged();
		}

	}

	public void startSearch(View arg) {

		// An empty box gets an alert here instead of a search; the other triggers still search
		// when the text is empty.
		if (txtSearchTerms.getText().length() < 1) {
			// ALERT !
			AlertDialog.Builder alert = new AlertDialog.Builder(
					EventsActivity.this);
			alert.setTitle("Invalid Search");
			alert.setMessage("You have not entered any event keywords to search for.");
			alert.setPositiveButton("Close", null);
			alert.show();
		} else {

			new GetEvents().execute();
		}

	}

	/**
	 * The switch cases follow the order of list. Entry 0 clears the text, and the others put their
	 * label in as search text. A new list entry needs a matching case, or the old text is searched
	 * again.
	 */
	public void limitType(View arg) {

		Bundle params = new Bundle();
		params.putString("button_name", "Limit Events Type");
		mFirebaseAnalytics.logEvent("user_interaction", params);

		final CharSequence list[] = { "All Events", "Art, Music & Theater",
				"Author Events", "Book Discussions", "Book Sales",
				"Business, Finance & Careers", "Citizenship",
				"Computers & Technology", "Crafts", "Friends Events",
				"Food & Health", "Games & Hobbies", "History",
				"Holidays & Celebrations", "Homework & Tutoring",
				"Languages", "Movies", "Outreach", "Science & Nature",
				"Storytimes & Playtimes" };

		AlertDialog.Builder alert2 = new AlertDialog.Builder(EventsActivity.this);
		alert2.setTitle("Limit by Type:");
		alert2.setItems(list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 0:
					txtSearchTerms.setText("");
					break;
				case 1:
					txtSearchTerms.setText("Art, Music & Theater");
					break;
				case 2:
					txtSearchTerms.setText("Author Events");
					break;

				case 3:
					txtSearchTerms.setText("Book Discussions");
					break;

				case 4:
					txtSearchTerms.setText("Book Sales");
					break;

				case 5:
					txtSearchTerms.setText("Business, Finance & Careers");
					break;

				case 6:
					txtSearchTerms.setText("Citizenship");
					break;

				case 7:
					txtSearchTerms.setText("Computers & Technology");
					break;

				case 8:
					txtSearchTerms.setText("Crafts");
					break;

				case 9:
					txtSearchTerms.setText("Friends Events");
					break;

				case 10:
					txtSearchTerms.setText("Food & Health");
					break;

				case 11:
					txtSearchTerms.setText("Games & Hobbies");
					break;

				case 12:
					txtSearchTerms.setText("History");
					break;

				case 13:
					txtSearchTerms.setText("Holidays & Celebrations");
					break;

				case 14:
					txtSearchTerms.setText("Homework & Tutoring");
					break;

				case 15:
					txtSearchTerms.setText("Languages");
					break;

				case 16:
					txtSearchTerms.setText("Movies");
					break;

				case 17:
					txtSearchTerms.setText("Outreach");
					break;

				case 18:
					txtSearchTerms.setText("Science & Nature");
					break;

				case 19:
					txtSearchTerms.setText("Storytimes & Playtimes");
					break;

				}

				new GetEvents().execute();
			}
		});
		alert2.show();

	}

	/**
	 * Puts a fixed lowercase phrase in the box, which differs from the type list's "Storytimes &
	 * Playtimes" label, and searches with it.
	 */
	public void limitStorytimes(View arg) {

		Bundle params = new Bundle();
		params.putString("button_name", "Limit Events Storytime");
		mFirebaseAnalytics.logEvent("user_interaction", params);
		txtSearchTerms.setText("storytime & playtime");

		new GetEvents().execute();

	}

	/**
	 * Works like limitType: entry 0 clears the text and every other entry searches by that branch
	 * name.
	 */
	public void limitBranch(View arg) {

		Bundle params = new Bundle();
		params.putString("button_name", "Limit Events Branch");
		mFirebaseAnalytics.logEvent("user_interaction", params);

		final CharSequence list[] = { "All branches", "Aurelius",
				"Bookmobile", "Dansville", "Downtown Lansing", "Foster",
				"Haslett", "Holt-Delhi", "Leslie", "Mason", "Okemos",
				"South Lansing", "Stockbridge", "Webberville", "Williamston" };

		AlertDialog.Builder alert2 = new AlertDialog.Builder(EventsActivity.this);
		alert2.setTitle("Limit by Branch:");
		alert2.setItems(list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// which is the index in list, so each case has to match the entry at that
				// position.
				switch (which) {
				case 0:
					txtSearchTerms.setText("");
					break;
				case 1:
					txtSearchTerms.setText("Aurelius");
					break;
				case 2:
					txtSearchTerms.setText("Bookmobile");
					break;

				case 3:
					txtSearchTerms.setText("Dansville");
					break;

				case 4:
					txtSearchTerms.setText("Downtown Lansing");
					break;

				case 5:
					txtSearchTerms.setText("Foster");
					break;

				case 6:
					txtSearchTerms.setText("Haslett");
					break;

				case 7:
					txtSearchTerms.setText("Holt-Delhi");
					break;

				case 8:
					txtSearchTerms.setText("Leslie");
					break;

				case 9:
					txtSearchTerms.setText("Mason");
					break;

				case 10:
					txtSearchTerms.setText("Okemos");
					break;

				case 11:
					txtSearchTerms.setText("South Lansing");
					break;

				case 12:
					txtSearchTerms.setText("Stockbridge");
					break;

				case 13:
					txtSearchTerms.setText("Webberville");
					break;

				case 14:
					txtSearchTerms.setText("Williamston");
					break;
				}

				new GetEvents().execute();
			}
		});
		alert2.show();

	}

}
