/*
 * Handles Google Cloud Messaging callbacks for the app. Registering and unregistering set the
 * global ConferenceApp.IS_GCM_REGISTERED flag and pass the registration id to the app's server
 * through GCMServerUtil. Each incoming message with non-empty text is shown as a push notification
 * stamped with its time. The message is then handed to every listener added through the static
 * register method. The listener list is static, so all service instances share it.
 */
package com.valtavia.conference;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.valtavia.conference.interfaces.GCMMessageListener;
import com.valtavia.conference.util.GCMServerUtil;
import com.valtavia.conference.util.NotificationHandler;
import com.valtavia.conference.util.Util;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Static, so a listener stays registered across service instances until it is unregistered
     * explicitly.
     */
    private static ArrayList<GCMMessageListener> listeners = new ArrayList<GCMMessageListener>();

    public GCMIntentService() {
        // The sender id given to the base class names the project whose messages this service
        // accepts.
        super(ConferenceApp.GCM_SENDER_ID);
    }

    public static void registerGCMMessageListener(GCMMessageListener listener) {
        // The contains check keeps each listener in the list at most once, so registering again
        // does not deliver a message twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregisterGCMMessageListener(GCMMessageListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        if (ConferenceApp.isDebug()) {
            Log.d("GCMBaseIntentService", "Device registered: regId = " + regId);
        }
        ConferenceApp.IS_GCM_REGISTERED = true;
        GCMServerUtil.getInstance().registerOnServer(context, regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        if (ConferenceApp.isDebug()) {
            Log.d("GCMBaseIntentService", "Device unregistered");
        }
        ConferenceApp.IS_GCM_REGISTERED = false;
        GCMServerUtil.getInstance().unregisterOnServer(context, regId);
    }

    @Override
    protected void onError(Context context, String errorId) {
        if (ConferenceApp.isDebug()) {
            Log.d("GCMBaseIntentService", "Received error: " + errorId);
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        if (ConferenceApp.isDebug()) {
            Log.d("GCMBaseIntentService", "Received message: " + intent.getExtras().toString());
        }
        String message = intent.getExtras().getString(ConferenceApp.GCM_RESPONSE_EXTRA_MSG);
        // The "" default means a missing time fails to parse and the fallback below applies.
        String time = intent.getExtras().getString(ConferenceApp.GCM_RESPONSE_EXTRA_TIME, "");
        if (Util.isNotNullOrEmpty(message)) {
            // Defaults to the current time in seconds. It is replaced only when the sent time
            // parses as a long; for example "abc" or "" keeps the current time.
            long t = System.currentTimeMillis() / 1000L;
            try {
                t = Long.valueOf(time);
            } catch (NumberFormatException e) { }
            NotificationHandler.showPushMessageNotification(context, message, t);
        }

        // Walking backwards means removing a null entry at i shifts only entries already visited,
        // so no listener is skipped.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            GCMMessageListener l = listeners.get(i);
            if (l == null) {
                listeners.remove(i);
            } else {
                l.onMessage(intent);
            }
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i("GCMBaseIntentService", "Received deleted messages notification (" + total + ")");
    }

    @Override
    public void onDestroy() {
        // IntentService's onDestroy quits the worker thread's looper.
        super.onDestroy();
        if (Looper.myLooper() == null) {
            Looper.myLooper().quit();
        }
    }
}
