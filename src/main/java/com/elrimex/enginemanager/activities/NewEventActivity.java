/*
 * Lets a user report a new engine event by filling four spinners and a notes box, then posting the
 * event to the server. onCreate reads session values from the "SessionInfo" preferences, checks
 * the fleet, the EDIT_EM_EVENT authority and connectivity, then starts AsyncNewEvent.
 * AsyncNewEvent refreshes the cached airport list when the server reports newer data, then loads
 * the fleet's engines and builds the spinners on the UI thread. The submit button turns the
 * selected positions into ids through parallel lists and starts AsyncNewEventPost.
 * AsyncNewEventPost reads those values from the activity's fields and shows a check mark or an
 * error fragment.
 */
package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.SimpleSpinnerArrayAdapter;
import com.elrimex.enginemanager.fragments.CheckMarkFragment;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.NoConnectionFragment;
import com.elrimex.enginemanager.fragments.NoEnginesFragment;
import com.elrimex.enginemanager.interfaces.OnCheckMarkClickedListener;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.interfaces.OnTokenRefreshResponseListener;
import com.elrimex.enginemanager.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewEventActivity extends MainActivity implements OnDialogFragmentClosedListener, OnCheckMarkClickedListener, OnTokenRefreshResponseListener {

    /**
     * token, userName, userId, fleetId and authAuthorities come from the "SessionInfo" preferences
     * in onCreate; BASE_URL is the prefix of every request URL built in this activity.
     */
    String token, userName, authAuthorities, BASE_URL;
    /**
     * Set by the submit click handler and read by AsyncNewEventPost.doInBackground, so they must
     * be filled before that task is executed.
     */
    String notes, esn;
    /**
     * engineId, eventTypeId and airportId are resolved from spinner positions at submit time;
     * userId is sent as the reporting user.
     */
    int fleetId, userId, eventTypeId, engineId, airportId, reportedById;
    SharedPreferences settings;
    /**
     * Parallel to the event type spinner: the entry at position i is the server id of the label at
     * position i.
     */
    ArrayList<Integer> eventTypeIdArray;
    /**
     * Parallel to the airport spinner; stays null when no cached airport list could be read, and
     * the submit handler tests that null to refuse posting.
     */
    ArrayList<Integer> airportIdArray;
    /**
     * esnArrayInt holds engine ids in the same order as esnArray's serial numbers, so a spinner
     * position indexes both.
     */
    ArrayList<Integer> esnArrayInt = new ArrayList<Integer>();
    ArrayList<String> esnArray = new ArrayList<String>();
    /**
     * Sent as the JSON boolean "removed" in the POST body.
     */
    boolean removed;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_event);
        context = this;

        // Every request URL in this activity is built on this base string.
        BASE_URL = getResources().getString(R.string.base_url);

        // Sets the events icon on the navigation drawer's event list item while this screen is
        // open.
        NavigationView mNavigationView = (NavigationView) findViewById(R.id.navigationView);
        Menu thisMenu = mNavigationView.getMenu();
        MenuItem navItem = thisMenu.findItem(R.id.buttonEventList);
        navItem.setIcon(R.drawable.drawericons_events2);

        // Missing keys fall back to "DEFAULT" for strings and 0 for ints, so a fleetId of 0 means
        // no fleet was stored for the session.
        settings = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE); //get shared preferences
        token = settings.getString("token", "DEFAULT");
        fleetId = settings.getInt("fleetId", 0);
        userName = settings.getString("email", "DEFAULT");
        userId = settings.getInt("userId", 0);
        authAuthorities = settings.getString("authAuthorities", "");

        // The checks run in this order, so a missing fleet is reported before a missing authority,
        // and no request is made unless both pass and a connection exists.
        if(fleetId == 0)
        {
            // onDialogFragmentClosed handles mode 2 by opening LoginActivity and mode 1 by
            // finishing; any other mode, such as 0, matches no case and does nothing there.
            MessageFragment newFragment = MessageFragment.newInstance(getResources().getString(R.string.error_fleet), 2);
            getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_message").commitNowAllowingStateLoss();
        }
        else if(!authAuthorities.contains("EDIT_EM_EVENT"))
        {
            MessageFragment newFragment = MessageFragment.newInstance("You are not authorized to create events", 1);
            getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_message").commitNowAllowingStateLoss();
        }
        else if(NetworkUtils.haveConnection(this))
        {
            // The token travels as the second execute parameter; AsyncNewEvent.doInBackground
            // reads it from params[1].
            new AsyncNewEvent().execute(BASE_URL + "/api/fleets/engines?companyId=" + fleetId + "&getAll=true", token);
        }
        else
        {
            NoConnectionFragment newFragment = NoConnectionFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_no_connection").commitNowAllowingStateLoss();
        }
        // Runs after whichever branch above was taken, so the custom toolbar appears even when an
        // error fragment is shown.
        setUpActionBar();
    }

    @Override
    public void onDialogFragmentClosed(int mode)
    {
        // Mode 1 closes this screen; mode 2 sends the user to LoginActivity without an animation.
        switch(mode)
        {
            case 1:
                finish();
                break;
            case 2:
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(logoutIntent);
                break;
        }
    }

    /**
     * Called back by the token check that NoEnginesFragment's e-mail button starts.
     */
    @Override
    public void onTokenChecked(boolean tokenValid)
    {
        // An invalid token sends the user back to LoginActivity; a valid one only hides the
        // loading indicator.
        if(!tokenValid)
        {
            Intent loginIntent = new Intent(getBaseContext(), LoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(loginIntent);
        }
        else
        {
            setLoadingVisibility(false);
        }
    }

    /**
     * Runs on the AsyncTask's background thread and authenticates with the activity's token field,
     * not with the task's own token. Any I/O or JSON failure leaves jObject null; the caller then
     * gets null and an error dialog is queued on the UI thread.
     */
    private JSONObject makeRequest(String urlString) // returns a JSONObject from a given URL
    {
        JSONObject jObject = null;

        try
        {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            urlConnection.setRequestMethod("GET");
            // For HTTP error responses HttpURLConnection.getInputStream throws IOException, so
            // those end in the IOException branch with a null result.
            InputStream iStream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
            StringBuilder builder = new StringBuilder();

            String line = "";
            // Lines are concatenated without their line breaks; JSON parsing does not need them.
            while((line = reader.readLine()) != null)
            {
                builder.append(line);
            }
            reader.close();
            urlConnection.disconnect();
            jObject = new JSONObject(builder.toString());
        }
        catch(IOException e)
        {
            Log.e("I/O Exception", e.getMessage());
        }
        catch(JSONException e)
        {
            Log.e("JSON Exception", e.getMessage());
        }
        if(jObject == null)
        {
            // Fragments have to be added on the main thread, and this method is called from
            // doInBackground, so the dialog is posted with runOnUiThread; the calling task keeps
            // going regardless.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Mode 1 makes onDialogFragmentClosed finish the activity.
                    MessageFragment newFragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                    getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_message").commitNowAllowingStateLoss();
                }
            });
        }

        return jObject;
    }

    @Override
    public void onCheckMarkClicked()
    {
        // Called when the check mark shown after a successful post is clicked; opens the event
        // list without an animation.
        Intent eventListIntent = new Intent(context, EventListActivity.class);
        eventListIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(eventListIntent);
    }

    public void onServerUnavailableFragmentClosed()
    {
        // Same navigation as mode 2 in onDialogFragmentClosed: LoginActivity opened without an
        // animation.
        Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(logoutIntent);
    }

    /**
     * Replaces the default action bar content with the activity_toolbar layout, showing only the
     * back button and the "Report New Event" label.
     */
    public void setUpActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View customActionBarView = inflator.inflate(R.layout.activity_toolbar, null);
        ImageView imgButtonBack = (ImageView)customActionBarView.findViewById(R.id.buttonBack);
        // The back button always goes to EventListActivity rather than popping the activity stack.
        imgButtonBack.setVisibility(View.VISIBLE);

        imgButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent eventListIntent = new Intent(getBaseContext(), EventListActivity.class );
                eventListIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(eventListIntent);
            }
        });

        View mImgMenuButton = customActionBarView.findViewById(R.id.buttonMenu);
        mImgMenuButton.setVisibility(View.GONE);

        TextView labelText = (TextView)customActionBarView.findViewById(R.id.label1);
        labelText.setText("Report New Event");

        View divider = customActionBarView.findViewById(R.id.labelDivider);
        divider.setVisibility(View.GONE);

        View labelText2 = customActionBarView.findViewById(R.id.label2);
        labelText2.setVisibility(View.GONE);

        View buttonInfo = customActionBarView.findViewById(R.id.buttonInfo);
        // INVISIBLE rather than GONE keeps the info button's space, while the other hidden views
        // collapse.
        buttonInfo.setVisibility(View.INVISIBLE);

        View buttonRefresh = customActionBarView.findViewById(R.id.buttonRefresh);
        buttonRefresh.setVisibility(View.GONE);

        actionBar.setCustomView(customActionBarView);
        actionBar.setDisplayShowCustomEnabled(true);
        // The custom view only has the Toolbar as its parent after setCustomView, so this must
        // follow that call; zero insets let the custom view span the full width.
        Toolbar toolbar = (Toolbar) customActionBarView.getParent();
        toolbar.setContentInsetsAbsolute(0,0);
    }

    /**
     * Background load of the airport cache and the engine list, followed by spinner setup in
     * onPostExecute on the UI thread.
     */
    public class AsyncNewEvent extends AsyncTask<String, Void, JSONObject>
    {
        JSONObject jObject = null;
        /**
         * Shadows the activity's token inside this task; it is set from params[1] before the
         * engine request.
         */
        String token;
        Spinner spinnerAirport;
        Spinner spinnerEsn;
        Spinner spinnerEventType;
        Spinner spinnerRemoved;
        Button buttonSubmit;

        @Override
        protected void onPreExecute()
        {
            // The loading indicator stays visible until onPostExecute hides it.
            setLoadingVisibility(true);
        }

        @Override
        public JSONObject doInBackground(String... params)
        {
            try
            {
                // One try block covers both the airport refresh and the engine request, so a
                // JSONException here, for example an empty "details" array, skips the engine
                // request and the task returns null.
                JSONObject airportsObject = makeRequest(BASE_URL + "/api/airports/recent"); //check airport details

                if(airportsObject != null) // if recent success, then get all airports
                {
                    // The first element of "details" is compared against the local
                    // "airportsUpdatedAt" value. Example: nothing cached yet gives 0, so any
                    // positive revCheck triggers a full download; a stored 500 against a revCheck
                    // of 400 keeps the cache.
                    int revCheck = airportsObject.getJSONArray("details").getInt(0);
                    int airportsUpdatedAt = settings.getInt("airportsUpdatedAt", 0); //get the last time we checked the server

                    if(airportsUpdatedAt < revCheck)  // checks if new data has been added to server
                    {
                        // If this second call fails, makeRequest has already queued an error
                        // dialog; the cache and its timestamp stay unchanged, so the next visit
                        // tries again.
                        airportsObject = makeRequest(BASE_URL + "/api/airports?getAll=true"); //make a call to server to get all airports
                        JSONArray jsonArray = airportsObject != null ? airportsObject.getJSONArray("details") : null;

                        if (jsonArray != null)
                        {
                            ArrayList<JSONObject> arraylist = new ArrayList<>();

                            for(int i=0; i<jsonArray.length(); i++)
                            {
                                arraylist.add(jsonArray.getJSONObject(i));
                            }

                            // String.compareTo orders by UTF-16 code units, so the sort is
                            // case-sensitive: "Zurich" comes before "abc". An object without
                            // "name" logs the JSONException and compares as equal.
                            Collections.sort(arraylist, new Comparator<JSONObject>() { //order objects alphabetically
                                private static final String KEY_NAME = "Name";

                                @Override
                                public int compare(JSONObject first, JSONObject second) {
                                    int returnVal = 0;
                                    try
                                    {
                                        if(first.getString("name").compareTo(second.getString("name")) == 0)
                                        {
                                            returnVal = 0;
                                        }
                                        else
                                        {
                                            returnVal = (first.getString("name").compareTo(second.getString("name")));
                                        }
                                    }
                                    catch(JSONException e)
                                    {
                                        Log.e("JSONException", e.getMessage());
                                    }
                                    return returnVal;
                                }
                            });

                            // Rebuilt as a JSONArray so toString keeps the sorted order;
                            // buildSpinners reads this cached string without sorting it again.
                            JSONArray sortedJsonArray = new JSONArray(); //make a new array to hold ordered objects
                            for(int i = 0; i < arraylist.size(); i++) {
                                sortedJsonArray.put(arraylist.get(i));
                            }

                            String airportsJson = sortedJsonArray.toString();
                            Date date = new Date();
                            // Milliseconds divided by 1000 give whole seconds, e.g. 5,999 ms
                            // becomes 5; this seconds value is what the next run compares against
                            // revCheck.
                            int time = (int)(date.getTime() / 1000);
                            // The sorted list and its timestamp are written together, so the cache
                            // time always belongs to the stored list.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("airports", airportsJson);
                            editor.putInt("airportsUpdatedAt", time);
                            editor.apply();
                            editor.commit();
                        }
                    }
                }
                // The engine request runs whether or not the airport refresh succeeded, so a
                // failed refresh still shows engines with the previously cached airports.
                token = params[1];
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                urlConnection.setRequestMethod("GET");
                InputStream iStream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
                StringBuilder builder = new StringBuilder();

                String line = "";
                while((line = reader.readLine()) != null)
                {
                    builder.append(line);
                }
                reader.close();
                urlConnection.disconnect();

                // The whole body is parsed as one JSON object; its "status" field is checked in
                // onPostExecute.
                jObject = new JSONObject(builder.toString());
            }
            catch(MalformedURLException e)
            {
                Log.e("Malformed URL Exception", e.getMessage());
            }
            catch(IOException e)
            {
                Log.e("I/O Exception", e.getMessage());
            }
            catch(JSONException e)
            {
                Log.e("JSON Exception", e.getMessage());
            }

            // Null after any exception, which onPostExecute treats as status 0.
            return jObject;
        }

        @Override
        protected void onPostExecute(JSONObject jObject)
        {
            // Hides the loading view directly on the UI thread instead of going through
            // setLoadingVisibility.
            findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            try {
                // Status comes from the response body's "status" field, not the HTTP response
                // code; a null or status-less result stays 0 and takes the unknown-error branch.
                int status = 0; // 0 = error

                if (jObject != null) //if connection was successful
                {
                    if (!jObject.isNull("status"))
                    {
                        status = jObject.getInt("status");
                    }
                }

                if (status == 200) //if data has been found
                {
                    JSONArray jsonArray = jObject.getJSONArray("details");
                    // A 200 with an empty engine list shows NoEnginesFragment instead of the form,
                    // and no submit listener is attached.
                    if (jsonArray.length() > 0) //if there is data in the array
                    {
                        // Spinners get their adapters before the submit listener is attached, so a
                        // click can always read the parallel id lists.
                        buildSpinners(jsonArray);

                        buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
                        buttonSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Spinner thisSpinner = (Spinner) findViewById(R.id.spinnerESN);
                                Spinner spinnerRemoved = (Spinner) findViewById(R.id.spinnerRemoved);
                                EditText editTextNotes = (EditText) findViewById(R.id.textboxNotes);

                                // The spinner's position indexes esnArrayInt; buildSpinners fills
                                // both lists in the same order, so position i maps to engine id i.
                                esn = thisSpinner.getSelectedItem().toString();
                                engineId = esnArrayInt.get(thisSpinner.getSelectedItemPosition());

                                Spinner eventTypeThisSpinner = (Spinner) findViewById(R.id.spinnerEventType);
                                // Positions map to ids through the fixed parallel lists in
                                // buildSpinners. Example: "Flameout" at position 2 gives id 2;
                                // "Fire" at position 0 gives id 3.
                                eventTypeId = eventTypeIdArray.get(eventTypeThisSpinner.getSelectedItemPosition());

                                if (spinnerRemoved.getSelectedItem().toString() == "Yes") {
                                    removed = true;
                                } else {
                                    removed = false;
                                }

                                // airportIdArray is null when buildSpinners found no cached
                                // airport list; the airport id then falls back to 0 and the branch
                                // below refuses to post.
                                Spinner airportThisSpinner = (Spinner) findViewById(R.id.spinnerAirport);
                                // Without a cached airport list there is no airport id to send.
                                airportId = airportIdArray != null ? airportIdArray.get(airportThisSpinner.getSelectedItemPosition()) : 0;

                                notes = editTextNotes.getText().toString();

                                if (notes == null) {
                                    notes = "";
                                }

                                // The authority is checked again at submit time, so the post only
                                // starts while "EDIT_EM_EVENT" is still in the session's authority
                                // string.
                                if(!authAuthorities.contains("EDIT_EM_EVENT"))
                                {
                                    MessageFragment newFragment = MessageFragment.newInstance("You are not authorized to create events", 1);
                                    getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_message").commitNowAllowingStateLoss();
                                }
                                else if (airportIdArray == null)
                                {
                                    MessageFragment newFragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                                    getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_message").commitNowAllowingStateLoss();
                                }
                                else if (NetworkUtils.haveConnection(context)) {
                                    // AsyncNewEventPost takes every form value from the activity
                                    // fields set above, so they must be assigned before execute.
                                    new AsyncNewEventPost().execute(BASE_URL + "/api/fleets/engines/events", token);
                                } else {
                                    NoConnectionFragment newFragment = NoConnectionFragment.newInstance(0);
                                    getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_no_connection").commitNowAllowingStateLoss();
                                }
                            }
                        });

                        // Closes the soft keyboard as soon as the notes box loses focus.
                        findViewById(R.id.textboxNotes).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (!hasFocus) {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                }
                            }
                        });

                        // Each spinner's touch listener hides the keyboard before the dropdown
                        // opens; returning false leaves the touch unconsumed so the spinner still
                        // opens.
                        findViewById(R.id.spinnerAirport).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                return false;
                            }
                        });

                        findViewById(R.id.spinnerESN).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                return false;
                            }
                        });

                        findViewById(R.id.spinnerEventType).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                return false;
                            }
                        });

                        findViewById(R.id.spinnerRemoved).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                return false;
                            }
                        });
                    } else //if there isn't data in the array
                    {
                        // The tag reuses "fragment_no_connection" even though the fragment added
                        // is NoEnginesFragment.
                        NoEnginesFragment newFragment = NoEnginesFragment.newInstance(0);
                        getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_no_connection").commitNowAllowingStateLoss();
                    }
                } else if (status == 401) //if status is 401 (if security token doesn't match server token)
                {
                    // Mode 2 sends the user to LoginActivity when the dialog closes; 403 and 503
                    // use mode 0, which onDialogFragmentClosed ignores.
                    MessageFragment newFragment = MessageFragment.newInstance(getResources().getString(R.string.error_401), 2);
                    getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_message").commitNowAllowingStateLoss();
                } else if (status == 403) //if status is 403 (if the user doesn't have permission to view this)
                {
                    MessageFragment newFragment = MessageFragment.newInstance(getResources().getString(R.string.error_403), 0);
                    getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_message").commitNowAllowingStateLoss();
                } else if (status == 503) //if status is 503 (if the server is down)
                {
                    MessageFragment newFragment = MessageFragment.newInstance(getResources().getString(R.string.error_503), 0);
                    getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_message").commitNowAllowingStateLoss();
                } else //if status is an unidentified error code
                {
                    // Unknown statuses, including 0 from a failed request, use mode 2 and so end
                    // on LoginActivity.
                    MessageFragment newFragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 2);
                    getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_message").commitNowAllowingStateLoss();
                }
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }
        }

        /**
         * Fills all four spinners: engines from the server array, event types and removed flag
         * from fixed lists, airports from the cached "airports" preference. The engine and airport
         * parts each have their own try block, so a JSON error in one does not stop the others.
         */
        public void buildSpinners(JSONArray esns)
        {
            spinnerEventType = (Spinner)findViewById(R.id.spinnerEventType); //build spinners
            spinnerRemoved = (Spinner)findViewById(R.id.spinnerRemoved);
            spinnerEsn = (Spinner)findViewById(R.id.spinnerESN);
            spinnerAirport = (Spinner)findViewById(R.id.spinnerAirport);

            try
            {
                ArrayList<JSONObject> arraylist = new ArrayList<>();

                for(int i=0; i<esns.length(); i++)
                {
                    arraylist.add(esns.getJSONObject(i));
                }

                // Sorts engine objects by "esn" with case-sensitive String.compareTo; an object
                // without "esn" logs the exception and compares as equal.
                Collections.sort(arraylist, new Comparator<JSONObject>() { // sort alphabetically array list
                    @Override
                    public int compare(JSONObject first, JSONObject second) {
                        int returnVal = 0;
                        try
                        {
                            if(first.getString("esn").compareTo(second.getString("esn")) == 0)
                            {
                                returnVal = 0;
                            }
                            else
                            {
                                returnVal = (first.getString("esn").compareTo(second.getString("esn")));
                            }
                        }
                        catch(JSONException e)
                        {
                            Log.e("JSONException", e.getMessage());
                        }
                        return returnVal;
                    }
                });

                JSONArray sortedJsonArray = new JSONArray(); //make a new array
                for(int i = 0; i < arraylist.size(); i++) {
                    sortedJsonArray.put(arraylist.get(i)); //places items from array list in json array
                }
                // Fills esnArray and esnArrayInt from the same sorted objects, so index i in both
                // lists describes one engine.
                for(int i=0; i<sortedJsonArray.length(); i++)
                {
                    // optJSONObject returns null for a non-object entry, and getString on that
                    // null would throw a NullPointerException that no catch here handles.
                    JSONObject jsonObject = sortedJsonArray.optJSONObject(i);
                    esnArray.add(jsonObject.getString("esn"));
                    esnArrayInt.add(jsonObject.getInt("id"));
                }

                // The list is already in this order from the object sort above, so this sort
                // leaves positions unchanged and the names stay aligned with esnArrayInt.
                Collections.sort(esnArray, new Comparator<String>() // sort alphabetically list for adapter
                {
                    @Override
                    public int compare(String s1, String s2)
                    {
                        return s1.equals(s2) ? 0 :
                                s1.compareTo(s2) < 0 ? -1 :
                                        1;
                    }
                });

                final SimpleSpinnerArrayAdapter spinnerAdapterESN = new SimpleSpinnerArrayAdapter(context, esnArray);
                spinnerEsn.setAdapter(spinnerAdapterESN);
            }
            catch(JSONException e)
            {
                Log.e("JSONException", e.getMessage());
            }

            // eventTypeArray and eventTypeIdArray are filled pairwise, so each label's spinner
            // position is also its id's index; the display order is not the id order.
            eventTypeIdArray = new ArrayList<>();
            ArrayList<String> eventTypeArray = new ArrayList<>();
            eventTypeArray.add("Fire");
            eventTypeIdArray.add(3);
            eventTypeArray.add("Seizure");
            eventTypeIdArray.add(5);
            eventTypeArray.add("Flameout");
            eventTypeIdArray.add(2);
            eventTypeArray.add("Foreign Object Damage");
            eventTypeIdArray.add(4);
            eventTypeArray.add("Other");
            eventTypeIdArray.add(1);
            eventTypeArray.add("Vibration");
            eventTypeIdArray.add(6);
            eventTypeArray.add("Leak");
            eventTypeIdArray.add(7);

            final SimpleSpinnerArrayAdapter spinnerAdapterEventType = new SimpleSpinnerArrayAdapter(context, eventTypeArray);
            spinnerEventType.setAdapter(spinnerAdapterEventType);

            // "No" is added first, so the spinner starts at position 0 and the form defaults to
            // not removed.
            ArrayList<String> removedArray = new ArrayList<>();
            removedArray.add("No");
            removedArray.add("Yes");
            final SimpleSpinnerArrayAdapter spinnerAdapterRemoved = new SimpleSpinnerArrayAdapter(context, removedArray);
            spinnerRemoved.setAdapter(spinnerAdapterRemoved);

            try // build airports spinner
            {
                // Reads the sorted list cached by doInBackground. No cached list, or a parse
                // failure, leaves the airport spinner without an adapter and airportIdArray null.
                String cachedAirports = settings.getString("airports", null);
                JSONArray airports = cachedAirports != null ? new JSONArray(cachedAirports) : null;

                if(airports != null)
                {
                    ArrayList<String> listAirports = new ArrayList<>();
                    // Created only when cached airports exist; the submit handler relies on this
                    // list staying null otherwise.
                    airportIdArray = new ArrayList<>();

                    for(int i=0; i<airports.length(); i++)
                    {
                        // Names and ids are added in one pass, so spinner position i maps to
                        // airportIdArray index i in the sorted cached order.
                        JSONObject jsonObject = airports.getJSONObject(i);
                        listAirports.add(jsonObject.getString("name")); //airport names for the adapter
                        airportIdArray.add(jsonObject.getInt("id")); //get the airport id
                    }

                    final SimpleSpinnerArrayAdapter spinnerAdapterAirport = new SimpleSpinnerArrayAdapter(context, listAirports);
                    spinnerAirport.setAdapter(spinnerAdapterAirport);
                }
            }
            catch(JSONException e)
            {
                Log.e("JSONException", e.getMessage());
            }
        }
    }

    /**
     * Posts the new event built from the activity's form fields and shows the result.
     */
    public class AsyncNewEventPost extends AsyncTask<String, Void, JSONObject>
    {
        String token;
        JSONObject jObject;
        /**
         * Looked up when the task is constructed, on the UI thread where the submit click handler
         * creates it.
         */
        ImageView loading = (ImageView)findViewById(R.id.loading);

        @Override
        protected void onPreExecute()
        {
            // onPostExecute hides the loading indicator again, whatever the outcome.
            setLoadingVisibility(true);
        }

        @Override
        public JSONObject doInBackground(String... params)
        {
            try
            {
                // params[1] is the activity's token passed by the submit click handler.
                token = params[1];
                URL url = new URL(params[0]);
                HttpURLConnection httpClient = (HttpURLConnection)url.openConnection();
                httpClient.setRequestMethod("POST");
                httpClient.setRequestProperty("Content-Type", "application/json");
                httpClient.setRequestProperty("Authorization", "Bearer " + token);
                // escapeJava is applied twice, so a note holding one double quote is embedded as
                // three backslashes followed by the quote, and a line break as two backslashes
                // followed by n.
                String escapedString = StringEscapeUtils.escapeJava(StringEscapeUtils.escapeJava(notes));
                // The body is built by string concatenation. Example: removed false, airportId 12,
                // userId 5, eventTypeId 2, engineId 40 gives
                // {"removed":false,"resolved":false,"airportId":12,"userId":5,"fleetEngineEventTypeId":2,"fleetEngineId":40}.
                String JSON_STRING = "{\"removed\":" + removed + ",\"resolved\":false,\"airportId\":" + airportId + ",\"userId\":" + userId + ",\"fleetEngineEventTypeId\":" + eventTypeId + ",\"fleetEngineId\":" + engineId;
                // escapeJava of an empty note is empty, so an empty notes box leaves the "notes"
                // key out of the body.
                if(!"".equals(escapedString))
                {
                    JSON_STRING = JSON_STRING + ",\"notes\":\"" + escapedString + "\"";
                }
                // The closing brace is added after the optional notes so both body forms are
                // complete objects.
                JSON_STRING += "}";
                // HttpURLConnection.getOutputStream throws ProtocolException unless doOutput is
                // true, so this must come first.
                httpClient.setDoOutput(true);
                // OutputStreamWriter without a charset uses the platform default encoding for the
                // body.
                OutputStreamWriter osw = new OutputStreamWriter(httpClient.getOutputStream());
                osw.write(JSON_STRING);
                osw.flush();
                osw.close();

                // Reading the response after the writer is closed is what completes the exchange;
                // an HTTP error response makes this throw IOException and the task returns null.
                InputStream iStream = httpClient.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
                StringBuilder builder = new StringBuilder();

                String line = "";
                while((line = reader.readLine()) != null)
                {
                    builder.append(line);
                }
                reader.close();
                httpClient.disconnect();

                jObject = new JSONObject(builder.toString());
            }
            catch(MalformedURLException e)
            {
                Log.e("Malformed URL Exception", e.getMessage());
            }
            catch(IOException e)
            {
                Log.e("I/O Exception", e.getMessage());
            }
            catch(JSONException e)
            {
                Log.e("JSON Exception", e.getMessage());
            }

            // Null after any exception, which onPostExecute treats as status 0.
            return jObject;
        }

        @Override
        protected void onPostExecute(JSONObject jObject)
        {
            setLoadingVisibility(false); //hide loading spinner
            try
            {
                // As in the load task, the status comes from the body's "status" field; a missing
                // field or null result stays 0 and falls to the unknown-error branch.
                int status = 0;

                if (jObject != null) //if connection was successful
                {
                    if (!jObject.isNull("status")) //get status from (JSONObject)jObject
                    {
                        status = jObject.getInt("status");
                    }
                }

                if (status == 200) //if event posted
                {
                    // On success a check mark fragment is shown; onCheckMarkClicked in this
                    // activity opens EventListActivity.
                    CheckMarkFragment newFragment = CheckMarkFragment.newInstance();
                    getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_check_mark").commitNowAllowingStateLoss();
                } else if (status == 401) //if status is 401 (if security token doesn't match server token)
                {
                    // The 401 here uses mode 0, which onDialogFragmentClosed ignores, while the
                    // load task's 401 uses mode 2.
                    MessageFragment newFragment = MessageFragment.newInstance(getResources().getString(R.string.error_401), 0);
                    getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_message").commitNowAllowingStateLoss();
                } else if (status == 403) //if status is 403 (if the user doesn't have permission to view this)
                {
                    MessageFragment newFragment = MessageFragment.newInstance(getResources().getString(R.string.error_403), 0);
                    getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_message").commitNowAllowingStateLoss();
                } else if (status == 503) //if status is 503 (if the server is down)
                {
                    // Mode 2 sends the user to LoginActivity when the dialog closes.
                    MessageFragment newFragment = MessageFragment.newInstance(getResources().getString(R.string.error_503), 2);
                    getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_message").commitNowAllowingStateLoss();
                } else //if status is an unidentified error code
                {
                    // Mode 0 leaves the form open, so the user can submit again.
                    MessageFragment newFragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 0);
                    getSupportFragmentManager().beginTransaction().add(newFragment, "fragment_message").commitNowAllowingStateLoss();
                }
            }
            catch (JSONException e)
            {
                Log.e("JSON Exception", e.getMessage());
            }
        }
    }
}
