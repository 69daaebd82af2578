/*
 * Keeps every call's Telecom connection in a static map keyed by call id, and reports answer,
 * reject and disconnect to every registered callback. The constructor adds the connection to the
 * map. Ending a call disconnects and destroys the connection and takes it out of the map before
 * the event goes out. Each callback gets the event and a Bundle whose callId entry holds the id.
 */
package com.obmefen.flutter_callkit_incoming;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Telecom connection of one CallKit call, findable by its call id until it ends. */
public final class CallkitConnection extends Connection {
    public static final Companion Companion = new Companion();

    /**
     * Plain HashMap with no locking. A later connection built with the same id replaces the
     * earlier entry, so find then returns the newer one.
     */
    private static final Map<String, CallkitConnection> live = new HashMap<>();
    /**
     * Copy-on-write, so that send can loop over a snapshot while a callback registers or
     * unregisters during delivery.
     */
    private static final List<CallkitEventCallback> callbacks = new CopyOnWriteArrayList<>();

    private final String callId;

    public CallkitConnection(String callId) {
        this.callId = callId;
        live.put(callId, this);
    }

    @Override
    public void onAnswer() {
        // The connection turns active before callbacks hear ACCEPT, so a callback that reads the
        // state sees STATE_ACTIVE.
        setActive();
        send(CallkitEventCallback.CallEvent.ACCEPT);
    }

    @Override
    public void onReject() {
        end(DisconnectCause.REJECTED, CallkitEventCallback.CallEvent.DECLINE);
    }

    @Override
    public void onDisconnect() {
        end(DisconnectCause.LOCAL, CallkitEventCallback.CallEvent.END);
    }

    private void end(int cause, CallkitEventCallback.CallEvent event) {
        setDisconnected(new DisconnectCause(cause));
        destroy();
        // The two-argument remove leaves the entry alone when a newer connection has since taken
        // the same id. Only this instance's own entry is dropped.
        live.remove(callId, this);
        send(event);
    }

    private void send(CallkitEventCallback.CallEvent event) {
        Bundle extra = new Bundle();
        extra.putString("callId", callId);
        for (CallkitEventCallback callback : callbacks) {
            callback.onCallEvent(event, extra);
        }
    }

    public static final class Companion {
        /** The live connection of callId, or null. */
        public Connection find(String callId) {
            return live.get(callId);
        }

        public void register(CallkitEventCallback callback) {
            callbacks.add(callback);
        }

        public void unregister(CallkitEventCallback callback) {
            callbacks.remove(callback);
        }
    }
}
