/*
 * Exercises TGBleManager's public entry points against StandInBand devices attached to
 * Robolectric's Bluetooth adapter. It covers argument checks before and during init, scanning and
 * its period, connecting and the reported state sequence, connect timeout, disconnect, reconnect,
 * close and reset, and redirecting console logging to files. Bands, init, messages, states() and
 * events() come from BandTestBase. Each test waits on posted messages or on a polled condition,
 * because the band answers on its own threads after a delay.
 */
package com.obrozo.blecommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import com.obrozo.blecommunication.base.DeviceType;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obrozo.blecommunication.eventbus.ConnectionStateChangedEvent;
import com.obrozo.blecommunication.eventbus.DiscoveredDeviceEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBand;

public class TGBleManagerTest extends BandTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void initCreatesTheDeviceOfEachTypeAndChecksItsArguments() {
        // A null first argument is rejected with PARAMETER_ERROR and leaves the manager
        // uninitialised, so each following call returns INIT_FAILD.
        assertEquals(TGReturnCode.PARAMETER_ERROR, manager.initTGBleManager(null, adapter, handler, DeviceType.DEVICE_TYPE_PELICAN));
        assertFalse(manager.isInit());
        assertEquals(TGReturnCode.INIT_FAILD, manager.candidateConnect(adapter.getRemoteDevice("C4:7C:8D:6A:12:35")));
        assertEquals(TGReturnCode.INIT_FAILD, manager.startScan());
        assertEquals(TGReturnCode.INIT_FAILD, manager.disconnect());
        assertEquals(TGReturnCode.INIT_FAILD, manager.close());

        // An unknown device type is refused; a known one creates the matching device, and a second
        // init replaces the first device with one of the new type.
        assertEquals(TGReturnCode.ERROR_DEVICE_TYPE_NOT_FOUND, init(DeviceType.DEVICE_TYPE_UNKNOW));
        assertEquals(TGReturnCode.SUCCESS, init(DeviceType.DEVICE_TYPE_SEAGULL));
        assertTrue(manager.getDevice() instanceof SeagullDevice);
        assertEquals(TGReturnCode.SUCCESS, init(DeviceType.DEVICE_TYPE_PELICAN));
        assertTrue(manager.getDevice() instanceof PelicanDevice);

