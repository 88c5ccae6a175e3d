/*
 * Shows a tutorial screen that lists sample collaborators in two tabs, "Internal" and "External".
 * Each tab is a ListView backed by its own TutorialCollabListArrayAdapter over a hard-coded list.
 * On the first visit a help dialog appears, and its shown state is kept under "collabList" in the
 * "TutorialDialogs" preferences. onDialogFragmentClosed either ends the screen or opens
 * LoginActivity, depending on the dialog id. setUpActionBar swaps in a custom toolbar whose menu
 * icon opens and closes the left drawer.
 */
package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.TutorialCollabListArrayAdapter;
import com.elrimex.enginemanager.classes.Collaborator;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.TutorialUtils;

import java.util.ArrayList;

public class TutorialCollabListActivity extends TutorialMainActivity implements OnDialogFragmentClosedListener {
    /**
     * Set to this activity in onCreate before the two adapters are built, which receive it as
     * their Context.
     */
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_collab_list);
        NavigationView navigationView = (NavigationView) findViewById(R.id.tutorialNavigationView);
        // Swaps the icon of the collaborator entry in the tutorial drawer, which marks this page
        // as the current one.
        MenuItem item = navigationView.getMenu().findItem(R.id.buttonCollaboratorList);
        item.setIcon(R.drawable.drawericons_collabs2);

        this.context=this;
        Boolean value;
        SharedPreferences sharedPref = getSharedPreferences("TutorialDialogs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // A missing key reads as true, so the help message shows on the first visit; storing false
        // below keeps it from showing on later visits.
        value=sharedPref.getBoolean("collabList", true);
        if(value){
            MessageFragment messageFragment= MessageFragment.newInstance("This page lists the collaborators in your fleet.  Tap the gear icon to view details about that collaborator or tap the 'External' tab to view external collaborators.", 0);
            // commitNowAllowingStateLoss adds the dialog at once and does not throw if the
            // activity state was already saved.
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
            editor.putBoolean("collabList", false);
            editor.apply();
            // Counts the shown message through TutorialUtils, after the flag has been stored.
            TutorialUtils.incrementMessageCount(this, getSupportFragmentManager());
        }

        // Each sample collaborator gets a one-element list of engine numbers. Two collaborators go
        // to the internal list and one to the external list.
        ArrayList<Integer> collabEngines1= new ArrayList<>();
        collabEngines1.add(6);
        ArrayList<Integer> collabEngines2= new ArrayList<>();
        collabEngines2.add(7);
        ArrayList<Integer> collabEngines4= new ArrayList<>();
        collabEngines4.add(5);
        ArrayList<Collaborator> collaborators= new ArrayList<>();
        ArrayList<Collaborator> externals= new ArrayList<>();

        collaborators.add(new Collaborator(0, "Alex Sample", collabEngines1, 0, "alex.sample@sample-fleet.example", 1));
        collaborators.add(new Collaborator(0, "Jordan Demo", collabEngines2, 0, "jordan.demo@sample-fleet.example", 1));
        externals.add(new Collaborator(0, "Casey Tester", collabEngines4, 0, "casey.tester@sample-fleet.example", 1));

        // set up the TabHost that contains the tabs
        TabHost tabHost = findViewById(R.id.tabHost);
        // setup must run before addTab because this TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();

        // You can create tabs via this helper
        TabHost.TabSpec tab1 = tabHost.newTabSpec("Internal");
        // The content is a view that already exists in the layout, so switching tabs only changes
        // which list is visible.
        tab1.setContent(R.id.tabInternal);
        tab1.setIndicator("Internal");
        tabHost.addTab(tab1);

        TabHost.TabSpec tab2 = tabHost.newTabSpec("External");
        tab2.setContent(R.id.tabExternal);
        tab2.setIndicator("External");
        tabHost.addTab(tab2);

        // Children 0 and 1 of the tab widget are the two indicators, in the order they were added
        // above. Their default title views are recolored white, and this only works after both
        // tabs exist.
        TextView tv2 = (TextView) tabHost.getTabWidget().getChildAt(0)
                .findViewById(android.R.id.title);
        tv2.setTextColor(Color.WHITE);

        TextView tv3 = (TextView) tabHost.getTabWidget().getChildAt(1)
                .findViewById(android.R.id.title);
        tv3.setTextColor(Color.WHITE);

        // Separate adapters keep the internal and external lists independent, one per ListView.
        TutorialCollabListArrayAdapter adapter1= new TutorialCollabListArrayAdapter(context, collaborators);
        ListView listInternal =  findViewById(R.id.listInternal);
        listInternal.setAdapter(adapter1);

        TutorialCollabListArrayAdapter adapter2= new TutorialCollabListArrayAdapter(context, externals);
        ListView listExternal =  findViewById(R.id.listExternal);
        listExternal.setAdapter(adapter2);

        // Runs last, after setContentView, because the drawer toggle in the toolbar looks up
        // drawerLayoutTutorial in this layout.
        setUpActionBar();
    }

    @Override
    public void onDialogFragmentClosed(int id){
        // Id 1 finishes this screen. Id 2 starts LoginActivity without an animation and leaves
        // this activity in place. Any other id does nothing.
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
     * Hides the default home icon and title, then installs the inflated toolbar layout with only
     * the menu icon, one title and refresh shown. getSupportActionBar must not return null here.
     */
    public void setUpActionBar(){
        ActionBar mActionBar= getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        // Inflated with a null parent; the action bar becomes its parent when setCustomView
        // attaches it.
        View mCustomView = mInflater.inflate(R.layout.activity_toolbar, null);



        ImageView iconImage = mCustomView.findViewById(R.id.buttonMenu);
        iconImage.setVisibility(View.VISIBLE);
        iconImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                DrawerLayout drawerLayout = findViewById(R.id.drawerLayoutTutorial);
                // The same icon both opens and closes the left drawer, based on its current state.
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
        txt.setText("Collaborators");
        mCustomView.findViewById(R.id.labelDivider).setVisibility(View.GONE);
        mCustomView.findViewById(R.id.label2).setVisibility(View.GONE);
        mCustomView.findViewById(R.id.buttonInfo).setVisibility(View.GONE);

        // Refresh is made visible, but this method attaches no click listener to it.
        mCustomView.findViewById(R.id.buttonRefresh).setVisibility(View.VISIBLE);

        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
        // After setCustomView the custom view sits inside the Toolbar. Zero content insets let it
        // span the full width, and the cast assumes that parent is a Toolbar.
        Toolbar parent=(Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
    }
}
