/*
 * Shows the catalog search menu and sends the user on to other screens. Typed searches, the
 * category buttons and the staff-pick choices each start another activity, with intent extras
 * naming the search type or pick type. ISBN lookup begins in scanISBN: a camera scan comes back
 * through onActivityResult, or the user types the number into the manual dialog, and both paths
 * leave the text in the shared ISBN field before ScanISBN runs. ScanISBN queries the web service
 * in the background and fills msgResult, msgText, msgTitle and scanItem. Its onPostExecute then
 * shows a not-found dialog or opens the item details screen.
 */
package com.pritetor.cadlmobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.pritetor.cadlmobile.SearchCollectionActivity.SearchType;
import com.pritetor.cadlmobile.StaffPicksActivity.StaffPickType;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchCatalogActivity extends BaseActivity {

    /**
     * ISBN starts as an EditText that is never shown, so a camera result that arrives before the
     * manual dialog was ever opened still has a field to write into; enterManualISBN replaces it
     * with the visible one.
     */
    EditText QuickSearch, ISBN;
    ImageView background;
    SharedPreferences prefs;
    /**
     * Progress dialog for the running ScanISBN; onDestroy and onPostExecute both dismiss it.
     */
    ProgressDialog pDialog;
    /**
     * Filled by ScanISBN only when the service reports result "1", then serialized into the
     * details intent.
     */
    ObjItem scanItem;
    /**
     * These defaults describe a failed lookup, and msgResult "0" makes onPostExecute show the
     * not-found dialog. Each response overwrites all three values. Each lookup starts with msgResult
     * "0" again, so a call that returns null shows the not-found dialog.
     */
    String msgTitle = "Item Not Found", msgText = "We could not find this ISBN in our catalog. Would you like to suggest it as a purchase?", msgResult = "0";

    /**
     * Wires the quick-search box and sends the screen view to the analytics tracker; ISBN is
     * created here so it is never null.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchcatalog);
        ISBN = new EditText(this);
        QuickSearch = (EditText) findViewById(R.id.txtSearchTerms);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        background = (ImageView) findViewById(R.id.imgBackground);

        // Set screen name.
        gaTracker.setScreenName("Find Books & More");

        // Send a screen view.
        gaTracker.send(new HitBuilders.AppViewBuilder().build());

        QuickSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
        QuickSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            // Any editor action is logged, but only Done starts a search; returning false lets the
            // framework run its own default handling of the action as well.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.e("PRESSED", "PRESSED");

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Intent activitySearch = new Intent(SearchCatalogActivity.this.getBaseContext(), SearchCollectionActivity.class);
                    activitySearch.putExtra("search_type", SearchType.SEARCH_ALL.name());
                    // The raw box text is passed on unchanged, so an empty box sends an empty
                    // query.
                    activitySearch.putExtra("search_query", v.getText().toString());
                    startActivity(activitySearch);

                }
                return false;
            }
        });

    }

    /**
     * The Firebase screen name is set on every resume, so it is reported again each time the user
     * comes back to this screen.
     */
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, "Find Books & More", "Find Books & More Screen");
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so a lookup
        // still running at this point has its progress dialog closed here.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Stretches the content layout to the measured height of the background image once the window
     * has focus and sizes are known; any exception, such as a missing view, is swallowed and
     * leaves the layout as it was.
     */
    public void onWindowFocusChanged(boolean hasFocus)

    {

        try

        {

            int parentHeight = background.getHeight();

            LinearLayout parent_layout = (LinearLayout) findViewById(R.id.content);

            ViewGroup.LayoutParams params = parent_layout.getLayoutParams();

            params.height = parentHeight;

            parent_layout.setLayoutParams(params);

        } catch (Exception ex)

        {

        }

    }

    /**
     * Opens the collection search with no search_type or query extras and logs no analytics event,
     * unlike the category buttons below.
     */
    public void menuSearchCollection(View v) {
        Intent searchCollection = new Intent(this, SearchCollectionActivity.class);
        startActivity(searchCollection);
    }

    /**
     * Each category button follows the same steps: log a Firebase "user_interaction" event
     * carrying the button name, then open the collection search with only a search_type extra and
     * no query.
     */
    public void menuFindMovies(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Find Movies");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        Intent activityFind = new Intent(this, SearchCollectionActivity.class);
        activityFind.putExtra("search_type", SearchType.SEARCH_MOVIES.name());
        startActivity(activityFind);
    }

    public void menuFindBooks(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Find Books");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        Intent activityFind = new Intent(this, SearchCollectionActivity.class);
        activityFind.putExtra("search_type", SearchType.SEARCH_BOOKS.name());
        startActivity(activityFind);
    }

    public void menuFindMusic(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Find Music");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        Intent activityFind = new Intent(this, SearchCollectionActivity.class);
        activityFind.putExtra("search_type", SearchType.SEARCH_MUSIC.name());
        startActivity(activityFind);
    }

    public void menuFindAudiobooks(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Find Audiobooks");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        Intent activityFind = new Intent(this, SearchCollectionActivity.class);
        activityFind.putExtra("search_type", SearchType.SEARCH_AUDIOBOOKS.name());
        startActivity(activityFind);
    }

    public void menuFindMagazines(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Find Magazines");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        Intent activityFind = new Intent(this, SearchCollectionActivity.class);
        activityFind.putExtra("search_type", SearchType.SEARCH_MAGAZINES.name());
        startActivity(activityFind);
    }

    public void menuNewOnOrderItems(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "New And On Order Items");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        Intent activityNew = new Intent(this, NewOnOrderActivity.class);
        startActivity(activityNew);
    }

    /**
     * Offers the six staff-pick categories in a list dialog; the chosen index picks the
     * StaffPickType passed as the "type" extra.
     */
    public void menuStaffPicks(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Staff Picks");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Staff Picks");

        CharSequence[] selections;
        selections = new CharSequence[] {
          "Books",
          "Movies & TV",
          "Music",
          "Audiobooks",
          "eBooks",
          "Kids"
        };
        builder.setItems(selections, new DialogInterface.OnClickListener() {
            // The 'which' argument contains the index position
            // of the selected item
            public void onClick(DialogInterface dialog, int which) {
                Intent activityStaffPick = new Intent();
                // Cases follow the order of the selections array, so 2 is "Music" and maps to
                // STAFF_MUSIC; reordering the array without the cases would open the wrong list.
                switch(which) {
                    case 0: // Book
                        activityStaffPick = new Intent(SearchCatalogActivity.this, StaffPicksActivity.class);
                        activityStaffPick.putExtra("type", StaffPickType.STAFF_BOOKS.name());
                        break;
                    case 1: // Movie
                        activityStaffPick = new Intent(SearchCatalogActivity.this, StaffPicksActivity.class);
                        activityStaffPick.putExtra("type", StaffPickType.STAFF_MOVIES.name());
                        break;
                    case 2: // Music
                        activityStaffPick = new Intent(SearchCatalogActivity.this, StaffPicksActivity.class);
                        activityStaffPick.putExtra("type", StaffPickType.STAFF_MUSIC.name());
                        break;
                    case 3: // Audiobooks
                        activityStaffPick = new Intent(SearchCatalogActivity.this, StaffPicksActivity.class);
                        activityStaffPick.putExtra("type", StaffPickType.STAFF_AUDIOBOOKS.name());
                        break;
                    case 4: // eBooks
                        activityStaffPick = new Intent(SearchCatalogActivity.this, StaffPicksActivity.class);
                        activityStaffPick.putExtra("type", StaffPickType.STAFF_EBOOKS.name());
                        break;
                    case 5: // Kids
                        activityStaffPick = new Intent(SearchCatalogActivity.this, StaffPicksActivity.class);
                        activityStaffPick.putExtra("type", StaffPickType.STAFF_KIDS.name());
                        break;
                }
                startActivity(activityStaffPick);
            }
        });

        AlertDialog stateDialog = builder.create();
        stateDialog.show();
    }

    /**
     * Same search as the keyboard Done action, but started from a button and reading QuickSearch
     * directly.
     */
    public void startSearch(View v) {
        Intent activitySearch = new Intent(SearchCatalogActivity.this.getBaseContext(), SearchCollectionActivity.class);
        activitySearch.putExtra("search_type", SearchType.SEARCH_ALL.name());
        activitySearch.putExtra("search_query", QuickSearch.getText().toString());
        startActivity(activitySearch);
    }


    /**
     * Devices without a camera feature skip the choice dialog and go straight to manual entry.
     */
    public void scanISBN(View v) {

        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Scan ISBN");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);


        PackageManager pm = this.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Scan ISBN");
            builder.setMessage("Would you like to scan an ISBN using your device camera, or enter it manually?");
            builder.setPositiveButton("Use Camera", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Permission is checked when the button is tapped. If it is not granted, it is
                    // requested, as in callLibrary, and the user taps again once it is given.
                    int hasCameraPermission = ActivityCompat.checkSelfPermission(((Dialog) dialog).getContext(), Manifest.permission.CAMERA);
                    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                        // Request code 1 is passed with the permission request; the toast is shown
                        // whether or not the user then grants it.
                        ActivityCompat.requestPermissions(SearchCatalogActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                        Toast.makeText(SearchCatalogActivity.this, "You have denied camera permissions. To access this feature please enable the permission.", Toast.LENGTH_LONG).show();
                    } else {
                        gaTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("UI Action - Button Press")
                                .setAction("Scan ISBN - Camera")
                                .setLabel("")
                                .build());
                        onScanCard();
                    }
                }
            });
            builder.setNegativeButton("Manually", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    gaTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UI Action - Button Press")
                            .setAction("Scan ISBN - Manual")
                            .setLabel("")
                            .build());
                    enterManualISBN();
                }
            });
            builder.show();


        } else {
            enterManualISBN();
        }

    }

    /**
     * Launches the barcode scanner through IntentIntegrator; the scanned text comes back in
     * onActivityResult. Any exception while starting it shows a "No Camera" dialog instead.
     */
    public void onScanCard() {

        try {
            IntentIntegrator i = new IntentIntegrator(this);
            i.initiateScan();
        } catch (Exception e) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("No Camera");
            alert.setMessage("This device does not have a camera to scan your library card.")
                    .setCancelable(false)
                    .setPositiveButton("Close",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    /**
     * The manual-entry dialog and its builder are kept in fields and replaced on each call to
     * enterManualISBN.
     */
    AlertDialog dialog;
    AlertDialog.Builder builder;

    /**
     * Builds a dialog with a fresh ISBN field. Note the button roles: the positive button is
     * labelled "Cancel" and only closes the dialog, while the negative button is labelled "Search"
     * and starts the lookup.
     */
    public void enterManualISBN() {
        builder = new AlertDialog.Builder(this);

        builder.setTitle("Enter ISBN");

        //set message
        builder.setMessage("Enter the ISBN you want to search for below.");

        LinearLayout ll = new LinearLayout(this);
        ll.setGravity(Gravity.CENTER);

        ll.setOrientation(LinearLayout.VERTICAL);

        // Replacing the field here means ScanISBN reads whatever the user types into this dialog.
        ISBN = new EditText(this);
        ISBN.setHint("Enter ISBN Here");

//add things to the view hierarchy

        ll.addView(ISBN);
        builder.setView(ll);

        // Set up the buttons
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UI Action - Button Press")
                        .setAction("Scan ISBN - Not Found - Cancel")
                        .setLabel("")
                        .build());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Search", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UI Action - Button Press")
                        .setAction("Scan ISBN - Not Found - Search")
                        .setLabel(ISBN.getText().toString())
                        .build());
                dialog.dismiss();
                // ScanISBN reads ISBN.getText() in the background, so the text must be in place
                // before execute is called, as it is here.
                new ScanISBN().execute();
            }
        });

        dialog = builder.show();

        // The message view exists only once the dialog has been shown, so centring the message has
        // to wait until builder.show() returns.
        TextView msgView = (TextView) dialog.findViewById(android.R.id.message);

        msgView.setGravity(Gravity.CENTER_HORIZONTAL);

        dialog.show();
    }

    /**
     * Any request that returns RESULT_OK is treated as a scan: the barcode text from the
     * "SCAN_RESULT" extra goes into ISBN, and the same lookup runs as for manual entry. A
     * cancelled scan does nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == Activity.RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            Log.e("S", contents);
            ISBN.setText(contents);
            new ScanISBN().execute();
        }
    }



    /**
     * Looks up one ISBN on the web service. onPreExecute and onPostExecute run on the UI thread
     * and doInBackground runs on a worker thread, and they pass results through the activity's msg
     * fields and scanItem.
     */
    private class ScanISBN extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            msgResult = "0";
            pDialog = new ProgressDialog(SearchCatalogActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            WebService sh = new WebService();

            // The number is URL-encoded before it goes into the query string; for example "978 0
            // 13" becomes "978+0+13". UTF-8 is always supported, so the catch branch leaves the
            // raw text in place.
            String encodedIsbn = ISBN.getText().toString();

            try {
                encodedIsbn = URLEncoder.encode(encodedIsbn, "utf-8");
            } catch (UnsupportedEncodingException e1) {
            }

            String jsonStr = sh.makeServiceCall("https://appserver.library.example/v1/isbn/?isbn=" + encodedIsbn, 1);
            Log.e("ISBN", "https://appserver.library.example/v1/isbn/?isbn=" + encodedIsbn);

            Log.e("Response: ", "> " + jsonStr);

            // A null response leaves msgResult at "0" from onPreExecute, which leads to the
            // not-found dialog.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The three values are assigned in order, so if a later key is missing,
                    // getString throws after the earlier fields have already been updated; the
                    // exception is only printed.
                    msgResult = jsonObj.getString("result");
                    msgText = jsonObj.getString("message");
                    msgTitle = jsonObj.getString("title");
                    if (msgResult.equals("1")) {
                        scanItem = new ObjItem();
                        try {
                            // Titles longer than 130 characters are cut to 130. For a shorter
                            // title, such as one of 40 characters, substring throws, and the catch
                            // stores the whole trimmed title instead.
                            scanItem.title = jsonObj.getString("title").trim().substring(0, 130);
                        } catch (StringIndexOutOfBoundsException sie) {
                            sie.printStackTrace();
                            scanItem.title = jsonObj.getString("title").trim();
                        }
                        scanItem.coverImage = jsonObj.getString("coverimage").trim();
                        // The item uid is taken from the "message" field of a successful response.
                        scanItem.uid = jsonObj.getString("message").trim();
                        scanItem.material = "";
                        scanItem.coverImage = jsonObj.getString("coverimage");
                        scanItem.isDigital = jsonObj.getBoolean("isDigital");
                        scanItem.isRequestable = jsonObj.getBoolean("isRequestable");
                    }

                    Log.e("T", jsonStr);
                } catch (final JSONException e) {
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
            // Only "0" counts as not found; any other result opens the details screen with
            // scanItem.
            if (msgResult.equals("0")) {
                final Dialog d = new Dialog(SearchCatalogActivity.this);
                // The not-found dialog lets the user type a search; its editTextISBN text becomes
                // an all-items search query when the buttonSignIn button is tapped.
                d.setContentView(R.layout.isbnlookup);
                d.setTitle("Sorry, not found");
                final EditText editTextSearch = (EditText) d.findViewById(R.id.editTextISBN);

                Button buttonSignIn = (Button) d.findViewById(R.id.buttonSignIn);
                buttonSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String query = editTextSearch.getText().toString();
                        d.dismiss();
                        Intent activitySearch = new Intent(SearchCatalogActivity.this.getBaseContext(), SearchCollectionActivity.class);
                        activitySearch.putExtra("search_type", SearchType.SEARCH_ALL.name());
                        activitySearch.putExtra("search_query", query);
                        startActivity(activitySearch);
                    }
                });
                d.show();

            } else {
                Intent activitySearch = new Intent(SearchCatalogActivity.this.getApplicationContext(), ItemDetailsActivity.class);
                // The item is handed to ItemDetailsActivity as a Gson JSON string under the "item"
                // extra, so that screen has to read it back with a matching type.
                activitySearch.putExtra("item", new Gson().toJson(scanItem));
                startActivity(activitySearch);
            }
        }

    }
}
