/*
 * Shows one collaborator's name, email, access level and alert setting as read-only fields.
 * onCreate reads the collaborator and session values, then runs a chain of checks; a failed check
 * shows a MessageFragment, a missing connection shows NoConnectionFragment, and otherwise
 * AuthUtils checks the token with this activity as listener. onTokenChecked then either opens
 * LoginActivity or starts AsyncCollabDetails, whose onPostExecute fills the views or shows a
 * message chosen by the response status. The codes 1 and 2 given to MessageFragment.newInstance
 * line up with the actions handled in onDialogFragmentClosed: finish this screen, or clear the
 * session and go to login.
 */
package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.AccessSpinnerArrayAdapter;
import com.elrimex.enginemanager.adapters.SimpleSpinnerArrayAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MainActivity and implements the two listener interfaces so that dialog fragments and the
 * token check can call back into this activity.
 */
public class CollabDetailsActivity extends MainActivity
        implements OnDialogFragmentClosedListener, OnTokenRefreshResponseListener{

    // app context and base url
    Context context;
    /**
     * Read from resources in onCreate; endpoint paths are appended to it, as in onTokenChecked.
     */
    String BASE_URL;

    // strings for token and authority string
    String token;
    /**
     * Tested with a plain substring check, so any stored text containing VIEW_EM_EVENT passes.
     */
    String authAuthorities;

    /**
     * Id of the user whose details are requested, sent as the userId query parameter.
     */
    int collabId;
    /**
     * A value of 0 is treated as the collaborator having no valid fleet, and no request is made.
     */
    int collabFleet;
    /**
     * Values 5 to 8 map to the access spinner positions 0 to 3; any other value hides the spinner.
     */
    int authRoleId;
    /**
     * Read from preferences with 0 as the default, so 0 means the session holds no fleet.
     */
    int fleetId;

    /**
     * Taken from the companyTypeId extra.
     */
    int companyType;

    /**
     * The checks run in a fixed order: session fleet, then VIEW_EM_EVENT authority, then
     * collaborator fleet, then connection; only the first failing one shows a message, and the
     * network path starts only if all of them pass.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set view for activity
        setContentView(R.layout.activity_collab_details);
        this.context = this;

        // Marks the collaborator-list drawer entry with its alternate icon so the drawer shows
        // which section this screen belongs to.
        NavigationView nav = (NavigationView) findViewById(R.id.navigationView);
        Menu menu = nav.getMenu();
        menu.findItem(R.id.buttonCollaboratorList)
                .setIcon(R.drawable.drawericons_collabs2);

        BASE_URL = getResources().getString(R.string.base_url);

        // Each of these four extras must be present as an Integer; a missing one unboxes null into
        // an int and throws a NullPointerException before any check runs.
        collabId = (Integer) getIntent().getSerializableExtra("collabId");
        collabFleet = (Integer) getIntent().getSerializableExtra("collabFleet");
        authRoleId = (Integer) getIntent().getSerializableExtra("authRoleId");
        companyType = (Integer) getIntent().getSerializableExtra("companyTypeId");

        // get token, authAuthorities from shared preferences
        SharedPreferences pref = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
        // "DEFAULT" is used only when no token is stored; an absent authorities entry becomes "",
        // which fails the check below and shows the authorization error.
        token = pref.getString("token", "DEFAULT");
        authAuthorities = pref.getString("authAuthorities", "");
        fleetId = pref.getInt("fleetId", 0);

        if (fleetId == 0) {
            // Code 2 is used here, so closing this message clears the session and returns to
            // login.
            MessageFragment message_fragment = MessageFragment.newInstance(getResources().getString(R.string.error_fleet), 2);
            getSupportFragmentManager().beginTransaction()
                    .add(message_fragment, "fragment_message")
                    .commitNowAllowingStateLoss();
        } else if (!authAuthorities.contains("VIEW_EM_EVENT")) {

            MessageFragment message_fragment = MessageFragment.newInstance(getResources().getString(R.string.error_auth_view), 2);
            getSupportFragmentManager().beginTransaction()
                    .add(message_fragment, "fragment_message")
                    .commitNowAllowingStateLoss();
        }  else if (collabFleet == 0) {

            // Code 1 only closes this screen, since the session itself is still usable.
            MessageFragment message_fragment = MessageFragment.newInstance("User is not in a valid fleet", 1);
            getSupportFragmentManager().beginTransaction()
                    .add(message_fragment, "fragment_message")
                    .commitNowAllowingStateLoss();

        } else {

            // check to see if we have internet connection. if not, show no connection dialog.
            if (NetworkUtils.haveConnection(this)) {

                // check token for expiration
                AuthUtils.checkTokenForExpiration(this, this.findViewById(android.R.id.content));

            } else {
                // show dialog with option to retry or go back
                NoConnectionFragment no_connection_fragment = NoConnectionFragment.newInstance(0);
                // Added by tag with state loss allowed, so the dialog can be shown even after the
                // activity state is saved.
                getSupportFragmentManager().beginTransaction()
                        .add(no_connection_fragment, "fragment_no_connection")
                        .commitNowAllowingStateLoss();
            }
        }

        // set up action bar
        setUpActionBar();

    }

    // result of the token check: go back to login or load collaborator details
    public void onTokenChecked(boolean tokenIsValid){
        // An invalid token opens the login screen; this activity is not finished here.
        if (tokenIsValid == false) {
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            // Re-reads the token from preferences instead of reusing the field from onCreate, so
            // any value written there during the check is the one sent.
            token = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE).getString("token", "DEFAULT");
            // Index 0 is the URL and index 1 the token, as doInBackground expects; for example,
            // collabId 42 gives BASE_URL + "/api/users?userId=42".
            new AsyncCollabDetails().execute(new String[]{BASE_URL + "/api/users?userId=" + collabId, token});
        }
    }


    public void onDialogFragmentClosed(int action){

        // Action 0 closes the dialog and leaves the screen as it is.
        if (action == 0) { // default

        } else if (action == 1) { // close this activity

            // Returns to whichever screen opened this one.
            finish();

        } else if (action == 2) { // return to login activity

            // clear shared preference values
            SharedPreferences pref = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
            // Clearing removes the token, authorities and fleetId, so later reads fall back to
            // their defaults and the checks in onCreate fail.
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.apply();
            editor.commit();

            // move user to login page
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }


    /**
     * Called at the end of onCreate on every branch, so the toolbar is built even when an error
     * message is shown.
     */
    public void setUpActionBar() {

        // hide default title
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);


        LayoutInflater inflator = LayoutInflater.from(this);
        // Inflated without a parent; it is attached through setCustomView below.
        View actionBarView = inflator.inflate(R.layout.activity_toolbar,null);
        ImageView buttonBack = (ImageView) actionBarView.findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes this screen, which returns to the collaborator list that opened it.
                finish();

            }
        });

        // Only the back button and the first label stay visible; the divider, second label, menu
        // and refresh are removed from the layout, while info keeps its space but is hidden.
        actionBarView.findViewById(R.id.buttonMenu).setVisibility(View.GONE);

        TextView title = (TextView) actionBarView.findViewById(R.id.label1);
        title.setText("Collaborator Settings");
        actionBarView.findViewById(R.id.labelDivider).setVisibility(View.GONE);
        actionBarView.findViewById(R.id.label2).setVisibility(View.GONE);

        actionBarView.findViewById(R.id.buttonInfo).setVisibility(View.INVISIBLE);
        actionBarView.findViewById(R.id.buttonRefresh).setVisibility(View.GONE);

        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);
        ((Toolbar)actionBarView.getParent()).setContentInsetsAbsolute(0, 0);

    }

    /**
     * Inner, non-static task, so it can call the activity's findViewById, setLoadingVisibility and
     * fragment manager from onPostExecute.
     */
    public class AsyncCollabDetails extends AsyncTask<String, Void, JSONObject> {

        JSONObject jObject=null;
        ImageView loading = (ImageView) findViewById(R.id.loading);

        // show loading screen
        protected void onPreExecute() { setLoadingVisibility(true); }

        @Override
        public JSONObject doInBackground(String... params) {

            try {
                String token = params[1];

                URL urlCon = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) urlCon.openConnection();
                // The token is sent as a Bearer credential on every request.
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                urlConnection.setRequestMethod("GET");

                // For an HTTP error status this call throws, which lands in the IOException branch
                // and leaves jObject null.
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Lines are joined without separators, which is enough to parse the body as JSON.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                urlConnection.disconnect();

                // build json object out of string retrieved from the server
                String s = stringBuilder.toString();
                jObject = new JSONObject(s);

            } catch (MalformedURLException e) {
                Log.e("Malformed URL Exception", e.getMessage());
            } catch (IOException e) {
                Log.e("I/O Exception", e.getMessage());
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }

            // Null after any caught failure; onPostExecute then reads status 0 and shows the
            // generic error.
            return jObject;
        }

        protected void onPostExecute(JSONObject result) {

            // The fragment manager is taken before the branches so each error case can reuse it.
            FragmentManager fm = getSupportFragmentManager();

            // hide loading screen
            setLoadingVisibility(false);

            try {

                // Status comes from the "status" field in the JSON body, not from the HTTP code; a
                // null result or a missing field leaves it at 0, which reaches the final else
                // branch.
                int status = 0;
                if (result != null && !result.isNull("status")) {
                    status = result.getInt("status");
                }

                // 200 ok, with the collaborator; a 200 without one falls through to error_other.
                // Throws if "details" is missing; that case is only logged and no message is
                // shown.
                if (status == 200 && result.getJSONArray("details").optJSONObject(0) != null) {

                    JSONArray jArray = result.getJSONArray("details");

                    // name
                    ((TextView)findViewById(R.id.labelName)).setText((jArray.optJSONObject(0).isNull("firstName") || jArray.optJSONObject(0).isNull("lastName")) ? "-" : jArray.optJSONObject(0).getString("firstName") + " " + jArray.optJSONObject(0).getString("lastName"));

                    // email
                    ((TextView)findViewById(R.id.labelEmail)).setText(jArray.optJSONObject(0).isNull("email") ? "-" : jArray.optJSONObject(0).getString("email"));

                    // access level spinner
                    ArrayList<String> accessSelections = new ArrayList<>();
                    // List order sets the spinner positions: authRoleId 5 selects MRO, 6 View
                    // Only, 7 Can Edit and 8 Admin.
                    accessSelections.add("MRO");
                    accessSelections.add("View Only");
                    accessSelections.add("Can Edit");
                    accessSelections.add("Admin");
                    AccessSpinnerArrayAdapter adapter = new AccessSpinnerArrayAdapter(context, accessSelections);
                    Spinner spinAccess = (Spinner)findViewById(R.id.spinnerAccess);
                    spinAccess.setAdapter(adapter);

                    // only show spinner for roles that map to an access level
                    if (authRoleId == 5 || authRoleId == 6 || authRoleId == 7 || authRoleId == 8)
                        spinAccess.setSelection(authRoleId-5);
                    else
                        spinAccess.setVisibility(View.INVISIBLE);

                    // disable spinner so user cannot change it
                    spinAccess.setEnabled(false);

                    // alert spinner
                    ArrayList<String> isNotified = new ArrayList<>();
                    // Position 0 is "No" and position 1 is "Yes", matching the selections made
                    // from isNotified below; a missing isNotified reads as false and selects "No".
                    isNotified.add("No");
                    isNotified.add("Yes");
                    SimpleSpinnerArrayAdapter alertAdapter = new SimpleSpinnerArrayAdapter(context, isNotified);
                    Spinner spinAlert = (Spinner)findViewById(R.id.spinnerAlert);
                    spinAlert.setAdapter(alertAdapter);

                    // set spinner value based on isNotified value
                    if (jArray.optJSONObject(0).optBoolean("isNotified")) {
                        spinAlert.setSelection(1);
                    } else {
                        spinAlert.setSelection(0);
                    }

                    // disable spinner so user cannot change it
                    spinAlert.setEnabled(false);

                } else if (status == 401) {

                    // Code 2 makes closing this message clear the session and return to login.
                    MessageFragment message_fragment = MessageFragment.newInstance(getResources().getString(R.string.error_401), 2);
                    fm.beginTransaction()
                            .add(message_fragment, "fragment_message")
                            .commitNowAllowingStateLoss();

                } else if (status == 403) {

                    // Code 1 only finishes this screen and keeps the session.
                    MessageFragment message_fragment = MessageFragment.newInstance(getResources().getString(R.string.error_403), 1);
                    fm.beginTransaction()
                            .add(message_fragment, "fragment_message")
                            .commitNowAllowingStateLoss();

                }  else if (status == 503) {

                    MessageFragment message_fragment = MessageFragment.newInstance(getResources().getString(R.string.error_503), 1);
                    fm.beginTransaction()
                            .add(message_fragment, "fragment_message")
                            .commitNowAllowingStateLoss();

                } else {

                    // Also reached when the request failed and status stayed 0, and when a 200
                    // response has no collaborator entry.
                    MessageFragment message_fragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                    fm.beginTransaction()
                            .add(message_fragment, "fragment_message")
                            .commitNowAllowingStateLoss();

                }

            } catch (JSONException e) {
                // An exception thrown partway through the success branch leaves any views already
                // set in place.
                Log.e("JSON Exception", e.getMessage());
            }
        }
    }
}
