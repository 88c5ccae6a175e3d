/*
 * Lists collaborators, one row each with a name, an access title and a colored bar. Tapping a
 * row's details button opens a details screen. The access level is the highest role id the
 * collaborator holds, looked up in title and color maps covering ids 5 to 8 that are rebuilt on
 * each getView call. That same highest id is passed to the details activity together with the
 * name, email and alerts.
 */
package com.elrimex.enginemanager.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.activities.TutorialCollabDetailsActivity;
import com.elrimex.enginemanager.classes.Collaborator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TutorialCollabListArrayAdapter extends ArrayAdapter<Collaborator>
{
    /**
     * Kept so the click listener can build the Intent and start the details activity.
     */
    Context context;

    public TutorialCollabListArrayAdapter(Context context, ArrayList<Collaborator> users)
    {
        super(context, 0, users);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        //Get string titles and colors for access roles.
        final HashMap <Integer, String> accessAuthTitles = new HashMap<>();
        final HashMap <Integer, Integer> accessAuthColors = new HashMap<>();

        accessAuthTitles.put(5,"MRO");
        accessAuthTitles.put(6,"View Only");
        accessAuthTitles.put(7,"Can Edit");
        accessAuthTitles.put(8,"Admin");

        accessAuthColors.put(5,R.color.pw_orange);
        accessAuthColors.put(6,R.color.pw_raspberry);
        accessAuthColors.put(7,R.color.pw_blue_light);
        accessAuthColors.put(8,R.color.pw_blue_darker);

        // get the collaborator for this row
        final Collaborator collab = getItem(position);
        // check if existing view is being reused
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_collab_list, parent, false);
        }
        // lookup view for data population
        TextView colorBar = (TextView) convertView.findViewById(R.id.colorBar);
        TextView labelName = (TextView) convertView.findViewById(R.id.labelName);
        TextView labelAccess = (TextView) convertView.findViewById(R.id.labelAccess);

        // populate the data into the template view using the data object
        if (labelName != null)
        {
            labelName.setText(collab.getName());
        }
        else
        {
            labelName.setText("");
        }

        if (labelAccess != null)
        {
            // The highest role id wins: roles [6, 8] give 8, shown as "Admin" in pw_blue_darker.
            // Collections.max throws NoSuchElementException on an empty list, so each collaborator
            // needs at least one role.
            int accessAuth = Collections.max(collab.getAuthRoleIds());
            String accessTitle = accessAuthTitles.get(accessAuth);
            labelAccess.setText(accessTitle);

            // The map value is unboxed into an int, so the highest role id must be one of the
            // map's keys.
            int accessColor = accessAuthColors.get(accessAuth);

            colorBar.setBackgroundResource(accessColor);
        }
        else
        {
            labelAccess.setText("");
            colorBar.setBackgroundResource(R.color.white);
        }

        //create reference and click events for Details button
        ImageView detailsButton = (ImageView) convertView.findViewById(R.id.buttonDetails);
        // A new listener per bind captures this row's collab, so a recycled view opens the
        // collaborator it now shows.
        detailsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(TutorialCollabListArrayAdapter.this.context, TutorialCollabDetailsActivity.class);
                // The details screen opens with no transition animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                intent.putExtra("name", collab.getName());
                intent.putExtra("email", collab.getEmail());
                // The details screen receives the same highest role id used for the row's title
                // and color.
                intent.putExtra("accessLevel", Collections.max(collab.getAuthRoleIds()));
                intent.putExtra("alerts", collab.getsAlerts());

                TutorialCollabListArrayAdapter.this.context.startActivity(intent);
            }
        });

        return convertView;
    }
}
