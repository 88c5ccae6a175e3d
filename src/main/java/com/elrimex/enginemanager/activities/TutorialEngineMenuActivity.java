/*
 * Shows the tutorial's engine menu screen. It marks the engine-list entry in the shared navigation
 * drawer, shows a one-time guide message, and sends taps on the three menu rows and the toolbar
 * buttons to other tutorial screens. The first-visit check reads and then clears the "engineMenu"
 * flag in the "TutorialDialogs" preferences, so the message appears only until that flag is
 * written false. Closed dialogs report back through onDialogFragmentClosed. setUpActionBar builds
 * the custom toolbar at the end of onCreate, after the content view and listeners exist.
 */
package com.elrimex.enginemanager.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.TutorialEngineInfoFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.TutorialUtils;

public class TutorialEngineMenuActivity extends TutorialMainActivity
        implements OnDialogFragmentClosedListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through TutorialMainActivity.setContentView, which wraps this layout in the drawer
        // layout; every findViewById below, including the navigation view, depends on this running
        // first.
        setContentView(R.layout.activity_tutorial_engine_menu);

        //This is the menu item that the user is on.  Highlight the engine list menu item.
        NavigationView navigationView = (NavigationView) findViewById(R.id.tutorialNavigationView);
        MenuItem currentMenuItem = navigationView.getMenu().findItem(R.id.buttonEngineList);
        currentMenuItem.setIcon(R.drawable.drawericons_engine2);

        //Display tutorial message
        final SharedPreferences prefs = getSharedPreferences("TutorialDialogs",MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // A missing key reads as true, so a first visit shows the message; once it is written
        // false, the message stays hidden on every later visit.
        boolean firstShow = prefs.getBoolean("engineMenu",true);

        //Display message and change flag if it's a new user.
        if (firstShow) {
            MessageFragment messageFragment = MessageFragment.newInstance("This is the engine menu.  Here, you can view the engine's details, list of parts, and Budget Maker.", 0);
            // Added with only a tag and committed at once, even if state was already saved, so the
            // message exists before the rest of onCreate runs.
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();

            editor.putBoolean("engineMenu",false);
            // apply writes the flag in the background, but the in-memory value changes at once, so
            // a quick return to this screen already reads false.
            editor.apply();

            // Runs only on the first-show path, so each tutorial message is counted once.
            TutorialUtils.incrementMessageCount(this, getSupportFragmentManager());
        }

        LinearLayout engineDetailsMenuItem = (LinearLayout) findViewById(R.id.buttonEngineDetails);
        engineDetailsMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), TutorialEngineDetailsActivity.class);
                // Each menu row starts its screen on top of this one with no transition; this
                // activity is not finished, so Back returns here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        LinearLayout partDetailsMenuItem = (LinearLayout) findViewById(R.id.buttonPartDetails);
        partDetailsMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), TutorialPartDetailsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        LinearLayout budgetMakerMenuItem = (LinearLayout) findViewById(R.id.buttonBudgetMaker);
        budgetMakerMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), TutorialBudgetMakerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        // Called last, after setContentView, so the support action bar it customizes is already in
        // place.
        setUpActionBar();
    }

    @Override
    public void onDialogFragmentClosed(int signal) {
        Intent intent;
        // Signal 1 closes this screen; 2 opens LoginActivity on top while this screen stays in the
        // back stack; any other value is ignored.
        switch (signal) {
            case 1:
                finish();
                break;
            case 2:
                intent = new Intent(getBaseContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
        }
    }

    /**
     * Sets custom view and class to each button along with their listeners
     */
    public void setUpActionBar() {
        // getSupportActionBar returns null when the activity has no action bar, and every call
        // below would then throw.
        ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayShowHomeEnabled(false);
        toolbar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent; setCustomView later attaches it to the toolbar.
        View view = inflater.inflate(R.layout.activity_toolbar,
                null);

        ImageView buttonBack = (ImageView) view.findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back starts the engine list as a new activity rather than finishing this one, so
                // each round trip adds to the stack.
                Intent intent = new Intent(getBaseContext(), TutorialEngineListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        ImageView buttonInfo = (ImageView) view.findViewById(R.id.buttonInfo);
        buttonInfo.setVisibility(View.VISIBLE);

        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //The block that shows the engine data.
                TutorialEngineInfoFragment engineInfo = TutorialEngineInfoFragment.newInstance("On-Wing", 2745, 6000, "OCT 16, 2017");
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Added with a tag and no container view, and committed synchronously so it shows
                // right away; the values passed above are fixed tutorial sample data.
                ft.add(engineInfo,"fragment_engine_info");
                ft.commitNowAllowingStateLoss();
            }
        });

        ImageView buttonMenu = (ImageView) view.findViewById(R.id.buttonMenu);
        // Hidden here, so this toolbar offers back and info buttons but no drawer toggle.
        buttonMenu.setVisibility(View.GONE);

        TextView label1 = (TextView) view.findViewById(R.id.label1);
        label1.setText("TUTORIAL");

        view.findViewById(R.id.labelDivider).setVisibility(View.GONE);

        View label2 = view.findViewById(R.id.label2);
        label2.setVisibility(View.GONE);

        view.findViewById(R.id.buttonRefresh).setVisibility(View.GONE);

        toolbar.setCustomView(view);
        toolbar.setDisplayShowCustomEnabled(true);
        // The toolbar becomes the custom view's parent only after setCustomView, so this lookup
        // must follow it; zero insets let the custom view span the toolbar's full width.
        Toolbar parent = (Toolbar) view.getParent();
        parent.setContentInsetsAbsolute(0,0);
    }
}
