/*
 * Shows the donation products offered through Google Play In-app Billing. The host gives it the
 * billing service through setData before the view is created. onCreateView then either shows the
 * not-available message, when no service was given, or starts a background thread running
 * queryGooglePlay. That thread asks for details of seven fixed SKUs and builds a DonationModel for
 * each one it recognises. It then fetches owned purchases, hands both lists to the
 * DonationListAdapter and swaps the loading view for the list on the UI thread. onDestroy
 * interrupts the thread so that final view switch can be skipped.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DonateFragment extends Fragment {

	/**
	 * Set in onAttach, which runs before onCreateView, so the worker thread can use it for
	 * strings, the package name and runOnUiThread.
	 */
	private Activity activity;
	
	private LinearLayout loadingLayout;
	private ListView productList;
	private TextView notAvailable;
	/**
	 * Worker running queryGooglePlay; kept so onDestroy can interrupt it.
	 */
	private Thread queryThread;
	private TextView loadingStatus;
	/**
	 * Billing service handed in through setData; null means no query is started and the
	 * not-available text is shown.
	 */
	private IInAppBillingService mService;
	private DonationListAdapter adapter;
	
	/**
	 * Runs on queryThread so the blocking billing calls stay off the UI thread; every view change
	 * is posted back through runOnUiThread.
	 */
	private Runnable queryGooglePlay = new Runnable() {

		@Override
		public void run() {
			
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					loadingStatus.setText(activity.getString(R.string.status_querying_google_play));
				}
				
			});
			
			try {
				
				// Seven SKU strings from resources form the query; the reply may list them in any
				// order and may leave some out.
				ArrayList<String> productIds = new ArrayList<String>() {{
					add(activity.getString(R.string.sku_donate_onedollar));
					add(activity.getString(R.string.sku_donate_twodollar));
					add(activity.getString(R.string.sku_donate_threedollar));
					add(activity.getString(R.string.sku_donate_fourdollar));
					add(activity.getString(R.string.sku_donate_fivedollar));
					add(activity.getString(R.string.sku_donate_tendollar));
					add(activity.getString(R.string.sku_donate_twentydollar));
				}};
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", productIds);
				// Uses version 3 of the billing API to query one-off "inapp" products for this
				// package; the call blocks until the service replies.
				Bundle products = mService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
				
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loadingStatus.setText(activity.getString(R.string.status_reading_google_play_response));
					}
					
				});
				
				// A response code of 0 means success; any other code replaces the loading view
				// with the not-available message.
				if(products.getInt("RESPONSE_CODE")==0) {
					
					ArrayList<String> responseList = products.getStringArrayList("DETAILS_LIST");
					
					Log.i("DonateFragment:queryGooglePlay","responseList:"+responseList.toString());
					
					ArrayList<DonationModel> options = new ArrayList<DonationModel>();
					// Each entry is a JSON string. A SKU not among the seven is skipped. A missing
					// field throws JSONException, which ends the whole query with only a stack
					// trace and posts no view change.
					for(String object :responseList) {
						JSONObject productDetails = new JSONObject(object);
						String productId = productDetails.getString("productId");
						String productLabel=null;
						String productPrice = productDetails.getString("price");
						// Price in millionths of the currency unit, so 1.99 arrives as 1990000;
						// the adapter uses it only for sorting.
						int productPriceMicros = productDetails.getInt("price_amount_micros");
						String productDescription=null;
						
						if(productId.equals(activity.getString(R.string.sku_donate_onedollar))) {
							productLabel=activity.getString(R.string.label_donate_onedollar);
							productDescription=activity.getString(R.string.description_donate_onedollar);
							options.add(new DonationModel(productId,productLabel,productPrice,productDescription,productPriceMicros));
						} else if(productId.equals(activity.getString(R.string.sku_donate_twodollar))) {
							productLabel=activity.getString(R.string.label_donate_twodollar);
							productDescription=activity.getString(R.string.description_donate_twodollar);
							options.add(new DonationModel(productId,productLabel,productPrice,productDescription,productPriceMicros));
						} else if(productId.equals(activity.getString(R.string.sku_donate_threedollar))) {
							productLabel=activity.getString(R.string.label_donate_threedollar);
							productDescription=activity.getString(R.string.description_donate_threedollar);
							options.add(new DonationModel(productId,productLabel,productPrice,productDescription,productPriceMicros));
						} else if(productId.equals(activity.getString(R.string.sku_donate_fourdollar))) {
							productLabel=activity.getString(R.string.label_donate_fourdollar);
							productDescription=activity.getString(R.string.description_donate_fourdollar);
							options.add(new DonationModel(productId,productLabel,productPrice,productDescription,productPriceMicros));
						} else if(productId.equals(activity.getString(R.string.sku_donate_fivedollar))) {
							productLabel=activity.getString(R.string.label_donate_fivedollar);
							productDescription=activity.getString(R.string.description_donate_fivedollar);
							options.add(new DonationModel(productId,productLabel,productPrice,productDescription,productPriceMicros));
						} else if(productId.equals(activity.getString(R.string.sku_donate_tendollar))) {
							productLabel=activity.getString(R.string.label_donate_tendollar);
							productDescription=activity.getString(R.string.description_donate_tendollar);
							options.add(new DonationModel(productId,productLabel,productPrice,productDescription,productPriceMicros));
						} else if(productId.equals(activity.getString(R.string.sku_donate_twentydollar))) {
							productLabel=activity.getString(R.string.label_donate_twentydollar);
							productDescription=activity.getString(R.string.description_donate_twentydollar);
							options.add(new DonationModel(productId,productLabel,productPrice,productDescription,productPriceMicros));
						}
						
					}
					
					// Starts empty so the adapter still gets a list when the purchases call
					// returns a non-zero code.
					ArrayList<String> purchasedIds = new ArrayList<String>();
					
					//Get purchases
					Log.i("DonateFragment:queryGooglePlay","Getting purchases...");
					Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
					Log.i("DonateFragment:queryGooglePlay","Got purchases.");
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {
						Log.i("DonateFragment:queryGooglePlay","Good response.");
						purchasedIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					}
					
					Log.i("DonateFragment:queryGooglePlay","options:"+options.toString());
					Log.i("DonateFragment:queryGooglePlay","purchasedItems:"+purchasedIds.toString());
					
					// The adapter sorts the options by price here; the list redraws only after
					// notifyDataSetChanged runs on the UI thread below.
					adapter.setData(options, purchasedIds);
					
					Log.i("DonateFragment:queryGooglePlay","adapter.getCount:"+adapter.getCount());
					
					// Thread.interrupted also clears the flag; true here means onDestroy has
					// already interrupted the thread, so no view change is posted.
					if(!Thread.interrupted()) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Log.i("DonateFragment:queryGooglePlay", "Hiding loading view");
								productList.setVisibility(View.VISIBLE);
								loadingLayout.setVisibility(View.GONE);
								adapter.notifyDataSetChanged();
							}

						});

					}
					
				} else {
					if(!Thread.interrupted()) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadingLayout.setVisibility(View.GONE);
								productList.setVisibility(View.GONE);
								notAvailable.setVisibility(View.VISIBLE);
							}
							
						});
					}
					
				}
				
			} catch (RemoteException e) {
				// Billing failures are only printed, and the views keep the state they had.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}

	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View returnView = inflater.inflate(R.layout.fragment_donate, container,false);
		
		loadingLayout = (LinearLayout) returnView.findViewById(R.id.layout_donate_loading);
		loadingStatus = (TextView) returnView.findViewById(R.id.textview_donate_loading_status);
		productList = (ListView) returnView.findViewById(R.id.listview_donate_options);
		notAvailable = (TextView) returnView.findViewById(R.id.textview_donate_iab_not_available);
		
		// setData must have run before this point; otherwise the not-available text is shown and
		// no thread starts.
		if(mService==null) {
			notAvailable.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			productList.setVisibility(View.GONE);
		} else {
			notAvailable.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			// The adapter casts the activity to its listener, so the host activity must implement
			// DonationListAdapterListener.
			adapter = new DonationListAdapter(activity);
			productList.setAdapter(adapter);
			queryThread = new Thread(queryGooglePlay);
			queryThread.start();
		}
		
		return returnView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		this.activity=activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onDestroy() {
		if(queryThread!=null) {
			queryThread.interrupt();
		}
		super.onDestroy();
	}
	
	public void setData(IInAppBillingService mService) {
		this.mService=mService;
	}
	
	/**
	 * One donation option parsed from the billing reply; the constructor is private, so only code
	 * inside DonateFragment can build one.
	 */
	public class DonationModel {
		
		private String productId;
		private String label;
		private String price;
		private String description;
		private int priceMicros;
		
		private DonationModel(String prodId, String prodLabel, String prodPrice, String prodDescription, int priceMicros) {
			this.productId=prodId;
			label=prodLabel;
			price=prodPrice;
			description=prodDescription;
			this.priceMicros=priceMicros;
		}
		
		public String getProductId() { return productId; }
		public String getPrice() { return price; }
		public String getLabel() { return label; }
		public String getDescription() { return description; }
		public int getPriceMicros() { return priceMicros; }
		
		@Override
		public String toString() {
			// Only the SKU goes into the text, which keeps the logged options list short.
			return "productId:"+productId;
		}
		
	}

}
