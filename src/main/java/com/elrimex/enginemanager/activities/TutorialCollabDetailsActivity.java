package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.AccessSpinnerArrayAdapter;
import com.elrimex.enginemanager.adapters.SimpleSpinnerArrayAdapter;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.TutorialUtils;

import java.util.ArrayList;

public class TutorialCollabDetailsActivity extends TutorialMainActivity implements OnDialogFragmentClosedListener {

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_collab_details);

        context = this;

        //Set the currently selected item in the drawer.
        ((NavigationView) findViewById(R.id.tutorialNavigationView)).getMenu().findItem(R.id.buttonCollaboratorList).setIcon(R.drawable.drawericons_collabs2);


        final SharedPreferences dialogSharedPrefs = this.getSharedPreferences("TutorialDialogs", MODE_PRIVATE);
        final SharedPreferences.Editor dialogEditor = dialogSharedPrefs.edit();
        // The intro message shows once per install; the flag is cleared as soon as the message is
        // shown.
        boolean showMessage = dialogSharedPrefs.getBoolean("collabDetails", true);

        if (showMessage) {
            //Create request fragment
            MessageFragment messageFragment = MessageFragment.newInstance("This is collaborator settings.  You can get a more detailed overview of your collaborators' details here.", 0);

            //Show request fragment
            FragmentManager fmRequest = getSupportFragmentManager();
            fmRequest.beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
            dialogEditor.putBoolean("collabDetails", false);
            dialogEditor.apply();
            TutorialUtils.incrementMessageCount(this, getSupportFragmentManager());
        }

        //Grab the name, email, access level and alert setting of the selected collaborator.
        String name = (String) getIntent().getSerializableExtra("name");
        String email = (String) getIntent().getSerializableExtra("email");
        int accessLevel = (Integer) getIntent().getSerializableExtra("accessLevel");
        int alert = (Integer) getIntent().getSerializableExtra("alerts");

        //Set the name and email textviews.
        ((TextView) this.findViewById(R.id.labelName)).setText(name);
        ((TextView) this.findViewById(R.id.labelEmail)).setText(email);

        //Create the spinner array of accessLevels.
        ArrayList<String> spinnerArray = new ArrayList<>();
        //Start at level 5 - MRO
        spinnerArray.add("MRO");
        spinnerArray.add("View Only");
        spinnerArray.add("Can Edit");
        spinnerArray.add("Admin");

        //Assign the spinner a spinner adapter.
        AccessSpinnerArrayAdapter spinnerArrayAdapter = new AccessSpinnerArrayAdapter(this, spinnerArray);
        Spinner spinnerAccess = this.findViewById(R.id.spinnerAccess);
        spinnerAccess.setAdapter(spinnerArrayAdapter);

        // Maps the access level to a spinner index, e.g. level 7 gives index 2 ("Can Edit").
        // Levels outside 5 to 8 give an index outside the list.
        spinnerAccess.setSelection(accessLevel - 5);
        // Read-only in the tutorial: the value is shown but cannot be changed.
        spinnerAccess.setEnabled(false);

        //Do the same thing for the alert spinner.
        //Yes is enabled, no is not enabled.
        ArrayList<String> alertArray = new ArrayList<>();
        alertArray.add("No");
        alertArray.add("Yes");

        //Assign the spinner a spinner adapter.
        SimpleSpinnerArrayAdapter alertArrayAdapter = new SimpleSpinnerArrayAdapter(this, alertArray);
        Spinner spinnerAlert = this.findViewById(R.id.spinnerAlert);
        spinnerAlert.setAdapter(alertArrayAdapter);

        // The alert value is used directly as the index: 0 selects "No" and 1 selects "Yes".
        spinnerAlert.setSelection(alert);
        spinnerAlert.setEnabled(false);

        setUpActionBar();
    }

    public void onDialogFragmentClosed(int request) {
        //Catch requests from fragments.
        switch (request) {
            // Only request codes 1 and 2 are handled; other codes are ignored.
            case 1:
                //Close the activity.
                this.finish();
                break;
            case 2:
                //Go to the login activity.
                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
        }
    }

    public void setUpActionBar(){

        //Initialize the actionbar
        ActionBar actionbar = getSupportActionBar();
        //Hide the default home icon and title
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        View viewActionBar  = LayoutInflater.from(this).inflate(R.layout.activity_toolbar, null);
        //Set up back button
        ImageView buttonBack = viewActionBar.findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes this screen, which returns to the collaborator list that opened it.
                finish();
            }
        });

        //Set the title.
        viewActionBar.findViewById(R.id.buttonMenu).setVisibility(View.GONE);
        ((TextView)viewActionBar.findViewById(R.id.label1)).setText("Collaborator Settings");
        viewActionBar.findViewById(R.id.labelDivider).setVisibility(View.GONE);
        //Get rid of second label
        viewActionBar.findViewById(R.id.label2).setVisibility(View.GONE);
        //Get rid of info button.
        viewActionBar.findViewById(R.id.buttonInfo).setVisibility(View.INVISIBLE);

        viewActionBar.findViewById(R.id.buttonRefresh).setVisibility(View.GONE);

        //Set layout
        actionbar.setCustomView(viewActionBar);
        //Imports whatever view you made in the xml as our toolbar
        actionbar.setDisplayShowCustomEnabled(true);

        //Get rid of padding
        Toolbar parent = (Toolbar) viewActionBar.getParent();
        parent.setContentInsetsAbsolute(0, 0);
    }


}
