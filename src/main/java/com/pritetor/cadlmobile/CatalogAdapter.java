/*
 * Turns each ObjItem in the list into a row showing its title, author and material, plus a cover
 * image that is fetched in the background. getView either inflates the constructor's layout into a
 * fresh LinearLayout or reuses the recycled row. It then sets all three labels again every time,
 * so a reused row shows the new item's text. The cover view gets its fetch listener before the
 * fetch starts, so both a fetched image and a failed fetch can fall back to the default cover.
 */
package com.pritetor.cadlmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;

import java.util.List;

/**
 * Renders catalog search results: title, author, material and cover.
 */
public class CatalogAdapter extends ArrayAdapter<ObjItem> {
    /**
     * Layout id inflated for each new row. It must contain lblTitle, lblAuthor, lblMaterial and
     * coverImage, or the lookups below return null.
     */
    int resource;

    public CatalogAdapter(Context context, int resource, List<ObjItem> objects) {
        super(context, resource, objects);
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
            // attachToRoot true puts the inflated layout inside newView, which is why a recycled
            // convertView can be cast straight back to LinearLayout.
            vi.inflate(resource, newView, true);
        } else {
            newView = (LinearLayout) convertView;
        }

        TextView lblItemName = (TextView) newView.findViewById(R.id.lblTitle);
        TextView lblItemAuthor = (TextView) newView.findViewById(R.id.lblAuthor);
        TextView lblItemMaterial = (TextView) newView.findViewById(R.id.lblMaterial);

        lblItemName.setText(p.title);
        lblItemAuthor.setText(p.author);
        lblItemMaterial.setText(p.material);

        // Local, so each fetch's callbacks set the cover of the row that asked for it.
        final FetchableImageView image = (FetchableImageView) newView.findViewById(R.id.coverImage);
        // The listener is set before setImage, so the fetch started below reports to this row's
        // cover view.
        image.setListener(new FetchableImageView.FetchableImageViewListener() {
            @Override
            public void onImageFetched(Bitmap imgBmp, String imgUrl) {
                // Images narrower than 5 pixels are swapped for the default cover.
                if (imgBmp.getWidth() < 5) {
                    image.setImageResource(R.drawable.defaultcover);
                }
            }
            @Override
            public void onImageFailure(String imgUrl) {
                image.setImageResource(R.drawable.defaultcover);
            }
        });
        // The default cover is also passed as the placeholder, so the row shows it until one of
        // the listener callbacks runs.
        image.setImage(p.coverImage, R.drawable.defaultcover);

        return newView;
    }

}
