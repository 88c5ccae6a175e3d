/*
 * Shows the entry screen and sets up its session state. When the installed version name differs
 * from the one stored under "Version", it wipes the "SessionInfo" preferences and records the new
 * version. With a network connection and a stored token, it passes the expiry check to AuthUtils.
 * The activity implements OnTokenRefreshResponseListener, so onTokenChecked opens the engine list
 * once the token is reported active. Without a connection it shows a no-connection dialog instead.
 * The session-dependent drawer entries are hidden, and the screen's own signup, login and external
 * link buttons are wired.
 */
package com.elrimex.enginemanager.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.fragments.NoConnectionFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.interfaces.OnTokenRefreshResponseListener;
import com.elrimex.enginemanager.utils.AuthUtils;
import com.elrimex.enginemanager.utils.NetworkUtils;

public class SplashActivity extends MainActivity implements OnTokenRefreshResponseListener, OnDialogFragmentClosedListener{

    ImageView loading;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Inflate view
        setContentView(R.layout.activity_splash);


        //Get loading icon.
        loading = (ImageView) findViewById(R.id.loading);
        // The loading icon is kept in the layout but starts hidden, so it takes space without
        // showing until something makes it visible.
        findViewById(R.id.loading).setVisibility(View.INVISIBLE);

        // "SessionInfo" holds the stored token read below, so clearing it in the version check
        // logs the user out.
        final SharedPreferences settings = this.getSharedPreferences("SessionInfo", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();


        // Remove the session info if the app has just been updated
        // Get the current version
        final SharedPreferences version = this.getSharedPreferences("Version", MODE_PRIVATE);
        SharedPreferences.Editor versionEditor = version.edit();
        try{

            // When no version has ever been stored, the default is returned, so the comparison
            // below treats a first run like an update.
            String oldVersion = version.getString("version", "");
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String currentVersion = pInfo.versionName;


            if (!(oldVersion.equals(currentVersion)) | (oldVersion == "")){
                // Clearing the whole session file, rather than only the token, drops every stored
                // session value after an update.
                editor.clear();
                editor.apply();
                editor.commit();
                // Store the current version
                versionEditor.putString("version", currentVersion);
                versionEditor.apply();
                versionEditor.commit();
            }
        }catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, neither the session nor the stored version is touched,
            // and startup goes on with the existing session.
            Log.e("Name Not Found", e.getMessage());
        }


        //If there is internet, check token. If not, show message.
        if (NetworkUtils.haveConnection(this)) {

            //If the user is logged in, see if the token is expired.
            String token = settings.getString("token", "");
            boolean loggedIn = (token != "");
            if (loggedIn) {
                // The content view is passed in with the activity. The outcome is expected through
                // onTokenChecked; when no token is stored, no check runs and the user stays here.
                AuthUtils.checkTokenForExpiration(this, findViewById(android.R.id.content));
            }
        }else{
            NoConnectionFragment frag = NoConnectionFragment.newInstance(0);
            FragmentManager fm = getSupportFragmentManager();
            // commitNowAllowingStateLoss adds the dialog at once, even if the activity state has
            // already been saved.
            fm.beginTransaction().add(frag, "fragment_no_connection").commitNowAllowingStateLoss();
        }

        //Set up the drawer.
        Menu drawerMenu = ((NavigationView)this.findViewById(R.id.navigationView)).getMenu();
        // The splash screen offers its own signup and login buttons, so these drawer entries are
        // hidden here.
        drawerMenu.findItem(R.id.buttonLoginSignup).setVisible(false);
        drawerMenu.findItem(R.id.buttonCollaboratorList).setVisible(false);
        drawerMenu.findItem(R.id.buttonEngineList).setVisible(false);
        drawerMenu.findItem(R.id.buttonEventList).setVisible(false);
        drawerMenu.findItem(R.id.buttonLogout).setVisible(false);


        // The no-animation flag makes the switch to the signup flow appear instant.
        findViewById(R.id.buttonSignup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), Signup1Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });


        findViewById(R.id.buttonElrimex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the inherited URL constant in whatever app handles ACTION_VIEW, usually a
                // browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ELRIMEX_URL));
                startActivity(browserIntent);
            }
        });


    }

    /**
     * Only an active token leads anywhere. When tokenActive is false, the user stays on the splash
     * screen to log in again.
     */
    public void onTokenChecked(boolean tokenActive){
        //If it is, go to the engine list activity.
        if (tokenActive){
            Intent intent = new Intent(getBaseContext(), EngineListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * The no-connection dialog is created with request 0, and no request code gets a reaction
     * here.
     */
    @Override
    public void onDialogFragmentClosed(int request) {

    }

}
