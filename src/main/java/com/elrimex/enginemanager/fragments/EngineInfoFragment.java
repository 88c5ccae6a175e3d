/*
 * Shows a read-only dialog with an engine's location, limiter, build and updated-at text.
 * newInstance packs the four values into the arguments Bundle, onCreate copies them into fields,
 * and onViewCreated writes them to labels, using "-" for an empty location or a zero number. The
 * close image dismisses it, and nothing is reported back to the host.
 */
package com.elrimex.enginemanager.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;

public class EngineInfoFragment extends DialogFragment {

    /**
     * Read in onCreate from the arguments newInstance sets, so each dialog keeps its own values,
     * also when the system recreates it.
     */
    private int build, limiter;
    private String location, updatedAt;


    /**
     * The keys here must match the ones read in onCreate; a mismatched key reads back as null or
     * 0.
     */
    public static EngineInfoFragment newInstance(String location, int limiter, int build, String updatedAt) {
        EngineInfoFragment fragment = new EngineInfoFragment();
        Bundle args = new Bundle();
        args.putString("location", location);
        args.putInt("limiter", limiter);
        args.putInt("build", build);
        args.putString("updatedAt", updatedAt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // getArguments() holds these values only when the dialog was built through newInstance.
        location = getArguments().getString("location");
        limiter = getArguments().getInt("limiter");
        build = getArguments().getInt("build");
        updatedAt = getArguments().getString("updatedAt");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_engine_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // location must not be null, since equals is called on it; "" shows as "-". The number
        // labels below follow the same rule, so limiter 0 shows "-" and limiter 7 shows "7", while
        // updatedAt is shown as given with no placeholder.
        String locationText = location.equals("") ? "-" : location;

        ((TextView)view.findViewById(R.id.labelLocation)).setText(locationText);
        ((TextView)view.findViewById(R.id.labelLimiter)).setText(limiter == 0 ? "-" : Integer.toString(limiter));
        ((TextView)view.findViewById(R.id.labelBuild)).setText(build == 0 ? "-" : Integer.toString(build));
        ((TextView)view.findViewById(R.id.labelUpdatedAt)).setText(updatedAt);

        ((ImageView)view.findViewById(R.id.buttonClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){

                // Closes the dialog only; no listener is called.
                dismiss();
            }
        });
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        // No cast of the host here, so any activity can show this dialog.
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
