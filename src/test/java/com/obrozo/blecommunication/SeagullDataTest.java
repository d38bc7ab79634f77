/*
 * Drives a bonded SeagullDevice through its data jobs (current count, real-time sport, real-time
 * ECG and firmware download) against the band object from the test base. It checks both the
 * messages the device posts and the command packets the band took. Each test gets a device from
 * connected() or bonded(), sets band fields, starts a job, then blocks in waitFor or waitUntil
 * until the expected message is listed. Between phases the tests clear the shared messages list
 * and wait for isTaskExecutorFree, because a job started while another still holds the executor
 * returns BUSY. Firmware images are written to a per-test temporary folder.
 */
package com.obrozo.blecommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Message;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInBand;

/** Seagull current count, real-time sport, real-time ECG and firmware download, run as an app runs them. */
public class SeagullDataTest extends SeagullJobTestBase {

    /**
     * Short aliases for the message what values used to filter messages; arg1 then picks the
     * field, and arg2 or obj carries the value.
     */
    private static final int COUNT = SeagullDevice.MSG_REALTIME_COUNT, ECG = SeagullDevice.MSG_REALTIME_ECG,
            FW_REPORT = SeagullDevice.MSG_FW_TRANSFER_REPORT;
    /**
     * Byte tables copied into the image files: the signature goes at offset 0 of every image, and
     * versionedImage writes the two banners, each followed by its version, right after it.
     */
    private static final byte[] IMAGE_SIGNATURE = {78, 101, 117, 114, 111, 66, 111, 121},
            FIRMWARE_BANNER = {78, 101, 117, 114, 111, 83, 107, 121, 44, 32, 73, 110, 99, 46},
            HARDWARE_BANNER = {83, 101, 97, 66, 105, 114, 100};

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so names such as fw.bin
     * never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes an image of exactly size bytes; size must be at least the signature length or
     * arraycopy throws.
     */
    private File image(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Filler is i*7+3 cut to a byte: byte 1 is 10, and byte 40 is 283 & 0xFF = 27.
            bytes[i] = (byte) (i * 7 + 3);
        }
        // Overwrites the start of the filler; the foreign-file test later zeroes byte 7 to spoil
        // this signature.
        System.arraycopy(IMAGE_SIGNATURE, 0, bytes, 0, IMAGE_SIGNATURE.length);
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void currentCountReportsWhatTheBandCounts() {
        // Each band field set below should come back as the arg2 of the count message whose arg1
        // names that field.
        SeagullDevice device = bonded();
        band.steps = 4321;
        band.distance = 2900;
        band.calories = 180;
        band.energy = 77;
        band.mode = 2;
        band.heartRate = 88;

        assertEquals(TGReturnCode.SUCCESS, device.askCurrentCount());
        // Only the HR field is awaited, and the assertions that follow expect every other field to
        // be listed by then.
        waitFor(COUNT, SeagullDevice.MSG_REALTIME_COUNT_HR);
        // count() matches byte 2 of each band packet, so this proves a single 0x08 request for a
        // single askCurrentCount call.
        assertEquals(1, count(0x08));
        assertEquals(Arrays.asList(4321), args(COUNT, SeagullDevice.MSG_REALTIME_COUNT_STEPS));
        assertEquals(Arrays.asList(2900), args(COUNT, SeagullDevice.MSG_REALTIME_COUNT_DISTANCE));
        assertEquals(Arrays.asList(180), args(COUNT, SeagullDevice.MSG_REALTIME_COUNT_CALORIES));
        assertEquals(Arrays.asList(77), args(COUNT, SeagullDevice.MSG_REALTIME_COUNT_ENERGY));
        assertEquals(Arrays.asList(2), args(COUNT, SeagullDevice.MSG_REALTIME_COUNT_MODE));
        assertEquals(Arrays.asList(88), args(COUNT, SeagullDevice.MSG_REALTIME_COUNT_HR));

        // Waiting for a free executor keeps the second request from returning BUSY. Clearing
        // messages limits args() to the second answer, but count() still sees band packets from
        // both rounds, hence 2 below.
        waitUntil(device::isTaskExecutorFree, 5000);
        messages.clear();
        band.steps = 5000;
        assertEquals(TGReturnCode.SUCCESS, device.askCurrentCount());
        waitFor(COUNT, SeagullDevice.MSG_REALTIME_COUNT_HR);
        assertEquals(Arrays.asList(5000), args(COUNT, SeagullDevice.MSG_REALTIME_COUNT_STEPS));
        assertEquals(2, count(0x08));
    }

