/*
 * Lists a fleet's collaborators, one row each, with the name and an access label and colour bar
 * derived from the highest role id the collaborator holds. Tapping a row's details button opens
 * CollabDetailsActivity for that collaborator and the fleet number given to the constructor. The
 * role lookup tables are rebuilt on each getView call.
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
import com.elrimex.enginemanager.activities.CollabDetailsActivity;
import com.elrimex.enginemanager.classes.Collaborator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class CollabListArrayAdapter extends ArrayAdapter<Collaborator> {
    private int fleetNumber;
    /**
     * Scratch value for the row being bound, rewritten on every bind that has a role list.
     */
    int authRoleIdMax;
    Context context;

    public CollabListArrayAdapter(Context context, ArrayList<Collaborator> obj, int fleetNumber) {
        super(context, 0, obj);
        this.fleetNumber = fleetNumber;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {


        // Only role ids 5 to 8 have a name and a colour here.
        HashMap<Integer, String> accessNameMap = new HashMap<>();
        accessNameMap.put(5, "MRO");
        accessNameMap.put(6, "View Only");
        accessNameMap.put(7, "Can Edit");
        accessNameMap.put(8, "Admin");

        HashMap<Integer, Integer> colorMap = new HashMap<>();
        colorMap.put(5, R.color.pw_orange);
        colorMap.put(6, R.color.pw_raspberry);
        colorMap.put(7, R.color.pw_blue_light);
        colorMap.put(8, R.color.pw_blue_darker);

        final Collaborator collab = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_collab_list, parent,
                    false);

        final TextView colorBar = (TextView) convertView.findViewById(R.id.colorBar);
        final TextView labelName = (TextView) convertView.findViewById(R.id.labelName);
        final TextView labelAccess = (TextView) convertView.findViewById(R.id.labelAccess);

        if(!collab.getName().equals(""))
            collab.getName();
        labelName.setText(collab.getName());

        // With several roles the highest id wins: roles [5, 7] give 7, shown as Can Edit on the
        // light blue bar. A non-null list must hold at least one id for Collections.max to return
        // a value.
        if(collab.getAuthRoleIds() != null) {
            authRoleIdMax = Collections.max(collab.getAuthRoleIds());
            labelAccess.setText(accessNameMap.get(authRoleIdMax));
            colorBar.setBackgroundResource(colorMap.get(authRoleIdMax));
        }
        else {
            // Without a role list the row shows - on a white bar.
            labelAccess.setText("-");
            colorBar.setBackgroundResource(R.color.white);
        }

        final ImageView buttonDetails = (ImageView) convertView.findViewById(R.id.buttonDetails);
        // The listener captures this row's collaborator, and a recycled view gets a new listener
        // on each bind that replaces the old one.
        buttonDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(context, CollabDetailsActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The details screen receives the fleet number and collaborator id as extras, plus
                // the company type below.
                newIntent.putExtra("collabFleet", fleetNumber);
                newIntent.putExtra("collabId", collab.getId());
                // The highest role is recomputed from the collaborator when the details button is
                // clicked. Without roles 0 is passed, which the details screen shows as no access
                // level.
                newIntent.putExtra("authRoleId", collab.getAuthRoleIds() != null ? Collections.max(collab.getAuthRoleIds()) : Integer.valueOf(0));
                newIntent.putExtra("companyTypeId", collab.getCompanyType());
                context.startActivity(newIntent);
            }
        });

        return convertView;
    }
}
