/*
 * Turns a list of ObjHoldItem into row views. getView reuses the recycled row when one is passed
 * in. Otherwise it creates a LinearLayout and inflates the stored layout resource into it, then
 * looks up the title and material text views in the row.
 */
package com.pritetor.cadlmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;

import java.util.List;

public class HoldsAdapter extends ArrayAdapter<ObjHoldItem> {
    int resource;
    String response;
    Context context;
    FetchableImageView image;
    //Initialize adapter
    public HoldsAdapter(Context context, int resource, List<ObjHoldItem> items) {
        super(context, resource, items);
        // Keeps the layout id because getView inflates it itself for each new row.
        this.resource=resource;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //convertView which is recyclable view
        View currentView = convertView;

        ObjHoldItem productItem=getItem(position);

        //The child views in each row.
        TextView txtTitle;
        TextView txtDescription;

        //Create a new view

        if(currentView==null){
            currentView=new LinearLayout(getContext());



            String inflater=Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li=(LayoutInflater)getContext().getSystemService(inflater);
            // With attachToRoot true the layout's contents go inside the new LinearLayout, so the
            // returned row is that wrapper, not the layout's own root.
            li.inflate(resource, (ViewGroup)currentView,true);



        }

        txtTitle=(TextView) currentView.findViewById(R.id.lblTitle);
        txtDescription=(TextView) currentView.findViewById(R.id.lblMaterial);



        return currentView;
    }
}
