/*
 * Builds a form-encoded POST from an action's fields plus the app name, version and platform,
 * sends it on a background thread after a delay, and posts the reply body to the main looper,
 * where a CallCollectorActionRunnable hands it to the registered listeners. The listener list is
 * static and shared by all callers, and it is read only when a reply is delivered, so a listener
 * added while a request runs still hears that reply. A failed or interrupted request is logged
 * and, when the caller asks for it, reported to the listeners as noInternetConnection instead.
 */
package com.elrerel.callCollector;

import android.os.Handler;
import android.os.Looper;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.fotolux.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends actions to the order server and hands its replies to the registered listeners on the main
 * thread.
 */
public class CallCollector {

    /**
     * The system property that points the app at another order server, such as a stand-in.
     */
    public static final String SERVER_ADRES_INSTELLING = "fotolux.server";

    /**
     * Copy-on-write, so the main thread can iterate it while another thread adds or removes a
     * listener without a ConcurrentModificationException.
     */
    private static final List<CallCollectorListener> listeners = new CopyOnWriteArrayList<CallCollectorListener>();

    public static String getServerAdres() {
        // Read on every request, so setting the property changes the target of the next request;
        // without it the built-in address is used.
        return System.getProperty(SERVER_ADRES_INSTELLING, "https://www.upload-service.example/appdata/requestHandler.php");
    }

    static List<CallCollectorListener> getListeners() {
        return listeners;
    }

    public static void addCallCollectorListener(CallCollectorListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeCallCollectorListener(CallCollectorListener listener) {
        listeners.remove(listener);
    }

    /**
     * Posts the action with its data after the delay, on a thread of its own. The reply goes to the
     * listeners; without one, they hear noInternetConnection when meldGeenVerbinding is set.
     */
    public static void addAction(final String action, final HashMap<String, Object> data, final int vertraging, final boolean meldGeenVerbinding) {
        // Copies the caller's map, so the standard fields added below leave it unchanged; these
        // four keys overwrite any same-named key in data.
        final HashMap<String, Object> velden = new HashMap<String, Object>(data);
        velden.put("actions", action);
        // Resolved on the calling thread through BaseModel's current activity, which must already
        // be set.
        velden.put("appnaam", BaseModel.getStringFromResources(R.string.app_name_call_collector));
        velden.put("huidigeversie", BaseModel.getStringFromResources(R.string.app_version));
        velden.put("os", "android");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posting through a main-looper handler makes every listener call run on the UI
                // thread, whichever thread started the request.
                Handler handler = new Handler(Looper.getMainLooper());
                try {
                    // The delay is in milliseconds; an interrupt during the wait skips the request
                    // and takes the failure path.
                    Thread.sleep(vertraging);
                    handler.post(new CallCollectorActionRunnable(verstuur(velden)));
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    if (meldGeenVerbinding) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (CallCollectorListener listener : listeners) listener.noInternetConnection();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Sends all fields as one POST body and returns the whole reply as a string, or "" when the
     * body is empty.
     */
    private static String verstuur(HashMap<String, Object> velden) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> veld : velden.entrySet()) {
            if (body.length() > 0) body.append('&');
            // Pairs are joined in the map's iteration order and each value goes through
            // String.valueOf; for example a=1 and b="x y" give a=1&b=x+y.
            body.append(URLEncoder.encode(veld.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(veld.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(getServerAdres()).openConnection();
        // Output must be enabled before getOutputStream is called, or writing the body fails.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream uitvoer = connection.getOutputStream()) {
            uitvoer.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException for an HTTP error status, so such a reply takes the
        // same path as no connection.
        try (InputStream invoer = connection.getInputStream()) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // stream as one token.
            Scanner antwoord = new Scanner(invoer, "UTF-8").useDelimiter("\\A");
            return antwoord.hasNext() ? antwoord.next() : "";
        } finally {
            connection.disconnect();
        }
    }
}
