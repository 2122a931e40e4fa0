/*
 * Shows the point-of-interest category picker, with a count on each button. A tap opens
 * PoiListActivity for that category. onCreate opens the database and hides each of tosee, toeat
 * and tosleep whose count is the string 0. It fills the other counts and wires four buttons to one
 * shared intent. The favorites count is written in onCreate and again in every onResume, and the
 * database is closed in onDestroy.
 */
package com.evsavel.guides.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.guides.evsavel.menorca.R;
import com.evsavel.guides.EvsavelActivity;

import unnamed.GuideDatabase;
import unnamed.TrackerHelper;

public class PoisCategorySelectActivity extends EvsavelActivity {

    private GuideDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pois_category_selector);
        getActionBar().setTitle(R.string.pois);

        database = new GuideDatabase(this);
        database.open();

        // All four listeners share this one intent. Each sets the category extra just before
        // starting, overwriting the value left by the previous tap.
        final Intent intent = new Intent();
        intent.setClass(this, PoiListActivity.class);

        // Show and fill category buttons
        String pois = getString(R.string.pois).toLowerCase();
        // Counts come back as strings, so zero is tested as the text 0. countPoisInCategory is
        // called a second time to fill the label.
        if (!database.countPoisInCategory("tosee").equals("0")) {
            TextView text;
            text = (TextView) findViewById(R.id.btn_ver_number);
            text.setText(database.countPoisInCategory("tosee") + " " + pois);
        } else {
            ViewGroup button = (ViewGroup) findViewById(R.id.btn_ver_btn);
            button.setVisibility(View.GONE);
        }

        if (!database.countPoisInCategory("toeat").equals("0")) {
            TextView text;
            text = (TextView) findViewById(R.id.btn_comer_number);
            text.setText(database.countPoisInCategory("toeat") + " " + pois);
        } else {
            ViewGroup button = (ViewGroup) findViewById(R.id.btn_comer_btn);
            button.setVisibility(View.GONE);
        }

        if (!database.countPoisInCategory("tosleep").equals("0")) {
            TextView text;
            text = (TextView) findViewById(R.id.btn_dormir_number);
            text.setText(database.countPoisInCategory("tosleep") + " " + pois);
        } else {
            ViewGroup button = (ViewGroup) findViewById(R.id.btn_dormir_btn);
            button.setVisibility(View.GONE);
        }

        // Unlike the three categories above, the favorites button is never hidden, even at zero.
        TextView text = (TextView) findViewById(R.id.btn_fav_number);
        text.setText(database.countFavorites() + " " + pois);

        // Capture button clicks
        ImageButton button;
        button = (ImageButton) findViewById(R.id.btn_ver);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("category", "tosee");
                startActivity(intent);
            }

        });

        button = (ImageButton) findViewById(R.id.btn_comer);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("category", "toeat");
                startActivity(intent);
            }

        });

        button = (ImageButton) findViewById(R.id.btn_dormir);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("category", "tosleep");
                startActivity(intent);
            }

        });

        button = (ImageButton) findViewById(R.id.btn_fav);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("category", "favorites");
                startActivity(intent);
            }

        });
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

        TextView text = (TextView) findViewById(R.id.btn_fav_number);
        // Read again on every resume, because adding or removing a favorite on the POI screen
        // changes this count while this screen waits behind it.
        text.setText(database.countFavorites() + " " + getString(R.string.pois).toLowerCase());
        TrackerHelper.trackScreen(this, "/categorias");
    }
}
