/*
 * Shows lists of new and on-order library items fetched from the library web service, using the
 * kids layout when the launching intent carries isKids. Each of the four button handlers logs a
 * Firebase event and opens a four-choice picker. The choice sets the label and the shared
 * strMaterial code, then starts an AsyncTask whose URL ends in that code. The task resets
 * totalResults and shows a progress dialog on the UI thread, parses the JSON into its own list in
 * the background, and then swaps that list into items, which the adapter shares, and refreshes the
 * ListView. Tapping a row sends its ObjItem, as Gson JSON, to ItemDetailsActivity.
 */
package com.pritetor.cadlmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The New & On Order Items Activity, which allows the user to view new
 * and on order items.
 **/

public class NewOnOrderActivity extends BaseActivity {

    /**
     * The search URL of the library API, ending in the query parameter.
     */
    private static String url = "https://appserver01.libraryapp.example/mobile/v1/search/?query=";
    
    // The UI elements shown to the user
    LinearLayout layoutBG;
    EditText txtSearchTerms;
    ListView lstResults;
    Button btnSearch;
    TextView txtSearchLabel;

    // The Adapter which will populate the ListView
    NewOnOrderAdapter arrayAdapter;
    
    // The parsed JSON response of the last request
    JSONObject jsonResponse;
    /**
     * Written by the background task from the response's count field and read in onPostExecute to
     * decide on the No Results alert; it stays zero when the request fails or the parse throws
     * before count is read.
     */
    int totalResults = 0;
    
    // The types of new items a user can search
    public enum NewItemType {
	NEW_BOOKS, NEW_DVDS, NEW_MUSIC_CDS, NEW_BOOKS_ON_CD,
		NEW_KIDS_FAMILY_DVD, NEW_KIDS_DVD, NEW_KIDS_FICTION, NEW_KIDS_PICTURE_BOOK 
    }
    /**
     * Set by the New Items pickers together with strMaterial; the request URL itself is built from
     * strMaterial alone.
     */
    private NewItemType newItemType;
    
    // The types of on order items a user search for
    public enum OnOrderItemType {
	ORDER_BOOKS, ORDER_DVDS, ORDER_BLU_RAYS, ORDER_MUSIC_CDS,
		ORDER_FAMILY_DVDS, ORDER_KIDS_DVDS,
		ORDER_KIDS_FICTION, ORDER_KIDS_PICTURE_BOOKS
    }
    
    /**
     * Set by the On Order pickers together with strMaterial; as with newItemType, only strMaterial
     * reaches the request.
     */
    private OnOrderItemType onOrderItemType;
    
    // The ArrayList that holds the parsed search results
    ArrayList<ObjItem> items = null;
    
    /**
     * Each task's onPreExecute replaces this, and it is kept as a field so onDestroy and
     * onPostExecute can dismiss whichever dialog is current.
     */
    private ProgressDialog pDialog;
    /**
     * Material code appended as the m parameter of the request URL; a picker's click handler sets
     * it before starting the task that reads it in doInBackground.
     */
    private String strMaterial = "";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	    
	  Bundle extras = getIntent().getExtras();
	  // The null check covers an intent with no extras at all; a missing isKids key also reads as
	  // false, giving the standard layout.
	  boolean isKids = extras != null && extras.getBoolean("isKids");
	  if (isKids) {
		  setContentView(R.layout.activity_newonorderkids);
	  } else {
		  setContentView(R.layout.activity_newonorder);
	  }
	  
	  // Initialize the UI elements
	  txtSearchTerms = (EditText) findViewById(R.id.txtSearchTerms);
	  txtSearchLabel = (TextView) findViewById(R.id.txtSearchType);
	  
	  lstResults = (ListView) findViewById(R.id.listView);
	  
      // Initialize the ArrayList so it can be populated later
	  items = new ArrayList<ObjItem>();
	  // ArrayAdapter keeps this same list object, so the tasks clear and refill items in place
	  // rather than assigning a new list, and both the adapter and the click handler see the
	  // change.
	  arrayAdapter = new NewOnOrderAdapter(this, R.layout.cell_newonorder, items);
	  lstResults.setAdapter(arrayAdapter);

