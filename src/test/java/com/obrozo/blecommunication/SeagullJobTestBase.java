package com.obrozo.blecommunication;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;

import java.util.ArrayList;
import java.util.List;

import standin.StandInBand;

/** What the Seagull job tests share: a connected device, a bond with the band, and message values. */
abstract class SeagullJobTestBase extends BandTestBase {

    protected SeagullDevice connected() {
        connect(true);
        return (SeagullDevice) manager.getDevice();
    }

    /** Takes the bond and waits until the worker has written the profile, read the battery and gone idle. */
    protected void bond(SeagullDevice device) {
        assertEquals(TGReturnCode.SUCCESS, device.takeBond());
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_BOND_BONDED);
        waitUntil(() -> band.lastWrite(StandInBand.PROFILE_TIME) != null && device.getBatteryLevel() == band.battery
                && manager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_FREE, 30000);
        messages.clear();
    }

    protected SeagullDevice bonded() {
        SeagullDevice device = connected();
        bond(device);
        return device;
    }

    /** The arg2 values of the messages with this what and arg1, in order. */
    protected List<Integer> args(int what, int arg1) {
        List<Integer> values = new ArrayList<>();
        for (Message m : all(what)) {
            if (m.arg1 == arg1) {
                values.add(m.arg2);
            }
        }
        return values;
    }

    /** How many command packets with this number the band took. */
    protected int count(int command) {
        int n = 0;
        for (byte[] packet : band.commands()) {
            if ((packet[2] & 0xFF) == command) {
                n++;
            }
        }
        return n;
    }
}
