/*
 * Abstract base whose hooks for bond state, identity, handler, logging, connection events and
 * characteristic callbacks default to no-ops, and isConnected to false, so a subclass overrides
 * only what it needs.
 */
package com.obrozo.blecommunication;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

public abstract class Device 
{
	void setBondState(int s) {}

	void setMfgId(String s) {}

	void setAdvName(String s) {}

	void setHandler(Handler handler) {}

	void setLogEnabled(boolean enabled) {}

	void close() {}

	public boolean isConnected() {
		return false;
	}

	void onDisconnected() {}

	void onConnected() {}

	void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {}

	void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {}

	void findCharacteristics() {}

}
