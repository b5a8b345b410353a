package com.elrerel.callCollector;

/**
 * Hears the order server's replies to actions, and that the server could not be reached.
 */
public interface CallCollectorListener {

    void onActionResponse(String action, String responseObject, Object data);

    void noInternetConnection();
}
