package com.obrozo.blecommunication;

import java.util.HashMap;

/**
 * Device info type for Pelican devices. It adds no members to DeviceInfo.
 */
public class PelicanDeviceInfo extends DeviceInfo 
{
	static {
		new HashMap<>();
	}
}
