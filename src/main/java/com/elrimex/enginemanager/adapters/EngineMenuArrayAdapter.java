/*
 * Shows the engine menu's category names as a plain list, one inflated category row per string.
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

public class EngineMenuArrayAdapter extends ArrayAdapter<String> {

    public EngineMenuArrayAdapter(Context context, ArrayList<String> obj) {
        super(context, 0, obj);
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        // The item at this position is used directly as the label text.
        final String category = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.category_engine_menu, parent,
                    false);


        final TextView labelCategory = (TextView) convertView.findViewById(R.id.labelCategory);

        // The label is set only if the layout contains it; otherwise the row is returned
        // unchanged.
        if(labelCategory != null)
            labelCategory.setText(category);

        return convertView;
    }
}
