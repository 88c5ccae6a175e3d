/*
 * Shows the forgot-password layout under a custom action bar toolbar holding just a back button
 * and a "Forgot Password" title. The back button opens the login screen.
 */
package com.elrimex.enginemanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;

public class ForgotActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        // The toolbar is built after setContentView, so the action bar it changes already exists.
        setUpActionBar();
    }

    // TOOLBAR
    public void setUpActionBar(){

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.activity_toolbar, null);

        ImageView buttonBack = (ImageView) v.findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Back opens a new login screen; this activity is not finished.
                Intent i = new Intent(getBaseContext(), LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });

        View buttonMenu = v.findViewById(R.id.buttonMenu);
        buttonMenu.setVisibility(View.GONE);

        TextView label1 = (TextView) v.findViewById(R.id.label1);
        label1.setText("Forgot Password");

        View labelDivider = v.findViewById(R.id.labelDivider);
        labelDivider.setVisibility(View.GONE);

        View label2 = v.findViewById(R.id.label2);
        label2.setVisibility(View.GONE);

        View buttonInfo = v.findViewById(R.id.buttonInfo);
        // INVISIBLE, unlike GONE, keeps the info button's space in the toolbar layout.
        buttonInfo.setVisibility(View.INVISIBLE);

        ab.setCustomView(v);
        ab.setDisplayShowCustomEnabled(true);

        // Remove padding around toolbar
        Toolbar parent =(Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0,0);
    }
}
