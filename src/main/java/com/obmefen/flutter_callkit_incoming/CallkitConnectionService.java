/*
 * When Telecom reports an incoming call, this builds a CallkitConnection under the callId string
 * from the request extras. It marks the connection ringing before handing it back, so find sees it
 * right away in STATE_RINGING.
 */
package com.obmefen.flutter_callkit_incoming;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

/** Creates a ringing CallkitConnection for each incoming call that Telecom hands over. */
public final class CallkitConnectionService extends ConnectionService {
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle phoneAccount,
                                                 ConnectionRequest request) {
        CallkitConnection connection =
                new CallkitConnection(request.getExtras().getString("callId"));
        connection.setRinging();
        return connection;
    }
}
