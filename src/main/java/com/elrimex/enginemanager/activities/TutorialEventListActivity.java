/*
 * Shows the tutorial's event list with one fixed sample event, a floating add button and a drawer
 * toggle in the toolbar. On first visit it shows a guide message and clears the "eventList" flag
 * in the "TutorialDialogs" preferences, so the message does not repeat. Tapping the sample event
 * opens the tutorial event details screen, and the add button opens the tutorial new-event screen.
 * setUpActionBar runs last in onCreate and replaces the toolbar's content with a custom view.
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
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.TutorialUtils;

public class TutorialEventListActivity extends TutorialMainActivity
        implements OnDialogFragmentClosedListener {

    Context context;
    /**
     * Floating overlay image that serves as the add button.
     */
    ImageView buttonAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wrapped in the drawer layout by the base class, so the drawer and overlay views below
        // can be found.
        setContentView(R.layout.activity_tutorial_event_list);
        context = this;

        //This is the menu item that the user is on.  Highlight the event list menu item.
        NavigationView navigationView = (NavigationView) findViewById(R.id.tutorialNavigationView);
        MenuItem currentMenuItem = navigationView.getMenu().findItem(R.id.buttonEventList);
        currentMenuItem.setIcon(R.drawable.drawericons_events2);

        //Display tutorial message
        final SharedPreferences prefs = getSharedPreferences("TutorialDialogs",MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // A missing key reads as true, so only the first visit shows the message.
        boolean firstShow = prefs.getBoolean("eventList",true);

        //Display message and change flag if it's a new user.
        if (firstShow) {
            MessageFragment messageFragment = MessageFragment.newInstance("This page lists engine events in your fleet.  Tap an event to view more information about it, or click the button below to add an event.", 0);
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();

            editor.putBoolean("eventList",false);
            editor.apply();

            // Counted only on the first-show path.
            TutorialUtils.incrementMessageCount(this,getSupportFragmentManager());
        }

        final ImageView imageResolved;
        final TextView labelEsn;
        final TextView labelAirport;
        final TextView labelEventType;

        //For Event List Item
        imageResolved = (ImageView) findViewById(R.id.imageResolved);
        labelEsn = (TextView) findViewById(R.id.labelEsn);
        labelAirport = (TextView) findViewById(R.id.labelAirport);
        labelEventType = (TextView) findViewById(R.id.labelEventType);

        imageResolved.setVisibility(View.VISIBLE);
        labelEsn.setText("TUTORIAL");
        labelAirport.setText("ABC");
        labelEventType.setText("Flame Out");

        LinearLayout eventMenuItem = (LinearLayout) findViewById(R.id.layoutEvent);
        eventMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row opens the combined details and comments screen with no animation; this
                // list stays beneath it.
                Intent intent = new Intent(getBaseContext(), TutorialEventDetailsCommentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        buttonAdd = (ImageView) findViewById(R.id.overlayCircle);
        buttonAdd.setVisibility(View.VISIBLE);
        // Brought to the front so the circle draws over the row beneath it.
        buttonAdd.bringToFront();
        buttonAdd.setBackgroundResource(R.drawable.icons_add);

        buttonAdd = (ImageView) findViewById(R.id.overlayCircle);
        buttonAdd.setBackgroundResource(R.drawable.icons_add);

        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), TutorialNewEventActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        setUpActionBar();
    }

    @Override
    public void onDialogFragmentClosed(int signal) {
        Intent intent;
        // 1 finishes this screen, 2 opens LoginActivity over it, and other values are ignored.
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
        ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayShowHomeEnabled(false);
        toolbar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.activity_toolbar,
                null);

        ImageView buttonBack = (ImageView) view.findViewById(R.id.buttonBack);
        // No back button here; the menu button takes its place, since this screen is a drawer
        // destination.
        buttonBack.setVisibility(View.GONE);

        ImageView buttonMenu = (ImageView) view.findViewById(R.id.buttonMenu);
        buttonMenu.setVisibility(View.VISIBLE);
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up on each tap from the wrapped layout; the toggle opens the left drawer
                // when it is closed and closes it when it is open.
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayoutTutorial);
                if(drawerLayout.isDrawerOpen(Gravity.LEFT)){
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                else{
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        TextView label1 = (TextView) view.findViewById(R.id.label1);
        label1.setText("Engine Events");

        view.findViewById(R.id.labelDivider).setVisibility(View.GONE);

        View label2 = view.findViewById(R.id.label2);
        label2.setVisibility(View.GONE);

        view.findViewById(R.id.buttonInfo).setVisibility(View.GONE);

        // Unlike the engine menu's toolbar, this one shows refresh and hides the info button.
        view.findViewById(R.id.buttonRefresh).setVisibility(View.VISIBLE);

        toolbar.setCustomView(view);
        toolbar.setDisplayShowCustomEnabled(true);
        // The custom view's parent exists only after setCustomView; zero insets remove the
        // toolbar's default side padding so the view fills its width.
        Toolbar parent = (Toolbar) view.getParent();
        parent.setContentInsetsAbsolute(0,0);
    }
}
