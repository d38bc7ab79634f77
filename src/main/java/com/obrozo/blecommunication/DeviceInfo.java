/*
 * Empty abstract base type extended by PelicanDeviceInfo and SeagullDeviceInfo.
 */
package com.obrozo.blecommunication;

public abstract class DeviceInfo 
{
}
