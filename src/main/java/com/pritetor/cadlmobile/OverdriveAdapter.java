/*
 * Builds list rows for ObjOverdriveItem entries: title, media type and copies text, plus a cover
 * image fetched from its URL. The copies text is red when isAvailable is false and green
 * otherwise. Rows are reused through convertView, so each call sets all three texts, the color and
 * the image listener again. Unlike NewOnOrderAdapter, this adapter starts the cover fetch without
 * a permission check.
 */
package com.pritetor.cadlmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;

import java.util.List;

public class OverdriveAdapter extends ArrayAdapter<ObjOverdriveItem> {
    Context context; 
    int resource;
    String response;
    

    public OverdriveAdapter(Context context, int resource, List<ObjOverdriveItem> objects) {
        super(context, resource, objects);   
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout newView;
        
        ObjOverdriveItem p = getItem(position);
     

        // Inflate a new view if necessary.
        if (convertView == null) {
            newView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(inflater);
            // As in NewOnOrderAdapter, the row is inflated into a new LinearLayout wrapper, so a
            // reused convertView is always a LinearLayout.
            vi.inflate(resource, newView, true);
        } else {
            newView = (LinearLayout) convertView;
        }
        
        TextView lblItemName = (TextView) newView.findViewById(R.id.lblTitle);
        TextView lblItemMaterial = (TextView) newView.findViewById(R.id.lblMaterial);
        TextView lblItemCopies = (TextView) newView.findViewById(R.id.lblCopies);
        
        lblItemName.setText(p.title);
        lblItemMaterial.setText(p.mediaType);
        lblItemCopies.setText(p.copiesAvailable);
        
        // Both branches set a color, so a reused row never keeps the color of the item it showed
        // before.
        if (p.isAvailable == false) {
        	lblItemCopies.setTextColor(Color.RED);
        } else {
        	lblItemCopies.setTextColor(Color.GREEN);
        }
        
       	//initialize fetchable image instance 
       	// Local, so each fetch's callbacks set the cover of the row that asked for it.
       	final FetchableImageView image = (FetchableImageView) newView.findViewById(R.id.coverImage);
       	image.setListener(new FetchableImageView.FetchableImageViewListener() {
       		@Override
       		public void onImageFetched(Bitmap imgBmp, String imgUrl) {
                // A bitmap under 5 pixels wide is replaced with the default cover, as is a failed
                // fetch below.
                if (imgBmp.getWidth()<5) {
       				image.setImageResource(R.drawable.defaultcover);
       			}
       		}
       		@Override
       		public void onImageFailure(String imgUrl) {
       			image.setImageResource(R.drawable.defaultcover);
       		}
       	});
        image.setImage(p.coverImage, R.drawable.defaultcover);

        return newView;
    }

}