        // With the adapter disabled, init fails and getDevice() returns null, even though an
        // earlier init had created a device.
        shadowOf(adapter).setEnabled(false);
        assertEquals(TGReturnCode.ERROR_BLUETOOTHADAPTER_NOT_AVAILABLE, init(DeviceType.DEVICE_TYPE_PELICAN));
        assertNull(manager.getDevice());
    }

    @Test
    public void scanReportsTheBandAndStopsAfterItsPeriod() {
        band(false);
        init(DeviceType.DEVICE_TYPE_PELICAN);
        // Scan periods of 9999 and 60001 are refused and 10000 is accepted.
        assertEquals(TGReturnCode.PARAMETER_ERROR, manager.setScanPeriod(9999));
        assertEquals(TGReturnCode.PARAMETER_ERROR, manager.setScanPeriod(60001));
        assertEquals(TGReturnCode.SUCCESS, manager.setScanPeriod(10000));
        long start = System.currentTimeMillis();
        assertEquals(TGReturnCode.SUCCESS, manager.startScan());

        // The candidate-found message and the discovered-device event both carry the band's
        // BluetoothDevice; the event also carries the raw advertisement bytes, equal to the band's
        // scan record.
        assertSame(bandDevice, waitFor(TGBleManager.MSG_CANDIDATE_FOUND, 0).obj);
        DiscoveredDeviceEvent seen = events(DiscoveredDeviceEvent.class).get(0);
        assertSame(bandDevice, seen.device);
        assertTrue(Arrays.equals(band.scanRecord(), seen.scanRecord));
        // The scan ends by itself: the LE callback is removed within the 15000 wait, and no sooner
        // than 9000 after start, one second below the set period of 10000.
        waitUntil(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty(), 15000);
        assertTrue(System.currentTimeMillis() - start >= 9000);
    }

    @Test
    public void connectReportsEachStateAndReadsTheBand() {
        connect(false);
        // A successful connect reports states 1, 2, 4 and 5 in order, each also posted as an
        // event, the last one holding 5.
        assertEquals(Arrays.asList(1, 2, 4, 5), states());
        assertEquals(4, events(ConnectionStateChangedEvent.class).size());
        assertEquals(5, events(ConnectionStateChangedEvent.class).get(3).state);
        PelicanDevice device = (PelicanDevice) manager.getDevice();
        // Firmware revision and serial are read from the band's device-information
        // characteristics.
        assertEquals(band.info.get(standin.StandInBand.FW_REVISION), device.getFwVersion());
        assertEquals(band.info.get(standin.StandInBand.SERIAL), device.getHwSerialNumber());
        assertEquals("Pelican", device.getAdvName());
        assertEquals("01234567", device.getMfgId());

        // A null device is refused with PARAMETER_ERROR even while a band is connected.
        assertEquals(TGReturnCode.PARAMETER_ERROR, manager.candidateConnect(null));
    }

    @Test
    public void connectLooksUpABandThatTheLastScanMissed() {
        // A second band is attached first so the scan finds it; the main band is attached only
        // after the scan stops, so that scan never saw it.
        StandInBand other = new StandInBand(false, "C4:7C:8D:6A:56:78", "Other", "7654321");
        BluetoothDevice otherDevice = other.attach(adapter);
        init(DeviceType.DEVICE_TYPE_PELICAN);
        manager.startScan();
        assertSame(otherDevice, waitFor(TGBleManager.MSG_CANDIDATE_FOUND, 0).obj);
        manager.stopScan();

        band(false);
        // Connecting still succeeds and reads the manufacturer id of the right band.
        manager.candidateConnect(bandDevice);
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_CONNECT_SUCCESS);
        assertEquals("01234567", ((PelicanDevice) manager.getDevice()).getMfgId());
        // Stops the other band's link and radio threads.
        other.close();
    }

    @Test
    public void connectToABandThatNeverAnswersTimesOut() {
        // A silent band advertises but ignores connectGatt, so only the timeout can end the
        // attempt.
        band(false).silent = true;
        init(DeviceType.DEVICE_TYPE_PELICAN);
        // Timeouts of 7 and 26 are refused and 8 is accepted.
        assertEquals(TGReturnCode.PARAMETER_ERROR, manager.setConnectTimeoutTime(7));
        assertEquals(TGReturnCode.PARAMETER_ERROR, manager.setConnectTimeoutTime(26));
        assertEquals(TGReturnCode.SUCCESS, manager.setConnectTimeoutTime(8));
        manager.candidateConnect(bandDevice);
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_CONNECTING_TIMEOUT);
        // After waiting for the timeout report, the states are 1 and then -1.
        assertEquals(Arrays.asList(1, -1), states());
    }

    @Test
    public void disconnectReconnectCloseAndReset() {
        connect(false);
        assertEquals(TGReturnCode.SUCCESS, manager.disconnect());
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_DISCONNECTED);
        // Disconnect adds 3 and then 0 after the four connect states.
        assertEquals(Arrays.asList(1, 2, 4, 5, 3, 0), states());

        // Cleared so states() holds only the reconnect's reports.
        messages.clear();
        assertEquals(TGReturnCode.SUCCESS, manager.candidateReConnect(bandDevice));
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_CONNECT_SUCCESS);
        assertEquals(Arrays.asList(1, 2, 4, 5), states());

        assertEquals(TGReturnCode.SUCCESS, manager.close());
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_CLOSED);
        // After close a reconnect returns ERROR, while disconnect still succeeds and reports state
        // 0 alone.
        assertEquals(TGReturnCode.ERROR, manager.candidateReConnect(bandDevice));
        messages.clear();
        assertEquals(TGReturnCode.SUCCESS, manager.disconnect());
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_DISCONNECTED);
        assertEquals(Arrays.asList(0), states());

        // After reset(), candidateConnect works again even though the manager had been closed.
        manager.reset();
        manager.candidateConnect(bandDevice);
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_CONNECT_SUCCESS);
    }

    @Test
    public void consoleLogGoesToAFileUntilRestored() throws Exception {
        init(DeviceType.DEVICE_TYPE_PELICAN);
        // Logging is turned off and back on before being redirected.
        manager.setLoggingFlag(false);
        manager.setLoggingFlag(true);
        File logs = new File(folder.getRoot(), "console_log");
        TGBleManager.redirectConsoleLogToDocumentFolder(logs);
        assertTrue(logs.isDirectory());
        // Polls until exactly one non-empty log file exists; its name is eight digits, then three
        // two-digit groups joined by underscores, ending in .txt.
        waitUntil(() -> logs.list().length == 1 && new File(logs, logs.list()[0]).length() > 0, 5000);
        File file = logs.listFiles()[0];
        assertTrue(file.getName(), file.getName().matches("\\d{8}_\\d{2}_\\d{2}_\\d{2}\\.txt"));
        // Restoring console logging writes a line containing "stopped" to the same file; the poll
        // reads the file back and treats a read error as not yet.
        TGBleManager.restoreLoggingToConsole();
        waitUntil(() -> {
            try {
                return new String(Files.readAllBytes(file.toPath())).contains("stopped");
            } catch (java.io.IOException e) {
                return false;
            }
        }, 5000);
    }
}
