/*
 * Runs a search screen for a second collection. onCreate wires up the list and the Done key,
 * startSearch checks the typed length, and GetItems fetches JSON for the encoded query. GetItems
 * turns each record, with its nested availability object, into an ObjOverdriveItem, then swaps
 * those rows into the items list that OverdriveAdapter displays. Tapping a row opens that row's
 * link with ACTION_VIEW. Nothing is searched automatically on start, and the search_type extra
 * does not change the request.
 */
package com.pritetor.cadlmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchOverdriveActivity extends BaseActivity {
	
	/**
	 * Declared as a TextView, which still provides the getText and editor-action listener used
	 * here.
	 */
	TextView txtSearchTerms;
	Button btnSearch;
	LinearLayout layoutBG;
	ListView lstResults;
	TextView txtSearchLabel;
	OverdriveAdapter arrayAdapter;
	
	private ProgressDialog pDialog;
	
	
	private static String url = "https://appserver.example/app/v1/overdrive/?query=";
	
	/**
	 * Holds the response count; it bounds the parse loop and triggers the No Results dialog when
	 * it is zero.
	 */
	int totalResults = 0;
	
	ArrayList<ObjOverdriveItem> items = null;
	JSONObject jsonResponse = null;
	
	/**
	 * Stays null when the activity starts without extras.
	 */
	private SearchType searchType;
	
	/**
	 * Appended as the m parameter of every request.
	 */
	private String strMaterial = "";
	private String strCollection = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchoverdrive);
		
		txtSearchTerms = (TextView) findViewById(R.id.txtSearchTerms);
		
		lstResults = (ListView) findViewById(R.id.listView);
		
		items = new ArrayList<ObjOverdriveItem>();
		arrayAdapter = new OverdriveAdapter(SearchOverdriveActivity.this, R.layout.cell_overdrive, items);
		
		lstResults.setAdapter(arrayAdapter);
		
		// Listen to tap on individual cell and open the item link
		lstResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {

				ObjOverdriveItem selectedItem = items.get(i);
				// The link string is opened as given, by whichever app handles that URI.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedItem.link));
				startActivity(browserIntent);

			}
		});
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// valueOf throws if search_type is absent or is not an exact constant name, so callers
			// that add extras must set it.
			searchType = SearchType.valueOf(extras.getString("search_type"));
		}
		
		txtSearchTerms.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txtSearchTerms.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.e("PRESSED", "PRESSED");
				// false is returned either way, so the framework still applies its default
				// handling of Done after the search starts.
				if (actionId == EditorInfo.IME_ACTION_DONE){
					startSearch(null);
					return false;
				}
				return false;
				}
		});
		gaTracker.setScreenName("Overdrive Search");
		gaTracker.send(new HitBuilders.AppViewBuilder().build());

	}

	@Override
	protected void onResume() {
		super.onResume();
		mFirebaseAnalytics.setCurrentScreen(this, "Overdrive Search",
				"Overdrive Search Screen");
	}

	@Override
	protected void onDestroy() {
		// Closes a running search's dialog together with the window; onPostExecute then returns
		// early through isDestroyed.
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
		super.onDestroy();
	}
	
	public void startSearch(View v){
		
		// Spaces count toward the length: empty text gets the first message, and a single
		// character gets the second.
		if(txtSearchTerms.getText().length() < 1){
			AlertDialog.Builder builder = new AlertDialog.Builder(SearchOverdriveActivity.this);
			builder.setTitle("Invalid Search Terms");
			builder.setMessage("You have not entered any terms to search for.");
			builder.setPositiveButton("Close", null);
			builder.show();
			return;
		}
		if(txtSearchTerms.getText().length() < 2){
			AlertDialog.Builder builder = new AlertDialog.Builder(SearchOverdriveActivity.this);
			builder.setTitle("Invalid Search Terms");
			builder.setMessage("You must enter at least 2 characters.");
			builder.setPositiveButton("Close", null);
			builder.show();
			return;
		}
		// Each search needs a new task because an AsyncTask instance runs only once.
		new GetItems().execute();
	}
	
	/** 
	  * Async task class to get json by making HTTP call and 
	  * create ArrayList of ObjOverdriveItem objects
	  * 
	  * */
	private class GetItems extends AsyncTask<Void, Void, Void> {
	    // Filled in the background; items, which the adapter shows, takes it over in onPostExecute.
	    ArrayList<ObjOverdriveItem> found = new ArrayList<ObjOverdriveItem>();
	 
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Cleared so that a null response or an early parse failure ends at zero and shows No
	        // Results.
	        totalResults = 0;
	         
	        pDialog = new ProgressDialog(SearchOverdriveActivity.this);
	        pDialog.setMessage("Searching...");
	        pDialog.setCancelable(false);
	        pDialog.show();
	 
	    }
	 
	    @Override
	    protected Void doInBackground(Void... arg0) {
	        WebService sh = new WebService();
	        
	        String queryString = txtSearchTerms.getText().toString();
	        try {
				// Encodes, for example, "sci fi" as "sci+fi"; if encoding fails, the query goes
				// out empty.
				queryString = URLEncoder.encode(queryString, "utf-8");
			} catch (UnsupportedEncodingException e) {
				queryString = "";
			}
	 
	        // Making a request to url and getting response
	        String jsonStr = sh.makeServiceCall(url + queryString + "&m=" + strMaterial, 1);
	        
	        Log.d("Response: ", "> " + jsonStr);
	 
	        if (jsonStr != null) {
	            try {
	                
	            	jsonResponse = new JSONObject(jsonStr);
	            	
	            	// The loop trusts count over the array length; if count is larger,
	            	// getJSONObject throws and the rows parsed so far are kept.
	            	totalResults = jsonResponse.getInt("count");
	            	
	                JSONArray jArr = jsonResponse.getJSONArray("results");
	 
	                // looping through all results
	                for (int i = 0; i < totalResults; i++) {
	                    JSONObject c = jArr.getJSONObject(i);
	                    
	                    ObjOverdriveItem tmpItem = new ObjOverdriveItem();
	                    tmpItem.title = c.getString("title");
	                    tmpItem.coverImage = c.getString("coverImage");
	                    tmpItem.mediaType = c.getString("mediaType");
	                    tmpItem.link = c.getString("link");
	                    
	                    // Availability is a nested object; a missing or mistyped field in it
	                    // throws just like a top-level one and ends the loop at that record.
	                    JSONObject availability = c.getJSONObject("availability");
	                    tmpItem.isAvailable = availability.getBoolean("available");
	                    tmpItem.copiesAvailable = availability.getString("copies");
	                    
	                    Log.e("T", jsonStr);
	                    
	                    // adding new item to ArrayList
	                    found.add(tmpItem);
	                }
	                
	            }  catch (JSONException e) {
	                // Only JSONException is caught here, and found keeps the rows built before the
	                // failure.
	                e.printStackTrace();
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
	        
	        // The list is still replaced afterwards, so a zero count also clears the earlier
	        // results.
	        if(totalResults == 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(SearchOverdriveActivity.this);
				builder.setTitle("No Results");
				builder.setMessage("Your search query returned no results.");
				builder.setPositiveButton("Close", null);
				builder.show();

	        }
	        
	        // Replaced only now, so the previous results stay listed while the request runs.
	        items.clear();
	        items.addAll(found);
	        arrayAdapter.notifyDataSetChanged();
	        
	        lstResults.setAdapter(arrayAdapter);
	        arrayAdapter.notifyDataSetChanged();
	    }
	}
	
	/**
	 * Constant names must match the search_type strings that callers send.
	 */
	public enum SearchType {SEARCH_ALL, SEARCH_BOOKS, SEARCH_MUSIC, SEARCH_EBOOKS, SEARCH_MOVIES, SEARCH_AUDIOBOOKS}
}
