/*
 * Shows the fixed SUBJECTS array as a one-line list. A tap starts DatabasesActivity with that
 * subject as the "SUBJECT" extra. Each string must equal a database subject entry exactly, because
 * DatabasesActivity compares whole list elements. Creation sends a screen view to the tracker, and
 * each resume sets the current screen for the other analytics service.
 */
package com.pritetor.cadlmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Lists the research subjects. A tap opens the databases of that subject.
 */
public class ResearchActivity extends BaseActivity {

    // Each subject is named in the subjects of at least one database in R.raw.databases.
    static final String[] SUBJECTS = {"Business & Careers", "Genealogy & Local History", "General Reference",
            "Health", "History", "Homework Help K-6", "Homework Help 7-12", "Science & Technology",
            "Test Prep & Languages"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_research);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SUBJECTS));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ResearchActivity.this, DatabasesActivity.class);
                // The position indexes SUBJECTS directly, which works because the adapter is built
                // from the same array in the same order.
                intent.putExtra("SUBJECT", SUBJECTS[position]);
                startActivity(intent);
            }
        });

        gaTracker.setScreenName("Research");
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Research", "Research Screen");
    }
}
