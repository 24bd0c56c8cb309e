/*
 * Links a library account by sending the entered barcode and PIN to a validation service and, on
 * success, saving the returned account details in the default shared preferences. validate()
 * checks that both fields are non-empty and hands them to sendPostRequest(). Its background task
 * posts the form and returns the response body as text, which is then parsed on the UI thread to
 * show an invalid, success or data-error dialog. The "first_setup" intent extra switches the
 * screen into first-launch mode, showing Skip instead of Remove and sending the user to
 * MainActivity after success. removeAccount() blanks the same preference keys that a successful
 * validation writes.
 */
package com.pritetor.cadlmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import org.json.JSONObject;

public class AccountSetupActivity extends BaseActivity {

	Button btnValidate;
	Button btnRemove;
	Button btnSkip;
	
	EditText txtBarcode;
	EditText txtPIN;

	/**
	 * Created in onPreExecute and dismissed in onPostExecute of the background task. It is held as
	 * a field so both callbacks reach the same dialog.
	 */
	ProgressDialog pDialog;
	String strTitle;
	String strMessage;
	JSONArray jsonItems =null;
	String strCode = "0";
	
	/**
	 * Read from the "first_setup" extra in onCreate and used again in the success dialog to choose
	 * where the user goes next.
	 */
	boolean blnFirstSetup = false;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accountsetup);
		
		btnValidate = (Button) findViewById(R.id.btnValidate);
		btnRemove = (Button) findViewById(R.id.btnRemove);
		btnSkip = (Button) findViewById(R.id.btnSkip);
		
		txtBarcode = (EditText) findViewById(R.id.txtBarcode);
		txtPIN = (EditText) findViewById(R.id.txtPIN);
		
		//Based on whether configured or not prepopulate barcode and pin if already entered by user
		if(isAccountConfigured()){
			// Fills the fields from the stored values only when isAccountConfigured() is true;
			// otherwise they stay empty.
			txtPIN.setText(getUserPIN());
			txtBarcode.setText(getUserBarcode());
		} 

		if(isAccountExpired()){
			showAccountExpired();
		}
		
		//Support for first time launch of the app, when the user is asked to link an account
		Bundle extras = getIntent().getExtras();
		// The extras bundle is null when the activity is started without extras, as
		// AccountActivity does, so blnFirstSetup then stays false.
		if(extras != null)
		{
			blnFirstSetup = extras.getBoolean("first_setup",false);
		}
		
		// In first-launch mode Remove is hidden. Otherwise only Skip is hidden, and Remove keeps
		// the visibility set by the layout.
		if(blnFirstSetup){
			//show the skip button
			//Let's not display the remove button
			btnSkip.setVisibility(View.VISIBLE);
			btnRemove.setVisibility(View.GONE);
		} else {
			btnSkip.setVisibility(View.GONE);
		}

        gaTracker.setScreenName("Link My Account");
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFirebaseAnalytics.setCurrentScreen(this, "Link My Account", "Link My Account Screen");
	}

	
    public void forgotPIN(View view) {
		Bundle bundle = new Bundle();
		bundle.putString("button_name", "Forgot Pin");
		mFirebaseAnalytics.logEvent("user_interaction", bundle);

    	Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://opac.library.example/pinreset~S15"));
    	startActivity(browserIntent);
    }

    /**
     * Overrides the base class method. Stored data is cleared only from the dialog's Remove
     * button; Cancel leaves everything as it was.
     */
    @Override
    public void removeAccount(View view) {
		Bundle bundle = new Bundle();
		bundle.putString("button_name", "Remove Account");
		mFirebaseAnalytics.logEvent("user_interaction", bundle);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you sure?");
        builder.setMessage("This will unlink this account and remove all user data and preferences in the application. As a result, some features will not work.");
        builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

    			dialog.cancel();
                //user wants to remove things
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AccountSetupActivity.this);

    			// Each key is blanked with its own commit, covering the keys written on successful
    			// validation, and CONFIGURED is set false last. SKIPPED is not touched.
    			sharedPref.edit().putString("BARCODE", "").commit();
                sharedPref.edit().putString("PIN", "").commit();
                sharedPref.edit().putString("PTYPE", "").commit();
                sharedPref.edit().putString("HOMELIBRARY", "").commit();
                sharedPref.edit().putString("EXPIRATION", "").commit();
                sharedPref.edit().putString("NAME", "").commit();
                sharedPref.edit().putBoolean("CONFIGURED", false).commit();
                
          	  	// Clears the visible fields too, so pressing Validate right after removal is
          	  	// stopped by the empty barcode check.
          	  	txtBarcode.setText("");
        	  	txtPIN.setText("");
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();

    }
    
    public void skip(View view) {
    	PreferenceManager.getDefaultSharedPreferences(AccountSetupActivity.this).edit().putBoolean("SKIPPED",true).commit();

        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought forward
        // and the activities above it are closed. finish() also removes this screen when no
        // MainActivity was below it.
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }
    
    public void validate(View view) {
		// Both checks use the raw text length, so a barcode or PIN made only of spaces passes and
		// is sent as typed.
		if (txtBarcode.getText().length() < 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("No Barcode Entered");
			builder.setMessage("You must enter a barcode.");
			builder.setPositiveButton("Close", null);
			builder.show();
			return;
		}
		
		if (txtPIN.getText().length() < 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("No Password Entered");
			builder.setMessage("You must enter a Password.");
			builder.setPositiveButton("Close", null);
			builder.show();
			return;
		}
    	
    	//If everything is good, then plugin the numbers and start a progress thing
		sendPostRequest(txtBarcode.getText().toString(), txtPIN.getText().toString());
    }
    
	private void sendPostRequest(String username, String password) {
	        // A local AsyncTask. onPreExecute and onPostExecute run on the UI thread and touch the
	        // views and dialogs, while doInBackground makes the network call off that thread.
	        // params[0] is the barcode and params[1] the PIN, in the order passed to execute().
	        class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
	 
	            @Override
	            protected void onPreExecute() {
	                super.onPreExecute();
	                pDialog = new ProgressDialog(AccountSetupActivity.this);
	    			pDialog.setMessage("Validating...");
	    			// Not cancellable, so the user cannot dismiss it with Back while the request
	    			// runs; it is closed only in onPostExecute.
	    			pDialog.setCancelable(false);
	    			pDialog.show();
	            }
	 
	            @Override
	            protected String doInBackground(String... params) {
	                
	            String paramUsername = params[0];
	            
	            
	            
	            String paramPassword = params[1];
	 
	                System.out.println("*** doInBackground ** paramUsername "+paramUsername);
	 
	                // Create HttpClient object.

	                HttpClient httpClient = new DefaultHttpClient();

	                // Create a post request
	                HttpPost httpPost = new HttpPost("https://appserver01.example/mobile/v1/validate/");
	 
	                BasicNameValuePair paramUsernameBasicNameValuePair = new BasicNameValuePair("barcode", paramUsername);
	                BasicNameValuePair paramPasswordBasicNameValuePair = new BasicNameValuePair("pin", paramPassword);
	                 
	                // The two pairs are sent as an application/x-www-form-urlencoded body with the
	                // fields "barcode" and "pin".
	                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
	                nameValuePairList.add(paramUsernameBasicNameValuePair);
	                nameValuePairList.add(paramPasswordBasicNameValuePair);
	                try {
	                    UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairList);
	                    httpPost.setEntity(urlEncodedFormEntity);
	 
	                    try {
	                        HttpResponse httpResponse = httpClient.execute(httpPost);
	                        InputStream inputStream = httpResponse.getEntity().getContent();
	 
	                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	 
	                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	 
	                        StringBuilder stringBuilder = new StringBuilder();
	 
	                        String bufferedStrChunk = null;
	 
	                        // readLine() drops line breaks, so a multi-line body is joined into
	                        // one string, which the JSON parser still accepts.
	                        while((bufferedStrChunk = bufferedReader.readLine()) != null){
	                            stringBuilder.append(bufferedStrChunk);
	                        }
	 
	                        return stringBuilder.toString();
	 
	                    } catch (ClientProtocolException cpe) {
	                        System.out.println("First Exception caz of HttpResponese :" + cpe);
	                        cpe.printStackTrace();
	                    } catch (IOException ioe) {
	                        System.out.println("Second Exception caz of HttpResponse :" + ioe);
	                        ioe.printStackTrace();
	                    } finally {
	                        // Runs on success and after either caught exception, once the body has
	                        // already been read into the string.
	                        httpClient.getConnectionManager().shutdown();
	                    }
	                 
	                } catch (UnsupportedEncodingException uee) {
	                    System.out.println("An Exception given because of UrlEncodedFormEntity argument :" + uee);
	                    uee.printStackTrace();
	                }    
	                
	                // Reached only when an exception was caught. new JSONObject("") throws in
	                // onPostExecute, so any network or encoding failure ends in the Data Error
	                // dialog.
	                return "";
	            }
	            
	            
	 
	            @Override
	            protected void onPostExecute(String result) {
	                super.onPostExecute(result);
	                if (pDialog.isShowing()){
	                    pDialog.dismiss();
	                }

	                
	                try{
	                	// The response must be a JSON object with a "result" field. A missing
	                	// field or a body that is not a JSON object throws and lands in the catch
	                	// below.
	                	JSONObject jsonObj = new JSONObject(result);
	                	
	                	String code = jsonObj.getString("result");
	                	// Only a result of "0" means rejection. Any other value, such as "1", is
	                	// handled as success, and the server's "message" is shown in either case.
	                	if(code.equalsIgnoreCase("0")){

	        				//didn't validate
	        				AlertDialog.Builder builder = new AlertDialog.Builder(AccountSetupActivity.this);
	        				builder.setTitle("Invalid Information");
	        				builder.setMessage(jsonObj.getString("message"));
	        				builder.setPositiveButton("Close", null);
	        				builder.show();
	        				return;
	        			
	        			} else {
	        				//validated
	        				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AccountSetupActivity.this);
	        				sharedPref.edit().putString("BARCODE", txtBarcode.getText().toString()).commit();
	                        sharedPref.edit().putString("PIN", txtPIN.getText().toString()).commit();
	                    	
	                    	// Each value is committed separately. If a later getString throws
	                    	// because a key is absent, the earlier values stay saved, CONFIGURED
	                    	// is not set to true, and the Data Error dialog is shown.
	                    	sharedPref.edit().putString("PTYPE", jsonObj.getString("pType")).commit();
	                        
	                        sharedPref.edit().putString("HOMELIBRARY", jsonObj.getString("homeLibrary")).commit();
	                        
	                        sharedPref.edit().putString("EXPIRATION", jsonObj.getString("expiration")).commit();

	                        sharedPref.edit().putString("NAME", jsonObj.getString("name")).commit();
	                    	
	                    	sharedPref.edit().putBoolean("CONFIGURED", true).commit();
	                    	//see if card has since expired. If so alert the user when validated
	                    	
	        				AlertDialog.Builder builder = new AlertDialog.Builder(AccountSetupActivity.this);
	        				builder.setTitle("Success");
	        				String successMessage = jsonObj.getString("message");
	        				// Checked after the new details are committed. For an expired card, a
	        				// renewal notice is appended to the server's success message.
	        				if(isAccountExpired()){
	        					successMessage = successMessage + " . However your library card is expired and certain features may be unavailable until you renew it at the library.";
	        				}
	        				builder.setMessage(successMessage);
	        				builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {  
	        					public void onClick(DialogInterface dialog, int id) {
	        						dialog.cancel();

                					// First-time setup goes to MainActivity with "first_setup" set
                					// and the activities above it cleared. Otherwise finish()
                					// returns to the screen that opened setup.
                					if(blnFirstSetup){
                						//if this is the first time the user is setting up an account. Send them to home screen
                						Intent intent = new Intent(getBaseContext(), MainActivity.class);
                						intent.putExtra("first_setup", true);
                						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        				startActivity(intent);
                        				finish();
                					} else {
                						finish();
                					}
	        					}  
	        				});  
	        			    builder.show();
	        			    return;
	        			}
	                	
	                	
	                } catch(Exception x){
	                	
	                    // Catches every exception from parsing and storing, including JSON errors
	                    // from the empty string returned on network failure.
	                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountSetupActivity.this);
	                    builder.setTitle("Data Error");
	                    builder.setMessage("There was a problem verifying your information. Please try again later.");
	                    builder.setPositiveButton("Close", null);
	                    builder.show();
	                    return;
	                }
	                
	            }
	 
	        }
	 
	        SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
	        // execute() returns at once and the outcome is handled later in onPostExecute, so
	        // validate() finishes before any result dialog appears.
	        sendPostReqAsyncTask.execute(username, password);
	    }
	    
	
}
