package com.elrimex.enginemanager.interfaces;

/**
 * Interface that provides a callback when a user clicks the <b>Check Mark</b>
 */
public interface OnCheckMarkClickedListener {
    /**
     * Takes no arguments, so any state the click needs must already be held by the implementer.
     */
    void onCheckMarkClicked();
}
