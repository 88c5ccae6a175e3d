/*
 * Shows one engine's details, taken from the Engine and EngineSimple objects in the starting
 * intent, and lets the user swap its read-only labels for editable fields. onCreate first checks
 * the stored session (fleet, view authority, network) and may lay an error dialog, a no-connection
 * dialog or a token check over the screen. It then always binds the views, fills the labels and
 * builds the toolbar, in that order. Token results come back through onTokenChecked, and dialog
 * closes come back through onDialogFragmentClosed, which can finish the activity or clear the
 * session and open the login screen. Editing only copies text between views on this screen.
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
import com.elrimex.enginemanager.classes.EngineSimple;
import com.elrimex.enginemanager.fragments.EngineInfoFragment;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.NoConnectionFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.interfaces.OnTokenRefreshResponseListener;
import com.elrimex.enginemanager.utils.AuthUtils;
import com.elrimex.enginemanager.utils.NetworkUtils;

/**
 * Implements the two listener interfaces so that dialog fragments and the token check can report
 * their outcomes back to this activity.
 */
public class EngineDetailsActivity extends MainActivity implements OnDialogFragmentClosedListener,
                                                                   OnTokenRefreshResponseListener
{
    /**
     * Fleet id read from the session; 0 is both the default for a missing key and the value that
     * blocks the screen with an error message.
     */
    int fleetId;

    /**
     * Full engine record that fills the labels, the toolbar title and the info dialog; onCreate
     * reads it from the intent before any of these run.
     */
    Engine currentEngine;
    /**
     * Lighter engine record that is only handed back to EngineMenuActivity by the toolbar back
     * button.
     */
    EngineSimple currentEngineSimple;

    /**
     * Read-only views shown outside edit mode; getElements binds each one before
     * fillLabelsFromEngine writes to it.
     */
    TextView labelType, labelModel, labelBuild, labelUtilization, labelMinCycles, labelLimiter,
            labelTSN, labelCSN, labelPosition, labelTailNumber, labelOwner, labelMRO, labelLocation,
            labelLeaseStart, labelLeaseEnd, labelLastSV, labelNextSV;
    /**
     * Each text box mirrors the label of the same suffix, and toggleEditable copies text between
     * the two in whichever direction it is switching.
     */
    EditText textboxBuild, textboxMinCycles, textboxTSN, textboxCSN, textboxPosition,
            textboxTailNumber, textboxOwner, textboxMRO, textboxUtilization;
    /**
     * In edit mode these take the place of the type, model and location labels.
     */
    Spinner spinnerType, spinnerModel, spinnerLocation;
    ImageView buttonEdit;

    /**
     * Starts false, so the first tap on the edit button switches the screen into editing.
     */
    boolean editMode = false;
    /**
     * Authority string from the session; it is tested by substring match, and it is empty when the
     * key is absent.
     */
    String authAuthorities;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engine_details);

        // Grab info from shared preferences
        SharedPreferences prefs = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
        // Reads both values before the checks below, because the checks depend on them.
        fleetId = prefs.getInt("fleetId", 0);
        authAuthorities = prefs.getString("authAuthorities", "");

        // Checks run in order (fleet, then authority, then network), and only the first failing
        // one shows a dialog; with no failure the token is checked instead.
        if(fleetId == 0)
        {
            // The message dialog's close is reported through onDialogFragmentClosed, which
            // finishes the activity on code 1 and clears the session on code 2.
            MessageFragment messageFrag = MessageFragment.newInstance(getResources().getString(R.string.error_fleet), 2);
            // Commits synchronously and tolerates an already saved state, so the dialog is
            // attached before the rest of onCreate runs.
            getSupportFragmentManager().beginTransaction().add(messageFrag, "fragment_message")
                    .commitNowAllowingStateLoss();
        }
        else if(!authAuthorities.contains("VIEW_EM_EVENT"))
        {
            // Any authority string that contains VIEW_EM_EVENT passes; an empty string fails, so a
            // missing session key also ends up here.
            MessageFragment messageFrag = MessageFragment.newInstance(getResources().getString(R.string.error_auth_view), 2);
            // Same synchronous commit as the fleet error, shown with the authorization message.
            getSupportFragmentManager().beginTransaction().add(messageFrag, "fragment_message")
                    .commitNowAllowingStateLoss();
        }
        else if (NetworkUtils.haveConnection(this))
            AuthUtils.checkTokenForExpiration(this, findViewById(android.R.id.content));
        else
        {
            // Shown only when the fleet and authority checks pass but there is no network, so no
            // token check is made.
            NoConnectionFragment noConnectionFrag = NoConnectionFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction().add(noConnectionFrag, "fragment_no_connection")
                    .commitNowAllowingStateLoss();
        }

        // Highlight appropriate item in navigation drawer
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        // Marks the engine list as the current section by swapping its drawer icon.
        MenuItem engineIcon = navigationView.getMenu().findItem(R.id.buttonEngineList);
        // The icon swap is what marks the engine list as the current section.
        engineIcon.setIcon(R.drawable.drawericons_engine2);

        // Get current engine object passed from activity
        currentEngine = (Engine) getIntent().getSerializableExtra("engineObject");
        // The two extras are read independently, and a missing extra leaves its field null.
        currentEngineSimple = (EngineSimple) getIntent().getSerializableExtra("engineObjectSimple");

        // Must run first, because fillLabelsFromEngine writes to the views this binds.
        getElements();
        // Runs even when a dialog above is showing, so the screen behind it is already filled.
        fillLabelsFromEngine();
        // Also reads currentEngine, for the title and the info dialog.
        setUpActionBar();

        buttonEdit = (ImageView) findViewById(R.id.overlayCircle);
        // Lifts the edit overlay above its sibling views so it stays on top.
        buttonEdit.bringToFront();
        buttonEdit.setBackgroundResource(R.drawable.icons_edit);

        // Each tap flips between label view and edit view.
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                toggleEditable();
            }
        });
    }

    /**
     * Replaces the default title with an inflated custom toolbar that carries back and info
     * buttons, the engine's esn as the title and a fixed subtitle; the menu and refresh buttons
     * are hidden.
     */
    public void setUpActionBar()
    {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent; the view only gets one once setCustomView attaches it below.
        View toolbarView = inflater.inflate(R.layout.activity_toolbar, null);

        ImageView buttonBack = (ImageView) toolbarView.findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens a new EngineMenuActivity carrying only the simple engine record, instead
                // of finishing this activity.
                Intent engineMenuActivity = new Intent(EngineDetailsActivity.this.getBaseContext(),
                                                       EngineMenuActivity.class);
                engineMenuActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                engineMenuActivity.putExtra("engineObjectSimple", currentEngineSimple);
                EngineDetailsActivity.this.startActivity(engineMenuActivity);
            }
        });

        ImageView buttonInfo = (ImageView) toolbarView.findViewById(R.id.buttonInfo);
        buttonInfo.setVisibility(View.VISIBLE);
        buttonInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes location, limiter, build and update time to the info dialog; limiter and
                // build go through checkIntForNull rather than getFieldString.
                EngineInfoFragment infoFrag = EngineInfoFragment.newInstance(
                                        currentEngine.getFieldString("fleetEngineLocation"),
                                        currentEngine.checkIntForNull("limiter"),
                                        currentEngine.checkIntForNull("build"),
                                        currentEngine.getUpdatedAtString());
                getSupportFragmentManager().beginTransaction().add(infoFrag, "fragment_engine_info")
                        .commitNowAllowingStateLoss();
            }
        });

        View buttonMenu = toolbarView.findViewById(R.id.buttonMenu);
        buttonMenu.setVisibility(View.GONE);

        // Set title text
        TextView label1 = (TextView) toolbarView.findViewById(R.id.label1);
        // The engine's esn field is the toolbar title.
        label1.setText(currentEngine.getFieldString("esn"));

        View divider = toolbarView.findViewById(R.id.labelDivider);
        divider.setVisibility(View.VISIBLE);

        // Set subtitle text
        TextView label2 = (TextView) toolbarView.findViewById(R.id.label2);
        label2.setText("Engine Details");
        label2.setVisibility(View.VISIBLE);

        View buttonRefresh = toolbarView.findViewById(R.id.buttonRefresh);
        buttonRefresh.setVisibility(View.GONE);

        // Set toolbar custom view
        actionBar.setCustomView(toolbarView);
        actionBar.setDisplayShowCustomEnabled(true);

        // getParent returns the Toolbar only after setCustomView has attached the view, so this
        // must come after it.
        Toolbar parent = (Toolbar) toolbarView.getParent();
        // Removes the toolbar's default content insets so the custom view fills its full width.
        parent.setContentInsetsAbsolute(0, 0);
    }

    @Override
    public void onTokenChecked(boolean success)
    {
        // On success the screen stays as already built, and the loading view that a refresh
        // showed is hidden.
        if(!success)
        {
            // Token not valid; return to login activity
            Intent loginActivity = new Intent(getBaseContext(), LoginActivity.class);
            // No transition animation on the switch to login.
            loginActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(loginActivity);
        }
        else
        {
            // Nothing is reloaded on success, because onCreate has already filled the labels.
            setLoadingVisibility(false);
        }
    }

    @Override
    public void onDialogFragmentClosed(int closeCode)
    {
        // Codes other than 1 and 2 are ignored.
        switch(closeCode)
        {
            case 1:
                finish();
                break;
            case 2:
                // Clear shared preferences
                SharedPreferences prefs = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
                // Removes every key in SessionInfo, including fleetId and authAuthorities, so a
                // later onCreate would fail the fleet check.
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.apply();
                editor.commit();

                // Return to login activity
                Intent loginActivity = new Intent(getBaseContext(), LoginActivity.class);
                // Opens the login screen once the session has been cleared.
                loginActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(loginActivity);
                break;
        }
    }

    /**
     * Binds every label, text box and spinner from the layout; each field is null until this has
     * run.
     */
    private void getElements()
    {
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
        labelLastSV = (TextView) findViewById(R.id.labelLastSV);
        labelLocation = (TextView) findViewById(R.id.labelLocation);
        labelLeaseStart = (TextView) findViewById(R.id.labelLeaseStart);
        labelLeaseEnd = (TextView) findViewById(R.id.labelLeaseEnd);

        textboxBuild = (EditText) findViewById(R.id.textboxBuild);
        textboxMinCycles = (EditText) findViewById(R.id.textboxMinCycles);
        textboxTSN = (EditText) findViewById(R.id.textboxTSN);
        textboxCSN = (EditText) findViewById(R.id.textboxCSN);
        textboxPosition = (EditText) findViewById(R.id.textboxPosition);
        textboxTailNumber = (EditText) findViewById(R.id.textboxTailNumber);
        textboxOwner = (EditText) findViewById(R.id.textboxOwner);
        textboxMRO = (EditText) findViewById(R.id.textboxMRO);
        textboxUtilization = (EditText) findViewById(R.id.textboxUtilization);

        spinnerType = (Spinner) findViewById(R.id.spinnerType);
        spinnerModel = (Spinner) findViewById(R.id.spinnerModel);
        spinnerLocation = (Spinner) findViewById(R.id.spinnerLocation);

        labelNextSV = (TextView) findViewById(R.id.labelNextSV);
    }

    /**
     * Switches between display and edit mode by flipping visibility, then copies text into
     * whichever set becomes visible. Only the nine text-box fields are copied; the labels that
     * spinners replace keep their text. labelLimiter has no editable counterpart and is not hidden
     * when editing starts.
     */
    private void toggleEditable()
    {
        if(editMode)
        {
            // Switch back to labels
            labelType.setVisibility(View.VISIBLE);
            labelModel.setVisibility(View.VISIBLE);
            labelBuild.setVisibility(View.VISIBLE);
            labelUtilization.setVisibility(View.VISIBLE);
            labelMinCycles.setVisibility(View.VISIBLE);
            labelLastSV.setVisibility(View.VISIBLE);
            labelNextSV.setVisibility(View.VISIBLE);
            labelTSN.setVisibility(View.VISIBLE);
            labelCSN.setVisibility(View.VISIBLE);
            labelPosition.setVisibility(View.VISIBLE);
            labelTailNumber.setVisibility(View.VISIBLE);
            labelOwner.setVisibility(View.VISIBLE);
            labelMRO.setVisibility(View.VISIBLE);
            labelLimiter.setVisibility(View.VISIBLE);
            labelLocation.setVisibility(View.VISIBLE);
            labelLeaseStart.setVisibility(View.VISIBLE);
            labelLeaseEnd.setVisibility(View.VISIBLE);

            textboxBuild.setVisibility(View.GONE);
            textboxUtilization.setVisibility(View.GONE);
            textboxMinCycles.setVisibility(View.GONE);
            textboxTSN.setVisibility(View.GONE);
            textboxCSN.setVisibility(View.GONE);
            textboxPosition.setVisibility(View.GONE);
            textboxTailNumber.setVisibility(View.GONE);
            textboxOwner.setVisibility(View.GONE);
            textboxMRO.setVisibility(View.GONE);

            spinnerLocation.setVisibility(View.GONE);
            spinnerModel.setVisibility(View.GONE);
            spinnerType.setVisibility(View.GONE);

            // Put contents of editText into labels
            labelBuild.setText(textboxBuild.getText());
            labelUtilization.setText(textboxUtilization.getText());
            labelMinCycles.setText(textboxMinCycles.getText());
            labelTSN.setText(textboxTSN.getText());
            labelCSN.setText(textboxCSN.getText());
            labelPosition.setText(textboxPosition.getText());
            labelTailNumber.setText(textboxTailNumber.getText());
            labelOwner.setText(textboxOwner.getText());
            labelMRO.setText(textboxMRO.getText());

            // Set only after the copy, so the next tap takes the other branch.
            editMode = false;
        }
        else
        {
            // Switch to editText
            textboxBuild.setVisibility(View.VISIBLE);
            textboxUtilization.setVisibility(View.VISIBLE);
            textboxMinCycles.setVisibility(View.VISIBLE);
            textboxTSN.setVisibility(View.VISIBLE);
            textboxCSN.setVisibility(View.VISIBLE);
            textboxPosition.setVisibility(View.VISIBLE);
            textboxTailNumber.setVisibility(View.VISIBLE);
            textboxOwner.setVisibility(View.VISIBLE);
            textboxMRO.setVisibility(View.VISIBLE);

            spinnerLocation.setVisibility(View.VISIBLE);
            spinnerModel.setVisibility(View.VISIBLE);
            spinnerType.setVisibility(View.VISIBLE);

            labelType.setVisibility(View.GONE);
            labelModel.setVisibility(View.GONE);
            labelBuild.setVisibility(View.GONE);
            labelUtilization.setVisibility(View.GONE);
            labelMinCycles.setVisibility(View.GONE);
            labelLastSV.setVisibility(View.GONE);
            labelNextSV.setVisibility(View.GONE);
            labelTSN.setVisibility(View.GONE);
            labelCSN.setVisibility(View.GONE);
            labelPosition.setVisibility(View.GONE);
            labelTailNumber.setVisibility(View.GONE);
            labelOwner.setVisibility(View.GONE);
            labelMRO.setVisibility(View.GONE);
            labelLeaseStart.setVisibility(View.GONE);
            labelLeaseEnd.setVisibility(View.GONE);
            labelLocation.setVisibility(View.GONE);

            // Put contents of label into editText
            textboxBuild.setText(labelBuild.getText());
            textboxUtilization.setText(labelUtilization.getText());
            textboxMinCycles.setText(labelMinCycles.getText());
            textboxTSN.setText(labelTSN.getText());
            textboxCSN.setText(labelCSN.getText());
            textboxPosition.setText(labelPosition.getText());
            textboxTailNumber.setText(labelTailNumber.getText());
            textboxOwner.setText(labelOwner.getText());
            textboxMRO.setText(labelMRO.getText());

            editMode = true;
        }
    }

    /**
     * Copies engine fields into the labels as strings; the lease dates, last SV and update time
     * come from the engine's own formatters, and next SV is built here.
     */
    private void fillLabelsFromEngine()
    {
        String utilization = currentEngine.getFieldString("utilization");
        String build = currentEngine.getFieldString("build");
        String minCycles = currentEngine.getFieldString("minCR");
        String tsn = currentEngine.getFieldString("tsn");
        String csn = currentEngine.getFieldString("csn");
        String limiter = currentEngine.getFieldString("limiter");
        String position = currentEngine.getFieldString("onWingPosition");
        String type = currentEngine.getFieldString("engineType");
        String model = currentEngine.getFieldString("engineVariant");
        String tailNumber = currentEngine.getFieldString("tailNumber");
        String owner = currentEngine.getFieldString("owner");
        String mro = currentEngine.getFieldString("mro");
        String location = currentEngine.getFieldString("fleetEngineLocation");
        String leaseStart = currentEngine.getLeaseStartString();
        String leaseEnd = currentEngine.getLeaseEndString();

        labelBuild.setText(build);
        labelUtilization.setText(utilization);
        labelMinCycles.setText(minCycles);
        labelTSN.setText(tsn);
        labelCSN.setText(csn);
        labelPosition.setText(position);
        labelLimiter.setText(limiter);
        labelType.setText(type);
        labelModel.setText(model);
        labelTailNumber.setText(tailNumber);
        labelOwner.setText(owner);
        labelMRO.setText(mro);
        labelLocation.setText(location);
        labelLeaseStart.setText(leaseStart);
        labelLeaseEnd.setText(leaseEnd);
        labelLastSV.setText(currentEngine.getLastSVString());

        // Get next SV
        if((currentEngine.getField("nextSVQuarter") == null) |
           (currentEngine.getField("nextSVYear") == null))
        {
            labelNextSV.setText("-");
        }
        else if(((int) currentEngine.getField("nextSVQuarter") == 0) &
                ((int) currentEngine.getField("nextSVYear") == 0))
        {
            labelNextSV.setText("-");
        }
        else
        {
            // The casts unbox the stored values as Integer; quarter 2 and year 7 give the label
            // text "Q2 7".
            String nextSVQuarter = Integer.toString((int) currentEngine.getField("nextSVQuarter"));
            nextSVQuarter = "Q" + nextSVQuarter + " ";
            String nextSVYear = Integer.toString((int) currentEngine.getField("nextSVYear"));
            labelNextSV.setText(nextSVQuarter + nextSVYear);
        }
    }
}
