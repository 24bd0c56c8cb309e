/*
 * Home screen of the library app: it asks for storage, phone and camera permissions, sends users
 * with no account and no skipped setup to account setup, and routes each menu button to its
 * activity after logging an analytics event. On creation it starts two background jobs. doRegister
 * registers for push messages and attaches mHandleMessageReceiver, which shows each incoming
 * message in a dialog. A POST revalidates the stored barcode and PIN, then either refreshes or
 * clears the saved profile in default shared preferences. onDestroy removes the receiver,
 * tolerating the case where doRegister never registered it.
 */
package com.pritetor.cadlmobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.google.android.gcm.GCMRegistrar;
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
import org.json.JSONObject;

public class MainActivity extends BaseActivity
{

    /**
     * Written by doRegister on its background thread and read by the registration calls there,
     * including the nested retry task; null until doRegister reaches that line.
     */
    String   deviceId            = null;

    // Alert Dialog Manager
    AlertDialogManager alert     = new AlertDialogManager();

    /**
     * Holds the retry registration task only while it exists; that task's onPostExecute sets it
     * back to null.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;

    ImageView                   background;

    /**
     * All four are checked and requested together in onCreate with request code 1; no handler for
     * the request result appears in this class.
     */
    String PERMISSIONS[] = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.CAMERA
    };
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_main);

        // Request any permissions not granted yet
        if(!hasPermissions(this, PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }

	// if account data not configured yet, go to account setup
	if( !isAccountConfigured() && !didSkipConfiguration())
	{
	    Intent i = new Intent( this, AccountSetupActivity.class );
            i.putExtra( "first_setup", true );
	    this.startActivity( i );
	    // finish() only schedules the close, so the lines below still run for this instance,
	    // including both background tasks.
	    this.finish();
	}
	
	background = (ImageView) this.findViewById( R.id.imgBackground );
        // Runs push registration off the UI thread; it is also where the receiver that onDestroy
        // unregisters gets registered.
        new doRegister().execute();

        // Revalidate the stored account with the library
        if ( isAccountConfigured() )
        {
            // The reply is handled on the UI thread only after onCreate returns, so
            // isAccountExpired below still sees the preferences as they were before this
            // validation.
            sendPostRequest( this.getUserBarcode() , this.getUserPIN() , this.getUserName() );

        }

        if ( isAccountExpired() )
        {
            showAccountExpired();
        }

        gaTracker.setScreenName( "Welcome" );
        gaTracker.send( new HitBuilders.AppViewBuilder().build() );
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen( this , "Welcome" , "Welcome Screen" );
    }

    @Override
    protected void onDestroy()
    {
        // doRegister registers the message receiver; it may not have run or may have failed.
        try
        {
            unregisterReceiver( mHandleMessageReceiver );
        }
        catch ( IllegalArgumentException e )
        {
        }
        super.onDestroy();
    }

    /**
     * Returns false at the first permission not granted; returns true when all are granted, and
     * also when context or permissions is null, because the loop is then skipped.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Like each menu handler below, logs a user_interaction event whose button_name names the
     * button, then starts the matching activity; the View argument is not used.
     */
    public void menuAccount(View view)
    {

        Bundle params = new Bundle();
        params.putString( "button_name" , "Account Menu" );
        mFirebaseAnalytics.logEvent( "user_interaction" , params );

        // Show Account Menu
        Intent i = new Intent( this, AccountActivity.class );
        this.startActivity( i );

    }

    public void menuSearchCatalog(View view)
    {
        Bundle params = new Bundle();
        params.putString( "button_name" , "Search Menu" );
        mFirebaseAnalytics.logEvent( "user_interaction" , params );

        // Show Search Catalog Menu
    	Intent i = new Intent( this, SearchCatalogActivity.class );
    	this.startActivity( i );
    }

    public void menuLibraryInformation(View view)
    {
        Bundle params = new Bundle();
        params.putString( "button_name" , "Library Information Menu" );
        mFirebaseAnalytics.logEvent( "user_interaction" , params );

        // Show Library Information
    	Intent i = new Intent( this, LibraryInformationActivity.class );
    	this.startActivity( i );
    }

    public void menuEBooks(View view)
    {
        Bundle params = new Bundle();
        params.putString( "button_name" , "EBooks Menu" );
        mFirebaseAnalytics.logEvent( "user_interaction" , params );

        // Show Services
    	Intent i = new Intent( this, ServicesActivity.class );
    	this.startActivity( i );
    }

    public void menuEvents(View view)
    {
        Bundle params = new Bundle();
        params.putString( "button_name" , "Events" );
        mFirebaseAnalytics.logEvent( "user_interaction" , params );

        // Show Events
    	Intent i = new Intent( this, EventsActivity.class );
    	this.startActivity( i );
    }

    public void menuKids(View view)
    {
        Bundle params = new Bundle();
        params.putString( "button_name" , "Kids Menu" );
        mFirebaseAnalytics.logEvent( "user_interaction" , params );

        // Show Kids Menu
    	Intent i = new Intent( this, KidsActivity.class );
    	this.startActivity( i );
    }

    public void menuResearch(View view)
    {
        Bundle params = new Bundle();
        params.putString( "button_name" , "Research Menu" );
        mFirebaseAnalytics.logEvent( "user_interaction" , params );

        // Show Research Menu
    	Intent i = new Intent( this, ResearchActivity.class );
    	this.startActivity( i );
    }   

    // Match the content height to the background image
    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
	// Runs on every focus change, gained or lost, and gives the content layout the background
	// image's current height so both are equally tall.
	int height = background.getHeight();
	
	LinearLayout content = (LinearLayout) this.findViewById( R.id.content );
	
	ViewGroup.LayoutParams params = content.getLayoutParams();
	params.height  = height;
	content.setLayoutParams( params );

    }
    
    
    /**
     * Sends barcode, pin and name in that order; the task reads them back as params[0], params[1]
     * and params[2], so the execute call and the indexes must stay aligned.
     */
    private void sendPostRequest( String barcode , String pin, String name  )
    {
    	
	class SendPostReqAsyncTask extends AsyncTask<String, Void, String>
	{

	    protected void onPreExecute()
	    {
		super.onPreExecute();

	    }

	    @Override
	    protected String doInBackground( String... params )
            {

		String paramBarcode = params[0];
		String paramPin     = params[1];
		String paramName    = params[2];

       	    	// A new client per request; its connection manager is shut down in the finally
       	    	// block after the body has been read or the request has failed.
       	    	HttpClient httpClient = new DefaultHttpClient();  
    	    	HttpPost post = new HttpPost("https://api.example/mobile/v1/validate/");
                        
                List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
                paramsList.add(new BasicNameValuePair("barcode" , paramBarcode));
                paramsList.add(new BasicNameValuePair("pin" , paramPin));
                paramsList.add(new BasicNameValuePair("name" , paramName));

                try
		{
                    post.setEntity(new UrlEncodedFormEntity(paramsList));
                    
                    
                    try
		    {
                        HttpResponse httpResponse = httpClient.execute(post);   
                        InputStream inputStream = httpResponse.getEntity().getContent();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        StringBuilder stringBuilder = new StringBuilder();
    
                        String bufferedStrChunk = null;
                        
                        // readLine drops line breaks, so a body spread over several lines is
                        // joined into one string before being parsed as JSON.
                        while((bufferedStrChunk = bufferedReader.readLine()) != null)
                        {
                            stringBuilder.append(bufferedStrChunk);
                        }
                        
                        String response = stringBuilder.toString();
                        return response;
                    
                    }
		    catch( ClientProtocolException cpe )
		    {
                        System.out.println("First Exception caz of HttpResponese :" + cpe);
                        cpe.printStackTrace();
                        // A null result makes new JSONObject throw in onPostExecute, where the
                        // catch only logs it, so the stored preferences stay unchanged.
                        return null;
                    }
		    catch( IOException ioe )
		    {
                        System.out.println("Second Exception caz of HttpResponse :" + ioe);
                        ioe.printStackTrace();
                        return null;
                    }
		    finally
		    {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
		catch( UnsupportedEncodingException uee )
		{
                  System.out.println("An Exception given because of UrlEncodedFormEntity argument :" + uee);
                  uee.printStackTrace();
		}   
		// Reached only when the form entity could not be built because of the encoding.
		return null;
            }

	    @Override
	    protected void onPostExecute( String result )
	    {
		super.onPostExecute( result );
                try
		{
                    JSONObject resultObj = new JSONObject( result );
                    // getInt throws if "result" is missing or not numeric; such replies go to the
                    // catch below and change nothing.
                    int isValid = resultObj.getInt( "result" );
                    
                    // Only the value 0 is treated as rejected; any other number, such as 1 or 2,
                    // takes the update branch.
                    if ( isValid == 0 )
                    {
                        SharedPreferences wPrefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
                
                        // Each value is committed separately and synchronously; the account fields
                        // are blanked and CONFIGURED is set to false before the dialog is shown.
                        wPrefs.edit().putString( "BARCODE" , "" ).commit();
                        wPrefs.edit().putString( "PIN" , "" ).commit();
                        wPrefs.edit().putString( "PTYPE" , "" ).commit();
                        wPrefs.edit().putString( "HOMELIBRARY" , "" ).commit();
                        wPrefs.edit().putString( "EXPIRATION" , "" ).commit();
                        wPrefs.edit().putString( "NAME" , "" ).commit();
                        wPrefs.edit().putBoolean( "CONFIGURED" , false ).commit();
                        
                        // Show Message Dialog saying account failed validation with
                        // the library
                        
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder( MainActivity.this );
                        dlgAlert.setTitle( "Invalid Credentials" );
                        dlgAlert.setMessage( "The Barcode and PIN stored on this device for your library record are no longer valid. Please revalidate them in the Account Setup menu under My Account." );
                        dlgAlert.setPositiveButton( "Close" , new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog , int which )
                            {
                                dialog.cancel();
                            }
                        } );
                        
                        dlgAlert.show();
                        
                    }
                    else
                    {
                        // Update User Profile
                        SharedPreferences wPrefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
    
                        // Written one key at a time, so if a later key such as "expiration" is
                        // missing, getString throws after PTYPE and HOMELIBRARY are already saved.
                        // BARCODE and PIN are left as they were.
                        wPrefs.edit().putString( "PTYPE" , resultObj.getString( "pType" ) ).commit();
                        wPrefs.edit().putString( "HOMELIBRARY" , resultObj.getString( "homeLibrary" ) ).commit();
                        wPrefs.edit().putString( "EXPIRATION" , resultObj.getString( "expiration" ) ).commit();
                        wPrefs.edit().putString( "NAME" , resultObj.getString( "name" ) ).commit();
                    }
                    
                }
		catch( Exception ex )
		{
                    Log.e( "JSON" , ex.toString() );
                }
	    }
	}
	
        // A fresh instance on each call, because an AsyncTask instance can be executed only once.
        SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
        sendPostReqAsyncTask.execute( barcode , pin , name );
    }
    
    private class doRegister extends AsyncTask<Void, Void, Void>
    {

	@Override
	protected void onPreExecute()
	{
	    super.onPreExecute();

	}

	@Override
	protected Void doInBackground( Void... params )
	{

	    try
	    {

		// Kept in the shared field so both registration paths below send it together with the
		// user's barcode.
		deviceId = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );

		// check if user already registered at GCM
		GCMRegistrar.checkDevice( MainActivity.this );
		GCMRegistrar.checkManifest( MainActivity.this );
		// Only broadcasts from senders that hold the C2D_MESSAGE permission defined in Manifest
		// reach mHandleMessageReceiver.
		registerReceiver(mHandleMessageReceiver, new IntentFilter( "com.pritetor.cadlmobile.DISPLAY_MESSAGE" ), Manifest.permission.C2D_MESSAGE, null);
		final String regId = GCMRegistrar.getRegistrationId( MainActivity.this );
		// check if already registered else register it in
		if ( regId.equals( "" ) )
		{

		    // Register with GCM
		    GCMRegistrar.register( MainActivity.this, "YOUR_GCM_SENDER_ID" );

		}
		else
		{
		    // Device is already registered on GCM
		    if ( GCMRegistrar.isRegisteredOnServer( MainActivity.this ) )
		    {
                        // Already on doRegister's background thread here, so the server
                        // registration is called directly.
                        ServerUtilities.register( getBaseContext(), deviceId, getUserBarcode(), regId );

		    }
		    else
		    {
			// Try to register again, but not on the UI thread.
			final Context context = MainActivity.this;
			// Sends the same device id, barcode and registration id in a separate task when the
			// server has no record of this registration.
			mRegisterTask = new AsyncTask<Void, Void, Void>()
			{

			    protected Void doInBackground( Void... params )
			    {
                                ServerUtilities.register( context, deviceId, getUserBarcode(), regId );
				return null;
			    }

			    protected void onPostExecute( Void result )
			    {
				mRegisterTask = null;
			    }

			};
			mRegisterTask.execute( null, null, null );
		    }
		}

	    }
	    catch (Exception e)
	    {
		// Any exception from the steps above is only logged here, so the screen keeps working
		// without push messages.
		System.out.println( "Cannot cregister for GCM" );
		Log.e( "YOUR_APP_LOG_TAG", "I got an error", e );
	    }

	    return null;
	}

	@Override
	protected void onPostExecute( Void result )
	{
	    super.onPostExecute( result );

	}
    }
    
    /**
     * Receiving push messages
     * */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the text from the "message" extra and passes it as the dialog body, titled
            // with the app name.
            String newMessage = intent.getExtras().getString("message");
             
            // Showing received message
            alert.showAlertDialog( MainActivity.this, "Library App", newMessage, false );
        }
    };

}
