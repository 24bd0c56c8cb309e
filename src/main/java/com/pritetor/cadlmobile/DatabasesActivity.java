/*
 * Reads every database entry from the bundled raw JSON with Gson and keeps those whose subject
 * list contains the subject passed in by the caller. It shows each kept entry's name and
 * description in a two-line list. The kept entries go into the databases field in the same order
 * as the rows, so a tapped position indexes straight into it to find the link to open. Each
 * creation reports a screen view to the tracker, and each resume names the current screen for the
 * second analytics service.
 */
package com.pritetor.cadlmobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the databases whose subjects include the "SUBJECT" extra. A tap opens the database's link.
 */
public class DatabasesActivity extends BaseActivity {

    /**
     * Filtered entries in list order: row i of the ListView shows databases.get(i).
     */
    ArrayList<ObjDatabase> databases = new ArrayList<ObjDatabase>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_databases);

        // The same subject also titles the screen and names the tracked screen.
        String subject = getIntent().getStringExtra("SUBJECT");
        setTitle(subject);

        // Subjects are a comma separated list, so "History" does not match "Local History".
        ObjDatabase[] all = new Gson().fromJson(new InputStreamReader(getResources().openRawResource(R.raw.databases)), ObjDatabase[].class);
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (ObjDatabase database : all) {
            // For subjects "Genealogy & Local History, History", the split yields two entries, and
            // "History" equals the second one exactly; a list joined by a bare comma without the
            // space would not split.
            if (Arrays.asList(database.subjects.split(", ")).contains(subject)) {
                databases.add(database);
                Map<String, String> row = new HashMap<String, String>();
                row.put("name", database.name);
                row.put("description", database.description);
                rows.add(row);
            }
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "description"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches because databases and rows are filled together in one loop.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(databases.get(position).link)));
            }
        });

        gaTracker.setScreenName("Databases: " + subject);
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Databases", "Databases Screen");
    }
}
