/*
 * Base activity for screens with the navigation drawer. Its setContentView override inflates the
 * drawer layout, puts the subclass layout inside the content frame and registers itself as the
 * navigation listener, so subclasses get the drawer just by calling setContentView. Drawer items
 * open other activities, clear SessionInfo on logout, show the help dialog, or open the calculator
 * app or its store page. setLoadingVisibility gives subclasses one spinner from the shared layout.
 */
package com.elrimex.enginemanager.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.fragments.HelpSupportFragment;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout layout;
    FrameLayout activityContainer;
    /**
     * Created along with the activity on the UI thread, so its delayed hide runs there.
     * setLoadingVisibility uses it to cancel pending hides.
     */
    Handler loadingHandler = new Handler();

    /**
     * Used both to find the calculator's launch intent and to build its store link when no launch
     * intent is found.
     */
    String CALC_APP_PACKAGE = "com.elrimex.cyclevaluecalculator";
    String ELRIMEX_URL = "https://www.vendor.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent so the subclass layout can be added into its content frame
        // before the whole tree becomes the content view.
        layout = (DrawerLayout)getLayoutInflater().inflate(R.layout.activity_main, null);
        activityContainer = (FrameLayout)layout.findViewById(R.id.contentFrame);
        getLayoutInflater().inflate(layoutResID, activityContainer, true);
        super.setContentView(layout);

        // findViewById works here only because super.setContentView has just installed the layout.
        // A null tint list keeps the menu icons in their own colours.
        NavigationView navigationView = (NavigationView)findViewById(R.id.navigationView);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // Back first closes an open drawer. Only when the drawer is closed does it fall through to
        // the default behaviour.
        if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each activity is started without a transition animation. The drawer is closed after any
     * item, including unknown ids, and returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.buttonLoginSignup) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else if(id == R.id.buttonEngineList) {
            Intent intent = new Intent(this, EngineListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else if(id == R.id.buttonCollaboratorList) {
            Intent intent = new Intent(this, CollabListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else if(id == R.id.buttonEventList) {
            Intent intent = new Intent(this, EventListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else if(id == R.id.buttonNotifications) {
            Intent intent = new Intent(this, NotificationsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else if(id == R.id.buttonLogout) {
            SharedPreferences info = getSharedPreferences("SessionInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = info.edit();
            editor.clear();
            // commit writes synchronously, so the session is already empty when SplashActivity
            // starts.
            editor.commit();

            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else if(id == R.id.buttonAbout) {
            HelpSupportFragment fragment = HelpSupportFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(fragment, "fragment_help_support").commitNowAllowingStateLoss();
        } else if(id == R.id.buttonElrimex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ELRIMEX_URL)));
        } else if(id == R.id.buttonCalculator) {
            PackageManager manager = getPackageManager();
            // getLaunchIntentForPackage returns null when no launchable activity exists for the
            // package, and in that case the store page is opened instead.
            Intent calcIntent = manager.getLaunchIntentForPackage(CALC_APP_PACKAGE);

            if(calcIntent != null) {
                startActivity(calcIntent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=" + CALC_APP_PACKAGE));
                startActivity(intent);
            }
        } else if(id == R.id.buttonBeginTutorial) {
            Intent intent = new Intent(this, TutorialSplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Callable from any thread, because the view changes are posted to the UI thread. Showing is
     * immediate and cancels a pending hide. Hiding waits 500 ms so a quick request does not just
     * flicker the spinner.
     */
    public void setLoadingVisibility(final boolean visible) {
        // The view is looked up on the calling thread but only changed inside the posted runnable.
        final ImageView loading = (ImageView) findViewById(R.id.loading);
        runOnUiThread(new Runnable() {
            public void run() {
                // Moves the spinner to the top of its parent's child order so it draws over its
                // siblings.
                loading.bringToFront();

                //If we're trying to display the loading spinner...
                if(visible) {
                    // Passing null drops every pending delayed hide, so a show that arrives within
                    // 500 ms of a hide keeps the spinner visible.
                    loadingHandler.removeCallbacksAndMessages(null);
                    loading.setVisibility(View.VISIBLE);
                } else {
                    //Hide the loading spinner after a short delay
                    loadingHandler.postDelayed(new Runnable() {
                        public void run() {
                            loading.setVisibility(View.INVISIBLE);
                        }
                    }, 500);
                }
            }
        });
    }
}
