package com.obrozo.blecommunication;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

/**
 * Base for device types. Every hook does nothing and isConnected reports false unless a subclass
 * overrides it.
 */
public abstract class Device 
{
	void setState(int s) {}

	void setName(String s) {}

	void setAddress(String s) {}

	void setHandler(Handler h) {}

	void setNotificationEnabled(boolean z) {}

	void close() {}

	public boolean isConnected() {
		return false;
	}

	void onDisconnected() {}

	void stopTimers() {}

	void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {}

	void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {}

	void resetState() {}

}
