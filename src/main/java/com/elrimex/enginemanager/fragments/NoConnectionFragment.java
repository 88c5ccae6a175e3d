package com.elrimex.enginemanager.fragments;

import android.os.Bundle;

/**
 * Message dialog telling that the device has no network connection. As with MessageFragment, OK
 * and close both dismiss, and the host is told the close code on detach.
 */
public class NoConnectionFragment extends MessageFragment {

    public static NoConnectionFragment newInstance(int closeCode) {
        NoConnectionFragment fragment = new NoConnectionFragment();
        Bundle args = new Bundle();
        args.putString("dialogText", "No internet connection. Please check your connection and try again.");
        args.putInt("closeCode", closeCode);
        fragment.setArguments(args);
        return fragment;
    }
}
