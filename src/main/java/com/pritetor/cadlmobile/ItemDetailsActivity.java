/*
 * Shows one catalog item and lets the user place a hold on it. onCreate decodes the item from the
 * "item" extra, fills the labels and cover, and loads the item's detail page into a WebView. It
 * then sets the action button to view online, hide, or request. requestItem opens the link for
 * digital items; for others it asks for a pickup branch, then sends stored credentials or first
 * collects them in a form. sendItemRequest posts the hold on a background task. It shares
 * pickupLocation, pDialog and the str fields with the rest of the activity through instance
 * fields.
 */
package com.pritetor.cadlmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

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

public class ItemDetailsActivity extends BaseActivity {

    /**
     * Decoded in onCreate and read by every later step, including the background request.
     */
    ObjItem item;
    WebView webView;
    /**
     * Created in onCreate for page loads; each hold request swaps in a fresh instance.
     */
    ProgressDialog pDialog;
    TextView materialType;
    FetchableImageView image;
    /**
     * Holds the last parsed hold reply and is written on the background thread.
     */
    JSONArray jsonItems = null;
    Button btnRequest;
    /**
     * Filled from the hold reply; strTitle and strMessage become the result dialog's title and
     * message.
     */
    String strCode, strTitle, strMessage;
    /**
     * Replaced by a two-letter branch code when a branch is tapped. The pickup list has 14 entries
     * and the switch covers indexes 0 to 13, so a tap always sets it before sendItemRequest runs.
     */
    String pickupLocation = "3";
    /**
     * These three are read from stored account settings in onCreate and sent only when
     * isAccountConfigured() is true.
     */
    String userBarcode = "";
    String userPIN = "";
    String userName = "";
    /**
     * Copied from the "strMaterial" extra; the value "n" hides the request button.
     */
    String strMaterial = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemdetails);


        webView = (WebView) findViewById(R.id.webView);
        btnRequest = (Button) findViewById(R.id.btnRequest);
        materialType = (TextView) findViewById(R.id.itemMaterial);

        Bundle b = getIntent().getExtras();
        // The caller must supply the "item" extra as ObjItem JSON, since every later step reads
        // from item.
        item = new Gson().fromJson(b.getString("item"), ObjItem.class);

        strMaterial = b.getString("strMaterial");

        userBarcode = getUserBarcode();
        userPIN = getUserPIN();
        userName = getUserName();

        materialType.setText(item.material);
        pDialog = new ProgressDialog(ItemDetailsActivity.this);


        // A placeholder page shows at once so the view is not blank while the details page loads.
        webView.loadDataWithBaseURL(null,
                "<html><body>Loading...</body></html>",
                "text/html", "utf-8", null);

        webView.setWebViewClient(new WebViewClient() {

            // Links tapped inside the page load in this same WebView, with the progress dialog up
            // until onPageFinished; returning true stops the WebView from handling the URL a
            // second time.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                pDialog.show();
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pDialog.dismiss();
            }
        });
        WebSettings webSettings = webView.getSettings();

        // For example, uid 12345 gives a details address ending in ?itemid=12345.
        String detailsUrl = "https://appserver.example/library/v1/details/?itemid=" + item.uid;

        Log.e("ITEMURL", detailsUrl);

        webView.loadUrl(detailsUrl);
        // A digital item keeps a visible button relabelled "VIEW ONLINE" even when not
        // requestable. Only non-digital items are hidden for not being requestable or for
        // strMaterial "n". A null strMaterial throws in equals and is caught, leaving the button
        // as it is.
        try {
            if (item.isDigital) {
                btnRequest.setText("VIEW ONLINE");
                btnRequest.setBackgroundResource(R.drawable.action_blue);
            } else if (!item.isRequestable) {
                btnRequest.setVisibility(View.GONE);
            } else if (strMaterial.equals("n")) {
                btnRequest.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
        TextView titleLabel = (TextView) findViewById(R.id.lblTitle);
        TextView authorLabel = (TextView) findViewById(R.id.lblAuthor);


        titleLabel.setText(item.title);
        authorLabel.setText(item.author);

        image = (FetchableImageView) findViewById(R.id.coverImage);
        image.setListener(new FetchableImageView.FetchableImageViewListener() {
            @Override
            public void onImageFetched(Bitmap bitmap, String url) {
                // A bitmap narrower than 5 pixels is treated as no real cover and replaced by the
                // default image.
                if (bitmap.getWidth() < 5) {
                    image.setImageResource(R.drawable.defaultcover);
                }
            }

            @Override
            public void onImageFailure(String url) {
                image.setImageResource(R.drawable.defaultcover);
            }
        });
        try {
            // A null coverImage makes trim() throw; the empty catch then skips the fetch.
            image.setImage(item.coverImage.trim(), R.drawable.defaultcover);

        } catch (Exception e) {
        }

        // Sends the Google Analytics screen view once per creation, while onResume reports to
        // Firebase on every return to the screen.
        gaTracker.setScreenName("Item Details");
        gaTracker.send(new HitBuilders.AppViewBuilder().build());

    }

    @Override
    protected void onResume() {

        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, "Item Details", "Item Details Screen");
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before the window goes away; onPostExecute then sees isDestroyed
        // and shows nothing.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * For digital items it opens item.link with ACTION_VIEW and logs to both analytics services.
     * Otherwise it shows the pickup branch list.
     */
    public void requestItem(View view) {
        if (item.isDigital) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(item.link));
            startActivity(intent);

            gaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("UI Action - Button Press")
                    .setAction("View Item")
                    .setLabel(item.uid)
                    .build());
            Bundle bundle = new Bundle();
            bundle.putString("button_name", "View Digital Item");
            mFirebaseAnalytics.logEvent("user_interaction", bundle);
        } else {
            // Both branches show the same list and map index to code the same way. They differ
            // only after the tap: stored credentials are sent at once, or askForCredentials
            // collects them.
            if (isAccountConfigured()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailsActivity.this);
                builder.setTitle("Pickup Location");
                // Dialog entries and switch cases must stay in the same order. For example,
                // tapping the fourth entry, Downtown Lansing, gives which = 3 and the code "LL".
                builder.setItems(new CharSequence[]{"Aurelius", "Bookmobile", "Dansville", "Downtown Lansing", "Foster", "Haslett", "Holt-Delhi", "Leslie", "Mason", "Okemos", "South Lansing", "Stockbridge", "Webberville", "Williamston"}, new  DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                pickupLocation = "AU";
                                break;
                            case 1:
                                pickupLocation = "BK";
                                break;
                            case 2:
                                pickupLocation = "DA";
                                break;
                            case 3:
                                pickupLocation = "LL";
                                break;
                            case 4:
                                pickupLocation = "FO";
                                break;
                            case 5:
                                pickupLocation = "HA";
                                break;
                            case 6:
                                pickupLocation = "HO";
                                break;
                            case 7:
                                pickupLocation = "LE";
                                break;
                            case 8:
                                pickupLocation = "MS";
                                break;
                            case 9:
                                pickupLocation = "OK";
                                break;
                            case 10:
                                pickupLocation = "SL";
                                break;
                            case 11:
                                pickupLocation = "ST";
                                break;
                            case 12:
                                pickupLocation = "WE";
                                break;
                            case 13:
                                pickupLocation = "WM";
                                break;
                        }
                        // Sends the values read in onCreate, not values read again at tap time.
                        sendItemRequest(userBarcode, userPIN, userName);
                        // The event is logged as soon as the request starts, before the server
                        // answers.
                        gaTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("UI Action - Button Press")
                                .setAction("Request Item")
                                .setLabel(item.uid)
                                .build());
                    }

                });
                builder.create().show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailsActivity.this);
                builder.setTitle("Pickup Location");

                builder.setItems(new CharSequence[]{"Aurelius", "Bookmobile", "Dansville", "Downtown Lansing", "Foster", "Haslett", "Holt-Delhi", "Leslie", "Mason", "Okemos", "South Lansing", "Stockbridge", "Webberville", "Williamston"}, new  DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                pickupLocation = "AU";
                                break;
                            case 1:
                                pickupLocation = "BK";
                                break;
                            case 2:
                                pickupLocation = "DA";
                                break;
                            case 3:
                                pickupLocation = "LL";
                                break;
                            case 4:
                                pickupLocation = "FO";
                                break;
                            case 5:
                                pickupLocation = "HA";
                                break;
                            case 6:
                                pickupLocation = "HO";
                                break;
                            case 7:
                                pickupLocation = "LE";
                                break;
                            case 8:
                                pickupLocation = "MS";
                                break;
                            case 9:
                                pickupLocation = "OK";
                                break;
                            case 10:
                                pickupLocation = "SL";
                                break;
                            case 11:
                                pickupLocation = "ST";
                                break;
                            case 12:
                                pickupLocation = "WE";
                                break;
                            case 13:
                                pickupLocation = "WM";
                                break;
                        }
                        // Nothing is sent here; askForCredentials sends the request once the form
                        // is submitted.
                        askForCredentials();
                    }

                });
                builder.create().show();
            }
        }
    }

    /**
     * Shows the request form dialog. Its button sends the typed barcode, PIN and name, together
     * with the pickupLocation chosen just before, and then closes the form.
     */
    private void askForCredentials() {

        final Dialog dialog;
        dialog = new Dialog(ItemDetailsActivity.this);
        dialog.setContentView(R.layout.request);
        dialog.setTitle("Request Item");
        final EditText userNameEditText = (EditText) dialog.findViewById(R.id.editTextUserNameToLogin);
        final EditText passwordEditText = (EditText) dialog.findViewById(R.id.editTextPasswordToLogin);
        final EditText nameEditText = (EditText) dialog.findViewById(R.id.editTextName);
        Button btnSignIn = (Button) dialog.findViewById(R.id.buttonSignIn);

        // Signin Button

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String paramUsername = userNameEditText.getText().toString();
                String paramPassword = passwordEditText.getText().toString();
                String name = nameEditText.getText().toString();
                // Empty fields go out as empty strings; nothing is checked before posting.
                sendItemRequest(paramUsername, paramPassword,name);
                dialog.dismiss();

                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UI Action - Button Press")
                        .setAction("Request Item")
                        .setLabel(item.uid)
                        .build());
            }
        });

        dialog.show();
    }

    /**
     * Runs one hold request off the main thread. The three strings reach doInBackground in order
     * barcode, PIN, name. The task also reads pickupLocation and item from the activity, so both
     * must be set before execute.
     */
    private void sendItemRequest(final String paramUsername, final String paramPassword, final String name) {
        class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // A new dialog replaces the pDialog field, so the WebView client's onPageFinished
                // would now dismiss this one.
                // Shown unless the reply parses, so a failed request is not taken for an answer.
                strTitle = "Request Failed";
                strMessage = "Your request could not be sent. Please try again later.";
                pDialog = new ProgressDialog(ItemDetailsActivity.this);
                pDialog.setMessage("Requesting...");
                // Not cancelable, so the dialog stays up until onPostExecute closes it.
                pDialog.setCancelable(false);
                pDialog.show();

                Bundle bundle = new Bundle();
                bundle.putString("item_id", item.uid);
                bundle.putString("pickup_location", pickupLocation);
                // Logged before the post, so it counts attempts rather than successful holds.
                mFirebaseAnalytics.logEvent("item_request", bundle);
            }

            @Override
            protected String doInBackground(String... params1) {
                // Order matches the execute call: barcode, PIN, name.
                String paramUsername = params1[0];
                String paramPassword = params1[1];
                String name = params1[2];

                System.out.println("*** doInBackground ** paramUsername "
                        + paramUsername);

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://appserver.example/library/v1/addhold/");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                NameValuePair barcodeBasicNameValuePair = new BasicNameValuePair("barcode", paramUsername);
                NameValuePair pinBasicNameValuePair = new BasicNameValuePair("pin", paramPassword);
                NameValuePair locationBasicNameValuePair = new BasicNameValuePair("homelibrary", pickupLocation);
                NameValuePair uidBasicNameValuePair = new BasicNameValuePair("uid", item.uid);
                NameValuePair nameBasicNameValuePair = new BasicNameValuePair("name", name);

                Log.e("M",paramUsername);
                Log.e("M", pickupLocation);
                Log.e("M", item.uid);


                // Fields are form-encoded in this order: barcode, pin, uid, homelibrary, name.
                nameValuePairs.add(barcodeBasicNameValuePair);
                nameValuePairs.add(pinBasicNameValuePair);
                nameValuePairs.add(uidBasicNameValuePair);
                nameValuePairs.add(locationBasicNameValuePair);
                nameValuePairs.add(nameBasicNameValuePair);
                try {
                    // The one-argument constructor uses HttpClient's default charset for the form
                    // body.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    try {
                        HttpResponse response = httpClient.execute(httpPost);
                        InputStream is = response.getEntity().getContent();
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader br = new BufferedReader(isr);
                        StringBuilder result = new StringBuilder();
                        String line = null;

                        // Lines are joined without their breaks; JSON parsing is unaffected
                        // because raw newlines cannot occur inside JSON strings.
                        while ((line = br.readLine()) != null) {
                            result.append(line);
                        }

                        String strUseCaseResponse = result.toString();

                        try {

                            // The reply must be a JSON array of objects with result, message and
                            // title, and with several elements the last one wins. An empty array
                            // leaves the failure text set in onPreExecute. A parse error or a
                            // missing key is caught and logged, keeping the values set before the
                            // error.
                            jsonItems = new JSONArray(strUseCaseResponse);

                            for (int i = 0; i < jsonItems.length(); i++) {
                                JSONObject jsonObject = jsonItems.getJSONObject(i);
                                strCode = jsonObject.getString("result");
                                strMessage = jsonObject.getString("message");
                                strTitle = jsonObject.getString("title");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } catch (ClientProtocolException ex) {
                        System.out.println("First Exception caz of HttpResponese :"
                                + ex);
                        ex.printStackTrace();

                    } catch (IOException ex2) {
                        System.out.println("Second Exception caz of HttpResponse :"
                                + ex2);
                        ex2.printStackTrace();

                    } finally {
                        // Runs in finally so the connection is released whether the post succeeded
                        // or threw.
                        httpClient.getConnectionManager().shutdown();
                    }
                } catch (UnsupportedEncodingException ex3) {
                    System.out
                            .println("An Exception given because of UrlEncodedFormEntity argument :"
                                    + ex3);
                    ex3.printStackTrace();
                }
                // Always returns null; the outcome travels through strTitle and strMessage
                // instead.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // onDestroy has closed the progress dialog; a finished screen shows nothing more.
                if (isDestroyed())
                    return;
                if(pDialog.isShowing())
                    pDialog.dismiss();

                AlertDialog.Builder builder2 = new AlertDialog.Builder(ItemDetailsActivity.this);
                // The title and message come from this request's reply, or say that it failed.
                builder2.setTitle(strTitle);
                builder2.setMessage(strMessage);
                builder2.setPositiveButton("Close", null);
                // The Close button has no listener, so it only dismisses the alert.
                builder2.show();
            }
        }
        // A new task is built on each call because an AsyncTask instance can be executed only
        // once.
        SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
        sendPostReqAsyncTask.execute(paramUsername, paramPassword,name);
    }
}
