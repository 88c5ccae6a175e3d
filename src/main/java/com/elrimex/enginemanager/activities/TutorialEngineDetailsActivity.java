/*
 * Shows a read-only tutorial view of one sample engine. onCreate first shows a one-time help
 * message, whose state is kept under "engineDetails" in the "TutorialDialogs" preferences. It then
 * calls getElements to bind the views, createEngine to build an Engine from a fixed map, and
 * fillLabelsFromEngine to copy that engine's fields into the labels. The order matters, because
 * filling needs the labels to be bound first. The custom toolbar's back icon opens
 * TutorialEngineMenuActivity, and its info icon opens TutorialEngineInfoFragment with fixed
 * values. onDialogFragmentClosed either finishes the screen or opens LoginActivity.
 */
package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.classes.Engine;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.TutorialEngineInfoFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.DateTimeUtils;
import com.elrimex.enginemanager.utils.TutorialUtils;

import java.util.Calendar;
import java.util.HashMap;

public class TutorialEngineDetailsActivity extends TutorialMainActivity implements OnDialogFragmentClosedListener {

    /**
     * Initialized to false; no method shown here reads or changes it.
     */
    boolean editMode=false;

    /**
     * These edit fields are bound in getElements, but fillLabelsFromEngine writes only to the
     * TextView labels, not to them.
     */
    EditText textboxBuild;
    EditText textboxUtilization;
    EditText textboxMinCycles;
    EditText textboxTSN;
    EditText textboxCSN;
    EditText textboxPosition;
    EditText textboxTailNumber;
    EditText textboxOwner;
    EditText textboxMRO;

    /**
     * Each of these labels is bound in getElements and given text in fillLabelsFromEngine, so
     * every one of their ids must exist in the layout.
     */
    TextView labelType;
    TextView labelModel;
    TextView labelBuild;
    TextView labelLimiter;
    TextView labelUtilization;
    TextView labelMinCycles;
    TextView labelTSN;
    TextView labelCSN;
    TextView labelPosition;
    TextView labelTailNumber;
    TextView labelOwner;
    TextView labelMRO;
    TextView labelLastSV;
    TextView labelNextSV;
    TextView labelLeaseStart;
    TextView labelLeaseEnd;
    TextView labelLocation;

    /**
     * Bound in getElements; this class sets no adapter or selection on them.
     */
    Spinner spinnerType;
    Spinner spinnerModel;
    Spinner spinnerLocation;

    /**
     * The sample engine, built once in onCreate and passed straight to fillLabelsFromEngine.
     */
    Engine tutorialEngine;

