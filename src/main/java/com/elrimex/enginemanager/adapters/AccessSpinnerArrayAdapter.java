/*
 * Binds a list of access-level names to a spinner, drawing the selected item and every drop-down
 * row with the same layout. Each row shows the name as text plus a coloured bar whose colour
 * depends only on the row's position in the list.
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
import java.util.HashMap;

public class AccessSpinnerArrayAdapter extends ArrayAdapter<String> {
    public AccessSpinnerArrayAdapter(Context context, ArrayList<String> obj) {
        super(context, 0, obj);
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        // Drop-down rows reuse getView, so open and closed spinner rows look identical.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        final String access = getItem(position);
        // Colour is keyed by position, not by the text, so the order of the names passed in
        // decides which colour each one gets; only positions 0 to 3 have entries.
        HashMap<Integer, Integer> colorMap = new HashMap<>();
        colorMap.put(0, R.color.pw_orange);
        colorMap.put(1, R.color.pw_raspberry);
        colorMap.put(2, R.color.pw_blue_light);
        colorMap.put(3, R.color.pw_blue_darker);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_access_spinner, parent,
                    false);

        final TextView colorBar = (TextView) convertView.findViewById(R.id.colorBar);
        final TextView labelAccess = (TextView) convertView.findViewById(R.id.labelAccess);


        if(labelAccess != null){
            labelAccess.setText(access);
            colorBar.setBackgroundResource(colorMap.get(position));

        }

        return convertView;
    }
}
