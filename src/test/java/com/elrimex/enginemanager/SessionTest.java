/*
 * Drives the splash, login, sign-up, forgot-password and drawer screens under Robolectric against
 * the Backend that ScreenTest starts for each test. It checks both which screens get started and
 * what is left in the SessionInfo and Version preferences. Most tests log in first through
 * ScreenTest.logIn, then change the stored session (expiry, refresh token, version) and reopen a
 * screen to see how it reacts. started() drains the whole record of started screens while it
 * waits, so each later check only sees screens started after the previous one.
 */
package com.elrimex.enginemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.activities.CollabListActivity;
import com.elrimex.enginemanager.activities.EngineListActivity;
import com.elrimex.enginemanager.activities.EventListActivity;
import com.elrimex.enginemanager.activities.ForgotActivity;
import com.elrimex.enginemanager.activities.LoginActivity;
import com.elrimex.enginemanager.activities.NotificationsActivity;
import com.elrimex.enginemanager.activities.Signup1Activity;
import com.elrimex.enginemanager.activities.Signup2Activity;
import com.elrimex.enginemanager.activities.SplashActivity;
import com.elrimex.enginemanager.activities.TutorialSplashActivity;

import org.json.JSONArray;
import org.junit.Test;

public class SessionTest extends ScreenTest {

    /**
     * With no session stored, the signed-in entries and the login/signup entry are hidden. Of the
     * drawer entries checked, notifications is the one expected visible.
     */
    @Test
    public void splashWithoutSessionOffersLogInSignUpAndWebsite() {
        SplashActivity splash = open(SplashActivity.class);

        assertEquals("Log In", text(splash.findViewById(R.id.buttonLogin)));
        assertEquals("Sign Up", text(splash.findViewById(R.id.buttonSignup)));
        Menu drawer = ((NavigationView) splash.findViewById(R.id.navigationView)).getMenu();
        for (int id : new int[] {R.id.buttonEngineList, R.id.buttonEventList, R.id.buttonCollaboratorList, R.id.buttonLogout, R.id.buttonLoginSignup}) {
            assertFalse(drawer.findItem(id).isVisible());
        }
        assertTrue(drawer.findItem(R.id.buttonNotifications).isVisible());

        splash.findViewById(R.id.buttonElrimex).performClick();
        // The website button's ACTION_VIEW intent is read straight off the activity's shadow,
        // because it is started at once. The login button is checked through started(), which
        // waits on the main looper.
        assertEquals(Intent.ACTION_VIEW, shadowOf(splash).getNextStartedActivity().getAction());
        splash.findViewById(R.id.buttonLogin).performClick();
        started(LoginActivity.class);
    }

    @Test
    public void signUpStepsAndTheirBackButtons() {
        open(SplashActivity.class).findViewById(R.id.buttonSignup).performClick();
        Signup1Activity signup1 = follow(Signup1Activity.class);
        signup1.findViewById(R.id.buttonNext).performClick();
        Signup2Activity signup2 = follow(Signup2Activity.class);

        // Back buttons live in the action bar's custom view, not the activity layout. Each press
        // must leave its own step finishing; signup1 is still held by the test, so its button can
        // be pressed after signup2 finishes.
        signup2.getSupportActionBar().getCustomView().findViewById(R.id.buttonBack).performClick();
        assertTrue(signup2.isFinishing());
        signup1.getSupportActionBar().getCustomView().findViewById(R.id.buttonBack).performClick();
        assertTrue(signup1.isFinishing());
    }

    @Test
    public void splashRefreshesAnExpiredSessionAndOpensTheEngineList() {
        // This first splash run stores the app version, as the version test below shows, so the
        // second run does not take the changed-version path that wipes the session.
        open(SplashActivity.class);
        logIn("dana.whitfield@northwind.example", "dana123");
        String oldToken = prefs("SessionInfo").getString("token", "");
        // expiresIn 0 lies before any current time in milliseconds, so the stored session counts
        // as expired. commit() writes synchronously, so the next screen reads the new value.
        prefs("SessionInfo").edit().putLong("expiresIn", 0).commit();

        open(SplashActivity.class);

        started(EngineListActivity.class);
        // A different token shows that the splash refreshed the session before it started the
        // engine list.
        assertNotEquals(oldToken, prefs("SessionInfo").getString("token", ""));
    }

