/*
 * Shows one in-app package read from the local guide database by the "inapp_id" extra, lists its
 * points of interest and drives its download through a background service. onCreate opens the
 * database and registers a broadcast receiver before loadInapp fills the screen. Broadcasts about
 * this package move the progress bar, disable the button while unpacking and reload the screen
 * when the download ends. The downloading and downloaded flags, taken from the stored status,
 * decide in updateButtons which button shows and whether a tap starts, resumes or pauses the
 * service. onDestroy closes the database and unregisters the receiver.
 */
package com.evsavel.guides.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.guides.evsavel.menorca.R;
import com.evsavel.guides.EvsavelActivity;

import java.util.ArrayList;

import unnamed.GuideData;
import unnamed.GuideDatabase;
import unnamed.ImageLoader;
import unnamed.InAppItem;
import unnamed.NetworkUtils;
import unnamed.TrackerHelper;
import unnamed.Utils;

public class InappViewActivity extends EvsavelActivity {

	/**
	 * Opened in onCreate and closed in onDestroy; every item and status lookup on this screen goes
	 * through it.
	 */
	private GuideDatabase database;
	private AlertDialog.Builder dialogBuilder;

	/**
	 * Key for every database lookup; broadcasts are matched against inapp.id, the id of the row
	 * loaded for it.
	 */
	private String inappId = "";
	private InAppItem inapp;
	private Button downloadButton;
	private Button downloadedButton;
	private TextView newExperiencesText;
	/**
	 * Set to true when the stored status is "downloaded"; from then on each point row shows its
	 * image and counts, and updateButtons shows the disabled gray button.
	 */
	private Boolean downloaded = false;
	/**
	 * Reread from the database on each loadInapp; updateButtons treats "unzip" the same as
	 * downloaded.
	 */
	private String downloadState;
	/**
	 * True when the stored status is "downloading" or "unzip", or after startDownload; only
	 * pauseDownload clears it.
	 */
	private Boolean downloading = false;
	private ProgressBar progressBar;
	private DownloadServiceReceiver downloadReceiver;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.inapp_view);

		dialogBuilder = new AlertDialog.Builder(this);

		downloadButton = (Button) findViewById(R.id.download_button_green);
		downloadedButton = (Button) findViewById(R.id.downloaded_button_gray);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		database = new GuideDatabase(this);
		database.open();

		// Registered here and unregistered in onDestroy, so it listens for the whole life of the
		// screen.
		registerDownloadReceiver();

		Bundle extras = getIntent().getExtras();
		inappId = extras.getString("inapp_id");

		// Any exception while reading or showing the item ends the activity instead of leaving the
		// screen half filled.
		try {
			loadInapp();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		database.close();

		// An exception from unregistering is caught and dropped so it does not escape onDestroy.
		try{
			this.unregisterReceiver(downloadReceiver);

		} catch (Exception e){

		}
	}

	@Override
	public void onResume(){
		super.onResume();

		updateLocale();

	}

	/**
	 * Handles broadcasts whose extras give type, message, object_type and object_id.
	 */
	public class DownloadServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			String message = intent.getStringExtra("message");

			String objectType = intent.getStringExtra("object_type");
			String objectId = intent.getStringExtra("object_id");

			Utils.log("broadcast: " + type + " - " + message + " - "+ objectType + " - " + objectId);

			// Only broadcasts for this exact package are handled; the null check covers messages
			// arriving before loadInapp has set inapp.
			if("inapp".equals(objectType) && inapp != null && objectId != null && objectId.equals(inapp.id)){

				if ("progress".equals(type)) {
					try {
						// For "progress" the message carries the value as text, e.g. "42" sets the
						// bar to 42; non-numeric text is logged and ignored.
						progressBar.setProgress(Integer.parseInt(message));
					} catch (NumberFormatException e) {
						Utils.log("broadcast: invalid progress " + message);
					}
				}
				// While unpacking, the button is disabled so a tap cannot pause or restart the
				// service.
				if ("unzip".equals(type)) {
					downloadButton.setEnabled(false);
				}
				if ("end".equals(type)) {
					try{
						TrackerHelper.trackEvent(InappViewActivity.this, "inapps", "download_inapp", inapp.title + ": " + inappId);
					}catch(Exception e){}

					// Reloading rereads the stored status, so the rows and buttons follow whatever
					// status the service left at the end.
					loadInapp();
				}

			}
		}
	}

	private void loadInapp() {

		inapp = database.getInApp(inappId);

		this.getActionBar().setTitle(inapp.title);

		downloadState = database.getInAppStatus(inappId);

		TextView appTitleText = (TextView) findViewById(R.id.app_title);
		TextView appCant = (TextView) findViewById(R.id.poi_number);
		final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		ImageView bgImg = (ImageView) findViewById(R.id.background_image);
		newExperiencesText = (TextView) findViewById(R.id.new_experiences_text);
		TextView descriptionText = (TextView) findViewById(R.id.inapp_description);
		TextView authorName = (TextView) findViewById(R.id.author_name);
		TextView authorSubName = (TextView) findViewById(R.id.author_bio);
		ImageView authorImage = (ImageView) findViewById(R.id.author_avatar);

		// These flags are only ever set to true here, never back to false.
		if(downloadState.equals("downloading") || downloadState.equals("unzip")){
			downloading = true;
		}

		if(downloadState.equals("downloaded")){
			downloaded = true;
		}

		appTitleText.setText(inapp.title);

		// Screen path is the title lower-cased with spaces turned into underscores, e.g. "Best
		// Beaches" gives "/imprescindibles/best_beaches".
		TrackerHelper.trackScreen(this,"/imprescindibles/"+inapp.title.toLowerCase().replace(" ", "_"));

		appCant.setText(inapp.numPois);
		// Replaces the _NUMBER_ placeholder with the point count; on a reload the placeholder is
		// already gone, so the text stays as first filled.
		newExperiencesText.setText(((String) newExperiencesText.getText()).replace("_NUMBER_", inapp.numPois));

		descriptionText.setText(inapp.description);

		authorName.setText(inapp.username);
		authorSubName.setText(inapp.userBio);

		// The spinner over the background image is hidden once the loader posts a message to this
		// handler.
		ImageLoader.getInstance().loadInto(inapp.imageUrl, "", "", bgImg, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progress.setVisibility(View.GONE);
			}
		});
		ImageLoader.getInstance().loadInto(inapp.avatar, "", "", authorImage, new Handler() {

		});

		// Agrego todos los pois que tiene
		if(inapp.pois.size() > 0){
			// Rows are cleared first because loadInapp runs again after each finished download and
			// would otherwise append duplicates.
			final ViewGroup insertPoint = (ViewGroup) findViewById(R.id.inapps_rows_containter);
			insertPoint.removeAllViews();

			ArrayList<GuideData> pois = inapp.pois;

			for(int poi = 0; poi < pois.size(); poi++){
				View v = View.inflate(this, R.layout.inapp_view_poi_item, null);

				TextView poiName = (TextView) v.findViewById(R.id.poi_name);
				poiName.setText(pois.get(poi).name);
				final TextView experiencias = (TextView) v.findViewById(R.id.cant_experiences);
				final TextView multimedias = (TextView) v.findViewById(R.id.cant_media);

				// The point id is kept as the row's tag so the click listener can pass it as the
				// "poi_id" extra to PoiViewActivity.
				v.setTag(pois.get(poi).id);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent myIntent = new Intent();
						myIntent.setClass(InappViewActivity.this.getApplicationContext(), PoiViewActivity.class);
						myIntent.putExtra("poi_id", "" + v.getTag());
						startActivity(myIntent);
					}
				});

				// Dark background, the image from the "imagenes_rincon/" asset folder, and comment
				// and picture counts appear only once downloaded.
				if(downloaded){
					View poiBack = v.findViewById(R.id.main_backhground);
					poiBack.setBackgroundColor(Color.parseColor("#35373d"));

					ImageView imgPoi = (ImageView) v.findViewById(R.id.poi_image);
					Utils.log("inapp Img poi " + pois.get(poi).imageName);
					imgPoi.setImageDrawable(ImageLoader.getInstance().getAssetDrawable("imagenes_rincon/", pois.get(poi).imageName));
					imgPoi.setVisibility(View.VISIBLE);

					experiencias.setText(pois.get(poi).countComments);
					multimedias.setText(pois.get(poi).countPictures);
				}

				insertPoint.addView(v);
			}

			// When downloaded, the first two placeholder rows are hidden and the third is shown.
			if(downloaded){
				findViewById(R.id.fake_inapp_row).setVisibility(View.GONE);
				findViewById(R.id.fake_inapp_row_2).setVisibility(View.GONE);
				findViewById(R.id.fake_inapp_row_3).setVisibility(View.VISIBLE);
			}
		}

		updateButtons();
	}

	/**
	 * Downloaded or unpacking shows the disabled gray button with a full bar; otherwise the green
	 * button's text and listener depend on whether a download is under way and whether the service
	 * runs.
	 */
	private void updateButtons() {
		if(downloaded || downloadState.equals("unzip")){
			downloadButton.setVisibility(View.GONE);

			downloadedButton.setVisibility(View.VISIBLE);
			downloadedButton.setEnabled(false);
			newExperiencesText.setVisibility(View.GONE);
			progressBar.setProgress(100);
		}else{
			downloadButton.setVisibility(View.VISIBLE);
			downloadedButton.setVisibility(View.GONE);

			// A download still marked in progress while no service runs is offered as a resume.
			if(downloading){
				if(!database.isServiceRunning()){
					downloadButton.setText(getText(R.string.resume_download));
				}else{
					downloadButton.setText(getText(R.string.downloading));
					// Left enabled: a tap while the service runs pauses the download.
					downloadButton.setEnabled(true);
				}

				downloadButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Service state is checked when tapped, not when the listener is set, so
						// the same button both pauses and resumes.
						if(database.isServiceRunning()){
							pauseDownload();
						}else{
							startDownload();
						}
					}
				});
			}else{
				downloadButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startDownload();
					}
				});

			}
		}
	}

	/**
	 * Needs a network connection and mounted external storage; otherwise an alert names what is
	 * missing and no state changes.
	 */
	private void startDownload() {

		if(NetworkUtils.isOnline(this)){
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {

				downloading = true;

				// Stored before the service starts so any later loadInapp sees the download as in
				// progress.
				database.setInAppStatus("downloading", inappId);

				startGuidesService();

				// With downloading now true, this installs the listener that pauses or resumes.
				updateButtons();

				downloadButton.setText(getText(R.string.downloading));

			}else {
				dialogBuilder.setTitle(getString(R.string.oops));
				dialogBuilder.setPositiveButton("ok", null);
				dialogBuilder.setMessage(getString(R.string.sdcard_not_mounted));

				dialogBuilder.show();
			}

		}else{

			dialogBuilder.setTitle(getString(R.string.oops));
			dialogBuilder.setPositiveButton("ok", null);
			dialogBuilder.setMessage(getString(R.string.oops_msg));

			dialogBuilder.show();

		}
	}

	/**
	 * Stops the service and resets the bar to 0 but leaves the stored status as is, so a reload
	 * still counts the item as downloading and offers a resume.
	 */
	public void pauseDownload(){

		downloadButton.setVisibility(View.VISIBLE);
		downloadButton.setText(getText(R.string.resume_download));
		downloadButton.setEnabled(true);

		downloadedButton.setVisibility(View.GONE);
		downloadedButton.setEnabled(false);

		progressBar.setProgress(0);

		stopGuidesService();

		downloading = false;
	}

	private void registerDownloadReceiver(){
		// REGISTER RECEIVER TO LISTEN FOR THE RESULTS
		downloadReceiver = new DownloadServiceReceiver();
		registerGuidesServiceReceiver(downloadReceiver);
	}
}
