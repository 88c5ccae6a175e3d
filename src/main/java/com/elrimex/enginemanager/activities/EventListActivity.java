/*
 * Shows the engine events of the user's fleet as a list, open events above resolved ones. onCreate
 * reads the session from the "SessionInfo" preferences and checks, in order, for a fleet, the
 * VIEW_EM_EVENT authority, a connection and a valid token; a failed check adds a dialog fragment
 * and nothing is loaded. A passed token check arrives at onTokenChecked, which starts
 * AsyncEventList with the URL and token. The task fetches JSON off the UI thread, then turns its
 * "status" field into either the list or an error dialog. Closing a dialog calls
 * onDialogFragmentClosed, which finishes the screen or ends the session by its status.
 */
package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.EventListArrayAdapter;
import com.elrimex.enginemanager.classes.Event;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.NoConnectionFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.interfaces.OnTokenRefreshResponseListener;
import com.elrimex.enginemanager.utils.AuthUtils;
import com.elrimex.enginemanager.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListActivity extends MainActivity implements OnDialogFragmentClosedListener, OnTokenRefreshResponseListener {

    /**
     * Holds this activity, so the task's adapter and the item click listener can use it from inner
     * classes.
     */
    Context context;
    int fleetId;
    /**
     * authAuthorities is one string searched with contains, so each authority check is a substring
     * match on it.
     */
    String token, BASE_URL, authAuthorities;
    /**
     * Made visible only in onPostExecute, on a 200 response and when the user has EDIT_EM_EVENT.
     */
    ImageView buttonAdd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);
        context = this;

        NavigationView nv = (NavigationView) findViewById(R.id.navigationView);
        nv.getMenu().findItem(R.id.buttonEventList).setIcon(R.drawable.drawericons_events2);
        // Prefix for the events request URL built in onTokenChecked.
        BASE_URL = context.getResources().getString(R.string.base_url);

        // Get session info from shared preferences
        SharedPreferences sp = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
        // A missing token reads as "DEFAULT", a missing fleetId as 0 (caught by the fleet check
        // below), and missing authorities as "", which fails the VIEW_EM_EVENT check.
        token = sp.getString("token", "DEFAULT");
        fleetId = sp.getInt("fleetId", 0);
        authAuthorities = sp.getString("authAuthorities","");
        // Must run before the task starts: the task looks up buttonRefresh among the activity's
        // views, and that button only joins them through this custom toolbar.
        setUpActionBar();


        // Check if there's a fleet assigned to user
        if (fleetId == 0) {
            // Status 2 matches the case in onDialogFragmentClosed that clears the session and
            // opens the login screen.
            MessageFragment popUp = MessageFragment.newInstance(getResources().getString(R.string.error_fleet), 2);
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().add(popUp, "fragment_message").commitNowAllowingStateLoss();

        } // Check if user is authorized to view this screen
        else if (!authAuthorities.contains("VIEW_EM_EVENT")) {
            MessageFragment popUp = MessageFragment.newInstance(getResources().getString(R.string.error_auth_view), 2);
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().add(popUp, "fragment_message").commitNowAllowingStateLoss();
        }

        // Continue if user can view
        else {
            // Check for connectivity
            if(NetworkUtils.haveConnection(this)) {
                // Check for token expiration
                AuthUtils.checkTokenForExpiration(this, findViewById(android.R.id.content));
            } else {
                // With no connection, neither the token check nor the event request runs.
                NoConnectionFragment popUp = NoConnectionFragment.newInstance(0);
                FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction().add(popUp, "fragment_no_connection").commitNowAllowingStateLoss();
            }
        }

        // Wired on every path, even when a check failed, but it is only made visible after a
        // successful load.
        buttonAdd = (ImageView) findViewById(R.id.overlayCircle);
        buttonAdd.setBackgroundResource(R.drawable.icons_add);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), NewEventActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });
    }


    // Handle network call by using background thread and AsyncTask
    public class AsyncEventList extends AsyncTask<String, Void, JSONObject> {

        /**
         * Keeps the last parsed response; it stays null when the request or the parsing failed.
         */
        JSONObject jObject = null;
        ImageView loading = (ImageView) findViewById(R.id.loading);

        @Override
        protected void onPreExecute() {

            // Disabling refresh while loading keeps a second reload from starting before this one
            // ends.
            setLoadingVisibility(true);
            findViewById(R.id.buttonRefresh).setClickable(false);
        }

        @Override
        public JSONObject doInBackground(String... values) {
            JSONObject jObj = null;
            try {
                // values[0] is the request URL and values[1] the bearer token, in the order
                // onTokenChecked passes them.
                String authKey = values[1];
                URL url = new URL(values[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Authorization", "Bearer " + authKey);
                connection.setRequestMethod("GET");

                // The status handled later is the "status" field of the JSON body. If the server
                // answers with an HTTP error code, getInputStream throws an IOException, which
                // leaves jObj null and leads to the generic error.
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String result = null;
                StringBuilder stringBuilder = new StringBuilder();
                // Lines are joined with no separator, which the JSON parser does not need.
                while ((result = bufferedReader.readLine()) != null) {
                    stringBuilder.append(result);
                }
                bufferedReader.close();
                connection.disconnect();

                jObj = new JSONObject(stringBuilder.toString());

            } catch(MalformedURLException murle){
                Log.e("Malformed URL Exception", murle.getMessage());
            } catch(IOException ioe){
                Log.e("I/O Exception", ioe.getMessage());
            } catch (JSONException jse) {
                Log.e("JSON Exception", jse.getMessage());
            }

            // Any caught exception leaves jObj null here.
            jObject = jObj;

            return jObject;
        }

        // This is in the UI thread, so we can mess with the UI
        protected void onPostExecute(JSONObject jObj) {

            // Runs before parsing, so loading ends and refresh works again whatever the outcome.
            setLoadingVisibility(false);
            findViewById(R.id.buttonRefresh).setClickable(true);

            final ArrayList<Event> eventArray = new ArrayList<>();
            // Two buckets, so each group is sorted on its own and open events always come first.
            ArrayList<Event> resolvedFalse = new ArrayList<>();
            ArrayList<Event> resolvedTrue = new ArrayList<>();

            FragmentManager fm = getSupportFragmentManager();

            try {
                // A null response or a missing or null "status" keeps 0, which falls through to
                // the default error.
                int statusCode = 0;
                if(jObj != null && !jObj.isNull("status")){
                    statusCode = jObj.getInt("status");
                }
                switch (statusCode) {
                    // SUCCESS
                    case 200:
                        // If "details" is not an array, the JSONException is caught below, which
                        // shows the generic error.
                        JSONArray eventsArray = jObj.getJSONArray("details");

                        // Show add button if authorized, also for a fleet without events
                        if(authAuthorities.contains("EDIT_EM_EVENT")) {
                            buttonAdd.setVisibility(View.VISIBLE);
                            buttonAdd.bringToFront();
                        }

                        if (eventsArray.length() > 0) {
                            for (int i = 0; i < eventsArray.length(); i++) {
                                JSONObject event = eventsArray.optJSONObject(i);
                                boolean resolved = false;
                                // A missing or null "resolved" counts the event as open.
                                if (!event.isNull("resolved")) {
                                    resolved = event.getBoolean("resolved");
                                }
                                // Obtain necessary fields
                                int eventId = 0;
                                if (!event.isNull("id")) {
                                    eventId = event.getInt("id");
                                }
                                // getString and getInt throw on a missing field; the catch below
                                // then shows the generic error in place of the whole list.
                                String airport = event.getString("airport");
                                String eventType = event.getString("fleetEngineEventType");
                                // "-" is shown when the engine serial is null or missing.
                                String esn = "-";
                                if (!event.isNull("esn")) {
                                    esn = event.getString("esn");
                                }
                                int time = event.getInt("updatedAt");

                                // Resolved is passed as 1 or 0; updatedAt becomes the sort key.
                                Event newEvent = new Event(eventType, esn, airport, resolved ? 1 : 0, eventId, time);
                                if (resolved) {
                                    resolvedTrue.add(newEvent);
                                } else {
                                    resolvedFalse.add(newEvent);
                                }
                            }
                            // Sort lists by descending order of most recent
                            sortArrayByUpdatedAt(resolvedFalse);
                            // Both lists end newest first; updatedAt values 100, 300 and 200 come
                            // out as 300, 200, 100.
                            sortArrayByUpdatedAt(resolvedTrue);

                            // Add open events and then resolved events
                            eventArray.addAll(resolvedFalse);
                            eventArray.addAll(resolvedTrue);

                            // Display list view
                            EventListArrayAdapter adapter = new EventListArrayAdapter(context, eventArray);
                            ListView eventListView = (ListView) findViewById(R.id.listEvent);
                            // The adapter gets the same list the click listener reads, so a row
                            // position indexes the right event.
                            eventListView.setAdapter(adapter);

                            // Sending user selection to the details activity
                            eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    Intent goToEventDetail = new Intent(context, EventDetailsCommentActivity.class);
                                    goToEventDetail.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    goToEventDetail.putExtra("fleetId",fleetId);
                                    // eventArray is final so this listener can read it; the id
                                    // sent is the event's fleet event id.
                                    goToEventDetail.putExtra("eventId", eventArray.get(position).getFleetEventId());
                                    context.startActivity(goToEventDetail);

                                }
                            });
                        } else {
                            // Status 0 has no case in onDialogFragmentClosed, so closing this
                            // message leaves the screen open.
                            MessageFragment popUp = MessageFragment.newInstance("No events have been reported yet for your fleet.", 0);
                            fm.beginTransaction().add(popUp, "fragment_message").commitNowAllowingStateLoss();
                        }

                        break;

                    // Invalid auth token
                    case 401:
                        // Status 2 makes closing the dialog clear the session and open the login
                        // screen.
                        MessageFragment popUp = MessageFragment.newInstance(getResources().getString(R.string.error_401), 2);
                        fm.beginTransaction().add(popUp, "fragment_message").commitNowAllowingStateLoss();
                        break;

                    // Access not permitted for this fleet or user not authorized
                    case 403:
                        // Status 1 makes closing the dialog finish this activity.
                        popUp = MessageFragment.newInstance(getResources().getString(R.string.error_403), 1);
                        fm.beginTransaction().add(popUp, "fragment_message").commitNowAllowingStateLoss();
                        break;

                    case 503:
                        popUp = MessageFragment.newInstance(getResources().getString(R.string.error_503), 1);
                        fm.beginTransaction().add(popUp, "fragment_message").commitNowAllowingStateLoss();
                        break;

                    default:
                        popUp = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                        fm.beginTransaction().add(popUp, "fragment_message").commitNowAllowingStateLoss();
                }
            } catch (JSONException jse) {
                Log.e("JSON Exception", jse.getMessage());
                MessageFragment popUp = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                fm.beginTransaction().add(popUp, "fragment_message").commitNowAllowingStateLoss();
            }
        }

        // Sorts the ArrayList by the updatedAt attribute of Event objects
        public void sortArrayByUpdatedAt(ArrayList<Event> sortedArray) {

            // Collections.sort is stable, so events with equal updatedAt keep their order from the
            // response.
            Collections.sort(sortedArray, new Comparator<Event>() {
                @Override
                public int compare(Event o1, Event o2) {
                    // Plain comparisons, with no subtraction, so large timestamps cannot overflow
                    // the result. Returning 1 when o1 is older puts newer events first.
                    if (o1.getUpdatedAt() == o2.getUpdatedAt())
                        return 0;
                    else if (o1.getUpdatedAt() < o2.getUpdatedAt())
                        return 1;
                    else
                        return -1;
                }
            });
        }
    }


    // TOKEN REFRESH CALLBACK
    @Override
    public void onTokenChecked(boolean success) {
        // On failure the login screen opens, but this activity is not finished.
        if (!success) {
            Intent i = new Intent(getBaseContext(), LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        } else {
            // The token is read again from preferences because the check may have stored a new
            // one.
            token = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE).getString("token", "DEFAULT");
            // Load the event list
            new AsyncEventList().execute(new String[]{BASE_URL + "/api/fleets/engines/events?companyId=" + fleetId, token});
        }
    }


    // DIALOG FRAGMENT CALLBACK
    @Override
    public void onDialogFragmentClosed(int status) {

        // Only 1 and 2 act; any other status, such as 0, leaves the screen as it is.
        switch (status) {
            case 1:
                finish();
                break;
            case 2:
                SharedPreferences sp = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Clears every SessionInfo key, so a later onCreate reads fleetId 0 and an empty
                // authority string.
                editor.clear();
                editor.apply();
                editor.commit();

                Intent i = new Intent(getBaseContext(), LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
        }
    }


    // TOOLBAR
    public void setUpActionBar(){

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = LayoutInflater.from(this);
        // Inflated with no parent; the action bar attaches it through setCustomView below.
        View v = inflator.inflate(R.layout.activity_toolbar, null);

        ImageView buttonMenu = (ImageView) v.findViewById(R.id.buttonMenu);
        buttonMenu.setVisibility(View.VISIBLE);
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                // The drawer is toggled on the left edge each time the menu button is pressed.
                if (drawer.isDrawerOpen(Gravity.LEFT)) {
                    drawer.closeDrawer(Gravity.LEFT);
                } else {
                    drawer.openDrawer(Gravity.LEFT);
                }
            }
        });

        ImageView buttonRefresh= (ImageView) v.findViewById(R.id.buttonRefresh);
        buttonRefresh.setVisibility(View.VISIBLE);
        buttonRefresh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Refresh opens a new EventListActivity, so the fleet, authority and token checks
                // in onCreate run again before reloading, and closes this one.
                Intent i = new Intent(getBaseContext(), EventListActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                finish();
            }
        });

        View buttonBack = v.findViewById(R.id.buttonBack);
        // This screen is reached from the drawer, so back is hidden and the menu button shows in
        // its place.
        buttonBack.setVisibility(View.GONE);

        TextView label1 = (TextView) v.findViewById(R.id.label1);
        label1.setText("Engine Events");

        View labelDivider = v.findViewById(R.id.labelDivider);
        labelDivider.setVisibility(View.GONE);

        View label2 = v.findViewById(R.id.label2);
        label2.setVisibility(View.GONE);

        View buttonInfo = v.findViewById(R.id.buttonInfo);
        buttonInfo.setVisibility(View.GONE);

        ab.setCustomView(v);
        ab.setDisplayShowCustomEnabled(true);

        // Remove padding around toolbar
        Toolbar parent =(Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0,0);

    }

}
