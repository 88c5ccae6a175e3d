/*
 * Robolectric tests of the event screens: list order, event details and comments, resolving an
 * event, posting a comment or a new event, and the airport cache. Each test logs in, opens screens
 * through ScreenTest's helpers and waits for the adapter the screen fills from the test backend.
 * Rows are read by building them from the adapter. Posting steps end by pressing the check-mark
 * dialog's button and idling the main looper. The backend's data is then checked, and the list is
 * reopened from the intent the screen started.
 */
package com.elrimex.enginemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.activities.EventDetailsCommentActivity;
import com.elrimex.enginemanager.activities.EventListActivity;
import com.elrimex.enginemanager.activities.NewEventActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class EventTest extends ScreenTest {

    private static final String DANA = "dana.whitfield@northwind.example";

    private static EventListActivity eventList() {
        EventListActivity screen = open(EventListActivity.class);
        ListView list = screen.findViewById(R.id.listEvent);
        waitUntil(() -> list.getAdapter() != null);
        return screen;
    }

    /**
     * Builds every row fresh and collects one view's text from each, so a whole order can be
     * compared in one assert.
     */
    private static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(list.getAdapter().getView(i, null, list).findViewById(id)));
        }
        return texts;
    }

    /** Opens the event at the given position of the event list, and waits for its comments. */
    private static EventDetailsCommentActivity eventDetails(int position) {
        ListView list = eventList().findViewById(R.id.listEvent);
        // The click passes no view. The list's listener gets the position, which is also passed as
        // the id.
        list.performItemClick(null, position, position);
        EventDetailsCommentActivity details = follow(EventDetailsCommentActivity.class);
        ListView comments = details.findViewById(R.id.listComments);
        waitUntil(() -> comments.getAdapter() != null);
        return details;
    }

    /**
     * Idling the main looper after the press lets anything the press posted to the main thread run
     * before the test goes on.
     */
    private static void checkMark(FragmentActivity screen) {
        dialog(screen, "fragment_check_mark").getView().findViewById(R.id.buttonCheckMark).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void eventListShowsOpenEventsFirstNewestFirst() {
        logIn(DANA, "dana123");
        EventListActivity screen = eventList();
        ListView list = screen.findViewById(R.id.listEvent);

        // Open events are expected first, newest first, so the ESN 896-214 appears at rows 1 and
        // 3.
        assertEquals(List.of("V15590", "896-214", "896-377", "896-214"), rows(list, R.id.labelEsn));
        assertEquals("Foreign Object Damage", rows(list, R.id.labelEventType).get(1));
        assertEquals("Boston Logan International (BOS)", rows(list, R.id.labelAirport).get(1));
        // Row 1's resolved image is visible and row 2's is invisible. Resolving event 1 later
        // turns row 1's image invisible.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.imageResolved).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.imageResolved).getVisibility());

        list.performItemClick(null, 1, 1);
        // Row 1 holds the event with id 1, the one that eventDetails(1) opens in later tests.
        assertEquals(1, started(EventDetailsCommentActivity.class).getSerializableExtra("eventId"));
    }

    @Test
    public void eventListAddButtonFollowsTheEditRightAlsoWithoutEvents() {
        logIn("priya.raman@northwind.example", "priya123");
        // A user without the edit right gets no add button, even when events are listed.
        assertEquals(View.GONE, eventList().findViewById(R.id.overlayCircle).getVisibility());

        logIn("grace.holloway@harborair.example", "grace123");
        EventListActivity screen = open(EventListActivity.class);
        // A fleet with no events gets a message, yet the add button still follows the edit right
        // and starts the new event screen.
        assertEquals("No events have been reported yet for your fleet.", message(screen));
        View add = screen.findViewById(R.id.overlayCircle);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        started(NewEventActivity.class);
    }

    @Test
    public void eventDetailsAndCommentsInOrder() {
        logIn(DANA, "dana123");
        EventDetailsCommentActivity details = eventDetails(1);

        assertEquals("896-214", text(details.findViewById(R.id.labelEsn)));
        assertEquals("Boston Logan International (BOS)", text(details.findViewById(R.id.labelAirport)));
        assertEquals("Foreign Object Damage", text(details.findViewById(R.id.labelEventType)));
        assertEquals("No", text(details.findViewById(R.id.labelRemoved)));
        assertEquals("Marcus Oyelaran", text(details.findViewById(R.id.labelReportedBy)));
        // The header date uses the abbreviated month, while the report entry below uses the full
        // month name.
        assertEquals("Oct 7, 2025", text(details.findViewById(R.id.labelDateTime)));
        assertTrue(text(details.findViewById(R.id.labelNotes)).startsWith("Bird strike on climb-out."));

        ListView comments = details.findViewById(R.id.listComments);
        assertEquals(5, comments.getAdapter().getCount());
        // The first entry is the report itself, with no comment box. The user's own comment is
        // labelled Me and has no date.
        View reported = comments.getAdapter().getView(0, null, comments);
        assertEquals("Event reported by Marcus Oyelaran", text(reported.findViewById(R.id.labelName)));
        assertEquals(View.GONE, reported.findViewById(R.id.labelCommentBox).getVisibility());
        assertEquals("October 7, 2025", text(reported.findViewById(R.id.labelDate)));
        View own = comments.getAdapter().getView(1, null, comments);
        assertEquals("Me", text(own.findViewById(R.id.labelName)));
        assertEquals("Please send the borescope images to Apex once available.", text(own.findViewById(R.id.labelCommentBox)));
        assertEquals(View.GONE, own.findViewById(R.id.labelDate).getVisibility());
        assertEquals("Rafael Moreno", text(comments.getAdapter().getView(3, null, comments).findViewById(R.id.labelName)));
    }

    @Test
    public void notesAreDecodedAsStored() {
        logIn(DANA, "dana123");
        EventDetailsCommentActivity details = eventDetails(2);

        // The stored notes come back with a real line break between their two sentences.
        assertEquals("N1 vibration 3.1 units at cruise.\nEngine removed and shipped to Apex Engine Services.", text(details.findViewById(R.id.labelNotes)));
        assertEquals("Yes", text(details.findViewById(R.id.labelRemoved)));
        // This event's overlay button offers to unresolve it, unlike event 1's.
        assertEquals("Mark as Unresolved", text(details.findViewById(R.id.overlayButton)));
    }

    @Test
    public void anEventReplyWithoutTheEventIsToldAsAnError() throws Exception {
        logIn(DANA, "dana123");
        // A 200 reply without the event is expected to give the generic error.
        serve("{\"status\":200,\"details\":[]}");
        Intent intent = new Intent(context(), EventDetailsCommentActivity.class).putExtra("eventId", 1);
        assertEquals(context().getString(R.string.error_other), message(open(EventDetailsCommentActivity.class, intent)));
    }

    @Test
    public void resolvingMovesTheEventToTheResolvedGroup() throws Exception {
        logIn(DANA, "dana123");
        EventDetailsCommentActivity details = eventDetails(1);
        View button = details.findViewById(R.id.overlayButton);
        assertEquals("Mark as Resolved", text(button));

        // The button sends the change and the check mark confirms it. The backend's first event
        // then has resolved set.
        button.performClick();
        checkMark(details);

        assertTrue(backend.data.getJSONArray("events").getJSONObject(0).getBoolean("resolved"));
        // The list is opened from the intent the details screen started. It keeps the same order,
        // and row 1's image is now invisible.
        EventListActivity list = open(EventListActivity.class, started(EventListActivity.class));
        ListView events = list.findViewById(R.id.listEvent);
        waitUntil(() -> events.getAdapter() != null);
        assertEquals(List.of("V15590", "896-214", "896-377", "896-214"), rows(events, R.id.labelEsn));
        assertEquals(View.INVISIBLE, events.getAdapter().getView(1, null, events).findViewById(R.id.imageResolved).getVisibility());
    }

    @Test
    public void usersWithoutEditRightCannotResolveOrComment() {
        logIn("priya.raman@northwind.example", "priya123");
        EventDetailsCommentActivity details = eventDetails(1);

        // Without the edit right, both the resolve button and the comment box are hidden.
        assertEquals(View.GONE, details.findViewById(R.id.overlayButton).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.textboxComments).getVisibility());
    }

    @Test
    public void aPostedCommentIsListedWithItsTextIntact() {
        logIn(DANA, "dana123");
        EventDetailsCommentActivity details = eventDetails(0);
        ListView comments = details.findViewById(R.id.listComments);
        EditText box = details.findViewById(R.id.textboxComments);
        // Quotes, backslashes, a newline and non-ASCII letters, so any change made by escaping on
        // the way to the server or back shows as a different text.
        String comment = "Müller's \"quick\" look:\nnaïve ÖL 5°C \\ ok in C:\\temp";

        box.setText(comment);
        // Enter posts the comment. The box clears at once, and the list grows from one entry to
        // two once the reply is in.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        assertEquals("", box.getText().toString());
        waitUntil(() -> comments.getAdapter().getCount() == 2);
        View posted = comments.getAdapter().getView(1, null, comments);
        assertEquals(comment, text(posted.findViewById(R.id.labelCommentBox)));
        assertEquals("Me", text(posted.findViewById(R.id.labelName)));
    }

    @Test
    public void newEventIsPostedAndListed() throws Exception {
        logIn(DANA, "dana123");
        NewEventActivity screen = open(NewEventActivity.class);
        Spinner engines = screen.findViewById(R.id.spinnerESN);
        waitUntil(() -> engines.getAdapter() != null);

        // The ESN spinner has its own order. Index 5 is V15590, which is sent as fleetEngineId 3.
        assertEquals("896-214", engines.getAdapter().getItem(0));
        assertEquals("V15590", engines.getAdapter().getItem(5));
        engines.setSelection(5);
        ((Spinner) screen.findViewById(R.id.spinnerEventType)).setSelection(0);
        ((Spinner) screen.findViewById(R.id.spinnerRemoved)).setSelection(1);
        Spinner airports = screen.findViewById(R.id.spinnerAirport);
        assertEquals("Zürich Airport (ZRH)", airports.getAdapter().getItem(airports.getAdapter().getCount() - 1));
        airports.setSelection(airports.getAdapter().getCount() - 1);
        type(screen, R.id.textboxNotes, "Fire warning on taxi-in.\nBottle discharged.");
        screen.findViewById(R.id.buttonSubmit).performClick();
        checkMark(screen);

        // The new event is the seventh entry of the backend's events.
        JSONObject posted = backend.data.getJSONArray("events").getJSONObject(6);
        assertEquals(3, posted.getInt("fleetEngineId"));
        assertEquals(3, posted.getInt("fleetEngineEventTypeId"));
        assertEquals(7, posted.getInt("airportId"));
        assertTrue(posted.getBoolean("removed"));
        EventListActivity list = open(EventListActivity.class, started(EventListActivity.class));
        ListView events = list.findViewById(R.id.listEvent);
        waitUntil(() -> events.getAdapter() != null);
        // The reopened list shows the new event first, as the newest open one.
        assertEquals("Fire", rows(events, R.id.labelEventType).get(0));
        assertEquals("Zürich Airport (ZRH)", rows(events, R.id.labelAirport).get(0));
    }

    @Test
    public void airportsAreFetchedAgainOnlyWhenNewer() throws Exception {
        logIn(DANA, "dana123");
        Spinner first = open(NewEventActivity.class).findViewById(R.id.spinnerAirport);
        waitUntil(() -> first.getAdapter() != null);
        // After the first open has loaded the airports, a new one is added only on the backend.
        backend.data.getJSONArray("airports").put(new JSONObject().put("id", 8).put("name", "Albany International (ALB)"));

        Spinner cached = open(NewEventActivity.class).findViewById(R.id.spinnerAirport);
        waitUntil(() -> cached.getAdapter() != null);
        // The backend's update time is unchanged, so the second open is expected to use the stored
        // list, still seven airports without the added one.
        assertEquals(7, cached.getAdapter().getCount());

        // Moving the backend's update time 60 past the stored one makes the third open fetch
        // again, and the added airport sorts first.
        backend.data.put("airportsUpdatedAt", prefs("SessionInfo").getInt("airportsUpdatedAt", 0) + 60);
        Spinner fetched = open(NewEventActivity.class).findViewById(R.id.spinnerAirport);
        waitUntil(() -> fetched.getAdapter() != null);
        assertEquals("Albany International (ALB)", fetched.getAdapter().getItem(0));
    }

    @Test
    public void newEventWithoutACachedAirportListTellsAnError() throws Exception {
        logIn(DANA, "dana123");
        // A JSON null among the airports makes the first open fail with the generic error.
        backend.data.getJSONArray("airports").put(JSONObject.NULL);
        assertEquals(context().getString(R.string.error_other), message(open(NewEventActivity.class)));

        // With the backend's update time at zero, nothing newer is offered. The failed open stored
        // no list, so submitting is expected to give the generic error.
        backend.data.put("airportsUpdatedAt", 0);
        NewEventActivity screen = open(NewEventActivity.class);
        Spinner engines = screen.findViewById(R.id.spinnerESN);
        waitUntil(() -> engines.getAdapter() != null);
        screen.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(context().getString(R.string.error_other), message(screen));
    }

    @Test
    public void newEventRefusalsAndTheNoEnginesDialog() {
        logIn("priya.raman@northwind.example", "priya123");
        // Without the edit right, the screen refuses with its own text.
        assertEquals("You are not authorized to create events", message(open(NewEventActivity.class)));

        logIn("grace.holloway@harborair.example", "grace123");
        NewEventActivity screen = open(NewEventActivity.class);
        // NewEventActivity adds its no-engines dialog under this tag.
        dialog(screen, "fragment_no_connection").getView().findViewById(R.id.buttonEmail).performClick();
        // This fleet has no engines, and the dialog's email button starts a mailto intent.
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("mailto:"));
    }
}
