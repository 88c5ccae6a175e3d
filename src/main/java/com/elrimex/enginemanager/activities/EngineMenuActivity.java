/*
 * Shows the menu for one fleet engine: it checks the stored session, confirms the access token,
 * fetches the full engine record from the API in the background and then offers three pages that
 * receive that record. onCreate reads the session values and a simplified engine from the starting
 * intent. It then either shows a message or no-connection dialog or starts the token check. When
 * onTokenChecked reports a usable token, AsyncEngineMenu runs the GET request off the main thread,
 * and its onPostExecute turns the first returned engine into an Engine with formatted date
 * strings. Dialog results come back through onDialogFragmentClosed, which either closes the screen
 * or clears the session and opens the login screen.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.EngineMenuArrayAdapter;
import com.elrimex.enginemanager.classes.DateTimeParsed;
import com.elrimex.enginemanager.classes.Engine;
import com.elrimex.enginemanager.classes.EngineSimple;
import com.elrimex.enginemanager.fragments.EngineInfoFragment;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.NoConnectionFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.interfaces.OnTokenRefreshResponseListener;
import com.elrimex.enginemanager.utils.AuthUtils;
import com.elrimex.enginemanager.utils.DateTimeUtils;
import com.elrimex.enginemanager.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineMenuActivity extends MainActivity implements OnDialogFragmentClosedListener, OnTokenRefreshResponseListener {

    /**
     * Full engine built in onPostExecute. It is null until a request succeeds and is reset to null
     * at the start of each onPostExecute.
     */
    private Engine currentEngine;
    /**
     * Simplified engine taken from the starting intent under engineObjectSimple. The toolbar
     * label, the request URL and every outgoing intent read it, so the activity relies on that
     * extra being present.
     */
    private EngineSimple currentEngineSimple;
    /**
     * Bearer token from SessionInfo, with "DEFAULT" when none is stored. onTokenChecked reads it
     * again before the request, so the request uses the value stored after the check, not the one
     * read in onCreate.
     */
    String token;
    /**
     * Fleet id from SessionInfo. 0 is the fallback when nothing is stored, and onCreate treats it
     * as an error. The request sends it as the companyId query parameter.
     */
    int fleetId;
    /**
     * Permission text from SessionInfo, searched as a plain substring. The empty fallback contains
     * no permission, so a missing value leads to the authorization error.
     */
    String authAuthorities;
    String BASE_URL;
    /**
     * This activity, kept so the inner task can hand it to the list adapter.
     */
    Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engine_menu);
        context = this;

        NavigationView navigationView = findViewById(R.id.navigationView);
        Menu nav_menu = navigationView.getMenu();
        MenuItem buttonEngineList = nav_menu.findItem(R.id.buttonEngineList);
        // Gives the engine-list drawer entry its alternate icon on this screen.
        buttonEngineList.setIcon(R.drawable.drawericons_engine2);

        BASE_URL = getResources().getString(R.string.base_url);

        Intent intent = getIntent();
        currentEngineSimple = (EngineSimple) intent.getSerializableExtra("engineObjectSimple");

        SharedPreferences settings = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
        token = settings.getString("token", "DEFAULT");
        fleetId = settings.getInt("fleetId", 0);
        authAuthorities = settings.getString("authAuthorities", "");

        // The checks run in order, and only the first failing one shows a dialog. The token check,
        // and with it the engine request, runs only when all of them pass. Example: with fleetId 0
        // the fleet error shows even if the network is also down.
        if(fleetId == 0) {
            // The second argument, 2, matches case 2 of onDialogFragmentClosed, which clears the
            // session and opens login.
            MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_fleet), 2);
            // commitNowAllowingStateLoss adds the fragment at once and, unlike a plain commit,
            // does not throw after state has been saved.
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
        }
        else if(!authAuthorities.contains("VIEW_EM_EVENT")) {
            MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_auth_view), 2);
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
        }
        else if(!NetworkUtils.haveConnection(this)){
            NoConnectionFragment noConnectionFragment = NoConnectionFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction().add(noConnectionFragment, "fragment_no_connection").commitNowAllowingStateLoss();
        }
        else {
            // Passes this activity, which implements OnTokenRefreshResponseListener, along with
            // the root content view. onTokenChecked is the listener method for the outcome.
            AuthUtils.checkTokenForExpiration(this, findViewById(android.R.id.content));
        }

        // Runs after every branch above, so the toolbar shows the engine's ESN even behind an
        // error dialog.
        setUpActionBar();
    }

    @Override
    public void onDialogFragmentClosed(int signalCode){
        // Case 1 closes this screen and case 2 ends the session. Any other code does nothing.
        // These are the two codes this class passes to MessageFragment.newInstance.
        switch(signalCode){
            case 1:
                this.finish();
                break;
            case 2: {
                // Clear the session and return to the login screen
                SharedPreferences.Editor editor = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE).edit();
                // clear removes every SessionInfo entry, including token, fleetId and
                // authAuthorities, so no session is left for the next screen.
                editor.clear();
                editor.apply();
                editor.commit();
                // Login starts without finishing this activity, which therefore stays on the back
                // stack.
                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Replaces the default title with the shared toolbar layout, configured for this screen. It
     * shows a back button and the ESN as the only label, and hides the menu button, divider,
     * second label and refresh button. It expects a support action bar to exist.
     */
    public void setUpActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);

        View actionView = mInflater.inflate(R.layout.activity_toolbar, null);

        ImageView buttonBack = actionView.findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Opens the engine list as a new activity rather than finishing this one.
                Intent intent = new Intent(getBaseContext(), EngineListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        View buttonMenu = actionView.findViewById(R.id.buttonMenu);
        buttonMenu.setVisibility(View.GONE);

        TextView label1 = actionView.findViewById(R.id.label1);
        label1.setText(currentEngineSimple.getEsn());

        View label1Divider = actionView.findViewById(R.id.labelDivider);
        label1Divider.setVisibility(View.GONE);
        actionView.findViewById(R.id.label2).setVisibility(View.GONE);
        actionView.findViewById(R.id.buttonRefresh).setVisibility(View.GONE);

        actionBar.setCustomView(actionView);
        actionBar.setDisplayShowCustomEnabled(true);
        ((Toolbar)actionView.getParent()).setContentInsetsAbsolute(0,0);
    }


    // Runs the next corresponding method depending on whether the access token has to be refreshed or not
    @Override
    public void onTokenChecked(boolean result) {
        if(!result){ // If the token is invalid / expired, reload login screen. Otherwise, run the requested function.
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        else{
            // Reads the token again so the request carries the value stored now, not the one read
            // in onCreate.
            token = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE).getString("token", "DEFAULT");
            // Get completely populated engine objects (Engine) from API
            AsyncEngineMenu asyncEngineMenu = new AsyncEngineMenu();
            // Example: with fleetId 7 and an engine id of 42, args[0] is BASE_URL +
            // "/api/fleets/engines?companyId=7&fleetEngineId=42", and args[1] is the token.
            asyncEngineMenu.execute(BASE_URL + "/api/fleets/engines?companyId=" + Integer.toString(fleetId) + "&fleetEngineId=" + Integer.toString(currentEngineSimple.getId()), token);
        }
    }

    // Get completely populated engine objects (Engine) from API
    public class AsyncEngineMenu extends AsyncTask<String, Void, JSONObject> {

        /**
         * Result returned by doInBackground. It stays null when any exception is caught.
         */
        JSONObject jObject = null;
        ImageView loading = findViewById(R.id.loading);

        @Override
        protected void onPreExecute() {
            // Called with true here and with false first thing in onPostExecute.
            setLoadingVisibility(true);
        }

        @Override
        public JSONObject doInBackground(String... args) {
            // Runs on a background thread. Any failure is only logged and yields null, which
            // onPostExecute treats as status 0.
            try {

                String tokenString = args[1];

                URL url = new URL(args[0]);

                // With a URL object, open an HttpURLConnection
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Add Authorization header with token prefix
                String authString = "Bearer " + tokenString;
                connection.setRequestProperty("Authorization", authString); //Add header to the request, including the access token also

                // Set HTTP method
                connection.setRequestMethod("GET");

                // Get an InputStream to use to read data
                InputStream inputStream = connection.getInputStream();

                // Wrap InputStream in a BufferedReader
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                // Create the result StringBuilder
                StringBuilder result = new StringBuilder();

                // Read in and concatenate data
                String line;
                // Lines are joined without separators. JSON does not depend on line breaks, so
                // parsing is unaffected.
                while((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                connection.disconnect();

                // Make a JSONObject from the response body
                jObject = new JSONObject(result.toString());



            } catch (MalformedURLException e) {
                Log.e("Malformed URL Exception", e.getMessage());
            } catch (IOException e) {
                Log.e(("I/O Exception"), e.getMessage());
            } catch (JSONException e) {
                Log.e(("JSON Exception"), e.getMessage());
            }
            return jObject;
        }

        // Convert the JSONObject to an Engine
        @Override
        protected void onPostExecute(JSONObject engine) {

            // Hidden first, so the indicator clears both on success and on every error path.
            setLoadingVisibility(false);

            HashMap<String,Object> engineMap = new HashMap<>();
            // Reset so that a failed run leaves null instead of an engine from an earlier run.
            currentEngine = null;
            try {

                int status;
                // status is the field in the response body, not the HTTP code. For HTTP codes of
                // 400 and above, HttpURLConnection.getInputStream throws, so doInBackground
                // returns null and the result arrives here as 0, which shows the general error.
                // isNull is also true when the key is absent.
                if (engine == null || engine.isNull("status")) {
                    status = 0;
                } else {
                    status = engine.getInt("status");
                }

                if (status == 200) {

                    // Take the first engine in the JSONArray
                    JSONArray details = engine.getJSONArray("details");

                    // Only the first element of details is used. An empty array throws here and
                    // ends in the error message below.
                    JSONObject obj1 = details.getJSONObject(0);

                    // Keys copied from the first engine. Each must be present, because get throws
                    // JSONException for a missing key, and the catch below then shows the general
                    // error.
                    String[] keys= {"id", "esn", "build", "utilization", "minCR", "limiter", "nextSVYear", "tsn",
                            "csn", "mroCompanyId", "onWingPosition", "updatedAt", "lastSV", "nextSVQuarter", "tailNumber", "owner", "mro",
                            "leaseStart", "leaseEnd", "fleetEngineLocation", "engineType", "engineVariant", "engineVariantId"};

                    for(String key : keys) {
                        // Placeholder kept for a value of any type not matched below, such as a
                        // nested object, array or boolean.
                        Object myValue = new Object();

                        // The branch is picked by the runtime class of the value. Example: 12000
                        // parses as Integer, 0.85 as Double, and a whole number beyond int range
                        // as Long. A JSON null is JSONObject.NULL, whose class is the anonymous
                        // JSONObject$1.
                        String cl = obj1.get(key).getClass().getName();

                        if(cl.equals("java.lang.String")){
                            myValue = obj1.isNull(key) ? "" : obj1.getString(key);
                        }
                        else if(cl.equals("java.lang.Long")){
                            myValue = obj1.isNull(key) ? (Object) Integer.valueOf(0) : Long.valueOf(obj1.getLong(key));
                        }
                        else if(cl.equals("java.lang.Integer")){
                            myValue = obj1.isNull(key) ? Integer.valueOf(0) : Integer.valueOf(obj1.getInt(key));
                        }
                        else if(cl.equals("java.lang.Double")){
                            myValue = obj1.isNull(key) ? (Object) Integer.valueOf(0) : Double.valueOf(obj1.getDouble(key));
                        }
                        else if(cl.equals("org.json.JSONObject$1")) {
                            // A JSON null is stored as Java null, which the null checks on the
                            // date fields below look for.
                            myValue = obj1.isNull(key) ? null : obj1.get(key);
                        }

                        // Every key in keys goes into the map, whatever branch was taken.
                        engineMap.put(key, myValue);
                    }

                    currentEngine = new Engine(engineMap);

                    // Set the 'Updated At' string
                    String updatedAt;
                    // The (int) cast requires updatedAt to be stored as an Integer. A value stored
                    // as Long or Double fails here. A JSON null, like 0, shows "-".
                    if (currentEngine.getField("updatedAt") != null && (int) currentEngine.getField("updatedAt") != 0) {
                        Calendar calendar = Calendar.getInstance();
                        // The seconds are widened to long before multiplying. 1500000000 * 1000
                        // would overflow an int, while as a long it gives 1500000000000 ms.
                        // Calendar.getInstance uses the device's time zone, so the day shown
                        // depends on it.
                        calendar.setTimeInMillis(Long.valueOf((int) currentEngine.getField("updatedAt")) * 1000);
                        DateTimeParsed updatedAtDateTimeParsed = new DateTimeParsed(calendar);

                        // Formatted as abbreviated month, space, day, comma and space, then year.
                        // The other three dates use the same pattern.
                        updatedAt = DateTimeUtils.monthToStringAbbreviated(updatedAtDateTimeParsed.getMonthInt()) + " " + updatedAtDateTimeParsed.getDayString() + ", " + updatedAtDateTimeParsed.getYearString();
                    } else {
                        updatedAt = "-";
                    }

                    currentEngine.setUpdatedAtString(updatedAt);
                    // Only this date is copied to the simplified engine, which all three pages
                    // receive.
                    currentEngineSimple.setUpdatedAtString(updatedAt);

                    // Set the 'Last SV' string
                    String lastSV;
                    // Same rules as updatedAt: a null or 0 field shows "-", and the value must be
                    // stored as Integer.
                    if (currentEngine.getField("lastSV") != null && (int) currentEngine.getField("lastSV") != 0) {
                        Calendar lastSvCalendar = Calendar.getInstance();
                        lastSvCalendar.setTimeInMillis(Long.valueOf((int) currentEngine.getField("lastSV")) * 1000);
                        DateTimeParsed lastSvDateTimeParsed = new DateTimeParsed(lastSvCalendar);

                        lastSV = DateTimeUtils.monthToStringAbbreviated(lastSvDateTimeParsed.getMonthInt()) + " " + lastSvDateTimeParsed.getDayString() + ", " + lastSvDateTimeParsed.getYearString();
                    } else {
                        lastSV = "-";
                    }
                    currentEngine.setLastSVString(lastSV);


                    // Set the 'Lease Start' string
                    String leaseStart;
                    // Same conversion and "-" fallback as the dates above.
                    if (currentEngine.getField("leaseStart") != null && (int) currentEngine.getField("leaseStart") != 0) {
                        Calendar leaseStartCalendar = Calendar.getInstance();
                        leaseStartCalendar.setTimeInMillis(Long.valueOf((int) currentEngine.getField("leaseStart")) * 1000);
                        DateTimeParsed leaseStartDateTimeParsed = new DateTimeParsed(leaseStartCalendar);

                        leaseStart = DateTimeUtils.monthToStringAbbreviated(leaseStartDateTimeParsed.getMonthInt()) + " " + leaseStartDateTimeParsed.getDayString() + ", " + leaseStartDateTimeParsed.getYearString();
                    } else {
                        leaseStart = "-";
                    }
                    currentEngine.setLeaseStartString(leaseStart);

                    // Set the 'Lease End' string
                    String leaseEnd;
                    // Same conversion and "-" fallback as the dates above.
                    if (currentEngine.getField("leaseEnd") != null && (int) currentEngine.getField("leaseEnd") != 0) {
                        Calendar leaseEndCalendar = Calendar.getInstance();
                        leaseEndCalendar.setTimeInMillis(Long.valueOf((int) currentEngine.getField("leaseEnd")) * 1000);
                        DateTimeParsed leaseEndDateTimeParsed = new DateTimeParsed(leaseEndCalendar);

                        leaseEnd = DateTimeUtils.monthToStringAbbreviated(leaseEndDateTimeParsed.getMonthInt()) + " " + leaseEndDateTimeParsed.getDayString() + ", " + leaseEndDateTimeParsed.getYearString();
                    } else {
                        leaseEnd = "-";
                    }
                    currentEngine.setLeaseEndString(leaseEnd);

                } else { // On any other status code, the connection has failed. Error fragment will show on top of activity screen.
                    // 401 uses code 2, which ends the session. 403, 503 and every other status use
                    // code 1, which closes this screen.
                    if (status == 401) {
                        MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_401), 2);
                        getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                    } else if (status == 403) {
                        MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_403), 1);
                        getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                    } else if (status == 503) {
                        MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_503), 1);
                        getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                    } else {
                        MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                        getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                    }
                }

            } catch (JSONException e) {
                // Reached for a missing details array, an empty one, or a missing key. All of
                // these throw before the Engine is built, so currentEngine is still null.
                Log.e(("JSON Exception"), e.getMessage());
                MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
            }

            // Captures currentEngine for the listeners below. This code runs after success and
            // after every error, so the captured value is null whenever no engine was built.
            final Engine currentEngineForIntent = currentEngine;

            // The info button and the category list are set up on every outcome.
            final ImageView buttonInfo = findViewById(R.id.buttonInfo);
            buttonInfo.setVisibility(View.VISIBLE);
            buttonInfo.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    EngineInfoFragment engineInfoFragment = EngineInfoFragment.newInstance(currentEngineForIntent.getFieldString("fleetEngineLocation"), currentEngineForIntent.checkIntForNull("limiter"), currentEngineForIntent.checkIntForNull("build"), currentEngineForIntent.getUpdatedAtString());
                    getSupportFragmentManager().beginTransaction().add(engineInfoFragment, "fragment_engine_info").commitNowAllowingStateLoss();
                }
            });

            // Positions in this list are the cases of the click switch below, so reordering must
            // change both.
            final ArrayList<String> categoriesArr = new ArrayList<>();
            categoriesArr.add("Engine Details");
            categoriesArr.add("Part Details");
            categoriesArr.add("Budget Maker");

            // Uses the stored activity context, because inside the task, this would refer to the
            // task.
            EngineMenuArrayAdapter arrayAdapter = new EngineMenuArrayAdapter(context, categoriesArr);

            ListView listCategories = findViewById(R.id.listCategories);
            listCategories.setAdapter(arrayAdapter);

            listCategories.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                    // The pages get different data. Details gets both engine objects. Part details
                    // gets the simplified engine plus build, limiter, location and updated date.
                    // Budget maker gets all of these together.
                    switch(position){
                        case 0: // go to engine details page
                            Intent intent = new Intent(getBaseContext(), EngineDetailsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("engineObject", currentEngineForIntent);
                            intent.putExtra("engineObjectSimple", currentEngineSimple);
                            startActivity(intent);
                            break;
                        case 1: // go to part details page
                            Intent intent1 = new Intent(getBaseContext(), PartDetailsActivity.class);
                            intent1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent1.putExtra("engineObjectSimple", currentEngineSimple);
                            intent1.putExtra("engineBuild", Integer.valueOf(currentEngineForIntent.checkIntForNull("build")));
                            intent1.putExtra("engineLimiter", Integer.valueOf(currentEngineForIntent.checkIntForNull("limiter")));
                            // The cast selects the Serializable overload of putExtra for the
                            // location value.
                            intent1.putExtra("engineLocation", (Serializable) currentEngineForIntent.getFieldString("fleetEngineLocation"));
                            intent1.putExtra("updatedAt", currentEngineForIntent.getUpdatedAtString());
                            startActivity(intent1);
                            break;
                        case 2: // go to budget maker page
                            Intent intent2 = new Intent(getBaseContext(), BudgetMakerActivity.class);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent2.putExtra("engineObjectSimple", currentEngineSimple);
                            intent2.putExtra("engineObject", currentEngineForIntent);
                            intent2.putExtra("engineBuild", Integer.valueOf(currentEngineForIntent.checkIntForNull("build")));
                            intent2.putExtra("engineLimiter", Integer.valueOf(currentEngineForIntent.checkIntForNull("limiter")));
                            intent2.putExtra("engineLocation", (Serializable) currentEngineForIntent.getFieldString("fleetEngineLocation"));
                            intent2.putExtra("updatedAt", currentEngineForIntent.getUpdatedAtString());
                            startActivity(intent2);
                            break;
                    }
                }
            });
        }
    }

}
