/*
 * Shows a dialog holding only a check mark image on a transparent background; tapping the image
 * dismisses it. The host activity must implement OnCheckMarkClickedListener, cast in onAttach, and
 * onDetach reports to it, so the host hears of the close after the dialog goes away.
 */
package com.elrimex.enginemanager.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.interfaces.OnCheckMarkClickedListener;

public class CheckMarkFragment extends DialogFragment{
    /**
     * Set in onAttach to the host activity and used in onDetach.
     */
    OnCheckMarkClickedListener callback;

    /**
     * Takes no arguments, so nothing needs restoring when the system recreates the dialog.
     */
    public static CheckMarkFragment newInstance(){
        CheckMarkFragment fragment = new CheckMarkFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clears the window's default dialog background so only the inflated layout's own drawing
        // shows around the check mark.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return inflater.inflate(R.layout.fragment_check_mark, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ImageView checkMark = (ImageView) view.findViewById(R.id.buttonCheckMark);

        checkMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Dismissing detaches the fragment, and onDetach is where onCheckMarkClicked is
                // called.
                dismiss();
            }
        });


    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnCheckMarkClickedListener; any other activity makes this cast
        // throw ClassCastException when the dialog attaches.
        callback = (OnCheckMarkClickedListener) context;
    }
    @Override
    public void onDetach() {

        // The listener fires on every detach, not only after a tap. Closing the dialog any other
        // way also reports a click; a configuration change, which only recreates it, does not.
        if (!getActivity().isChangingConfigurations()) {
            callback.onCheckMarkClicked();
        }
        super.onDetach();
    }

}
