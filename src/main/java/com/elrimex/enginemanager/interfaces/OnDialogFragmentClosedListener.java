package com.elrimex.enginemanager.interfaces;

/**
 * Interface that provides a callback when a dialog fragment is closed
 */
public interface OnDialogFragmentClosedListener {
    /**
     * The meaning of result is agreed between the dialog and the implementer.
     */
    void onDialogFragmentClosed(int result);
}
