/*
 * Shows a dialog with OK, close and website controls, carrying an int close code from newInstance.
 * OK and close dismiss it; the website control, when a network connection exists, runs the token
 * expiration check and opens the site in a viewing app, and otherwise adds a no-connection dialog
 * on top. onAttach casts the host activity to OnDialogFragmentClosedListener, and onDetach reports
 * closeCode to it.
 */
package com.elrimex.enginemanager.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.AuthUtils;
import com.elrimex.enginemanager.utils.NetworkUtils;

public class NoCollabsFragment extends DialogFragment {

    /**
     * Assigned in onViewCreated before the website listener can run, so it is set whenever that
     * listener reads it.
     */
    private String ELRIMEX_URL;
    /**
     * Read in onCreate from the arguments newInstance sets, so each dialog keeps its own code,
     * also when the system recreates it.
     */
    int closeCode;
    OnDialogFragmentClosedListener callback;

    /**
     * Only the close code is passed; the dialog's text comes from its layout.
     */
    public static NoCollabsFragment newInstance(int closeCode){
        NoCollabsFragment fragment = new NoCollabsFragment();
        Bundle args = new Bundle();
        args.putInt("closeCode", closeCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Arguments survive recreation, so closeCode is the same after a rotation.
        closeCode = getArguments().getInt("closeCode");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ELRIMEX_URL = "http://www.site.example";

        ((Button)view.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Dismissing leads to onDetach, which reports closeCode.
                dismiss();
            }
        });
        ((ImageView)view.findViewById(R.id.buttonClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                dismiss();
            }
        });
        ((TextView)view.findViewById(R.id.buttonWebsite)).setOnClickListener(new View.OnClickListener() {
            // Does not dismiss this dialog; it stays open under the opened page or the
            // no-connection dialog.
            @Override
            public void onClick(View v){

                /* if connection available */
                if(NetworkUtils.haveConnection(getActivity())){
                    // check whether the token has expired
                    AuthUtils.checkTokenForExpiration(getActivity(), getActivity().findViewById(android.R.id.content));
                    // open the website
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ELRIMEX_URL));
                    // An ACTION_VIEW intent with an http URI lets the system pick an app that can
                    // show the page.
                    startActivity(intent);
                }
                /* no connection */
                else{
                    // Passes 0 as that dialog's argument; its meaning is set by
                    // NoConnectionFragment.
                    NoConnectionFragment noConnectionFragment = NoConnectionFragment.newInstance(0);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Commits at once, so the dialog is added before this click returns, and
                    // allowing state loss avoids an IllegalStateException if the activity state
                    // was already saved; the tag lets the fragment manager find it later.
                    fm.beginTransaction().add(noConnectionFragment, "fragment_no_connection").commitNowAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnDialogFragmentClosedListener, or this cast throws
        // ClassCastException on attach.
        callback = (OnDialogFragmentClosedListener) context;
    }

    @Override
    public void onDetach() {
        // Fires on every detach, including after the website button, so the host always receives
        // closeCode; not on a configuration change, which only recreates the dialog.
        if (!getActivity().isChangingConfigurations()) {
            callback.onDialogFragmentClosed(closeCode);
        }
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_collabs, container, false);
    }

}
