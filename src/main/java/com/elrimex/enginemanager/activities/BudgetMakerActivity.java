/*
 * Shows a parts budget for one engine. onCreate reads the engine, its build and location data from
 * the launching Intent and the session from the "SessionInfo" preferences. It then shows an error
 * dialog (no fleet, no VIEW_EM_EVENT authority, no connection) or starts a token check. When
 * onTokenChecked reports a valid token, AsyncBudgetMaker GETs the budget, turns each detail into a
 * Part, sorts the parts by description order and, on the UI thread, fills the expandable list and
 * three totals. The fields set in onCreate are shared with that background task.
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
import android.view.ViewParent;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.BudgetMakerListAdapter;
import com.elrimex.enginemanager.classes.Engine;
import com.elrimex.enginemanager.classes.EngineSimple;
import com.elrimex.enginemanager.classes.Part;
import com.elrimex.enginemanager.fragments.EngineInfoFragment;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.NoConnectionFragment;
import com.elrimex.enginemanager.interfaces.OnCheckMarkClickedListener;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.interfaces.OnTokenRefreshResponseListener;
import com.elrimex.enginemanager.utils.AuthUtils;
import com.elrimex.enginemanager.utils.CurrencyUtils;
import com.elrimex.enginemanager.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BudgetMakerActivity extends MainActivity implements OnDialogFragmentClosedListener, OnTokenRefreshResponseListener, OnCheckMarkClickedListener {

    //Global Variables
    EngineSimple currentEngineSimple;
    /**
     * Read only in onPostExecute, where its "engineVariantId" field is handed to the list adapter.
     */
    Engine currentEngine;
    ImageView loading;
    ExpandableListView listCategories;
    BudgetMakerListAdapter adapter;
    /**
     * Group index the expand listener treats as open; -1 means none has been expanded yet.
     */
    int currentlyExpandedPosition = -1;
    /**
     * Kept so the task's onPostExecute can pass the activity to the adapter.
     */
    Context context;

    //Location & Build Variables
    private int currentEngineLimiter;
    /**
     * These four values only feed EngineInfoFragment from the info button, except
     * currentEngineBuild, which also triggers the default-value notice when it is 0 or less.
     */
    private int currentEngineBuild;
    private String currentEngineLocation;
    private String currentEngineUpdatedAt;

    //URL Variables
    String BASE_URL;

    //Session Variables
    private String token;
    /**
     * 0 is the default when no fleet is stored, and onCreate treats it as "no fleet selected".
     */
    private int fleetId;
    private int engineId;
    /**
     * Matched with String.contains, so any stored text holding "VIEW_EM_EVENT" as a substring
     * passes the check.
     */
    private String authAuthorities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget_maker);

        //Get base URL
        BASE_URL = getResources().getString(R.string.base_url);
        context = this;

        //Loading Logo
        loading = findViewById(R.id.loading);

        NavigationView navigationView = findViewById(R.id.navigationView);
        Menu menu = navigationView.getMenu();
        MenuItem menuItem = menu.findItem(R.id.buttonEngineList);
        // Swaps the drawer icon of the engine list entry, leaving the rest of the inherited drawer
        // unchanged.
        menuItem.setIcon(R.drawable.drawericons_engine2);

        //Get engine object
        currentEngineSimple = (EngineSimple) getIntent().getSerializableExtra("engineObjectSimple");
        currentEngine = (Engine) getIntent().getSerializableExtra("engineObject");

        //Get engine location & build
        currentEngineBuild = (Integer) getIntent().getSerializableExtra("engineBuild");
        // Unboxing to int throws NullPointerException if the Intent lacks "engineLimiter"; the
        // same holds for "engineBuild" just above.
        currentEngineLimiter = (Integer) getIntent().getSerializableExtra("engineLimiter");
        currentEngineLocation = (String) getIntent().getSerializableExtra("engineLocation");
        currentEngineUpdatedAt = (String) getIntent().getSerializableExtra("updatedAt");

        //Get session info
        SharedPreferences sharedPref = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
        // "DEFAULT" stands in when no token is stored; the token is read again after the check in
        // onTokenChecked.
        token = sharedPref.getString("token","DEFAULT");
        fleetId = sharedPref.getInt("fleetId", 0);
        // Needs the "engineObjectSimple" extra; a missing extra makes this call throw.
        engineId = currentEngineSimple.getId();
        authAuthorities = sharedPref.getString("authAuthorities", "");

        // Checks run in order (fleet, then authority, then connectivity), and only the last branch
        // reaches the token check that can start loading.
        if(fleetId == 0){

            MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_fleet), 2);
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();

        } else if (!authAuthorities.contains("VIEW_EM_EVENT")){

            MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_auth_view), 2);
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();

        } else {

            //Check for internet
            if(NetworkUtils.haveConnection(this)){

                //Check the token for validity
                AuthUtils.checkTokenForExpiration(this, findViewById(android.R.id.content));

            } else {

                // Shown instead of any request when NetworkUtils reports no connection.
                NoConnectionFragment noConnectionFragment = NoConnectionFragment.newInstance(0);
                getSupportFragmentManager().beginTransaction().add(noConnectionFragment,"fragment_no_connection").commitNowAllowingStateLoss();

            }

        }

        // Runs on every path, so the toolbar is built even behind an error dialog.
        setUpActionBar();

    }

    //PRAGMA MARK - Dialog Closed Listeners
    @Override
    public void onDialogFragmentClosed(int closeCode) {

        // Close codes other than 1 and 2 leave the activity as it is.
        switch(closeCode){

            case 1:
                finish();
                break;

            case 2:

                //Clean up shared preferences
                SharedPreferences sharedPreferences = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
                // Clears every key in SessionInfo (token, fleetId, authAuthorities and the rest)
                // before going to login; apply() and then commit() both write the same edits.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.apply();
                editor.commit();

                //Bring user back to login screen
                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                // LoginActivity is started without finishing this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

                break;
        }
    }

    /**
     * Required by OnCheckMarkClickedListener; a check-mark click does nothing here.
     */
    @Override
    public void onCheckMarkClicked() {

    }

    @Override
    public void onTokenChecked(boolean isValid) {

        if(isValid){
            // Reread after the check because the stored token may have been replaced; makeRequest
            // sends this field, not the value passed as the task's second parameter.
            token = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE).getString("token", "DEFAULT");
            // For engineId 42 the request goes to BASE_URL followed by
            // "/api/fleets/engines/budget?engineId=42".
            new AsyncBudgetMaker().execute(BASE_URL + "/api/fleets/engines/budget?engineId=" + engineId, token);
        } else {
            // An invalid token goes straight to login without clearing the stored session, unlike
            // close code 2.
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * Runs the budget request off the UI thread; any dialog raised from doInBackground is posted
     * back through runOnUiThread.
     */
    public class AsyncBudgetMaker extends AsyncTask<String, Void, ArrayList<Part>> {

        JSONObject jObject = null;
        ImageView loading = findViewById(R.id.loading);

        @Override
        protected void onPreExecute(){
            setLoadingVisibility(true);
        }

        @Override
        public ArrayList<Part> doInBackground(String... params) {

            //Declare & initialize object list
            JSONObject myJSON;
            JSONArray detailsArray;
            ArrayList<Part> partsList = new ArrayList<>();

            try{

                //Get parameters
                String myURL = params[0];

                //Make the request
                jObject = makeRequest(myURL);
                myJSON = jObject;

                //Check status (a missing response counts as an unknown status)
                int status = 0;
                // A null response or a missing status field leaves status at 0, which falls
                // through to the error_other dialog. For a null response makeRequest has already
                // queued that dialog, so it is not queued twice.
                if(myJSON != null && !myJSON.isNull("status")){
                    status = myJSON.getInt("status");
                }

                if(status == 200){

                    //Get the details array
                    detailsArray = myJSON.getJSONArray("details");

                    //Check to see if parts list is available
                    boolean shouldShowDialog = false;
                    // Starts with a newline so the notice text sits below the dialog's first line.
                    String message = "\n";

                    if (detailsArray.length() <= 0) {
                        shouldShowDialog = true;
                        message+="No parts are available at this time.\n";

                    } else if (currentEngineBuild <= 0){
                        shouldShowDialog = true;
                        // Only the message mentions 7000; this request sends no build value, so
                        // the choice of default is not made here.
                        message+="A default value of 7000 was used to find parts.\n\n";
                    }

                    if (shouldShowDialog) {
                        // Passed with status 0; parsing continues, so the list still loads behind
                        // the notice.
                        showDialogInMainThread(message, 0);
                    }

                    //Iterate through the list of attributes
                    for (int i = 0; i < detailsArray.length(); i++) {

                        JSONObject attribute = detailsArray.optJSONObject(i);
                        // Each field keeps "" or 0 when its key is absent or JSON null; a
                        // non-numeric value makes getInt throw, which stops the loop but keeps the
                        // parts already added.
                        String categoryDescription = "";
                        String newPartNumber = "";
                        int newPrice = 0;
                        int onBuildPrice = 0;
                        int onBuildInventoryId = 0;
                        int suggestedPrice = 0;
                        int suggestedInventoryId = 0;
                        int descriptionOrder = 0;
                        int onBuildCyclesRemaining = 0;
                        int suggestedCyclesRemaining = 0;


                        //Get the category description
                        if (!attribute.isNull("description")) {
                            categoryDescription = attribute.getString("description");
                        }

                        //Get the new part number
                        if (!attribute.isNull("part")) {
                            newPartNumber = attribute.getString("part");
                        }

                        //Get the price new price
                        if (!attribute.isNull("newValue")) {
                            newPrice = attribute.getInt("newValue");
                        }

                        //Get the price on build price
                        if (!attribute.isNull("onBuildValue")) {
                            onBuildPrice = attribute.getInt("onBuildValue");
                        }

                        //Get the price suggested price
                        if (!attribute.isNull("suggestedValue")) {
                            suggestedPrice = attribute.getInt("suggestedValue");
                        }

                        //Get the Description order
                        if (!attribute.isNull("descriptionOrder")) {
                            descriptionOrder = attribute.getInt("descriptionOrder");
                        }

                        //Get the inventory item id for on-build part
                        if (!attribute.isNull("onBuildInventoryId")) {
                            onBuildInventoryId = attribute.getInt("onBuildInventoryId");
                        }

                        //Get the inventory item id for suggested part
                        if (!attribute.isNull("suggestedInventoryId")) {
                            suggestedInventoryId = attribute.getInt("suggestedInventoryId");
                        }

                        //Get the on build cycles remaining
                        if (!attribute.isNull("onBuildCyclesRemaining")) {
                            onBuildCyclesRemaining = attribute.getInt("onBuildCyclesRemaining");
                        }

                        //Get the suggested cycles remaining
                        if (!attribute.isNull("suggestedInventoryCycleRemaining")) {
                            // The key spelling differs from the on-build one
                            // ("suggestedInventoryCycleRemaining").
                            suggestedCyclesRemaining = attribute.getInt("suggestedInventoryCycleRemaining");
                        }

                        /* Add new budget maker part with these values:
                                1. new part number
                                2. ""
                                3. returned description
                                4. description order (used for sorting)
                                5. inventory item id of the on build part
                                6. inventory item id of the suggested part
                                7. suggested value
                                8. price of the new part
                                9. price at build
                                10. 0
                                11. cycles remaining of the on build part
                                12. cycles remaining of the suggested part
                        */
                        partsList.add(new Part(newPartNumber, "", categoryDescription, descriptionOrder, onBuildInventoryId, suggestedInventoryId, suggestedPrice, newPrice, onBuildPrice, 0, onBuildCyclesRemaining, suggestedCyclesRemaining));

                    }

                } else if(status == 401){
                    // A body status of 401 opens the dialog with code 2, which clears the session;
                    // 403 and 503 use code 1, which finishes the activity.
                    showDialogInMainThread(getResources().getString(R.string.error_401), 2);
                } else if(status == 403){
                    showDialogInMainThread(getResources().getString(R.string.error_403), 1);
                } else if(status == 503) {
                    showDialogInMainThread(getResources().getString(R.string.error_503), 1);
                } else if (myJSON != null) {
                    showDialogInMainThread(getResources().getString(R.string.error_other), 1);
                }

            } catch (JSONException e) {
                // No dialog is shown for a parse error; whatever parts were parsed before it are
                // still sorted and returned.
                Log.e("JSON Exception", e.getMessage());
            }

            //Sort the parts list according to the description order attribute
            Collections.sort(partsList, new Comparator<Part>() {
                // Sorts ascending by description order; for example, orders 3, 1, 2 become 1, 2,
                // 3. Collections.sort is stable, so equal orders keep the server's order.
                @Override
                public int compare(Part p1, Part p2) {
                    if (p1.getDescriptionOrder() == p2.getDescriptionOrder()) {
                        return 0;
                    } else if (p1.getDescriptionOrder() < p2.getDescriptionOrder()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });

            return partsList;

        }

        @Override
        protected void onPostExecute(ArrayList<Part> allParts){

            setLoadingVisibility(false);

            //Load the list with part category objects
            listCategories = findViewById(R.id.listCategories);
            // The cast assumes getField returns an Integer for "engineVariantId"; the adapter also
            // receives the token for its own requests.
            adapter = new BudgetMakerListAdapter(context, allParts, getSupportFragmentManager(), token, (Integer) currentEngine.getField("engineVariantId"));
            listCategories.setAdapter(adapter);

            //Total up the components of the new engine and reset the labels
            int newTotal = 0;
            int buildTotal = 0;
            int valueTotal = 0;

            for (int i = 0;i < allParts.size();i++){

                // Each line counts as its row shows it: no build part gives the new price, no value
                // part the resulting build price.
                int build = allParts.get(i).getBuildPartId() == 0 ? allParts.get(i).getPriceNew() : allParts.get(i).getPriceBuild();
                newTotal += allParts.get(i).getPriceNew();
                buildTotal += build;
                valueTotal += allParts.get(i).getValuePartId() == 0 ? build : allParts.get(i).getValue();

            }

            //Set the Labels
            TextView labelNew = findViewById(R.id.labelNew);
            TextView labelBuild = findViewById(R.id.labelBuild);
            TextView labelValue = findViewById(R.id.labelBestValue);
            // Totals are summed as ints before formatting, so every price is in whole units.
            labelNew.setText(CurrencyUtils.format(newTotal));
            labelBuild.setText(CurrencyUtils.format(buildTotal));
            labelValue.setText(CurrencyUtils.format(valueTotal));

            //Auto-collapse expanded groups
            listCategories.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                public void onGroupExpand(int groupPosition) {
                    // Keeps one group open. For example, if group 1 is open and group 3 expands,
                    // group 1 is collapsed and 3 is recorded; re-expanding the recorded group
                    // skips this block.
                    if (currentlyExpandedPosition != groupPosition) {
                        if(currentlyExpandedPosition!=-1)
                            listCategories.collapseGroup(currentlyExpandedPosition);
                        currentlyExpandedPosition = groupPosition;
                    }
                }
            });

            // Does nothing, so currentlyExpandedPosition still names a group the user collapsed by
            // hand, and a later expand collapses that already-closed group again.
            listCategories.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                public void onGroupCollapse(int groupPosition) {
                }
            });

        }

        //Method for updating UI on error
        private void showDialogInMainThread(final String myMessage, final int status){

            // Fragment transactions must run on the main thread, while this method is called from
            // doInBackground.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    MessageFragment messageFragment = MessageFragment.newInstance(myMessage, status);
                    // commitNowAllowingStateLoss adds the dialog at once, even if the activity
                    // state has already been saved.
                    getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();

                }
            });
        }

        /**
         * Returns the parsed body, or null after any I/O or parse failure; a null result queues
         * the error_other dialog itself, which is why doInBackground shows none for a null
         * response.
         */
        private JSONObject makeRequest(String myURL){

            // Create a new HttpUrlConnection
            HttpURLConnection urlConnection;

            //Build the json object
            StringBuilder jsonString = new StringBuilder();
            JSONObject jObject = null;

            try{

                //Open up the http connection
                URL url = new URL(myURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                // HttpURLConnection throws IOException from getInputStream for 4xx and 5xx
                // replies, so those end on the null path. The status branches in doInBackground
                // act on the "status" field inside a readable body.
                urlConnection.setRequestProperty ("Authorization", "Bearer " + token);

                //Set the request method
                urlConnection.setRequestMethod("GET");

                //Get the response stream
                InputStream responseStream = urlConnection.getInputStream();

                //Read the response
                BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));
                String line;
                // Lines are joined without separators, which leaves valid JSON unchanged.
                while ((line = in.readLine()) != null) {
                    jsonString.append(line);
                }
                // The reader is closed and the connection dropped only when reading succeeds; an
                // exception skips both.
                in.close();
                urlConnection.disconnect();

                //Make the json object
                jObject = new JSONObject(jsonString.toString());

            } catch (IOException e){
                Log.e("I/O Exception", e.getMessage());
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }

            // Code 1 here means closing this dialog finishes the activity.
            if(jObject == null){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                        getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
                    }
                });
            }

            return jObject;
        }

    }

    /**
     * Replaces the action bar's title with the shared toolbar layout, showing back and info,
     * hiding menu and refresh, and labelling it with the engine's ESN and "Budget Maker".
     */
    public void setUpActionBar(){

        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater actionBarInflater = LayoutInflater.from(this);
        // Inflated without a parent; setCustomView later attaches it and gives it layout params.
        View v = actionBarInflater.inflate(R.layout.activity_toolbar, null);

        //Setup Buttons
        ImageView button1 = v.findViewById(R.id.buttonBack);
        button1.setVisibility(View.VISIBLE);

        ImageView button2 = v.findViewById(R.id.buttonInfo);
        button2.setVisibility(View.VISIBLE);

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back by starting EngineMenuActivity with only the simple engine, rather
                // than finishing this activity.
                Intent intent = new Intent(getBaseContext(), EngineMenuActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("engineObjectSimple", currentEngineSimple);
                startActivity(intent);
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the location, limiter, build and update values read from the launching
                // Intent.
                EngineInfoFragment engineInfoFragment = EngineInfoFragment.newInstance(currentEngineLocation, currentEngineLimiter, currentEngineBuild, currentEngineUpdatedAt);
                getSupportFragmentManager().beginTransaction().add(engineInfoFragment,"fragment_engine_info").commitNowAllowingStateLoss();

            }
        });

        View button3 = v.findViewById(R.id.buttonMenu);
        button3.setVisibility(View.GONE);

        View divider = v.findViewById(R.id.labelDivider);
        divider.setVisibility(View.VISIBLE);

        TextView label1 = v.findViewById(R.id.label1);
        label1.setText(currentEngineSimple.getEsn());
        TextView label2 = v.findViewById(R.id.label2);
        label2.setText("Budget Maker");
        label2.setVisibility(View.VISIBLE);

        View button4 = v.findViewById(R.id.buttonRefresh);
        button4.setVisibility(View.GONE);

        actionBar.setCustomView(v);
        actionBar.setDisplayShowCustomEnabled(true);

        // The parent is only a Toolbar once setCustomView has attached the view, so this must
        // follow it; zero insets let the custom view span the full width.
        ViewParent viewParent = v.getParent();
        Toolbar toolbarParent = (Toolbar)viewParent;
        toolbarParent.setContentInsetsAbsolute(0,0);

    }


}