    ImageView buttonEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_engine_details);
        NavigationView navigationView = (NavigationView) findViewById(R.id.tutorialNavigationView);
        MenuItem item = navigationView.getMenu().findItem(R.id.buttonEngineList);
        // Marks the engine entry in the tutorial drawer as current, the same way the engine list
        // screen does.
        item.setIcon(R.drawable.drawericons_engine2);

        Boolean value;
        SharedPreferences sharedPref = getSharedPreferences("TutorialDialogs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // A missing key counts as true, so the message shows only until false is stored below.
        value=sharedPref.getBoolean("engineDetails", true);
        if(value){
            MessageFragment messageFragment= MessageFragment.newInstance("This page shows all of the important details about your engine.", 0);
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
            editor.putBoolean("engineDetails", false);
            editor.apply();
            // Counts the shown message through TutorialUtils, using the same fragment manager that
            // added the dialog.
            TutorialUtils.incrementMessageCount(this, getSupportFragmentManager());
        }


        // getElements must run before fillLabelsFromEngine, or setText would be called on null
        // fields.
        getElements();
        tutorialEngine=createEngine();
        fillLabelsFromEngine(tutorialEngine);
        setUpActionBar();
    }

    @Override
    public void onDialogFragmentClosed(int id){
        switch(id){
            case 1:
                this.finish();
                break;
            case 2:
                Intent intent = new Intent(this.getBaseContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    public void setUpActionBar(){
        ActionBar mActionBar= getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.activity_toolbar, null);

        ImageView iconImage = mCustomView.findViewById(R.id.buttonBack);
        iconImage.setVisibility(View.VISIBLE);
        iconImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Back starts the engine menu as a new activity rather than finishing this one, so
                // this screen stays beneath it.
                Intent intent = new Intent(TutorialEngineDetailsActivity.this.getBaseContext(), TutorialEngineMenuActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        iconImage= mCustomView.findViewById(R.id.buttonInfo);
        iconImage.setVisibility(View.VISIBLE);
        iconImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The fixed arguments 2745 and 6000 equal the map's limiter and build values, but
                // they are literals. Changing createEngine does not change what this dialog shows.
                TutorialEngineInfoFragment engineInfo= TutorialEngineInfoFragment.newInstance("On-Wing", 2745, 6000, "OCT 16, 2017");
                getSupportFragmentManager().beginTransaction().add(engineInfo, "fragment_engine_info").commitNowAllowingStateLoss();

            }
        });
        // The menu icon is hidden here; this screen navigates with back and info instead of the
        // drawer toggle.
        mCustomView.findViewById(R.id.buttonMenu).setVisibility(View.GONE);

        TextView txt= mCustomView.findViewById(R.id.label1);
        txt.setText("SAMPLE ENGINE");
        // The divider and label2 are shown so the title reads as two parts: the engine label, then
        // the page name.
        mCustomView.findViewById(R.id.labelDivider).setVisibility(View.VISIBLE);
        txt = mCustomView.findViewById(R.id.label2);
        txt.setText("Engine Details");
        txt.setVisibility(View.VISIBLE);
        mCustomView.findViewById(R.id.buttonRefresh).setVisibility(View.GONE);

        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
        Toolbar parent=(Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
    }

    /**
     * Binds every field used later. It must run after setContentView, or every lookup returns
     * null.
     */
    private void getElements(){
            labelType = (TextView) findViewById(R.id.labelType);
            labelModel = (TextView) findViewById(R.id.labelModel);
            labelBuild = (TextView) findViewById(R.id.labelBuild);
            labelLimiter = (TextView) findViewById(R.id.labelLimiter);
            labelUtilization = (TextView) findViewById(R.id.labelUtilization);
            labelMinCycles = (TextView) findViewById(R.id.labelMinCycles);
            labelTSN = (TextView) findViewById(R.id.labelTSN);
            labelCSN = (TextView) findViewById(R.id.labelCSN);
            labelPosition = (TextView) findViewById(R.id.labelPosition);
            labelTailNumber = (TextView) findViewById(R.id.labelTailNumber);
            labelOwner = (TextView) findViewById(R.id.labelOwner);
            labelMRO = (TextView) findViewById(R.id.labelMRO);
            labelLastSV = findViewById(R.id.labelLastSV);
            labelLocation = findViewById(R.id.labelLocation);
            labelLeaseStart= findViewById(R.id.labelLeaseStart);
            labelLeaseEnd= findViewById(R.id.labelLeaseEnd);


            textboxBuild = (EditText) findViewById(R.id.textboxBuild);
            textboxMinCycles = findViewById(R.id.textboxMinCycles);
            textboxTSN = findViewById(R.id.textboxTSN);
            textboxCSN = findViewById(R.id.textboxCSN);
            textboxPosition = findViewById(R.id.textboxPosition);
            textboxTailNumber = findViewById(R.id.textboxTailNumber);
            textboxOwner = findViewById(R.id.textboxOwner);
            textboxMRO = findViewById(R.id.textboxMRO);
            textboxUtilization = findViewById(R.id.textboxUtilization);

            spinnerType = findViewById(R.id.spinnerType);
            spinnerModel = findViewById(R.id.spinnerModel);
            spinnerLocation = findViewById(R.id.spinnerLocation);

            labelNextSV = findViewById(R.id.labelNextSV);


    }

    /**
     * Builds the sample engine from a key/value map. The keys here are the names that
     * fillLabelsFromEngine passes to getField, so renaming a key in one place means renaming it in
     * the other.
     */
    private Engine createEngine(){
        long time=1507921428000L;
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Calendar.MONTH is zero-based, as DateTimeUtils takes it. For example, MONTH 9 gives
        // "Oct". The result reads "<month> <day>, <year>" in the device's default time zone.
        String lastSVString=DateTimeUtils.monthToStringAbbreviated(calendar.get(Calendar.MONTH))+ " "+ Integer.toString(calendar.get(Calendar.DAY_OF_MONTH))+", "+ Integer.toString(calendar.get(Calendar.YEAR));

        // Formats the same instant a second time, so updatedAtString always equals lastSVString.
        calendar=Calendar.getInstance();
        calendar.setTimeInMillis(time);
        String updatedAtString=DateTimeUtils.monthToStringAbbreviated(calendar.get(Calendar.MONTH))+ " "+ Integer.toString(calendar.get(Calendar.DAY_OF_MONTH))+", "+ Integer.toString(calendar.get(Calendar.YEAR));

        HashMap<String, Object> map = new HashMap<>();
        map.put("updatedAtString", updatedAtString);
        map.put("lastSVString", lastSVString);
        // Numeric values are stored as boxed Integers, and fillLabelsFromEngine casts each one to
        // int. A different numeric type stored under these keys would fail that cast.
        map.put("build", 6000);
        map.put("csn", 34241);
        map.put("engineId", 378);
        map.put("esn", 123654);
        map.put("limiter", 2745);
        map.put("minimumCR", 100);
        map.put("position", 1);
        map.put("tsn", 51243);
        map.put("utilization", 250);
        map.put("engineModel", "CFM56-7B26");
        // HashMap keys are case-sensitive, so "EngineModel" is a separate entry from
        // "engineModel", and fillLabelsFromEngine reads only "engineModel".
        map.put("EngineModel", "CFM56-7");
        map.put("engineType", "CFM56-7");
        map.put("location", "On Wing");
        map.put("owner", "Example Airlines");
        map.put("tailNumber", "GA-142");
        map.put("mro", "MROCo");
        // fillLabelsFromEngine shows these two as "Q" plus the quarter, a space and the year, so
        // quarter 3 gives a label that begins "Q3 ".
        map.put("nextSVQuarter", 3);
        map.put("nextSVYear", 2018);

        return new Engine(map);
    }

    /**
     * Zero numbers and empty strings are shown as "-" so that unset fields do not appear as 0 or
     * blank. minimumCR is the only numeric field always shown as a number, including 0. For
     * example, utilization 250 shows "250" and utilization 0 shows "-".
     */
    private void fillLabelsFromEngine(Engine engine){
        String utilizationString= ((int)engine.getField("utilization")==0) ? "-" :Integer.toString((int)engine.getField("utilization"));
        String buildString= ((int)engine.getField("build")==0) ? "-" :Integer.toString((int)engine.getField("build"));
        String minCyclesString= Integer.toString((int)engine.getField("minimumCR"));
        String tsnString= ((int)engine.getField("tsn")==0) ? "-" :Integer.toString((int)engine.getField("tsn"));
        String csnString= ((int)engine.getField("csn")==0) ? "-" :Integer.toString((int)engine.getField("csn"));
        String positionString= ((int)engine.getField("position")==0) ? "-" :Integer.toString((int)engine.getField("position"));
        String limiterString= ((int)engine.getField("limiter")==0) ? "-" :Integer.toString((int)engine.getField("limiter"));
        // For string fields, an empty value gives "-", and any other value is cast to String and
        // shown as it is, such as "On Wing" for location.
        String typeString= (engine.getField("engineType").equals("")) ? "-" : (String) engine.getField("engineType");
        String modelString= (engine.getField("engineModel").equals("")) ? "-" : (String) engine.getField("engineModel");
        String tailNumberString= (engine.getField("tailNumber").equals("")) ? "-" : (String) engine.getField("tailNumber");
        String ownerString= (engine.getField("owner").equals("")) ? "-" : (String) engine.getField("owner");
        String mroString= (engine.getField("mro").equals("")) ? "-" : (String) engine.getField("mro");
        String location= (engine.getField("location").equals("")) ? "-" : (String) engine.getField("location");
        String updatedAtString;
        // Computed the same way as the other string fields, but no label in this method is set
        // from it.
        if((engine.getField("updatedAtString").equals("")))
        {
            updatedAtString="-";
        }
        else{
            updatedAtString=(String) engine.getField("updatedAtString");
        }
        String lastSVString= (engine.getField("lastSVString").equals("")) ? "-" : (String) engine.getField("lastSVString");





        labelBuild.setText(buildString);
        labelUtilization.setText(utilizationString);
        labelMinCycles.setText(minCyclesString);
        labelTSN.setText(tsnString);
        labelCSN.setText(csnString);
        labelPosition.setText(positionString);
        labelLimiter.setText(limiterString);
        labelType.setText(typeString);
        labelModel.setText(modelString);
        labelTailNumber.setText(tailNumberString);
        labelOwner.setText(ownerString);
        labelMRO.setText(mroString);
        labelLocation.setText(location);
        // The sample map has no lease keys, so both lease labels always read "-".
        labelLeaseStart.setText("-");
        labelLeaseEnd.setText("-");
        labelLastSV.setText(lastSVString);

        if(((String)engine.getField("lastSVString")==""))
        {
            labelLastSV.setText("-");
        }


        // The next SV label needs both a non-zero quarter and a non-zero year. If either one is 0,
        // the label reads "-".
        boolean flag1 = ((int)engine.getField("nextSVQuarter")==0) ;
        boolean flag2 = ((int)engine.getField("nextSVYear")==0) ;


        if(flag1 | flag2)
        {
            labelNextSV.setText("-");
        }
        else {
            // Concatenates "Q", the quarter and the year with a space, so quarter 3 gives "Q3 "
            // followed by the year.
            String nextSVString = "Q" + (int) engine.getField("nextSVQuarter") + " " + Integer.toString((int) engine.getField("nextSVYear"));
            labelNextSV.setText(nextSVString);
        }




    }
}
