/*
 * Shows a menu screen where the back area closes it and each of three other tappable areas opens a
 * separate activity on top of it. Every view is looked up and every listener is wired once in
 * onCreate, after the layout is set, because findViewById needs that layout.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.brimeria.hbc.tools.MyApplication;

public class PlaySeasideActivity extends Activity {
    RelativeLayout detailed_keepsakes_back, threed_magic, dinosaur, fastercar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the application-wide singleton before the layout is inflated.
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.play_seaside_activity);
        detailed_keepsakes_back = (RelativeLayout) findViewById(R.id.detailed_keepsakes_back);
        threed_magic=(RelativeLayout) findViewById(R.id.threed_magic);
        dinosaur=(RelativeLayout) findViewById(R.id.dinosaur);
        fastercar=(RelativeLayout) findViewById(R.id.fastercar);

        detailed_keepsakes_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishing pops this screen and returns to whichever activity launched it.
                finish();
            }
        });

        threed_magic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent=new Intent(PlaySeasideActivity.this, ThreeDMagicActivity.class);
                // This screen stays on the back stack, so backing out of the launched activity
                // returns here.
                PlaySeasideActivity.this.startActivity(myIntent);
            }
        });

        dinosaur.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent=new Intent(PlaySeasideActivity.this, DinosaurActivity.class);
                PlaySeasideActivity.this.startActivity(myIntent);
            }
        });

        fastercar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent=new Intent(PlaySeasideActivity.this, FasterCarActivity.class);
                PlaySeasideActivity.this.startActivity(myIntent);
            }
        });
    }
}
