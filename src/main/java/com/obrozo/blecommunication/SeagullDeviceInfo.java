package com.obrozo.blecommunication;

import java.util.HashMap;

/**
 * Device info type for Seagull devices. It adds no members to DeviceInfo.
 */
public class SeagullDeviceInfo extends DeviceInfo 
{
	static {
		new HashMap<>();
	}
}
