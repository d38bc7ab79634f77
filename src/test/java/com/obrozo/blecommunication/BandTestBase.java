/*
 * Drives the TGBleManager singleton as an app would against a StandInBand, and records every
 * handler Message and every EventBus event in lists that tests search. Each test calls band or
 * connect to build and attach a band, and init to set up the manager. tearDown resets the manager
 * and re-inits it with no context, so no connection carries into the next test. waitUntil and
 * waitFor idle the main looper while they poll, and that is what moves handler messages into
 * messages; find, all and states then read them.
 */
package com.obrozo.blecommunication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obrozo.blecommunication.base.DeviceType;
import com.obrozo.blecommunication.base.TGReturnCode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInBand;

/** Runs the library as an app does, against the stand-in band, and collects what it reports. */
@RunWith(RobolectricTestRunner.class)
public abstract class BandTestBase {

    /**
     * getInstance gives one manager shared by every test in the JVM, so a device left from a
     * previous init stays reachable until detach cuts it off.
     */
    protected final TGBleManager manager = TGBleManager.getInstance();
    /**
     * Copy-on-write lists let find, all and events iterate a snapshot while new entries are
     * appended, without ConcurrentModificationException.
     */
    protected final List<Message> messages = new CopyOnWriteArrayList<>();
    protected final List<Object> events = new CopyOnWriteArrayList<>();
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            // Copied because the looper recycles m once handleMessage returns; copyFrom takes
            // what, arg1, arg2, obj and the data bundle.
            Message copy = Message.obtain();
            copy.copyFrom(m);
            messages.add(copy);
        }
    };
    protected BluetoothAdapter adapter;
    protected StandInBand band;
    protected BluetoothDevice bandDevice;

    /** EventBus 2 subscriber: every event the library posts. */
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUpAdapter() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Registered in each test's setup and unregistered in tearDown, so events holds only what
        // was posted during this test.
        manager.registerToEventBus(this);
    }

    @After
    public void tearDown() {
        manager.unregisterFromEventBus(this);
        manager.reset();
        // A failed init leaves the manager uninitialised, as at an app's start, so that the next
        // test's init does not close this test's connection; then this device is cut off.
        Device last = manager.isInit() ? manager.getDevice() : null;
        manager.initTGBleManager(null, adapter, handler, DeviceType.DEVICE_TYPE_UNKNOW);
        detach(last);
        if (band != null) {
            band.close();
        }
    }

    protected StandInBand band(boolean seagull) {
        // Every test band gets the same address, name and serial.
        band = new StandInBand(seagull, "C4:7C:8D:6A:12:34", seagull ? "Seagull" : "Pelican", "1234567");
        bandDevice = band.attach(adapter);
        return band;
    }

    protected TGReturnCode init(DeviceType type) {
        // Read before initTGBleManager, because afterwards getDevice returns the newly made
        // device.
        Device old = manager.isInit() ? manager.getDevice() : null;
        TGReturnCode code = manager.initTGBleManager(RuntimeEnvironment.getApplication(), adapter, handler, type);
        detach(old);
        return code;
    }

    /**
     * A device's worker thread never ends: cut a replaced device off the manager and end its
     * worker, as the end of an app's process would, so that it neither spins nor takes the new
     * device's work.
     */
    @SuppressWarnings("removal")
    private static void detach(Device old) {
        if (old == null) {
            return;
        }
        // getDeclaredFields covers only the device's own class and not its superclasses, and a
        // field matches only when its declared type is exactly TGBleManager or Thread.
        for (Field field : old.getClass().getDeclaredFields()) {
            try {
                field.setAccessible(true);
                if (field.getType() == TGBleManager.class) {
                    field.set(old, null);
                } else if (field.getType() == Thread.class) {
                    ((Thread) field.get(old)).stop();
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Inits for the band's type and connects: the states reach 5. */
    protected void connect(boolean seagull) {
        band(seagull);
        init(seagull ? DeviceType.DEVICE_TYPE_SEAGULL : DeviceType.DEVICE_TYPE_PELICAN);
        manager.candidateConnect(bandDevice);
        // A timeout fails the test through waitUntil, with the collected messages in the failure
        // text.
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_CONNECT_SUCCESS);
    }

    /**
     * Idles the looper before each check, so messages queued since the last pass are already in
     * messages. The deadline is checked only after the condition, so a condition met on the final
     * pass still returns.
     */
    protected void waitUntil(BooleanSupplier condition, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; messages: " + describe(messages) + " band problems: "
                        + (band == null ? "" : band.problems()));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a message with this what and arg1 and returns it. */
    protected Message waitFor(int what, int arg1) {
        // find runs again to return the match, and gives the same first match unless messages was
        // cleared in between.
        waitUntil(() -> find(what, arg1) != null, 30000);
        return find(what, arg1);
    }

    /**
     * Returns the earliest match, so tests clear messages before a step whose report repeats an
     * earlier what and arg1.
     */
    protected Message find(int what, int arg1) {
        for (Message m : messages) {
            if (m.what == what && m.arg1 == arg1) {
                return m;
            }
        }
        return null;
    }

    protected List<Message> all(int what) {
        List<Message> found = new ArrayList<>();
        for (Message m : messages) {
            if (m.what == what) {
                found.add(m);
            }
        }
        return found;
    }

    /**
     * Idles first so reports still queued on the looper are counted; the states keep their arrival
     * order, repeats included.
     */
    protected List<Integer> states() {
        ShadowLooper.idleMainLooper();
        List<Integer> states = new ArrayList<>();
        for (Message m : all(TGBleManager.MSG_BLE_CONNECT_REPORT)) {
            states.add(m.arg1);
        }
        return states;
    }

    protected <T> List<T> events(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object e : events) {
            if (type.isInstance(e)) {
                found.add(type.cast(e));
            }
        }
        return found;
    }

    /**
     * Writes [what/arg1/arg2/obj] for each message; obj goes through String.valueOf, so a missing
     * obj prints as null.
     */
    static String describe(List<Message> list) {
        StringBuilder b = new StringBuilder();
        for (Message m : list) {
            b.append('[').append(m.what).append('/').append(m.arg1).append('/').append(m.arg2).append('/').append(m.obj).append(']');
        }
        return b.toString();
    }
}
