/*
 * Shows a dialog whose email button opens a prefilled mailto message asking for engines to be
 * added to the user's fleet, plus two buttons that just close it. newInstance stores a close code
 * in the arguments and onCreate reads it back. onDetach hands that code to the host activity
 * captured in onAttach, which must implement OnDialogFragmentClosedListener. The email button
 * needs a connection: online it launches a mail intent, offline it stacks a NoConnectionFragment
 * on top instead.
 */
package com.elrimex.enginemanager.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.elrimex.enginemanager.utils.AuthUtils;
import com.elrimex.enginemanager.utils.NetworkUtils;

public class NoEnginesFragment extends DialogFragment implements OnDialogFragmentClosedListener {

    /**
     * Host activity, set in onAttach; onDetach reports closeCode through it.
     */
    OnDialogFragmentClosedListener callback;
    /**
     * Read from resources in onViewCreated, before any click can use it to build the mailto
     * address.
     */
    private String EMAIL_ADDRESS;
    /**
     * Read in onCreate from the arguments newInstance sets, so each dialog reports its own code,
     * also when the system recreates it.
     */
    private int closeCode;

    public NoEnginesFragment() {
    }

    /**
     * The caller picks what the host gets back on close, e.g. newInstance(3) makes onDetach call
     * onDialogFragmentClosed(3).
     */
    public static NoEnginesFragment newInstance(int code) {
        NoEnginesFragment fragment = new NoEnginesFragment();
        Bundle args = new Bundle();
        args.putInt("closeCode", code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt yields 0 when the key is missing.
        closeCode = getArguments().getInt("closeCode");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        EMAIL_ADDRESS = getResources().getString(R.string.email_address);

        // Dismissing removes the fragment, which leads to onDetach, where the close code is sent.
        Button buttonOk = (Button) view.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ImageView buttonClose = (ImageView) view.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView buttonEmail = (TextView) view.findViewById(R.id.buttonEmail);
        buttonEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An offline tap shows the no-connection dialog rather than launching a mail app.
                if(NetworkUtils.haveConnection(getActivity())) {

                    // Called with the activity and its content root view before the mail intent
                    // starts; its result is not used here.
                    AuthUtils.checkTokenForExpiration(
                            getActivity(),
                            getActivity().findViewById(android.R.id.content)
                    );

                    String subject = "I am interested in adding engines to my fleet in Engine Manager";
                    String body = "Dear Northwind sales representative:\n\nI would like to upload disk sheets to Engine Manager!\n\nPlease contact me at your nearest convenience.";
                    // Uri.encode percent-encodes spaces, punctuation and the body's newlines so
                    // they stay inside the mailto query values, e.g. a space becomes %20 and a
                    // newline %0A.
                    subject = Uri.encode(subject);
                    body = Uri.encode(body);

                    // ACTION_VIEW on a mailto: URI lets the system pick an app that handles that
                    // scheme; startActivity throws ActivityNotFoundException when none does.
                    Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                    String uriText =
                        "mailto:" + EMAIL_ADDRESS +
                        "?subject=" + subject +
                        "&body=" + body;

                    Uri uri = Uri.parse(uriText);

                    emailIntent.setData(uri);
                    startActivity(emailIntent);
                }
                else {
                    // commitNowAllowingStateLoss runs the transaction at once and does not throw
                    // if the activity state was already saved.
                    NoConnectionFragment messageFragment = NoConnectionFragment.newInstance(0);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(messageFragment, "fragment_message")
                            .commitNowAllowingStateLoss();
                }

            }
        });


    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The cast throws ClassCastException when the host does not implement the listener, so
        // every activity that shows this dialog must.
        callback = (OnDialogFragmentClosedListener) context;

    }

    @Override
    public void onDetach() {

        // This runs on every detach, whichever button closed the dialog, so the host always
        // receives closeCode; not on a configuration change, which only recreates the dialog.
        if (!getActivity().isChangingConfigurations()) {
            callback.onDialogFragmentClosed(closeCode);
        }
        super.onDetach();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_no_engines, container, false);
    }

    /**
     * Required by the interface but empty; only the host's implementation acts on the code.
     */
    @Override
    public void onDialogFragmentClosed(int code) {

    }
}
