/*
 * Builds list rows for a mixed list of checkout and hold items, picking a checkout or hold cell
 * layout for each item and filling its title, status text, background colour and action buttons
 * from the item's flags. Section headers appear only at position 0, labelled with checkout totals,
 * and at intHoldsStartIndex, labelled with hold totals. The headers line up only when checkouts
 * come before holds and that field holds the first hold's index. Header counts are recomputed each
 * time a header row is built, by scanning the whole backing list through the private total
 * methods.
 */
package com.pritetor.cadlmobile;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class AccountItemsAdapter extends ArrayAdapter<Object> {

	Context context;
	int resource;
	private List<Object> items;
	String response;
	/**
	 * Index of the first hold row. It defaults to 0, and then position 0 meets both header tests,
	 * so the holds label is set second and replaces the checkouts label.
	 */
	public int intHoldsStartIndex;
	
	
	public int totalHolds;
	public int totalCheckouts;
	
	//--helpful event methods

	private int getTotalHolds(){
		//total = all holds
		int total = 0;
		for (int i=0; i< items.size(); i++) {
			Object obj = items.get(i);
			if(obj instanceof ObjHoldItem){
				total ++;
			}
		}
		return total;
	}
	
	private int getTotalCheckouts(){
		//total = all checkouts
		int total = 0;
		for (int i=0; i< items.size(); i++) {
			Object obj = items.get(i);
			if(obj instanceof ObjCheckoutItem){
				total ++;
			}
		}
		return total;
	}
	
	private int getTotalOverdues(){
		//total = all checkouts that are overdue
		int total = 0;
		for (int i=0; i< items.size(); i++) {
			Object obj = items.get(i);
			if(obj instanceof ObjCheckoutItem){
				ObjCheckoutItem check = (ObjCheckoutItem) obj;
				if(check.isOverdue){
					total++;
				}
			}
		}
		return total;
	}

	private int getTotalReadyHolds(){
		//total = all holds ready
		int total = 0;
		for (int i=0; i< items.size(); i++) {
			Object obj = items.get(i);
			if(obj instanceof ObjHoldItem){
				ObjHoldItem check = (ObjHoldItem) obj;
				if(check.isReady){
					total ++;
				}
			}
		}
		return total;
	}

	public AccountItemsAdapter(Context context, int resource, List<Object> objects) {
		super(context, resource, objects);
	    // keep a reference to the list for the totals
		items = objects;
		this.resource = resource;
	}
	
	
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		
		LinearLayout item;
		
		Object obj = getItem(position);

		
	      // Both branches build a fresh LinearLayout and inflate into it, so a recycled
	      // convertView is never reused. A row's layout therefore always matches the current
	      // item's type, even when a hold row is handed back for a checkout position.
	      if (convertView == null) {
	          item = new LinearLayout(getContext());
	   
	          String inflater = Context.LAYOUT_INFLATER_SERVICE;
	          LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
	   
	          if (obj instanceof ObjHoldItem){
		          li.inflate(R.layout.cell_hold, item, true);
		          Log.e("HOLD CELL", Integer.toString(position));
	          } else if (obj instanceof ObjCheckoutItem) {
		          li.inflate(R.layout.cell_checkout, item, true);
		          Log.e("CHECKOUT CELL", "CELL");
	          }
	      } else {
	          item = new LinearLayout(getContext());
	          String inflater = Context.LAYOUT_INFLATER_SERVICE;
	          LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
	   
	          if (obj instanceof ObjHoldItem){
		          li.inflate(R.layout.cell_hold, item, true);
		          Log.e("HOLD CELL", Integer.toString(position));
	          } else if (obj instanceof ObjCheckoutItem) {
		          li.inflate(R.layout.cell_checkout, item, true);
		          Log.e("CHECKOUT CELL", "CELL");
	          }
	      }

		
		TextView lblTitle = (TextView) item.findViewById(R.id.lblTitle);
		TextView lblStatus = (TextView) item.findViewById(R.id.lblStatus);
		TextView lblSectionLabel = (TextView) item.findViewById(R.id.lblSectionLabel);
		LinearLayout layoutHeader = (LinearLayout) item.findViewById(R.id.layoutHeader);
		LinearLayout mainLayout = (LinearLayout) item.findViewById(R.id.mainLayout);

		// Example: 3 checkouts followed by 2 holds, with intHoldsStartIndex set to 3, gives a "3
		// Checkouts (1 Overdue)" header on row 0 and a "2 Holds (0 Ready)" header on row 3. Every
		// other row hides its header.
		if(position == 0 || position == intHoldsStartIndex){
			//first position means this is a checkout... show checkout header
			layoutHeader.setVisibility(View.VISIBLE);
			if(position == 0){
				lblSectionLabel.setText(Integer.toString(getTotalCheckouts()) + " Checkouts (" +  Integer.toString(getTotalOverdues()) + " Overdue)");
			}
			
			if(position == intHoldsStartIndex){
				//first holds item
				lblSectionLabel.setText(Integer.toString(getTotalHolds()) + " Holds (" + Integer.toString(getTotalReadyHolds()) + " Ready)");
			}
		} else {
			layoutHeader.setVisibility(View.GONE);
		}

		
		if(obj instanceof ObjHoldItem){
			ObjHoldItem hold = (ObjHoldItem) obj;
			Button btnCancel = (Button) item.findViewById(R.id.btnCancel);
			Button btnFreeze = (Button) item.findViewById(R.id.btnFreeze);
			// The tags carry the hold's ID and freeze ID on the buttons, so a click handler given
			// only the button view can tell which hold it belongs to.
			btnCancel.setTag(hold.itemID);
			btnFreeze.setTag(hold.itemFreezeId);
			
			
			String itemTitle = hold.itemTitle;
			// Titles longer than 150 characters are cut to their first 150 plus "...", so a
			// 200-character title shows 153 characters, while one of exactly 150 is left whole.
			if(hold.itemTitle.length() > 150){
				itemTitle = hold.itemTitle.substring(0, 150) + "...";
			}
			lblTitle.setText(itemTitle);
			lblStatus.setText(hold.itemStatus);
			
			if(hold.isReady){
				mainLayout.setBackgroundColor(Color.parseColor("#c6ffa1"));
				//hide freeze & cancel... its already at the pickup location spot
				btnCancel.setVisibility(View.INVISIBLE);
				btnFreeze.setVisibility(View.INVISIBLE);
			} 
			

			// Visibility is set again here whatever the ready branch above did, which keeps cancel
			// hidden for ready holds and shows it only for cancellable holds that are still
			// waiting.
			if(hold.isCancellable && !hold.isReady){
				btnCancel.setVisibility(View.VISIBLE);
			} else {
				btnCancel.setVisibility(View.INVISIBLE);
			}
			
			// Runs after the ready check, so a hold that is both ready and frozen ends up with the
			// frozen colour.
			if(hold.isFrozen){
				mainLayout.setBackgroundColor(Color.parseColor("#cfdeff"));
				btnFreeze.setText("UNFREEZE");
			} else {
				btnFreeze.setText("FREEZE");
			}
			if(hold.isFreezable && !hold.isReady){
				btnFreeze.setVisibility(View.VISIBLE);
			} else {
				btnFreeze.setVisibility(View.INVISIBLE);
			}
			
		} else {
			ObjCheckoutItem checkout = (ObjCheckoutItem) obj;
			Button btnRenew = (Button) item.findViewById(R.id.btnRenew);
			btnRenew.setTag(checkout.itemID);
			String itemTitle = checkout.itemTitle;
			if(checkout.itemTitle.length() > 150){
				itemTitle = checkout.itemTitle.substring(0, 150) + "...";
			}
			lblTitle.setText(itemTitle);
			lblStatus.setText(checkout.itemStatus);
	        if(checkout.isDueSoon){
	        	mainLayout.setBackgroundColor(Color.YELLOW);
	        }
	        
	        // Checked after due-soon, so a checkout flagged both ways shows the overdue colour.
	        if(checkout.isOverdue){
	        	//light salmon
	        	mainLayout.setBackgroundColor(Color.parseColor("#FFB2B2"));
	        }
		}
		
        return item;
	}

}
