/*
 * Shows the full details of one staff pick, review included, and forwards it to the item details
 * screen. onCreate rebuilds the ObjItem with Gson from the "item" extra and fills the labels. It
 * marks picks with material "4" as digital with a catalogue link, and it loads the cover when the
 * storage write permission is granted. viewItem then serializes the possibly updated item again
 * and passes it on with the material code.
 */
package com.pritetor.cadlmobile;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

public class StaffPickDetailsActivity extends BaseActivity {

    /**
     * Rebuilt from the extras in onCreate; viewItem sends this same object on, so the changes made
     * in onCreate go with it.
     */
    private ObjItem item;
    FetchableImageView image;
    String strMaterial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staffpickdetails);
        // Expects extras with an "item" string holding ObjItem JSON and a "material" code, both
        // supplied by StaffPicksActivity. With no extras, or a null material, the calls below
        // throw.
        Bundle extras = getIntent().getExtras();
        Gson gson = new Gson();
        item = gson.fromJson(extras.getString("item"), ObjItem.class);
        strMaterial = extras.getString("material");
        Log.v("Staff pick", extras.getString("item"));

        TextView lblTitle = findViewById(R.id.lblTitle);
        TextView lblAuthor = findViewById(R.id.lblAuthor);
        TextView lblPreview = findViewById(R.id.lblPreview);
        TextView lblPickedBy = findViewById(R.id.lblPickedBy);
        TextView lblReview = findViewById(R.id.lblReview);
        String preview = item.leader;
        String picked = item.picked;
        String review = item.review;

        if (preview != null && preview.length() < 1) {
            preview = "No Preview Available";
        }

        //If reponse does not have preview value, set to 'No Preview Available'
        if (preview == null) {
            preview = "No Preview Available";
        }

        // Material "4" is the eBook list. Such picks get isDigital set and a link built from the
        // record prefix plus uid; for example, uid "abc" gives a link ending in "record=abc".
        if (strMaterial.equals("4")) {
            item.isDigital = true;
            item.link = "http://opac.library.example/record=" + item.uid;
        }

        lblTitle.setText(item.title);
        lblAuthor.setText(item.author);
        lblPreview.setText(preview);
        lblPickedBy.setText(picked);
        lblReview.setText(review);

        image = findViewById(R.id.coverImage);

        try
        {
            if (hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                image.setListener(new FetchableImageView.FetchableImageViewListener() {
                    @Override
                    public void onImageFetched(Bitmap bmp, String url) {
                        // Images narrower than 5 px are replaced by the default cover.
                        if (bmp.getWidth() < 5) {
                            //Set default cover
                            image.setImageResource(R.drawable.defaultcover);
                        }
                    }

                    @Override
                    public void onImageFailure(String url) {
                        //Set default cover
                        image.setImageResource(R.drawable.defaultcover);
                    }
                });

                //Load cover, with the default image as placeholder
                image.setImage(item.coverImage.trim(), R.drawable.defaultcover);

            }
        }
        catch (Exception e) {
            image.setImageResource(R.drawable.defaultcover);
        }

        gaTracker.setScreenName("Staff Pick Details");
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Staff Pick Details", "Staff Pick Details Screen");
    }

    public void viewItem(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_name", "View Staff Pick Details");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        Intent i = new Intent(getApplicationContext(), ItemDetailsActivity.class);
        Gson gson = new Gson();
        // ItemDetailsActivity gets the item JSON under "item" and the material code under
        // "strMaterial", not under "material" as this screen received it.
        i.putExtra("item", gson.toJson(item));
        i.putExtra("strMaterial", strMaterial);
        startActivity(i);
    }
}
