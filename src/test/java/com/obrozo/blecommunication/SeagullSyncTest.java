/*
 * Drives a bonded SeagullDevice through history sync, the sync filter and erase against a
 * StandInBand whose record lists each test fills first, then checks the messages the device
 * posted. Every sync goes through sync(). It clears the shared messages list, starts the sync,
 * waits for the transfer report that carries the result, and then waits for the manager to be
 * free, so assertions after it see only that sync's messages. counts() reads the per-section byte
 * totals from the same report, and fatBurn() and pedometry() build the 20-byte records the band
 * serves.
 */
package com.obrozo.blecommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.StandInBand;

/** Seagull history sync, its filter and erase, run as an app runs them against the stand-in band. */
public class SeagullSyncTest extends SeagullJobTestBase {

    /**
     * Transfer reports carry both the final sync result and the eight per-section byte totals that
     * counts() reads.
     */
    private static final int RESULT = SeagullDevice.MSG_TRANSFER_REPORT;
    /**
     * Unix seconds, the unit the band's records use; every record time is set before this, so all
     * records lie in the past.
     */
    private final long now = System.currentTimeMillis() / 1000;

    /** Runs one sync and returns its result; the messages it gave stay in {@code messages}. */
    private Object sync(SeagullDevice device) {
        // Cleared first so waitFor cannot match the result of an earlier sync and args() collects
        // this sync's history alone.
        messages.clear();
        assertEquals(TGReturnCode.SUCCESS, device.startSyncData());
        Object result = waitFor(RESULT, SeagullDevice.MSG_SYNC_RESULT).obj;
        // The result message is taken first, then the test waits, with a limit of 5000, for the
        // busy status to return to free before the next sync or erase begins.
        waitUntil(() -> manager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_FREE, 5000);
        return result;
    }

    /**
     * Reads arg2 of the report for every message number from MSG_SYNC_PED_AVAIL to
     * MSG_SYNC_SLEEP_RECV inclusive. The tests expect eight values: available and received bytes
     * for pedometry, ECG, diagnostics and sleep, in that order.
     */
    private List<Integer> counts() {
        List<Integer> values = new ArrayList<>();
        for (int i = SeagullDevice.MSG_SYNC_PED_AVAIL; i <= SeagullDevice.MSG_SYNC_SLEEP_RECV; i++) {
            values.add(find(RESULT, i).arg2);
        }
        return values;
    }

    /**
     * A fat-burn record is 20 bytes with 0xCC in byte 1, the time big-endian in bytes 2 to 5, and
     * heart rate, burn value and training zone in bytes 6 to 8; the tests put it into the band's
     * sleep section.
     */
    private static byte[] fatBurn(long time, int heartRate, int burn, int zone) {
        byte[] r = new byte[20];
        r[1] = (byte) 0xCC;
        // i = 0 stores time >> 24 in byte 2, down to i = 3, which stores the low byte in byte 5.
        for (int i = 0; i < 4; i++) {
            r[2 + i] = (byte) (time >> (24 - 8 * i));
        }
        r[6] = (byte) heartRate;
        r[7] = (byte) burn;
        r[8] = (byte) zone;
        return r;
    }

    /**
     * Derives the other counters from steps, so only time, steps and the walk/run byte vary: 300
     * steps gives 30 total calories, distance 300 and energy 15, with active calories 1, bpm 90
     * and sleep phase 0.
     */
    private static byte[] pedometry(long time, int steps, int walkRunNibbles) {
        return StandInBand.pedometryRecord(time, steps, steps / 10, steps, 1, 90, steps / 20, walkRunNibbles, 0);
    }

