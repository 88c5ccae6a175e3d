/*
 * Hosts the first sign-up form and sets a custom toolbar titled "Sign Up" with a back button and
 * no menu button. onCreate installs the layout, then the toolbar, then the Next listener. The next
 * step is started on top of this one, so this step stays on the back stack.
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

/**
 * First sign-up step. Next starts step two, and the toolbar back button returns to the splash
 * screen.
 */
public class Signup1Activity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup1);

        setUpActionBar();

        Button buttonNext = (Button) findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), Signup2Activity.class);
                // Because this step is not finished, it stays beneath step two, and step two's
                // back button can return here just by finishing itself.
                intent.addFlags (Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
    }

    /**
     * Get and set elements and listeners for action bar layout.
     */
    public void setUpActionBar(){

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        // This is the same toolbar layout the other screens inflate; each screen shows or hides
        // its parts.
        View actionBarLayout = inflater.inflate(R.layout.activity_toolbar, null);

        // Set up up button action
        ImageView buttonBack = (ImageView) actionBarLayout.findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes this step, which returns to the splash screen: the splash starts this
                // screen without finishing itself.
                finish();
            }
        });
        View buttonMenu = actionBarLayout.findViewById(R.id.buttonMenu);
        // The menu button is removed, leaving back as the only navigation control.
        buttonMenu.setVisibility(View.GONE);


        TextView label1 = (TextView) actionBarLayout.findViewById(R.id.label1);
        label1.setText("Sign Up");
        View label2Divider = actionBarLayout.findViewById(R.id.labelDivider);
        label2Divider.setVisibility(View.GONE);
        View label2 = actionBarLayout.findViewById(R.id.label2);
        label2.setVisibility(View.GONE);
        // INVISIBLE keeps the info button's space, unlike the GONE used for the divider and the
        // second label.
        View buttonInfo = actionBarLayout.findViewById(R.id.buttonInfo);
        buttonInfo.setVisibility(View.INVISIBLE);

        actionBar.setCustomView(actionBarLayout);
        actionBar.setDisplayShowCustomEnabled(true);
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        // Zero insets, applied after setCustomView, let the custom layout fill the whole Toolbar.
        parent.setContentInsetsAbsolute(0,0);
    }
}
