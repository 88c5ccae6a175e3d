/*
 * Shows the tutorial's event details screen as two tabs, details and comments, filled with fixed
 * sample data. One-time guide messages depend on flags in the "TutorialDialogs" preferences:
 * "eventDetails" on first open and "comments" on the first switch to the comments tab. The
 * tab-change listener and the overlay resolve button share the buttonResolved field, which is
 * visible only on the details tab. Typed comments are appended to commentArray, and the list is
 * rebuilt from it each time, so the new entry appears at the bottom.
 */
package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.CommentArrayAdapter;
import com.elrimex.enginemanager.classes.Comment;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.StringParseUtils;
import com.elrimex.enginemanager.utils.TutorialUtils;

import java.util.ArrayList;
import java.util.Calendar;


public class TutorialEventDetailsCommentActivity extends TutorialMainActivity
        implements OnDialogFragmentClosedListener {

    /**
     * Holds this activity so the anonymous listeners, where this means the listener, can still
     * pass the activity to the adapter and TutorialUtils.
     */
    Context context;
    /**
     * Backing list for the comment view; it starts with three sample entries and only grows.
     */
    ArrayList<Comment> commentArray;
    /**
     * Overlay button shared by onCreate and the tab listener, which toggles its visibility.
     */
    TextView buttonResolved;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wrapped in the drawer layout by TutorialMainActivity, which must happen before the
        // lookups below.
        setContentView(R.layout.activity_tutorial_event_details_comment);
        context = this;

        //This is the menu item that the user is on.  Highlight the event list menu item.
        NavigationView navigationView = (NavigationView) findViewById(R.id.tutorialNavigationView);
        MenuItem currentMenuItem = navigationView.getMenu().findItem(R.id.buttonEventList);
        currentMenuItem.setIcon(R.drawable.drawericons_events2);

        //Display tutorial message
        SharedPreferences prefs = getSharedPreferences("TutorialDialogs",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Defaults to true, so only a first visit shows the details message.
        boolean firstShow = prefs.getBoolean("eventDetails",true);

        //Display message and change flag if it's a new user.
        if (firstShow) {
            MessageFragment messageFragment = MessageFragment.newInstance("All of your important event details are shown here. Tap the 'Mark As Resolved' button to resolve an event or tap the 'Comments' tab to chat with your collaborators.", 0);
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();

            editor.putBoolean("eventDetails",false);
            editor.apply();

            // Counted only when the message was actually shown.
            TutorialUtils.incrementMessageCount(this,getSupportFragmentManager());
        }

        View listComments = findViewById(R.id.listComments);
        listComments.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Passes a null token when nothing has focus, which avoids calling getWindowToken
                // on null.
                inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), 0);

                // Moving focus to the comments tab takes it away from the text box, so the
                // keyboard does not come straight back.
                findViewById(R.id.tabComments).requestFocus();
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles taps.
                return false;
            }
        });

        TabHost host = (TabHost)findViewById(R.id.tabHost);
        // setup must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Event Details");
        spec.setContent(R.id.tabEventDetails);
        spec.setIndicator("Event Details");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Comments");
        spec.setContent(R.id.tabComments);
        spec.setIndicator("Comments");
        host.addTab(spec);

        // Child indexes 0 and 1 follow the order in which the tabs were added.
        TextView tabTitle1 = (TextView) host.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        tabTitle1.setTextColor(Color.WHITE);

        TextView tabTitle2 = (TextView) host.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        tabTitle2.setTextColor(Color.WHITE);

        buttonResolved = (TextView) findViewById(R.id.overlayButton);
        // Raised above its siblings so the overlay draws over the tab content.
        buttonResolved.bringToFront();
        buttonResolved.setVisibility(View.VISIBLE);
        buttonResolved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the tutorial this button only explains itself; it changes no event state.
                MessageFragment messageFragment = MessageFragment.newInstance("This button allows you to resolve the engine event.", 0);
                getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
            }
        });

        // Registered after both tabs are added, so adding them does not fire it; it runs only on
        // later tab switches.
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if ("Event Details".equals(tabId))
                    buttonResolved.setVisibility(View.VISIBLE);
                else if ("Comments".equals(tabId)) {

                    final SharedPreferences prefs = getSharedPreferences("TutorialDialogs",MODE_PRIVATE);
                    final SharedPreferences.Editor editor = prefs.edit();
                    boolean firstShow = prefs.getBoolean("comments",true);

                    //Display message and change flag if it's a new user.
                    if (firstShow) {
                        MessageFragment messageFragment = MessageFragment.newInstance("Here, you will be able to communicate with your collaborators regarding an event.  Try it out!", 0);
                        getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();

                        editor.putBoolean("comments",false);
                        editor.apply();

                        TutorialUtils.incrementMessageCount(context,getSupportFragmentManager());
                    }

                    // INVISIBLE, not GONE, so the button keeps its space in the layout while the
                    // comments tab is shown.
                    buttonResolved.setVisibility(View.INVISIBLE);
                }
            }
        });

        //Comments setup
        commentArray = new ArrayList<Comment>();
        // Fixed sample comments that fill the list for the tutorial.
        Comment tempComment = new Comment("Peter Elrimex", "user1@mail.example", -914060464, "We\'re taking the aircraft to the hangar now for inspection", 6, false, false);
        commentArray.add(tempComment);
        tempComment = new Comment("Tracey Search", "user2@mail.example", -911722533, "OK, let me know what you find.", 7, false, false);
        commentArray.add(tempComment);
        tempComment = new Comment("Eugene Manager", "user3@mail.example", -910964855,"We have a truck standing by at LAX in case of removal.", 5, false, false);
        commentArray.add(tempComment);

        final CommentArrayAdapter commentArrayAdapter = new CommentArrayAdapter(context,commentArray);
        final ListView commentList = (ListView) findViewById(R.id.listComments);
        commentList.setAdapter(commentArrayAdapter);
        // Selecting the last index, 2 for three entries, scrolls the list to the newest comment.
        commentList.setSelection(commentArray.size()-1);

        final EditText textboxComments = (EditText) findViewById(R.id.textboxComments);
        textboxComments.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled, so one press adds one comment instead of
                // two (one for down, one for up). An empty box adds nothing.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) && (textboxComments.getText().length() > 0)) {
                    // Encoded as EventDetailsCommentActivity sends it, since CommentArrayAdapter
                    // decodes it.
                    String comment = StringParseUtils.encodeUnicode(textboxComments.getText().toString());

                    Calendar now = Calendar.getInstance();
                    // Time is stored in whole seconds: 1,700,000,000,500 ms divides to
                    // 1,700,000,000, dropping the 500 ms before the cast to int.
                    Comment comm = new Comment("Me", "", (int) (now.getTimeInMillis() / 1000), comment, 6, true, false);
                    commentArray.add(comm);

                    // A fresh adapter over the same list replaces the old one, and selection moves
                    // to the new last index, which is 3 after the first added comment.
                    CommentArrayAdapter myCommentArrayAdapter = new CommentArrayAdapter(context, commentArray);
                    ListView myCommentList = (ListView) findViewById(R.id.listComments);
                    myCommentList.setAdapter(myCommentArrayAdapter);
                    myCommentList.setSelection(commentArray.size()-1);

                    // Clearing the box means the length check above fails until new text is typed.
                    textboxComments.setText("");
                }
                // Returning false lets the key event go on to default handling, even after a
                // comment is added.
                return false;
            }
        });
    }

    @Override
    public void onDialogFragmentClosed(int signal) {
        Intent intent;
        switch (signal) {
            // Same handling as the other tutorial screens: 1 closes this one, 2 opens
            // LoginActivity over it, and other values do nothing.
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
}