	  lstResults.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    @Override
		    public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id)
		    {	
		    	// position indexes items directly, which lines up with the adapter's rows because
		    	// both use the one shared ArrayList.
		    	ObjItem item = items.get(position);
		    	// Create new activity
		    	Intent itemDetail = new Intent(getApplicationContext(), ItemDetailsActivity.class);
		    	// The item travels as a JSON string under the key item, so ObjItem's public field
		    	// names define the format of this extra.
		    	itemDetail.putExtra("item", new Gson().toJson(item));
				startActivity(itemDetail);
		     }
      	});
	  
	  // Sends one analytics screen view per creation; onResume separately reports the screen to
	  // Firebase each time the activity returns to the foreground.
	  gaTracker.setScreenName("New & On Order Items");
	  gaTracker.send(new HitBuilders.AppViewBuilder().build());
    }
	
    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, "New & On Order Items", "New & On Order Items Screen");
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog if a task is still loading when the activity goes away; the tasks'
        // onPostExecute then returns early because isDestroyed is true.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroy();
    }
	
	// This method is called when the user clicks on the On Order Items button.
	public void OnOrderItems(View view) {
		//Firebase Event logging
		Bundle params = new Bundle();
		// All four handlers log the same user_interaction event and are told apart only by
		// button_name.
		params.putString("button_name", "On Order Items");
		mFirebaseAnalytics.logEvent("user_interaction", params);
		
	    // Create the type selector dialog.
		AlertDialog.Builder typePicker = new AlertDialog.Builder(this);
		typePicker.setTitle("On Order Items");
		// Order matters: the switch maps each index to a material code, from 0 Books to 3 Music
		// CDs, so reordering this array means reordering the cases too.
		CharSequence[] options ={"Books", "DVDs", "Blu-Rays", "Music CDs"};
		typePicker.setItems(options, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		       // Each case sets the enum, the label text and strMaterial together; only
		       // strMaterial affects the request.
		       switch(which) {
		           case 0:
		               onOrderItemType = OnOrderItemType.ORDER_BOOKS;
		               txtSearchLabel.setText("On Order Books");
		               strMaterial = "book";
		               break;
		           case 1:
		               onOrderItemType = OnOrderItemType.ORDER_DVDS;
		               txtSearchLabel.setText("On Order DVDs");
		               strMaterial = "dvd";
		               break;
		           case 2:
		               onOrderItemType = OnOrderItemType.ORDER_BLU_RAYS;
		               txtSearchLabel.setText("On Order Blu-Ray");
		               strMaterial = "bluray";
		               break;
		           case 3:
		               onOrderItemType = OnOrderItemType.ORDER_MUSIC_CDS;
		               txtSearchLabel.setText("On Order Music CDs");
		               strMaterial = "music";
		               break;
		       }
		       
		       // A fresh task each time, because an AsyncTask instance can execute only once; it
		       // starts after the switch so doInBackground reads the code just chosen.
		       new GetOnOrderItems().execute();
		    }
		});
		AlertDialog theDialog = typePicker.create();
		theDialog.show();
	}	
	
	public void KidsOnOrderItems(View view) {
		//Firebase Event logging
		Bundle params = new Bundle();
		params.putString("button_name", "Kids On Order Items");
		mFirebaseAnalytics.logEvent("user_interaction", params);
		
	    // Create the type selector dialog.
		AlertDialog.Builder typePicker = new AlertDialog.Builder(this);
		typePicker.setTitle("On Order Items");
		// Same index-to-case coupling as OnOrderItems: index 0 maps to kidsbluray through index 3
		// to kidspicturebooks.
		CharSequence[] options ={"Kids & Family Blu-Rays", "Kids & Family DVDs", "Kids Fiction", "Kids Picture Books"};
		typePicker.setItems(options, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		       switch(which) {
		           case 0:
		               onOrderItemType = OnOrderItemType.ORDER_FAMILY_DVDS;
		               txtSearchLabel.setText("Kids & Family Blu-Rays");
		               strMaterial = "kidsbluray";
		               break;
		           case 1:
		               onOrderItemType = OnOrderItemType.ORDER_KIDS_DVDS;
		               txtSearchLabel.setText("Kids & Family DVDs");
		               strMaterial = "kidsdvds";
		               break;
		           case 2:
		               onOrderItemType = OnOrderItemType.ORDER_KIDS_FICTION;
		               txtSearchLabel.setText("Kids Fiction");
		               strMaterial = "kidsfiction";
		               break;
		           case 3:
		               onOrderItemType = OnOrderItemType.ORDER_KIDS_PICTURE_BOOKS;
		               txtSearchLabel.setText("Kids Picture Books");
		               strMaterial = "kidspicturebooks";
		               break;
		       }
		       
		       // Goes to the same onorder endpoint as the adult picker; only the material code
		       // differs.
		       new GetOnOrderItems().execute();
		    }
		});
		AlertDialog theDialog = typePicker.create();
		theDialog.show();
	}	
	
	public void NewItems(View view) {
		//Firebase Event logging
		Bundle params = new Bundle();
		params.putString("button_name", "New Items");
		mFirebaseAnalytics.logEvent("user_interaction", params);
		
	    // Create the type selector dialog.
		AlertDialog.Builder typePicker = new AlertDialog.Builder(this);
		typePicker.setTitle("New Items");
		// Same coupling again; index 3 here maps to the bocd code.
		CharSequence[] options ={"Books", "DVDs", "Music CDs", "Books on CD"};
		typePicker.setItems(options, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		       switch(which) {
		           case 0:
		               newItemType = NewItemType.NEW_BOOKS;
		               txtSearchLabel.setText("New Books");
		               strMaterial = "book";
		               break;
		           case 1:
		               newItemType = NewItemType.NEW_DVDS;
		               txtSearchLabel.setText("New DVDs");
		               strMaterial = "dvd";
		               break;
		           case 2:
		               newItemType = NewItemType.NEW_MUSIC_CDS;
		               txtSearchLabel.setText("New Music CDs");
		               strMaterial = "music";
		               break;
		           case 3:
		               newItemType = NewItemType.NEW_BOOKS_ON_CD;
		               txtSearchLabel.setText("New Books on CD");
		               strMaterial = "bocd";
		               break;
		       }
		       
		      // Uses the new endpoint instead of onorder, with otherwise the same flow.
		      new GetNewItems().execute();
		    }
		});
		AlertDialog theDialog = typePicker.create();
		theDialog.show();
	}	
	
	public void KidsNewItems(View view) {
		//Firebase Event logging
		Bundle params = new Bundle();
		params.putString("button_name", "Kids New Items");
		mFirebaseAnalytics.logEvent("user_interaction", params);
		
	    // Create the type selector dialog.
		AlertDialog.Builder typePicker = new AlertDialog.Builder(this);
		typePicker.setTitle("New Items");
		// Four kids choices mapped by index, from familydvds at 0 to kidspicturebooks at 3.
		CharSequence[] options ={"Family DVDs", "Kids DVDs", "Kids Fiction", "Kids Picture Books"};
		typePicker.setItems(options, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		       switch(which) {
		           case 0:
		               newItemType = NewItemType.NEW_KIDS_FAMILY_DVD;
		               txtSearchLabel.setText("Family DVDs");
		               strMaterial = "familydvds";
		               break;
		           case 1:
		               newItemType = NewItemType.NEW_KIDS_DVD;
		               txtSearchLabel.setText("Kids DVDs");
		               strMaterial = "kidsdvds";
		               break;
		           case 2:
		               newItemType = NewItemType.NEW_KIDS_FICTION;
		               txtSearchLabel.setText("Kids Fiction");
		               strMaterial = "kidsfiction";
		               break;
		           case 3:
		               newItemType = NewItemType.NEW_KIDS_PICTURE_BOOK;
		               txtSearchLabel.setText("Kids Picture Books");
		               strMaterial = "kidspicturebooks";
		               break;
		       }
		       
		      // Starts the new-items task with the kids material code just stored.
		      new GetNewItems().execute();
		    }
		});
		AlertDialog theDialog = typePicker.create();
		theDialog.show();
	}
	
	/**
	 * Runs one on-order request in three steps: onPreExecute and onPostExecute run on the UI
	 * thread and doInBackground on a worker thread. The background step fills only found and the
	 * totalResults and jsonResponse fields, and the visible list changes only after it finishes.
	 */
	private class GetOnOrderItems extends AsyncTask<Void, Void, Void> {
	    // Filled in the background; items, which the adapter shows, takes it over in onPostExecute.
	    ArrayList<ObjItem> found = new ArrayList<ObjItem>();
	     
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Reset on the UI thread before each fetch, because the field is reused across
	        // searches and the previous count would otherwise carry over.
	        totalResults = 0;
	        // Showing progress dialog
	        pDialog = new ProgressDialog(NewOnOrderActivity.this);
	        pDialog.setMessage("Loading...");
	        // Not cancelable, so a back press does not close it; it stays until onPostExecute or
	        // onDestroy dismisses it.
	        pDialog.setCancelable(false);
	        pDialog.show();
	 
	    }
	 
	    @Override
	    protected Void doInBackground(Void... arg0) {
	        // Creating service handler class instance
	        WebService sh = new WebService();
	 
	        // Making a request to url and getting response
	        String url = "https://appserver01.libraryapp.example/mobile/v1/onorder/?m=" + strMaterial;
	        // A null result goes to the else branch below, which leaves found empty and
	        // totalResults at zero.
	        String jsonStr = sh.makeServiceCall(url, 1);
	        
	        // A failed parse leaves only the results added before the failure.
	        Log.d("Response: ", "> " + jsonStr);
	 
	        if (jsonStr != null) {
	            try {
					// Non-JSON text throws here, so nothing is added and the No Results alert
					// follows.
					JSONObject jsonObj = new JSONObject(jsonStr);
					
					jsonResponse = jsonObj;
					// totalResults was reset in onPreExecute, so a null response counts as none.
					totalResults = jsonResponse.getInt("count");
					
					JSONArray itemsArray = jsonResponse.getJSONArray("results");
					
					// The bound is the server's count, not itemsArray.length(): with count 3 and a
					// results array of 2, index 2 throws, the catch runs, and found keeps 2 items
					// while totalResults stays 3.
					for (int i = 0; i < totalResults; i++) {
						JSONObject itemObj = itemsArray.getJSONObject(i);
						ObjItem singleItem = new ObjItem();
						
						// Parse the resulting items to properties of an ObjItem
						singleItem.title = itemObj.getString("title");
						singleItem.coverImage = itemObj.getString("coverimage");
						singleItem.uid = itemObj.getString("id");
						singleItem.details = itemObj.getString("description");
						// These two flags are fixed for every result; the response is not read for
						// them.
						singleItem.isDigital = false;
						singleItem.isRequestable = true;
						
						Log.e("T", jsonStr);
						found.add(singleItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch(Exception ex) {
					ex.printStackTrace();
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
	        
	        // Shown only when totalResults is zero; after a partial parse the count is nonzero, so
	        // the alert is skipped and the items parsed so far are listed.
	        if (totalResults == 0) {
				// no results
				AlertDialog.Builder builder = new AlertDialog.Builder(NewOnOrderActivity.this);
				builder.setTitle("No Results");
				builder.setMessage("Your search query returned no results.");
				builder.setPositiveButton("Close", null);
				builder.show();
			}
	        
	        // Refilling in place keeps the list object held by both the adapter and the row-click
	        // handler; an empty found clears the previous results.
	        items.clear();
	        items.addAll(found);
	        arrayAdapter.notifyDataSetChanged();
	        lstResults.setAdapter(arrayAdapter);
	        arrayAdapter.notifyDataSetChanged();
	    }
	 
	}

	/**
	 * Same three-step flow as GetOnOrderItems, differing only in the new endpoint; a change to
	 * parsing or result handling has to be made in both classes.
	 */
	private class GetNewItems extends AsyncTask<Void, Void, Void> {
	    // Filled in the background; items, which the adapter shows, takes it over in onPostExecute.
	    ArrayList<ObjItem> found = new ArrayList<ObjItem>();
	     
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Reset before the fetch for the same reason as in the on-order task.
	        totalResults = 0;
	        // Showing progress dialog
	        pDialog = new ProgressDialog(NewOnOrderActivity.this);
	        pDialog.setMessage("Loading...");
	        pDialog.setCancelable(false);
	        pDialog.show();
	 
	    }
	 
	    @Override
	    protected Void doInBackground(Void... arg0) {
	        // Creating service handler class instance
	        WebService sh = new WebService();
	 
	        // Making a request to url and getting response
	        String url = "https://appserver01.libraryapp.example/mobile/v1/new/?m=" + strMaterial;
	        String jsonStr = sh.makeServiceCall(url, 1);
	        
	        Log.d("Response: ", "> " + jsonStr);
	 
	        if (jsonStr != null) {
	            try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					
					jsonResponse = jsonObj;
					// A missing count key throws here, leaving totalResults at zero and found
					// empty.
					totalResults = jsonResponse.getInt("count");
					
					JSONArray itemsArray = jsonResponse.getJSONArray("results");
					
					// Same count-driven bound as the on-order task: a count larger than the
					// results array stops parsing at the first missing index.
					for (int i = 0; i < totalResults; i++) {
						JSONObject itemObj = itemsArray.getJSONObject(i);
						ObjItem singleItem = new ObjItem();
						
						// Parse the resulting items to properties of an ObjItem
						singleItem.title = itemObj.getString("title");
						singleItem.coverImage = itemObj.getString("coverimage");
						singleItem.uid = itemObj.getString("id");
						singleItem.details = itemObj.getString("description");
						singleItem.isDigital = false;
						singleItem.isRequestable = true;
						
						Log.e("T", jsonStr);
						found.add(singleItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch(Exception ex) {
					ex.printStackTrace();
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
	        
	        // Shown only when count was zero or never read.
	        if (totalResults == 0) {
				// no results
				AlertDialog.Builder builder = new AlertDialog.Builder(NewOnOrderActivity.this);
				builder.setTitle("No Results");
				builder.setMessage("Your search query returned no results.");
				builder.setPositiveButton("Close", null);
				builder.show();
			}
	        
	        // Replaces the previous results in the shared list before the adapter is notified.
	        items.clear();
	        items.addAll(found);
	        arrayAdapter.notifyDataSetChanged();
	        lstResults.setAdapter(arrayAdapter);
	        arrayAdapter.notifyDataSetChanged();
	    }
	 
	}

}
