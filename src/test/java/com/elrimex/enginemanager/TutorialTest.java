/*
 * Walks the tutorial screens without logging in and checks the intro each one shows in its message
 * dialog. The walk also checks the TutorialDialogs preferences: engineList and firstLogin flags,
 * and countMessage, a running count of intros shown. Screens are opened with follow() from the
 * intent that the previous screen started, so each step checks both the navigation and the new
 * screen's intro. The budget maker's quote dialog, the tutorial comment box and the two ways out
 * of the tutorial are checked as well.
 */
package com.elrimex.enginemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.activities.EngineListActivity;
import com.elrimex.enginemanager.activities.TutorialBudgetMakerActivity;
import com.elrimex.enginemanager.activities.TutorialCollabDetailsActivity;
import com.elrimex.enginemanager.activities.TutorialCollabListActivity;
import com.elrimex.enginemanager.activities.TutorialEngineDetailsActivity;
import com.elrimex.enginemanager.activities.TutorialEngineListActivity;
import com.elrimex.enginemanager.activities.TutorialEngineMenuActivity;
import com.elrimex.enginemanager.activities.TutorialEventDetailsCommentActivity;
import com.elrimex.enginemanager.activities.TutorialEventListActivity;
import com.elrimex.enginemanager.activities.TutorialNewEventActivity;
import com.elrimex.enginemanager.activities.TutorialPartDetailsActivity;
import com.elrimex.enginemanager.activities.TutorialSplashActivity;
import com.elrimex.enginemanager.classes.Part;
import com.elrimex.enginemanager.utils.CurrencyUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class TutorialTest extends ScreenTest {

    /** Asserts that the screen shows its intro message, and closes it. */
    private static void intro(FragmentActivity screen, String start) {
        // message() waits for the fragment_message dialog, so this also waits for the intro to
        // appear. Closing it with OK leaves room for a later intro on the same screen, as the
        // budget and event screens show.
        assertTrue(message(screen).startsWith(start));
        close(screen, "fragment_message");
    }

    private static void click(FragmentActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void tutorialWalkthroughShowsEachIntroOnceAndTheReminder() {
        // Seeding engineList false and countMessage 9 proves that Begin itself sets the flag to
        // true and resets the count to 0, rather than the test only seeing defaults.
        prefs("TutorialDialogs").edit().putBoolean("engineList", false).putInt("countMessage", 9).commit();
        click(open(TutorialSplashActivity.class), R.id.buttonBegin);
        assertTrue(prefs("TutorialDialogs").getBoolean("engineList", false));
        assertEquals(0, prefs("TutorialDialogs").getInt("countMessage", -1));
        // As if two other tutorial screens had shown theirs, so the quote intro is the eighth.
        prefs("TutorialDialogs").edit().putInt("countMessage", 2).commit();

        TutorialEngineListActivity engines = follow(TutorialEngineListActivity.class);
        intro(engines, "This page lists all of the engines in your fleet.");
        click(engines, R.id.layoutEngineList);
        TutorialEngineMenuActivity menu = follow(TutorialEngineMenuActivity.class);
        intro(menu, "This is the engine menu.");

        click(menu, R.id.buttonEngineDetails);
        TutorialEngineDetailsActivity details = follow(TutorialEngineDetailsActivity.class);
        intro(details, "This page shows all of the important details about your engine.");
        // Checks that the tutorial's fixed sample data reaches the details layout.
        assertTrue(text(details.findViewById(R.id.labelLastSV)).startsWith("Oct 1"));

        // The menu screen is still held by the test, so each of its buttons can be clicked in turn
        // and each started screen followed.
        click(menu, R.id.buttonPartDetails);
        intro(follow(TutorialPartDetailsActivity.class), "This screen lists the engine parts");

        click(menu, R.id.buttonBudgetMaker);
        TutorialBudgetMakerActivity budget = follow(TutorialBudgetMakerActivity.class);
        intro(budget, "This is the Budget Maker tool.");
        ExpandableListView parts = budget.findViewById(R.id.listCategories);
        Part first = (Part) parts.getExpandableListAdapter().getChild(0, 0);
        // The child view is built detached from the list and its build label clicked directly.
        // idle() then runs the posted fragment work so the quote dialog gets added.
        parts.getExpandableListAdapter().getChildView(0, 0, true, null, parts).findViewById(R.id.labelBuild).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View quote = dialog(budget, "fragment_tutorial_request_quote").getView();
        // The quote must show the build price of the part in the first row, formatted by
        // CurrencyUtils.
        assertEquals(CurrencyUtils.format(first.getPriceBuild()), text(quote.findViewById(R.id.labelCycleValue)));
        // The reminder comes in its own dialog, fragment_message_left, alongside the quote intro.
        assertTrue(text(dialog(budget, "fragment_message_left").getView().findViewById(R.id.labelText)).startsWith("Reminder:"));
        intro(budget, "This is a quote request.");
        // Inside the tutorial, Request shows a further message instead of sending, and the quote
        // dialog must be gone after it.
        quote.findViewById(R.id.buttonRequest).performClick();
        intro(budget, "Outside the tutorial, Request sends");
        assertNull(budget.getSupportFragmentManager().findFragmentByTag("fragment_tutorial_request_quote"));

        // A second visit shows no intro.
        assertNull(open(TutorialEngineMenuActivity.class).getSupportFragmentManager().findFragmentByTag("fragment_message"));
        // From 2, the engine list, menu, details, part and budget intros bring the count to 7 and
        // the quote intro makes 8. The count must still be 8 after the later message and the
        // second visit to the menu.
        assertEquals(8, prefs("TutorialDialogs").getInt("countMessage", 0));
    }

    @Test
    public void tutorialCollaboratorsAndEvents() {
        TutorialCollabListActivity collabs = open(TutorialCollabListActivity.class);
        intro(collabs, "This page lists the collaborators in your fleet.");
        ListView internal = collabs.findViewById(R.id.listInternal);
        // Row 0 is built detached from the list; clicking its details button starts the
        // collaborator details screen.
        internal.getAdapter().getView(0, null, internal).findViewById(R.id.buttonDetails).performClick();
        TutorialCollabDetailsActivity collab = follow(TutorialCollabDetailsActivity.class);
        intro(collab, "This is collaborator settings.");
        assertFalse(text(collab.findViewById(R.id.labelName)).isEmpty());

        TutorialEventListActivity events = open(TutorialEventListActivity.class);
        intro(events, "This page lists engine events in your fleet.");
        click(events, R.id.overlayCircle);
        intro(follow(TutorialNewEventActivity.class), "Here, you can add a new engine event for your fleet.");
        click(events, R.id.layoutEvent);
        TutorialEventDetailsCommentActivity event = follow(TutorialEventDetailsCommentActivity.class);
        intro(event, "All of your important event details are shown here.");
        ((TabHost) event.findViewById(R.id.tabHost)).setCurrentTab(1);
        // Switching the TabHost to its second tab brings up a second intro on the same screen
        // under the same fragment tag.
        intro(event, "Here, you will be able to communicate with your collaborators");
        ListView comments = event.findViewById(R.id.listComments);
        EditText box = event.findViewById(R.id.textboxComments);
        // The text mixes an apostrophe, double quotes, a newline and a backslash. It must come
        // back exactly as typed in the posted comment.
        box.setText("Hangar's \"B\" bay\nC:\\temp");
        // Enter posts the comment, which must land last at index 3 of a 4-entry list.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(4, comments.getAdapter().getCount());
        View posted = comments.getAdapter().getView(3, null, comments);
        assertEquals("Hangar's \"B\" bay\nC:\\temp", text(posted.findViewById(R.id.labelCommentBox)));
        // The date label must match today's date in US "MMMM d, yyyy" form, so this check assumes
        // the date does not change during the test.
        assertEquals(new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(new Date()), text(posted.findViewById(R.id.labelDate)));
    }

    @Test
    public void exitTutorialOpensTheEngineList() {
        // Seeding firstLogin true shows that Exit is what sets it to false.
        prefs("TutorialDialogs").edit().putBoolean("firstLogin", true).commit();
        click(open(TutorialSplashActivity.class), R.id.buttonExit);
        started(EngineListActivity.class);
        assertFalse(prefs("TutorialDialogs").getBoolean("firstLogin", true));

        TutorialEventListActivity events = open(TutorialEventListActivity.class);
        ((NavigationView) events.findViewById(R.id.tutorialNavigationView)).getMenu().performIdentifierAction(R.id.buttonExitTutorial, 0);
        // The tutorial drawer's exit entry must also lead to the engine list.
        started(EngineListActivity.class);
    }
}
