package com.elrimex.enginemanager.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.fragments.HelpSupportFragment;

/**
 * Base for the tutorial screens. It wraps each screen's layout in the tutorial navigation drawer
 * and routes drawer selections to tutorial or regular screens.
 */
public class TutorialMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The same package name is used to launch the app and to build the store link.
     */
    String CALC_APP_PACKAGE = "com.elrimex.cyclevaluecalculator";
    String ELRIMEX_URL = "https://www.company.example";
    FrameLayout activityContainer;
    DrawerLayout layout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wraps the given layout inside the tutorial navigation drawer layout and sets it as the
     * activity's content view.
     * @param layoutResID The layout id of the new main content view
     */
    @Override
    public void setContentView(final int layoutResID) {
        // The drawer layout is inflated with a null root because it becomes the top-level content
        // view. The subclass layout is placed inside contentFrame.
        layout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_tutorial_main, null);
        activityContainer = (FrameLayout) layout.findViewById(R.id.contentFrame);

        // With attachToRoot true, the screen layout is added directly as a child of contentFrame.
        getLayoutInflater().inflate(layoutResID, activityContainer, true);
        super.setContentView(layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.tutorialNavigationView);
        // A null tint list shows the drawer icons in their own colours. Subclasses rely on this
        // when they swap in a highlighted icon.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Closes the navigation drawer if it was opened, and falls back to the default
     * back button behaviour otherwise
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayoutTutorial);
        // Back closes an open drawer first. Only when the drawer is closed does Back leave the
        // screen.
        if(drawerLayout.isDrawerOpen((Gravity.START))){
            drawerLayout.closeDrawer(Gravity.START);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * This will instantiate all elements in the menu/action bar if present. This adds items
     * to the action bar if it is present.
     *
     * @param menu menu object with all elements in the menu/action bar
     * @return true to allow visualization
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Responds to clicking a menu item by passing it on to the default handling
     * @param item the selected menu item
     * @return the result of the default handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Responds to the navigation drawer's menu item selection, and starts a new intent with the
     * appropriate activity based on the passed-in item ID
     * @param item The item selected from the navigation drawer's menu
     * @return always true
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        Intent intent;

        if (id == R.id.buttonEngineList) {
            intent = new Intent(this, TutorialEngineListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        else if (id == R.id.buttonCollaboratorList) {
            intent = new Intent(this, TutorialCollabListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        else if (id == R.id.buttonEventList) {
            intent = new Intent(this, TutorialEventListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        else if (id == R.id.buttonNotifications) {
            intent = new Intent(this, NotificationsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        else if (id == R.id.buttonExitTutorial) {
            final SharedPreferences.Editor editor = getSharedPreferences("TutorialDialogs",MODE_PRIVATE).edit();
            // Exiting the tutorial writes firstLogin=false into the same TutorialDialogs file that
            // holds the per-screen message flags.
            editor.putBoolean("firstLogin",false);
            editor.apply();

            intent = new Intent(this, EngineListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        else if (id == R.id.buttonLogout) {
            SharedPreferences.Editor editor = getSharedPreferences("SessionInfo",MODE_PRIVATE).edit();
            editor.clear();
            // commit writes the cleared session synchronously, before the splash screen starts.
            editor.commit();

            intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else if (id == R.id.buttonAbout) {
            final HelpSupportFragment helpFragment = HelpSupportFragment.newInstance();
            getSupportFragmentManager().beginTransaction().
                    add(helpFragment, "fragment_help_support").commitNowAllowingStateLoss();
        } else if (id == R.id.buttonElrimex) {
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(ELRIMEX_URL));
            startActivity(browserIntent);
        } else if (id == R.id.buttonCalculator) {
            final Intent launchIntent = getPackageManager()
                                            .getLaunchIntentForPackage(CALC_APP_PACKAGE);
            // getLaunchIntentForPackage returns null when the calculator app is not installed. In
            // that case, the store page for the same package is opened instead.
            if (launchIntent != null) {
                startActivity(launchIntent);
            }
            else {
                final Intent installIntent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK opens the store listing in its own task.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setData(Uri.parse("market://details?id=" + CALC_APP_PACKAGE));
                startActivity(installIntent);
            }
        }

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayoutTutorial);
        // The drawer closes after every selection, including those that start another screen.
        drawerLayout.closeDrawer(Gravity.START);
        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }
}
