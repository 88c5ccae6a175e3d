/*
 * A tutorial screen that imitates reporting a new engine event, using fixed spinner choices and
 * never submitting anything. onCreate shows a one-time intro message gated by the "newEvent" flag
 * in the "TutorialDialogs" preferences, fills three spinners, makes the submit button only explain
 * itself, and builds a custom toolbar. Message dialogs report back through onDialogFragmentClosed.
 * TutorialSplashActivity sets "newEvent" back to true, so the intro shows again each time the
 * tutorial restarts.
 */
package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.SimpleSpinnerArrayAdapter;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.TutorialUtils;

import java.util.ArrayList;

public class TutorialNewEventActivity extends TutorialMainActivity implements OnDialogFragmentClosedListener {
    Context context;
    Spinner spinnerEsn;
    Spinner spinnerEventType;
    Spinner spinnerRemoved;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_new_event);
        // This is set before buildSpinners runs, because the spinner adapters there are built with
        // this context; called any earlier, they would get null.
        context = this;
        //assign message fragment
        SharedPreferences preferences = getSharedPreferences("TutorialDialogs",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The default of true makes the message appear on the first visit. Writing false right
        // after means it appears only once until the splash screen resets the flag.
        if (preferences.getBoolean("newEvent",true)) {
            MessageFragment messageFragment = MessageFragment.newInstance("Here, you can add a new engine event for your fleet.",0);
            // commitNowAllowingStateLoss adds the dialog synchronously and does not throw if the
            // activity state was already saved.
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
            editor.putBoolean("newEvent",false);
            editor.apply();
            TutorialUtils.incrementMessageCount(this,getSupportFragmentManager());
        }

        buildSpinners();
        Button submitButton = (Button)findViewById(R.id.buttonSubmit);
        // Nothing is created here: the button only shows a message describing what it would do, so
        // no spinner value is ever read.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageFragment messageFragment = MessageFragment.newInstance("This button allows you to create a new event for your fleet.",0);
                getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
            }
        });
        setUpActionBar();
    }

    /**
     * Request code 1 closes this screen and 2 opens the login screen; every other code is ignored.
     */
    @Override
    public void onDialogFragmentClosed(int requestCode) {
        switch (requestCode) {
            case 1:
                this.finish();
                break;
            case 2:
                // No clearing flags are set, so this screen stays on the back stack underneath the
                // login screen.
                Intent i = new Intent(getBaseContext(), LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    /**
     * Reuses the shared toolbar layout. Only the back button and the first label stay visible;
     * menu, divider, second label and refresh are GONE. Info is INVISIBLE, so it keeps its space
     * in the layout but cannot be seen.
     */
    public void setUpActionBar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.activity_toolbar, null);
        ImageView menuButton = (ImageView) v.findViewById(R.id.buttonMenu);
        menuButton.setVisibility(View.GONE);
        ImageView backButton = (ImageView) v.findViewById(R.id.buttonBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back starts the event list as a new activity rather than finishing this one, so
                // repeated presses stack screens.
                Intent i = new Intent(context, TutorialEventListActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });
        TextView label1 = (TextView) v.findViewById(R.id.label1);
        label1.setText("Report New Event");
        View dividerView = v.findViewById(R.id.labelDivider);
        dividerView.setVisibility(View.GONE);
        TextView label2 = (TextView) v.findViewById(R.id.label2);
        label2.setVisibility(View.GONE);
        View infoButton = v.findViewById(R.id.buttonInfo);
        infoButton.setVisibility(View.INVISIBLE);
        View refreshButton = v.findViewById(R.id.buttonRefresh);
        refreshButton.setVisibility(View.GONE);

        ab.setCustomView(v);
        ab.setDisplayShowCustomEnabled(true);
        Toolbar parent =(Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0,0);
    }

    /**
     * Must run after setContentView and after context is set, or findViewById and the adapters
     * fail.
     */
    public void buildSpinners(){
        //assign spinners
        spinnerEventType = (Spinner)findViewById(R.id.spinnerEventType);
        spinnerRemoved = (Spinner)findViewById(R.id.spinnerRemoved);
        spinnerEsn = (Spinner)findViewById(R.id.spinnerESN);


        //spinner 1
        ArrayList<String> tutorialEngines = new ArrayList<>();
        // Fixed sample engine names; no real fleet data is loaded.
        tutorialEngines.add("TUTORIAL 1");
        tutorialEngines.add("TUTORIAL 2");
        SimpleSpinnerArrayAdapter spinnerAdapterEngine = new SimpleSpinnerArrayAdapter(context,tutorialEngines);
        spinnerEsn.setAdapter(spinnerAdapterEngine);

        //spinner 2
        ArrayList<String> items = new ArrayList<String>();
        // List order is display order, so "Other" is the initially selected event type.
        items.add("Other");
        items.add("Flameout");
        items.add("Fire");
        items.add("Foreign Object Damage");
        items.add("Seizure");
        items.add("Vibration");
        items.add("Leak");
        SimpleSpinnerArrayAdapter spinnerAdapterEventType = new SimpleSpinnerArrayAdapter(context,items);
        spinnerEventType.setAdapter(spinnerAdapterEventType);

        //spinner 3
        ArrayList<String> items2 = new ArrayList<String>();
        items2.add("Yes");
        items2.add("No");
        SimpleSpinnerArrayAdapter spinnerAdapter = new SimpleSpinnerArrayAdapter(context,items2);
        spinnerRemoved.setAdapter(spinnerAdapter);

    }
}
