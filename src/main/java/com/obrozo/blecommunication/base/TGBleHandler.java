/*
 * Callback receiving a type, two int arguments and an untyped payload.
 */
package com.obrozo.blecommunication.base;

public interface TGBleHandler
{
	public abstract void onDataReceived(int type, int arg1, int arg2, Object data);
}
