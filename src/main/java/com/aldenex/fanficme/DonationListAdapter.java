/*
 * Turns the sorted donation options into list rows, marking each as purchased or available. A tap
 * on a row goes to the host activity's donate callback. DonateFragment fills the adapter through
 * setData from its worker thread and then asks for a redraw.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DonationListAdapter extends BaseAdapter {

	private DonationListAdapterListener mListener;
	
	private Activity activity;
	private ArrayList<DonateFragment.DonationModel> data = new ArrayList<DonateFragment.DonationModel>();
	/**
	 * Set only by setData, and getView reads it, so setData must run before the list draws any
	 * row.
	 */
	private ArrayList<String> purchasedIds;
	
	public DonationListAdapter(Activity act) {
		activity=act;
		mListener = (DonationListAdapterListener) activity;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when there is no recycled view to reuse.
			convertView = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.donation_listitem, null);
		}
		
		TextView label = (TextView) convertView.findViewById(R.id.textview_donation_listitem_label);
		TextView description = (TextView) convertView.findViewById(R.id.textview_donation_listitem_description);
		TextView price = (TextView) convertView.findViewById(R.id.textview_donation_listitem_price);
		TextView purchased = (TextView) convertView.findViewById(R.id.textview_donation_listitem_purchased);
		
		label.setText(data.get(position).getLabel());
		description.setText(data.get(position).getDescription());
		price.setText(data.get(position).getPrice());
		if(purchasedIds.contains(data.get(position).getProductId())) {
			purchased.setText(activity.getString(R.string.label_purchased));
		} else {
			purchased.setText(activity.getString(R.string.label_available));
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
	        // Captures the row's position at bind time, so a recycled view reports the item it now
	        // shows.
	        private int pos = position;
			@Override
	        public void onClick(View v) {
				mListener.donate(data.get(pos).getProductId());
	        }  
	    });
		return convertView;
	}
	
	/**
	 * The host activity implements this to start the purchase for the tapped SKU.
	 */
	public interface DonationListAdapterListener {
		public void donate(String id);
	}
	
	public void setData(ArrayList<DonateFragment.DonationModel> newData, ArrayList<String> purchasedIds) {
		this.purchasedIds=purchasedIds;
		this.data=newData;
		
		//Sort found items
		boolean done=false;
		while(!done) {
			done=true;
			for(int x=0; x<data.size()-1; x++) {
				if(data.get(x).getPriceMicros()>data.get(x+1).getPriceMicros()) {
					done=false;
					DonateFragment.DonationModel temp = data.get(x);
					data.set(x, data.get(x+1));
					data.set(x+1, temp);
					break;
				}
			}
		}
	}

}