    @Test
    public void splashWithoutNetworkShowsTheNoConnectionDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, the connectivity shadow reports no connection when the
        // splash checks for one.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashActivity splash = open(SplashActivity.class);

        dialog(splash, "fragment_no_connection");
    }

    @Test
    public void aChangedVersionClearsTheStoredSession() {
        open(SplashActivity.class);
        logIn("dana.whitfield@northwind.example", "dana123");
        // Storing 0.9 as the last-seen version makes the next splash run see a version change. It
        // must then empty the token and record the current version, 1.0.
        prefs("Version").edit().putString("version", "0.9").commit();
        // Drops any screen starts queued since logIn, so they cannot be taken for starts from the
        // next splash run.
        forgetStarted();

        open(SplashActivity.class);

        assertEquals("", prefs("SessionInfo").getString("token", ""));
        assertEquals("1.0", prefs("Version").getString("version", ""));
    }

    @Test
    public void logInStoresTheSessionAndOpensTheEngineList() {
        logIn("dana.whitfield@northwind.example", "dana123");

        // These ids and the role come from the Backend's data for this account.
        assertEquals(10, prefs("SessionInfo").getInt("fleetId", 0));
        assertEquals(1, prefs("SessionInfo").getInt("userId", 0));
        assertEquals(8, prefs("SessionInfo").getInt("maxAuthRoleId", 0));
        assertEquals("dana.whitfield@northwind.example", prefs("SessionInfo").getString("email", ""));
        assertTrue(prefs("SessionInfo").getString("authAuthorities", "").contains("EDIT_EM_EVENT"));
        // 3000 * 1000 ms is 50 minutes, so expiresIn must be an absolute time in milliseconds at
        // least 50 minutes ahead, not a relative count of seconds.
        assertTrue(prefs("SessionInfo").getLong("expiresIn", 0) > System.currentTimeMillis() + 3000 * 1000L);
    }

    @Test
    public void logInWithoutAFleetRoleStoresRoleZero() throws Exception {
        // backend.data is the JSON the Backend answers from, so editing a user's authRoleIds here
        // changes what the next login returns.
        backend.data.getJSONArray("users").getJSONObject(2).put("authRoleIds", new JSONArray().put(3));

        logIn("priya.raman@northwind.example", "priya123");

        // The -1 default makes the check fail if the key was never written, telling that apart
        // from a stored 0.
        assertEquals(0, prefs("SessionInfo").getInt("maxAuthRoleId", -1));
    }

    @Test
    public void logInRefusals() {
        assertEquals("Username or password not found", refusal("dana.whitfield@northwind.example", "wrong"));
        // Each account hits a different refusal. Messages that go on with further text are matched
        // by prefix, and one must equal the app's own string resource.
        assertEquals(context().getString(R.string.error_auth_view), refusal("tomas.lindqvist@northwind.example", "tomas123"));
        assertTrue(refusal("sofia.marchetti@cedarleasing.example", "sofia123").startsWith("You have been invited to a fleet."));
        assertTrue(refusal("liam.oconnor@cedarleasing.example", "liam123").startsWith("You have a pending request to join a fleet."));
        assertTrue(refusal("ana.costa@cedarleasing.example", "ana123").startsWith("You are not in a fleet.  Please visit"));
        assertEquals("You are not in a fleet, and your company does not have one.", refusal("yuki.tanaka@orchidair.example", "yuki123"));
    }

    /**
     * Opens a fresh login screen for each attempt and returns the text of its message dialog.
     * message() waits for that dialog, so the request has finished before the check that no token
     * was stored.
     */
    private String refusal(String email, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.textboxEmail, email);
        type(login, R.id.textboxPassword, password);
        login.findViewById(R.id.buttonSubmit).performClick();
        String message = message(login);
        assertEquals("", prefs("SessionInfo").getString("token", ""));
        return message;
    }

    @Test
    public void forgotPasswordAndBack() {
        open(LoginActivity.class).findViewById(R.id.buttonForgot).performClick();
        ForgotActivity forgot = follow(ForgotActivity.class);

        forgot.getSupportActionBar().getCustomView().findViewById(R.id.buttonBack).performClick();
        // Unlike the sign-up steps, the forgot screen's back button starts the login screen rather
        // than only finishing.
        started(LoginActivity.class);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndStored() {
        logIn("dana.whitfield@northwind.example", "dana123");
        String oldToken = prefs("SessionInfo").getString("token", "");
        prefs("SessionInfo").edit().putLong("expiresIn", 0).commit();

        android.widget.ListView engines = open(EngineListActivity.class).findViewById(R.id.listEngine);

        // Six engines in the list is the sign that loading finished. Loading needs the refresh to
        // succeed first, so the new token, a fresh expiry and a refresh token are checked only
        // after that.
        waitUntil(() -> engines.getAdapter() != null && engines.getAdapter().getCount() == 6);
        assertNotEquals(oldToken, prefs("SessionInfo").getString("token", ""));
        assertTrue(prefs("SessionInfo").getLong("expiresIn", 0) > System.currentTimeMillis() + 3000 * 1000L);
        assertFalse(prefs("SessionInfo").getString("tokenRefresh", "").isEmpty());
    }

    @Test
    public void aRefusedRefreshClearsTheSessionAndOpensLogIn() {
        logIn("dana.whitfield@northwind.example", "dana123");
        // The test runs under the name of a refused refresh, with the refresh token set to
        // revoked. After the engine list opens, login must be started and fleetId must read its
        // default of 0 again, showing that the session was cleared.
        prefs("SessionInfo").edit().putLong("expiresIn", 0).putString("tokenRefresh", "revoked").commit();

        open(EngineListActivity.class);

        started(LoginActivity.class);
        assertEquals(0, prefs("SessionInfo").getInt("fleetId", 0));
    }

    @Test
    public void aRefreshReplyWithoutATokenOpensLogIn() throws Exception {
        logIn("dana.whitfield@northwind.example", "dana123");
        prefs("SessionInfo").edit().putLong("expiresIn", 0).commit();
        // serve() comes after logIn, which needs the Backend. It stops the Backend and answers
        // every request with an empty JSON object, so the refresh reply carries no token.
        serve("{}");
        open(EngineListActivity.class);
        started(LoginActivity.class);
    }

    @Test
    public void drawerEntries() {
        logIn("dana.whitfield@northwind.example", "dana123");
        NotificationsActivity screen = open(NotificationsActivity.class);
        Menu drawer = ((NavigationView) screen.findViewById(R.id.navigationView)).getMenu();

        // performIdentifierAction runs the drawer's handler for that entry as if it were tapped.
        // Each entry is then checked through the started screen or the dialog it opens.
        drawer.performIdentifierAction(R.id.buttonEngineList, 0);
        started(EngineListActivity.class);
        drawer.performIdentifierAction(R.id.buttonEventList, 0);
        started(EventListActivity.class);
        drawer.performIdentifierAction(R.id.buttonCollaboratorList, 0);
        started(CollabListActivity.class);
        drawer.performIdentifierAction(R.id.buttonNotifications, 0);
        started(NotificationsActivity.class);
        drawer.performIdentifierAction(R.id.buttonBeginTutorial, 0);
        started(TutorialSplashActivity.class);
        drawer.performIdentifierAction(R.id.buttonAbout, 0);
        dialog(screen, "fragment_help_support");

        drawer.performIdentifierAction(R.id.buttonElrimex, 0);
        assertEquals("https://www.vendor.example", shadowOf(screen).getNextStartedActivity().getDataString());
        // With no calculator app known to the package manager, the entry opens its store listing.
        drawer.performIdentifierAction(R.id.buttonCalculator, 0);
        assertEquals("market://details?id=com.elrimex.cyclevaluecalculator", shadowOf(screen).getNextStartedActivity().getDataString());
        // Registering an activity with a MAIN/LAUNCHER filter for the calculator package lets the
        // same entry launch that activity instead.
        ComponentName calculator = new ComponentName("com.elrimex.cyclevaluecalculator", "com.elrimex.cyclevaluecalculator.Main");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(calculator);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(calculator, launcher);
        drawer.performIdentifierAction(R.id.buttonCalculator, 0);
        assertEquals(calculator, shadowOf(screen).getNextStartedActivity().getComponent());

        // Logout must start the splash and empty the stored token.
        drawer.performIdentifierAction(R.id.buttonLogout, 0);
        started(SplashActivity.class);
        assertEquals("", prefs("SessionInfo").getString("token", ""));
    }
}
