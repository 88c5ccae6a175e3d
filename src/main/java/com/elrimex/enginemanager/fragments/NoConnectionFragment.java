package com.elrimex.enginemanager.fragments;

/**
 * Message dialog telling that the device has no network connection. As with MessageFragment, OK
 * and close both dismiss, and the host is told the close code on detach.
 */
public class NoConnectionFragment extends MessageFragment {

    public static NoConnectionFragment newInstance(int closeCode) {
        MessageFragment.dialogText = "No internet connection. Please check your connection and try again.";
        MessageFragment.closeCode = closeCode;
        return new NoConnectionFragment();
    }
}
