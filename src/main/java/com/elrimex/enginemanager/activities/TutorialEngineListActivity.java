/*
 * Shows the tutorial engine list, in which tapping the sample engine row opens
 * TutorialEngineMenuActivity. onCreate shows a one-time help message keyed "engineList" in the
 * "TutorialDialogs" preferences. While "firstLogin" is true there, it also shows a second message
 * through MessageLeftFragment about the drawer, then clears that flag. The custom toolbar is
 * titled "Engines", and its menu icon opens and closes the left drawer. onDialogFragmentClosed
 * finishes the screen or opens LoginActivity, depending on the dialog id.
 */
package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.MessageLeftFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.TutorialUtils;

public class TutorialEngineListActivity extends TutorialMainActivity implements OnDialogFragmentClosedListener {
    /**
     * Assigned this activity in onCreate.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_engine_list);
        this.context=this;
        NavigationView navigationView = (NavigationView) findViewById(R.id.tutorialNavigationView);
        MenuItem item = navigationView.getMenu().findItem(R.id.buttonEngineList);
        // Highlights the engine entry in the tutorial drawer to mark this page as current.
        item.setIcon(R.drawable.drawericons_engine2);


        Boolean value;
        SharedPreferences sharedPref = getSharedPreferences("TutorialDialogs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // A missing key counts as true, so this message shows on the first visit until false is
        // stored below.
        value=sharedPref.getBoolean("engineList", true);
        if(value){
            MessageFragment messageFragment= MessageFragment.newInstance("This page lists all of the engines in your fleet.  Select the Tutorial engine to view its details.", 0);
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
            editor.putBoolean("engineList", false);
            editor.apply();
            // Only this first message is counted through TutorialUtils; the firstLogin message
            // below is not.
            TutorialUtils.incrementMessageCount(this, getSupportFragmentManager());
        }
        // Defaults to false, so this message appears only after true has been stored under
        // "firstLogin". Clearing it below limits it to one showing per time the flag is set.
        if(sharedPref.getBoolean("firstLogin", false)){
            MessageLeftFragment messageFragment= MessageLeftFragment.newInstance("Just so you know...\nYou can enable/disable the tutorial any time by tapping the top-left icon and selecting 'Start Tutorial'/'Exit Tutorial.'  Be sure to check out all the tabs listed in the navigation drawer by swiping left from the left edge of the screen.\n\n- Engines\n- Events\n- Collaborators", 0);
            // A tag distinct from "fragment_message" keeps the two dialogs apart when both are
            // added in the same visit.
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message_left").commitNowAllowingStateLoss();
            editor.putBoolean("firstLogin", false);
            // Both flags go through the same editor, and each apply writes the edits made so far.
            editor.apply();
        }

        // tapping the sample engine row opens its menu
        LinearLayout layoutEngineList = findViewById(R.id.layoutEngineList);
        layoutEngineList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(TutorialEngineListActivity.this.getBaseContext(), TutorialEngineMenuActivity.class);
                // Opens the menu without a transition animation, keeping this list beneath it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        setUpActionBar();
    }

    @Override
    public void onDialogFragmentClosed(int id){
        // Id 1 finishes this screen. Id 2 starts LoginActivity without an animation. Any other id
        // is ignored.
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

    /**
     * Replaces the action bar content with the inflated toolbar layout, showing only the menu
     * icon, the title and refresh. getSupportActionBar must not return null.
     */
    public void setUpActionBar(){
        ActionBar mActionBar= getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.activity_toolbar, null);

        ImageView iconImage = mCustomView.findViewById(R.id.buttonMenu);
        iconImage.setVisibility(View.VISIBLE);
        iconImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Looked up on each click rather than stored, so the current layout must contain
                // drawerLayoutTutorial.
                DrawerLayout drawerLayout = findViewById(R.id.drawerLayoutTutorial);
                if(drawerLayout.isDrawerOpen(Gravity.LEFT)){
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                else{
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
        mCustomView.findViewById(R.id.buttonBack).setVisibility(View.GONE);


        TextView txt= mCustomView.findViewById(R.id.label1);
        txt.setText("Engines");
        mCustomView.findViewById(R.id.labelDivider).setVisibility(View.GONE);
        mCustomView.findViewById(R.id.label2).setVisibility(View.GONE);
        mCustomView.findViewById(R.id.buttonInfo).setVisibility(View.GONE);
        // Refresh is made visible, but no click listener is attached to it in this method.
        mCustomView.findViewById(R.id.buttonRefresh).setVisibility(View.VISIBLE);

        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
        // The custom view's parent after setCustomView is cast to Toolbar, and zero insets let the
        // view span its full width.
        Toolbar parent=(Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);


    }
}
