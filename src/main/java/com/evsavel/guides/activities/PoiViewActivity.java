/*
 * Shows one point of interest, read from GuideDatabase by its poi_id extra, and sets up what each
 * action button does. onCreate opens the database, reads the download status and the POI, then
 * either titles the screen and calls populateViews or finishes when the name is empty. onDestroy
 * closes the same database. populateViews fills the texts and picture, then chooses each tap
 * target: gallery, map, video, booking link or phone dialer. Selection POIs take a separate path
 * through it. dialPhone and openUrl are the shared exits that log a tracker event before starting
 * an outside activity. The favorite button writes straight back to the database.
 */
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

public class PoiViewActivity extends EvsavelActivity {

    /**
     * Loaded once in onCreate. The click listeners read its fields, and populateViews and the
     * favorite listener change some of them in place.
     */
    private GuideData poi = null;

    private String poiId = "";

    /**
     * Holds the from extra. A missing extra becomes the empty string, so the equals check in the
     * map listener is never called on null.
     */
    private String origin = "";

    /**
     * The download status, read once in onCreate. The map listener compares it with offline when
     * choosing between the offline and online map.
     */
    private String mode;

    /**
     * Opened in onCreate and closed in onDestroy. populateViews and the favorite listener query it
     * in between, so it must stay open while the screen is alive.
     */
    private GuideDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poi_view);
        database = new GuideDatabase(this);
        database.open();

        mode = database.getDownloadStatus();

        // Get the data intent
        Bundle extras = getIntent().getExtras();
        poiId = extras.getString("poi_id");
        origin = extras.getString("from");
        if (origin == null) {
            origin = "";
        }
        Utils.log("map: " + origin);
        poi = database.getPoi(poiId);

        // An empty name counts as no data, so the screen closes before any view is filled or any
        // listener is set.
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
        // Pairs with the open call in onCreate.
        database.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLocale();
        // Tracks the screen only when an id arrived and a POI object was loaded.
        if (!TextUtils.isEmpty(poiId) && poi != null) {
            // Selection POIs are tracked under the selection path and all others under the regular one.
            if (poi.selection) {
                TrackerHelper.trackScreen(this, "/rincon_selection/" + poiId);
            } else {
                TrackerHelper.trackScreen(this, "/rincon/" + poiId);
            }
        }
    }

    /**
     * Must run after poi is loaded. Besides filling views, it replaces poi.comments with a fresh
     * database read and may rewrite poi.selectionBookUrl.
     */
    private void populateViews() {
        // Picture texts
        TextView pictureText = (TextView) findViewById(R.id.cant_pictures_text);
        String pictText = getString(R.string.pictures);
        // poi.countPictures holds the picture count as text. "1" picks the singular label, so it
        // shows "1 picture" but "3 pictures".
        if (poi.countPictures.equals("1")) {
            pictText = getString(R.string.picture);
        }
        pictureText.setText(poi.countPictures + " " + pictText);

        // Booking text
        final TextView callAction = (TextView) findViewById(R.id.call_action);
        // Default label. For regular POIs the branch further down may switch it to the call text.
        callAction.setText(getString(R.string.buy));

        // Picture preview
        ImageView photoBackground = (ImageView) findViewById(R.id.poi_image);
        // The image is looked up in the imagenes_rincon/ asset folder by poi.imageName.
        photoBackground.setImageDrawable(
                ImageLoader.getInstance().getAssetDrawable("imagenes_rincon/", poi.imageName));

        // Selection special elements
        ImageView selectionRibbon = (ImageView) findViewById(R.id.selection_ribbon);
        ImageView playVideo = (ImageView) findViewById(R.id.play_video);

        ViewGroup photosButton;
        ViewGroup imageAction = (ViewGroup) findViewById(R.id.image_action);
        ViewGroup infoButton;
        ViewGroup mapButton;
        ViewGroup urlButton = (ViewGroup) findViewById(R.id.url_button);
        photosButton = (ViewGroup) findViewById(R.id.photos_button);

        // Passes from=poi, the POI id and its selection flag to GalleryActivity.
        OnClickListener seePhotosListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery opens only when the count parsed from poi.countPictures is above zero.
                if (Integer.parseInt(poi.countPictures) > 0) {
                    Intent myIntent = new Intent();
                    myIntent.setClass(getApplicationContext(), GalleryActivity.class);
                    myIntent.putExtra("from", "poi");
                    myIntent.putExtra("poi_id", poiId);
                    myIntent.putExtra("is_selection", poi.selection);
                    startActivity(myIntent);
                }
            }
        };
        photosButton.setOnClickListener(seePhotosListener);

        mapButton = (ViewGroup) findViewById(R.id.map_button);
        OnClickListener buttonListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When origin is map, the button only closes this screen and starts no new map
                // activity.
                if (origin.equals("map")) {
                    finish();
                } else {
                    Intent myIntent = new Intent();
                    File tileDb = new File(database.tilesDbPath());
                    // The offline map is chosen only when all four checks pass: offline mode, no
                    // network, the tile database file present and external storage mounted. If any
                    // one fails, MapActivity opens instead. For example, offline mode on a
                    // connected device still opens MapActivity.
                    if (mode.equals("offline") && !NetworkUtils.isOnline(PoiViewActivity.this)
                            && tileDb.exists()
                            && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        myIntent.setClass(getApplicationContext(), OfflineMapActivity.class);
                    } else {
                        myIntent.setClass(getApplicationContext(), MapActivity.class);
                    }
                    myIntent.putExtra("poi_id", poiId);
                    // The same id and tab extras go to whichever map class was picked above.
                    myIntent.putExtra("selected_tab", 1);
                    TrackerHelper.trackEvent(PoiViewActivity.this, "map", poi.category, poiId);
                    startActivity(myIntent);
                }
            }
        };
        mapButton.setOnClickListener(buttonListener);

        OnClickListener imageActionListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Integer.parseInt(poi.countPictures) > 0) {
                    // A selection POI with pictures plays its video from poi.vimeoVideoId. Otherwise
                    // this opens the gallery like the photos button, but without the is_selection
                    // extra.
                    if (poi.selection) {
                        // Autoplay and the portrait and byline flags go in as query parameters.
                        // Because the URL contains vimeo.com, openUrl logs a video screen view
                        // rather than a booking event.
                        openUrl("http://player.vimeo.com/video/" + poi.vimeoVideoId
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
        // poi.favorite drives the favorite look, green when set and gray when not.
        if (poi.favorite) {
            // Only the set case is painted here. An unset POI keeps the button's starting
            // background until it is tapped.
            favoriteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.curved_green));
        }
        favoriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The background, the in-memory flag and the database row are flipped together.
                // The next tap reads poi.favorite, so all three must stay in step.
                if (poi.favorite) {
                    favoriteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.curved_gray));
                    poi.favorite = false;
                    database.removeFavorite(poiId);
                    TrackerHelper.trackEvent(PoiViewActivity.this, "pois", "favorite", "remove");
                } else {
                    favoriteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.curved_green));
                    poi.favorite = true;
                    database.addFavorite(poiId);
                    TrackerHelper.trackEvent(PoiViewActivity.this, "pois", "favorite", "add");
                }
            }
        });

        // Check what kind of POI we have
        if (poi.selection) {
            // POI Selection!
            selectionRibbon.setVisibility(View.VISIBLE);
            // For selection POIs the url button always opens poi.selectionBookUrl, whether or not
            // it is empty or a web link.
            playVideo.setVisibility(View.VISIBLE);
            // Selection POIs recolor call_action, and its text stays the buy label set earlier.
            callAction.setTextColor(getResources().getColor(R.color.selection_text_color));

            // Booking url
            urlButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(poi.selectionBookUrl);
                }
            });

        } else {
            // Regular POI
            selectionRibbon.setVisibility(View.GONE);
            playVideo.setVisibility(View.GONE);

            // A literal (null) text, after trimming, is cleared so the checks below treat it as no
            // link.
            if (poi.selectionBookUrl.trim().equals("(null)")) {
                poi.selectionBookUrl = "";
            }
            if ((TextUtils.isEmpty(poi.selectionBookUrl) || !poi.selectionBookUrl.contains("http"))
                    && TextUtils.isEmpty(poi.telephone)) {
                // INVISIBLE rather than GONE keeps the button's space in the layout. For example,
                // an empty link together with a phone number keeps the button visible, and the
                // next block makes it dial.
                urlButton.setVisibility(View.INVISIBLE);
            }

            // Booking url
            if (!poi.selectionBookUrl.contains("http") && !TextUtils.isEmpty(poi.telephone)) {
                // With no http link but a phone number, the action turns into a call.
                callAction.setText(getString(R.string.call));
                urlButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialPhone(poi.telephone);
                    }
                });
            }
            // Only a link containing "http" gets the buy action, as in the visibility check above:
            // no browser opens a value without a scheme.
            if (poi.selectionBookUrl.contains("http")) {
                // This block and the call block above split on whether the link contains http, so
                // at most one of them sets the listener. With no link and no phone, neither runs
                // and the button stays hidden.
                Utils.log("poi.bookingUrl " + poi.selectionBookUrl);
                callAction.setText(getString(R.string.buy));
                urlButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrl(poi.selectionBookUrl);
                    }
                });
            }
        }

        TextView poiName = (TextView) findViewById(R.id.poi_name);
        poiName.setText(poi.name);

        TextView poiCategory = (TextView) findViewById(R.id.category);
        poiCategory.setText(poi.subcategory);

        TextView poiTel = (TextView) findViewById(R.id.phone);
        poiTel.setText(poi.telephone);

        // Phone Call Action
        if (!TextUtils.isEmpty(poi.telephone.trim())) {
            // A blank or whitespace-only number leaves phone_action without a listener, so tapping
            // it does nothing.
            infoButton = (ViewGroup) findViewById(R.id.phone_action);
            infoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialPhone(poi.telephone);
                }
            });
        }

        ViewGroup scrollview = (ViewGroup) findViewById(R.id.experiences_container);
        // The experiences replace poi.comments, and one inflated row is appended per entry. An
        // empty list adds no rows.
        poi.comments = database.getComments(poiId);
        for (int i = 0; i < poi.comments.size(); i++) {
            PoiMedia experience = poi.comments.get(i);

            // Inflated without a parent, so each row takes its layout parameters from the
            // container when it is added.
            View experienceItem = View.inflate(this, R.layout.poiview_experience_item, null);
            TextView userName = (TextView) experienceItem.findViewById(R.id.user_name);
            userName.setText(experience.username);
            ImageView userAvatar = (ImageView) experienceItem.findViewById(R.id.user_avatar);
            userAvatar.setImageDrawable(experience.avatar);
            TextView experienceTitle = (TextView) experienceItem.findViewById(R.id.experience_title);
            experienceTitle.setText(experience.title);
            TextView experienceText = (TextView) experienceItem.findViewById(R.id.experience_text);
            experienceText.setText(experience.text);
            scrollview.addView(experienceItem);
        }
    }

    /**
     * Both phone actions come here. It logs a call event split by selection, then opens the dialer
     * with the number filled in. ACTION_DIAL does not place the call itself.
     */
    private void dialPhone(String number) {
        if (poi.selection) {
            TrackerHelper.trackEvent(PoiViewActivity.this, "navigation", "pone_call_selection", poiId);
        } else {
            TrackerHelper.trackEvent(PoiViewActivity.this, "navigation", "pone_call", poiId);
        }
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    /**
     * With no network it shows an alert and starts nothing. Otherwise it tracks the link and fires
     * an ACTION_VIEW intent. Tracking happens before startActivity, so the event is logged even
     * when no app takes the link.
     */
    private void openUrl(String url) {
        if (!NetworkUtils.isOnline(this)) {

            AlertDialog.Builder builderIfScheme = new AlertDialog.Builder(this);
            builderIfScheme.setTitle(getString(R.string.oops));
            // A null listener makes OK just close the dialog.
            builderIfScheme.setPositiveButton(getString(R.string.ok), null);
            builderIfScheme.setMessage(getString(R.string.check_internet));
            // Any key, back included, dismisses the dialog. Returning false lets the key event go
            // on to normal handling.
            builderIfScheme.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    dialog.dismiss();
                    return false;
                }
            });
            builderIfScheme.show();
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // Video links are tracked as a screen view. All other links are tracked as a booking
            // event, split by selection and regular POIs.
            if (url.contains("vimeo.com")) {
                TrackerHelper.trackScreen(this, "/rincon_selection/video/" + poiId);
            } else {
                if (poi.selection) {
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
