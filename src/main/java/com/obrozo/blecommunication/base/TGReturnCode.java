/*
 * Return codes stored in value: SUCCESS is 0 and every other constant is negative, with nothing
 * between -4 and -10.
 */
package com.obrozo.blecommunication.base;

public enum TGReturnCode
{
	SUCCESS(0),
	ERROR(-1),
	INIT_FAILD(-2),
	PARAMETER_ERROR(-3),
	BUSY(-4),
	ERROR_BLUETOOTHADAPTER_NOT_AVAILABLE(-10),
	ERROR_DEVICE_TYPE_NOT_FOUND(-11),
	ERROR_DEVICE_NOT_CONNECTED(-12),
	ERROR_DEVICE_NOT_BOND(-13);
	
	private int value;
	
	private TGReturnCode(int value) {
		this.value = value;
	}

	public final int getValue() {
		return value;
	}
}
