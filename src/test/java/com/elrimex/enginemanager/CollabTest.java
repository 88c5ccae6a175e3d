/*
 * Robolectric tests of the collaborator screens: the list split into internal and external
 * collaborators, the details screen, the invite screen's bar, the no-collaborators dialog, and
 * dismissing a stored notification. Most tests log in first, open a screen through ScreenTest's
 * helpers and wait for an adapter to appear before reading rows. Rows are checked by building them
 * from the adapter, and clicks are checked through the intents they start. Other tests seed a
 * server reply with serve or a private file before the screen opens.
 */
package com.elrimex.enginemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.activities.CollabDetailsActivity;
import com.elrimex.enginemanager.activities.CollabListActivity;
import com.elrimex.enginemanager.activities.NewCollab;
import com.elrimex.enginemanager.activities.NotificationsActivity;
import com.elrimex.enginemanager.adapters.CollabListArrayAdapter;
import com.elrimex.enginemanager.classes.Collaborator;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;

public class CollabTest extends ScreenTest {

    /**
     * The screen's list has no adapter until the screen fills it, so the wait lets callers read
     * rows straight away.
     */
    private static CollabListActivity collabList() {
        CollabListActivity screen = open(CollabListActivity.class);
        ListView internal = screen.findViewById(R.id.listInternal);
        waitUntil(() -> internal.getAdapter() != null);
        return screen;
    }

