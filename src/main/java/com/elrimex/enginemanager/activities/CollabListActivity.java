/*
 * Shows a fleet's collaborators in two tabs, internal users and external collaborators, fetched
 * from the server once the session passes its checks. onCreate reads the session from the
 * SessionInfo preferences. For a set fleet with the VIEW_EM_EVENT authority and a connection, it
 * asks AuthUtils to check the token, and onTokenChecked then either starts AsyncCollabList or
 * opens login. The task fetches both lists off the UI thread, filters them by role into two shared
 * lists, and onPostExecute binds those lists to the tabs. Errors appear as MessageFragment dialogs
 * whose request code decides, in onDialogFragmentClosed, whether the activity just finishes (1) or
 * clears the session and opens login (2).
 */
package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.CollabListArrayAdapter;
import com.elrimex.enginemanager.classes.Collaborator;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.NoCollabsFragment;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollabListActivity extends MainActivity implements OnDialogFragmentClosedListener, OnTokenRefreshResponseListener {
    /**
     * Server root read from a string resource in onCreate; both request URLs are built on it.
     */
    String BASE_URL;
    Context context;
    /**
     * Bearer token, read in onCreate and again in onTokenChecked; makeRequest sends whatever value
     * this field holds at request time.
     */
    String token;
    /**
     * 0 means the session has no fleet, which onCreate reports with a dialog of code 2.
     */
    int fleetId;
    /**
     * Authority names from the session; onCreate only tests whether the text contains
     * VIEW_EM_EVENT, so an empty value fails the test.
     */
    String authAuthorities;
    ImageView buttonAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collab_list);
        BASE_URL = getResources().getString(R.string.base_url);
        context = this;

        NavigationView nv = (NavigationView) findViewById(R.id.navigationView);
        nv.getMenu().findItem(R.id.buttonCollaboratorList).setIcon(R.drawable.drawericons_collabs2);

        // An error passed in by the starting intent is shown with code 1, so closing it finishes
        // this activity; the checks below still run regardless.
        String errorMessage = (String) getIntent().getSerializableExtra("errorMessage");
        if (errorMessage != null && !errorMessage.isEmpty()){
            MessageFragment frag = MessageFragment.newInstance(errorMessage, 1);
            getSupportFragmentManager().beginTransaction().add(frag, "fragment_message").commitNowAllowingStateLoss();
        }

        // Missing keys fall back to "DEFAULT", 0 and "", so an absent session lands in the
        // no-fleet branch.
        SharedPreferences prefs = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
        token = prefs.getString("token", "DEFAULT");
        fleetId = prefs.getInt("fleetId", 0);
        authAuthorities = prefs.getString("authAuthorities", "");

        // Runs before the checks so the toolbar and its refresh button exist even when a dialog is
        // shown.
        setUpActionBar();

        // Checks run in order: fleet, then authority, then connection, and only the last path
        // loads data. Both failures use code 2, which logs the user out when the dialog closes.
        if (fleetId == 0){
            MessageFragment frag = MessageFragment.newInstance(getResources().getString(R.string.error_fleet), 2);
            getSupportFragmentManager().beginTransaction().add(frag, "fragment_message").commitNowAllowingStateLoss();
        } else if (!authAuthorities.contains("VIEW_EM_EVENT")) {
            MessageFragment frag = MessageFragment.newInstance(getResources().getString(R.string.error_auth_view), 2);
            getSupportFragmentManager().beginTransaction().add(frag, "fragment_message").commitNowAllowingStateLoss();
        } else {
            if (NetworkUtils.haveConnection(this)) {
                AuthUtils.checkTokenForExpiration(CollabListActivity.this, findViewById(android.R.id.content));
            } else {
                NoConnectionFragment frag = NoConnectionFragment.newInstance(0);
                getSupportFragmentManager().beginTransaction().add(frag, "fragment_no_connection").commitNowAllowingStateLoss();
            }
        }
    }

    @Override
    public void onDialogFragmentClosed(int requestCode) {
        // Request codes other than 1 and 2 are ignored.
        switch (requestCode) {
            case 1:
                finish();
                break;
            case 2:
                // Code 2 wipes every SessionInfo key, so a later onCreate here would see fleetId 0
                // and token "DEFAULT".
                SharedPreferences prefs = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.apply();
                editor.commit();

                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Unlike code 1, this path starts login without finishing this activity.
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onTokenChecked(boolean hasValidToken) {
        if (!hasValidToken) {
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            // Read again so the request uses the token stored now rather than the value read in
            // onCreate.
            token = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE).getString("token", "DEFAULT");
            // The argument order is fixed: internal URL, external URL, then token, as data[0],
            // data[1] and data[2].
            new AsyncCollabList().execute(BASE_URL + "/api/users?companyId=" + fleetId, BASE_URL + "/api/fleets/collaborators/external?companyId=" + fleetId, token);
        }
    }

    /**
     * Fetches both lists in doInBackground, fills the two final lists there, and binds them in
     * onPostExecute. Error dialogs are raised from the worker thread through runOnUiThread.
     */
    public class AsyncCollabList extends AsyncTask<String, Void, JSONObject> {
        /**
         * Never assigned, so doInBackground always returns null and onPostExecute does not use its
         * argument.
         */
        JSONObject jObject = null;
        ImageView loading = (ImageView) findViewById(R.id.loading);
        final ArrayList<Collaborator> collabArrayInternal = new ArrayList<Collaborator>();
        final ArrayList<Collaborator> collabArrayExternal = new ArrayList<Collaborator>();

        @Override
        protected void onPreExecute() {
            setLoadingVisibility(true);

            // disable refresh button while loading
            findViewById(R.id.buttonRefresh).setClickable(false);
        }

        @Override
        public JSONObject doInBackground(String... data) {
            try {
                JSONObject jObjectInternal = makeRequest(data[0]);
                JSONObject jObjectExternal = makeRequest(data[1]);

                // A failed request gives status 0, which matches none of the branches below; its
                // dialog has already come from makeRequest.
                int status1 = 0;
                if(jObjectInternal == null){
                    status1 = 0;
                } else {
                    // This is the status field of the JSON body, not the HTTP code; a missing
                    // field throws JSONException and ends in the catch below.
                    status1 = jObjectInternal.getInt("status");
                }

                int status2 = 0;
                if(jObjectExternal == null){
                    status2 = 0;
                } else {
                    status2 = jObjectExternal.getInt("status");
                }

                // Both must be 200 to build lists. A 401 on either side wins over 500/503 and 403,
                // e.g. 200 and 401 shows the logout dialog.
                if (status1 == 200 && status2 == 200) {
                    JSONArray array1 = jObjectInternal.getJSONArray("details");
                    JSONArray array2 = jObjectExternal.getJSONArray("details");
                    // The no-collaborators dialog appears only when both arrays are empty; one
                    // empty array just leaves its tab empty.
                    if (array1.length() > 0 || array2.length()>0) {
                        for (int i = 0; i < array1.length(); i++) {
                            JSONObject temp = array1.optJSONObject(i);

                            //check for correct auth roles
                            JSONArray jArray = temp.getJSONArray("authRoleIds");
                            ArrayList<Integer> authListOriginal = new ArrayList<>();
                            for (int j = 0; j < jArray.length(); j++) {
                                int value = jArray.getInt(j);
                                // Only role ids 6, 7 and 8 are kept, e.g. [2, 7, 8] becomes [7,
                                // 8], and a user with none of them is skipped. This keeps every
                                // internal role list non-empty for sortByAuthRole.
                                if (value == 6 || value == 7 || value == 8) {
                                    authListOriginal.add(jArray.getInt(j));
                                }
                            }
                            if (authListOriginal.contains(6) || authListOriginal.contains(7) || authListOriginal.contains(8)) {
                                String name = "";
                                // The name is empty only when both parts are null. A null part is
                                // left out.
                                if (temp.isNull("firstName") && temp.isNull("lastName")) {
                                    name = "";
                                } else {
                                    // Example: firstName "Ana" and a null lastName give "Ana "
                                    // trimmed to "Ana".
                                    name = ((temp.isNull("firstName") ? "" : temp.getString("firstName")) + " " + (temp.isNull("lastName") ? "" : temp.getString("lastName"))).trim();
                                }

                                // A null id becomes 0.
                                int id = 0;
                                if (temp.isNull("id")) {
                                    id = 0;
                                } else {
                                    id = temp.getInt("id");
                                }

                                // null or false gives 0, true gives 1.
                                int isNotified = 0;
                                if (temp.isNull("isNotified")) {
                                    isNotified = 0;
                                } else {
                                    if (temp.getBoolean("isNotified")) {
                                        isNotified = 1;
                                    } else {
                                        isNotified = 0;
                                    }
                                }

                                // Internal entries are built with 1 as the last argument, external
                                // ones with 5.
                                Collaborator collab = new Collaborator(id, name, authListOriginal, isNotified, "", 1);
                                collabArrayInternal.add(collab);
                            }
                        }

                        for (int i = 0; i < array2.length(); i++) {
                            JSONObject temp = array2.optJSONObject(i);

                            //check for correct auth roles
                            int authRole = temp.getInt("authRoleId");
                            // External entries are kept only with role 5, and each gets a
                            // one-element role list [5].
                            if (authRole == 5) {
                                String name = "";
                                if (temp.isNull("userFirstName") && temp.isNull("userLastName")) {
                                    name = "";
                                } else {
                                    // Same name rule as the internal list, but with the
                                    // userFirstName and userLastName keys.
                                    name = ((temp.isNull("userFirstName") ? "" : temp.getString("userFirstName")) + " " + (temp.isNull("userLastName") ? "" : temp.getString("userLastName"))).trim();
                                }

                                int id = 0;
                                if (temp.isNull("userId")) {
                                    id = 0;
                                } else {
                                    // External entries take their id from userId rather than id.
                                    id = temp.getInt("userId");
                                }

                                int isNotified = 0;
                                if (temp.isNull("isNotified")) {
                                    isNotified = 0;
                                } else {
                                    if (temp.getBoolean("isNotified")) {
                                        isNotified = 1;
                                    } else {
                                        isNotified = 0;
                                    }
                                }

                                ArrayList<Integer> authList = new ArrayList<>();
                                authList.add(authRole);

                                Collaborator collab = new Collaborator(id, name, authList, isNotified, "", 5);
                                collabArrayExternal.add(collab);
                            }
                        }

                        // Only the internal list is sorted; external entries keep server order,
                        // since all of them have role 5.
                        sortByAuthRole(collabArrayInternal);
                    } else {
                        NoCollabsFragment frag = NoCollabsFragment.newInstance(0);
                        addOnUiThread(frag, "fragment_no_collabs");
                    }
                } else if (status1 == 401 || status2 == 401) {
                    MessageFragment frag = MessageFragment.newInstance(getResources().getString(R.string.error_401), 2);
                    addOnUiThread(frag, "fragment_message");
                } else if (status1 == 500 || status1 == 503 || status2 == 500 || status2 == 503) {
                    MessageFragment frag = MessageFragment.newInstance(getResources().getString(R.string.error_503), 1);
                    addOnUiThread(frag, "fragment_message");
                } else if (status1 == 403 || status2 == 403) {
                    MessageFragment frag = MessageFragment.newInstance(getResources().getString(R.string.error_403), 1);
                    addOnUiThread(frag, "fragment_message");
                }
            } catch (JSONException e) {
                // Any parse error, including a missing details or role field, shows the generic
                // error with code 1. Lists may already be partly filled, and they are still bound
                // in onPostExecute.
                Log.e("JSON Exception", e.getMessage());
                addOnUiThread(MessageFragment.newInstance(getResources().getString(R.string.error_other), 1), "fragment_message");
            }

            return jObject;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Runs after every outcome, so the tabs are built even on error, with whatever the
            // lists hold.
            setLoadingVisibility(false);
            findViewById(R.id.buttonRefresh).setClickable(true);

            TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
            // setup() must come before addTab for a TabHost looked up by id.
            tabHost.setup();

            TabHost.TabSpec spec = tabHost.newTabSpec("Internal");
            spec.setContent(R.id.tabInternal);
            spec.setIndicator("Internal");
            tabHost.addTab(spec);

            TabHost.TabSpec spec2 = tabHost.newTabSpec("External");
            spec2.setContent(R.id.tabExternal);
            spec2.setIndicator("External");
            tabHost.addTab(spec2);

            // Children 0 and 1 exist only after both addTab calls above.
            TextView tv1 = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
            tv1.setTextColor(Color.WHITE);
            TextView tv2 = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
            tv2.setTextColor(Color.WHITE);

            // Each adapter also gets the fleetId.
            CollabListArrayAdapter listAdapter = new CollabListArrayAdapter(context, collabArrayInternal, fleetId);
            ListView listInternal = (ListView) findViewById(R.id.listInternal);
            listInternal.setAdapter(listAdapter);

            CollabListArrayAdapter listAdapter2 = new CollabListArrayAdapter(context, collabArrayExternal, fleetId);
            ListView listExternal = (ListView) findViewById(R.id.listExternal);
            listExternal.setAdapter(listAdapter2);
        }

        /**
         * doInBackground runs on the worker thread, so its dialogs are added on the UI thread, as
         * makeRequest does.
         */
        private void addOnUiThread(final DialogFragment frag, final String tag) {
            CollabListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().beginTransaction().add(frag, tag).commitNowAllowingStateLoss();
                }
            });
        }

        /**
         * GETs one URL with the activity's current token and parses the whole body as one JSON
         * object. On an I/O or parse error it queues the generic error dialog with code 1 and
         * returns null.
         */
        private JSONObject makeRequest(String data) {
            HttpURLConnection urlConnection;
            JSONObject jObj = null;

            try {
                URL url = new URL(data);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                urlConnection.setRequestMethod("GET");
                // For an HTTP error code getInputStream throws IOException, so such responses end
                // as null and status 0 in doInBackground.
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Lines are joined without separators, which JSON parsing does not need.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                urlConnection.disconnect();
                jObj = new JSONObject(sb.toString());
            } catch (IOException e) {
                Log.e("I/O Exception", e.getMessage());
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }

            if (jObj == null) {
                // If both requests fail, two dialogs with the same tag are added.
                CollabListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageFragment frag = MessageFragment.newInstance(getResources().getString(R.string.error_other), 1);
                        getSupportFragmentManager().beginTransaction().add(frag, "fragment_message").commitNowAllowingStateLoss();
                    }
                });
            }
            return jObj;
        }
    }

    /**
     * Replaces the action bar content with the shared toolbar layout, showing only the menu and
     * refresh buttons and the "Collaborators" label.
     */
    public void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.activity_toolbar, null);

        ImageView buttonMenu = (ImageView) customView.findViewById(R.id.buttonMenu);
        buttonMenu.setVisibility(View.VISIBLE);
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                // The menu button toggles the drawer from the left edge.
                if (drawer.isDrawerOpen(Gravity.LEFT))
                    drawer.closeDrawer(Gravity.LEFT);
                else drawer.openDrawer(Gravity.LEFT);
            }
        });

        ImageView buttonRefresh = (ImageView) customView.findViewById(R.id.buttonRefresh);
        buttonRefresh.setVisibility(View.VISIBLE);
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh starts this activity again, so the full fleet, authority, connection and
                // token path runs before reloading, and closes this one.
                Intent intent = new Intent(getBaseContext(), CollabListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        });

        // Back, divider, second label and info are hidden because this screen is a top-level
        // drawer destination.
        customView.findViewById(R.id.buttonBack).setVisibility(View.GONE);

        TextView label1 = (TextView) customView.findViewById(R.id.label1);
        label1.setText("Collaborators");

        customView.findViewById(R.id.labelDivider).setVisibility(View.GONE);

        customView.findViewById(R.id.label2).setVisibility(View.GONE);

        customView.findViewById(R.id.buttonInfo).setVisibility(View.GONE);

        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

        // The custom view's parent is the Toolbar only after setCustomView, so this must come
        // after it; zero insets remove the toolbar's default side gaps.
        Toolbar parent = (Toolbar) customView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
    }

    /**
     * Orders by each collaborator's highest role id, highest first, e.g. [6, 8] (max 8) before
     * [7]. Collections.sort is stable, so ties keep server order. Collections.max throws on an
     * empty role list, which the role filter in doInBackground rules out.
     */
    private void sortByAuthRole(ArrayList<Collaborator> array) {
        Collections.sort(array, new Comparator<Collaborator>() {
            @Override
            public int compare(Collaborator a, Collaborator b) {
                final int x = Collections.max(a.getAuthRoleIds());
                final int y = Collections.max(b.getAuthRoleIds());

                if (x == y) {
                    return 0;
                } else if (x > y) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
    }
}
