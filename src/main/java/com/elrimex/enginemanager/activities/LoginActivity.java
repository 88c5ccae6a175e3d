/*
 * Runs the sign-in screen. The submit button reads the email and password fields. If the device
 * has a connection, it starts an AsyncLogin task against the token endpoint; otherwise it shows a
 * no-connection dialog. On a background thread the task posts the credentials as an OAuth password
 * grant and parses the access and refresh tokens. It then calls the current-user endpoint for the
 * company id, user id, authorities and role ids, and for users with VIEW_EM_EVENT it checks fleet
 * membership. Only a non-zero fleet id leads to the results being written to SessionInfo and the
 * next screen opening. Error responses are reported with a MessageFragment posted to the UI
 * thread.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.NoConnectionFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MainActivity, so setContentView wraps the login layout in the navigation drawer and
 * setLoadingVisibility drives the shared spinner. onCreate hides the login, collaborator, engine,
 * event and logout drawer entries on this screen.
 */
public class LoginActivity extends MainActivity implements OnDialogFragmentClosedListener {

    Context context;

    /**
     * Both are read from string resources in onCreate. Every request URL in AsyncLogin is built
     * from BASE_URL, and OAUTH_TOKEN becomes the Basic header of the token request.
     */
    String BASE_URL;
    String OAUTH_TOKEN;

    /**
     * Copied from the text boxes on each submit click, before the task starts. The task reads them
     * off the UI thread to build the form body, and userName is also saved as the session email.
     */
    String userName = "";
    String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        BASE_URL = getResources().getString(R.string.base_url);
        OAUTH_TOKEN = getResources().getString(R.string.oauth_token);

        // Kept so the anonymous click listener can hand the activity to
        // NetworkUtils.haveConnection.
        context = this;

        EditText email = (EditText)findViewById(R.id.textboxEmail);
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard as soon as the field loses focus, using the field's own
                // window token.
                if(!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        EditText passwordBox = (EditText)findViewById(R.id.textboxPassword);
        passwordBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same keyboard handling as the email box.
                if(!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // The navigation view lives in the drawer layout that MainActivity.setContentView wrapped
        // around this screen, so this lookup only works after the setContentView call above.
        Menu menu = ((NavigationView)findViewById(R.id.navigationView)).getMenu();

        menu.findItem(R.id.buttonLoginSignup).setVisible(false);
        menu.findItem(R.id.buttonCollaboratorList).setVisible(false);
        menu.findItem(R.id.buttonEngineList).setVisible(false);
        menu.findItem(R.id.buttonEventList).setVisible(false);
        menu.findItem(R.id.buttonLogout).setVisible(false);

        setUpActionBar();

        ((TextView)findViewById(R.id.buttonForgot)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ForgotActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(intent);
            }
        });

