/*
 * Shows pending event notifications, one row per EventNotification, with a type heading, a time
 * label and a sentence naming the user and the engine serial number. Dismissing a row removes it
 * from notificationArray, rewrites the whole notifications file from what remains, then removes
 * the item through the adapter. The constructor stores the same list object both in
 * notificationArray and in ArrayAdapter.
 */
package com.elrimex.enginemanager.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.classes.EventNotification;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class NotificationArrayAdapter extends ArrayAdapter<EventNotification> {
    Context context;
    /**
     * Type 0 is a new event; any other type value is treated as a comment in the labels below.
     */
    final int NEW_EVENT = 0,
            NEW_COMMENT = 1;
    /**
     * The file name is "notifications" followed by this id, the same file NotificationsActivity
     * reads.
     */
    final int userId = 0;
    ArrayList<EventNotification> notificationArray = new ArrayList<>();

    public NotificationArrayAdapter(Context context, ArrayList<EventNotification> obj) {
        super(context, 0, obj);
        this.context = context;
        this.notificationArray = obj;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {

        final EventNotification eventNotification = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_notifications, parent, false);

        final TextView labelType = (TextView) convertView.findViewById(R.id.labelType);
        final TextView labelDateTime = (TextView) convertView.findViewById(R.id.labelDateTime);
        final TextView labelDescription= (TextView) convertView.findViewById(R.id.labelDescription);

        if(labelType != null){
            if(eventNotification.getType() == NEW_EVENT)
                labelType.setText("New Event Alert");
            else
                labelType.setText("New Comment");
        }

        if(labelDateTime != null){
            labelDateTime.setText("5:18");
        }

        if(labelDescription != null) {
            // For example, a new event from user A on ESN 345 reads: A reported a new engine event
            // for ESN 345.
            if(eventNotification.getType() == NEW_EVENT)
                labelDescription.setText(eventNotification.getUserName() + " reported a new engine event for ESN " + Integer.toString(eventNotification.getEsn()) + ".");
            else
                labelDescription.setText(eventNotification.getUserName() + " added a new comment on event for ESN " + Integer.toString(eventNotification.getEsn()) + ".");
        }

        TextView buttonDismiss = (TextView) convertView.findViewById(R.id.buttonDismiss);
        buttonDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured when this row was bound. The entry is removed
                // before the file is written, so the file holds only the remaining notifications.
                notificationArray.remove(position);

                try {
                    // MODE_PRIVATE replaces the file's content, so each dismissal writes the full
                    // remaining list.
                    FileOutputStream fos = context.openFileOutput("notifications" + Integer.toString(userId), Context.MODE_PRIVATE);

                    for(EventNotification eventNotification: notificationArray){

                        // Each notification becomes one line of semicolon-separated fields ending
                        // in a 0 field and a trailing semicolon: event 12, ESN 345, user A, type 1
                        // gives 12;345;A;1;0; .
                        fos.write((Integer.toString(eventNotification.getEventId()) +
                                ";" + Integer.toString(eventNotification.getEsn()) +
                                ";" + eventNotification.getUserName() +
                                ";" + Integer.toString(eventNotification.getType()) +
                                ";0;").getBytes());
                        fos.write("\n".getBytes());
                    }
                    fos.close();
                } catch (IOException e) {
                    // On a write failure only a log entry is made; the in-memory removal has
                    // already happened and the adapter removal below still runs.
                    Log.e("I/O Exception", e.getMessage());
                }

                // The item is also removed through the adapter so the list view refreshes.
                remove(eventNotification);
            }
        });

        TextView buttonView = (TextView) convertView.findViewById(R.id.buttonView);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        return convertView;
    }
}
