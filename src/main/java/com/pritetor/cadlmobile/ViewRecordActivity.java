/*
 * Shows a library patron's checked-out items, holds and fines, and lets the patron renew, freeze,
 * unfreeze or cancel items. onCreate starts a background POST that returns account JSON. Its
 * result lands in the shared json field, and configureListView turns it into one list of checkout
 * items followed by hold items, plus the fines label and pay button. The renew, freeze and cancel
 * handlers all go through updateItemTask, which posts the action, shows the server's title and
 * message in a dialog and, on success, reloads the account when that dialog is closed. Both
 * background tasks share the pDialog field for their progress dialog, which onDestroy dismisses if
 * it is still showing.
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
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewRecordActivity extends BaseActivity {
    ListView listView;
    Boolean isFirstLoad;
    Button btnViewRecord;
    Button btnPayFines;
    /**
     * Latest response parsed by either task. configureListView reads it, so it must hold a
     * view-record response, not an update response, whenever that method runs.
     */
    JSONObject json;
    /**
     * Progress dialog of whichever task started last. Each task's onPreExecute replaces it, and
     * its onPostExecute dismisses whatever the field holds at that moment.
     */
    ProgressDialog pDialog;
    AccountItemsAdapter arrayAdapter;
    ArrayList<ObjHoldItem> holds = null;
    ArrayList<ObjAccountItem> checkouts = null;
    /**
     * Backing list for the adapter: checkout items first, then holds. That is why it holds Object
     * and why the adapter is told where holds begin.
     */
    ArrayList<Object> accountItems = null;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewrecord);

        // The request starts here, before the views and adapter below are set up. Only
        // onPreExecute runs now; onPostExecute is posted to the main thread, so it runs after
        // onCreate returns and the adapter exists.
        sendPostRequest(getUserBarcode(), getUserPIN(), getUserName());

        listView = (ListView) findViewById(R.id.listView);
        btnViewRecord = (Button) findViewById(R.id.btnViewOnline);
        btnPayFines = (Button) findViewById(R.id.btnPayFines);
        btnPayFines.setVisibility(View.GONE);

        TextView patronName = (TextView) findViewById(R.id.txtPatronName);
        patronName.setText(getUserName());

        holds = new ArrayList<>();
        checkouts = new ArrayList<>();
        accountItems = new ArrayList<>();
        arrayAdapter = new AccountItemsAdapter(this, 0, accountItems);
        listView.setAdapter(arrayAdapter);

        isFirstLoad = true;

        // An expired account only gets the error dialog; the load started above still goes ahead.
        if(isAccountExpired()) {
            showCouldNotAccess();
        }

        // Google Analytics Tracking
        gaTracker.setScreenName("My Items, Holds & Fines");
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Firebase Analytics Tracking
        mFirebaseAnalytics.setCurrentScreen(this, "My Items, Holds & Fines", "My Items, Holds & Fines Screen");
    }

    @Override
    protected void onDestroy() {
        // A task still loading would otherwise leave its progress dialog attached to a finished
        // window. The tasks' onPostExecute then returns early on isDestroyed.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }

    public void viewRecordOnline(View view) {

        // Firebase Analytics Tracking
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "View Record Online");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        // Each value goes through Uri.encode so a space, & or = in the name, barcode or PIN stays
        // inside its own query parameter. ACTION_VIEW hands the page to whatever app handles web
        // links.
        String url = "https://catalog.library.example/patroninfo?name=" + Uri.encode(getUserName()) + "&code=" + Uri.encode(getUserBarcode()) + "&pin=" + Uri.encode(getUserPIN());
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void payFines(View view) {

        // Firebase Analytics Tracking
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Pay Fines");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        // Same login query as viewRecordOnline, plus a redirect parameter pointing at the overdues
        // page.
        String url = "https://catalog.library.example/patroninfo?name=" + Uri.encode(getUserName()) + "&code=" + Uri.encode(getUserBarcode()) + "&pin=" + Uri.encode(getUserPIN()) + "&redirect=/overdues";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Rebuilds the list and fines display from json, which must already hold a view-record
     * response with holds, checkouts and fines. Any missing key or wrong type throws inside the
     * try and ends in the access-error dialog.
     */
    private void configureListView() {
        TextView lblFines = (TextView) findViewById(R.id.lblFines);

        // Everything is reset first because this runs again after each successful update, through
        // the reload in updateItemTask.
        arrayAdapter.clear();
        holds.clear();
        checkouts.clear();

        try {
            JSONArray jsonHoldsArray = json.getJSONArray("holds");
            JSONArray jsonCheckoutsArray = json.getJSONArray("checkouts");

            // Checkouts are appended before holds, so holds begin at the checkout count. With 3
            // checkouts and 2 holds, positions 0 to 2 are checkouts, 3 and 4 are holds, and the
            // index is 3.
            arrayAdapter.intHoldsStartIndex = jsonCheckoutsArray.length();

            for (int i = 0; i < jsonCheckoutsArray.length(); i++) {
                JSONObject row = jsonCheckoutsArray.getJSONObject(i);

                ObjCheckoutItem checkedOutItem = new ObjCheckoutItem();
                checkedOutItem.itemID = row.getString("record_id");
                String checkoutItemTitle = row.getString("title");

                // Only titles longer than 150 characters are cut, and then to 120 plus an
                // ellipsis. A 200-character title shows 123 characters, while a 140-character
                // title is kept whole.
                if (checkoutItemTitle.length() > 150) {
                    checkedOutItem.itemTitle = checkoutItemTitle.substring(0, 120) + "...";
                }
                else {
                    checkedOutItem.itemTitle = checkoutItemTitle;
                }

                checkedOutItem.itemStatus = row.getString("status");

                // The server sends flags as integers: zero means false, and any other value, not
                // just 1, means true. The same rule applies to every flag below.
                if (row.getInt("overdue") == 0) {
                    checkedOutItem.isOverdue = false;
                }
                else {
                    checkedOutItem.isOverdue = true;
                }

                if (row.getInt("due_soon") == 0) {
                    checkedOutItem.isDueSoon = false;
                }
                else {
                    checkedOutItem.isDueSoon = true;
                }

                accountItems.add(checkedOutItem);
            }

            // Hold titles are stored as received, with no truncation.
            for (int i = 0; i < jsonHoldsArray.length(); i++) {
                JSONObject row = jsonHoldsArray.getJSONObject(i);

                ObjHoldItem holdItem = new ObjHoldItem();
                holdItem.itemID = row.getString("record_id");
                holdItem.itemTitle = row.getString("title");
                holdItem.itemStatus = row.getString("status");
                // freeze_id is read with getString like the other fields, so a hold row without it
                // throws and aborts the whole load.
                holdItem.itemFreezeId = row.getString("freeze_id");

                if (row.getInt("cancellable") == 0) {
                    holdItem.isCancellable = false;
                } else {
                    holdItem.isCancellable = true;
                }

                if (row.getInt("frozen") == 0) {
                    holdItem.isFrozen = false;
                } else {
                    holdItem.isFrozen = true;
                }

                if (row.getInt("freezeable") == 0) {
                    holdItem.isFreezable = false;
                } else {
                    holdItem.isFreezable = true;
                }

                if (row.getInt("ready") == 0) {
                    holdItem.isReady = false;
                } else {
                    holdItem.isReady = true;
                }

                accountItems.add(holdItem);
            }

            // The amount string is shown as sent. The label is made visible here, then hidden
            // again below when minimum is not 1.
            lblFines.setText("Fines: " + json.getJSONObject("fines").getString("amount"));
            lblFines.setVisibility(View.VISIBLE);

            // A minimum flag of exactly 1 shows both the pay button and the fines label; any other
            // value hides both.
            if(json.getJSONObject("fines").getInt("minimum") == 1) {
                btnPayFines.setVisibility(View.VISIBLE);
            } else {
                btnPayFines.setVisibility(View.GONE);
                lblFines.setVisibility(View.GONE);

            }

            // The blocked dialog is shown in addition to the list, which is still refreshed below.
            if(json.getJSONObject("fines").getInt("blocked") == 1) {
                showAccountBlocked();
            }

            isFirstLoad = false;

            // Tells the list to redraw from accountItems, only after both loops and the fines
            // checks have succeeded.
            arrayAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Log.e("ERROR", ex.toString());
            showCouldNotAccess();
        }
    }

    /**
     * Shared error dialog for an expired account, a failed request, or a response that cannot be
     * parsed. Close only dismisses it.
     */
    private void showCouldNotAccess() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Could Not Access Account Information:");
        alertDialog.setMessage("If this persists, please contact staff.");
        alertDialog.setPositiveButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }

    /**
     * Shown when the fines object has blocked equal to 1. It only informs the patron and does not
     * change the list.
     */
    private void showAccountBlocked() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Card Blocked");
        alertDialog.setMessage("Due to the amount of fines on your record, your account is blocked.");
        alertDialog.setPositiveButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }

    public void renewItem(View view) {

        // Firebase Analytics Tracking
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Renew Item");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        // The clicked view's tag is sent as the item id, so the row must set a tag on this button.
        // A view without a tag throws on toString.
        updateItemTask(getUserBarcode(), getUserPIN(), "renew", view.getTag().toString(), getUserName());
    }

    public void freezeHold(View view) {

        // Firebase Analytics Tracking
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Freeze Item");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        Button btnFreezeItem = (Button) view;
        String strAction = "freeze";

        // The button's current label chooses the action. A label equal to freeze in any letter
        // case sends freeze; any other label sends unfreeze.
        if (!btnFreezeItem.getText().toString().equalsIgnoreCase("freeze"))
            strAction = "unfreeze";

        updateItemTask(getUserBarcode(), getUserPIN(), strAction, view.getTag().toString(), getUserName());
    }

    public void cancelHold(View view) {

        // Firebase Analytics Tracking
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "Cancel Hold");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        // Cancel follows the same path as renew and differs only in the action string.
        updateItemTask(getUserBarcode(), getUserPIN(), "cancel", view.getTag().toString(), getUserName());
    }

    /**
     * Posts one item action and reports the server's answer. The five arguments are passed to
     * execute in the order doInBackground reads them from params.
     */
    private void updateItemTask(String barcode, String pin, String action, String itemID, String accountName) {
        class SendUpdateItemPostTask extends AsyncTask<String, String, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                pDialog = new ProgressDialog(ViewRecordActivity.this);
                pDialog.setMessage("Please wait...");
                // setCancelable(false) keeps the back button from dismissing the dialog while the
                // request is running.
                pDialog.setCancelable(false);
                pDialog.show();
            }

            @Override
            protected String doInBackground(String... params) {
                String barcode = params[0];
                String pin = params[1];
                String action = params[2];
                String itemID = params[3];
                String accountName = params[4];

                // A new client is made for each request. The finally block shuts its connection
                // manager down, and that block also runs after the return inside the try.
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost("https://api.mobileapp.example/app/v1/updateaccount/");

                //Post Data
                BasicNameValuePair usernameNV = new BasicNameValuePair("barcode", barcode);
                BasicNameValuePair passwordNV = new BasicNameValuePair("pin", pin);
                BasicNameValuePair itemIDNV = new BasicNameValuePair("itemid", itemID);
                BasicNameValuePair actionNV = new BasicNameValuePair("action", action);
                BasicNameValuePair accountNameNV = new BasicNameValuePair("name", accountName);

                //Encoding POST data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(usernameNV);
                nameValuePairs.add(passwordNV);
                nameValuePairs.add(itemIDNV);
                nameValuePairs.add(actionNV);
                nameValuePairs.add(accountNameNV);

                try {
                    // The pairs go as a URL-encoded form body in the order added: barcode, pin,
                    // itemid, action, name.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                } catch (UnsupportedEncodingException e) {
                    // log exception
                    System.out.println("An Exception given because of UrlEncodedFormEntity argument :" + e);
                    e.printStackTrace();
                    return null;
                }

                //making POST request.
                try {
                    HttpResponse response = httpClient.execute(httpPost);

                    InputStream is = response.getEntity().getContent();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader reader = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Lines are joined without separators, which keeps a JSON body intact because
                    // JSON needs no newlines.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    return sb.toString();
                } catch (ClientProtocolException e) {
                    // Log exception
                    System.out.println("First Exception caz of HttpResponese :" + e);
                    e.printStackTrace();
                } catch (IOException e) {
                    // Log exception
                    System.out.println("Second Exception caz of HttpResponse :" + e);
                    e.printStackTrace();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

                // Reached only after a ClientProtocolException or IOException. A null result tells
                // onPostExecute that the request failed.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // onDestroy has closed the progress dialog; a finished screen shows nothing more.
                if (isDestroyed()) {
                    return;
                }

                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                try {
                    Log.e("RESULT", result);
                    // The update response replaces json; account data returns to json only if the
                    // success reload below runs.
                    json = new JSONObject(result);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ViewRecordActivity.this);
                    // Get alert title from Web API
                    alertDialog.setTitle(json.getString("title"));
                    // Get alert message from Web API
                    alertDialog.setMessage(json.getString("message"));

                    // A success of 0 gives a plain Close button. Any other value makes Close
                    // reload the account, which replaces json and rebuilds the list.
                    if(json.getInt("success") == 0) {
                        // Alert window closes below
                        alertDialog.setPositiveButton("Close",null);
                    } else {
                        // Successful alert window closes below. Refresh account data at this point.
                        alertDialog.setPositiveButton("Close",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendPostRequest(getUserBarcode(), getUserPIN(), getUserName());
                                    }
                                });
                    }

                    // Display alert window
                    alertDialog.show();

                } catch (JSONException ex) {
                    Log.e("JSON", ex.toString());
                    showCouldNotAccess();
                } catch (NullPointerException ex) {
                    showCouldNotAccess();
                }
            }
        }

        SendUpdateItemPostTask sendUpdateItemPostReqAsyncTask = new SendUpdateItemPostTask();
        sendUpdateItemPostReqAsyncTask.execute(barcode, pin, action, itemID, accountName);
    }

    /**
     * Loads the account and rebuilds the list. It is called from onCreate and from the success
     * dialog of updateItemTask, and each call shows its own Loading dialog.
     */
    private void sendPostRequest(String barcode, String pin, String accountName) {
        class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                pDialog = new ProgressDialog(ViewRecordActivity.this);
                pDialog.setMessage("Loading...");
                pDialog.setCancelable(false);
                pDialog.show();
            }

            @Override
            protected String doInBackground(String... params) {
                String paramUsername = params[0];
                String paramPassword = params[1];
                String accountName = params[2];

                System.out.println("*** doInBackground ** paramUsername " + paramUsername);

                HttpClient httpClient = new DefaultHttpClient();
                // Same request pattern as updateItemTask, but it sends only barcode, pin and name,
                // to the view-record address.
                HttpPost httpPost = new HttpPost("https://api.mobileapp.example/app/v1/viewrecord/");

                //Post Data
                BasicNameValuePair usernameNV = new BasicNameValuePair("barcode", paramUsername);
                BasicNameValuePair passwordNV = new BasicNameValuePair("pin", paramPassword);
                BasicNameValuePair accountNameNV = new BasicNameValuePair("name", accountName);

                //Encoding POST data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(usernameNV);
                nameValuePairs.add(passwordNV);
                nameValuePairs.add(accountNameNV);
                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                } catch (UnsupportedEncodingException e) {
                    // log exception
                    System.out.println("An Exception given because of UrlEncodedFormEntity argument :" + e);
                    e.printStackTrace();
                    return null;
                }

                //making POST request.
                try {

                    HttpResponse response = httpClient.execute(httpPost);

                    InputStream is = response.getEntity().getContent();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader reader = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    return sb.toString();
                } catch (ClientProtocolException e) {
                    // Log exception
                    System.out.println("First Exception caz of HttpResponese :" + e);
                    e.printStackTrace();
                } catch (IOException e) {
                    // Log exception
                    System.out.println("Second Exception caz of HttpResponse :" + e);
                    e.printStackTrace();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // onDestroy has closed the progress dialog; a finished screen shows nothing more.
                if (isDestroyed()) {
                    return;
                }

                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                try {
                    Log.e("RESULT", result);
                    // json must be set before configureListView, which reads holds, checkouts and
                    // fines from it.
                    json = new JSONObject(result);

                    configureListView();
                } catch (JSONException ex) {
                    Log.e("JSON", ex.toString());
                    showCouldNotAccess();
                } catch (NullPointerException ex) {
                    showCouldNotAccess();
                }

            }
        }

        SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
        // Arguments go in the order doInBackground reads params: barcode, pin, then name.
        sendPostReqAsyncTask.execute(barcode, pin, accountName);
    }
}
