package com.obrozo.blecommunication.eventbus;

/**
 * The manager's new connection state (one of the TGBleManager STATE_ values).
 */
public class ConnectionStateChangedEvent {

    public final int state;

    public ConnectionStateChangedEvent(int state) {
        this.state = state;
    }
}
