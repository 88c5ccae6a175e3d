/*
 * Hosts the second sign-up form with a "Sign Up" toolbar whose back button finishes this step.
 * onCreate sets the layout and then builds the toolbar; no listeners are attached to the form
 * here.
 */
package com.elrimex.enginemanager.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;

public class Signup2Activity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup2);

        setUpActionBar();
    }

    /**
     * Get and set elements and listeners for action bar layout.
     */
    public void setUpActionBar(){

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent; the action bar attaches it through setCustomView below.
        View actionBarLayout = inflater.inflate(R.layout.activity_toolbar, null);

        // Set up up button action
        ImageView buttonBack = (ImageView) actionBarLayout.findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes this step, which returns to step one: step one starts this screen
                // without finishing itself.
                finish();
            }
        });
        View buttonMenu = actionBarLayout.findViewById(R.id.buttonMenu);
        // Hidden with GONE, so its space is removed as well.
        buttonMenu.setVisibility(View.GONE);


        TextView label1 = (TextView) actionBarLayout.findViewById(R.id.label1);
        label1.setText("Sign Up");
        View label2Divider = actionBarLayout.findViewById(R.id.labelDivider);
        label2Divider.setVisibility(View.GONE);
        View label2 = actionBarLayout.findViewById(R.id.label2);
        label2.setVisibility(View.GONE);
        // INVISIBLE keeps the info button's slot even though nothing is shown there.
        View buttonInfo = actionBarLayout.findViewById(R.id.buttonInfo);
        buttonInfo.setVisibility(View.INVISIBLE);

        actionBar.setCustomView(actionBarLayout);
        actionBar.setDisplayShowCustomEnabled(true);
        // The Toolbar parent exists only after setCustomView, so this cast depends on that order.
        // Zero insets remove the default start and end padding.
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        parent.setContentInsetsAbsolute(0,0);
    }
}
