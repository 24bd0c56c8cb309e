/*
 * Builds one list row per ObjItem for the new and on-order list: the title, the description cut to
 * 150 characters plus an ellipsis, and a cover image fetched from its URL. Rows are reused through
 * convertView, so each call sets the texts again and registers a new image listener for the
 * current item. The cover fetch starts only when the static hasPermissions helper reports that
 * WRITE_EXTERNAL_STORAGE is granted.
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

public class NewOnOrderAdapter extends ArrayAdapter<ObjItem> {
    Context context; 
    int resource;
    String response;
    

    public NewOnOrderAdapter(Context context, int resource, List<ObjItem> objects) {
        super(context, resource, objects);   
        // Only resource is stored; ArrayAdapter holds the list itself, and getView reads it
        // through getItem.
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout newView;
        
        ObjItem p = getItem(position);
     

        // Inflate a new view if necessary.
        if (convertView == null) {
            newView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(inflater);
            // The row is inflated into a new LinearLayout with attachToRoot true, which is why
            // convertView can be cast back to LinearLayout when it is reused.
            vi.inflate(resource, newView, true);
        } else {
            newView = (LinearLayout) convertView;
        }
        
        TextView lblItemName = (TextView) newView.findViewById(R.id.lblTitle);
        TextView lblItemDescription = (TextView) newView.findViewById(R.id.lblDescription);
        
        
        String description = p.details;
        // Example: a 200-character description becomes its first 150 characters plus ..., 153 in
        // all; 150 characters or fewer are shown unchanged.
        if (description != null && description.length() > 150) {
        	description = description.substring(0, 150) + "...";
        }
        // Checked after truncation, which already skips null.
        if (description == null) {
			description = "No Details Available.";
		}
        
        lblItemName.setText(p.title);
        lblItemDescription.setText(description);
        
       	//initialize fetchable image instance 
       	// Local, so each fetch's callbacks set the cover of the row that asked for it.
       	final FetchableImageView image = (FetchableImageView) newView.findViewById(R.id.coverImage);

		try {
			// Only load cover images when storage permission is granted
			if (hasPermissions(parent.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				image.setListener(new FetchableImageView.FetchableImageViewListener() {
					@Override
					public void onImageFetched(Bitmap imgBmp, String imgUrl) {
						// A bitmap under 5 pixels wide is replaced with the default cover.
						if (imgBmp.getWidth() < 5) {
							image.setImageResource(R.drawable.defaultcover);
						}
					}
					@Override
					public void onImageFailure(String imgUrl) {
						image.setImageResource(R.drawable.defaultcover);
					}
				});
				image.setImage(p.coverImage, R.drawable.defaultcover);
			}
		} catch (Exception e) {
			// Any exception from the permission check or the fetch setup falls back to the default
			// cover.
			image.setImageResource(R.drawable.defaultcover);
		}

        return newView;
    }
    
    /**
     * Checks whether all the given permissions are granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
    	// With a null context or null array the loop is skipped and true is returned; an empty
    	// permission list also returns true.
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
