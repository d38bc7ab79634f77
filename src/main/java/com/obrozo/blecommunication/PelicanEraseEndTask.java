/*
 * Timer task that ends a Pelican erase: it frees the busy status on the device's bleManager, then
 * posts MSG_DATA_ERASED with the normal result if the device has a handler.
 */
package com.obrozo.blecommunication;

import com.obrozo.blecommunication.base.PelicanEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;

import java.util.TimerTask;

final class PelicanEraseEndTask extends TimerTask
{
	PelicanEraseEndTask(PelicanDevice.EraseTask eraseTask) { this.task = eraseTask; }

	public final void run()
	{
		this.task.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
		if (this.task.device.handler != null) {
			this.task.device.handler.obtainMessage(PelicanDevice.MSG_DATA_ERASED, PelicanEnumInfo.TGeraseResult.TGeraseResultNormal).sendToTarget();
		}
	}

	private PelicanDevice.EraseTask task;
}