    @Test
    public void currentCountAfterAnAnswerTimesOutWhenTheBandFallsSilentAndAsksAgainMeanwhile() {
        SeagullDevice device = bonded();
        assertEquals(TGReturnCode.SUCCESS, device.askCurrentCount());
        waitFor(COUNT, SeagullDevice.MSG_REALTIME_COUNT_HR);
        waitUntil(device::isTaskExecutorFree, 5000);
        messages.clear();
        // With the band silent, the second request never gets a count back.
        band.sendsCount = false;

        assertEquals(TGReturnCode.SUCCESS, device.askCurrentCount());
        // The failure arrives as an exception message with arg1 0 whose obj is the timeout event.
        Message failure = waitFor(SeagullDevice.MSG_EXCEPTION_TYPE, 0);
        assertSame(SeagullEnumInfo.TGBleExceptionEvent.TGBleCurrentCountRequestTimedOut, failure.obj);
        // Four 0x08 packets in all: one from the answered request plus three from the silent one,
        // so the device repeats the request before giving up.
        assertEquals(4, count(0x08));
        // No partial count is posted, and the timeout leaves the executor free.
        assertTrue(all(COUNT).isEmpty());
        assertTrue(device.isTaskExecutorFree());
    }

    @Test
    public void realTimeSportStreamsCountsUntilStoppedAndFreesTheExecutor() {
        SeagullDevice device = bonded();
        band.steps = 120;
        band.heartRate = 101;

        assertEquals(TGReturnCode.SUCCESS, device.startRealTimeSport());
        // At least two HR values show the count was streamed rather than answered once.
        waitUntil(() -> args(COUNT, SeagullDevice.MSG_REALTIME_COUNT_HR).size() >= 2, 10000);
        // The stream is started by one 0x11 packet, not one per update.
        assertEquals(1, count(0x11));
        assertEquals(120, (int) args(COUNT, SeagullDevice.MSG_REALTIME_COUNT_STEPS).get(0));
        // The mode field is expected as steps shifted left by two, 120 << 2 = 480, not the
        // band.mode value.
        assertEquals(120 << 2, (int) args(COUNT, SeagullDevice.MSG_REALTIME_COUNT_MODE).get(0));
        // The running stream holds the executor, so a second start returns BUSY.
        assertEquals(TGReturnCode.BUSY, device.startRealTimeSport());

        // Stopping is asserted right after the call with no wait: one 0x12 packet is sent and the
        // executor is already free.
        device.stopRealTimeSport();
        assertEquals(1, count(0x12));
        assertTrue(device.isTaskExecutorFree());

        band.steps = 130;
        // A later current count works and uses 0x08 without sending another 0x11.
        assertEquals(TGReturnCode.SUCCESS, device.askCurrentCount());
        waitUntil(() -> args(COUNT, SeagullDevice.MSG_REALTIME_COUNT_STEPS).contains(130), 10000);
        assertEquals(1, count(0x08));
        assertEquals(1, count(0x11));
    }

