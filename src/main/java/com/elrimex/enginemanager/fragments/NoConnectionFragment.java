package com.elrimex.enginemanager.fragments;

/**
 * Message dialog telling that the device has no network connection. As with MessageFragment, OK
 * and close both dismiss, and the host is told the close code on detach.
 */
public class NoConnectionFragment extends MessageFragment {

    public static NoConnectionFragment newInstance(int closeCode) {
        NoConnectionFragment fragment = new NoConnectionFragment();
        // The arguments MessageFragment reads, as its own newInstance sets them.
        fragment.setArguments(MessageFragment.newInstance("No internet connection. Please check your connection and try again.", closeCode).getArguments());
        return fragment;
    }
}
