/*
 * Empty subclass of DeviceInfo with no members of its own.
 */
package com.obrozo.blecommunication;

public class SeagullDeviceInfo extends DeviceInfo 
{
}