    @Test
    public void realTimeEcgDeliversTheBandSamplesUntilStopped() {
        SeagullDevice device = connected();
        // Left wrist is set before bonding; in the right-wrist test the samples come back with
        // their signs unchanged.
        device.setBandOnRight(false);
        bond(device);
        // Includes the 16-bit extremes; each is expected back negated, for example 32767 becomes
        // -32767, -1 becomes 1, and 0 stays 0.
        Integer[] samples = {100, -250, 32767, -32767, 0, 7, -1, 300, 12, -12, 45, 46};
        band.realtimeSamples.addAll(Arrays.asList(samples));

        assertEquals(TGReturnCode.SUCCESS, device.startRealTimeECG());
        // Twenty samples: the twelve queued plus eight zeros, which the expected list appends.
        waitUntil(() -> args(ECG, SeagullDevice.MSG_REALTIME_ECG_SAMPLE).size() == 20, 10000);
        assertTrue(band.notifying(standin.StandInBand.REALTIME_ECG));
        assertEquals(1, count(0x01));
        // The sample rate of 256 is carried in arg2 of the SAMPLERATE message.
        assertEquals(256, find(ECG, SeagullDevice.MSG_REALTIME_ECG_SAMPLERATE).arg2);
        List<Integer> expected = new ArrayList<>();
        for (int s : samples) {
            expected.add(-s);
        }
        expected.addAll(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(expected, args(ECG, SeagullDevice.MSG_REALTIME_ECG_SAMPLE));

        // After stop the end message must carry TGecgTerminatedNormally, with exactly one 0x02
        // packet sent.
        device.stopRealTimeECG();
        Message end = waitFor(ECG, SeagullDevice.MSG_REALTIME_ECG_STOP);
        assertSame(SeagullEnumInfo.TGecgResult.TGecgTerminatedNormally, end.obj);
        assertEquals(1, count(0x02));
        assertTrue(device.isTaskExecutorFree());
    }

    @Test
    public void realTimeEcgOnTheRightWristEndsWhenTheBandFallsSilentOrNeverSends() {
        SeagullDevice device = connected();
        device.setBandOnRight(true);
        bond(device);
        // On the right wrist the ten samples come back with their signs kept, and with no stop
        // call the job ends on its own with TGecgTerminatedDataStopped.
        band.realtimeSamples.addAll(Arrays.asList(5, -6, 7, -8, 9, -10, 11, -12, 13, -14));

        assertEquals(TGReturnCode.SUCCESS, device.startRealTimeECG());
        Message end = waitFor(ECG, SeagullDevice.MSG_REALTIME_ECG_STOP);
        assertSame(SeagullEnumInfo.TGecgResult.TGecgTerminatedDataStopped, end.obj);
        assertEquals(Arrays.asList(5, -6, 7, -8, 9, -10, 11, -12, 13, -14), args(ECG, SeagullDevice.MSG_REALTIME_ECG_SAMPLE));

        messages.clear();
        band.realtimeSamples.clear();
        // With no samples at all and an ECG timeout of 3, the end must come no sooner than 3000 ms
        // after the start, so the 3 is taken as seconds; the 11000 ms upper bound leaves slack for
        // polling.
        device.setECGTimeout(3);
        long start = System.currentTimeMillis();
        assertEquals(TGReturnCode.SUCCESS, device.startRealTimeECG());
        end = waitFor(ECG, SeagullDevice.MSG_REALTIME_ECG_STOP);
        long took = System.currentTimeMillis() - start;
        assertSame(SeagullEnumInfo.TGecgResult.TGecgTerminatedNoData, end.obj);
        assertTrue("took " + took, took >= 3000 && took < 11000);
        assertTrue(args(ECG, SeagullDevice.MSG_REALTIME_ECG_SAMPLE).isEmpty());
    }

    @Test
    public void firmwareDownloadSendsTheImageToTheBand() throws Exception {
        SeagullDevice device = bonded();
        // An image of 107 bytes; the report must give that size, the CRC32 of the whole file and a
        // transferred count of 107.
        File file = image("fw.bin", 107);
        byte[] bytes = Files.readAllBytes(file.toPath());
        CRC32 crc = new CRC32();
        crc.update(bytes);

        assertEquals(TGReturnCode.SUCCESS, device.fwDown(folder.getRoot().getPath(), "fw.bin"));
        Message result = waitFor(FW_REPORT, SeagullDevice.MSG_FW_TRANSFER_REPORT_RESULT);
        assertSame(SeagullEnumInfo.TGdownResult.TGdownResultNormal, result.obj);
        // The size is posted as a Long and the transferred count as an Integer; assertEquals on
        // boxed values needs the types to match exactly.
        assertEquals(107L, find(FW_REPORT, SeagullDevice.MSG_FW_TRANSFER_REPORT_SIZE).obj);
        assertEquals(crc.getValue(), find(FW_REPORT, SeagullDevice.MSG_FW_TRANSFER_REPORT_CHECKSUM).obj);
        assertEquals(107, find(FW_REPORT, SeagullDevice.MSG_FW_TRANSFER_REPORT_TRANSFER).obj);
        // Only the last percent message is checked, and it must reach 100.
        assertEquals(100, all(SeagullDevice.MSG_FW_TRANSFER_PERCENT).get(all(SeagullDevice.MSG_FW_TRANSFER_PERCENT).size() - 1).arg1);
        // The firmware the band assembled must match the file byte for byte.
        assertArrayEquals(bytes, band.firmware());
        assertTrue(device.isTaskExecutorFree());
    }

    /** An image long enough for the filter to decide: the firmware banner with this version, then the band's hardware banner. */
    private File versionedImage(String name, String version) throws Exception {
        // 2400 bytes leaves room after the signature for both banners and both versions.
        File file = image(name, 2400);
        byte[] bytes = Files.readAllBytes(file.toPath());
        int at = IMAGE_SIGNATURE.length;
        // The parts are laid end to end from the end of the signature, and each version is
        // followed by a space that ends it.
        for (byte[] part : new byte[][]{FIRMWARE_BANNER, (version + " ").getBytes(StandardCharsets.US_ASCII), HARDWARE_BANNER,
                (band.info.get(StandInBand.HW_REVISION) + " ").getBytes(StandardCharsets.US_ASCII)}) {
            System.arraycopy(part, 0, bytes, at, part.length);
            at += part.length;
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void firmwareFilterRefusesAnOlderImageAndThenSendsANewerOneWhole() throws Exception {
        SeagullDevice device = bonded();
        // The 0.0.1 image must be refused with TGdownResultErrorInvalidImageFile before any
        // firmware reaches the band.
        versionedImage("old.bin", "0.0.1");
        // Newer than the band's 1.2.3 by its second field, though its third is lower.
        File newer = versionedImage("new.bin", "1.3.0");

        assertEquals(TGReturnCode.SUCCESS, device.fwDown(folder.getRoot().getPath(), "old.bin"));
        assertSame(SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile,
                waitFor(FW_REPORT, SeagullDevice.MSG_FW_TRANSFER_REPORT_RESULT).obj);
        assertNull(band.firmware());

        messages.clear();
        assertEquals(TGReturnCode.SUCCESS, device.fwDown(folder.getRoot().getPath(), "new.bin"));
        assertSame(SeagullEnumInfo.TGdownResult.TGdownResultNormal,
                waitFor(FW_REPORT, SeagullDevice.MSG_FW_TRANSFER_REPORT_RESULT).obj);
        // The accepted image is sent whole, all 2400 bytes including the banners.
        assertArrayEquals(Files.readAllBytes(newer.toPath()), band.firmware());
    }

    @Test
    public void firmwareDownloadRejectsMissingShortAndForeignFilesAndReadsTheDefaultFile() throws Exception {
        SeagullDevice device = bonded();
        // 59 bytes is reported as TGdownResultNoFileFound, the same as a missing file, while the
        // 60-byte default file below is accepted.
        File shortFile = image("short.bin", 59);
        File foreign = image("foreign.bin", 80);
        byte[] bytes = Files.readAllBytes(foreign.toPath());
        // Byte 7 lies inside the signature, so zeroing it makes the file foreign.
        bytes[7] = 0;
        Files.write(foreign.toPath(), bytes);
        String[] names = {"missing.bin", shortFile.getName(), foreign.getName()};
        SeagullEnumInfo.TGdownResult[] results = {SeagullEnumInfo.TGdownResult.TGdownResultNoFileFound,
                SeagullEnumInfo.TGdownResult.TGdownResultNoFileFound,
                SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile};
        for (int i = 0; i < names.length; i++) {
            messages.clear();
            assertEquals(TGReturnCode.SUCCESS, device.fwDown(folder.getRoot().getPath(), names[i]));
            // names[i] is the assertion message, so a failure names the file.
            assertSame(names[i], results[i], waitFor(FW_REPORT, SeagullDevice.MSG_FW_TRANSFER_REPORT_RESULT).obj);
            // Each rejected download must free the executor before the next call, or that call
            // would return BUSY.
            waitUntil(device::isTaskExecutorFree, 5000);
        }
        // None of the rejected files led to a 0xFF packet reaching the band.
        assertNull(band.lastCommand(0xFF));

        // The no-argument fwDown reads nskfw.bin from external storage, so storage is marked
        // mounted and the file is created there first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File standard = new File(Environment.getExternalStorageDirectory(), "nskfw.bin");
        standard.getParentFile().mkdirs();
        Files.write(standard.toPath(), Files.readAllBytes(image("any.bin", 60).toPath()));
        messages.clear();
        assertEquals(TGReturnCode.SUCCESS, device.fwDown());
        assertSame(SeagullEnumInfo.TGdownResult.TGdownResultNormal,
                waitFor(FW_REPORT, SeagullDevice.MSG_FW_TRANSFER_REPORT_RESULT).obj);
        assertArrayEquals(Files.readAllBytes(standard.toPath()), band.firmware());
    }

    @Test
    public void firmwareDownloadNeedsACharge() throws Exception {
        SeagullDevice device = connected();
        // The battery is set before bonding so the bond's battery read sees 24; the download is
        // then refused before any 0xFF packet.
        band.battery = 24;
        bond(device);
        image("fw.bin", 80);

        assertEquals(TGReturnCode.SUCCESS, device.fwDown(folder.getRoot().getPath(), "fw.bin"));
        assertSame(SeagullEnumInfo.TGdownResult.TGdownResultBatteryTooLowForDownload,
                waitFor(FW_REPORT, SeagullDevice.MSG_FW_TRANSFER_REPORT_RESULT).obj);
        waitUntil(device::isTaskExecutorFree, 5000);
        assertNull(band.lastCommand(0xFF));
    }

    @Test
    public void eachJobNeedsABondAndAFreeExecutor() throws Exception {
        SeagullDevice device = connected();
        // Before the bond, every job entry point returns ERROR_DEVICE_NOT_BOND.
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.askCurrentCount());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.startRealTimeSport());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.startRealTimeECG());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.startSyncData());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.fwDown());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.fwDown(folder.getRoot().getPath(), "fw.bin"));
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.eraseData());

        bond(device);
        band.realtimeSamples.add(1);
        // A running ECG job holds the executor, so every other job returns BUSY until it stops.
        assertEquals(TGReturnCode.SUCCESS, device.startRealTimeECG());
        waitFor(ECG, SeagullDevice.MSG_REALTIME_ECG_SAMPLE);
        assertEquals(TGReturnCode.BUSY, device.askCurrentCount());
        assertEquals(TGReturnCode.BUSY, device.startRealTimeSport());
        assertEquals(TGReturnCode.BUSY, device.startRealTimeECG());
        assertEquals(TGReturnCode.BUSY, device.startSyncData());
        assertEquals(TGReturnCode.BUSY, device.fwDown());
        assertEquals(TGReturnCode.BUSY, device.fwDown(folder.getRoot().getPath(), "fw.bin"));
        assertEquals(TGReturnCode.BUSY, device.eraseData());
        device.stopRealTimeECG();
        waitFor(ECG, SeagullDevice.MSG_REALTIME_ECG_STOP);
        // Byte 2 of each packet is the command number. Since p[2] is a signed byte, 0xFF needs the
        // cast; the other values are below 0x80 and compare directly.
        assertTrue(band.commands().stream().noneMatch(p -> p[2] == 0x08 || p[2] == 0x11 || p[2] == 0x07
                || p[2] == 0x05 || p[2] == (byte) 0xFF));
    }
}
