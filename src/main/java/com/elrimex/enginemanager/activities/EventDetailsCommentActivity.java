/*
 * Shows one engine event from the server in two tabs, its details and its comment thread, and lets
 * users whose authority string holds EDIT_EM_EVENT flip its resolved status and post comments.
 * onCreate reads session values from the SessionInfo preferences and builds the tabs. After fleet,
 * authority and network checks, it starts a token check, and onTokenChecked launches
 * AsyncEventDetails. On a 200 reply that task starts AsyncCommentsGet, fills the detail labels and
 * sets the reporter and creation-time fields the comment task adds to the thread. AsyncResolved
 * and AsyncCommentPost send changes, and each task maps the reply's status field to a dialog or
 * the normal view.
 */
package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.CommentArrayAdapter;
import com.elrimex.enginemanager.classes.Comment;
import com.elrimex.enginemanager.classes.DateTimeParsed;
import com.elrimex.enginemanager.fragments.CheckMarkFragment;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.NoConnectionFragment;
import com.elrimex.enginemanager.interfaces.OnCheckMarkClickedListener;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.interfaces.OnTokenRefreshResponseListener;
import com.elrimex.enginemanager.utils.AuthUtils;
import com.elrimex.enginemanager.utils.DateTimeUtils;
import com.elrimex.enginemanager.utils.NetworkUtils;
import com.elrimex.enginemanager.utils.StringParseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specific event details displayed.
 * Comments can be made on a specific event.
 * Events can be marked as resolved or unresolved.
 */
public class EventDetailsCommentActivity extends MainActivity implements OnDialogFragmentClosedListener, OnCheckMarkClickedListener, OnTokenRefreshResponseListener {
    /**
     * Session user id, 0 when absent from preferences. AsyncCommentsGet compares it with each
     * comment's userId to flag the user's own comments, and AsyncCommentPost sends it in the body
     * of a new comment.
     */
    int userId;
    /**
     * Bearer token for every request. onTokenChecked reloads it from preferences before the first
     * request, and AsyncResolved and the comment reload calls use this field rather than a task
     * parameter.
     */
    String token;
    /**
     * Server root read from resources; every endpoint path in this class is appended to it.
     */
    String BASE_URL;
    /**
     * 0 means the session holds no fleet, which onCreate reports as an error before any network
     * call is made.
     */
    int fleetId;
    /**
     * Id of the event shown, taken from the launching intent. It appears in both GET query strings
     * and in both request bodies.
     */
    int eventId;
    String userEmail;
    /**
     * Raw createdAt value of the event, set by AsyncEventDetails. AsyncCommentsGet uses it as the
     * time of the synthetic "Event reported by" entry, so that entry sorts among the comments.
     */
    int eventDateTime;
    /**
     * Role id read from the session as maxAuthRoleId and sent as authRoleId with each new comment.
     * The local of the same name in AsyncCommentsGet shadows it there.
     */
    int authRoleId;
    /**
     * Reporter's full name, or "-" when either name part is null. It is filled by
     * AsyncEventDetails and read by AsyncCommentsGet to build the report entry's text.
     */
    String eventReportedBy;
    /**
     * Checked with plain substring tests for VIEW_EM_EVENT and EDIT_EM_EVENT. When the preference
     * is absent the string holds no authorities, so both the view and edit checks fail.
     */
    String authAuthorities;
    /**
     * Holds the resolved state last read from the server. A click sends the opposite value, and
     * a successful change flips the flag and the button's label.
     */
    boolean buttonResolvedFlag;
    /**
     * The activity itself, kept so anonymous listeners and inner tasks can pass an activity
     * context where this would refer to the inner object.
     */
    Context context;

    /**
     * Overlay button for editors. Its label always names the action a click would take, which is
     * the opposite of buttonResolvedFlag.
     */
    TextView buttonResolved;

    /**
     * Gets event details from URL according to current event ID
     * Sets up tab hosts and details for this activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details_comment);

        /**
         * Get Views
         */
        NavigationView navigationView = findViewById(R.id.navigationView);

