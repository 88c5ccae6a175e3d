package com.elrimex.enginemanager.interfaces;

/**
 * Interface that provides a callback when an access token check is complete
 * <br>
 * used with the following classes:
 * <ul>
 *     <li>{@link com.elrimex.enginemanager.utils.AuthUtils}</li>
 * </ul>
 */
public interface OnTokenRefreshResponseListener {
    /**
     * True when the token is still valid or was refreshed; false when refresh failed.
     */
    void onTokenChecked(boolean updated);
}
