package com.evsavel.guides.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.guides.evsavel.menorca.R;
import com.evsavel.guides.EvsavelActivity;

import java.io.File;

import unnamed.GuideData;
import unnamed.GuideDatabase;
import unnamed.ImageLoader;
import unnamed.NetworkUtils;
import unnamed.PoiMedia;
import unnamed.TrackerHelper;
import unnamed.Utils;

/**
 * Shows one point of interest by "poi_id" with its pictures, map, favorite toggle, booking or call
 * action and experience list. It keeps its own GuideDatabase open from onCreate to onDestroy.
 */
public class PoiViewActivity extends EvsavelActivity {

    private GuideData poi = null;

    private String poiId = "";

    private String origin = "";

    private String mode;

    private GuideDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poi_view);
        database = new GuideDatabase(this);
        // The click listeners below read and write through this connection, so it stays open until
        // onDestroy.
        database.open();

        // The download status is read once here; the map button later uses it to choose between
        // the offline and online map.
        mode = database.getDownloadStatus();

        // Get the data intent
        Bundle extras = getIntent().getExtras();
        poiId = extras.getString("poi_id");
        origin = extras.getString("from");
        // "from" is optional. It becomes "" so that origin.equals("map") in the map listener never
        // runs on null.
        if (origin == null) {
            origin = "";
        }
        Utils.log("map: " + origin);
        poi = database.getPoi(poiId);

        // An empty name means there is no usable record for poiId, so the screen closes without
        // populating.
        if (poi.name.length() > 0) {
            getActionBar().setTitle(poi.name);
            populateViews();
        } else {
            finish(); // No data, so leave
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        database.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLocale();
        if (!TextUtils.isEmpty(poiId) && poi != null) {
            // Free POIs are tracked under the selection path and all others under the regular one.
            if (poi.free) {
                TrackerHelper.trackScreen(this, "/rincon_selection/" + poiId);
            } else {
                TrackerHelper.trackScreen(this, "/rincon/" + poiId);
            }
        }
    }

    private void populateViews() {
        // Picture texts
        TextView pictureText = (TextView) findViewById(R.id.cant_pictures_text);
        String pictText = getString(R.string.pictures);
        // poi.region holds the picture count as text. "1" picks the singular label, so it shows "1
        // picture" but "3 pictures".
        if (poi.region.equals("1")) {
            pictText = getString(R.string.picture);
        }
        pictureText.setText(poi.region + " " + pictText);

        // Booking text
        final TextView callAction = (TextView) findViewById(R.id.call_action);
        callAction.setText(getString(R.string.buy));

        // Picture preview
        ImageView photoBackground = (ImageView) findViewById(R.id.poi_image);
        photoBackground.setImageDrawable(
                ImageLoader.getInstance().getAssetDrawable("imagenes_rincon/", poi.coverUrl));

        // Selection special elements
        ImageView selectionRibbon = (ImageView) findViewById(R.id.selection_ribbon);
        ImageView playVideo = (ImageView) findViewById(R.id.play_video);

        ViewGroup photosButton;
        ViewGroup imageAction = (ViewGroup) findViewById(R.id.image_action);
        ViewGroup infoButton;
        ViewGroup mapButton;
        ViewGroup urlButton = (ViewGroup) findViewById(R.id.url_button);
        photosButton = (ViewGroup) findViewById(R.id.photos_button);

        OnClickListener seePhotosListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery opens only when the count parsed from poi.region is above zero.
                if (Integer.parseInt(poi.region) > 0) {
                    Intent myIntent = new Intent();
                    myIntent.setClass(getApplicationContext(), GalleryActivity.class);
                    myIntent.putExtra("from", "poi");
                    myIntent.putExtra("poi_id", poiId);
                    myIntent.putExtra("is_selection", poi.free);
                    startActivity(myIntent);
                }
            }
        };
        photosButton.setOnClickListener(seePhotosListener);

        mapButton = (ViewGroup) findViewById(R.id.map_button);
        OnClickListener buttonListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the map opened this screen, finishing returns to that map instead of
                // stacking a new one.
                if (origin.equals("map")) {
                    finish();
                } else {
                    Intent myIntent = new Intent();
                    File tileDb = new File(database.tilesDbPath());
                    // The offline map is used only when all four hold: offline download mode, no
                    // network, the tile database file exists, and external storage is mounted.
                    // Anything else falls back to MapActivity.
                    if (mode.equals("offline") && !NetworkUtils.isOnline(PoiViewActivity.this)
                            && tileDb.exists()
                            && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        myIntent.setClass(getApplicationContext(), OfflineMapActivity.class);
                    } else {
                        myIntent.setClass(getApplicationContext(), MapActivity.class);
                    }
                    myIntent.putExtra("poi_id", poiId);
                    myIntent.putExtra("selected_tab", 1);
                    TrackerHelper.trackEvent(PoiViewActivity.this, "map", poi.country, poiId);
                    startActivity(myIntent);
                }
            }
        };
        mapButton.setOnClickListener(buttonListener);

        OnClickListener imageActionListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Integer.parseInt(poi.region) > 0) {
                    // A free POI with pictures plays its video from poi.hash. Otherwise this opens
                    // the gallery like the photos button, but without the is_selection extra.
                    if (poi.free) {
                        openUrl("http://player.vimeo.com/video/" + poi.hash
                                + "?autoplay=true&portrait=0&byline=0");
                    } else {
                        Intent myIntent = new Intent();
                        myIntent.setClass(getApplicationContext(), GalleryActivity.class);
                        myIntent.putExtra("from", "poi");
                        myIntent.putExtra("poi_id", poiId);
                        startActivity(myIntent);
                    }
                }
            }
        };
        imageAction.setOnClickListener(imageActionListener);

        // Favorite button
        final ViewGroup favoriteButton = (ViewGroup) findViewById(R.id.favorite_button);
        // poi.purchased drives the favorite look, green when set and gray when not.
        if (poi.purchased) {
            favoriteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.curved_green));
        }
        favoriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The background, the in-memory flag and the database row are flipped together.
                // The next tap reads poi.purchased, so all three must stay in step.
                if (poi.purchased) {
                    favoriteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.curved_gray));
                    poi.purchased = false;
                    database.removeFavorite(poiId);
                    TrackerHelper.trackEvent(PoiViewActivity.this, "pois", "favorite", "remove");
                } else {
                    favoriteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.curved_green));
                    poi.purchased = true;
                    database.addFavorite(poiId);
                    TrackerHelper.trackEvent(PoiViewActivity.this, "pois", "favorite", "add");
                }
            }
        });

        // Check what kind of POI we have
        if (poi.free) {
            // POI Selection!
            selectionRibbon.setVisibility(View.VISIBLE);
            // For free POIs the url button always opens poi.updatedDate, whether or not it is
            // empty or a web link.
            playVideo.setVisibility(View.VISIBLE);
            callAction.setTextColor(getResources().getColor(R.color.selection_text_color));

            // Booking url
            urlButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(poi.updatedDate);
                }
            });

        } else {
            // Regular POI
            selectionRibbon.setVisibility(View.GONE);
            playVideo.setVisibility(View.GONE);

            // The literal text "(null)" counts as no booking URL.
            if (poi.updatedDate.trim().equals("(null)")) {
                poi.updatedDate = "";
            }
            // The button is hidden only when there is neither a link containing "http" nor a phone
            // number. INVISIBLE keeps its space in the layout.
            if ((TextUtils.isEmpty(poi.updatedDate) || !poi.updatedDate.contains("http"))
                    && TextUtils.isEmpty(poi.publishDate)) {
                urlButton.setVisibility(View.INVISIBLE);
            }

            // Booking url
            if (!poi.updatedDate.contains("http") && !TextUtils.isEmpty(poi.publishDate)) {
                // With no http link but a phone number, the action turns into a call.
                callAction.setText(getString(R.string.call));
                urlButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialPhone(poi.publishDate);
                    }
                });
            }
            // Only a link containing "http" gets the buy action, as in the visibility check above:
            // no browser opens a value without a scheme.
            if (poi.updatedDate.contains("http")) {
                Utils.log("poi.bookingUrl " + poi.updatedDate);
                callAction.setText(getString(R.string.buy));
                urlButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrl(poi.updatedDate);
                    }
                });
            }
        }

        TextView poiName = (TextView) findViewById(R.id.poi_name);
        poiName.setText(poi.name);

        TextView poiCategory = (TextView) findViewById(R.id.category);
        poiCategory.setText(poi.language);

        TextView poiTel = (TextView) findViewById(R.id.phone);
        poiTel.setText(poi.publishDate);

        // Phone Call Action
        if (!TextUtils.isEmpty(poi.publishDate.trim())) {
            // The phone action gets a listener only for a non-blank number.
            infoButton = (ViewGroup) findViewById(R.id.phone_action);
            infoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialPhone(poi.publishDate);
                }
            });
        }

        ViewGroup scrollview = (ViewGroup) findViewById(R.id.experiences_container);
        // The experiences replace poi.photos, and one inflated row is appended per entry. An empty
        // list adds no rows.
        poi.photos = database.getComments(poiId);
        for (int i = 0; i < poi.photos.size(); i++) {
            PoiMedia experience = poi.photos.get(i);

            View experienceItem = View.inflate(this, R.layout.poiview_experience_item, null);
            TextView userName = (TextView) experienceItem.findViewById(R.id.user_name);
            userName.setText(experience.imageUrl);
            ImageView userAvatar = (ImageView) experienceItem.findViewById(R.id.user_avatar);
            userAvatar.setImageDrawable(experience.drawable);
            TextView experienceTitle = (TextView) experienceItem.findViewById(R.id.experience_title);
            experienceTitle.setText(experience.thumbUrl);
            TextView experienceText = (TextView) experienceItem.findViewById(R.id.experience_text);
            experienceText.setText(experience.category);
            scrollview.addView(experienceItem);
        }
    }

    /**
     * ACTION_DIAL only prefills the dialer, so the user still confirms the call.
     */
    private void dialPhone(String number) {
        if (poi.free) {
            TrackerHelper.trackEvent(PoiViewActivity.this, "navigation", "pone_call_selection", poiId);
        } else {
            TrackerHelper.trackEvent(PoiViewActivity.this, "navigation", "pone_call", poiId);
        }
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    private void openUrl(String url) {
        // When offline, a dialog replaces the browser launch, and any key press dismisses it.
        if (!NetworkUtils.isOnline(this)) {

            AlertDialog.Builder builderIfScheme = new AlertDialog.Builder(this);
            builderIfScheme.setTitle(getString(R.string.oops));
            builderIfScheme.setPositiveButton(getString(R.string.ok), null);
            builderIfScheme.setMessage(getString(R.string.check_internet));
            builderIfScheme.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int arg1, KeyEvent event) {
                    dialog.dismiss();
                    return false;
                }
            });
            builderIfScheme.show();
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // Video links are tracked as a screen view. All other links are tracked as a booking
            // event, split by free and regular POIs.
            if (url.contains("vimeo.com")) {
                TrackerHelper.trackScreen(this, "/rincon_selection/video/" + poiId);
            } else {
                if (poi.free) {
                    TrackerHelper.trackEvent(PoiViewActivity.this, "navigation", "book_selection", poiId);
                } else {
                    TrackerHelper.trackEvent(PoiViewActivity.this, "navigation", "book", poiId);
                }
            }
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // A selection POI's booking value without a scheme, or an empty one, has no app
                // to open it.
            }
        }
    }
}
