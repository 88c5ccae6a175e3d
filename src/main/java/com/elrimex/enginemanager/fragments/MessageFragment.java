/*
 * Shows a message dialog whose text and int close code come from newInstance. Both the OK button
 * and the close image dismiss it, and onDetach hands closeCode back unchanged to the host
 * activity, which must implement OnDialogFragmentClosedListener.
 */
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
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;

public class MessageFragment extends DialogFragment {

    /**
     * Read in onCreate from the arguments newInstance sets, so each dialog keeps its own text and
     * close code, also when the system recreates it.
     */
    String dialogText = "";
    /**
     * Whatever value newInstance received; it is passed back to the host and not read otherwise
     * here.
     */
    int closeCode;
    OnDialogFragmentClosedListener callback;

    /**
     * The Bundle keys "dialogText" and "closeCode" must match those read in onCreate.
     */
    public static MessageFragment newInstance(String dialogText, int closeCode) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString("dialogText", dialogText);
        args.putInt("closeCode", closeCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Overwrites the "" default with the argument, which is null if null was passed to
        // newInstance.
        dialogText = getArguments().getString("dialogText");
        closeCode = getArguments().getInt("closeCode");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ((TextView)view.findViewById(R.id.labelText)).setText(dialogText);
        ((Button)view.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Same effect as the close image below; either way onDetach reports closeCode.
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
        // The host must implement OnDialogFragmentClosedListener; otherwise this cast throws
        // ClassCastException on attach.
        callback = (OnDialogFragmentClosedListener) context;
    }

    @Override
    public void onDetach() {
        // Reported on every detach, so the host receives closeCode however the dialog was closed;
        // not on a configuration change, which only recreates the dialog.
        if (!getActivity().isChangingConfigurations()) {
            callback.onDialogFragmentClosed(closeCode);
        }
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain labelText, buttonOk and buttonClose, looked up in onViewCreated,
        // whose casts require a TextView, a Button and an ImageView.
        return inflater.inflate(R.layout.fragment_message, container, false);
    }
}
