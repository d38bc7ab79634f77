/*
 * Exercises each PelicanDevice job through the manager against a StandInBand. Each test checks
 * what the handler and EventBus report and what the band received or now stores. Most tests start
 * from bonded, which connects, takes the bond and waits until the manager is free, then clears
 * messages so that only reports of the job under test remain. Results are read back with waitFor,
 * samples, find and all. ECG files are checked under external storage in TG_log/ECGData, and
 * firmware images are written into a TemporaryFolder.
 */
package com.obrozo.blecommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;

import com.obrozo.blecommunication.base.DeviceType;
import com.obrozo.blecommunication.base.PelicanEnumInfo.TGbondResult;
import com.obrozo.blecommunication.base.PelicanEnumInfo.TGdownResult;
import com.obrozo.blecommunication.base.PelicanEnumInfo.TGecgResult;
import com.obrozo.blecommunication.base.PelicanEnumInfo.TGsyncResult;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obrozo.blecommunication.eventbus.BondEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInBand;

/** The Pelican jobs, run as an app runs them, against the stand-in band. */
public class PelicanDeviceTest extends BandTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the manager's current device each time, so after a new init it returns the new
     * PelicanDevice.
     */
    private PelicanDevice pelican() {
        return (PelicanDevice) manager.getDevice();
    }

    /** Connects and takes the bond. */
    private PelicanDevice bonded() {
        connect(false);
        return bond();
    }

    /**
     * Takes the bond and waits until the band has its clock and the tasks that the device workers
     * queued after the bond have run (a worker thread of every earlier device of this process
     * wakes on the bond too).
     */
    private PelicanDevice bond() {
        assertEquals(TGReturnCode.SUCCESS, pelican().takeBond());
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_BOND_BONDED);
        waitUntil(() -> band.clock() > 0, 30000);
        CountDownLatch drained = new CountDownLatch(1);
        // A no-op task whose only effect is to count the latch down when the manager runs it;
        // together with a free busy status it marks the end of the post-bond work.
        manager.submitTask(() -> {
            drained.countDown();
            return null;
        });
        waitUntil(() -> drained.getCount() == 0 && manager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_FREE, 60000);
        // Cleared so that the bond's reports cannot satisfy the find and waitFor calls of the job
        // started next.
        messages.clear();
        return pelican();
    }

    /**
     * Keeps, in arrival order, arg2 of the messages with this what whose arg1 is 3; the tests
     * compare these values with the samples the band was given.
     */
    private List<Integer> samples(int what) {
        List<Integer> found = new ArrayList<>();
        for (Message m : all(what)) {
            if (m.arg1 == 3) {
                found.add(m.arg2);
            }
        }
        return found;
    }

    private static List<Integer> list(int... values) {
        List<Integer> list = new ArrayList<>();
        for (int v : values) {
            list.add(v);
        }
        return list;
    }

    private static File ecgDir() {
        return new File(Environment.getExternalStorageDirectory(), "TG_log/ECGData");
    }

    /** The sample lines of a RAW file (its header lines start with '#'). */
    private static List<Integer> rawSamples(File file) throws IOException {
        List<Integer> found = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            // Blank lines are skipped; any other line that is not a number makes parseInt throw
            // and fails the test.
            if (!line.startsWith("#") && !line.isEmpty()) {
                found.add(Integer.parseInt(line));
            }
        }
        return found;
    }

    private File image(String name, byte[] bytes) throws IOException {
        // Written under the rule's folder, which JUnit deletes after each test.
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void takenBondIsKeptByANewDeviceAdoptedAndReleased() {
        connect(false);
        PelicanDevice device = pelican();
        assertEquals(TGReturnCode.SUCCESS, device.takeBond());
        // The bond result arrives as obj of a POTENTIAL_BOND message whose arg1 is BLE_DID_BOND,
        // and the token arrives in a separate BLE_BOND_TOKEN message.
        assertEquals(TGbondResult.TGbondResultTokenAccepted, waitFor(PelicanDevice.POTENTIAL_BOND, PelicanDevice.BLE_DID_BOND).obj);
        String token = (String) find(PelicanDevice.POTENTIAL_BOND, PelicanDevice.BLE_BOND_TOKEN).obj;
        assertEquals(token, device.getBondToken());
        assertTrue(states().contains(TGBleManager.STATE_BOND_BONDED));
        assertTrue(band.isBonded());
        // The first BondEvent is the token step, with the token itself in result rather than a
        // bond result.
        BondEvent tokenEvent = events(BondEvent.class).get(0);
        assertEquals(PelicanDevice.BLE_BOND_TOKEN, tokenEvent.type);
        assertEquals(token, tokenEvent.result);

        // A new init makes a new device, and the asserts below show that the token survives the
        // re-init and can be adopted again after a reconnect.
        init(DeviceType.DEVICE_TYPE_PELICAN);
        PelicanDevice again = pelican();
        assertNotSame(device, again);
        assertEquals(token, again.getBondToken());
        // Cleared so that the waits below match only the reconnect and adopt reports, not those of
        // the first bond.
        messages.clear();
        manager.candidateConnect(bandDevice);
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_CONNECT_SUCCESS);
        assertEquals(TGReturnCode.SUCCESS, again.adoptBond(token, band.address));
        assertEquals(TGbondResult.TGbondResultTokenAccepted, waitFor(PelicanDevice.POTENTIAL_BOND, PelicanDevice.BLE_DID_BOND).obj);
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_BOND_BONDED);

        messages.clear();
        // After releaseBond the result is TGbondResultTokenReleased and getBondToken returns null.
        again.releaseBond();
        assertEquals(TGbondResult.TGbondResultTokenReleased, waitFor(PelicanDevice.POTENTIAL_BOND, PelicanDevice.BLE_DID_BOND).obj);
        assertNull(again.getBondToken());
    }

    @Test
    public void bondNeedsAConnectionAWellFormedTokenAndTheBandsOwnToken() {
        // The band is bonded to the token another phone, so takeBond fails with no match, while
        // adoptBond with exactly that token is accepted.
        band(false).bondElsewhere("another phone");
        init(DeviceType.DEVICE_TYPE_PELICAN);
        PelicanDevice device = pelican();
        // With no connection, all three bond calls return ERROR_DEVICE_NOT_CONNECTED at once.
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_CONNECTED, device.tryBond());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_CONNECTED, device.takeBond());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_CONNECTED, device.adoptBond("token", band.address));
        manager.candidateConnect(bandDevice);
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_CONNECT_SUCCESS);

        // tryBond reports the band's identify digits, serial and name as three POTENTIAL_BOND
        // messages, and arg1 tells which one is which.
        assertEquals(TGReturnCode.SUCCESS, device.tryBond());
        assertEquals(band.identifyDigits(), waitFor(PelicanDevice.POTENTIAL_BOND, PelicanDevice.POTENTIAL_BOND_CODE).obj);
        assertEquals(band.info.get(StandInBand.SERIAL), waitFor(PelicanDevice.POTENTIAL_BOND, PelicanDevice.POTENTIAL_BOND_SN).obj);
        assertEquals(band.name, waitFor(PelicanDevice.POTENTIAL_BOND, PelicanDevice.POTENTIAL_BOND_NAME).obj);

        // A null token returns ERROR at once and also posts TGbondResultErrorBadTokenFormat as a
        // bond result.
        assertEquals(TGReturnCode.ERROR, device.adoptBond(null, band.address));
        assertEquals(TGbondResult.TGbondResultErrorBadTokenFormat, waitFor(PelicanDevice.POTENTIAL_BOND, PelicanDevice.BLE_DID_BOND).obj);

        messages.clear();
        assertEquals(TGReturnCode.SUCCESS, device.takeBond());
        // A refused take leaves the state at STATE_CONNECT_SUCCESS and stores no token.
        assertEquals(TGbondResult.TGbondResultErrorBondedNoMatch, waitFor(PelicanDevice.POTENTIAL_BOND, PelicanDevice.BLE_DID_BOND).obj);
        assertEquals(TGBleManager.STATE_CONNECT_SUCCESS, manager.getConnectionState());
        assertNull(device.getBondToken());

        messages.clear();
        assertEquals(TGReturnCode.SUCCESS, device.adoptBond("another phone", band.address));
        assertEquals(TGbondResult.TGbondResultTokenAccepted, waitFor(PelicanDevice.POTENTIAL_BOND, PelicanDevice.BLE_DID_BOND).obj);
    }

    @Test
    public void afterTheBondTheBatteryRecordTimeAndClockAreSet() throws InterruptedException {
        // The value 4 stored under this preference key comes back as the last byte of the expected
        // record-time command.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("PelicanNS000-056", 4).commit();
        connect(false);
        // Set after connect but before the bond, so the battery report after bonding carries 67 in
        // arg1.
        band.battery = 67;
        // As a user who bonds a moment after connecting: the worker's 2 s pause has passed, so
        // this device's worker, not only those of earlier devices, sees the bond at once.
        Thread.sleep(2500);
        pelican().takeBond();
        waitFor(PelicanDevice.MSG_BATTERY_LEVEL, 67);
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_INIT_BAND_SUCCESS);
        assertEquals(67, pelican().getBatteryLevel());

        waitUntil(() -> band.clock() > 0, 30000);
        // The band clock is in epoch seconds and must be within 5 s of the phone's clock.
        assertTrue(Math.abs(band.clock() - System.currentTimeMillis() / 1000) <= 5);
        Calendar today = Calendar.getInstance();
        // Only the first 7 bytes of each received command are compared. The year is taken mod 100,
        // and Calendar.MONTH, which is zero-based, is sent unchanged.
        byte[] recordTime = {0x77, 5, 0x13, (byte) (today.get(Calendar.YEAR) % 100), (byte) today.get(Calendar.MONTH),
                (byte) today.get(Calendar.DATE), 4};
        assertTrue(band.commands().stream().anyMatch(c -> Arrays.equals(recordTime, Arrays.copyOf(c, 7))));
    }

    @Test
    public void setEcgRecordTimeSendsAndKeepsItsUnits() {
        PelicanDevice device = bonded();
        // 90 gives 3 units both on the band and in preferences; the clamp test below shows that
        // 600 gives 8 and 10 gives 1.
        assertEquals(TGReturnCode.SUCCESS, device.setECGRecordTime(90));
        waitFor(PelicanDevice.MSG_SET_ECG_RECORD_TIME_RESULT, 1);
        assertEquals(3, band.recordTimeUnits());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("PelicanNS000-056", 0));
    }

    @Test
    public void jobsNeedABondAndAFreeManagerAndRecordTimeIsClamped() {
        connect(false);
        PelicanDevice device = pelican();
        String dir = folder.getRoot().getPath();
        // Without a bond every job returns ERROR_DEVICE_NOT_BOND. getBatteryLevel returns that
        // code's int value in place of a level, and deviceIdentify returns null.
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.startSyncData());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.startRealTimeECG());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.fwDown());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.fwDown(dir, "fw.bin"));
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.eraseData());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.setECGRecordTime(60));
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND.getValue(), device.getBatteryLevel());
        assertNull(device.deviceIdentify());

        // bond works on the same device object, since no new init happens, so device stays the
        // current device.
        bond();
        assertEquals(TGReturnCode.SUCCESS, device.startRealTimeECG());
        // Waits until the band has logged a 0x01 command; while the ECG stream runs, every job
        // start returns BUSY.
        waitUntil(() -> band.lastCommand(0x01) != null, 10000);
        assertFalse(device.isTaskExecutorFree());
        assertEquals(TGReturnCode.BUSY, device.startSyncData());
        assertEquals(TGReturnCode.BUSY, device.startRealTimeECG());
        assertEquals(TGReturnCode.BUSY, device.fwDown());
        assertEquals(TGReturnCode.BUSY, device.fwDown(dir, "fw.bin"));
        assertEquals(TGReturnCode.BUSY, device.eraseData());
        assertEquals(TGReturnCode.BUSY, device.setECGRecordTime(60));
        device.stopRealTimeECG();
        // The stop is reported as MSG_REALTIME_ECG with arg1 MSG_REALTIME_ECG_STOP and frees the
        // executor for the record-time calls below.
        waitFor(PelicanDevice.MSG_REALTIME_ECG, PelicanDevice.MSG_REALTIME_ECG_STOP);

        // Out-of-range times are clamped, not refused: 600 returns SUCCESS and the band gets 8
        // units.
        assertEquals(TGReturnCode.SUCCESS, device.setECGRecordTime(600));
        waitFor(PelicanDevice.MSG_SET_ECG_RECORD_TIME_RESULT, 1);
        assertEquals(8, band.recordTimeUnits());
        // Cleared so that the next waitFor cannot match the result of the 600 call.
        messages.clear();
        assertEquals(TGReturnCode.SUCCESS, device.setECGRecordTime(10));
        waitFor(PelicanDevice.MSG_SET_ECG_RECORD_TIME_RESULT, 1);
        assertEquals(1, band.recordTimeUnits());
    }

    @Test
    public void realTimeEcgStreamsTheBandsSamplesToTheHandlerAndItsFiles() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PelicanDevice device = bonded();
        // Twenty samples, among them negatives, zero and 512; the handler must deliver them
        // unchanged and in order, and the RAW file must hold the same list.
        List<Integer> sent = list(100, 250, -40, 600, 20, -300, 90, 0, 45, 12, 7, 3, -1, 512, 8, 9, 10, 11, 12, 13);
        band.realtimeSamples.addAll(sent);
        assertEquals(TGReturnCode.SUCCESS, device.startRealTimeECG());
        // Waits for the sample count rather than a stop message, then stops the stream itself.
        waitUntil(() -> samples(PelicanDevice.MSG_REALTIME_ECG).size() == sent.size(), 10000);
        device.stopRealTimeECG();
        assertEquals(TGecgResult.TGecgTerminatedNormally, waitFor(PelicanDevice.MSG_REALTIME_ECG, PelicanDevice.MSG_REALTIME_ECG_STOP).obj);
        assertEquals(sent, samples(PelicanDevice.MSG_REALTIME_ECG));

        File[] raw = ecgDir().listFiles((d, name) -> name.endsWith("-RAW.txt"));
        File[] log = ecgDir().listFiles((d, name) -> name.endsWith("-LOG.txt"));
        // Exactly one RAW file and one LOG file are expected for the stream.
        assertEquals(1, raw.length);
        assertEquals(1, log.length);
        assertEquals(sent, rawSamples(raw[0]));
        // The LOG file's first line is a header that holds its own file name after "# ".
        assertTrue(Files.readAllLines(log[0].toPath()).get(0).equals("# " + log[0].getName()));
    }

    @Test
    public void historySyncReportsAndFilesEachRecordingThenSkipsThemNextTime() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PelicanDevice device = bonded();
        long now = System.currentTimeMillis() / 1000;
        StandInBand.Recording first = new StandInBand.Recording(now - 3600, 0, 72, 100, 250, -40, 600, 20, -300, 90, 0, 45, 12, 7, 3);
        StandInBand.Recording second = new StandInBand.Recording(now - 1800, 0, 80, 5, 15, 25, 35, -5);
        band.recordings.add(first);
        // The third constructor argument comes back as each recording's final heart rate, 72 and
        // 80, in recording order.
        band.recordings.add(second);

        assertEquals(TGReturnCode.SUCCESS, device.startSyncData());
        assertEquals(TGsyncResult.TGsyncResultNormal, waitFor(PelicanDevice.MSG_TRANSFER_REPORT, PelicanDevice.MSG_SYNC_RESULT).obj);
        List<Integer> all = list(first.samples);
        all.addAll(list(second.samples));
        // Both recordings' samples arrive as one ordered list of sample messages, the first
        // recording's before the second's.
        assertEquals(all, samples(PelicanDevice.MSG_HISTORY_ECG));
        List<Message> ends = new ArrayList<>();
        List<Integer> heartRates = new ArrayList<>();
        for (Message m : all(PelicanDevice.MSG_HISTORY_ECG)) {
            if (m.arg1 == PelicanDevice.MSG_HISTORY_ECG_STOP) {
                ends.add(m);
                assertEquals(TGecgResult.TGecgTerminatedNormally, m.obj);
            } else if (m.arg1 == PelicanDevice.MSG_HISTORY_ECG_FINALHR) {
                heartRates.add(m.arg2);
            }
        }
        // One stop per recording, each with TGecgTerminatedNormally.
        assertEquals(2, ends.size());
        assertEquals(list(72, 80), heartRates);
        // Each recording counts 20 bytes plus 2 per sample, so a 5-sample recording counts 30
        // bytes; both AVAIL and RECV must report the total.
        int bytes = 20 + 2 * first.samples.length + 20 + 2 * second.samples.length;
        assertEquals(bytes, find(PelicanDevice.MSG_TRANSFER_REPORT, PelicanDevice.MSG_SYNC_ECG_AVAIL).arg2);
        assertEquals(bytes, find(PelicanDevice.MSG_TRANSFER_REPORT, PelicanDevice.MSG_SYNC_ECG_RECV).arg2);
        assertTrue(find(PelicanDevice.MSG_TRANSFER_PERCENT, 100) != null);

        // The file name is the last 12 characters of the serial, then the recording start in GMT;
        // the pattern ends in a literal Z.
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss'Z'");
        stamp.setTimeZone(TimeZone.getTimeZone("GMT"));
        String serial = band.info.get(StandInBand.SERIAL);
        serial = serial.substring(serial.length() - 12);
        for (StandInBand.Recording r : Arrays.asList(first, second)) {
            // r.start is in seconds, hence the factor of 1000 for Date.
            String name = serial + "-" + stamp.format(new Date(r.start * 1000));
            assertEquals(list(r.samples), rawSamples(new File(ecgDir(), name + "-RAW.txt")));
            assertTrue(new File(ecgDir(), name + "-LOG.txt").isFile());
        }

        // The second sync reports the same received byte count but posts no ECG messages, so
        // recordings already synced are not delivered again.
        messages.clear();
        assertEquals(TGReturnCode.SUCCESS, device.startSyncData());
        assertEquals(TGsyncResult.TGsyncResultNormal, waitFor(PelicanDevice.MSG_TRANSFER_REPORT, PelicanDevice.MSG_SYNC_RESULT).obj);
        assertEquals(bytes, find(PelicanDevice.MSG_TRANSFER_REPORT, PelicanDevice.MSG_SYNC_ECG_RECV).arg2);
        assertTrue(all(PelicanDevice.MSG_HISTORY_ECG).isEmpty());
    }

    @Test
    public void ecgJobsEndWhenTheBandSendsNothingMore() {
        PelicanDevice device = bonded();
        // With sendsHeader false, sync ends in TGsyncResultErrorTimeOut, and a real-time stream
        // with no samples ends in TGecgTerminatedNoData.
        band.sendsHeader = false;
        assertEquals(TGReturnCode.SUCCESS, device.startSyncData());
        assertEquals(TGsyncResult.TGsyncResultErrorTimeOut, waitFor(PelicanDevice.MSG_TRANSFER_REPORT, PelicanDevice.MSG_SYNC_RESULT).obj);

        assertEquals(TGReturnCode.SUCCESS, device.startRealTimeECG());
        assertEquals(TGecgResult.TGecgTerminatedNoData, waitFor(PelicanDevice.MSG_REALTIME_ECG, PelicanDevice.MSG_REALTIME_ECG_STOP).obj);

        messages.clear();
        // Ten samples that then run out: the stream ends in TGecgTerminatedDataStopped after all
        // 10 are delivered.
        band.realtimeSamples.addAll(list(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        assertEquals(TGReturnCode.SUCCESS, device.startRealTimeECG());
        assertEquals(TGecgResult.TGecgTerminatedDataStopped, waitFor(PelicanDevice.MSG_REALTIME_ECG, PelicanDevice.MSG_REALTIME_ECG_STOP).obj);
        assertEquals(10, samples(PelicanDevice.MSG_REALTIME_ECG).size());
    }

    @Test
    public void firmwareDownloadHandsTheBandTheImageWithItsSizeAndCrc() throws IOException {
        PelicanDevice device = bonded();
        byte[] bytes = new byte[97];
        // A fixed 8-byte start followed by a byte pattern; the image is checked byte for byte
        // against what the band received.
        byte[] signature = {0x4E, 0x65, 0x75, 0x72, 0x6F, 0x42, 0x6F, 0x79};
        System.arraycopy(signature, 0, bytes, 0, 8);
        // The cast wraps: for i=8, 296 becomes 40.
        for (int i = 8; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 37);
        }
        File file = image("fw.bin", bytes);
        CRC32 crc = new CRC32();
        crc.update(bytes);

        assertEquals(TGReturnCode.SUCCESS, device.fwDown(file.getParent(), file.getName()));
        assertEquals(TGdownResult.TGdownResultNormal, waitFor(PelicanDevice.MSG_FW_TRANSFER_REPORT, PelicanDevice.MSG_FW_TRANSFER_REPORT_RESULT).obj);
        assertArrayEquals(bytes, band.firmware());
        // The size comes as a Long in obj and the checksum as the CRC32 value, both checked
        // against the file; TRANSFER carries the byte count as an Integer.
        assertEquals((long) bytes.length, find(PelicanDevice.MSG_FW_TRANSFER_REPORT, PelicanDevice.MSG_FW_TRANSFER_REPORT_SIZE).obj);
        assertEquals(crc.getValue(), find(PelicanDevice.MSG_FW_TRANSFER_REPORT, PelicanDevice.MSG_FW_TRANSFER_REPORT_CHECKSUM).obj);
        assertEquals(bytes.length, find(PelicanDevice.MSG_FW_TRANSFER_REPORT, PelicanDevice.MSG_FW_TRANSFER_REPORT_TRANSFER).obj);
        assertTrue(find(PelicanDevice.MSG_FW_TRANSFER_PERCENT, 100) != null);
    }

    @Test
    public void firmwareDownloadNeedsAFileAnImageAndBattery() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PelicanDevice device = bonded();
        // With no arguments fwDown still returns SUCCESS and reports TGdownResultNoFileFound
        // later.
        assertEquals(TGReturnCode.SUCCESS, device.fwDown());
        assertEquals(TGdownResult.TGdownResultNoFileFound, waitFor(PelicanDevice.MSG_FW_TRANSFER_REPORT, PelicanDevice.MSG_FW_TRANSFER_REPORT_RESULT).obj);
        messages.clear();
        File file = image("fw.bin", new byte[60]);
        assertEquals(TGReturnCode.SUCCESS, device.fwDown(file.getParent(), file.getName()));
        assertEquals(TGdownResult.TGdownResultErrorImproperImageFile, waitFor(PelicanDevice.MSG_FW_TRANSFER_REPORT, PelicanDevice.MSG_FW_TRANSFER_REPORT_RESULT).obj);
        // The refused 60-byte image sends no 0xFF command to the band.
        assertNull(band.lastCommand(0xFF));

        // The battery is lowered, then a disconnect, a reconnect and adoptBond with the kept token
        // let the device read the new level of 10.
        band.battery = 10;
        manager.disconnect();
        messages.clear();
        manager.candidateReConnect(bandDevice);
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_CONNECT_SUCCESS);
        device.adoptBond(device.getBondToken(), band.address);
        waitUntil(() -> device.getBatteryLevel() == 10, 30000);
        assertEquals(TGReturnCode.SUCCESS, device.fwDown());
        assertEquals(TGdownResult.TGdownResultBatteryTooLowForDownload, waitFor(PelicanDevice.MSG_FW_TRANSFER_REPORT, PelicanDevice.MSG_FW_TRANSFER_REPORT_RESULT).obj);
    }

    @Test
    public void eraseMakesTheBandForgetItsRecordings() {
        PelicanDevice device = bonded();
        band.recordings.add(new StandInBand.Recording(System.currentTimeMillis() / 1000 - 60, 0, 70, 1, 2, 3));
        assertEquals(TGReturnCode.SUCCESS, device.eraseData());
        // Waits for any MSG_DATA_ERASED, whatever its arg1, before checking that the band's
        // recordings list is empty.
        waitUntil(() -> !all(PelicanDevice.MSG_DATA_ERASED).isEmpty(), 10000);
        assertTrue(band.recordings.isEmpty());
    }

    @Test
    public void deviceIdentifyAndInformationComeFromTheBand() {
        PelicanDevice device = bonded();
        String code = device.deviceIdentify();
        // The identify code is four digits, each from 0 to 8, and must equal the band's own
        // digits.
        assertTrue(code, code.matches("[0-8]{4}"));
        assertEquals(band.identifyDigits(), code);

        assertEquals(band.info.get(StandInBand.MODEL), device.getHwModel());
        assertEquals(band.info.get(StandInBand.SERIAL), device.getHwSerialNumber());
        assertEquals(band.info.get(StandInBand.FW_REVISION), device.getFwVersion());
        assertEquals(band.info.get(StandInBand.HW_REVISION), device.getHwVersion());
        assertEquals(band.info.get(StandInBand.SW_REVISION), device.getSwVersion());
        assertEquals(band.info.get(StandInBand.MANUFACTURER), device.getHwManufacturer());
        // The connection ID is the band's Bluetooth address.
        assertEquals(band.address, device.getConnectionID());
    }
}
