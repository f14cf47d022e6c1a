/*
 * Builds the Telecom connection for each call the app places or receives. Both callbacks read the
 * call id and display name from the request's extras and create a PortConnection, which adds
 * itself to ConnectionManager. The incoming connection starts ringing and the outgoing one starts
 * dialing.
 */
package com.ellazo.manager;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

/**
 * Telecom's entry for the app's self-managed phone account: builds a PortConnection for each call
 * ConnectionManager hands to Telecom, from the call id and display name in the request's extras.
 */
public class PortConnectionService extends ConnectionService {

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        Bundle extras = request.getExtras();
        // A request without a call id gets -1.
        PortConnection connection = new PortConnection(getApplicationContext(), extras.getLong(PortConnection.callIdKey, -1),
                extras.getString(PortConnection.displayNameKey));
        // An incoming call's address comes from the incoming-call address extra, not from the
        // request's address.
        connection.setAddress(extras.getParcelable(android.telecom.TelecomManager.EXTRA_INCOMING_CALL_ADDRESS),
                android.telecom.TelecomManager.PRESENTATION_ALLOWED);
        connection.setRinging();
        return connection;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        Bundle extras = request.getExtras();
        PortConnection connection = new PortConnection(getApplicationContext(), extras.getLong(PortConnection.callIdKey, -1),
                extras.getString(PortConnection.displayNameKey));
        connection.setAddress(request.getAddress(), android.telecom.TelecomManager.PRESENTATION_ALLOWED);
        // The connection starts in the dialing state.
        connection.setDialing();
        return connection;
    }
}
