/*
 * Empty subclass of DeviceInfo with no fields or methods of its own.
 */
package com.obrozo.blecommunication;

public class PelicanDeviceInfo extends DeviceInfo 
{
}
