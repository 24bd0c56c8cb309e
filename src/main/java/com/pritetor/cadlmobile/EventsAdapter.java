/*
 * Turns each ObjEvent into a list row. With no recycled view, it inflates resource into a new
 * LinearLayout wrapper; otherwise it reuses convertView. Each row shows the title, a "date at
 * time" line and a location line.
 */
package com.pritetor.cadlmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class EventsAdapter extends ArrayAdapter<ObjEvent> {

	/**
	 * The row layout id, kept because getView inflates it for every row it builds.
	 */
	int resource;
	String response;
	Context context;

	// Initialize adapter
	public EventsAdapter(Context context, int resource, List<ObjEvent> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout EventView;

		// Get the current event
		ObjEvent event = getItem(position);

		// Inflate the view
		if (convertView == null) {
			EventView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);
			// With attachToRoot true, the inflated layout becomes a child of the wrapper, and the
			// wrapper is the row returned. That is why a recycled convertView can be cast back to
			// LinearLayout.
			vi.inflate(resource, EventView, true);
		}

		else {
			EventView = (LinearLayout) convertView;
		}

		// Set title for the event
		TextView title = (TextView) EventView.findViewById(R.id.eventTitle);
		title.setText(event.eventName);

		// Set date and time for the event
		TextView eventDateTime = (TextView) EventView.findViewById(R.id.eventDateTime);
		eventDateTime.setText(event.eventDate + " at " + event.eventTime);

		// Set location and library for the event
		TextView address = (TextView) EventView.findViewById(R.id.eventLocationType);
		// A location longer than one character gives "location at library", such as "Room A at
		// Main". An empty or one-character location shows only the library.
		if(event.eventLocation.length()>1){
			address.setText(event.eventLocation + " at " + event.eventLibrary);	
		} else {
			address.setText(event.eventLibrary);
		}
		

		return EventView;
	}
}
