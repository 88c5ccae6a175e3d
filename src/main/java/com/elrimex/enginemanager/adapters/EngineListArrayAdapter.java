/*
 * Shows a list of engines, one row per EngineSimple, with its serial number and its location read
 * from the item at that position.
 */
package com.elrimex.enginemanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.classes.EngineSimple;

import java.util.ArrayList;

public class EngineListArrayAdapter extends ArrayAdapter<EngineSimple> {

    public EngineListArrayAdapter(Context context, ArrayList<EngineSimple> obj) {
        super(context, 0, obj);
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        final EngineSimple e = getItem(position);

        // A recycled row is reused as is; both labels are set on every bind, so no text from an
        // earlier engine remains.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_engine_list, parent, false);


        // The serial number goes into the labelNumber view.
        final TextView labelEsn = (TextView) convertView.findViewById(R.id.labelNumber);
        final TextView labelLocation = (TextView) convertView.findViewById(R.id.labelLocation);

        labelEsn.setText(e.getEsn());
        labelLocation.setText(e.getLocation());

        return convertView;
    }
}
