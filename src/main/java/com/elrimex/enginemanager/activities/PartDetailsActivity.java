/*
 * Shows the parts of one engine, fetched from the server, as an expandable list sorted by each
 * part's description order. onCreate reads the engine and its info values from the starting
 * intent, and the session from the SessionInfo preferences. It then shows an error dialog for a
 * missing fleet or missing VIEW_EM_EVENT authority, a no-connection dialog when offline, or
 * otherwise starts a token expiration check. When onTokenChecked reports a valid token, it starts
 * AsyncPartDetails, which GETs the parts JSON off the UI thread and then builds the list or shows
 * a message for the returned status.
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.PartDetailsListAdapter;
import com.elrimex.enginemanager.classes.EngineSimple;
import com.elrimex.enginemanager.classes.Part;
import com.elrimex.enginemanager.fragments.EngineInfoFragment;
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

public class PartDetailsActivity extends MainActivity implements OnDialogFragmentClosedListener, OnTokenRefreshResponseListener {
    /**
     * Engine from the intent. Its id forms the request URL and its ESN the toolbar title, and it
     * is passed on when returning to the engine menu.
     */
    private EngineSimple currentEngineSimple;
    /**
     * These four intent values are used only by the toolbar info button, which shows them in
     * EngineInfoFragment.
     */
    private int currentEngineLimiter;
    private String currentEngineLocation;
    private int currentEngineBuild;
    private String currentEngineUpdatedAt;
    private ExpandableListView listCategories;
    private int fleetId;
    private int engineId;
    /**
     * Bearer token; it is "DEFAULT" when SessionInfo has none, and it is read again just before
     * the request.
     */
    private String token;
    private PartDetailsListAdapter adapter;
    private Boolean editMode = false;
    private Context context;
    /**
     * Group currently open in the list, or -1 before any group is expanded. It keeps at most one
     * group open at a time.
     */
    private int currentlyExpandedPosition = -1;
    ImageView buttonEdit;
    /**
     * Server root from R.string.base_url, used as the prefix of the request path.
     */
    String BASE_URL;
    String authAuthorities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part_details);

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        Menu navigationMenu = navigationView.getMenu();
        MenuItem navItem = navigationMenu.findItem(R.id.buttonEngineList);
        navItem.setIcon(R.drawable.drawericons_engine2);

        BASE_URL = getResources().getString(R.string.base_url);
        context = this;
        buttonEdit = (ImageView) findViewById(R.id.overlayCircle);
        // bringToFront draws the edit circle above the sibling views in its parent.
        buttonEdit.bringToFront();
        buttonEdit.setBackgroundResource(R.drawable.icons_edit);

        currentEngineSimple = (EngineSimple) getIntent().getSerializableExtra("engineObjectSimple");
        // Each value is cast to Integer and then unboxed, so a missing engineBuild or
        // engineLimiter extra throws NullPointerException; the starting intent must carry both.
        currentEngineBuild = (Integer) getIntent().getSerializableExtra("engineBuild");
        currentEngineLimiter = (Integer) getIntent().getSerializableExtra("engineLimiter");
        currentEngineLocation = (String) getIntent().getSerializableExtra("engineLocation");
        currentEngineUpdatedAt = (String) getIntent().getSerializableExtra("updatedAt");

        SharedPreferences settings = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
        token = settings.getString("token", "DEFAULT");
        fleetId = settings.getInt("fleetId", 0);
        // currentEngineSimple must be present: getId is called on it here and getEsn in
        // setUpActionBar.
        engineId = currentEngineSimple.getId();
        // Defaults to "", which never contains VIEW_EM_EVENT, so a missing value leads to the
        // not-authorized message below. The check is a substring test, so any stored text that
        // includes VIEW_EM_EVENT passes.
        authAuthorities = settings.getString("authAuthorities", "");

        listCategories = (ExpandableListView) findViewById(R.id.listCategories);

        if(fleetId == 0){ // If there is no fleet ID stored, kick user to login screen: something went seriously wrong!
            // Code 2 is the value onDialogFragmentClosed handles by clearing the session and
            // opening login. commitNowAllowingStateLoss adds the dialog at once, even if state was
            // already saved.
            MessageFragment m = MessageFragment.newInstance(getResources().getString(R.string.error_fleet), 2);
            getSupportFragmentManager().beginTransaction()
                    .add(m, "fragment_message")
                    .commitNowAllowingStateLoss();
        } else if(!authAuthorities.contains("VIEW_EM_EVENT")){ // If the user is not authorized to view details, tell them so.
            MessageFragment m = MessageFragment.newInstance(getResources().getString(R.string.error_auth_view), 2);
            getSupportFragmentManager().beginTransaction()
                    .add(m, "fragment_message")
                    .commitNowAllowingStateLoss();
        } else {
            // Check for internet connection and act accordingly
            if (NetworkUtils.haveConnection(this)) {
                // Check for token expiration
                AuthUtils.checkTokenForExpiration(this, findViewById(android.R.id.content));
            } else {
                // No request is made while offline; only the no-connection dialog is shown, over
                // an empty list.
                NoConnectionFragment newFragment = NoConnectionFragment.newInstance(0);
                getSupportFragmentManager().beginTransaction()
                        .add(newFragment, "fragment_no_connection")
                        .commitNowAllowingStateLoss();
            }
        }

        // Runs in every branch, so the toolbar appears even behind an error dialog.
        setUpActionBar();
    }

    @Override
    public void onTokenChecked(boolean valid) {
        // Boolean to indicate if token is valid to proceed, or if need to kick to login.
        if (!valid){
            // An invalid token sends the user to the splash screen; this activity is not finished
            // here.
            Intent intent = new Intent(getBaseContext(), SplashActivity.class);
            intent.addFlags (Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else{ // If fine, do async task with server backend.
            // The token is read again instead of taken from the field, so a value written to
            // SessionInfo since onCreate is the one sent.
            token = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE).getString("token", "DEFAULT");
            // For engineId 42 the first parameter is BASE_URL +
            // "/api/fleets/engines/parts?fleetEngineId=42" and the second is the token; these
            // arrive as params[0] and params[1] in doInBackground.
            new AsyncPartDetails().execute(BASE_URL + "/api/fleets/engines/parts?fleetEngineId=" + engineId,
                    token);
        }
    }

    public void setEditMode(Boolean toEdit) {
    }

    public class AsyncPartDetails extends AsyncTask<String, Void, JSONObject> {
        /**
         * Stays null whenever the request or the parsing fails, and onPostExecute then treats the
         * response as status 500.
         */
        JSONObject jObject = null;
        ImageView loading = (ImageView) findViewById(R.id.loading);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; with setLoadingVisibility(false) at the
            // start of onPostExecute, it brackets the whole request.
            setLoadingVisibility(true);
        }

        @Override
        public JSONObject doInBackground(String... params) {

            try {
                String bearer = params[1];
                URL url =  new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
                connection.setRequestMethod("GET");

                // getInputStream throws IOException when the server answers with an HTTP error
                // code, so such responses end up as null. The status cases in onPostExecute
                // therefore come from the JSON body's status field, not from the HTTP code.
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, and JSON allows no raw newline inside strings, so
                // joining the lines unchanged keeps the document valid.
                while((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
                reader.close();
                connection.disconnect();

                jObject = new JSONObject(sb.toString());

            } catch (MalformedURLException e)
            {
                Log.e("Malformed URL Exception", e.getMessage());
            } catch(IOException e)
            {
                Log.e("I/O Exception", e.getMessage());
            } catch(JSONException e)
            {
                Log.e("JSON Exception", e.getMessage());
            }

            return jObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            setLoadingVisibility(false);
            ArrayList<Part> partList = new ArrayList<>();
            // 500 is the fallback. With a null result or no status field the value stays 500,
            // matches none of the specific cases, and shows error_other.
            int status = 500;
            try {
                if (result != null && !result.isNull("status")) {
                    status = result.getInt("status");
                }
            } catch (JSONException e){
                Log.e("JSON Exception", e.getMessage());
                // A status field that is not an int ends here with only a log entry and no dialog;
                // setLoadingVisibility(false) has already run.
                return;
            }

            if(status == 200) { // Request was successful!
                try {
                    // A missing or non-array details field throws JSONException, which the catch
                    // below only logs. The list then stays empty and no message is shown.
                    JSONArray detailsArray = result.getJSONArray("details");
                    if(detailsArray.length() > 0) {
                        for (int i = 0; i < detailsArray.length(); i++) {
                            JSONObject detailObj = detailsArray.optJSONObject(i);
                            // isNull is true both for a missing key and for JSON null, so absent
                            // text fields become "" and absent numbers become 0.
                            String description = detailObj.isNull("description") ? "" : detailObj.getString("description");
                            String enginePartPN = detailObj.isNull("enginePartPN") ? "" : detailObj.getString("enginePartPN");
                            String serialNumber = detailObj.isNull("serialNumber") ? "" : detailObj.getString("serialNumber");
                            int cycleLifeLimit = detailObj.isNull("cycleLifeLimit") ? 0 : detailObj.getInt("cycleLifeLimit");
                            int descriptionOrder = detailObj.isNull("descriptionOrder") ? 0 : detailObj.getInt("descriptionOrder");
                            int cyclesRemaining = detailObj.isNull("cyclesRemaining") ? 0 : detailObj.getInt("cyclesRemaining");
                            Part p = new Part(enginePartPN, serialNumber, description, descriptionOrder, 0, 0, 0,
                                    0, 0, cycleLifeLimit, cyclesRemaining, cyclesRemaining);
                            partList.add(p);
                        }

                        // Sort list by part order
                        Collections.sort(partList, new Comparator<Part>() {
                            @Override
                            public int compare(Part p1, Part p2) {
                                // Sorts ascending by descriptionOrder; for example, orders 3, 1, 2
                                // give 1, 2, 3. Collections.sort is stable, so equal orders keep
                                // server order, including parts that lacked the field and got 0.
                                if (p1.getDescriptionOrder() == p2.getDescriptionOrder())
                                    return 0;
                                return p1.getDescriptionOrder() < p2.getDescriptionOrder() ? -1 : 1;
                            }
                        });

                        // Built only after sorting, so the groups appear in descriptionOrder.
                        adapter = new PartDetailsListAdapter(context, partList, editMode);
                        listCategories.setAdapter(adapter);
                        // For single expand group similar to dropdown rather than collapsible.
                        listCategories.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                            @Override
                            public void onGroupExpand(int groupPosition) {
                                // Example: expanding group 0 and then group 2. At first the
                                // position is -1, so nothing collapses and it becomes 0. Then
                                // group 0 is collapsed and the position becomes 2.
                                if (currentlyExpandedPosition != groupPosition) {
                                    // Collapse any other expanded group besides the one that was just expanded if not the one just expanded.
                                    if (currentlyExpandedPosition != -1)
                                        listCategories.collapseGroup(currentlyExpandedPosition);
                                    currentlyExpandedPosition = groupPosition;
                                }
                            }
                        });
                        // Collapsing does not reset currentlyExpandedPosition, so it can name a
                        // group that is already closed. The next expand of a different group
                        // collapses that group again, which changes nothing.
                        listCategories.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                            @Override
                            public void onGroupCollapse(int groupPosition) {
                                // Do nothing.
                            }
                        });
                    } else {
                        // Code 1 matches the branch of onDialogFragmentClosed that finishes this
                        // activity.
                        MessageFragment m = MessageFragment.newInstance("There is no part data for this engine.", 1);
                        getSupportFragmentManager().beginTransaction()
                                .add(m, "fragment_message")
                                .commitNowAllowingStateLoss();
                    }
                } catch (JSONException e){
                    Log.e("JSON Exception", e.getMessage());
                }
            } else if(status == 401) { // Token Expired
                // A body status of 401 uses code 2, the logout path of onDialogFragmentClosed. The
                // 403, 503 and other branches use code 1.
                MessageFragment m = MessageFragment.newInstance(getResources().getString(R.string.error_401), 2);
                getSupportFragmentManager().beginTransaction()
                        .add(m, "fragment_message")
                        .commitNowAllowingStateLoss();

            } else if(status == 403) { // Auth check failed
                MessageFragment m = MessageFragment.newInstance(getResources().getString(R.string.error_403), 1);
                getSupportFragmentManager().beginTransaction()
                        .add(m, "fragment_message")
                        .commitNowAllowingStateLoss();

            } else if(status == 503) { // Server maintenance
                MessageFragment m = MessageFragment.newInstance(getResources().getString(R.string.error_503), 1);
                getSupportFragmentManager().beginTransaction()
                        .add(m, "fragment_message")
                        .commitNowAllowingStateLoss();

            } else { // Anything else that may or may not have happened
                MessageFragment m = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                getSupportFragmentManager().beginTransaction()
                        .add(m, "fragment_message")
                        .commitNowAllowingStateLoss();
            }
        }
    }

    /**
     * Called from fragment that issues callback when an action that needs to close the activity it was opened from is completed.
     * @param requestCode Code to determine which action to take based on where it is called from.
     */
    @Override
    public void onDialogFragmentClosed(int requestCode){
        // Only codes 1 and 2 act; any other code leaves the activity as it is.
        switch(requestCode)
        {
            case 2:
                // Clear shared prefs to indicate user is no longer logged in.
                SharedPreferences nSettings = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = nSettings.edit();
                // clear removes every key in SessionInfo, so the token, fleetId and
                // authAuthorities are all gone, and this screen would next see fleetId 0.
                ed.clear();
                ed.apply();
                ed.commit();

                // Login is started without finishing this activity.
                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                intent.addFlags (Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            case 1: // Close this activity.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Get and set elements and listeners for action bar layout.
     */
    public void setUpActionBar(){

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View actionBarLayout = inflater.inflate(R.layout.activity_toolbar, null);

        // Set up up button action
        ImageView buttonBack = (ImageView) actionBarLayout.findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back starts a new EngineMenuActivity and passes the engine under the same extra
                // key that was used to open this screen.
                Intent intent = new Intent(getBaseContext(), EngineMenuActivity.class);
                intent.addFlags (Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("engineObjectSimple", currentEngineSimple);
                startActivity(intent);
            }
        });
        ImageView buttonInfo = (ImageView) actionBarLayout.findViewById(R.id.buttonInfo);
        buttonInfo.setVisibility(View.VISIBLE);
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the four values read from the intent in onCreate.
                EngineInfoFragment newFragment = EngineInfoFragment.newInstance(currentEngineLocation, currentEngineLimiter, currentEngineBuild, currentEngineUpdatedAt);
                getSupportFragmentManager().beginTransaction()
                        .add(newFragment, "fragment_engine_info")
                        .commitNowAllowingStateLoss();
            }
        });
        View buttonMenu= actionBarLayout.findViewById(R.id.buttonMenu);
        buttonMenu.setVisibility(View.GONE);

        TextView label1 = (TextView) actionBarLayout.findViewById(R.id.label1);
        // The engine's ESN is the main title and "Part Details" the subtitle, with the divider
        // shown between them.
        label1.setText(currentEngineSimple.getEsn());
        View label2Divider = actionBarLayout.findViewById(R.id.labelDivider);
        label2Divider.setVisibility(View.VISIBLE);
        TextView label2 = (TextView) actionBarLayout.findViewById(R.id.label2);
        label2.setText("Part Details");
        label2.setVisibility(View.VISIBLE);
        View RefreshButton = actionBarLayout.findViewById(R.id.buttonRefresh);
        // GONE removes the refresh button and its space.
        RefreshButton.setVisibility(View.GONE);

        actionBar.setCustomView(actionBarLayout);
        actionBar.setDisplayShowCustomEnabled(true);
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        // getParent returns the Toolbar only once setCustomView has attached the view, so this
        // step must stay after that call.
        parent.setContentInsetsAbsolute(0,0);
    }
}
