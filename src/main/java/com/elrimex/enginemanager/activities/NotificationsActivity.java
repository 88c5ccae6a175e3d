/*
 * Lists the user's notifications, read from a file in app-private storage, and shows a custom
 * toolbar whose menu button toggles the left navigation drawer. onCreate calls getNotifications,
 * which reads the whole file into lines and then parses each line into an EventNotification. The
 * resulting list goes to NotificationArrayAdapter for the ListView. An I/O failure yields an empty
 * list and malformed lines are skipped, so the screen still opens.
 */
package com.elrimex.enginemanager.activities;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.NotificationArrayAdapter;
import com.elrimex.enginemanager.classes.EventNotification;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NotificationsActivity extends MainActivity {
    final int NEW_EVENT = 0;
    final int NEW_COMMENT = 1;
    /**
     * Suffix of the notifications file name; with 0 the file read is "notifications0".
     */
    final int userId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        ArrayList<EventNotification> notificationsList = new ArrayList<EventNotification>();
        // The returned list replaces the one created just above; an empty list gives an empty
        // ListView.
        notificationsList = getNotifications();
        NotificationArrayAdapter adapter = new NotificationArrayAdapter(this, notificationsList);
        ListView listNotifications = (ListView) findViewById(R.id.listNotifications);
        listNotifications.setAdapter(adapter);

        setUpActionBar();
    }

    /**
     * Get and set elements and listeners for action bar layout.
     */
    public void setUpActionBar(){

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View actionBarLayout = inflater.inflate(R.layout.activity_toolbar, null);

        ImageView buttonMenu = (ImageView) actionBarLayout.findViewById(R.id.buttonMenu);
        buttonMenu.setVisibility(View.VISIBLE);
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up on each click in the activity's view hierarchy. Gravity.LEFT names the
                // drawer on the left edge, so this one button both opens and closes it.
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);;
                if (drawer.isDrawerOpen(Gravity.LEFT)) {
                    drawer.closeDrawer(Gravity.LEFT);
                } else {
                    drawer.openDrawer(Gravity.LEFT);
                }
            }
        });
        View buttonBack = actionBarLayout.findViewById(R.id.buttonBack);
        // This screen shows the menu button instead of a back button; GONE removes the back button
        // and its space.
        buttonBack.setVisibility(View.GONE);


        TextView label1 = (TextView) actionBarLayout.findViewById(R.id.label1);
        label1.setText("Notifications");
        View label2Divider = actionBarLayout.findViewById(R.id.labelDivider);
        label2Divider.setVisibility(View.GONE);
        View label2 = actionBarLayout.findViewById(R.id.label2);
        label2.setVisibility(View.GONE);
        View buttonInfo = actionBarLayout.findViewById(R.id.buttonInfo);
        buttonInfo.setVisibility(View.INVISIBLE);

        actionBar.setCustomView(actionBarLayout);
        actionBar.setDisplayShowCustomEnabled(true);
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        parent.setContentInsetsAbsolute(0,0);
    }

    /**
     * Retrieve notification data from file in local storage.
     * @return notification events
     */
    ArrayList<EventNotification> getNotifications() {

        ArrayList<EventNotification> notificationsList = new ArrayList<EventNotification>();
        ArrayList<String> stringNotifications = new ArrayList<String>();

        String fName = "notifications" + Integer.toString(userId);

        String temp = "";
        int curr;

        try {
            // openFileInput reads from this app's private files. A missing file throws
            // FileNotFoundException, an IOException, which the outer catch logs before an empty
            // list is returned.
            InputStreamReader in = new InputStreamReader(openFileInput(fName), "UTF-8");
            curr = in.read();

            // The file is read one UTF-8 character at a time. A last line with no trailing '\n' is
            // never added, because temp is only stored on a newline.
            while (curr != -1) {
                // read returns one UTF-16 char as an int, or -1 at end of stream, so the cast
                // happens only after the -1 check.
                char cur = (char) curr;
                if (cur == '\n') {
                    stringNotifications.add(temp);
                    temp = "";
                } else {
                    // Every other char, including a '\r' before the newline, becomes part of the
                    // line.
                    temp += cur;
                }
                curr = in.read();
            }

            in.close();

            for(String s : stringNotifications) {
                // Each line holds four ';'-separated fields. For example, "3;7;text;12" passes
                // "text", 12, 7 and 3, in that order. A line with fewer than four fields, or a
                // non-numeric number field, is skipped.
                String[] vars = s.split(";");
                try {
                    EventNotification n = new EventNotification(null, vars[2], Integer.parseInt(vars[3]),  Integer.parseInt(vars[1]), Integer.parseInt(vars[0]));
                    notificationsList.add(n);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    Log.e("Notification Exception", "Skipped line: " + s);
                }
            }
        } catch (IOException e1) {
            Log.e("I/O Exception", e1.getMessage());
        }

        // Holds only the lines that parsed, in file order.
        return notificationsList;
    }
}
