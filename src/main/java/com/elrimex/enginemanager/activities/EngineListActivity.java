/*
 * Shows the engines of the fleet stored in the "SessionInfo" preferences as a sorted, tappable
 * list. onCreate reads the session values and takes the first case that applies: a message dialog
 * when there is no fleet or the VIEW_EM_EVENT authority is missing, a token check when online, or
 * a no-connection dialog. A verified token in onTokenChecked starts AsyncEngineList, which fetches
 * the JSON, builds EngineSimple items, sorts them by location and binds the ListView, whose taps
 * open EngineMenuActivity. Dialogs report back through onDialogFragmentClosed with a signal code
 * that either closes the activity or clears the session and opens login.
 */
package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.EngineListArrayAdapter;
import com.elrimex.enginemanager.classes.EngineSimple;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.NoConnectionFragment;
import com.elrimex.enginemanager.fragments.NoEnginesFragment;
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

public class EngineListActivity extends MainActivity
    implements OnDialogFragmentClosedListener, OnTokenRefreshResponseListener {

    /**
     * Read from a string resource in onCreate; the engine request URL is built by appending the
     * API path to it.
     */
    String BASE_URL;
    //Context of this activity
    Context context;

    //Session Info
    String token;
    /**
     * Falls back to 0 when no fleet is stored, and onCreate treats 0 as "no fleet" and shows an
     * error instead of loading. Any other value is sent as the companyId query parameter.
     */
    int fleetId;
    /**
     * Checked with a substring test, so any stored text that contains "VIEW_EM_EVENT" grants
     * viewing.
     */
    String authAuthorities;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engine_list);


        //set context
        context = this;

        // Set drawer button icon
        NavigationView navigationView = findViewById(R.id.navigationView);
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.findItem(R.id.buttonEngineList);
        item.setIcon(R.drawable.drawericons_engine2);

        BASE_URL = getResources().getString(R.string.base_url);

        //Get Session Info
        SharedPreferences sessionInfo = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
        // "DEFAULT" is only the fallback when no token is stored; onTokenChecked reads the token
        // again before the request.
        token = sessionInfo.getString("token", "DEFAULT");
        fleetId = sessionInfo.getInt("fleetId", 0);
        authAuthorities = sessionInfo.getString("authAuthorities", "");

        setUpActionBar();

        // The checks run in order (fleet, then authority, then connectivity), so network work
        // starts only when all earlier checks pass.
        if (fleetId == 0) {
            MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_fleet),2);
            // commitNowAllowingStateLoss adds the dialog at once and does not throw if the
            // activity state has already been saved.
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();

        } else  if (!authAuthorities.contains("VIEW_EM_EVENT"))  {

            MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_auth_view),2);
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();

        } else if (NetworkUtils.haveConnection(this)){
            AuthUtils.checkTokenForExpiration(context, findViewById(android.R.id.content));
        } else {
            NoConnectionFragment noConnectionFragment = NoConnectionFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction().add(noConnectionFragment,
                        "fragment_no_connection").commitNowAllowingStateLoss();
        }

    }


    //General Methods
    @Override
    public void onDialogFragmentClosed(int signalCode) {
        // Code 1 just closes this screen; code 2 wipes the session first. Any other code is
        // ignored and the screen stays as it is.
        switch (signalCode){
            case 1:
                finish();
                break;
            case 2:
                //Clear session and go to login page
                SharedPreferences sessionInfo = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sessionInfo.edit();
                // clear() drops every key, so later reads here get the fallbacks: token "DEFAULT",
                // fleetId 0 and no authorities.
                editor.clear();
                editor.apply();
                editor.commit();

                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // This activity is not finished here, unlike code 1, so it remains below the login
                // screen.
                startActivity(intent);
                break;

        }
    }

    /**
     * Replaces the default action bar title with the custom toolbar layout: the menu and refresh
     * buttons are shown, the back button, divider, second label and info button are hidden, and
     * the first label reads "Engines".
     */
    public void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);
        final View customView = mInflater.inflate(R.layout.activity_toolbar, null);

        ImageView buttonMenu = customView.findViewById(R.id.buttonMenu);
        buttonMenu.setVisibility(View.VISIBLE);
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                // Toggles the drawer on the left edge: a click closes it when open and opens it
                // otherwise.
                if (drawer.isDrawerOpen(Gravity.LEFT))
                    drawer.closeDrawer(Gravity.LEFT);
                else
                    drawer.openDrawer(Gravity.LEFT);
            }
        });

        ImageView buttonRefresh = customView.findViewById(R.id.buttonRefresh);
        buttonRefresh.setVisibility(View.VISIBLE);
                buttonRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Refresh starts a fresh instance of this activity, which repeats every
                        // onCreate check and the token check before reloading, and closes this
                        // one.
                        Intent intent = new Intent(getBaseContext(), EngineListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        finish();
                    }
                });

        View buttonBack = customView.findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.GONE);

        View labelDivider = customView.findViewById(R.id.labelDivider);
        labelDivider.setVisibility(View.GONE);

       View label2 = customView.findViewById(R.id.label2);
        label2.setVisibility(View.GONE);

        View buttonInfo = customView.findViewById(R.id.buttonInfo);
        buttonInfo.setVisibility(View.GONE);

        TextView labelCurrentPage = customView.findViewById(R.id.label1);
        labelCurrentPage.setText("Engines");

        // The custom view must be set before its parent is read below, because the parent exists
        // only once the action bar has attached the view.
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

        //Set margins of toolbar
        Toolbar parent = (Toolbar) customView.getParent();
        // The cast expects the action bar to host the custom view inside a Toolbar; zero insets
        // let the custom view start at the very left edge.
        parent.setContentInsetsAbsolute(0,0);
    }


    //Async Token Refresh response actions
    @Override
    public void onTokenChecked(boolean verified) {
        // On a failed check the login screen opens but this activity is not finished.
        if (!verified) {
            //Not verified...go to login page
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            // Reading the token again picks up whatever value is stored now, not the one read in
            // onCreate.
            token = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE).getString("token", "DEFAULT");
            //verified...get engines
            AsyncEngineList asyncEngineList = new AsyncEngineList();
            // With fleetId 12 the request path is BASE_URL +
            // "/api/fleets/engines?companyId=12&getAll=true"; params[0] is this URL and params[1]
            // is the bearer token.
            asyncEngineList.execute(BASE_URL + "/api/fleets/engines?companyId=" + fleetId + "&getAll=true", token);
        }
    }

    //Async Get Engine List

    public class AsyncEngineList extends AsyncTask<String, Void, JSONObject> {

        /**
         * Stays null when any exception is caught in doInBackground, which onPostExecute treats as
         * status 0 and answers with the general error dialog.
         */
        JSONObject jObject = null;

        @Override
        protected void onPreExecute() {
            setLoadingVisibility(true);
            // Refresh is disabled while loading so a restart cannot be triggered mid-request;
            // onPostExecute re-enables it.
            findViewById(R.id.buttonRefresh).setClickable(false);
        }

        @Override
        public JSONObject doInBackground(String...params) {

            try {
                String userToken = params[1];
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization","Bearer " + userToken);
                conn.setRequestMethod("GET");
                // HttpURLConnection throws an IOException here for HTTP error statuses, so the
                // status examined later is the "status" field inside the JSON body of a successful
                // reply.
                InputStream entryResponse = conn.getInputStream();

                //Add response to string builder
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(entryResponse));
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                // Lines are joined without separators, which leaves the JSON meaning unchanged.
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                streamReader.close();
                conn.disconnect();

                jObject = new JSONObject(responseStrBuilder.toString());

            } catch (MalformedURLException e) {
                Log.e("Malformed URL Exception", e.getMessage());

            } catch (IOException e) {
                Log.e("I/O Exception", e.getMessage());

            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());

            }
            // Returns the parsed object, or null after a malformed URL, an I/O failure or
            // unparsable JSON.
            return jObject;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // Runs on the UI thread, so the views and fragments below can be touched directly.
            setLoadingVisibility(false);
            //Enable Refresh Button
            findViewById(R.id.buttonRefresh).setClickable(true);
            final ArrayList<EngineSimple> engineArray = new ArrayList<>();
            try {
                // Defaults to 0 when there is no response or no "status" field, which falls
                // through to the general error branch.
                int status = 0;
                if (response != null && !response.isNull("status")) {
                    status = response.getInt("status");
                }

                //response status: good
                if (status == 200) {
                    //Get "details" array
                    JSONArray detailsArray = response.getJSONArray("details");

                    //Check empty array
                    if (detailsArray.length() > 0) {

                        // Loop through each engine object for adding items in the ListView
                        for (int i = 0; i < detailsArray.length(); i++) {

                            //Get Engine Object
                            JSONObject obj = detailsArray.optJSONObject(i);

                            //Get Engine ID
                            int engineId = 0;
                            // A missing or null id becomes 0, but "esn" and "fleetEngineLocation"
                            // are required: getString throws a JSONException if either is absent,
                            // which ends the loop.
                            if (!obj.isNull("id")) {
                                engineId = obj.getInt("id");
                            }

                            //Get Engine ESN
                            String esn = obj.getString("esn");

                            //Get Engine Location
                            String location = obj.getString("fleetEngineLocation");

                            //Add Engine Object to Array
                            engineArray.add(new EngineSimple(engineId, esn, location, ""));
                        }

                    } else {
                        //Engine Array is Empty

                        NoEnginesFragment noEnginesFragment = NoEnginesFragment.newInstance(0);

                        // An empty "details" array shows this dialog, and the empty list is still
                        // bound to the ListView below.
                        getSupportFragmentManager().beginTransaction().add(noEnginesFragment,
                                "fragment_no_engines").commitNowAllowingStateLoss();

                    }

                } else if (status == 401) {
                    //401: UNAUTHORIZED - please refresh page

                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_401),2);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message")
                                .commitNowAllowingStateLoss();


                } else if (status == 403) {
                    //403: FORBIDDEN

                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_403),2);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();

                } else if (status == 503) {
                    //503: Server Unavailable

                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_503),2);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();

                } else {
                    //Other - general error

                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_other),2);
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();

                }

            }catch (JSONException e) {
                // After a JSONException the engines parsed before the failure stay in engineArray
                // and are still sorted and shown; for example, if the third engine lacks "esn",
                // the first two appear.
                Log.e("JSON Exception", e.getMessage());
            }

            //Sort Engine Array by Location
            Collections.sort(engineArray, new Comparator<EngineSimple>(){
                @Override
                public int compare(EngineSimple element1, EngineSimple element2) {

                    //Get location for each object
                    int location1 = getLocationFromString(element1.getLocation().toLowerCase());
                    int location2 = getLocationFromString(element2.getLocation().toLowerCase());

                    if (location1 == location2) {
                        return 0;

                    } else if (location1 < location2) {
                        return -1;

                    } else {
                        return 1;

                    }
                }
            });

            //Create Adapter
            EngineListArrayAdapter adapter = new EngineListArrayAdapter(context, engineArray);

            //Set adapter to view and listener to clicks
            ListView listView = findViewById(R.id.listEngine);
            // The adapter and the click handler share engineArray, so list positions match the
            // sorted order.
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

                    //Go to Engine Menu
                    Intent intent = new Intent(getBaseContext(), EngineMenuActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    // The position indexes engineArray directly because the adapter was built from
                    // this same sorted list.
                    intent.putExtra("engineObjectSimple", engineArray.get(position));

                    startActivity(intent);

                }
            });

        }

        /**
         * Lowercases the input again, so matching ignores case but needs the exact words: "At
         * Repair" gives 2, while "at repair " with a trailing space gives 0.
         */
        public int getLocationFromString(String stringValue) {
            int intValue = 0;
            switch(stringValue.toLowerCase()) {
                case "on wing":
                    intValue = 1;
                    break;
                case "at repair":
                    intValue = 2;
                    break;
                case "serviceable spares":
                    intValue = 3;
                    break;
                case "archived":
                    intValue = 4;
                    break;
                case "out of service":
                    intValue = 5;
                    break;
            }

            return intValue;
        }

    }


}
