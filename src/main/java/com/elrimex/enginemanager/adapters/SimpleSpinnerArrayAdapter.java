/*
 * Shows a list of strings in a spinner, using one custom row layout for both the closed spinner
 * and its drop-down list.
 */
package com.elrimex.enginemanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;

import java.util.ArrayList;

public class SimpleSpinnerArrayAdapter extends ArrayAdapter<String>
{
    public SimpleSpinnerArrayAdapter(Context context, ArrayList<String> users)
    {
        // Resource id 0 is passed because getView inflates its own row layout instead of relying
        // on ArrayAdapter's default.
        super(context, 0, users);
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Drop-down rows reuse getView, so they look the same as the selected item.
        return getView(position, convertView, parent);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        //Get data
        String optionText = getItem(position);
        //Check existing view for reuse
        if (convertView == null)
        {
            // Passing parent with attach false gives the row its layout params from the parent,
            // while leaving the spinner to attach it.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_simple_spinner, parent, false);
        }
        //Get views
        TextView labelTextView = (TextView) convertView.findViewById(R.id.labelOption);
        //Populate data into template view
        if (labelTextView != null)
        {
            // Text is set only if the inflated layout contains labelOption.
            labelTextView.setText(optionText);
        }
        //Return view to render
        return convertView;
    }
}
