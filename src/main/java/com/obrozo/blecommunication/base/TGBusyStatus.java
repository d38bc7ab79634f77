/*
 * Values for the bleManager busy status; each keeps its code, 0 to 12 in declaration order, and
 * the erase timer tasks reset it to BUSY_STATUS_FREE.
 */
package com.obrozo.blecommunication.base;

public enum TGBusyStatus
{
	BUSY_STATUS_FREE(0),
	BUSY_STATUS_CONNECT(1),
	BUSY_STATUS_BOND(2),
	BUSY_STATUS_PROFILE(3),
	BUSY_STATUS_GOALS(4),
	BUSY_STATUS_BATTERY(5),
	BUSY_STATUS_SYNC(6),
	BUSY_STATUS_REALTIME(7),
	BUSY_STATUS_CURRENTCOUNT(8),
	BUSY_STATUS_FIRMWARE(9),	
	BUSY_STATUS_ERASE(10),
	BUSY_STATUS_SPORTS(11),
	BUSY_STATUS_VIB_LSQS(12);
	
	private int status;
	
	private TGBusyStatus(int status) {
		this.status = status;
	}

	public final int getStatus() {
		return status;
	}
}
