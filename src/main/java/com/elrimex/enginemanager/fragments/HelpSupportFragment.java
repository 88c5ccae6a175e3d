/*
 * Shows a fixed help dialog inflated from its own layout. The close image dismisses it, and it
 * keeps no state or arguments, so a recreated dialog needs nothing restored.
 */
package com.elrimex.enginemanager.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrimex.engine_manager_android.R;

/**
 * The drawer's About and help dialog. It opens on any screen, so it needs no listener from its
 * host; close dismisses.
 */
public class HelpSupportFragment extends DialogFragment {

    /**
     * Sets no arguments bundle, since the dialog reads none.
     */
    public static HelpSupportFragment newInstance() {
        return new HelpSupportFragment();
    }

    /**
     * Runs after onCreateView has returned the inflated layout, so buttonClose is looked up inside
     * that layout.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ((ImageView)view.findViewById(R.id.buttonClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                dismiss();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_support, container, false);
    }
}
