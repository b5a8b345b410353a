package com.elrerel.callCollector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a reply of the order server to every registered listener. A reply is a JSON object
 * {"action": ..., "status": ..., "data": {...}}; "ok" is the status of success. Run as a Runnable it
 * parses the reply it was made with; parseReceivedData parses one on the calling thread.
 */
public class CallCollectorActionRunnable implements Runnable {

    private final String ontvangenData;

    public CallCollectorActionRunnable(String ontvangenData) {
        this.ontvangenData = ontvangenData;
    }

    @Override
    public void run() {
        parseReceivedData(ontvangenData);
    }

    public void parseReceivedData(String ontvangenData) {
        JSONObject antwoord;
        try {
            antwoord = new JSONObject(ontvangenData);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        JSONObject data = antwoord.optJSONObject("data");
        if (null == data) data = new JSONObject();
        String action = JSON.getStringFromJSONObject(antwoord, "action");
        String status = JSON.getStringFromJSONObject(antwoord, "status");
        for (CallCollectorListener listener : CallCollector.getListeners()) {
            listener.onActionResponse(action, status, data);
        }
    }
}