    @Test
    public void syncReportsEveryRecordTheBandHolds() {
        SeagullDevice device = bonded();
        // Two pedometry records, one 12-sample ECG recording, one diagnostic event and three
        // sleep-section records: a 0xEE reset, a 0xDD record 600 s after it, and a fat-burn
        // record.
        band.pedometry.add(StandInBand.pedometryRecord(now - 7200, 100, 20, 80, 5, 90, 10, 0x12, 0));
        band.pedometry.add(StandInBand.pedometryRecord(now - 6900, 350, 41, 260, 12, 95, 25, 0x31, 0));
        band.recordings.add(new StandInBand.Recording(now - 3600, 0, 72, 100, -250, 600, -1, 20, 0, 90, 45, 12, 7, -3, 3));
        band.diagnostics.add(StandInBand.diagnosticRecord(now - 5000, 0x42));
        band.sleep.add(StandInBand.sleepRecord(0xEE, now - 30000, 1));
        band.sleep.add(StandInBand.sleepRecord(0xDD, 600, 3));
        band.sleep.add(fatBurn(now - 20000, 130, 5, 2));

        assertSame(SeagullEnumInfo.TGsyncResult.TGsyncResultNormal, sync(device));
        // The first sync's header request, command 0x07, carries session id 1 in byte 3.
        assertEquals(1, band.lastCommand(0x07)[3]);
        assertNotNull(band.lastCommand(0x03));
        // Byte totals from the band header, available then received: 2 pedometry records × 20 =
        // 40; the recording's 20-byte head plus 12 samples × 2 = 44; 1 diagnostic × 20 = 20; and 3
        // sleep-section records × 20 = 60.
        assertEquals(Arrays.asList(40, 40, 44, 44, 20, 20, 60, 60), counts());
        // The first record reports its 100 steps as they stand; the second reports 350 − 100 =
        // 250, the band's step counter being cumulative.
        assertEquals(Arrays.asList(100, 250), args(SeagullDevice.MSG_HISTORY_PED, SeagullDevice.MSG_HISTORY_PED_STEPS));
        assertEquals(Arrays.asList(100, -250, 600, -1, 20, 0, 90, 45, 12, 7, -3, 3),
                args(SeagullDevice.MSG_HISTORY_ECG, SeagullDevice.MSG_HISTORY_ECG_SAMPLE));
        assertEquals(Arrays.asList(72), args(SeagullDevice.MSG_HISTORY_ECG, SeagullDevice.MSG_HISTORY_ECG_FINALHR));
        assertSame(SeagullEnumInfo.TGecgResult.TGecgTerminatedNormally,
                find(SeagullDevice.MSG_HISTORY_ECG, SeagullDevice.MSG_HISTORY_ECG_STOP).obj);
        assertEquals(Arrays.asList(0x42), args(SeagullDevice.MSG_HISTORY_DIAGEVENT, SeagullDevice.MSG_HISTORY_DIAGEVENT_CODE));
        // The 0xDD record's phase 3 arrives as a sleep phase, while the 0xEE reset record's phase
        // 1 arrives as the init code; the fat-burn record in the same section comes out as
        // fat-burn messages instead.
        assertEquals(Arrays.asList(3), args(SeagullDevice.MSG_HISTORY_SLEEP, SeagullDevice.MSG_HISTORY_SLEEP_SLEEPPHASE));
        assertEquals(Arrays.asList(1), args(SeagullDevice.MSG_HISTORY_SLEEP, SeagullDevice.MSG_HISTORY_SLEEP_INITCODE));
        assertEquals(Arrays.asList(130), args(SeagullDevice.MSG_HISTORY_FATBURN, SeagullDevice.MSG_HISTORY_FATBURN_HR));
        assertEquals(Arrays.asList(5), args(SeagullDevice.MSG_HISTORY_FATBURN, SeagullDevice.MSG_HISTORY_FATBURN_VALUE));
        assertEquals(Arrays.asList(2), args(SeagullDevice.MSG_HISTORY_FATBURN, SeagullDevice.MSG_HISTORY_FATBURN_TRAININGZONE));
        // Progress ends at 100, and the in-progress flag is reported both as 1 and as 0 during the
        // run.
        List<Message> progress = all(SeagullDevice.MSG_TRANSFER_PERCENT);
        assertEquals(100, progress.get(progress.size() - 1).arg1);
        assertNotNull(find(SeagullDevice.MSG_TRANSFER_IN_PROGRESS, 1));
        assertNotNull(find(SeagullDevice.MSG_TRANSFER_IN_PROGRESS, 0));
    }

