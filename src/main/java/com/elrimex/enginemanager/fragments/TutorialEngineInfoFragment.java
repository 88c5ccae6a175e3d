/*
 * Shows a read-only dialog of four engine details: location, limiter, build and last update time.
 * newInstance stores them in arguments, onCreate copies them into fields, and onViewCreated writes
 * them to labels, showing "-" for an empty string or zero. The close icon is the only control and
 * just dismisses the dialog; onAttach and onDetach add nothing to the base behavior.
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

public class TutorialEngineInfoFragment extends DialogFragment {

    /**
     * Read in onCreate from the arguments newInstance sets, so each dialog keeps its own values,
     * also when the system recreates it.
     */
    private String updatedAt;
    private String location;
    private int limiter;
    private int build;

    public TutorialEngineInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Parameter order differs from bundle order, but each value goes under its own key, so order
     * matters only to callers: location first, updatedAt last.
     */
    public static TutorialEngineInfoFragment newInstance(
            String location,
            int limiter,
            int build,
            String updatedAt
    ) {

        TutorialEngineInfoFragment fragment = new TutorialEngineInfoFragment();

        Bundle args = new Bundle();
        args.putString("updatedAt", updatedAt);
        args.putString("location", location);
        args.putInt("limiter", limiter);
        args.putInt("build", build);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        updatedAt = getArguments().getString("updatedAt");
        location = getArguments().getString("location");
        // getInt yields 0 for a missing key, which onViewCreated shows as "-".
        limiter = getArguments().getInt("limiter");
        build = getArguments().getInt("build");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tutorial_engine_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // For example, build 0 shows "-", limiter 250 shows "250", and an empty updatedAt shows
        // "-"; a non-empty updatedAt string is shown as given.
        String loc = location.equals("") ? "-" : location;
        String bld = build == 0 ? "-" : Integer.toString(build);
        String limit = limiter == 0 ? "-" : Integer.toString(limiter);
        String updAt = updatedAt.equals("") ? "-" : updatedAt;

        TextView labelLocation = (TextView) view.findViewById(R.id.labelLocation);
        TextView labelLimiter  = (TextView) view.findViewById(R.id.labelLimiter);
        TextView labelBuild = (TextView) view.findViewById(R.id.labelBuild);
        TextView labelUpdatedAt = (TextView) view.findViewById(R.id.labelUpdatedAt);

        labelLocation.setText(loc);
        labelLimiter.setText(limit);
        labelBuild.setText(bld);
        labelUpdatedAt.setText(updAt);

        // Besides this icon, the back button also closes the dialog, since it stays cancelable.
        ImageView buttonClose = (ImageView) view.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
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
