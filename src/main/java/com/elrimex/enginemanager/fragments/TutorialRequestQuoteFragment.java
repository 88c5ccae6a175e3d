package com.elrimex.enginemanager.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.utils.CurrencyUtils;
import com.elrimex.enginemanager.utils.TutorialUtils;

/**
 * Tutorial version of the quote dialog. It shows the sample part's value and, the first time, an
 * intro message; Request explains what the real dialog does instead of calling the server.
 */
public class TutorialRequestQuoteFragment extends DialogFragment {

    /**
     * Read in onCreate from the arguments newInstance sets, so each dialog keeps its own value,
     * also when the system recreates it.
     */
    private int cycleValue;

    public static TutorialRequestQuoteFragment newInstance(int value) {
        TutorialRequestQuoteFragment fragment = new TutorialRequestQuoteFragment();
        fragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putInt("cycleValue", value);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cycleValue = getArguments().getInt("cycleValue");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_request_quote, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.labelCycleValue)).setText(cycleValue == 0 ? "-" : CurrencyUtils.format(cycleValue));

        // The intro message shows once; TutorialSplashActivity sets the flag again. It is posted,
        // since this runs while the fragment manager is still adding this dialog.
        final SharedPreferences dialogSharedPrefs = getActivity().getSharedPreferences("TutorialDialogs", Context.MODE_PRIVATE);
        if (dialogSharedPrefs.getBoolean("quoteRequest", true)) {
            dialogSharedPrefs.edit().putBoolean("quoteRequest", false).apply();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showMessage("This is a quote request.  When a price is blue, that part is available on the market, and you can ask its seller for a quote on it.");
                    TutorialUtils.incrementMessageCount(getActivity(), getActivity().getSupportFragmentManager());
                }
            });
        }

        ((Button) view.findViewById(R.id.buttonRequest)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessage("Outside the tutorial, Request sends your quote request for this part to its seller, who will contact you with a quote.");
                dismiss();
            }
        });
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        ((Button) view.findViewById(R.id.buttonCancel)).setOnClickListener(close);
        ((ImageView) view.findViewById(R.id.buttonClose)).setOnClickListener(close);
    }

    private void showMessage(String text) {
        MessageFragment messageFragment = MessageFragment.newInstance(text, 0);
        getActivity().getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
    }
}
