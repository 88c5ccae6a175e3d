/*
 * Lists engine events, one row per Event, with its engine serial number, airport and event type,
 * plus an indicator image whose visibility follows the event's resolved value.
 */
package com.elrimex.enginemanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.classes.Event;
import com.elrimex.enginemanager.utils.StringParseUtils;

import java.util.ArrayList;

public class EventListArrayAdapter extends ArrayAdapter<Event> {

    public EventListArrayAdapter(Context context, ArrayList<Event> obj) {
        super(context, 0, obj);
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        final Event e = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_event_list, parent
                    , false);

        final ImageView imageResolved = (ImageView) convertView.findViewById(R.id.imageResolved);
        final TextView labelEsn = (TextView) convertView.findViewById(R.id.labelEsn);
        final TextView labelAirport = (TextView) convertView.findViewById(R.id.labelAirport);
        final TextView labelEventType = (TextView) convertView.findViewById(R.id.labelEventType);

        // isResolved returns a number, not a boolean: any non-zero value hides the image while
        // keeping its space, and only 0 shows it.
        if(e.isResolved() != 0)
            imageResolved.setVisibility(View.INVISIBLE);
        else
            imageResolved.setVisibility(View.VISIBLE);

        labelEsn.setText(e.getEsn());
        // The airport text goes through decodeUnicode before display; the serial number and event
        // type are shown as given.
        labelAirport.setText(StringParseUtils.decodeUnicode(e.getAirport()));
        labelEventType.setText(e.getEventType());

        return convertView;
    }
}
