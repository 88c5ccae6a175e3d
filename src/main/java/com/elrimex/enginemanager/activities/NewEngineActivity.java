/*
 * Shows the add-engine form and replaces the action bar with a custom toolbar titled "Add New
 * Engine". onCreate sets the content view and attaches a click listener to the submit button. It
 * then calls setUpActionBar, whose back button opens the engine list screen.
 */
package com.elrimex.enginemanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;

public class NewEngineActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_engine);

        Button buttonNext = (Button) this.findViewById(R.id.buttonSubmit);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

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
        // Inflated with no parent, so the root view's own layout parameters are not applied here;
        // setCustomView attaches the view further down.
        View actionBarLayout = inflater.inflate(R.layout.activity_toolbar, null);

        // Set up up button action
        ImageView buttonBack = (ImageView) actionBarLayout.findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This starts a new EngineListActivity instead of finishing, so this screen stays
                // on the back stack beneath it.
                Intent intent = new Intent(getBaseContext(), EngineListActivity.class);
                intent.addFlags (Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        View buttonMenu = actionBarLayout.findViewById(R.id.buttonMenu);
        buttonMenu.setVisibility(View.GONE);


        TextView label1 = (TextView) actionBarLayout.findViewById(R.id.label1);
        label1.setText("Add New Engine");
        View label2Divider = actionBarLayout.findViewById(R.id.labelDivider);
        label2Divider.setVisibility(View.GONE);
        View label2 = actionBarLayout.findViewById(R.id.label2);
        label2.setVisibility(View.GONE);
        View buttonInfo = actionBarLayout.findViewById(R.id.buttonInfo);
        // INVISIBLE, unlike GONE, keeps the info button's space in the toolbar layout.
        buttonInfo.setVisibility(View.INVISIBLE);

        actionBar.setCustomView(actionBarLayout);
        actionBar.setDisplayShowCustomEnabled(true);
        // The custom view has the Toolbar as its parent only after setCustomView, so this lookup
        // must follow it. Zero insets let the layout span the full toolbar width.
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        parent.setContentInsetsAbsolute(0,0);
    }

}
