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

/**
 * Behaves like MessageFragment but inflates fragment_message_left.
 */
public class MessageLeftFragment extends DialogFragment {

    /**
     * Read in onCreate from the arguments newInstance sets, so each dialog keeps its own text and
     * close code, also when the system recreates it.
     */
    private int closeCode;
    String dialogText = "";
    OnDialogFragmentClosedListener callback;

    public static MessageLeftFragment newInstance(String dialogText, int closeCode) {
        Bundle args = new Bundle();
        args.putInt("closeCode", closeCode);
        MessageLeftFragment fragment = new MessageLeftFragment();
        args.putString("dialogText", dialogText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        closeCode = getArguments().getInt("closeCode");
        dialogText = getArguments().getString("dialogText");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ((TextView)view.findViewById(R.id.labelText)).setText(dialogText);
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
        // The host activity must implement OnDialogFragmentClosedListener, or this cast throws
        // ClassCastException.
        callback = (OnDialogFragmentClosedListener) context;
    }

    @Override
    public void onDetach() {
        // Runs on any detach but a configuration change's, which only recreates the dialog, so
        // the host gets closeCode whether OK, close or another dismissal ended the dialog.
        if (!getActivity().isChangingConfigurations()) {
            callback.onDialogFragmentClosed(closeCode);
        }
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_left, container, false);
    }
}
