/*
 * Runs a catalog search screen. onCreate wires up the list, reads the search_type extra, and uses
 * it to choose the label, the hint, the analytics screen name and the material code strMaterial;
 * for SEARCH_ALL it starts a search at once with the query that was passed in. startSearch checks
 * the typed length and launches GetItems, which shows a progress dialog, fetches JSON for the
 * encoded query plus strMaterial, and builds ObjItem rows in a list of its own. Its onPostExecute
 * then swaps those rows into the shared items list that CatalogAdapter displays, and on a zero
 * count offers to reopen the query in an external catalog. Tapping a row hands that item, as Gson
 * JSON, together with strMaterial to ItemDetailsActivity.
 */
package com.pritetor.cadlmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCollectionActivity extends BaseActivity {
	
	EditText txtSearchTerms;
	Button btnSearch;
	LinearLayout layoutBG;
	ListView lstResults;
	TextView txtSearchLabel;
	/**
	 * Displays the items list it was given in onCreate, so the list view updates by changing items
	 * and then calling notifyDataSetChanged.
	 */
	CatalogAdapter arrayAdapter;
	
	/**
	 * Shared by every GetItems run: each onPreExecute replaces it, and onPostExecute and onDestroy
	 * dismiss whichever one is current.
	 */
	private ProgressDialog pDialog;
	
	
	private static String url = "https://appserver.example/app/v1/search/?query=";
	
	/**
	 * Set from the response's count field; it bounds the parse loop and decides whether the No
	 * Results dialog appears.
	 */
	int totalResults = 0;
	
	ArrayList<ObjItem> items = null;
	JSONObject jsonResponse = null;
	
	/**
	 * Stays SEARCH_ALL when the activity is started without extras.
	 */
	private SearchType searchType = SearchType.SEARCH_ALL;
	
	/**
	 * Sent as the m query parameter and passed on to ItemDetailsActivity; it is empty for
	 * SEARCH_ALL.
	 */
	private String strMaterial = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchcollection);
		
		txtSearchTerms = (EditText) findViewById(R.id.txtSearchTerms);
		txtSearchLabel = (TextView) findViewById(R.id.txtSearchType);
		
		lstResults = (ListView) findViewById(R.id.listView);
		
		items = new ArrayList<ObjItem>();
		arrayAdapter = new CatalogAdapter(SearchCollectionActivity.this, R.layout.cell_item, items);
		
		lstResults.setAdapter(arrayAdapter);
		
		txtSearchTerms.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// Listen to tap on individual cell (refer to ItemDetailsActivity.java)
		lstResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {

				// Position i indexes items directly because the adapter was built on this same
				// list.
				ObjItem selectedItem = items.get(i);
				
				Intent itemDetailIntent = new Intent(getApplicationContext(), ItemDetailsActivity.class);
				itemDetailIntent.putExtra("item", new Gson().toJson(selectedItem));
				itemDetailIntent.putExtra("strMaterial", strMaterial);
				startActivity(itemDetailIntent);
			}
		});
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// valueOf throws if search_type is missing or is not exactly a constant name, so any
			// caller that adds extras must supply it.
			searchType = SearchType.valueOf(extras.getString("search_type"));
			if(searchType == SearchType.SEARCH_ALL){
				txtSearchTerms.setText(extras.getString("search_query"));
				// Only SEARCH_ALL searches immediately; the other types wait until the user types
				// and presses Done.
				new GetItems().execute();
			}
		}
		
		// Each branch sets the material code, the prompt text and the analytics screen name
		// together, and onResume later reads the hint back as the Firebase screen name.
		if(searchType == SearchType.SEARCH_ALL){
			strMaterial = "";
			txtSearchLabel.setText("Find Everything");
			txtSearchTerms.setHint("Enter title, author, and/or keywords");
			gaTracker.setScreenName("Find Everything");
		} 
		else if(searchType == SearchType.SEARCH_BOOKS){
			strMaterial = "a";
			txtSearchTerms.setHint("Enter title, author, and/or keywords");
			txtSearchLabel.setText("Find Books");
			gaTracker.setScreenName("Find Books");
		} 
		else if(searchType == SearchType.SEARCH_MUSIC){
			strMaterial = "j";
			txtSearchTerms.setHint("Enter title, performer, and/or keywords");
			txtSearchLabel.setText("Find Music");
			gaTracker.setScreenName("Find Music");
		} 
		else if(searchType == SearchType.SEARCH_MAGAZINES){
			strMaterial = "n";
			txtSearchTerms.setHint("Enter  words in title or subject");
			txtSearchLabel.setText("Find Magazines");
			gaTracker.setScreenName("Find Magazines");
		} 
		else if(searchType == SearchType.SEARCH_AUDIOBOOKS){
			strMaterial = "z";
			txtSearchTerms.setHint("Enter title, author, and/or keywords");
			txtSearchLabel.setText("Find Audiobooks");
			gaTracker.setScreenName("Find Audiobooks");
		} 
		else if(searchType == SearchType.SEARCH_MOVIES){
			strMaterial = "u";
			txtSearchTerms.setHint("Enter title, actor, and/or keywords");
			txtSearchLabel.setText("Find Movies & TV");
			gaTracker.setScreenName("Find Movies & TV");
		} 
		
		txtSearchTerms.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.e("PRESSED", "PRESSED");
				// false is returned in both cases, so the event is not consumed and the
				// framework's default handling of the action still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE){
					startSearch(null);
					return false;
				}
				return false;
				}
		});
		
		gaTracker.send(new HitBuilders.AppViewBuilder().build());

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The hint chosen in onCreate serves as both screen name and screen class, e.g. "Enter
		// title, actor, and/or keywords" for SEARCH_MOVIES.
		mFirebaseAnalytics.setCurrentScreen(this, txtSearchTerms.getHint()
				.toString(), txtSearchTerms.getHint()
				.toString());
	}

	@Override
	protected void onDestroy() {
		// Closes a running search's dialog together with the window; onPostExecute then returns
		// early through its isDestroyed check.
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
		super.onDestroy();
	}
	
	public void startSearch(View v){
		// The length counts every character, spaces included: an empty field gets the first
		// message, one character gets the second, and two spaces pass.
		if(txtSearchTerms.getText().length() < 1){
			AlertDialog.Builder builder = new AlertDialog.Builder(SearchCollectionActivity.this);
			builder.setTitle("Invalid Search Terms");
			builder.setMessage("You have not entered any terms to search for.");
			builder.setPositiveButton("Close", null);
			builder.show();
			return;
		}
		if(txtSearchTerms.getText().length() < 2){
			AlertDialog.Builder builder = new AlertDialog.Builder(SearchCollectionActivity.this);
			builder.setTitle("Invalid Search Terms");
			builder.setMessage("You must enter at least 2 characters.");
			builder.setPositiveButton("Close", null);
			builder.show();
			return;
		}
		// A fresh GetItems is needed each time because an AsyncTask instance can be executed only
		// once.
		new GetItems().execute();
	}
	
	/** 
	  * Async task class to get json by making HTTP call and 
	  * create ArrayList of ObjItem objects
	  * 
	  * */
	private class GetItems extends AsyncTask<Void, Void, Void> {
	    // Filled in the background; items, which the adapter shows, takes it over in onPostExecute.
	    ArrayList<ObjItem> found = new ArrayList<ObjItem>();
	 
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Reset first, so a null response, or a failure before count is read, ends at zero and
	        // shows the No Results dialog.
	        totalResults = 0;
	         
	        pDialog = new ProgressDialog(SearchCollectionActivity.this);
	        pDialog.setMessage("Searching...");
	        // Not cancelable, so the screen stays blocked until onPostExecute or onDestroy
	        // dismisses the dialog.
	        pDialog.setCancelable(false);
	        pDialog.show();
	 
	    }
	 
	    @Override
	    protected Void doInBackground(Void... arg0) {
	    	
	    	Log.e("URL", url + txtSearchTerms.getText().toString() + "&m=" + strMaterial);
	    	
	        WebService sh = new WebService();
 
	        String queryString = txtSearchTerms.getText().toString();
	        try {
				// Encoding turns, for example, "jazz piano" into "jazz+piano"; if encoding fails,
				// the query is sent empty.
				queryString = URLEncoder.encode(queryString, "utf-8");
			} catch (UnsupportedEncodingException e) {
				queryString = "";
			}
	        
	        Bundle params = new Bundle();
	        params.putString("search_type", searchType.toString());
	        params.putString("search_query", txtSearchTerms.getText().toString());
	        // The analytics event records the raw, unencoded text.
	        mFirebaseAnalytics.logEvent("catalog_search", params);
	        
	        // Making a request to url and getting response
	        String jsonStr = sh.makeServiceCall(url + queryString + "&m=" + strMaterial, 1);
	        
	        Log.d("Response: ", "> " + jsonStr);
	 
	        if (jsonStr != null) {
	            try {
	                
	            	jsonResponse = new JSONObject(jsonStr);
	                
	            	// The loop runs to count rather than to the array length; if count is larger,
	            	// getJSONObject throws and the catch keeps the rows already parsed.
	            	totalResults = jsonResponse.getInt("count");
	            	
	                JSONArray jArr = jsonResponse.getJSONArray("results");
	 
	                // looping through all results
	                for (int i = 0; i < totalResults; i++) {
	                    JSONObject c = jArr.getJSONObject(i);
	                    
	                    ObjItem tmpItem = new ObjItem();
	                    // Every field is read with a throwing getter, so a record missing any key
	                    // ends parsing at that record.
	                    tmpItem.title = c.getString("title");
	                    tmpItem.coverImage = c.getString("coverimage");
	                    tmpItem.link = c.getString("link");
	                    tmpItem.material = c.getString("material");
	                    tmpItem.uid = c.getString("bnumber");
	                    tmpItem.author = c.getString("author");
	                    tmpItem.isDigital = c.getBoolean("isDigital");
	                    tmpItem.isRequestable = c.getBoolean("isRequestable");
	                    
	                    // Re-decode the title bytes as UTF-8
	                    try {
							// Treats each char of the title as a Latin-1 byte and decodes those
							// bytes as UTF-8, so a title received as "CafÃ©" becomes "Café".
							tmpItem.title = new String(tmpItem.title.getBytes("ISO-8859-1"),"UTF-8");
						} catch (UnsupportedEncodingException e) {
							tmpItem.title = c.getString("title");
						}

	                    Log.e("T", jsonStr);
	                     
	                    // adding new item to ArrayList
	                    found.add(tmpItem);
	                }
	            }  catch (JSONException e) {
	                // Either failure leaves found holding the rows built before it, and
	                // totalResults keeps whatever value was already set.
	                e.printStackTrace();
	               
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	           
	        } else {
	            // With no response, found stays empty and totalResults stays zero.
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
	        
	        // The dialog does not stop the list from being replaced below, so a zero count also
	        // clears the earlier results.
	        if(totalResults == 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(SearchCollectionActivity.this);
				builder.setTitle("No Results");
				builder.setMessage("Your search query returned no results. Would you like to expand you search to MelCat (other Michigan libraries)?");
				builder.setPositiveButton("Expand Search", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						
						String queryString = txtSearchTerms.getText().toString();
				        
				        try {
							queryString = URLEncoder.encode(queryString, "utf-8");
						} catch (UnsupportedEncodingException e) {
							queryString = "";
						}
				        
						// The encoded query is placed into the external catalog's search path and
						// opened by whichever app handles the link.
						String externalURL = "http://search.mel.org/iii/encore/plus/C__S" + queryString + "__Orightresult__U__X0?lang=eng&suite=mobile";
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(externalURL));
						startActivity(i);
					}
				});
				builder.setNegativeButton("Close", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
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
	 * Constant names must match the search_type strings that callers pass, because onCreate
	 * resolves them with valueOf.
	 */
	public enum SearchType {SEARCH_ALL, SEARCH_MOVIES, SEARCH_BOOKS, SEARCH_MAGAZINES, SEARCH_AUDIOBOOKS, SEARCH_MUSIC}
}
