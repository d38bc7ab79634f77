/*
 * Timer task that finishes a Seagull erase: it disables notifications on the device's count
 * characteristic, cancels and clears the device's timer, frees the busy status on bleManager, then
 * reports the normal result.
 */
package com.obrozo.blecommunication;

import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;

import java.util.TimerTask;

final class SeagullEraseTimeout extends TimerTask
{
	SeagullEraseTimeout(SeagullDevice.EraseTask eraseTask) { this.context = eraseTask; }

	public final void run()
	{
		this.context.device.setNotification(this.context.device.countCharacteristic, false);
		if (this.context.device.timer != null) {
			this.context.device.timer.cancel();
			// Clearing the reference after cancel means a later run skips the cancel step instead
			// of dereferencing null.
			this.context.device.timer = null;
		}
		this.context.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
		if (this.context.device.handler != null) {
			this.context.device.handler.obtainMessage(SeagullDevice.MSG_DATA_ERASED, SeagullEnumInfo.TGeraseResult.TGeraseResultNormal).sendToTarget();
		}
		if (this.context.device.debugEnabled) {
			Log.d(SeagullDevice.TAG, "MSG_DATA_ERASED sent in timer");
		}
	}

	private SeagullDevice.EraseTask context;
}
