/*
 * Shows the activity_new_collab layout under a custom action bar titled "Invite a Collaborator",
 * whose back arrow finishes the activity.
 */
package com.elrimex.enginemanager.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;

/**
 * Extends AppCompatActivity directly rather than MainActivity, so setContentView installs the
 * layout without the navigation drawer or the shared loading spinner.
 */
public class NewCollab extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_collab);

        setUpActionBar();
    }

    /**
     * Same toolbar setup as the login screen, except that back calls finish to return to the
     * previous activity, and the refresh button keeps whatever visibility the layout gives it.
     */
    public void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View customNav = LayoutInflater.from(NewCollab.this).inflate(R.layout.activity_toolbar, null);

        ImageView back = (ImageView)customNav.findViewById(R.id.buttonBack);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View home = customNav.findViewById(R.id.buttonMenu);
        home.setVisibility(View.GONE);

        TextView titleLabel = (TextView)customNav.findViewById(R.id.label1);
        titleLabel.setText("Invite a Collaborator");

        View dividerView = customNav.findViewById(R.id.labelDivider);
        dividerView.setVisibility(View.GONE);
        View companyLabel = customNav.findViewById(R.id.label2);
        companyLabel.setVisibility(View.GONE);

        View info = customNav.findViewById(R.id.buttonInfo);
        // INVISIBLE rather than GONE keeps the info button's space in the toolbar layout.
        info.setVisibility(View.INVISIBLE);

        actionBar.setCustomView(customNav);
        actionBar.setDisplayShowCustomEnabled(true);

        // The Toolbar becomes the custom view's parent only after setCustomView has run, so this
        // cast must come after that call.
        Toolbar parent = (Toolbar)customNav.getParent();
        parent.setContentInsetsAbsolute(0,0);
    }
}
