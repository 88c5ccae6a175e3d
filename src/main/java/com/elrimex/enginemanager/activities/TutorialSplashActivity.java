/*
 * The tutorial's entry screen: it resets the shared "TutorialDialogs" preferences so every
 * tutorial screen's one-time intro message shows again, then lets the user begin or exit. Begin
 * opens the tutorial engine list. Exit stores "firstLogin" as false in the same preferences file
 * and opens the real engine list.
 */
package com.elrimex.enginemanager.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.elrimex.engine_manager_android.R;

public class TutorialSplashActivity extends TutorialMainActivity {
    ImageView loading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_splash);
        // reset all tutorial dialog flags
        SharedPreferences preferences = getSharedPreferences("TutorialDialogs",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Each key matches a flag another tutorial screen checks before showing its intro message,
        // such as "newEvent" and "partDetails"; true re-arms it.
        editor.putBoolean("engineList",true);
        editor.putBoolean("engineDetails",true);
        editor.putBoolean("engineMenu",true);
        editor.putBoolean("partDetails",true);
        editor.putBoolean("budgetMaker",true);
        editor.putBoolean("quoteRequest",true);
        editor.putBoolean("collabList",true);
        editor.putBoolean("collabDetails",true);
        editor.putBoolean("eventList",true);
        editor.putBoolean("eventDetails",true);
        editor.putBoolean("newEvent",true);
        editor.putBoolean("comments",true);
        editor.putBoolean("flagReminder",false);
        editor.putInt("countMessage",0);
        // apply writes to disk in the background, but the in-memory values update at once, so the
        // next screen already reads the reset flags.
        editor.apply();
        Button beginTutorial = (Button) findViewById(R.id.buttonBegin);
        beginTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //load tutorial engine list here
                Intent i = new Intent(getBaseContext(), TutorialEngineListActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });

        Button exitTutorial = (Button) findViewById(R.id.buttonExit);
        exitTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences preferences = getSharedPreferences("TutorialDialogs",MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Recorded only on exit; choosing Begin leaves "firstLogin" unchanged.
                editor.putBoolean("firstLogin",false);
                editor.apply();
                // No clearing flags are set, so the splash screen stays on the back stack under
                // the real engine list.
                Intent i = new Intent(getBaseContext(), EngineListActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });
    }
}
