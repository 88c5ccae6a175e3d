package com.elrimex.enginemanager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;

/**
 * Dialog telling that the device has no network connection; OK and close both dismiss. The host
 * is told the close code on detach.
 */
public class NoConnectionFragment extends DialogFragment {

    /**
     * Static, so all instances share it; the latest newInstance call sets it.
     */
    static int closeCode;
    OnDialogFragmentClosedListener callback;

    public static NoConnectionFragment newInstance(int closeCode) {
        NoConnectionFragment fragment = new NoConnectionFragment();
        NoConnectionFragment.closeCode = closeCode;
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ((Button)view.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                dismiss();
            }
        });
        ((ImageView)view.findViewById(R.id.buttonClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                dismiss();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnDialogFragmentClosedListener, or this cast throws on
        // attach.
        callback = (OnDialogFragmentClosedListener) context;
    }

    @Override
    public void onDetach() {
        callback.onDialogFragmentClosed(closeCode);
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_connection, container, false);
    }
}
