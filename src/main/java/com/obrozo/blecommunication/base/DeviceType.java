/*
 * Device kinds; each constant's int argument is passed in but not stored.
 */
package com.obrozo.blecommunication.base;

public enum DeviceType 
{
	DEVICE_TYPE_UNKNOW(0x00000000),
	DEVICE_TYPE_SEAGULL(0x00000001),
	DEVICE_TYPE_PELICAN(0x00000002);

	private DeviceType(int i) {
	}
}
