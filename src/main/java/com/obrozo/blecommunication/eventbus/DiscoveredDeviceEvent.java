package com.obrozo.blecommunication.eventbus;

import android.bluetooth.BluetoothDevice;

/**
 * A band seen by a scan, with its signal strength and advertisement.
 */
public class DiscoveredDeviceEvent {

    public final BluetoothDevice device;

    public final int rssi;

    public final byte[] scanRecord;

    public DiscoveredDeviceEvent(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