        /**
         * Set Views
         */
        MenuItem item = navigationView.getMenu().findItem(R.id.buttonEventList);
        item.setIcon(R.drawable.drawericons_events2);

        BASE_URL = getResources().getString(R.string.base_url);
        context = this;

        // setup() must run before tabs are added when a TabHost is looked up by id rather than
        // hosted by a TabActivity.
        TabHost tabs = (TabHost) findViewById(R.id.tabHost);
        tabs.setup();

        // The tag strings given to newTabSpec are the tabIds that onTabChanged compares, so
        // renaming a tab here means changing the listener too.
        TabHost.TabSpec spec = tabs.newTabSpec("Event Details");
        spec.setContent(R.id.tabEventDetails);
        spec.setIndicator("Event Details");
        tabs.addTab(spec);

        spec = tabs.newTabSpec("Comments");
        spec.setContent(R.id.tabComments);
        spec.setIndicator("Comments");
        tabs.addTab(spec);

        // Titles are recolored only after both addTab calls, because getChildAt(0) and
        // getChildAt(1) need the indicator views that addTab creates.
        TextView currentTab = (TextView) tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        currentTab.setTextColor(Color.WHITE);
        currentTab = (TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        currentTab.setTextColor(Color.WHITE);

        /** Get basic info from SharedPreferences
         *
         */
        SharedPreferences preferences = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
        // Absent values fall back to defaults: "DEFAULT" for the token and email, 0 for the ids,
        // and an empty authority string.
        token = preferences.getString("token", "DEFAULT");
        userId = preferences.getInt("userId",0);
        fleetId = preferences.getInt("fleetId",0);
        userEmail = preferences.getString("email", "DEFAULT");
        authRoleId = preferences.getInt("maxAuthRoleId", 0);
        authAuthorities = preferences.getString("authAuthorities", "");

        buttonResolved = (TextView) findViewById(R.id.overlayButton);
        // Raised above its sibling views so the overlay stays over the tab content it shares space
        // with.
        buttonResolved.bringToFront();

        //Only show this button if the user is permitted to edit a fleet event's resolved status
        if(authAuthorities.contains("EDIT_EM_EVENT")) {
            // The details tab is added first and so is current at start, which is why editors see
            // the button immediately.
            buttonResolved.setVisibility(View.VISIBLE);

            // Visibility follows the current tab: VISIBLE on Event Details, INVISIBLE on Comments,
            // where it still keeps its place in the layout.
            tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    if ("Event Details".equals(tabId)) {
                        buttonResolved.setVisibility(View.VISIBLE);
                    } else if("Comments".equals(tabId)) {
                        buttonResolved.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        //Get the intent passed from the previous activity - the event id.
        Intent intent = getIntent();
        // Precondition: the launching intent must carry an Integer extra named eventId; a missing
        // extra is null and throws when unboxed to int.
        eventId = (Integer)intent.getSerializableExtra("eventId");

        //Check for fleetId to be != 0 & that the user has authorization for viewing a fleets engine event
        if(fleetId == 0) {
            // Type 2 is the value onDialogFragmentClosed handles by wiping the session and opening
            // login. commitNowAllowingStateLoss adds the dialog at once, even after the activity
            // state has been saved.
            MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_fleet), 2);
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
        } else if(!authAuthorities.contains("VIEW_EM_EVENT")) {
            MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_auth_view), 2);
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
        //Check if the device has an internet connection
        } else if (NetworkUtils.haveConnection(this)) {
            // No event request is made here; the load starts in onTokenChecked when it is called
            // with a valid token.
            AuthUtils.checkTokenForExpiration(this, findViewById(android.R.id.content));
        } else {
            // No connection means no token check and no load; the screen stays empty behind the
            // dialog.
            NoConnectionFragment connectionDialog = NoConnectionFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction().add(connectionDialog, "fragment_no_connection").commitNowAllowingStateLoss();
        }
    }

    /**
     * If the token check finds the token to be invalid, return the user to the login screen.
     * Else get event details according to the event ID.
     */
    @Override
    public void onTokenChecked(boolean tokenValid) {
        // An invalid token opens login without finishing this activity and without clearing the
        // stored session.
        if(!tokenValid) {
            Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(logoutIntent);
        } else {
            // Read again so the request carries whatever token the preferences hold after the
            // check, not the value read in onCreate.
            token = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE).getString("token", "DEFAULT");
            // The event id goes in the query string, and the token is passed as the task's second
            // parameter.
            new AsyncEventDetails().execute(BASE_URL+"/api/fleets/engines/events?fleetEngineEventId="+eventId, token);
        }
    }

    /**
     * Checks which MessageFragment is open at the time and handles accordingly
     * Closes the fragment
     * Returns to event list on detail view error, returns to login on logged out error
     */
    @Override
    public void onDialogFragmentClosed(int messageType) {
        // Type 1 ends this screen, type 2 clears the session and opens login, and any other type,
        // such as the 0 used by the click-time authority messages, does nothing here.
        switch(messageType) {
            case 1:
                //If returning to event list, just close this activity
                finish();
                break;
            case 2:
                //If there's a session issue go back to login and wipe session data
                SharedPreferences preferences = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE); //Wipe previous session data
                SharedPreferences.Editor editor = preferences.edit();
                // clear() removes every key in SessionInfo, including token, ids and authorities,
                // so the login screen starts with no session.
                editor.clear();
                editor.apply();
                editor.commit();
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(logoutIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Returns to the fleet event list when the check mark is clicked
     */
    @Override
    public void onCheckMarkClicked() {
        // Starts a new event list activity instead of finishing this one, so this screen remains
        // on the back stack beneath it.
        Intent listIntent = new Intent(getBaseContext(), EventListActivity.class);
        listIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(listIntent);
    }

    /**
     * Gets event details from URL
     */
    public class AsyncEventDetails extends AsyncTask<String, Void, JSONObject> {

        /**
         * Stays null unless the whole read and parse succeed; that null is how every failure
         * reaches onPostExecute.
         */
        JSONObject jObject = null;
        ImageView loading = (ImageView) findViewById(R.id.loading);

        @Override
        protected void onPreExecute() {
            setLoadingVisibility(true);
        }

        @Override
        public JSONObject doInBackground(String... params) {

            try {
                //JSON info
                String token = params[1];

                // params[0] is the full url including the event id, and params[1] is the bearer
                // token.
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                urlConnection.setRequestMethod("GET");

                // read response
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                // readLine drops line breaks; JSON needs none between tokens, so the joined text
                // parses the same.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                urlConnection.disconnect();
                jObject = new JSONObject(result.toString());

            } catch (MalformedURLException e){
                Log.e("Malformed URL Exception", e.getMessage());
            } catch (IOException e) {
                Log.e("I/O Exception", e.getMessage());
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }

            // Any caught exception leaves jObject null, and onPostExecute then treats the reply as
            // status 0.
            return jObject;

        }

        @Override
        protected void onPostExecute(JSONObject result) {

            // onPostExecute runs on the UI thread, so views are updated directly from here.
            setLoadingVisibility(false);

            try {
                int statusCode;
                //Check if status field exists in the JSON
                if((result != null) && !result.isNull("status")) {
                    //Get status code
                    statusCode = result.getInt("status");
                } else {
                    // A null result or a missing status field both give 0, which matches no known
                    // code and shows error_other. The && below short-circuits, so a null result is
                    // never dereferenced.
                    statusCode = 0;
                }

                // A 200 whose details hold no event object also falls through to error_other.
                if(statusCode == 200 && result.getJSONArray("details").optJSONObject(0) != null) {
                    //Populate comments list
                    new AsyncCommentsGet().execute(BASE_URL+"/api/fleets/engines/events/comments?fleetEngineEventId="+eventId, token);

                    JSONArray details = result.getJSONArray("details");
                    JSONObject detailObj = details.optJSONObject(0);

                    String esn;
                    String airport;
                    String reportedBy;
                    String eventDateString;
                    String notes;
                    String eventType;
                    String removed;

                    // Each null field shows "-" in its label instead of the literal text null.
                    esn = detailObj.isNull("esn") ? "-" : detailObj.getString("esn");
                    TextView labelEsn = (TextView) findViewById(R.id.labelEsn);
                    labelEsn.setText(esn);

                    airport = detailObj.isNull("airport") ? "-" : detailObj.getString("airport");
                    // The airport text goes through decodeUnicode before display, as the notes and
                    // comment text do.
                    airport = StringParseUtils.decodeUnicode(airport);
                    TextView labelAirport = (TextView) findViewById(R.id.labelAirport);
                    labelAirport.setText(airport);

                    eventType = detailObj.isNull("fleetEngineEventType") ? "-" : detailObj.getString("fleetEngineEventType");
                    TextView labelEventType = (TextView) findViewById(R.id.labelEventType);
                    labelEventType.setText(eventType);

                    // Three outcomes: a null removed field gives "-", false gives "No" and true
                    // gives "Yes".
                    removed = !detailObj.isNull("removed") ? (detailObj.getBoolean("removed") == false) ? "No" : "Yes" : "-";
                    TextView labelRemoved = (TextView) findViewById(R.id.labelRemoved);
                    labelRemoved.setText(removed);

                    //Reported by
                    if(detailObj.isNull("userFirstName") || detailObj.isNull("userLastName")) {
                        eventReportedBy = "-";
                    } else {
                        reportedBy = detailObj.getString("userFirstName") + " " + detailObj.getString("userLastName");
                        eventReportedBy = reportedBy;
                    }
                    TextView labelReportedBy = (TextView) findViewById(R.id.labelReportedBy);
                    labelReportedBy.setText(eventReportedBy);

                    //Date
                    if(detailObj.getInt("createdAt") != 0) {
                        //Convert epoch into date & time
                        Calendar calendar = Calendar.getInstance();//Instantiate calendar
                        //Seconds to milliseconds
                        long longValue = (long) detailObj.getInt("createdAt") * 1000;
                        calendar.setTimeInMillis(longValue);

                        DateTimeParsed dateParsed = new DateTimeParsed(calendar);

                        String month = DateTimeUtils.monthToStringAbbreviated(dateParsed.getMonthInt());
                        String day = dateParsed.getDayString();
                        String year = dateParsed.getYearString();

                        // Built from the DateTimeParsed parts as abbreviated month, space, day,
                        // comma and year, using the calendar's default time zone.
                        eventDateString = month + " " + day + ", " + year;
                    } else {
                        eventDateString = "-";
                    }

                    //Event date, used to place the event report among the comments
                    eventDateTime = detailObj.getInt("createdAt");
                    TextView labelDateTime = (TextView) findViewById(R.id.labelDateTime);
                    labelDateTime.setText(eventDateString);

                    //Notes
                    notes = detailObj.isNull("notes") ? "" : detailObj.getString("notes");
                    //Decode the notes
                    notes = StringParseUtils.decodeUnicode(notes);
                    // unescapeJava turns escape sequences left in the text into real characters,
                    // for example a backslash followed by n into a newline.
                    notes = StringEscapeUtils.unescapeJava(notes);

                    // The "-" placeholder is applied after decoding, so notes that are null, empty
                    // or decode to nothing all show it.
                    if (notes.equals("")) {
                        notes = "-";
                    }

                    TextView labelNotes = (TextView) findViewById(R.id.labelNotes);
                    labelNotes.setText(notes);

                    //Checks if the user is authorized to change an event's resolved status
                    if(authAuthorities.contains("EDIT_EM_EVENT")) {
                        // A null resolved field hides the button rather than guessing a state, and
                        // buttonResolvedFlag keeps its earlier value.
                        if (!detailObj.isNull("resolved")) {
                            if (detailObj.getBoolean("resolved") == false) {
                                buttonResolvedFlag = false;
                                buttonResolved.setText("Mark as Resolved");
                            } else {
                                buttonResolvedFlag = true;
                                buttonResolved.setText("Mark as Unresolved");
                            }
                        } else {
                            buttonResolved.setVisibility(View.INVISIBLE); //Used to hide button
                        }

                        // A click asks for the opposite of the stored state, so a flag of true
                        // sends resolved false. The flag itself changes only when AsyncResolved
                        // gets a 200.
                        buttonResolved.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //Make sure the user is still authorized to make this PUT request at the moment they click
                                if(!authAuthorities.contains("EDIT_EM_EVENT")) {
                                    MessageFragment messageFragment = MessageFragment.newInstance("You are not authorized to change an event's resolved status.", 0);
                                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                                } else if(NetworkUtils.haveConnection(context)) {
                                    if(buttonResolvedFlag == true) {
                                        new AsyncResolved().execute(false);
                                    } else {
                                        new AsyncResolved().execute(true);
                                    }
                                } else {
                                    NoConnectionFragment connectionDialog = NoConnectionFragment.newInstance(0);
                                    getSupportFragmentManager().beginTransaction().add(connectionDialog, "fragment_no_connection").commitNowAllowingStateLoss();
                                }
                            }
                        });
                    }
                } else if(statusCode == 401) {
                    // 401 uses type 2 and so ends the session; 403, 503 and every other failure
                    // use type 1, which closes this screen.
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_401), 2);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                } else if(statusCode == 403) {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_403), 1);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                } else if(statusCode == 503) {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_503), 1);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                } else {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                }
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }
        }

    }

    /**
     * Use for a PUT call to alter event resolved status
     */
    public class AsyncResolved extends AsyncTask<Boolean, Void, JSONObject> {

        JSONObject jObject = null;

        ImageView loading = (ImageView) findViewById(R.id.loading);

        @Override
        protected void onPreExecute() {
            setLoadingVisibility(true);
        }

        @Override
        public JSONObject doInBackground(Boolean... params) {

            try {
                // Uses the fields BASE_URL, token and eventId rather than task parameters;
                // params[0] is only the new resolved value.
                URL url = new URL(BASE_URL+"/api/fleets/engines/events");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                urlConnection.setRequestProperty("Content-Type", "application/json");

                // PUT to the collection url, with the event named by id in the body: eventId 42
                // and a request to resolve give {"id":42,"resolved":true}.
                urlConnection.setRequestMethod("PUT");

                //Setup JSON to send
                String jString = "{" +
                        "\"id\":" + eventId + "," +
                        "\"resolved\":" + Boolean.toString(params[0]) +
                        "}";

                //Send JSON string
                urlConnection.setDoOutput(true);
                // The body is written and closed before getInputStream, which completes the
                // request and waits for the reply.
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(jString);
                out.flush();
                out.close();

                // read response
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                urlConnection.disconnect();
                jObject = new JSONObject(result.toString());

            } catch (MalformedURLException e){
                Log.e("Malformed URL Exception", e.getMessage());
            } catch (IOException e) {
                Log.e("I/O Exception", e.getMessage());
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }

            // Null on any caught failure, as in the other tasks, which onPostExecute reads as
            // status 0.
            return jObject;

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            setLoadingVisibility(false);
            try {
                int statusCode;
                //Check if status field exists in the JSON
                if((result == null) || result.isNull("status")) {
                    statusCode = 0;
                } else {
                    //Get status code
                    statusCode = result.getInt("status");
                }

                // Only a 200 flips the flag, so a failed request leaves both the state and the
                // label as they were.
                if(statusCode == 200) {
                    buttonResolvedFlag = !buttonResolvedFlag;
                    // Label names the next action: after a successful resolve the flag is true and
                    // the button reads "Mark as Unresolved".
                    buttonResolved.setText(buttonResolvedFlag ? "Mark as Unresolved" : "Mark as Resolved");
                    CheckMarkFragment checkDialog = CheckMarkFragment.newInstance();
                    getSupportFragmentManager().beginTransaction().add(checkDialog, "fragment_check_mark").commitNowAllowingStateLoss();
                } else if (statusCode == 401) {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_401), 2);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                } else if (statusCode == 403) {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_403), 1);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                } else if (statusCode == 503) {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_503), 1);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                } else {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                }
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }
        }

    }

    /**
     * Used to GET event comments
     */
    public class AsyncCommentsGet extends AsyncTask<String, Void, JSONObject> {

        JSONObject jObject = null;

        ImageView loading = (ImageView) findViewById(R.id.loading);


        @Override
        protected void onPreExecute() {
            setLoadingVisibility(true);
        }

        @Override
        public JSONObject doInBackground(String... params) {

            try {
                //JSON info
                //URL
                URL url = new URL(params[0]);

                // params[0] is the comments url with the event id, and params[1] is the token.
                String token = params[1];

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);

                //Which type
                urlConnection.setRequestMethod("GET");

                // read response
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                urlConnection.disconnect();
                // Replies are read and parsed exactly as in AsyncEventDetails, with the same null
                // result on any failure.
                jObject = new JSONObject(result.toString());

            } catch (MalformedURLException e){
                Log.e("Malformed URL Exception", e.getMessage());
            } catch (IOException e) {
                Log.e("I/O Exception", e.getMessage());
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }


            return jObject;

        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            setLoadingVisibility(false);
            //Make a list of comments from the result
            ArrayList<Comment> listViewComments = new ArrayList<>();
            TextView labelError = findViewById(R.id.labelError);
            ListView listComments = findViewById(R.id.listComments);

            try {
                // details is read before the status check. A reply without a "details" array,
                // such as an error reply, reads as no comments, so its status is still handled.
                JSONArray details = (result == null || result.isNull("details")) ? new JSONArray() : result.getJSONArray("details");
                JSONObject comment;
                int statusCode;
                //Check if status field exists in the JSON

                if((result == null) || result.isNull("status")) {
                    statusCode = 0;
                } else {
                    //Get status code
                    statusCode = result.getInt("status");
                }

                if(statusCode == 200) {

                    //Handle no comments.
                    if(details.length() == 0) {
                        labelError.setText("There are no comments for this event.");
                        labelError.setVisibility(View.VISIBLE);
                        listComments.setVisibility(View.GONE);
                    } else {
                        labelError.setVisibility(View.GONE);
                        listComments.setVisibility(View.VISIBLE);
                    }

                    // optJSONObject returns null for items that are not objects, and those items
                    // are skipped.
                    for (int i = 0; i < details.length(); i++) {
                        comment = details.optJSONObject(i);
                        if (comment != null) {

                            //Name
                            String userName;
                            // Missing name parts give an empty name here, unlike the "-" used on
                            // the details tab.
                            if (comment.isNull("userFirstName") || comment.isNull("userLastName")) {
                                userName = "";
                            } else {
                                userName = comment.getString("userFirstName") + " " + comment.getString("userLastName");
                            }

                            //Date & Time
                            int dateTime;
                            if (comment.isNull("createdAt")) {
                                // A null createdAt becomes 0, so that comment sorts before any
                                // comment with a positive time.
                                dateTime = 0;
                            } else {
                                dateTime = comment.getInt("createdAt");
                            }

                            //Comment
                            String commentContents;
                            if (comment.isNull("comment")) {
                                commentContents = "";
                            } else {
                                commentContents = comment.getString("comment");
                            }

                            int authRoleId;
                            if (comment.isNull("authRoleId")) {
                                authRoleId = 0;
                            } else {
                                authRoleId = comment.getInt("authRoleId");
                            }

                            boolean belongsToUser;
                            // getInt throws JSONException when userId is missing or not a number;
                            // the catch below then abandons the whole load and no adapter is set.
                            belongsToUser = (comment.getInt("userId") == userId);

                            //Decode comment contents
                            commentContents = StringParseUtils.decodeUnicode(commentContents);
                            // Same two decoding steps as the notes: decodeUnicode first, then
                            // unescapeJava.
                            commentContents = StringEscapeUtils.unescapeJava(commentContents);

                            // The last argument is false for every real comment and true only for
                            // the report entry added below.
                            Comment entry = new Comment(userName, "", dateTime, commentContents, authRoleId, belongsToUser, false);

                            listViewComments.add(entry);
                        }
                    }

                    //Add the event reported by to the comment list
                    Comment eventReportedBy = new Comment("", "", eventDateTime, "Event reported by " + EventDetailsCommentActivity.this.eventReportedBy, 1, false, true);
                    // The report entry uses role 1, is never marked as the user's own, and takes
                    // the event's createdAt as its time, so the sort places it by age among the
                    // comments.
                    listViewComments.add(eventReportedBy);

                    //Sort by oldest first
                    Collections.sort(listViewComments, new Comparator<Comment>() {
                        // Orders entries by getDateTime ascending through Calendar.compareTo.
                        // Collections.sort is stable, so entries with equal times keep insertion
                        // order and the report entry, added last, follows any comment with the
                        // same time.
                        public int compare(Comment c1, Comment c2) {
                            Calendar c1Date = Calendar.getInstance();
                            c1Date.setTimeInMillis(c1.getDateTime());

                            Calendar c2Date = Calendar.getInstance();
                            c2Date.setTimeInMillis(c2.getDateTime());

                            return c1Date.compareTo(c2Date);
                        }
                    });

                    // A new adapter on each load replaces whatever the list showed before.
                    CommentArrayAdapter aEntries = new CommentArrayAdapter(context, listViewComments);
                    final ListView lvEntries = (ListView) findViewById(R.id.listComments);
                    lvEntries.setAdapter(aEntries);
                    // The list always holds at least the report entry, so size() - 1 is never
                    // negative; selecting it scrolls to the last entry after the sort.
                    lvEntries.setSelection(listViewComments.size() - 1);

                    // Listeners are set again on every load, but setOnKeyListener and
                    // setOnFocusChangeListener replace the earlier ones, so reloads do not stack
                    // handlers.
                    if(authAuthorities.contains("EDIT_EM_EVENT")) {
                        final EditText textboxComments = (EditText) findViewById(R.id.textboxComments);
                        textboxComments.setVisibility(View.VISIBLE);

                        textboxComments.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Act only on ACTION_DOWN, so one Enter press posts once and not
                                // again on release. An empty box posts nothing.
                                if (event.getAction() == KeyEvent.ACTION_DOWN && textboxComments.getText().length() > 0) {
                                    // Only Enter posts; every other key falls to the default
                                    // branch and is ignored here.
                                    switch (keyCode) {
                                        case KeyEvent.KEYCODE_ENTER:
                                            // The text is encoded with encodeUnicode before the
                                            // checks, and AsyncCommentPost escapes it further
                                            // before building the body.
                                            String inputText = StringParseUtils.encodeUnicode(textboxComments.getText().toString());

                                            //Checks if the user is authorized to send a fleet event comment
                                            if (!authAuthorities.contains("EDIT_EM_EVENT")) {
                                                MessageFragment messageDialog = MessageFragment.newInstance("You are not authorized to make comments.", 0);
                                                getSupportFragmentManager().beginTransaction().add(messageDialog, "fragment_message").commitNowAllowingStateLoss();
                                            } else if (NetworkUtils.haveConnection(context)) {
                                                // The box is cleared as soon as the post starts, not
                                                // when it succeeds.
                                                new AsyncCommentPost().execute(BASE_URL + "/api/fleets/engines/events/comments", token, inputText);
                                                textboxComments.setText("");
                                            } else {
                                                NoConnectionFragment connectionDialog = NoConnectionFragment.newInstance(0);
                                                getSupportFragmentManager().beginTransaction().add(connectionDialog, "fragment_no_connection").commitNowAllowingStateLoss();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Returning false leaves the key event for the EditText's own
                                // handling as well.
                                return false;
                            }
                        });

                        //Set focus listener to hide keyboard
                        textboxComments.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // Focus loss is the only case handled; gaining focus leaves the
                                // keyboard to the system.
                                if (!hasFocus) {
                                    //Hide keyboard on focus loss
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                }
                            }
                        });
                    }
                } else if (statusCode == 401) {
                    // On any error the details tab is hidden too, even though AsyncEventDetails
                    // has already filled it.
                    findViewById(R.id.tabEventDetails).setVisibility(View.INVISIBLE);
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_401), 2);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                } else if (statusCode == 403) {
                    findViewById(R.id.tabEventDetails).setVisibility(View.INVISIBLE);
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_403), 1);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                } else if (statusCode == 503) {
                    findViewById(R.id.tabEventDetails).setVisibility(View.INVISIBLE);
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_503), 1);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                } else {
                    findViewById(R.id.tabEventDetails).setVisibility(View.INVISIBLE);
                    // A null reply or missing status lands here as status 0, showing error_other
                    // with type 1, which closes this screen.
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                }
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }
        }

    }

    /**
     * A POST call to add an event comment
     */
    public class AsyncCommentPost extends AsyncTask<String, Void, JSONObject> {

        JSONObject jObject;

        ImageView loading = (ImageView) findViewById(R.id.loading);

        @Override
        protected void onPreExecute() {
            setLoadingVisibility(true);
        }

        @Override
        public JSONObject doInBackground(String... params) {

            try {
                //JSON info
                URL url = new URL(params[0]);

                // params are the post url, the token and the comment text already passed through
                // encodeUnicode.
                String token = params[1];
                String jString;
                String inputText = params[2];

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);

                //Which type
                urlConnection.setRequestMethod("POST");

                //Encode the inputText to escape characters, preventing them from being misinterpreted
                inputText = StringEscapeUtils.escapeJava(inputText);
                inputText = StringEscapeUtils.escapeJava(inputText);

                //Setup JSON to send
                jString = "{" +
                        "\"userId\":" + userId + "," +
                        "\"fleetEngineEventId\":" + EventDetailsCommentActivity.this.eventId + "," +
                        "\"authRoleId\":" + authRoleId + "," +
                        "\"comment\":" + "\"" + inputText + "\"" +
                        "}";

                //Send JSON string
                urlConnection.setDoOutput(true);
                // Body example: userId 7, event 42, role 3 and text hi give
                // {"userId":7,"fleetEngineEventId":42,"authRoleId":3,"comment":"hi"}.
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(jString);
                out.flush();
                out.close();

                // read response
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                urlConnection.disconnect();

                jObject = new JSONObject(result.toString());

            } catch (MalformedURLException e){
                Log.e("Malformed URL Exception", e.getMessage());
            } catch (IOException e) {
                Log.e("I/O Exception", e.getMessage());
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }

            // Null on any caught failure, which onPostExecute reads as status 0 and reports as
            // error_other.
            return jObject;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            setLoadingVisibility(false);
            try {
                int statusCode;
                //Check if status field exists in the JSON
                if((result == null) || result.isNull("status")) {
                    statusCode = 0;
                } else {
                    //Get status code
                    statusCode = result.getInt("status");
                }
                // A 200 reloads the thread so the new comment appears in its sorted place. The
                // input box was cleared when the post started, so on failure the typed text is
                // gone.
                if(statusCode == 200) {
                    new AsyncCommentsGet().execute(BASE_URL+"/api/fleets/engines/events/comments?fleetEngineEventId="+eventId, token);
                } else if (statusCode == 401) {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_401), 2);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                } else if (statusCode == 403) {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_403), 1);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                } else if (statusCode == 503) {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_503), 1);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                } else {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                }
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }
        }

    }
}