    @Test
    public void syncFilterReportsOnlyNewerRecordsUntilTurnedOff() {
        SeagullDevice device = bonded();
        // The first sync of three older records (pedometry, ECG, fat burn) sets the point after
        // which the filter reports.
        band.pedometry.add(pedometry(now - 7200, 100, 0));
        band.recordings.add(new StandInBand.Recording(now - 7000, 0, 70, 1, 2, 3));
        band.sleep.add(fatBurn(now - 6000, 120, 4, 1));
        sync(device);

        band.pedometry.add(pedometry(now - 3600, 300, 0));
        band.recordings.add(new StandInBand.Recording(now - 3000, 0, 71, 4, 5));
        band.sleep.add(fatBurn(now - 2000, 125, 6, 2));
        assertSame(SeagullEnumInfo.TGsyncResult.TGsyncResultNormal, sync(device));
        // The second header request carries session id 2.
        assertEquals(2, band.lastCommand(0x07)[3]);
        // Header totals still cover everything the band holds, old and new: 2 pedometry records =
        // 40; recordings of 3 and 2 samples give 26 + 24 = 50; no diagnostics; two fat-burn
        // records = 40.
        assertEquals(Arrays.asList(40, 40, 50, 50, 0, 0, 40, 40), counts());
        // Only the new pedometry record is reported, and its value 300 − 100 = 200 is still taken
        // against the old, filtered-out record.
        assertEquals(Arrays.asList(200), args(SeagullDevice.MSG_HISTORY_PED, SeagullDevice.MSG_HISTORY_PED_STEPS));
        assertEquals(Arrays.asList(4, 5), args(SeagullDevice.MSG_HISTORY_ECG, SeagullDevice.MSG_HISTORY_ECG_SAMPLE));
        assertEquals(Arrays.asList(125), args(SeagullDevice.MSG_HISTORY_FATBURN, SeagullDevice.MSG_HISTORY_FATBURN_HR));

        // With the filter off, the next sync reports every record again, since a sync leaves the
        // band's records in place.
        device.disableSyncFilter();
        sync(device);
        assertEquals(Arrays.asList(100, 200), args(SeagullDevice.MSG_HISTORY_PED, SeagullDevice.MSG_HISTORY_PED_STEPS));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), args(SeagullDevice.MSG_HISTORY_ECG, SeagullDevice.MSG_HISTORY_ECG_SAMPLE));
        assertEquals(Arrays.asList(120, 125), args(SeagullDevice.MSG_HISTORY_FATBURN, SeagullDevice.MSG_HISTORY_FATBURN_HR));
    }

    @Test
    public void pedometryRecordsGiveDeltasAcrossWrapsAndResetsAndLostRecordsShow() {
        SeagullDevice device = bonded();
        long t = now - 10000;
        // The step counter starts near its 16-bit top, and the next record drops to 10 steps.
        band.pedometry.add(pedometry(t, 65530, 0));
        band.pedometry.add(pedometry(t + 300, 10, 0));
        // A record with 0xFE in both its walk/run and sleep-phase bytes.
        band.pedometry.add(StandInBand.pedometryRecord(t + 600, 5, 0, 5, 0, 0, 0, 0xFE, 0xFE));
        band.pedometry.add(pedometry(t + 660, 40, 0x2A));
        // A 20-byte record of 0x11 in every byte, matching none of the record kinds the helpers
        // build.
        byte[] foreign = new byte[20];
        Arrays.fill(foreign, (byte) 0x11);
        band.pedometry.add(foreign);

        // The header counts 5 records, 100 bytes, but only 80 are counted as received, leaving out
        // the all-0x11 record, and the result is data lost.
        assertSame(SeagullEnumInfo.TGsyncResult.TGsyncResultErrorDataLost, sync(device));
        assertEquals(100, find(RESULT, SeagullDevice.MSG_SYNC_PED_AVAIL).arg2);
        assertEquals(80, find(RESULT, SeagullDevice.MSG_SYNC_PED_RECV).arg2);
        // Four valid records give three reports. 65530 comes first as it stands. 10 after 65530
        // gives 15, equal to 65535 − 65530 + 10. The 0xFE record gives no report of its own, yet
        // the next record's 40 is reported as 40 − 5 = 35, taken against its 5 steps.
        assertEquals(Arrays.asList(65530, 15, 35), args(SeagullDevice.MSG_HISTORY_PED, SeagullDevice.MSG_HISTORY_PED_STEPS));
        assertEquals(Arrays.asList(7, 7, 1), args(SeagullDevice.MSG_HISTORY_PED, SeagullDevice.MSG_HISTORY_PED_MODE));
        // The third report, from the record with walk/run byte 0x2A, gives sedentary 12, walking
        // 40 and running 8.
        assertEquals(12, (int) args(SeagullDevice.MSG_HISTORY_PED, SeagullDevice.MSG_HISTORY_PED_SEDENTARY).get(2));
        assertEquals(40, (int) args(SeagullDevice.MSG_HISTORY_PED, SeagullDevice.MSG_HISTORY_PED_WALKING).get(2));
        assertEquals(8, (int) args(SeagullDevice.MSG_HISTORY_PED, SeagullDevice.MSG_HISTORY_PED_RUNNING).get(2));
    }

    @Test
    public void syncTimesOutWhenTheBandSendsNoHeader() {
        SeagullDevice device = bonded();
        band.pedometry.add(pedometry(now - 100, 10, 0));
        // Without a header the device never asks for records: no 0x03 command reaches the band and
        // no pedometry is reported.
        band.sendsHeader = false;

        assertSame(SeagullEnumInfo.TGsyncResult.TGsyncResultErrorTimeOut, sync(device));
        assertTrue(all(SeagullDevice.MSG_HISTORY_PED).isEmpty());
        assertNull(band.lastCommand(0x03));
    }

    @Test
    public void syncOfBlankRecordsEndsWithBlankData() {
        SeagullDevice device = bonded();
        // 100 all-zero pedometry records, which the band's header counts as 2000 bytes.
        for (int i = 0; i < 100; i++) {
            band.pedometry.add(new byte[20]);
        }
        assertSame(SeagullEnumInfo.TGsyncResult.TGsyncResultErrorBlankData, sync(device));
    }

    @Test
    public void eraseMakesTheBandForgetItsRecords() {
        SeagullDevice device = bonded();
        band.pedometry.add(pedometry(now - 100, 10, 0));
        band.recordings.add(new StandInBand.Recording(now - 50, 0, 70, 1, 2, 3));
        band.diagnostics.add(StandInBand.diagnosticRecord(now - 40, 1));

        // Cleared so waitFor finds this erase's message and not an earlier one.
        messages.clear();
        assertEquals(TGReturnCode.SUCCESS, device.eraseData());
        Message erased = waitFor(SeagullDevice.MSG_DATA_ERASED, 0);
        assertSame(SeagullEnumInfo.TGeraseResult.TGeraseResultNormal, erased.obj);
        assertNotNull(band.lastCommand(0x05));
        // The band clears all four record lists when it takes command 0x05.
        assertTrue(band.pedometry.isEmpty() && band.recordings.isEmpty() && band.diagnostics.isEmpty());
        // The task executor is free once erase has reported, and again after the following sync.
        assertTrue(device.isTaskExecutorFree());

        assertSame(SeagullEnumInfo.TGsyncResult.TGsyncResultNormal, sync(device));
        // After erase a sync still ends normally, with every total zero.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0), counts());
        assertTrue(device.isTaskExecutorFree());
    }
}
