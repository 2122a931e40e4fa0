/*
 * List of in-app guides. onCreate opens the database, runs loadInapps and registers a receiver for
 * the download service's broadcasts, and onResume runs loadInapps again. loadInapps starts an
 * import for the guide and then a worker thread. That thread sends one handler the in-apps from
 * the local database and then the free items parsed from the remote list, each message replacing
 * what is shown. The receiver moves the progress bar of the matching in-app row.
 */
package com.evsavel.guides.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.guides.evsavel.menorca.R;
import com.evsavel.guides.EvsavelActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.GuideDatabase;
import unnamed.InAppAdapter;
import unnamed.InAppItem;
import unnamed.InappAdApi;
import unnamed.NetworkUtils;
import unnamed.TrackerHelper;
import unnamed.Utils;

public class InappListActivity extends EvsavelActivity {

	private ArrayList<InAppItem> inapps = new ArrayList<InAppItem>();
	
	private ListView listView;
    private GuideDatabase dataSource;
	private InAppAdapter adapter;
	private ProgressBar progressBar;
	
	
	private DownloadServiceReceiver downloadReceiver;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp_list_window);
		
		getActionBar().setTitle(R.string.inspiration);
		
		dataSource = new GuideDatabase(this);
		dataSource.open();
		
		listView = ((ListView) findViewById(R.id.list));
		
		loadInapps();
	
		registerDownloadReceiver();
	}
	
	private void loadInapps() {
		
		progressBar = ((ProgressBar) findViewById(R.id.progress));
		progressBar.setVisibility(View.VISIBLE);
	
			
		// Without a guide id nothing is imported and the activity finishes.
		if(dataSource.getGuideId()!=null){
			InappAdApi.importInapps(InappListActivity.this, dataSource.getGuideId(), getString(R.string.LANG_ISO), new Handler(){
				
			});
		}else{
			finish();
		}

		// Created on the main thread, so list and view changes run there. Both worker messages
		// land here in order, so the second list replaces the first.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				inapps = (ArrayList<InAppItem>) msg.obj;
				
				if(inapps.size()==0){
					findViewById(R.id.alert).setVisibility(View.VISIBLE);
					// The rows of an earlier list go too, so no row is left for a tap to miss.
					listView.setAdapter(null);
				}else{
					listView.setBackgroundColor(Color.parseColor("#000000"));
					
					adapter = new InAppAdapter(InappListActivity.this, inapps);
					listView.setAdapter(adapter);
					
					listView.setOnScrollListener(new InappScrollListener());
					
					adapter.notifyDataSetChanged();

					//Set Item Click listener
		            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {

							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), InappViewActivity.class);
							// Reads the inapps field at click time, which holds the list last
							// given to the adapter.
							intent.putExtra("inapp_id", inapps.get(position).id);
							startActivity(intent);
							
						}
					});
				}

				progressBar.setVisibility(View.GONE);
				
			}
		};
		
		Thread t = new Thread() {
			public void run() {
				
				Message localMessage = new Message();
				localMessage.setTarget(handler);
				
				
				// The local database list is sent first, so something can show before the network
				// reply.
				inapps = dataSource.getInApps("");
				localMessage.obj = inapps;
				localMessage.sendToTarget();
				
				ArrayList<InAppItem> free_inapps = new ArrayList<InAppItem>();
				
				Message inappMessage = new Message();
				inappMessage.setTarget(handler);
								
				// The reply is expected as {"response":{"status":...,"inapps":[...]}}. Any parse
				// or network failure goes to the catch.
				String response = NetworkUtils.httpGet(InappAdApi.getInappListUrl(InappListActivity.this, dataSource.getGuideId(), getString(R.string.LANG_ISO)));
				try {
					JSONObject json = new JSONObject(response);
					json = json.getJSONObject("response");
					if(json.getString("status").equals("ok")){
						JSONArray inapps_array = json.getJSONArray("inapps");
						
						for (int i = 0; i < inapps_array.length(); i++) {
							InAppItem in = new InAppItem();
							json = inapps_array.getJSONObject(i);
							
							in.id = json.getString("id");
							in.title = json.getString("title");
							in.username = json.getString("userName");
							in.userBio = json.getString("userBio");
							in.numPois = json.getString("numpois");
							in.imageUrl = json.getString("imgurl");
							in.avatar = json.getString("avatar");
							in.description = json.getString("desc");
							in.init("");

							// Only entries whose "free" is exactly "true" get a product id and POI
							// list and are kept. Other entries are built and then dropped.
							if(json.getString("free").equals("true")){
								in.pid = json.getString("product_identifier");
								in.poiList = json.getString("poi_list");
								
								in.free = true;
								
								free_inapps.add(in);
							}else{
								in.free = false;
							}
						}
					}
					inappMessage.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					inappMessage.what = 0;
				}
				
				// Sent even after a failure, carrying whatever free items were parsed before it.
				inappMessage.obj = free_inapps;
				inappMessage.sendToTarget();
			}
		};
		t.start();
		
	}
	
	/**
	 * When scrolling stops, it disables the adapter, builds a view for each visible position and
	 * then notifies the list. It enables the adapter again while scrolling.
	 */
	public class InappScrollListener implements AbsListView.OnScrollListener{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {}

		@Override
		public void onScrollStateChanged(AbsListView listView, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
		        adapter.setEnabled(false);
				for (int p = listView.getFirstVisiblePosition(), np = listView.getLastVisiblePosition(); p <= np; ++p) {
		        	adapter.getView(p, null, null);
		        }
		        adapter.notifyDataSetChanged();
		    } else {
		       adapter.setEnabled(true);
		    }
		}
	}
	
	
	/*
	 * Register download receiver
	 */
	private void registerDownloadReceiver() {
		downloadReceiver = new DownloadServiceReceiver();
		registerGuidesServiceReceiver(downloadReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateLocale();

		//Send Tracker
		TrackerHelper.trackScreen(this, "/imprescindibles");

		loadInapps();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from unregistering is ignored.
			unregisterReceiver(downloadReceiver);
		} catch (Exception e) {}
		dataSource.close();
	}
	
	public class DownloadServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			String message = intent.getStringExtra("message");
			String objectType = intent.getStringExtra("object_type");
			String objectId = intent.getStringExtra("object_id");
			
			Utils.log("broadcast: "+ type +" - "+ message +" - "+ objectType +" - "+ objectId);
			
			// Handles only progress broadcasts for in-app items with a positive value. A message
			// that is not a number counts as 0.
			int progress = 0;
			try {
				progress = Integer.parseInt(message);
			} catch (NumberFormatException e) {}
			// For example, type "progress", object type "inapp", message "45" and id "12" set the
			// bar to 45 in the visible row whose tag reads "12".
			if("inapp".equals(objectType) && "progress".equals(type) && progress>0){

	            for(int index = listView.getFirstVisiblePosition(), j = listView.getLastVisiblePosition(); index <= j; ++index){
	            	View view = adapter.getView(index, null, null);
	            	if(view.getTag().toString().equals(objectId)){
	                	((ProgressBar) view.findViewById(R.id.progress_bar)).setProgress(progress);
	                }
	            }
				adapter.notifyDataSetChanged();
			}
		}
	}
	
}
