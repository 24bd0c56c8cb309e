/*
 * Turns each ObjItem of a list into a row showing title, author, a preview text, who picked it and
 * a cover image fetched over the network. getView reuses recycled rows and fills the text fields.
 * Only when the storage write permission is granted does it ask the row's FetchableImageView to
 * load the cover, with callbacks that fall back to the default cover. hasPermissions is the static
 * check behind that gate.
 */
package com.pritetor.cadlmobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.applidium.shutterbug.FetchableImageView;

import java.util.List;

public class StaffPickAdapter extends ArrayAdapter<ObjItem> {

    /**
     * Layout id inflated for each new row, set once in the constructor.
     */
    int resource;
    String response;
    Context context;

    //Initialize adapter
    public StaffPickAdapter(Context context, int resource, List<ObjItem> items) {
        // ArrayAdapter keeps the list object it is given, so changes the caller makes to that list
        // appear after notifyDataSetChanged.
        super(context, resource, items);
        this.resource=resource;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        LinearLayout customListView;

        //Retrieve item
        ObjItem item= getItem(position);
        String title = item.title;
        String author = item.author;
        String coverImage = item.coverImage;
        String preview = item.leader;
        String picked = item.picked;

        //Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A new row is a LinearLayout wrapping the inflated layout (attachToRoot is true), so
            // every view this adapter returns is a LinearLayout; that is what lets the cast of a
            // recycled convertView below succeed.
            customListView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(resource, customListView, true);
        } else {
            customListView = (LinearLayout) convertView;
        }

        TextView lblTitle = customListView.findViewById(R.id.lblTitle);
        TextView lblAuthor = customListView.findViewById(R.id.lblAuthor);
        TextView lblPreview = customListView.findViewById(R.id.lblPreview);
        TextView lblPickedBy = customListView.findViewById(R.id.lblPickedBy);
        // Together with the null check below, an empty or missing leader becomes the placeholder
        // text. For example, a leader of "" shows "No Preview Available", while " " has length 1
        // and is shown as is.
        if (preview != null && preview.length()<1) {
            preview = "No Preview Available";
        }

        //If reponse does not have preview value, set to 'No Preview Available'
        if (preview == null) {
            preview = "No Preview Available";
        }

        lblTitle.setText(title);
        lblAuthor.setText(author);
        lblPreview.setText(preview);
        lblPickedBy.setText(picked);

        // Local, so each fetch's callbacks set the cover of the row that asked for it.
        final FetchableImageView image = customListView.findViewById(R.id.coverImage);

        try
        {
            // The cover is only fetched when WRITE_EXTERNAL_STORAGE is granted; otherwise the
            // image view keeps whatever it already shows.
            if (hasPermissions(parent.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                image.setListener(new FetchableImageView.FetchableImageViewListener() {
                    @Override
                    public void onImageFetched(Bitmap bmp, String url) {
                        // A fetched image narrower than 5 px, such as a 1x1 image, is swapped for
                        // the default cover.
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
                image.setImage(item.coverImage, R.drawable.defaultcover);

            }
        }
        catch (Exception e) {
            // Any exception while setting up or starting the fetch shows the default cover instead
            // of failing the row.
            image.setImageResource(R.drawable.defaultcover);
        }

        return customListView;
    }

    /**
     * Returns false as soon as one listed permission is not granted. A null context or a null
     * array skips the check and returns true, and so does an empty list of permissions.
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
}