    /**
     * Builds a fresh row from the adapter with no view to recycle, so the row shows the adapter's
     * data whether or not the ListView has laid it out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void collaboratorsInternalByRoleAndExternal() {
        logIn("dana.whitfield@northwind.example", "dana123");
        CollabListActivity screen = collabList();
        ListView internal = screen.findViewById(R.id.listInternal);
        ListView external = screen.findViewById(R.id.listExternal);

        // This fleet has three internal and two external collaborators. Row 0 shows the editing
        // access and row 2 the view-only one, the role order this test expects.
        assertEquals(3, internal.getAdapter().getCount());
        assertEquals("Marcus Oyelaran", text(row(internal, 0).findViewById(R.id.labelName)));
        assertEquals("Can Edit", text(row(internal, 0).findViewById(R.id.labelAccess)));
        assertEquals("View Only", text(row(internal, 2).findViewById(R.id.labelAccess)));
        assertEquals(2, external.getAdapter().getCount());
        assertEquals("MRO", text(row(external, 0).findViewById(R.id.labelAccess)));

        // The details button passes the row's collaborator id and role id as extras, here the
        // values seeded for the first internal row.
        row(internal, 0).findViewById(R.id.buttonDetails).performClick();
        Intent details = started(CollabDetailsActivity.class);
        assertEquals(2, details.getSerializableExtra("collabId"));
        assertEquals(7, details.getSerializableExtra("authRoleId"));
    }

    @Test
    public void collaboratorSettingsShowTheRoleAndAlerts() {
        logIn("dana.whitfield@northwind.example", "dana123");
        ListView external = collabList().findViewById(R.id.listExternal);
        // Opens the second external collaborator. The wait on the access spinner's adapter is
        // needed because its selection can only be read once its entries are set.
        row(external, 1).findViewById(R.id.buttonDetails).performClick();
        CollabDetailsActivity details = follow(CollabDetailsActivity.class);
        Spinner access = details.findViewById(R.id.spinnerAccess);
        waitUntil(() -> access.getAdapter() != null);

        assertEquals("Hannah Müller", text(details.findViewById(R.id.labelName)));
        assertEquals("hannah.mueller@apexengines.example", text(details.findViewById(R.id.labelEmail)));
        assertEquals("MRO", access.getSelectedItem());
        // For this collaborator both spinners show a value but are disabled, so role and alerts
        // can't be changed here.
        assertFalse(access.isEnabled());
        Spinner alerts = details.findViewById(R.id.spinnerAlert);
        assertEquals("No", alerts.getSelectedItem());
        assertFalse(alerts.isEnabled());
    }

    @Test
    public void collaboratorSettingsWithoutTheCollaboratorTellAnError() throws Exception {
        logIn("dana.whitfield@northwind.example", "dana123");
        // A 200 reply whose details array is empty: the screen gets a success without the
        // collaborator and is expected to show the generic error.
        serve("{\"status\":200,\"details\":[]}");
        // Built by hand with the extras the list would pass, so the screen opens straight onto the
        // served reply.
        Intent intent = new Intent(context(), CollabDetailsActivity.class).putExtra("collabId", 2)
                .putExtra("collabFleet", 10).putExtra("authRoleId", 7).putExtra("companyTypeId", 1);

        assertEquals(context().getString(R.string.error_other), message(open(CollabDetailsActivity.class, intent)));
    }

    @Test
    public void aCollaboratorWithoutRolesOpensItsDetails() {
        ArrayList<Collaborator> collabs = new ArrayList<>();
        // The null third argument is the case under test: the row shows a dash for access and its
        // details intent carries role id 0.
        collabs.add(new Collaborator(3, "Priya Raman", null, 1, "", 1));
        // The opened activity only supplies a context for the ListView and its adapter.
        ListView list = new ListView(open(NotificationsActivity.class));
        list.setAdapter(new CollabListArrayAdapter(list.getContext(), collabs, 10));

        assertEquals("-", text(row(list, 0).findViewById(R.id.labelAccess)));
        row(list, 0).findViewById(R.id.buttonDetails).performClick();
        assertEquals(0, started(CollabDetailsActivity.class).getSerializableExtra("authRoleId"));
    }

    @Test
    public void theInviteScreenShowsItsBar() {
        NewCollab invite = open(NewCollab.class);
        // The screen draws its bar as a custom view, and that view's back button must finish the
        // screen.
        View bar = invite.getSupportActionBar().getCustomView();

        assertEquals("Invite a Collaborator", text(bar.findViewById(R.id.label1)));
        bar.findViewById(R.id.buttonBack).performClick();
        assertTrue(invite.isFinishing());
    }

    @Test
    public void aFleetWithoutCollaboratorsShowsItsDialog() {
        logIn("grace.holloway@harborair.example", "grace123");
        // This user's fleet has no collaborators, so the test looks up the screen's dialog by tag
        // instead of waiting on a list adapter.
        CollabListActivity screen = open(CollabListActivity.class);

        dialog(screen, "fragment_no_collabs").getView().findViewById(R.id.buttonWebsite).performClick();

        // The website button is checked only by the action of the intent it starts.
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void aDismissedNotificationStaysGone() throws Exception {
        // Writes the notifications file into the app's private storage before the screen opens, so
        // the screen starts from these stored entries.
        try (FileOutputStream file = context().openFileOutput("notifications0", Context.MODE_PRIVATE)) {
            // Of the four lines, one is empty and one is short with a non-numeric second field.
            // Only the other two are expected as rows, hence the count of 2.
            file.write("7;896214;Dana;0;0;\n\n9;x;Ana\n8;896377;Marcus;1;0;\n".getBytes());
        }
        ListView list = open(NotificationsActivity.class).findViewById(R.id.listNotifications);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("New Event Alert", text(row(list, 0).findViewById(R.id.labelType)));
        // The first row's second field shows up as the ESN in the description and its third field
        // as the reporter.
        assertEquals("Dana reported a new engine event for ESN 896214.", text(row(list, 0).findViewById(R.id.labelDescription)));

        // The screen is then opened again as a new instance, so the dismissed row can only stay
        // gone if the dismissal was stored.
        row(list, 0).findViewById(R.id.buttonDismiss).performClick();

        ListView again = open(NotificationsActivity.class).findViewById(R.id.listNotifications);
        assertEquals(1, again.getAdapter().getCount());
        assertEquals("New Comment", text(row(again, 0).findViewById(R.id.labelType)));
    }
}
