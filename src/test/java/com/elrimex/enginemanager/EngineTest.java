/*
 * Robolectric tests of the engine screens: the engine list, the engine menu with its info dialog,
 * engine details with the edit toggle, the part list, and the budget maker with its quote request.
 * Most tests log in, go from the list through the menu to the screen under test with engineMenu
 * and entry, and wait for an adapter before reading rows. Server replies come from the test
 * backend's data. Some tests change that data, or override the reply with serve, before a screen
 * opens. Rotation cases build the screen through an ActivityController so that recreate keeps the
 * started intent.
 */
package com.elrimex.enginemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.activities.BudgetMakerActivity;
import com.elrimex.enginemanager.activities.EngineDetailsActivity;
import com.elrimex.enginemanager.activities.EngineListActivity;
import com.elrimex.enginemanager.activities.EngineMenuActivity;
import com.elrimex.enginemanager.activities.LoginActivity;
import com.elrimex.enginemanager.activities.PartDetailsActivity;
import com.elrimex.enginemanager.fragments.EngineInfoFragment;
import com.elrimex.enginemanager.fragments.RequestQuoteFragment;
import com.elrimex.enginemanager.utils.CurrencyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class EngineTest extends ScreenTest {

    /**
     * Logs in, opens the list and waits until its adapter is set, so callers can read rows at
     * once.
     */
    private EngineListActivity engineList(String email, String password) {
        logIn(email, password);
        EngineListActivity screen = open(EngineListActivity.class);
        ListView list = screen.findViewById(R.id.listEngine);
        waitUntil(() -> list.getAdapter() != null);
        return screen;
    }

    /**
     * Builds the row fresh from the adapter without a recycled view, so its text doesn't depend on
     * layout.
     */
    private static String row(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list).findViewById(id));
    }

    /**
     * performItemClick calls the list's item click listener with this row view and position. The
     * position is also passed as the id.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Opens the menu of the engine at the given position of Dana's engine list. */
    private EngineMenuActivity engineMenu(int position) {
        // The position picks one of the six engines in sorted list order: 0 is Leased Out, 1 On
        // Wing, 2 At Repair and 5 Out of Service, as the list test and the later tests show.
        ListView engines = engineList("dana.whitfield@northwind.example", "dana123").findViewById(R.id.listEngine);
        tap(engines, position);
        EngineMenuActivity menu = follow(EngineMenuActivity.class);
        ListView entries = menu.findViewById(R.id.listCategories);
        // Entries can only be tapped once the menu's own load has set the adapter.
        waitUntil(() -> entries.getAdapter() != null);
        return menu;
    }

    /**
     * Taps a menu entry and opens the screen it started. Entries 0, 1 and 2 lead to details, parts
     * and budget, as engineMenuShowsTheEngineAndItsInfo checks.
     */
    private static <T extends android.app.Activity> T entry(EngineMenuActivity menu, int position, Class<T> screen) {
        tap(menu.findViewById(R.id.listCategories), position);
        return follow(screen);
    }

    /** Opens the screen that was started next, as a controller that can rotate it. */
    private static <T extends android.app.Activity> ActivityController<T> rotatable(Class<T> screen) {
        // Building from the started intent, instead of following it, gives a controller whose
        // recreate runs a full destroy and restore with that same intent.
        return Robolectric.buildActivity(screen, started(screen)).setup();
    }

    /** The screen's expandable list, once its request has filled it. */
    private static ExpandableListView categories(android.app.Activity screen) {
        // The parts and budget screens both use listCategories as an expandable list.
        ExpandableListView list = screen.findViewById(R.id.listCategories);
        waitUntil(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    @Test
    public void engineListSortsByLocationAndOpensTheMenu() {
        EngineListActivity screen = engineList("dana.whitfield@northwind.example", "dana123");
        ListView list = screen.findViewById(R.id.listEngine);

        // One engine per location in this expected order, and the row count must match exactly.
        String[] locations = {"Leased Out", "On Wing", "At Repair", "Serviceable Spares", "Archived", "Out of Service"};
        assertEquals(locations.length, list.getAdapter().getCount());
        for (int i = 0; i < locations.length; i++) {
            assertEquals(locations[i], row(list, i, R.id.labelLocation));
        }
        assertEquals("896-214", row(list, 1, R.id.labelNumber));

        tap(list, 1);
        // The tapped row's engine travels as a serializable extra, and its ESN shows that the tap
        // reached position 1.
        assertEquals("896-214", ((com.elrimex.enginemanager.classes.EngineSimple) started(EngineMenuActivity.class).getSerializableExtra("engineObjectSimple")).getEsn());
        // The refresh button in the custom bar is expected to start the list screen anew.
        screen.getSupportActionBar().getCustomView().findViewById(R.id.buttonRefresh).performClick();
        started(EngineListActivity.class);
    }

    @Test
    public void aFleetWithoutEnginesShowsTheNoEnginesDialog() {
        // This fleet has no engines, so the list shows its no-engines dialog. The dialog's email
        // button starts a mailto intent to the app's support address string.
        EngineListActivity screen = engineList("grace.holloway@harborair.example", "grace123");

        View email = dialog(screen, "fragment_no_engines").getView().findViewById(R.id.buttonEmail);
        email.performClick();

        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertTrue(mail.getDataString().startsWith("mailto:" + context().getString(R.string.email_address)));
    }

    @Test
    public void engineListRefusesAMissingFleetOrViewRight() {
        // Session data with a token and a fleet but only the profile authority, so the list lacks
        // the view right it checks for.
        prefs("SessionInfo").edit().putString("token", "any").putInt("fleetId", 10).putString("authAuthorities", "VIEW_PROFILE,").commit();
        EngineListActivity screen = open(EngineListActivity.class);

        assertEquals(context().getString(R.string.error_auth_view), message(screen));
        // Closing the refusal is expected to start login and drop the stored token set above.
        close(screen, "fragment_message");
        started(LoginActivity.class);
        assertEquals("", prefs("SessionInfo").getString("token", ""));

        // Once the view right is granted, the same session fails at the fleet check instead, so
        // each refusal has its own message.
        prefs("SessionInfo").edit().putString("authAuthorities", "VIEW_EM_EVENT,").commit();
        assertEquals(context().getString(R.string.error_fleet), message(open(EngineListActivity.class)));
    }

    @Test
    public void engineMenuShowsTheEngineAndItsInfo() {
        EngineMenuActivity menu = engineMenu(1);

        View bar = menu.getSupportActionBar().getCustomView();
        assertEquals("896-214", text(bar.findViewById(R.id.label1)));
        // The info dialog is filled from the engine the menu loaded, with the update time
        // formatted as month abbreviation, day and year.
        bar.findViewById(R.id.buttonInfo).performClick();
        View info = dialog(menu, "fragment_engine_info").getView();
        assertEquals("On Wing", text(info.findViewById(R.id.labelLocation)));
        assertEquals("7800", text(info.findViewById(R.id.labelLimiter)));
        assertEquals("9000", text(info.findViewById(R.id.labelBuild)));
        assertEquals("Sep 18, 2025", text(info.findViewById(R.id.labelUpdatedAt)));

        // Entry 1 hands the parts screen the engine's build and location, the same 9000 and On
        // Wing the info dialog shows.
        tap(menu.findViewById(R.id.listCategories), 1);
        Intent parts = started(PartDetailsActivity.class);
        assertEquals(9000, parts.getSerializableExtra("engineBuild"));
        assertEquals("On Wing", parts.getSerializableExtra("engineLocation"));
        // Entries 0 and 2 are tapped on the same menu instance and start details and budget.
        tap(menu.findViewById(R.id.listCategories), 0);
        started(EngineDetailsActivity.class);
        tap(menu.findViewById(R.id.listCategories), 2);
        started(BudgetMakerActivity.class);
    }

    @Test
    public void engineMenuShowsANullUpdateTimeAsADash() throws Exception {
        // The backend's first engine is the one at list position 1, because the list sorts by
        // location. A null updatedAt there must show as a dash rather than a date.
        backend.data.getJSONArray("engines").getJSONObject(0).put("updatedAt", JSONObject.NULL);
        EngineMenuActivity menu = engineMenu(1);

        menu.getSupportActionBar().getCustomView().findViewById(R.id.buttonInfo).performClick();
        assertEquals("-", text(dialog(menu, "fragment_engine_info").getView().findViewById(R.id.labelUpdatedAt)));
    }

    @Test
    public void engineMenuTellsAnEngineItCannotReadAndCloses() throws Exception {
        // Reuses the intent from a real tap, so each run opens the menu on the same extras with a
        // different served reply.
        tap(engineList("dana.whitfield@northwind.example", "dana123").findViewById(R.id.listEngine), 1);
        Intent intent = started(EngineMenuActivity.class);
        // An engine without most of its keys, and no engine at all.
        for (String details : new String[] {"[{\"id\":1,\"esn\":\"896-214\"}]", "[]"}) {
            serve("{\"status\":200,\"details\":" + details + "}");
            EngineMenuActivity menu = open(EngineMenuActivity.class, intent);
            // Both replies have status 200, yet the screen is expected to show the generic error
            // and finish once the message is closed.
            assertEquals(context().getString(R.string.error_other), message(menu));
            close(menu, "fragment_message");
            assertTrue(menu.isFinishing());
        }
    }

    @Test
    public void aRotatedInfoDialogShowsItsOwnEngine() {
        tap(engineList("dana.whitfield@northwind.example", "dana123").findViewById(R.id.listEngine), 1);
        // Opened through a controller so the menu, together with its open info dialog, can be
        // recreated as on a rotation.
        ActivityController<EngineMenuActivity> menu = rotatable(EngineMenuActivity.class);
        ListView entries = menu.get().findViewById(R.id.listCategories);
        waitUntil(() -> entries.getAdapter() != null);
        menu.get().getSupportActionBar().getCustomView().findViewById(R.id.buttonInfo).performClick();
        dialog(menu.get(), "fragment_engine_info");
        // Another engine's info dialog is made before the shown one is recreated.
        EngineInfoFragment.newInstance("At Repair", 1, 2, "");

        // The restored dialog must still show On Wing, not the At Repair passed to the later
        // newInstance call, so each dialog has to keep the values it was made with.
        menu.recreate();
        assertEquals("On Wing", text(dialog(menu.get(), "fragment_engine_info").getView().findViewById(R.id.labelLocation)));
    }

    @Test
    public void engineDetailsShowEveryFieldAndTheEditSwap() {
        // Position 2 is the At Repair engine. Labels with no value show a dash.
        EngineDetailsActivity details = entry(engineMenu(2), 0, EngineDetailsActivity.class);

        assertEquals("CFM56", text(details.findViewById(R.id.labelType)));
        assertEquals("CFM56-7B26", text(details.findViewById(R.id.labelModel)));
        assertEquals("12000", text(details.findViewById(R.id.labelBuild)));
        assertEquals("51402", text(details.findViewById(R.id.labelTSN)));
        assertEquals("-", text(details.findViewById(R.id.labelTailNumber)));
        assertEquals("Jul 1, 2018", text(details.findViewById(R.id.labelLastSV)));
        assertEquals("Q4 2025", text(details.findViewById(R.id.labelNextSV)));
        assertEquals("-", text(details.findViewById(R.id.labelLeaseStart)));
        assertEquals("At Repair", text(details.findViewById(R.id.labelLocation)));

        // The overlay circle toggles edit mode: labels hide and text boxes show, prefilled with
        // the labels' values.
        details.findViewById(R.id.overlayCircle).performClick();
        assertEquals(View.GONE, details.findViewById(R.id.labelBuild).getVisibility());
        assertEquals("12000", text(details.findViewById(R.id.textboxBuild)));
        type(details, R.id.textboxOwner, "Kestrel Aircraft Leasing");
        // A second toggle is expected to write the edited boxes back into the now visible labels.
        details.findViewById(R.id.overlayCircle).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.labelOwner).getVisibility());
        assertEquals("Kestrel Aircraft Leasing", text(details.findViewById(R.id.labelOwner)));
    }

    @Test
    public void engineDetailsHideTheLoadingViewAfterARefresh() {
        EngineMenuActivity menu = engineMenu(1);
        // With expiresIn at zero, opening details is expected to renew the session, which shows as
        // expiresIn becoming positive. The loading view must then hide as well.
        prefs("SessionInfo").edit().putLong("expiresIn", 0).commit();

        EngineDetailsActivity details = entry(menu, 0, EngineDetailsActivity.class);

        waitUntil(() -> prefs("SessionInfo").getLong("expiresIn", 0) > 0);
        waitUntil(() -> details.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
    }

    @Test
    public void partDetailsListThePartsInOrderWithOneGroupOpen() {
        PartDetailsActivity parts = entry(engineMenu(1), 1, PartDetailsActivity.class);
        ExpandableListView list = categories(parts);

        // The On Wing engine's parts fall into five groups.
        assertEquals(5, list.getExpandableListAdapter().getGroupCount());
        View fan = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Fan Disk", text(fan.findViewById(R.id.labelCategory)));
        // Child 0 of group 4 shows the part number, serial, limit and remaining cycles as plain
        // numbers.
        View lpt = list.getExpandableListAdapter().getChildView(4, 0, true, null, list);
        assertEquals("1498M37P07", text(lpt.findViewById(R.id.labelPartNumber)));
        assertEquals("XAE30215", text(lpt.findViewById(R.id.labelSN)));
        assertEquals("25000", text(lpt.findViewById(R.id.labelLimit)));
        assertEquals("9500", text(lpt.findViewById(R.id.labelCyclesRemaining)));

        // Expanding group 4 after group 0 leaves only group 4 open, so the screen keeps at most
        // one group expanded.
        list.expandGroup(0);
        list.expandGroup(4);
        assertTrue(!list.isGroupExpanded(0) && list.isGroupExpanded(4));
    }

    @Test
    public void anEngineWithoutPartsSaysSoAndCloses() {
        // Position 5, the Out of Service engine, has no parts, so its parts screen shows a message
        // instead of a list.
        tap(engineMenu(5).findViewById(R.id.listCategories), 1);
        ActivityController<PartDetailsActivity> parts = rotatable(PartDetailsActivity.class);

        assertEquals("There is no part data for this engine.", message(parts.get()));
        // A rotation recreates the message; only closing it closes the screen.
        PartDetailsActivity rotated = parts.get();
        parts.recreate();
        assertFalse(rotated.isFinishing());
        close(parts.get(), "fragment_message");
        assertTrue(parts.get().isFinishing());
    }

    @Test
    public void partDetailsTellAnUnavailableServerAsSuch() throws Exception {
        EngineMenuActivity menu = engineMenu(1);
        // A 503 reply gets its own error string rather than the generic one.
        serve("{\"status\":503,\"details\":[]}");
        PartDetailsActivity parts = entry(menu, 1, PartDetailsActivity.class);
        assertEquals(context().getString(R.string.error_503), message(parts));
    }

    @Test
    public void budgetMakerListsPricesAndTotals() {
        BudgetMakerActivity budget = entry(engineMenu(1), 2, BudgetMakerActivity.class);
        ExpandableListView list = categories(budget);

        assertEquals(5, list.getExpandableListAdapter().getGroupCount());
        View fan = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // Money is compared through CurrencyUtils.format, so the test holds whatever the currency
        // format is.
        assertEquals(CurrencyUtils.format(2480000), text(fan.findViewById(R.id.labelNew)));
        assertEquals(CurrencyUtils.format(1450000), text(fan.findViewById(R.id.labelBuild)));
        assertEquals(CurrencyUtils.format(2150000), text(fan.findViewById(R.id.labelBestValue)));
        // A line without inventory falls back to the new price, in grey.
        View booster = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        assertEquals(CurrencyUtils.format(1190000), text(booster.findViewById(R.id.labelBuild)));
        assertEquals(ContextCompat.getColor(budget, R.color.pw_gray_medium), ((TextView) booster.findViewById(R.id.labelBuild)).getCurrentTextColor());

        // The new total is the plain sum 2480000 + 1190000 + 1350000 + 1690000 + 880000 = 7590000.
        assertEquals(CurrencyUtils.format(2480000 + 1190000 + 1350000 + 1690000 + 880000), text(budget.findViewById(R.id.labelNew)));
        // Totals count each line as its row shows it: the booster's build and value fall back to
        // its new price, the HPC spool's value to its build price.
        assertEquals(CurrencyUtils.format(1450000 + 1190000 + 910000 + 1120000 + 540000), text(budget.findViewById(R.id.labelBuild)));
        // These sums come to 5210000 for build and 5910000 for best value.
        assertEquals(CurrencyUtils.format(2150000 + 1190000 + 910000 + 1120000 + 540000), text(budget.findViewById(R.id.labelBestValue)));

        // A row's help button opens a message that explains how best value is calculated.
        fan.findViewById(R.id.buttonHelp1).performClick();
        assertTrue(message(budget).startsWith("\"Best Value\" is calculated"));
    }

    @Test
    public void budgetMakerNoticesABuildOfZero() {
        // Position 0 is the Leased Out engine, whose build of zero makes the budget use a default
        // and say so.
        BudgetMakerActivity budget = entry(engineMenu(0), 2, BudgetMakerActivity.class);

        assertTrue(message(budget).contains("A default value of 7000 was used to find parts."));
    }

    @Test
    public void quoteRequestForABluePrice() throws Exception {
        BudgetMakerActivity budget = entry(engineMenu(1), 2, BudgetMakerActivity.class);
        ExpandableListView list = categories(budget);

        View fan = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // The booster's price falls back to its new price in grey, and clicking it opens no quote
        // dialog.
        list.getExpandableListAdapter().getChildView(1, 0, true, null, list).findViewById(R.id.labelBuild).performClick();
        assertNull(budget.getSupportFragmentManager().findFragmentByTag("fragment_request_quote"));

        // A row quotes its own part, also when another row was bound after it.
        fan.findViewById(R.id.labelBuild).performClick();
        // The dialog shows the fan row's part and takes that row's build price as its value.
        View quote = dialog(budget, "fragment_request_quote").getView();
        assertEquals("335-006-402-0", text(quote.findViewById(R.id.labelPartNumber)));
        assertEquals("14200", text(quote.findViewById(R.id.labelCyclesRemaining)));
        assertEquals(CurrencyUtils.format(1450000), text(quote.findViewById(R.id.labelCycleValue)));

        // The request is expected to end with a check-mark dialog and a recorded quote carrying
        // the fan part's inventory id and the engine's variant id.
        quote.findViewById(R.id.buttonRequest).performClick();
        dialog(budget, "fragment_check_mark");
        JSONObject request = backend.data.getJSONArray("quoteRequests").getJSONObject(0);
        assertEquals(5001, request.getInt("inventoryId"));
        assertEquals(3, request.getInt("engineVariantId"));
    }

    @Test
    public void aQuoteDialogKeepsItsPartThroughARotationWhileRequesting() throws Exception {
        // Entry 2 is the budget maker, opened through a controller so it can be recreated while a
        // request is pending.
        tap(engineMenu(1).findViewById(R.id.listCategories), 2);
        ActivityController<BudgetMakerActivity> budget = rotatable(BudgetMakerActivity.class);
        ExpandableListView list = categories(budget.get());
        list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.labelBuild).performClick();
        // Another part's quote dialog is made, and the request's reply comes after the rotation.
        RequestQuoteFragment.newInstance(5009, "other", 1, 1, 1, "");
        List<Runnable> requests = new ArrayList<>();
        // Replaces Robolectric's paused AsyncTask executor with one that only collects tasks, so
        // the request's work waits until the test runs it after the rotation.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        dialog(budget.get(), "fragment_request_quote").getView().findViewById(R.id.buttonRequest).performClick();

        // The queued work runs only after the recreate. The new dialog must still show the fan
        // part, and the sent request must carry inventory 5001, not the 5009 of the dialog made
        // later.
        budget.recreate();
        requests.forEach(Runnable::run);
        View quote = dialog(budget.get(), "fragment_request_quote").getView();
        assertEquals("335-006-402-0", text(quote.findViewById(R.id.labelPartNumber)));
        assertEquals(5001, backend.data.getJSONArray("quoteRequests").getJSONObject(0).getInt("inventoryId"));
    }
}
