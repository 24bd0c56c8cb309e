/*
 * Lists the staff picks for one material type fetched from a web service and opens the details
 * screen for a tapped pick. onCreate reads the StaffPickType name from the intent, maps it to a
 * material code and label, then starts GetItems. GetItems shows a blocking progress dialog,
 * fetches and parses the JSON on a background thread into its own list, then on the UI thread
 * copies that list into items, the list the StaffPickAdapter shows, or reports that nothing came
 * back. Row taps read from the same items list, so positions match the rows on screen.
 */
package com.pritetor.cadlmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffPicksActivity extends BaseActivity {
    /**
     * The material code chosen in onCreate is appended to this base address; for example,
     * STAFF_MUSIC requests it with material=2.
     */
    private static String url = "https://appserver.example/catalogmobile/v1/staffpicks/?material=";
    public enum StaffPickType {
        STAFF_BOOKS,
        STAFF_MOVIES,
        STAFF_MUSIC,
        STAFF_AUDIOBOOKS,
        STAFF_EBOOKS,
        STAFF_KIDS
    }
    /**
     * Stays null when the intent has no extras, so no branch in onCreate matches and strMaterial
     * keeps its default.
     */
    private StaffPickType type;

    //Initialize objects
    Button btnSearch;
    TextView txtSearchLabel;
    LinearLayout layoutBG;
    ListView lstResults;
    /**
     * Written on the background thread from the response count and read in onPostExecute. It stays
     * 0 if the request or the parse fails before the count is read.
     */
    int totalResults = 0;


    //variables required for search
    ArrayList<ObjItem> items = null;
    private ProgressDialog pDialog;
    StaffPickAdapter arrayAdapter;
    JSONObject jsonResponse = null;
    /**
     * Keeps "1", the Movies & TV code, when no type matches; the label is then left unchanged.
     */
    private String strMaterial = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staffpicks);

        //Initialize label and listview
        txtSearchLabel = findViewById(R.id.txtSearchType);
        lstResults = findViewById(R.id.listView);
        items = new ArrayList<>();

        //Initialize with empty data
        arrayAdapter = new StaffPickAdapter(this, R.layout.cell_staffpick, items);
        lstResults.setAdapter(arrayAdapter);

        lstResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position indexes items directly, which works because the adapter shows exactly
                // that list.
                ObjItem item = items.get(position);
                Intent i = new Intent(getApplicationContext(), StaffPickDetailsActivity.class);
                Gson gson = new Gson();
                i.putExtra("item", gson.toJson(item));
                // The details screen uses the material code to tell eBook picks ("4") apart.
                i.putExtra("material", strMaterial);
                startActivity(i);
            }
        });

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // valueOf needs the exact enum constant name; a missing or unknown "type" extra makes
            // it throw.
            type = StaffPickType.valueOf(extras.getString("type"));
        }

        if(type == StaffPickType.STAFF_BOOKS){
            txtSearchLabel.setText("Staff Picks: Books");
            strMaterial = "0";
            gaTracker.setScreenName("Staff Picks-Books");
        }
        else if (type == StaffPickType.STAFF_MOVIES) {
            txtSearchLabel.setText("Staff Picks: Movies & TV");
            strMaterial = "1";
            gaTracker.setScreenName("Staff Picks-Movies & TV");
        }
        else if (type == StaffPickType.STAFF_MUSIC) {
            txtSearchLabel.setText("Staff Picks: Music");
            strMaterial = "2";
            gaTracker.setScreenName("Staff Picks-Music");
        }
        else if (type == StaffPickType.STAFF_AUDIOBOOKS) {
            txtSearchLabel.setText("Staff Picks: Audiobooks");
            strMaterial = "3";
            gaTracker.setScreenName("Staff Picks-Audiobooks");
        }
        else if (type == StaffPickType.STAFF_EBOOKS) {
            txtSearchLabel.setText("Staff Picks: eBooks");
            strMaterial = "4";
            gaTracker.setScreenName("Staff Picks-Ebooks");
        }
        else if (type == StaffPickType.STAFF_KIDS) {
            txtSearchLabel.setText("Staff Picks: Kids");
            strMaterial = "5";
            gaTracker.setScreenName("Staff Picks-Kids");
        }
        // Sent after the branches, so the reported screen name is the one set by the matching
        // branch.
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
        new GetItems().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the label text as both the Firebase screen name and class, so it follows the type
        // chosen in onCreate.
        mFirebaseAnalytics.setCurrentScreen(this, txtSearchLabel.getText().toString(), txtSearchLabel.getText().toString());
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the progress dialog's window does not outlive the activity;
        // onPostExecute checks isDestroyed for the same case.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroy();
    }

    private class GetItems extends AsyncTask<Void, Void, Void> {
        // Filled in the background; items, which the adapter shows, takes it over in onPostExecute.
        ArrayList<ObjItem> found = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            pDialog = new ProgressDialog(StaffPicksActivity.this);
            pDialog.setMessage("Searching...");
            // Not cancelable, so the user waits until the request finishes or fails.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            WebService sh = new WebService();

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(url + strMaterial, 1);
            Log.e("STAFF PICK", url + strMaterial);
            Log.d("Response: ", "> " + jsonStr);

            if (jsonStr != null) {
                try {
                    ObjItem item;
                    jsonResponse = new JSONObject(jsonStr);
                    // count drives both the loop below and the no-results alert; the results array
                    // is read by index up to that count.
                    totalResults = jsonResponse.getJSONObject("response").getInt("count");

                    JSONArray jsonBooks = jsonResponse.getJSONObject("response").getJSONArray("results");
                    JSONObject jsonBook;

                    //Loop through JSON
                    for (int i = 0; i < totalResults; i++) {
                        jsonBook = jsonBooks.getJSONObject(i);
                        item = new ObjItem();
                        item.title = jsonBook.getString("title");
                        item.coverImage = jsonBook.getString("cover_image");
                        item.uid = jsonBook.getString("bNumber");
                        item.author = jsonBook.getString("author");
                        item.leader = jsonBook.getString("leader");
                        item.review = jsonBook.getString("review");
                        item.picked = jsonBook.getString("picked_by");

                        //Assume book is not digital
                        item.isDigital = false;
                        item.isRequestable = true;

                        //Mark if item is digital
                        if (strMaterial == "4"){
                            item.isDigital = true;
                            item.isRequestable = false;
                        }

                        Log.e("T",jsonStr);
                        found.add(item);
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                } catch (final Exception e) {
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

            // A count of 0, including the one left by a failed request, brings up the no-results
            // alert. The list is still refreshed below, to empty in that case.
            if (totalResults == 0){
                AlertDialog.Builder builder = new AlertDialog.Builder(StaffPicksActivity.this);
                builder.setTitle("No Results");
                builder.setMessage("Your search query returned no results.");
                builder.setPositiveButton("Close", null);
                builder.show();
            }

            //Update the array adapter and listview and notify of changes
            items.clear();
            items.addAll(found);
            arrayAdapter.notifyDataSetChanged();
            lstResults.setAdapter(arrayAdapter);
            arrayAdapter.notifyDataSetChanged();
        }
    }
}
