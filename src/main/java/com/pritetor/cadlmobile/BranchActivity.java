/*
 * Branch detail screen. It takes a branch name or two-letter code from the intent extra
 * "branch_code", looks the branch up in the branches JSON from getBranches, and fills the name,
 * address and phone labels. The stored phone and map values are kept in fields for the dial and
 * directions buttons. changeBranch repeats the same lookup for a branch picked from a dialog.
 * Every button logs a "user_interaction" event to Firebase before acting. getBranches prefers the
 * app-private branches.json file and falls back to the bundled raw resource.
 */
package com.pritetor.cadlmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.analytics.HitBuilders;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONObject;

public class BranchActivity extends BaseActivity {

	/**
	 * Holds the branch's "Map" value, not its "Address" value; showDirections puts it into the
	 * maps URL as the destination.
	 */
	String Address;
	/**
	 * The branch's raw phone digits with a "tel:" prefix, set on each lookup.
	 */
	String phoneNumber;
	String mapID;
	ImageView background;
	
	TextView lblBranchName;
	TextView lblAddress;
	TextView lblPhone;

	TextView lblHours;
	TextView lblClosings;
	
	/**
	 * Full branch name, used as the key into the branches JSON and passed on as the events search
	 * query; a short code is converted to the name before use.
	 */
	String chosenBranchName;
	/**
	 * Two-letter code of the branch last picked in changeBranch; it is not set when the screen
	 * opens from the intent.
	 */
	String chosenBranchCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_branch);

		// Get the background image view
		background = (ImageView) findViewById(R.id.imgBackground);

		// Analytics
        gaTracker.setScreenName("Branch Information");
        gaTracker.send(new HitBuilders.AppViewBuilder().build());

		// Get the branch labels
		lblBranchName = (TextView) findViewById(R.id.lblBranchName);
		lblAddress = (TextView) findViewById(R.id.lblAddress);
		lblPhone = (TextView) findViewById(R.id.lblBranchPhone);

		// Get the settings bundle
		Bundle extras = getIntent().getExtras();
		
		if(extras != null)
		{
			
			// The extra may hold either a full branch name or a two-letter code; values shorter
			// than three characters are treated as codes, so "OK" becomes "Okemos".
			chosenBranchName = extras.getString("branch_code");
			
			// Short values are branch codes rather than names
			if (chosenBranchName.length() < 3)
				chosenBranchName = convertCodeToName(chosenBranchName);
		}
		
		// Open and read the raw branches json
		InputStream inputStream = this.getResources().openRawResource(
				R.raw.branches);

		// Copies the raw branches resource byte by byte into memory only for the verbose log
		// below; the label values come from getBranches, not from this copy.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		int i;
		try {
			i = inputStream.read();
			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.v("Text Data", byteArrayOutputStream.toString());

		
		try {
			// Any failure here leaves the labels as the layout set them: a missing branch key, a
			// missing field, an empty JSON from getBranches, or a phone shorter than ten
			// characters in insertPeriods. The exception is caught and only printed.
			JSONObject data = getBranches().getJSONObject(chosenBranchName);
			
			lblBranchName.setText(chosenBranchName);
			lblAddress.setText(data.getString("Address"));
			lblPhone.setText(insertPeriods(data.getString("Phone")));
			
			phoneNumber = "tel:" + data.getString("Phone");
			mapID = data.getString("Map");
			
			// Both mapID and Address take the "Map" value.
			Address = data.getString("Map");
				
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFirebaseAnalytics.setCurrentScreen(this, "Branch Information", "Branch Information Screen");
	}

	public String insertPeriods(String phoneNum)
	{
		// Needs at least ten characters, or substring throws StringIndexOutOfBoundsException.
		// Characters past the tenth are dropped. For example, "1234567890" becomes "123.456.7890".
		return phoneNum.substring(0,3) + "." + phoneNum.substring(3,6) + "." + phoneNum.substring(6,10);
	}
	
	public void showEvents(View view) {
		Bundle item = new Bundle();

		item.putString("button_name", "Show Branch Events");

		mFirebaseAnalytics.logEvent("user_interaction", item);

		Intent intent = new Intent(this, EventsActivity.class);
		// Passes the full branch name, not its code, as the EventsActivity search query.
		intent.putExtra("search_query", chosenBranchName);
		startActivity(intent);
	}
	
	public void dialBranch(View view)
	{
		Bundle item = new Bundle();

		item.putString("button_name", "Dial Branch");

		mFirebaseAnalytics.logEvent("user_interaction", item);

		// Without CALL_PHONE the call would throw; ask for it and let the user tap again.
		if (!hasPermissions(this, PERMISSIONS)) {
			ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
			return;
		}

		// Dial the branch number
				Intent callIntent = new Intent(Intent.ACTION_CALL);
		        // Dials the label text, which carries the periods added by insertPeriods, such as
		        // "tel:123.456.7890", rather than the phoneNumber field.
		        callIntent.setData(Uri.parse("tel:" + lblPhone.getText()));
		        startActivity(callIntent);
	}
	
	public void showDirections(View view)
	{
		Bundle item = new Bundle();

		item.putString("button_name", "Branch Directions");

		mFirebaseAnalytics.logEvent("user_interaction", item);

		// The destination is the "Map" value stored in Address. If no lookup has succeeded yet,
		// the field is still null and the text "null" is concatenated.
		String map = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr="+this.Address);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
                            Uri.parse(map));
		startActivity(intent);
	}
	
	public void changeBranch(View view)
	{
		Bundle item = new Bundle();

		item.putString("button_name", "Change Branch");

		mFirebaseAnalytics.logEvent("user_interaction", item);

		// Alphabetical order with Bookmobile second; each index must match the code in the switch
		// below, and the website list in branchWebsite uses the same order.
		final CharSequence[] items = {"Aurelius","Bookmobile","Dansville","Downtown Lansing","Foster",
				"Haslett","Holt-Delhi","Leslie","Mason","Okemos","South Lansing","Stockbridge","Webberville","Williamston"};
		
		//Create anAlert Dialog 
        AlertDialog.Builder alert =  new AlertDialog.Builder(this);
        alert.setTitle("Pick a branch.");
        alert.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                    	String selectedBranch = "";
                    	
                    	// determine the code of the selected branch
                    	switch(item)
                    	{
                    		// For example, tapping index 3, "Downtown Lansing", gives the code
                    		// "LL", which convertCodeToName turns back into "Downtown Lansing" for
                    		// the JSON lookup.
                    		case 0: selectedBranch = "AU"; break;
                    		case 1: selectedBranch = "BK"; break;
                    		case 2: selectedBranch = "DA"; break;
                    		case 3: selectedBranch = "LL"; break;
                    		case 4: selectedBranch = "FO"; break;
                    		case 5: selectedBranch = "HA"; break;
                    		case 6: selectedBranch = "HO"; break;
                    		case 7: selectedBranch = "LE"; break;
                    		case 8: selectedBranch = "MS"; break;
                    		case 9: selectedBranch = "OK"; break;
                    		case 10: selectedBranch = "SL"; break;
                    		case 11: selectedBranch = "ST"; break;
                    		case 12: selectedBranch = "WE"; break;
                    		case 13: selectedBranch = "WM"; break;
                    	}
                    	
                    	chosenBranchCode = selectedBranch;
                    	chosenBranchName = convertCodeToName(chosenBranchCode);
                    	
                    	// Open and read the raw branches json
           		 		InputStream inputStream = getResources().openRawResource(R.raw.branches);

           				// Same read-and-log step as in onCreate; the copy is only logged and does
           				// not feed the labels.
           				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

           				int i;
           				try {
           					i = inputStream.read();
           					while (i != -1) {
           						byteArrayOutputStream.write(i);
           						i = inputStream.read();
           					}
           					inputStream.close();
           				} catch (IOException e) {
           					e.printStackTrace();
           				}

           				Log.v("Text Data", byteArrayOutputStream.toString());

           				
           				try {
           					// Same lookup and label update as onCreate, now for the picked branch;
           					// failures are printed and leave the previous branch's labels in
           					// place.
           					JSONObject data = getBranches().getJSONObject(chosenBranchName);
           					
           					lblBranchName.setText(chosenBranchName);
           					lblAddress.setText(data.getString("Address"));
           					lblPhone.setText(insertPeriods(data.getString("Phone")));
           					
           					phoneNumber = "tel:" + data.getString("Phone");
           					mapID = data.getString("Map");
           					
           					Address = data.getString("Map");
           						
           				} catch (Exception ex) {
           					ex.printStackTrace();
           				}
                    }
        });
        
        //Create alert dialog object via builder
        AlertDialog alertDialogObject = alert.create();
        
        //Show the dialog
        alertDialogObject.show();
	}
	
	public void branchWebsite(View view)
	{

		Bundle item = new Bundle();

		item.putString("button_name", "Branch Website");

		mFirebaseAnalytics.logEvent("user_interaction", item);

		final CharSequence[] items = {"Aurelius","Bookmobile","Dansville","Downtown Lansing","Foster",
				"Haslett","Holt-Delhi","Leslie","Mason","Okemos","South Lansing","Stockbridge","Webberville","Williamston"};
		
		//Create anAlert Dialog 
        AlertDialog.Builder alert =  new AlertDialog.Builder(this);
        alert.setTitle("Pick a branch.");
        alert.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                    	// open the website of the selected branch
                    	switch(item)
                    	{
                    		// Indexes follow the items array above, so the tapped name and the
                    		// opened page always belong to the same branch as long as both lists
                    		// keep their order.
                    		case 0: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/aurelius"))); break;
                    		case 1: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/bookmobile"))); break;
                    		case 2: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/dansville"))); break;
                    		case 3: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/downtown-lansing"))); break;
                    		case 4: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/foster"))); break;
                    		case 5: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/haslett"))); break;
                    		case 6: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/holt-delhi"))); break;
                    		case 7: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/leslie"))); break;
                    		case 8: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/mason"))); break;
                    		case 9: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/okemos"))); break;
                    		case 10: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/south-lansing"))); break;
                    		case 11: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/stockbridge"))); break;
                    		case 12: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/webberville"))); break;
                    		case 13: startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.library.example/williamston"))); break;
                    	}
                    }
        });
        
        //Create alert dialog object via builder
        AlertDialog alertDialogObject = alert.create();
        
        //Show the dialog
        alertDialogObject.show();
	}
	
	/**
	 * Case-insensitive code to full name mapping. Each line overwrites the result only when its
	 * code matches, and the codes are all different, so at most one line applies. An unknown code
	 * returns an empty string, which then matches no branch key in the JSON.
	 */
	public String convertCodeToName(String branchCode)
	{
		String branchName = "";
		branchName = branchCode.equalsIgnoreCase("au")?"Aurelius":branchName;
		branchName = branchCode.equalsIgnoreCase("bk")?"Bookmobile":branchName;
		branchName = branchCode.equalsIgnoreCase("da")?"Dansville":branchName;
		branchName = branchCode.equalsIgnoreCase("ll")?"Downtown Lansing":branchName;
		branchName = branchCode.equalsIgnoreCase("fo")?"Foster":branchName;
		branchName = branchCode.equalsIgnoreCase("ha")?"Haslett":branchName;
		branchName = branchCode.equalsIgnoreCase("ho")?"Holt-Delhi":branchName;
		branchName = branchCode.equalsIgnoreCase("le")?"Leslie":branchName;
		branchName = branchCode.equalsIgnoreCase("ms")?"Mason":branchName;
		branchName = branchCode.equalsIgnoreCase("ok")?"Okemos":branchName;
		branchName = branchCode.equalsIgnoreCase("sl")?"South Lansing":branchName;
		branchName = branchCode.equalsIgnoreCase("st")?"Stockbridge":branchName;
		branchName = branchCode.equalsIgnoreCase("we")?"Webberville":branchName;
		branchName = branchCode.equalsIgnoreCase("wm")?"Williamston":branchName;
		
		return branchName;
	}
	
	public void menuAccountSetup(View view)
    {
    	Intent intent = new Intent(this, AccountSetupActivity.class);
		startActivity(intent);
    }
	
	public void browseLibraryCard(View view)
	{
		// Logs the tap to Firebase, then opens the self-registration page in the browser.
		Bundle item = new Bundle();

		item.putString("button_name", "Browse Library Card");

		mFirebaseAnalytics.logEvent("user_interaction", item);

		//go to the library card registration page
		Intent cadlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://opac.library.example/selfreg"));
		startActivity(cadlIntent);
	}
	
	// Reads the branches from the saved file, falling back to the bundled raw resource
	protected JSONObject getBranches() {
        // The empty object is returned when both sources fail, so callers get a JSONException from
        // getJSONObject, which they catch, instead of a null.
        JSONObject branchJSON = new JSONObject();

        try {
            // openFileInput reads from app-private storage and throws FileNotFoundException when
            // branches.json has never been saved there, which sends control to the raw-resource
            // fallback.
            InputStream inputStream = openFileInput("branches.json");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine strips line breaks; the lines are joined with nothing between them,
                // which JSON parsing tolerates because breaks are only whitespace.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                branchJSON = new JSONObject(stringBuilder.toString());
            }
        } catch (Exception e) {
            Log.e("Error", e.toString());

            try {
                InputStream inputStream = getResources().openRawResource(R.raw.branches);
                // The buffer is sized by available() and filled with a single read call; any
                // failure here is swallowed and the empty object is returned.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();
                branchJSON = new JSONObject(new String(buffer));
            } catch (Exception expNoFile) {

            }
        }
        return branchJSON;
    }
	
}