        ((TextView)findViewById(R.id.buttonSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText validateUserName = (EditText)findViewById(R.id.textboxEmail);
                // The email is trimmed but the password is taken verbatim, so leading or trailing
                // spaces in a password are sent to the server.
                userName = validateUserName.getText().toString().trim();

                EditText validatePassword = (EditText)findViewById(R.id.textboxPassword);
                password = validatePassword.getText().toString();

                // Connectivity is only checked up front. A connection that drops during the
                // request shows up as an IOException inside the task.
                if(NetworkUtils.haveConnection(context)) {
                    // A new task is created per click because an AsyncTask instance can be
                    // executed only once.
                    new AsyncLogin().execute(BASE_URL + "/oauth/token");
                } else {
                    NoConnectionFragment fragment = NoConnectionFragment.newInstance(0);
                    // commitNowAllowingStateLoss adds the dialog synchronously, even if the
                    // activity's state has already been saved.
                    getSupportFragmentManager().beginTransaction().add(fragment, "fragment_no_connection").commitNowAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Replaces the default action bar content with the shared activity_toolbar layout, showing
     * only the back arrow and a "Log In" title. The back arrow starts SplashActivity instead of
     * finishing this activity.
     */
    public void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View customNav = LayoutInflater.from(LoginActivity.this).inflate(R.layout.activity_toolbar, null);

        ImageView back = (ImageView)customNav.findViewById(R.id.buttonBack);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        View home = customNav.findViewById(R.id.buttonMenu);
        home.setVisibility(View.GONE);

        TextView titleLabel = (TextView)customNav.findViewById(R.id.label1);
        titleLabel.setText("Log In");

        View dividerView = customNav.findViewById(R.id.labelDivider);
        dividerView.setVisibility(View.GONE);
        View companyLabel = customNav.findViewById(R.id.label2);
        companyLabel.setVisibility(View.GONE);

        View info = customNav.findViewById(R.id.buttonInfo);
        // INVISIBLE rather than GONE keeps the info button's space in the toolbar layout.
        info.setVisibility(View.INVISIBLE);

        View refresh = customNav.findViewById(R.id.buttonRefresh);
        refresh.setVisibility(View.GONE);

        actionBar.setCustomView(customNav);
        actionBar.setDisplayShowCustomEnabled(true);

        // The Toolbar is the custom view's parent only after setCustomView has run. Zeroing its
        // content insets lets the custom layout reach both edges.
        Toolbar parent = (Toolbar)customNav.getParent();
        parent.setContentInsetsAbsolute(0,0);
    }

    /**
     * Required by OnDialogFragmentClosedListener. Closing a dialog on this screen triggers
     * nothing.
     */
    @Override
    public void onDialogFragmentClosed(int code) {

    }

    /**
     * Keeps the values parsed from the token and user responses as fields, so getToken, getFleetId
     * and makeRequest can share them. doInBackground then writes them to preferences in one batch.
     * The String result is the access token, but onPostExecute ignores it and only hides the
     * spinner.
     */
    private class AsyncLogin extends AsyncTask<String, Void, String> {

        /**
         * Filled by getFleetId from the current-user response. They are only saved when getFleetId
         * returns a non-zero fleet id, which happens only after all three have been set.
         */
        private int userId;
        private String authAuthorities;
        private int maxUserAuthRoleId;

        private String tokenRefresh = "";
        private String token = "";

        /**
         * An absolute expiry time in epoch milliseconds, not a duration. getToken adds expires_in
         * seconds to the current time, so expires_in 3600 gives now plus 3 600 000 ms.
         */
        private long expiresIn = 0;

        /**
         * Replaced by getFleetId's return value. 0 means the login must not proceed.
         */
        private int fleetId = -1;

        /**
         * Runs on the UI thread before doInBackground, so the spinner is showing while the
         * requests run.
         */
        protected void onPreExecute() {
            setLoadingVisibility(true);
        }

        @Override
        public String doInBackground(String... urls) {
            try {
                // getConnection has already written the form body, so getResponseCode sends the
                // request and blocks until the status arrives.
                HttpURLConnection connection = getConnection(new URL(urls[0]));
                int code = connection.getResponseCode();

                if(code == 200) {
                    // getToken also sets tokenRefresh and expiresIn. token must be set before
                    // getFleetId runs, because getFleetId sends it as the Bearer header.
                    token = getToken(connection);

                    fleetId = getFleetId();

                    // 0 is getFleetId's signal that the login cannot proceed, so nothing is saved
                    // and no screen is opened.
                    if(fleetId != 0) {
                        // This is the same SessionInfo file that MainActivity's logout clears.
                        // maxUserAuthRoleId is stored under the key maxAuthRoleId.
                        SharedPreferences info = getSharedPreferences("SessionInfo", MODE_PRIVATE);
                        SharedPreferences.Editor editor = info.edit();

                        editor.putString("token", token);
                        editor.putString("tokenRefresh", tokenRefresh);
                        editor.putInt("userId", userId);
                        editor.putString("authAuthorities", authAuthorities);
                        editor.putInt("fleetId", fleetId);
                        editor.putInt("maxAuthRoleId", maxUserAuthRoleId);
                        editor.putString("email", userName);
                        editor.putLong("expiresIn", expiresIn);
                        editor.apply();

                        SharedPreferences td = getSharedPreferences("TutorialDialogs", MODE_PRIVATE);
                        // The tutorial starts only when TutorialDialogs holds firstLogin as true.
                        // A missing key defaults to false and leads to the engine list.
                        if(td.getBoolean("firstLogin", false) == true) {
                            Intent intent = new Intent(getBaseContext(), TutorialSplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getBaseContext(), EngineListActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    }
                } else if(code == 401 | code == 400) {
                    showDialogInMainThread("Username or password not found", 0);
                } else if(code == 403) {
                    showDialogInMainThread(getResources().getString(R.string.error_403), 0);
                } else if(code == 503) {
                    showDialogInMainThread(getResources().getString(R.string.error_503), 0);
                } else {
                    showDialogInMainThread(getResources().getString(R.string.error_other), 0);
                }
            } catch (MalformedURLException e) {
                // Only logged. No dialog is shown for a malformed base URL.
                Log.e("Malformed URL Exception", e.getMessage());
            } catch (IOException e) {
                Log.e("I/O Exception", e.getMessage());
                showDialogInMainThread(getResources().getString(R.string.error_other), 0);
            }
            // The token field stays empty unless getToken read access_token.
            return token;
        }

        @Override
        protected void onPostExecute(String param) {
            // Runs on the UI thread after every outcome of doInBackground, so the spinner is
            // hidden after errors too. setLoadingVisibility delays the actual hide.
            setLoadingVisibility(false);
        }

        /**
         * Reads the whole body into one string, joining lines with no separator, then sets token,
         * tokenRefresh and expiresIn from the JSON. On an I/O or JSON error it only logs and
         * returns the current token value, which is still empty if access_token was never read.
         */
        private String getToken(HttpURLConnection connection) {
            try {
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder appBuffer = new StringBuilder();
                String appLine = null;

                while((appLine = reader.readLine()) != null) {
                    appBuffer.append(appLine);
                }

                // getString and getInt throw JSONException when a key is missing, which skips
                // every assignment after it.
                JSONObject topLevel = new JSONObject(appBuffer.toString());
                token = topLevel.getString("access_token");
                tokenRefresh = topLevel.getString("refresh_token");

                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.SECOND, topLevel.getInt("expires_in"));
                expiresIn = cal.getTimeInMillis();

                in.close();
            } catch (IOException e) {
                Log.e("I/O Exception", e.getMessage());
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }

            return token;
        }

        /**
         * Fetches the current user with the bearer token and returns its companyId as the fleet
         * id, or 0 whenever the login must stop. As side effects it sets userId, authAuthorities
         * and maxUserAuthRoleId, and shows a dialog for most refusals. For a user without
         * VIEW_EM_EVENT it also clears SessionInfo.
         */
        private int getFleetId() {
            JSONObject topLevel = new JSONObject();

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + "/api/users?currentUser=true").openConnection();
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestMethod("GET");
                int code = connection.getResponseCode();

                if(code == 200) {
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder appBuffer = new StringBuilder();
                    String appLine = null;

                    while((appLine = reader.readLine()) != null) {
                        appBuffer.append(appLine);
                    }
                    reader.close();
                    connection.disconnect();

                    topLevel = new JSONObject(appBuffer.toString());
                    JSONArray details = topLevel.getJSONArray("details");
                    // Only the first element of details is read. An empty array throws
                    // JSONException, which is reported as a generic error.
                    JSONObject myObject = details.getJSONObject(0);

                    // This local shadows the task's fleetId field. doInBackground sets that field
                    // from this method's return value.
                    int fleetId = myObject.getInt("companyId");
                    userId = myObject.getInt("id");

                    JSONArray authAuthorities = myObject.getJSONArray("authAuthorities");

                    // Joined with a trailing comma, so ["A","VIEW_EM_EVENT"] becomes
                    // "A,VIEW_EM_EVENT,", and an empty array gives an empty string. The contains
                    // check below is a substring test on this string.
                    this.authAuthorities = "";
                    if(authAuthorities.length() != 0) {
                        StringBuilder temp = new StringBuilder();
                        for(int i = 0; i < authAuthorities.length(); i++) {
                            temp.append(authAuthorities.getString(i));
                            temp.append(",");
                        }
                        this.authAuthorities = temp.toString();
                    }

                    JSONArray authRoleIdsJA = myObject.getJSONArray("authRoleIds");
                    ArrayList<Integer> authRoleIds = new ArrayList<>();
                    // For example, role ids [2, 6, 8] keep [6, 8], and 8 is stored as the maximum.
                    for(int i = 0; i < authRoleIdsJA.length(); i++) {
                        int id = authRoleIdsJA.getInt(i);

                        switch(id) {
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                authRoleIds.add(authRoleIdsJA.getInt(i));
                                break;
                        }
                    }
                    // Only role ids 5 to 8 reach the list. Collections.max throws
                    // NoSuchElementException when the list is empty, so a user with none of those
                    // roles gets 0, the value readers of maxAuthRoleId default to.
                    maxUserAuthRoleId = authRoleIds.isEmpty() ? 0 : Collections.max(authRoleIds);

                    //If the user has the VIEW_EM_EVENT authority
                    if(this.authAuthorities.contains("VIEW_EM_EVENT")) {
                        //Check if they are in a fleet
                        JSONObject object = makeRequest(BASE_URL + "/api/fleets/collaborators/hascollaborators");

                        //makeRequest has already shown an error message
                        if(object == null) {
                            return 0;
                        }

                        // getString throws JSONException if message is absent, and the outer catch
                        // reports it as a generic error.
                        String message = object.getString("message");

                        // An empty message lets the login through with the company id. Every
                        // non-empty message returns 0 after a dialog, and four known messages each
                        // get their own text.
                        if(!message.isEmpty() && !message.equals("")) {
                            if(message.equals("invited to fleet")) {
                                showDialogInMainThread("You have been invited to a fleet.  Please visit www.vendor.example and enter Engine Manager to accept.", 0);
                                return 0;
                            } else if(message.equals("request to join fleet exists")) {
                                showDialogInMainThread("You have a pending request to join a fleet.  You cannot enter until it is accepted.", 0);
                                return 0;
                            } else if(message.equals("request to join fleet")) {
                                showDialogInMainThread("You are not in a fleet.  Please visit www.vendor.example to make a request to join one.", 0);
                                return 0;
                            } else if(message.equals("create fleet")) {
                                showDialogInMainThread("You are not in a fleet, and your company does not have one.", 0);
                                return 0;
                            } else {
                                showDialogInMainThread(getResources().getString(R.string.error_other), 0);
                                return 0;
                            }
                        }

                        return fleetId;
                    } else {
                        // Without VIEW_EM_EVENT the login is refused and SessionInfo is emptied,
                        // dropping any session stored earlier.
                        showDialogInMainThread(getResources().getString(R.string.error_auth_view), 0);

                        SharedPreferences session = getSharedPreferences("SessionInfo", MODE_PRIVATE);
                        SharedPreferences.Editor editor = session.edit();
                        editor.clear();
                        editor.apply();
                        editor.commit();

                        return 0;
                    }
                } else {
                    if(code == 401) {
                        showDialogInMainThread(getResources().getString(R.string.error_401), 0);
                    } else if(code == 403) {
                        showDialogInMainThread(getResources().getString(R.string.error_403), 0);
                    } else if(code == 503) {
                        showDialogInMainThread(getResources().getString(R.string.error_503), 0);
                    } else {
                        showDialogInMainThread(getResources().getString(R.string.error_other), 0);
                    }
                }
            } catch (MalformedURLException e) {
                Log.e("Malformed URL Exception", e.getMessage());
            } catch (IOException e) {
                Log.e("I/O Exception", e.getMessage());
                showDialogInMainThread(getResources().getString(R.string.error_other), 0);
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
                showDialogInMainThread(getResources().getString(R.string.error_other), 0);
            }

            // Reached after a non-200 status or a caught exception. 0 stops the login in
            // doInBackground.
            return 0;
        }

        /**
         * Opens a POST with Basic authorization from OAUTH_TOKEN and writes the URL-encoded
         * password-grant form body. The exchange completes only when the caller reads the
         * response. On an I/O error it logs and returns the connection as far as it got, or null
         * if opening it failed.
         */
        private HttpURLConnection getConnection(URL url) {
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("Authorization", "Basic " + OAUTH_TOKEN);
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                // URLEncoder escapes reserved characters, so a password such as a&b=c is sent as
                // a%26b%3Dc instead of splitting into extra form fields.
                String urlParameters = "grant_type=password&username=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(urlParameters);
                writer.flush();
                writer.close();
                os.close();
            } catch (IOException e) {
                Log.e("I/O Exception", e.getMessage());
            }

            return connection;
        }

        /**
         * Lets the background methods show a MessageFragment. The fragment transaction is posted
         * with runOnUiThread because it must run on the main thread.
         */
        private void showDialogInMainThread(final String message, final int code) {
            runOnUiThread(new Runnable() {
                public void run() {
                    MessageFragment fragment = MessageFragment.newInstance(message, code);
                    getSupportFragmentManager().beginTransaction().add(fragment, "fragment_message").commitNowAllowingStateLoss();
                }
            });
        }

        /**
         * Sends an authenticated GET and parses the body as a JSON object. It does not read the
         * status code, so an error status surfaces as an IOException from getInputStream. If
         * reading or parsing fails, it posts a generic error dialog and returns null.
         */
        private JSONObject makeRequest(String s) {
            HttpURLConnection connection = null;
            JSONObject topLevel = null;

            try {
                connection = (HttpURLConnection)new URL(s).openConnection();
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestMethod("GET");

                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder appBuffer = new StringBuilder();
                String appLine = null;

                while((appLine = reader.readLine()) != null) {
                    appBuffer.append(appLine);
                }
                reader.close();
                connection.disconnect();

                topLevel = new JSONObject(appBuffer.toString());
            } catch (IOException e) {
                Log.e("I/O Exception", e.getMessage());
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }

            if(topLevel == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageFragment fragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 0);
                        getSupportFragmentManager().beginTransaction().add(fragment, "fragment_message").commitNowAllowingStateLoss();
                    }
                });
            }

            return topLevel;
        }
    }
}
