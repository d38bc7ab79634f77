package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.PelicanEnumInfo;
import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obrozo.blecommunication.eventbus.BondEvent;
import com.obrozo.blecommunication.eventbus.ExceptionEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

public class PelicanDevice extends Device {


    private final static String logTag = PelicanDevice.class.getSimpleName();

    /**
     * Gates most info and debug logging; warnings and errors are logged whatever its value.
     */
    private boolean logEnabled = true;

    /**
     * Incremented once per real-time ECG notification in handleEcgPacket and polled by
     * RealtimeEcgTask to tell whether packets are still arriving; reset to 0 at the start of each
     * real-time session.
     */
    int ecgPacketCount;
    /**
     * True while a real-time session should keep running; stopRealTimeECG clears it to end the
     * wait loops, and whether it is still true after the loops tells RealtimeEcgTask the session
     * timed out rather than being stopped.
     */
    private boolean realtimeActive;
    private static boolean retrySync = false;
    private boolean fileStreamsOpen;
    /**
     * Static switch for writing ECG text files for both real-time and history data; listener
     * delivery through the handlers happens whatever its value.
     */
    private static boolean writeEcgFiles = true;
    /**
     * Used only by EraseTask, to run PelicanEraseEndTask 2500 ms after the erase command is sent.
     */
    private Timer timer;
    private String rawFileName, logFileName;
    private String logDirectory;
    private FileOutputStream rawStream, logStream;
    /**
     * When true, RealtimeEcgTask re-sends the start command once in each of its two waiting phases
     * if no new packet has arrived.
     */
    private boolean retryEnabled;
    /**
     * Maps task-level indexes to the command byte handed to sendPacket, e.g. index 0 is 1, index 4
     * is 6, index 5 is 7 and index 9 is 10; index 8 holds -1, which sendPacket treats as the
     * boot-control form.
     */
    private byte[] commandCodes;
    /**
     * Read only by resetSyncState at the start of a sync: when true, history recordings not newer
     * than the stored timestamp are kept from listeners; changing it mid-sync affects the next
     * sync.
     */
    private boolean filterEnabled;
    /**
     * Cleared in onConnected so the keep-alive thread sends the record time and clock once per
     * connection.
     */
    private boolean profileSent = false;
    /**
     * Byte total from the opening sync header; it stays fixed for the transfer, is the denominator
     * for progress percentages and, when 0, ends the sync at once.
     */
    private int expectedEcgCount;
    /**
     * Starts equal to expectedEcgCount but is replaced by the closing header's total when the two
     * differ; SyncTask compares it with receivedCount to detect lost data.
     */
    private int expectedCount;
    /**
     * Bytes accepted during a sync: recordEcg adds 20 per ECGF record header and 2 per sample that
     * falls within the length that header announced.
     */
    private int receivedCount;
    private int syncRecordCount;
    /**
     * Volatile because the sync task, the header callback and the reader thread all touch it; true
     * from resetSyncState until the closing header arrives or SyncTask gives up, and the reader
     * thread runs only while it is true.
     */
    private volatile boolean syncAwaitingData;
    /**
     * True until the first header of a sync is seen; it separates the opening header, which sets
     * the counts, from the closing one, which ends the transfer.
     */
    private boolean awaitingHeader;
    /**
     * Set by the reader thread while it is still running; SyncTask keeps waiting while it is true
     * and only posts its final reports once it is false.
     */
    private boolean dataPending;
    /**
     * Raw history notifications, appended by handleCharacteristic and read in order by
     * EcgDataReader, which never removes entries; resetSyncState clears it before each sync.
     */
    List ecgDataQueue;
    /**
     * Counts all-0xFF separator records seen in the queue; only records in section 1 are decoded
     * as ECG by recordEcg.
     */
    private int sectionIndex;
    /**
     * Byte 19 of the most recent header notification, whether it was accepted or filtered as
     * stale; buildEcgHeader prints it into ECG file headers as the session number.
     */
    private int sessionId;
    private boolean syncStarted;
    private boolean headerReceived;
    /**
     * True when recordEcg expects an ECGF record header next; set at sync start and after each
     * recording's last sample.
     */
    private boolean expectHistoryHeader;
    private boolean historyFilesOpen;
    private FileOutputStream historyRawStream;
    private FileOutputStream historyLogStream;
    /**
     * historyTimestamp is the current recording's start in seconds since 1970;
     * lastHistoryTimestamp is the newest completed recording and the floor at or below which
     * recordings are kept from listeners.
     */
    private long historyTimestamp, lastHistoryTimestamp;
    /**
     * Sample bytes the current ECGF header announced; historyReceivedBytes counts up against it,
     * two per sample.
     */
    private long historyExpectedBytes;
    private int historyFinalHr;
    private int historyReceivedBytes;
    private String historyRawFileName;
    private String historyLogFileName;
    private String historyDirPath;
    private File historyDir, historyRawFile, historyLogFile;
    private int sampleRate;
    /**
     * When false, history samples are still written to file but not sent to listeners;
     * RealtimeEcgTask also sets it at start and clears it at the end.
     */
    private boolean historyRecording;
    /**
     * Set on connect so that the first successful battery read afterwards moves the connection
     * state to 13.
     */
    private boolean batteryPending = false;
    private boolean writeAcked;
    private boolean readAcked;
    TGBleManager bleManager = null;
    private BluetoothGatt gatt = null;
    private BluetoothDevice bluetoothDevice = null;
    private PelicanSettings bondStore;
    Handler handler;
    private TGBleHandler tgHandler;
    private EventBus eventBus = null;
    /**
     * Peripheral bond status from readBondStatus: 0 when token byte 19 is zero, 1 otherwise; 2 is
     * the starting value and marks that it has not been read, so tryBond and adoptBond read it
     * only then.
     */
    private int bondState;
    /**
     * Last value read from the security-token characteristic, stored by handleCharacteristic;
     * BondTask and readBondStatus inspect byte 19 after their read ack.
     */
    private byte[] tokenBytes;
    PelicanEnumInfo.TGsyncResult syncResult;
    private PelicanEnumInfo.TGecgResult ecgResult;
    private PelicanEnumInfo.TGdownResult downResult;
    private PelicanEnumInfo.TGBleExceptionEvent lastException;

    // Device information service characteristics
    private UUID modelNumberUuid = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private UUID softwareRevisionUuid = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    private UUID manufacturerUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    private UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    // Vendor characteristics
    private UUID handshakeUuid = UUID.fromString("039AFFA0-2C94-11E3-9E06-0002A5D5C51B");
    private UUID downloadUuid = UUID.fromString("039AFFA1-2C94-11E3-9E06-0002A5D5C51B");
    private UUID timeUuid = UUID.fromString("039AFFD1-2C94-11E3-9E06-0002A5D5C51B");
    private UUID extraUuid = UUID.fromString("039AFFD3-2C94-11E3-9E06-0002A5D5C51B");
    private UUID securityTokenUuid = UUID.fromString("039AFFD4-2C94-11E3-9E06-0002A5D5C51B");
    private UUID realtimeEcgUuid = UUID.fromString("039AFFF4-2C94-11E3-9E06-0002A5D5C51B");
    private UUID historyDataUuid = UUID.fromString("039AFFF5-2C94-11E3-9E06-0002A5D5C51B");
    private UUID notifyUuid = UUID.fromString("039AFFF6-2C94-11E3-9E06-0002A5D5C51B");
    private UUID countUuid = UUID.fromString("039AFFF8-2C94-11E3-9E06-0002A5D5C51B");
    private UUID headerUuid = UUID.fromString("039AFFF9-2C94-11E3-9E06-0002A5D5C51B");
    /**
     * Same UUID as historyDataUuid; findCharacteristics matches on historyDataUuid and
     * handleCharacteristic on this one, so both name the same characteristic.
     */
    private UUID historyUuid = UUID.fromString("039AFFF5-2C94-11E3-9E06-0002A5D5C51B");

    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic modelCharacteristic;
    private BluetoothGattCharacteristic serialCharacteristic;
    private BluetoothGattCharacteristic firmwareCharacteristic;
    private BluetoothGattCharacteristic hardwareCharacteristic;
    private BluetoothGattCharacteristic softwareCharacteristic;
    private BluetoothGattCharacteristic manufacturerCharacteristic;
    private BluetoothGattCharacteristic handshakeCharacteristic;
    private BluetoothGattCharacteristic countCharacteristic;
    private BluetoothGattCharacteristic headerCharacteristic;
    private BluetoothGattCharacteristic realtimeCharacteristic;
    private BluetoothGattCharacteristic downloadCharacteristic;
    private BluetoothGattCharacteristic tokenCharacteristic;
    private BluetoothGattCharacteristic timeCharacteristic;
    private BluetoothGattCharacteristic historyCharacteristic;

    /**
     * Static, so these values are shared by every instance; the constructor resets most of them
     * and handleCharacteristic fills them from device-information reads.
     */
    private static String advName, productId, hwVersion, fwVersion, swVersion, hwSerialNumber, hwModel, hwManufacturer, mfgId, fileSerial;
    private static int batteryLevel;
    /**
     * Static volatile tick counter for the keep-alive thread; onConnected sets it to 60 so the
     * next pass sends the keep-alive command without first sleeping.
     */
    private static volatile int keepAliveCounter;

    // ---------------------------------------------------------------------------------------------------
    // Data post message types
    // ---------------------------------------------------------------------------------------------------
    public static final int MSG_EXCEPTION_TYPE = 6;

    // ---------------------------------------------------------------------------------------------------
    // Potential bond data is delivered three separate times - messages should be processed in order.
    // ---------------------------------------------------------------------------------------------------
    public static final int POTENTIAL_BOND = 111;
    /**
     * Sub-codes carried in arg1 of POTENTIAL_BOND messages with the payload in obj; tryBond sends
     * CODE, SN and NAME, while BondTask and the bond methods send DID_BOND and BOND_TOKEN.
     */
    public static final int POTENTIAL_BOND_CODE = 0;
    public static final int POTENTIAL_BOND_SN = 1;
    public static final int POTENTIAL_BOND_NAME = 2;
    public static final int BLE_DID_BOND = 3;
    public static final int BLE_BOND_TOKEN = 4;

    // Transfer (sync) messages
    public static final int MSG_TRANSFER_REPORT = 114;
    /**
     * Sub-codes in arg1 of MSG_TRANSFER_REPORT: AVAIL and RECV carry expectedCount and
     * receivedCount in arg2, RESULT carries a TGsyncResult in obj.
     */
    public static final int MSG_SYNC_ECG_AVAIL = 2;
    public static final int MSG_SYNC_ECG_RECV = 3;
    public static final int MSG_SYNC_RESULT = 8;
    public static final int MSG_TRANSFER_PERCENT = 115;
    public static final int MSG_TRANSFER_IN_PROGRESS = 116;

    // ECG History transport messages
    public static final int MSG_HISTORY_ECG = 118;
    /**
     * Sub-codes sent as arg1 of MSG_HISTORY_ECG by recordEcg; samples travel in arg2 as signed
     * 16-bit values and the result of STOP travels in obj.
     */
    public static final int MSG_HISTORY_ECG_TS = 0;        // Timestamp comment text
    public static final int MSG_HISTORY_ECG_SAMPLERATE = 1;        // Sample rate
    public static final int MSG_HISTORY_ECG_COMMENT = 2;        // File header text
    public static final int MSG_HISTORY_ECG_SAMPLE = 3;        // One sample
    public static final int MSG_HISTORY_ECG_STOP = 4;        // Reason ECG stopped
    public static final int MSG_HISTORY_ECG_FINALHR = 5;        // Final HR

    // ECG Realtime transport messages
    public static final int MSG_REALTIME_ECG = 122;
    /**
     * Sub-codes sent as arg1 of MSG_REALTIME_ECG by handleEcgPacket and RealtimeEcgTask; FINALHR
     * is always 0 for real-time sessions.
     */
    public static final int MSG_REALTIME_ECG_TS = 0;        // Timestamp comment text
    public static final int MSG_REALTIME_ECG_SAMPLERATE = 1;        // Sample rate
    public static final int MSG_REALTIME_ECG_COMMENT = 2;        // File header text
    public static final int MSG_REALTIME_ECG_SAMPLE = 3;        // One sample
    public static final int MSG_REALTIME_ECG_STOP = 4;        // Reason ECG stopped
    public static final int MSG_REALTIME_ECG_FINALHR = 5;        // Final HR


    // Realtime data messages
    public static final int MSG_REALTIME_COUNT = 123;
    /**
     * Sub-codes of MSG_REALTIME_COUNT posted by handleCharacteristic; each value rides in arg2
     * except the timestamp, which is a String in obj.
     */
    public static final int MSG_REALTIME_COUNT_TS = 0;        // Timestamp
    public static final int MSG_REALTIME_COUNT_STEPS = 1;        // Realtime step counter
    public static final int MSG_REALTIME_COUNT_CALORIES = 2;        // Realtime calories
    public static final int MSG_REALTIME_COUNT_DISTANCE = 3;        // Realtime distance
    public static final int MSG_REALTIME_COUNT_ENERGY = 4;        // Realtime total energy
    public static final int MSG_REALTIME_COUNT_MODE = 5;        // Realtime mode
    public static final int MSG_REALTIME_COUNT_HR = 6;        // Realtime heart rate


    // Firmware transfer messages
    public static final int MSG_FW_TRANSFER_IN_PROGRESS = 124;
    public static final int MSG_FW_TRANSFER_PERCENT = 125;
    public static final int MSG_FW_TRANSFER_REPORT = 126;
    /**
     * Sub-codes of MSG_FW_TRANSFER_REPORT; FirmwareDownTask posts size, checksum, bytes
     * transferred and then the result, at the end of a download or when the bond is lost
     * mid-transfer.
     */
    public static final int MSG_FW_TRANSFER_REPORT_RESULT = 0;    // TGdownResult
    public static final int MSG_FW_TRANSFER_REPORT_SIZE = 1;    // File size long
    public static final int MSG_FW_TRANSFER_REPORT_CHECKSUM = 2;    // File CRC long
    public static final int MSG_FW_TRANSFER_REPORT_TRANSFER = 3;    // bytes transferred int

    // Erase transfer messages
    public static final int MSG_DATA_ERASED = 128;

    public static final int MSG_BATTERY_LEVEL = 107;

    /**
     * Posted with arg1 1 by EcgRecordTimeTask when it is built with notify true, which only
     * setECGRecordTime does.
     */
    public static final int MSG_SET_ECG_RECORD_TIME_RESULT = 130;

    // Background loop: sends the keep-alive command, polls the battery and sets up record time and clock once
    private Thread keepAliveThread = new Thread() {
        @Override
        public final void run() {

            // Loops with no exit condition, so this instance's thread keeps running after the
            // device disconnects and simply idles while not bonded.
            while (true) {
                // The 2-second pause is skipped when the counter is at 60, so right after
                // onConnected the keep-alive command and a battery read go out on the next pass.
                if (keepAliveCounter != 60) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Nothing is sent until the link is bonded, meaning connection state 12 or 13.
                if (!isBond()) continue;

                // Acts only when no task holds the busy status, so keep-alive commands and battery
                // reads never overlap a sync, firmware or real-time job.
                if (bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_FREE) {
                    // At 60 ticks sends commandCodes[4] (byte 6) and restarts the count; with
                    // 2-second sleeps between free passes this comes roughly every 120 s.
                    if (keepAliveCounter == 60) {
                        sendCommand(commandCodes[4]);
                        keepAliveCounter = 0;
                    }
                    // Polls the battery on every tenth tick, about every 20 s, including right
                    // after a keep-alive when the counter has just been reset to 0.
                    if (keepAliveCounter % 10 == 0) {
                        // Battery
                        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
                        BatteryTask batteryTask = new BatteryTask();
                        bleManager.submitTask(batteryTask);
                    }

                    ++keepAliveCounter;

                    // Profile
                    if (!profileSent) {
                        // Marked before submitting, so the profile is sent once per connection
                        // even if the tasks fail.
                        profileSent = true;
                        // PROFILE status is accepted by rejectIfBusy, so user requests can still
                        // be made while these two tasks run.
                        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_PROFILE);

                        // Re-sends the stored record time: bondStore.version holds 30-minute
                        // units, so multiplying by 30 turns it back into minutes, which the task
                        // divides again, e.g. version 3 gives 90 minutes and 3 units; notify is
                        // false, so no result message is posted.
                        EcgRecordTimeTask recordTimeTask = new EcgRecordTimeTask(bondStore.version * 30, false);
                        bleManager.submitTask(recordTimeTask);

                        // Pauses before queueing the clock task, so the record-time task submitted
                        // just before has started its own run.
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        TimeSetTask timeSetTask = new TimeSetTask(timeCharacteristic);
                        bleManager.submitTask(timeSetTask);
                    }
                }
            }
        }
    };


    /**
     * Reads the battery characteristic; the value reaches batteryLevel through
     * handleCharacteristic and this task forwards it as MSG_BATTERY_LEVEL with the level in arg1.
     * It returns "battery" on every path and frees the busy status.
     */
    private final class BatteryTask implements Callable {

        public BatteryTask() {
        }

        @Override
        public final Object call() {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);

            if (isBond()) {
                bleManager.readCharacteristic(batteryCharacteristic);
                // Waits up to 6000 ms for the read callback; on a timeout no level message is sent
                // and the old batteryLevel stays.
                readAcked = bleManager.waitForAck(6000, 25);
                if (readAcked) {
                    bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    if (handler != null) {
                        handler.obtainMessage(MSG_BATTERY_LEVEL, batteryLevel, 0).sendToTarget();
                    }
                    // The first successful read after onConnected promotes the connection state
                    // from 12 to 13; isBond accepts both.
                    if (batteryPending) {
                        batteryPending = false;
                        bleManager.setConnectionState(13);
                    }

                    return "battery";
                } else {
                    Log.w(logTag, "battery fail!, possilbe disconnected");
                }

            }

            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

            return "battery";
        }
    }

    /**
     * Writes the phone's local clock to the time characteristic as one 20-byte packet and records
     * in mResult whether the write was acknowledged; without a bond or characteristic it only
     * logs.
     */
    private final class TimeSetTask implements Callable {
        private BluetoothGattCharacteristic characteristic;
        SeagullEnumInfo.TGsendResult mResult = SeagullEnumInfo.TGsendResult.TGSendUnexpectedEvent;

        public TimeSetTask(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        @Override
        public final Object call() {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_PROFILE);

            if (!isBond()) {
                Log.e(logTag, "Sercurity Token is not in place!");
            } else {
                // Day
                Calendar calendar = Calendar.getInstance();
                // Calendar numbers Sunday 1 through Saturday 7; the steps below shift this to
                // Monday 1 through Sunday 7, e.g. Wednesday (4) becomes 3 and Sunday (1) becomes
                // 7, and any out-of-range value becomes 0.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek > 0 && dayOfWeek < 8) {
                    --dayOfWeek;
                    if (dayOfWeek == 0) {
                        dayOfWeek = 7;
                    }
                } else {
                    dayOfWeek = 0;
                }

                if (characteristic != null) {
                    // Packet layout: bytes 0-6 and 14-17 are zero, 7-9 come from the BCD date,
                    // 10-13 hold seconds since 1970 big-endian, 18 the time-zone code and 19 the
                    // day of week in its top three bits.
                    byte[] packet = new byte[20];
                    packet[0] = 0x00;
                    packet[1] = 0x00;
                    packet[2] = 0x00;
                    packet[3] = 0x00;
                    packet[4] = 0x00;
                    packet[5] = 0x00;
                    packet[6] = 0x00;
                    // Date
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    // Local date and time as the 14-digit decimal number yyyyMMddHHmmss, handed to
                    // ByteCodec.toBcd.
                    long date = Long.parseLong(dateFormat.format(new Date()));

                    if (logEnabled) {
                        Log.i(logTag, "Date: " + date);
                    }

                    byte[] bcdDate = ByteCodec.toBcd(date);
                    // Copied to 8 bytes so indexes 4 to 6 exist whatever length toBcd returns;
                    // only those three bytes are sent.
                    bcdDate = Arrays.copyOf(bcdDate, 8);
                    bcdDate[7] = 0x00;
                    packet[7] = bcdDate[4];
                    packet[8] = bcdDate[5];
                    packet[9] = bcdDate[6];
                    // Seconds come from the Calendar captured at the start of the task, not from
                    // the Date used for the BCD field.
                    long seconds = calendar.getTimeInMillis() / 1000;
                    if (logEnabled) {
                        Log.i(logTag, "Seconds from 1/1/1970: " + seconds);
                    }

                    // Only the low 32 bits of the seconds are sent, most significant byte first.
                    packet[10] = (byte) ((seconds >> 24) & 0xFF);
                    packet[11] = (byte) ((seconds >> 16) & 0xFF);
                    packet[12] = (byte) ((seconds >> 8) & 0xFF);
                    packet[13] = (byte) (seconds & 0xFF);

                    packet[14] = 0x00;
                    packet[15] = 0x00;
                    packet[16] = 0x00;
                    packet[17] = 0x00;

                    int flags = 0;

                    // See currentTimezoneCode for the bit layout of this byte.
                    packet[18] = currentTimezoneCode();
                    // Day of week goes into bits 5 to 7, e.g. Sunday (7) gives 0xE0 and Monday (1)
                    // gives 0x20.
                    flags |= dayOfWeek << 5;
                    packet[19] = (byte) flags;

                    characteristic.setValue(packet);
                    writeCharacteristic(characteristic);
                    // Waits up to 6000 ms for the write acknowledgement; only the result field
                    // records the outcome.
                    writeAcked = bleManager.waitForAck(6000, 25);
                    if (writeAcked) {
                        mResult = SeagullEnumInfo.TGsendResult.TGSendSuccess;
                    } else {
                        mResult = SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;

                        Log.e(logTag, "Time set fail!");
                    }
                } else {
                    Log.w(logTag, "SetCurrentTime: OOPS no characteristic");
                }
            }

            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "Time Update";
        }
    }

    /**
     * Sends command 19 with year, month, day and a record length in 30-minute units, saves the
     * units to bondStore, then waits 3 s before reporting and freeing the busy status.
     */
    private final class EcgRecordTimeTask implements Callable {

        private int recordTime;
        private boolean needNotify = true;

        public EcgRecordTimeTask(int minutes, boolean notify) {
            recordTime = minutes;
            needNotify = notify;
        }

        @Override
        public final Object call() throws Exception {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_PROFILE);

            // Year
            Calendar calendar = Calendar.getInstance();
            // The year is sent as two digits; the month comes from Calendar.MONTH, which is
            // zero-based, so January is sent as 0.
            int year = calendar.get(Calendar.YEAR) % 100;
            // Month
            int month = calendar.get(Calendar.MONTH);
            // Day
            int day = calendar.get(Calendar.DATE);
            // Record time in 30 minute units
            int recordUnits = recordTime / 30;
            // Minutes become 30-minute units clamped to 1..8: 10 minutes gives 0 and is raised to
            // 1, 90 gives 3, and 300 gives 10 and is cut to 8.
            if (recordUnits <= 0) {
                recordUnits = 1;
            } else if (recordUnits > 8) {
                recordUnits = 8;
            }
            // Saved in memory and in preferences, so the keep-alive thread re-sends the same
            // length on the next connection.
            bondStore.version = recordUnits;
            bondStore.editor.putInt("PelicanNS000-056", recordUnits);
            bondStore.editor.commit();
            // Command 19 puts year, month, day and units into packet bytes 3 to 6, with byte 1 set
            // to 5 (see sendPacket).
            sendCommand((byte) 19, (byte) year, (byte) month, (byte) day, (byte) recordUnits);
            if (logEnabled) {
                Log.d(logTag, "year: " + year + " Month:" + month + " Day:" + day + " Record:" + recordUnits);
            }

            // sendCommand has already paused 1 s; the result message sent after this wait always
            // carries 1 in arg1.
            Thread.sleep(3000);

            if (handler != null && needNotify) {
                handler.obtainMessage(MSG_SET_ECG_RECORD_TIME_RESULT, 1, 0, null).sendToTarget();
            }

            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

            return "SetECGRecordTime";
        }
    }

    /**
     * When set, real-time and history ECG data go to this handler instead of the Android Handler;
     * all other messages still use the Handler.
     */
    public void setTGBleHandler(TGBleHandler bleHandler) {
        tgHandler = bleHandler;
    }

    /**
     * Runs on its own thread during a sync, walking ecgDataQueue by index and passing section-1
     * records to recordEcg, with all-0xFF records splitting the stream into numbered sections. It
     * keeps going until syncAwaitingData is false and then clears dataPending.
     */
    private final class EcgDataReader implements Runnable {
        private byte[] record;
        private int index;

        public EcgDataReader() {
            record = new byte[20];
            index = 0;
        }

        @Override
        public final void run() {
            // The outer loop ends only when the sync window closes; when the index has caught up
            // with the queue, control comes back here to wait for more entries.
            while (syncAwaitingData) {
                if (!ecgDataQueue.isEmpty()) {
                    // Stays true until the thread leaves the outer loop, so SyncTask keeps waiting
                    // while the reader is alive.
                    dataPending = true;

                    do {
                        // Entries are never removed, so index is the read cursor and new entries
                        // appended by the callback are picked up on the next check.
                        if (index < ecgDataQueue.size()) {
                            if (ecgDataQueue.get(index) != null) {

                                record = (byte[]) ecgDataQueue.get(index);

                                // A record of twenty 0xFF bytes is a section separator. With
                                // records A, FF, B, C, FF, D, record A is in section 0 and
                                // ignored, B and C are in section 1 and decoded, D is in section 2
                                // and ignored.
                                if ((record[0] & 0xFF) == 0xFF
                                        && (record[1] & 0xFF) == 0xFF
                                        && (record[2] & 0xFF) == 0xFF
                                        && (record[3] & 0xFF) == 0xFF
                                        && (record[4] & 0xFF) == 0xFF
                                        && (record[5] & 0xFF) == 0xFF
                                        && (record[6] & 0xFF) == 0xFF
                                        && (record[7] & 0xFF) == 0xFF
                                        && (record[8] & 0xFF) == 0xFF
                                        && (record[9] & 0xFF) == 0xFF
                                        && (record[10] & 0xFF) == 0xFF
                                        && (record[11] & 0xFF) == 0xFF
                                        && (record[12] & 0xFF) == 0xFF
                                        && (record[13] & 0xFF) == 0xFF
                                        && (record[14] & 0xFF) == 0xFF
                                        && (record[15] & 0xFF) == 0xFF
                                        && (record[16] & 0xFF) == 0xFF
                                        && (record[17] & 0xFF) == 0xFF
                                        && (record[18] & 0xFF) == 0xFF
                                        && (record[19] & 0xFF) == 0xFF) {
                                    ++sectionIndex;
                                } else {
                                    switch (sectionIndex) {
                                        case 0:
                                        case 2:
                                        case 3:
                                            break;
                                        case 1:
                                            recordEcg(record);
                                            break;
                                        case 4:
                                            Log.i(logTag, "Got the end of synced data, the following data are junk or useless");
                                            break;
                                        default:
                                            Log.i(logTag, "Got more 20-bytes 0xFF");
                                            break;
                                    }
                                }

                                ++index;
                            }

                            try {
                                // Paces decoding at about one record per 10 ms.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Leaves the inner loop on a lost bond; the outer loop still runs
                            // until syncAwaitingData is false.
                            if (!isBond()) {
                                break;
                            }

                            continue;
                        }
                        break;
                    } while (true);
                    continue;
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            dataPending = false;
        }
    }

    /**
     * Runs one real-time ECG session: enables notifications, sends the start command, waits while
     * packets keep arriving, then sends the stop command, closes files and reports a TGecgResult.
     */
    private final class RealtimeEcgTask implements Callable {


        RealtimeEcgTask() {
        }

        private String runRealtime() {
            // Without a bond, the connection state is posted as an exception message and the task
            // returns without touching the device.
            if (!isBond()) {
                if (handler != null)
                    handler.obtainMessage(MSG_EXCEPTION_TYPE, bleManager.getConnectionState()).sendToTarget();

                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                return "realtime ECG";
            }

            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_REALTIME);

            final int REALTIME_LONG_TIMEOUT = 12;       // No packets received initially - 500 ms steps
            final int REALTIME_SHORT_TIMEOUT = 4;       // No packets received after first - 1 s steps

            realtimeActive = true;
            historyRecording = true;
            setNotification(realtimeCharacteristic, true);

            // Closes files left open by an earlier session, so handleEcgPacket opens fresh files
            // named after this session's first packet.
            if ((fileStreamsOpen)) {
                // Complete previous
                if (writeEcgFiles) {
                    try {
                        rawStream.close();
                        logStream.close();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                }
                fileStreamsOpen = false;
            }

            // handleEcgPacket increments this from the callback side; the loops below compare it
            // with lastPacketCount.
            ecgPacketCount = 0;

            int lastPacketCount = 0;

            // Each sendCommand also sleeps 1 s inside sendPacket unless the manager is aborted, so
            // packets may already be counted before the first poll.
            sendCommand(commandCodes[0]); // Request Realtime ECG

            int packetTimeout = REALTIME_LONG_TIMEOUT;
            // Phase 1 polls up to 12 times at 500 ms, about 6 s, for the first packet; when 6
            // polls remain, after about 3 s of silence, the start command is sent again if
            // retryEnabled.
            while (packetTimeout > 0 && realtimeActive && lastPacketCount == 0 && !bleManager.isAborted())  // No packet, wait
            {
                try {
                    Thread.sleep(500);
                } catch (java.lang.InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                if (ecgPacketCount > lastPacketCount)      // Got packet
                {
                    lastPacketCount = ecgPacketCount;       // Move to next state
                } else      // No packets
                {
                    packetTimeout--;                // Check timeout
                    if (packetTimeout == REALTIME_LONG_TIMEOUT / 2 && retryEnabled)   // First retry (half interval)
                    {
                        if ((logEnabled)) {
                            Log.i(logTag, "realtimeECG no data - retry");
                        }
                        sendCommand(commandCodes[0]); // Re-Request Realtime ECG
                    }
                }
            }

            // Phase 2 runs whether or not a packet arrived: 1 s polls, the 4-step timeout resets
            // on each new packet, a retry goes out when one step remains, and about 4 silent
            // seconds end the session. A device that never answers thus costs roughly 6 s plus 4 s
            // plus the command pauses before no-data is reported.
            packetTimeout = REALTIME_SHORT_TIMEOUT;
            while (packetTimeout > 0 && realtimeActive && !bleManager.isAborted())
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (java.lang.InterruptedException e)
                {
                    e.printStackTrace();
                    // An interrupt ends the wait at once and goes straight to the stop sequence.
                    break;
                }
                if (ecgPacketCount > lastPacketCount)      // Got another packet
                {
                    lastPacketCount = ecgPacketCount;       // Move to next state
                    packetTimeout = REALTIME_SHORT_TIMEOUT; // Reset timeout
                }
                else
                {
                    packetTimeout--;                // Check timeout
                    if (packetTimeout == 1 && retryEnabled)   // Last step before timeout
                    {
                        if ((logEnabled)) {
                            Log.i(logTag, "realtimeECG no data - retry");
                        }
                        sendCommand(commandCodes[0]); // Re-Request Realtime ECG
                    }
                }
            }

            // Packets have stopped or have timed out.
            // Send STOP command, close log files, determine reason for ending

            sendCommand(commandCodes[1]); // End Realtime ECG

            if ((logEnabled)) Log.d(logTag, "Send stop real time command");

            if ((fileStreamsOpen)) {
                if (writeEcgFiles) {
                    try {
                        rawStream.close();
                        logStream.close();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                }
                fileStreamsOpen = false;
            }

            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Result order: a lost bond first (abort or lost connection), then realtimeActive
            // still true, meaning the loops timed out (no data or data stopped), otherwise
            // stopRealTimeECG ended it and the result is normal.
            if (!isBond())                              // DISCONNECT - ABORT
            {
                if (bleManager.isAborted())
                    ecgResult = PelicanEnumInfo.TGecgResult.TGecgTerminatedAbort;
                else
                    ecgResult = PelicanEnumInfo.TGecgResult.TGecgTerminatedLostConnection;
            } else if (realtimeActive)
            // Not disconnected, but realtime ECG was stopped early by lack of data
            {
                if (ecgPacketCount == 0)
                    ecgResult = PelicanEnumInfo.TGecgResult.TGecgTerminatedNoData;
                else
                    ecgResult = PelicanEnumInfo.TGecgResult.TGecgTerminatedDataStopped;
            } else              // Completed by calling stop
            {
                ecgResult = PelicanEnumInfo.TGecgResult.TGecgTerminatedNormally;
            }

            setNotification(realtimeCharacteristic, false);
            realtimeActive = false;
            historyRecording = false;
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

            // The final heart rate is reported as 0 for real-time sessions, before the STOP
            // message carrying the result.
            if (tgHandler != null) {
                tgHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_FINALHR, 0, null);
                tgHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_STOP, 0, ecgResult);  // TGecgResult
            } else {
                if (handler != null)
                    handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_FINALHR, 0).sendToTarget();
                if (handler != null)
                    handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_STOP, 0, ecgResult).sendToTarget();  // TGecgResult
            }

            return "realtime ECG";
        }

        @Override
        public final Object call() {
            return runRealtime();
        }
    }

    /**
     * Runs one history sync: ask for the header, wait for it, stream ECG notifications to the
     * reader thread, wait for the closing header or a stall, then report counts and a
     * TGsyncResult.
     */
    private final class SyncTask implements Callable {

        public SyncTask() {
        }

        private String runSync() {

            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SYNC);
            if (!(isBond())) {
                if (handler != null)
                    handler.obtainMessage(MSG_EXCEPTION_TYPE, bleManager.getConnectionState()).sendToTarget();
            } else {
                // commandCodes[9] (byte 10) is sent before the sync starts and again on the header
                // time-out, abort and normal end paths.
                sendCommand(commandCodes[9]);

                // Default result; the closing header sets it to normal, and the time-out and count
                // checks below can replace it.
                syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultError;

                // Reset sync state
                resetSyncState();

                if ((logEnabled)) {
                    Log.i(logTag, "%%%% start sync process %%%%");
                }

                if (handler != null)
                    handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 1, 0).sendToTarget();
                if (handler != null)
                    handler.obtainMessage(MSG_TRANSFER_PERCENT, 0, 0).sendToTarget();

                // Allow sync Header, wait until done
                setNotification(headerCharacteristic, true);

                // Gives the header notification half a second to take effect before the start
                // command.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (bleManager.isAborted()) {
                        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                        if (handler != null)
                            handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0).sendToTarget();
                        if (handler != null)
                            handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, PelicanEnumInfo.TGsyncResult.TGsyncResultAbort).sendToTarget();
                        return "sync";
                    }
                }

                // ------------------------------------------------------------------
                //
                // ECG history transfer is performed as three steps
                // 1) Device Header received with information on what is available.
                // 2) Allow ECG sync packets through until the transfer ends
                // 3) Ensure end of transfer, verify counts
                //
                // ------------------------------------------------------------------

                int curr_start_id = bondStore.count;
                // Session id for this sync is the stored count plus one, wrapping 255 to 1 so it
                // is never 0; handleCharacteristic expects it, or its complement, in header byte
                // 19. E.g. a count of 255 gives 1, whose stop id is 254.
                if (++curr_start_id > 255) {
                    curr_start_id = 1;
                }
                // Persisted before sending, so the header filter in handleCharacteristic already
                // sees the new id when the header arrives.
                bondStore.setCount(curr_start_id);
                // commandCodes[5] is byte 7, which sendPacket sends with byte 1 set to 2 and the
                // id in packet byte 3.
                sendCommand(commandCodes[5], (byte) curr_start_id, (byte) 0, (byte) 0, (byte) 0);

                // Wait until the header handler reports the header as received
                int sync_await_header = 0;
                // headerReceived is set by handleCharacteristic when the opening header arrives;
                // each pass waits 100 ms.
                while (!headerReceived && !bleManager.isAborted()) {
                    try {
                        Thread.sleep(100);
                    } catch (java.lang.InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    // Timeout after about 8 seconds
                    if (sync_await_header > 80) {
                        Log.w(logTag, "sync out of time");

                        sendCommand(commandCodes[9]);

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }

                        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                        if (handler != null)
                            handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0).sendToTarget();
                        if (handler != null)
                            handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, PelicanEnumInfo.TGsyncResult.TGsyncResultErrorTimeOut).sendToTarget();
                        return "sync";
                    }

                    // A lost bond ends the wait with a disconnect result, checked on each 100 ms
                    // pass.
                    if (!isBond()) {
                        Log.w(logTag, "disconnect");

                        // Quit now
                        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                        if (handler != null)
                            handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0).sendToTarget();
                        if (handler != null)
                            handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, PelicanEnumInfo.TGsyncResult.TGsyncResultDisconnect).sendToTarget();
                        return "sync";
                    }

                    sync_await_header++;
                }

                // Also reached when an interrupt broke the loop; only an abort is reported here,
                // any other case carries on to the header checks.
                if ((bleManager.isAborted())) {
                    bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                    if (handler != null)
                        handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0).sendToTarget();
                    if (handler != null)
                        handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, PelicanEnumInfo.TGsyncResult.TGsyncResultAbort).sendToTarget();
                    return "sync";
                }

                if ((logEnabled)) Log.i(logTag, "%%%% Flash header received %%%%");

                // Disallow sync header, done if zero byte sync
                if (expectedEcgCount == 0) {
                    // An empty transfer finishes at once as normal with 100 percent; no trigger
                    // command is sent and no reader thread is started.
                    setNotification(headerCharacteristic, false);
                    syncAwaitingData = false;
                    syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultNormal;

                    bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                    if (handler != null)
                        handler.obtainMessage(MSG_TRANSFER_PERCENT, 100, 0).sendToTarget();
                    if (handler != null)
                        handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0).sendToTarget();
                    if (handler != null)
                        handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, syncResult).sendToTarget();

                    if (logEnabled) {
                        Log.d(logTag, "Sync: 0 byte for sync, finish");
                    }
                    return "sync";
                }

                // Allow ECG sync packets through, wait until completed
                EcgDataReader reader = new EcgDataReader();
                // The reader starts before history notifications are enabled and drains
                // ecgDataQueue for as long as syncAwaitingData stays true.
                Thread readerThread = new Thread(reader);
                readerThread.start();

                setNotification(historyCharacteristic, true);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (bleManager.isAborted()) {
                        setNotification(historyCharacteristic, false);

                        if (syncAwaitingData) {
                            syncAwaitingData = false;
                        }

                        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                        if (handler != null)
                            handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0).sendToTarget();
                        if (handler != null)
                            handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, PelicanEnumInfo.TGsyncResult.TGsyncResultAbort).sendToTarget();
                        return "sync";
                    }
                }

                // awaitingHeader is cleared by the opening header; the else branch reports a start
                // failure and skips the transfer.
                if (!awaitingHeader) {
                    // Trigger ECG transfer
                    sendCommand(commandCodes[2]);

                    // received mirrors receivedCount, percentage is the last reported percent, and
                    // stallCount counts consecutive 50 ms polls without new bytes.
                    int received = 0;
                    float percentage = 0;

                    int stallCount = 0;
                    // Wait for the sync data to all be sent or the transfer to stall
                    while (true) {
                        // last holds the previous poll's count for stall detection and for the
                        // time-out test after the loop.
                        int last = received;
                        // Breaking out of this block on an interrupt skips the continue below and
                        // drops into the end-of-wait checks, so an interrupt ends the wait.
                        waiting:
                        {
                            // Wait 50 milliseconds
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break waiting;
                            }

                            received = receivedCount;
                            // Check if percentage is the same
                            if (percentage != (received * 100 / expectedEcgCount)) {

                                // Integer division: 2000 expected and 500 received gives 25; a
                                // count above the expected total is reported as 100.
                                percentage = (received * 100 / expectedEcgCount);

                                if ((int) percentage < 100) {
                                    if (handler != null)
                                        handler.obtainMessage(MSG_TRANSFER_PERCENT, (int) percentage, 0).sendToTarget();
                                } else {
                                    if (handler != null)
                                        handler.obtainMessage(MSG_TRANSFER_PERCENT, 100, 0).sendToTarget();
                                }
                            }
                            // Sixty stalled polls of 50 ms, about 3 s without a new byte, end the
                            // wait.
                            if (received == last) {
                                stallCount++;
                            } else
                                stallCount = 0;

                            // Keeps waiting while the sync window is open or the reader is still
                            // running, unless aborted or stalled; blankRecordCount never reaches
                            // 100.
                            if ((syncAwaitingData || dataPending) && blankRecordCount() < 100 && stallCount < 60 && !bleManager.isAborted()) {
                                continue;
                            }
                        }

                        if ((bleManager.isAborted())) {
                            // Disallow sync data, reception stopped
                            setNotification(historyCharacteristic, false);
                            syncAwaitingData = false;

                            // Stop sending ecg
                            sendCommand(commandCodes[9]);

                            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                            if (handler != null)
                                handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0).sendToTarget();
                            if (handler != null)
                                handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, PelicanEnumInfo.TGsyncResult.TGsyncResultAbort).sendToTarget();
                            return "sync";
                        }

                        // Still awaiting data means no closing header came; a stall then becomes a
                        // time-out result, otherwise the earlier result stands.
                        if (syncAwaitingData) {
                            if (blankRecordCount() >= 100) {
                                syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultErrorBlankData;
                                Log.w(logTag, "Sync Failed, too many blank records received");
                                break;
                            }
                            // After a stall last equals received, so this marks the time-out.
                            if (last >= received) {

                                if ((logEnabled)) {
                                    Log.e(logTag, "last:" + last + " this: " + received);
                                }

                                // Stalled in reception, give up
                                syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultErrorTimeOut;
                                Log.w(logTag, "Sync Failed, stopped receiving data");
                            }
                        }
                        break;
                    }

                } else {
                    syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultError;
                    Log.w(logTag, "Sync Start Failed, no flash header received");
                }

                // Store the timestamp in case the filter is enabled
                if (lastHistoryTimestamp != 0)
                    bondStore.setTimestamp(lastHistoryTimestamp);

                // End period for this sync in case we miss the last header
                syncAwaitingData = false;

                // Sends the end command; the 1 s pause inside sendPacket also gives the reader
                // thread time to see syncAwaitingData false and clear dataPending.
                sendCommand(commandCodes[9]);

                // A sync that ended on its closing header is checked against the count; a time-out
                // or blank data stands.
                if (syncResult == PelicanEnumInfo.TGsyncResult.TGsyncResultNormal && expectedCount != receivedCount) {
                    // E.g. expectedCount 1040 and receivedCount 1020 turn a normal sync into data
                    // lost; time-out and error results are left as they are.
                    syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultErrorDataLost;
                }

                // Reports go out only when the reader has finished; if dataPending is still true
                // the task skips them and only frees the busy status below.
                if (!syncAwaitingData && !dataPending) {
                    bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    if (syncResult == PelicanEnumInfo.TGsyncResult.TGsyncResultNormal && handler != null)
                        handler.obtainMessage(MSG_TRANSFER_PERCENT, 100, 0).sendToTarget();

                    if (handler != null)
                        handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0).sendToTarget();
                    // arg2 carries expectedCount and receivedCount so the app can compare them
                    // before deciding to erase.
                    if (handler != null)
                        handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_ECG_AVAIL, expectedCount).sendToTarget();
                    if (handler != null)
                        handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_ECG_RECV, receivedCount).sendToTarget();

                    // Validate
                    if (expectedEcgCount == expectedCount) {
                        if (expectedEcgCount == receivedCount) {
                            if ((logEnabled))
                                Log.i(logTag, " --- SYNC: sync counts matched: ERASE can be allowed");
                        } else {
                            Log.w(logTag, " --- OOPS SYNC: bytes received didn't match sent count, ERASE will DESTROY data");
                        }
                    }
                    // record_bytes is built from four bytes into an int, so a top byte of 0x80 or
                    // more gives a negative count; such values, or counts above one million, post
                    // TGBleHistoryCorruptErased to the Handler and the EventBus.
                    if (expectedCount < 0 || expectedCount > 1000000) {
                        Log.w(logTag, " --- OOPS --- band memory has been corrupted, FORCE ERASE to clean up");

                        lastException = PelicanEnumInfo.TGBleExceptionEvent.TGBleHistoryCorruptErased;
                        if (handler != null)
                            handler.obtainMessage(MSG_EXCEPTION_TYPE, lastException).sendToTarget();
                        eventBus.post(new ExceptionEvent(lastException));
                    }

                    // Disallow sync header and ECG, done
                    setNotification(headerCharacteristic, false);
                    setNotification(historyCharacteristic, false);

                    if (handler != null) {
                        handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, syncResult).sendToTarget();
                    }
                }
            }

            // Frees the busy status on every path that reaches the end, including the not-bonded
            // one.
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "sync";
        }

        @Override
        public Object call() {
            return runSync();
        }
    }

    /**
     * Streams a firmware image to the download characteristic in 20-byte blocks, between a start
     * boot-control packet carrying size and CRC32 and an end packet, posting progress and a final
     * report.
     */
    private final class FirmwareDownTask implements Callable {
        private String path, fileName;

        public FirmwareDownTask(String filePath, String fileName) {
            path = filePath;
            this.fileName = fileName;
        }

        private String runFirmware() {
            if (!(isBond())) {
                if (handler != null)
                    handler.obtainMessage(MSG_EXCEPTION_TYPE, bleManager.getConnectionState()).sendToTarget();
            } else {
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);

                // Refuses to start below 25 percent, using the last level that BatteryTask read.
                if (batteryLevel < 25) {
                    downResult = PelicanEnumInfo.TGdownResult.TGdownResultBatteryTooLowForDownload;

                    if (handler != null) {
                        handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_RESULT, 0, downResult).sendToTarget();
                    }
                } else {
                    // The image must begin with these 8 ASCII bytes.
                    String token = "NeuroBoy";
                    // Property bit 8 is PROPERTY_WRITE and 4 is PROPERTY_WRITE_NO_RESPONSE; a
                    // missing characteristic or one with neither bit is skipped, and in those two
                    // cases the busy status is freed at the end without any report.
                    if (downloadCharacteristic == null) {
                        Log.i(logTag, "-----DOWNLOAD: no BLE characteristic for downloading, ignored");
                    } else if (((downloadCharacteristic.getProperties() & 8) == 0) && ((downloadCharacteristic.getProperties() & 4) == 0)) {
                        Log.e(logTag, "-----DOWNLOAD: suppressed, characteristic IS NOT writeable");
                    } else {
                        String downloadFile;
                        // With no path, nskfw.bin in the external storage root is used; if storage
                        // is not mounted the name is empty, the length reads as 0 and the download
                        // reports no file found.
                        if (this.path == null) {
                            if ("mounted".equals(Environment.getExternalStorageState())) {
                                downloadFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "nskfw.bin";
                            } else {
                                downloadFile = "";
                                Log.e(logTag, "External Storage Mounted fail");
                            }
                        } else {
                            downloadFile = this.path + "/" + this.fileName;
                        }


                        Log.i(logTag, "-----DOWNLOAD: connected: will attempt file: " + downloadFile);
                        Log.i(logTag, "-----DOWNLOAD: characteristicProperties: " + downloadCharacteristic.getProperties());

                        // ---------------------------------------------------
                        // Read the download file from the phone storage
                        File firmwareFile = new File(downloadFile);
                        long size = firmwareFile.length();
                        long file_crc = 0L;
                        int bytesTransferred = 0;
                        // Files under 60 bytes are rejected before any packet is sent.
                        if (size < 60L) { // No space for a header
                            Log.i(logTag, "-----DOWNLOAD: size: " + size + "Download file empty or missing.");
                            downResult = PelicanEnumInfo.TGdownResult.TGdownResultNoFileFound;
                        } else {
                            // Check header for correct token
                            byte[] header = new byte[8];

                            try {
                                // If opening or reading fails, header stays zero-filled and fails
                                // the token check below.
                                FileInputStream headerStream = new FileInputStream(firmwareFile);
                                headerStream.read(header);
                                headerStream.close();
                            } catch (FileNotFoundException fe) {
                                fe.printStackTrace();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }

                            // Correct file starts with "NeuroBoy"
                            if (token.equals(new String(header))) {
                                int isResponse;
                                // Prefers write-without-response when the characteristic supports
                                // it; blocks are then paced by sleeps instead of ack waits.
                                if ((downloadCharacteristic.getProperties() & 4) != 0) {
                                    isResponse = 0;
                                    Log.i(logTag, "-----DOWNLOAD: CONFIGURE FOR NO RESPONSE: " + downloadCharacteristic.getProperties());
                                    Log.i(logTag, "-----DOWNLOAD: NO readback, only 20 ms delay between writes ###################");
                                } else {
                                    isResponse = 1;
                                    Log.i(logTag, "-----DOWNLOAD: configure for RESPONSE REQUIRED: " + downloadCharacteristic.getProperties());
                                }

                                try {
                                    // CRC32 over the whole file; if reading fails it stays 0 and 0
                                    // is sent.
                                    file_crc = fileCrc(downloadFile);
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                }

                                // sendBootControl does not read its command byte and always sends
                                // byte 255, which sendPacket handles as the boot-control case,
                                // with size in bytes 3-6 and CRC in bytes 7-10, big-endian.
                                sendBootControl((byte) 0xFF, size, file_crc); // Command included

                                if (handler != null) {
                                    handler.obtainMessage(MSG_FW_TRANSFER_IN_PROGRESS, 1, 0).sendToTarget();
                                }
                                if (handler != null) {
                                    handler.obtainMessage(MSG_FW_TRANSFER_PERCENT, 0, 0).sendToTarget();
                                }

                                // Sleep for a moment here to allow firmware to process the reset command.
                                try {
                                    Log.i(logTag, String.format("%%%% Sleep 3 sec. %%%%"));
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                long bytesToGo = size;

                                int percentComplete = 0;

                                byte[] block = new byte[20];

                                FileInputStream downFile = null;
                                try {
                                    downFile = new FileInputStream(firmwareFile);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }

                                // Loop through the file one chunk at a time
                                while (bytesToGo > 0L) {
                                    // Checked before each block; a lost bond closes the file,
                                    // posts the full report and returns at once.
                                    if (!(isBond())) // DISCONNECT - FAILED - ABORT
                                    {
                                        downResult = PelicanEnumInfo.TGdownResult.TGdownResultDisconnect;
                                        Log.e(logTag, "-----DOWNLOAD: FAILED: DISCONNECTED");
                                        try {
                                            downFile.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                                        if (handler != null) {
                                            handler.obtainMessage(MSG_FW_TRANSFER_IN_PROGRESS, 0, 0).sendToTarget();
                                        }
                                        if (handler != null) {
                                            handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_SIZE, 0, size).sendToTarget();
                                        }
                                        if (handler != null) {
                                            handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_CHECKSUM, 0, file_crc).sendToTarget();
                                        }
                                        if (handler != null) {
                                            handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_TRANSFER, 0, bytesTransferred).sendToTarget();
                                        }
                                        if (handler != null) {
                                            handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_RESULT, 0, downResult).sendToTarget();
                                        }

                                        return "firmware";
                                    }

                                    // The last short block is zero-filled first, so bytes past the
                                    // end of file go out as zeros; e.g. 65 bytes are sent as three
                                    // full blocks and one block of 5 data bytes and 15 zeros.
                                    if (bytesToGo < 20L) {

                                        for (int j = 0; j < 20; ++j) {
                                            block[j] = 0x00;
                                        }
                                    }

                                    try {
                                        downFile.read(block);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    downloadCharacteristic.setValue(block);
                                    if (isResponse != 0)
                                        downloadCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                    else
                                        downloadCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                                    writeCharacteristic(downloadCharacteristic);

                                    if (isResponse != 0) {
                                        // With responses, 4000 ms without an ack stops the loop
                                        // with a write time-out; the end packet is still sent
                                        // afterwards.
                                        if (!bleManager.waitForAck(4000, 25)) {   // Bluetooth acknowledgment of write
                                            if ((logEnabled)) {
                                                Log.d(logTag, "FW down timeout, transferPercentage:" + percentComplete);
                                            }
                                            downResult = PelicanEnumInfo.TGdownResult.TGdownResultWriteTimeOut;
                                            break;
                                        }
                                    } else {
                                        try {
                                            // Without responses each block costs about 40 ms in
                                            // sleeps, so a 40960-byte image of 2048 blocks takes
                                            // at least about 82 s.
                                            Thread.sleep(20);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }


                                    try {
                                        Thread.sleep(20); // minimum interval between blocks
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // Progress rises by at most one percent per block and is
                                    // tested before the block is counted, so small images lag: a
                                    // 1000-byte image has 50 blocks and ends at 49 percent until
                                    // the final 100 is posted.
                                    if (bytesTransferred >= (size * (percentComplete + 1) / 100)) {
                                        percentComplete++;
                                        // Update progress
                                        if (handler != null) {
                                            handler.obtainMessage(MSG_FW_TRANSFER_PERCENT, percentComplete, 0).sendToTarget();
                                        }
                                    }
                                    // Update the count of bytes to go
                                    if (bytesToGo < 20L) {
                                        bytesTransferred += (int) bytesToGo;
                                        bytesToGo = 0L;
                                    } else {
                                        bytesToGo -= 20L;
                                        bytesTransferred += 20;
                                    }
                                }
                                try {
                                    downFile.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Any outcome other than a write time-out is reported as normal,
                                // with 100 percent.
                                if (downResult != PelicanEnumInfo.TGdownResult.TGdownResultWriteTimeOut) {
                                    if (handler != null) {
                                        handler.obtainMessage(MSG_FW_TRANSFER_PERCENT, 100, 0).sendToTarget();
                                    }
                                    downResult = PelicanEnumInfo.TGdownResult.TGdownResultNormal;
                                }

                                // Send the command to end the firmware download
                                sendBootControl((byte) 0xFF, 0L, 0x01000000);

                                // Sleep for a moment here to allow firmware to process the end download command.
                                try {
                                    Thread.sleep(1500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                Log.i(logTag, "-----DOWNLOAD: DONE");
                            } else {
                                // A wrong header reports an improper image file without sending
                                // anything to the device.
                                downResult = PelicanEnumInfo.TGdownResult.TGdownResultErrorImproperImageFile;
                            }
                        }

                        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                        if (handler != null) {
                            handler.obtainMessage(MSG_FW_TRANSFER_IN_PROGRESS, 0, 0).sendToTarget();
                        }
                        if (handler != null) {
                            handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_SIZE, 0, size).sendToTarget();
                        }
                        if (handler != null) {
                            handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_CHECKSUM, 0, file_crc).sendToTarget();
                        }
                        if (handler != null) {
                            handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_TRANSFER, 0, bytesTransferred).sendToTarget();
                        }
                        if (handler != null) {
                            handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_RESULT, 0, downResult).sendToTarget();
                        }

                        return "Firmware";
                    }
                }
            }

            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "Firmware";
        }

        @Override
        public Object call() {
            return runFirmware();
        }


    }

    /**
     * Writes a 20-byte packet of 0x55 and the first 16 token bytes to the security-token
     * characteristic, reads it back, and maps byte 19 of the read-back value to a TGbondResult; on
     * acceptance it stores address, serial and token in bondStore.
     */
    private final class BondTask implements Callable {
        private String token;

        public BondTask(String bondToken) {
            token = bondToken;
        }

        @Override
        public final Object call() {
            if (logEnabled) Log.d(logTag, "Bond task started");
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);

            PelicanEnumInfo.TGbondResult bondResult = PelicanEnumInfo.TGbondResult.TGbondResultError;
            byte[] packet = new byte[20];

            if (tokenCharacteristic != null) {
                // Byte 0 is 0x55 and bytes 1 to 16 take the token, cut or padded with zeros.
                byte[] codeBytes = Arrays.copyOf(token.getBytes(), 16);
                packet[0] = (byte) 0x55;
                for (int i = 0; i < 20; i++) {
                    if (i < codeBytes.length) {
                        packet[i + 1] = codeBytes[i];
                    } else if (i != 16) {
                        packet[i] = 0x00;
                    }
                }

                if (logEnabled) {
                    Log.i(logTag, "-----securityToken: characteristicProperties: " + tokenCharacteristic.getProperties());
                }
                Log.i(logTag, "Initilize pair process");
                Log.i(logTag, "bondState:" + bluetoothDevice.getBondState());

                Log.i(logTag, "Initilize bonding process");

                // Property bit 8 (PROPERTY_WRITE) selects a write with response; otherwise the
                // packet is written without response, and both paths then wait up to 6000 ms for
                // an ack.
                if ((tokenCharacteristic.getProperties() & 8) != 0) {
                    if (logEnabled) {
                        Log.i(logTag, "setSecurityToken: WITH RESPONSE");
                    }

                    tokenCharacteristic.setValue(packet);
                    tokenCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    bleManager.writeCharacteristic(tokenCharacteristic);
                } else {
                    if (logEnabled) {
                        Log.i(logTag, "setSecurityToken: withOut RESPONSE");
                    }

                    tokenCharacteristic.setValue(packet);
                    tokenCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    bleManager.writeCharacteristic(tokenCharacteristic);
                }

                writeAcked = bleManager.waitForAck(6000, 25);

                if (!writeAcked) {
                    bondResult = PelicanEnumInfo.TGbondResult.TGbondResultErrorWriteFail;
                } else {
                    // The read callback stores the value in tokenBytes through
                    // handleCharacteristic; byte 19 is inspected only after the read ack.
                    bleManager.readCharacteristic(tokenCharacteristic);
                    Log.e(logTag, "isTaskAbord: " + bleManager.isAborted());
                    readAcked = bleManager.waitForAck(6000, 25);
                    if (readAcked) {
                        // Byte 19 codes: 0x01 accepted, 0xFE already bonded or bad format
                        // depending on bondState, 0xFF bonded to another token, anything else
                        // treated as a read-back time-out.
                        if (tokenBytes[19] == 0x01) {
                            bondResult = PelicanEnumInfo.TGbondResult.TGbondResultTokenAccepted;
                            if (bondState == 0) { // Peripheral reports no bonding
                                bondStore.reset();
                            }
                            if ((bondStore.address != null) && (logEnabled)) {
                                Log.i(logTag, "-----Peripheral was bound to: " + bondStore.address);
                            }
                            bondStore.setAddress(bluetoothDevice.getAddress());
                            bondStore.setSerialNumber(hwSerialNumber);
                            bondStore.setSecurityToken(token);
                            if (logEnabled) {
                                Log.i(logTag, "-----Peripherial Now bound to: " + bondStore.address);
                            }
                            if (handler != null) {
                                handler.obtainMessage(POTENTIAL_BOND, BLE_BOND_TOKEN, 0, token).sendToTarget();
                            }
                            eventBus.post(new BondEvent(BLE_BOND_TOKEN, null, token));
                        } else if ((tokenBytes[19] & 0xFF) == 0xFE) {
                            if (bondState != 0) {
                                bondResult = PelicanEnumInfo.TGbondResult.TGbondResultErrorTargetIsAlreadyBonded;
                            } else {
                                bondResult = PelicanEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat;
                            }

                        } else if ((tokenBytes[19] & 0xFF) == 0xFF) {
                            bondResult = PelicanEnumInfo.TGbondResult.TGbondResultErrorBondedNoMatch;
                        } else {
                            bondResult = PelicanEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                        }
                    } else // Didn't read back a valid token, abort.
                    {
                        bondResult = PelicanEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                    }
                }

            } else {
                bondResult = PelicanEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
            }

            // The busy status is freed before the connection state moves to 12, so it is already
            // free when isBond turns true.
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

            if (bondResult == PelicanEnumInfo.TGbondResult.TGbondResultTokenAccepted) {
                bleManager.setConnectionState(12);
            }

            // BLE_DID_BOND is posted on every outcome, accepted or not, on both the Handler and
            // the EventBus.
            if (handler != null) {
                handler.obtainMessage(POTENTIAL_BOND, BLE_DID_BOND, 0, bondResult).sendToTarget();
            }
            eventBus.post(new BondEvent(BLE_DID_BOND, null, bondResult));
            return "bond";
        }
    }

    /**
     * Sends commandCodes[3] (byte 5) and schedules PelicanEraseEndTask 2500 ms later; the busy
     * status stays ERASE when this task returns.
     */
    final class EraseTask implements Callable {
        /**
         * Reference to the enclosing device, reachable by the end task through the task passed to
         * it.
         */
        final PelicanDevice device = PelicanDevice.this;

        public EraseTask() {
        }

        @Override
        public final Object call() {
            if (!(isBond())) {
                if (handler != null)
                    handler.obtainMessage(MSG_EXCEPTION_TYPE, bleManager.getConnectionState()).sendToTarget();
            } else {
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
                sendCommand(commandCodes[3]);
                timer.schedule(new PelicanEraseEndTask(this), 2500);

            }
            return "erase";
        }
    }

    /**
     * @param manager    -- the manager
     * @param appHandler -- handler for interested party
     */
    PelicanDevice(TGBleManager manager, Handler appHandler) {
        // Sets defaults, loads the bond settings from preferences, starts the keep-alive thread
        // and creates the erase timer; the static device-info fields are reset for every instance.
        realtimeActive = false;
        retryEnabled = true;
        commandCodes = new byte[]{1, 2, 3, 5, 6, 7, 8, 9, -1, 10};
        // The GATT callback adds while the reader thread reads.
        ecgDataQueue = Collections.synchronizedList(new ArrayList(43236));
        sectionIndex = 0;
        handler = null;
        tgHandler = null;
        bondState = 2;
        tokenBytes = new byte[20];
        bleManager = manager;
        handler = appHandler;
        filterEnabled = true;
        advName = "";
        productId = "Pelican";
        hwVersion = "";
        fwVersion = "";
        swVersion = "";
        hwSerialNumber = "";
        hwModel = "";
        hwManufacturer = "";
        batteryLevel = 0;

        // Without a context bondStore stays null and nothing is loaded or saved.
        if (bleManager.getContext() != null) {
            bondStore = new PelicanSettings(bleManager.getContext());
            bondStore.address = null;
            bondStore.securityToken = null;
            bondStore.enabled = false;
            bondStore.serialNumber = null;
            bondStore.timestamp = 0;
            bondStore.count = 0;
            bondStore.lastSyncTime = 0;
            bondStore.pending = false;
            bondStore.version = 1;
            // Each preference follows one pattern: an existing key replaces the default set above,
            // a missing key has the default written, and all writes are committed once at the end.
            if (bondStore.prefs.contains("PelicanNS000-040")) {
                bondStore.address = bondStore.prefs.getString("PelicanNS000-040", "");
            } else {
                bondStore.editor.putString("PelicanNS000-040", bondStore.address);
            }

            if (bondStore.prefs.contains("PelicanNS000-041")) {
                String storedToken = bondStore.prefs.getString("PelicanNS000-041", "");
                if (storedToken != "") {
                    bondStore.securityToken = storedToken;
                }
            } else {
                bondStore.editor.putString("PelicanNS000-041", bondStore.securityToken);
            }

            if (bondStore.prefs.contains("PelicanNS000-047")) {
                bondStore.enabled = bondStore.prefs.getBoolean("PelicanNS000-047", false);
            } else {
                bondStore.editor.putBoolean("PelicanNS000-047", bondStore.enabled);
            }

            if (bondStore.prefs.contains("PelicanNS000-042")) {
                bondStore.serialNumber = bondStore.prefs.getString("PelicanNS000-042", "");
            } else {
                bondStore.editor.putString("PelicanNS000-042", bondStore.serialNumber);
            }

            if (bondStore.prefs.contains("PelicanNS000-043")) {
                bondStore.timestamp = bondStore.prefs.getLong("PelicanNS000-043", 0);
            } else {
                bondStore.editor.putLong("PelicanNS000-043", bondStore.timestamp);
            }

            if (bondStore.prefs.contains("PelicanNS000-054")) {
                bondStore.count = bondStore.prefs.getInt("PelicanNS000-054", 0);
            } else {
                bondStore.editor.putInt("PelicanNS000-054", bondStore.count);
            }

            if (bondStore.prefs.contains("PelicanNS000-049")) {
                bondStore.lastSyncTime = bondStore.prefs.getLong("PelicanNS000-049", 0);
            } else {
                bondStore.editor.putLong("PelicanNS000-049", bondStore.lastSyncTime);
            }

            if (bondStore.prefs.contains("PelicanNS000-030")) {
                bondStore.pending = bondStore.prefs.getBoolean("PelicanNS000-030", false);
            } else {
                bondStore.editor.putBoolean("PelicanNS000-030", bondStore.pending);
            }

            // This key holds the record time in 30-minute units, which EcgRecordTimeTask saves and
            // the keep-alive thread re-sends.
            if (bondStore.prefs.contains("PelicanNS000-056")) {
                bondStore.version = bondStore.prefs.getInt("PelicanNS000-056", 1);
            } else {
                bondStore.editor.putInt("PelicanNS000-056", bondStore.version);
            }

            bondStore.editor.commit();
        } else {
            Log.e(logTag, "SeagullDevice context is null");

        }

        // Used only in file and message comment text; the sample-rate messages send 256 directly.
        sampleRate = 256;
        lastException = PelicanEnumInfo.TGBleExceptionEvent.TGBleUnexpectedEvent;
        fileStreamsOpen = false;

        // Starts this instance's keep-alive loop.
        if (!keepAliveThread.isAlive()) {
            keepAliveThread.start();
        }

        timer = new Timer();
        eventBus = manager.getEventBus();
    }

    @Override
    final void findCharacteristics() {

        // Walks every service and characteristic and keeps the ones it knows by UUID; matches on
        // notifyUuid and extraUuid are passed over and unknown UUIDs are ignored, and a later
        // characteristic with the same UUID replaces an earlier one.
        for (Iterator serviceIterator = bleManager.getServices().iterator(); serviceIterator.hasNext(); ) {
            BluetoothGattService service = (BluetoothGattService) serviceIterator.next();
            for (Iterator characteristicIterator = service.getCharacteristics().iterator(); characteristicIterator.hasNext(); ) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) characteristicIterator.next();
                if (characteristic.getUuid().equals(historyDataUuid)) {
                    historyCharacteristic = characteristic;
                } else if (!characteristic.getUuid().equals(notifyUuid)) {
                    if (characteristic.getUuid().equals(headerUuid)) {
                        headerCharacteristic = characteristic;
                    } else if (!characteristic.getUuid().equals(extraUuid)) {
                        if (characteristic.getUuid().equals(timeUuid)) {
                            timeCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(countUuid)) {
                            countCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(securityTokenUuid)) {
                            tokenCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(downloadUuid)) {
                            downloadCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(realtimeEcgUuid)) {
                            realtimeCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(handshakeUuid)) {
                            handshakeCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(serialNumberUuid)) {
                            serialCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(modelNumberUuid)) {
                            modelCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(firmwareRevisionUuid)) {
                            firmwareCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(softwareRevisionUuid)) {
                            softwareCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(hardwareRevisionUuid)) {
                            hardwareCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(manufacturerUuid)) {
                            manufacturerCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(batteryLevelUuid)) {
                            batteryCharacteristic = characteristic;
                        }
                    }
                }
            }
        }
    }

    @Override
    final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        handleCharacteristic(characteristic);
    }

    @Override
    final void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        handleCharacteristic(characteristic);
    }

    @Override
    final void onConnected() {
        if ((logEnabled)) {
            Log.d(logTag, "onConnected called");
        }



        // Reads the six device-information strings one after another, waiting up to 1 s for each;
        // handleCharacteristic stores them in the static fields.
        bleManager.readCharacteristic(serialCharacteristic);
        bleManager.waitForAck(1000, 25);

        bleManager.readCharacteristic(firmwareCharacteristic);
        bleManager.waitForAck(1000, 25);

        bleManager.readCharacteristic(hardwareCharacteristic);
        bleManager.waitForAck(1000, 25);

        bleManager.readCharacteristic(softwareCharacteristic);
        bleManager.waitForAck(1000, 25);

        bleManager.readCharacteristic(manufacturerCharacteristic);
        bleManager.waitForAck(1000, 25);

        bleManager.readCharacteristic(modelCharacteristic);
        bleManager.waitForAck(1000, 25);

        bluetoothDevice = bleManager.getBluetoothDevice();
        gatt = bleManager.getBluetoothGatt();
        // Resets per-connection state: the profile is re-sent, the next keep-alive pass fires at
        // once, and the first battery read moves the state to 13.
        profileSent = false;
        keepAliveCounter = 60;
        // advName is filled from the device only when it is null, as after close.
        if (advName == (null)) {
            advName = bluetoothDevice.getName();
        }
        batteryPending = true;
    }

    @Override
    final void onDisconnected() {
        // Sends the same stop byte as commandCodes[1] if a real-time session was running;
        // sendPacket drops it when isConnected is already false.
        if (bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_REALTIME) {
            sendCommand((byte) 2);
        }
    }

    @Override
    final void close() {
        // Same stop as in onDisconnected before the link references are cleared.
        if (bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_REALTIME) {
            sendCommand((byte) 2);
        }

        // Clears link references; bondState 2 forces readBondStatus on the next bond attempt.
        bluetoothDevice = null;
        gatt = null;
        advName = null;
        bondState = 2;
    }

    @Override
    final void setLogEnabled(boolean logging) {
        logEnabled = logging;
    }

    @Override
    final void setHandler(Handler appHandler) {
        handler = appHandler;
    }

    @Override
    final void setAdvName(String advertisedName) {
        advName = advertisedName;
    }

    @Override
    final void setMfgId(String bandId) {
        mfgId = bandId;
    }

    @Override
    final void setBondState(int bondMode) {
        bondState = bondMode;
    }

    @Override
    public boolean isConnected() {
        // Connected means connection state 5, 12 or 13; isBond accepts only 12 and 13, so 5 is the
        // connected-but-not-bonded state that tryBond and takeBond require.
        if (bleManager != null &&
                (bleManager.getConnectionState() == 5
                        || bleManager.getConnectionState() == 12
                        || bleManager.getConnectionState() == 13)) {
            return true;
        }

        return false;
    }

    public boolean isBond() {
        if (bleManager != null &&
                (bleManager.getConnectionState() == 12
                        || bleManager.getConnectionState() == 13)) {
            return true;
        }

        return false;
    }

    final boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bleManager.writeCharacteristic(characteristic)) {
            return true;
        }

        return false;
    }

    /**
     * Turns notifications on or off in the manager, then for the five notifying UUIDs also writes
     * the standard Client Characteristic Configuration descriptor 0x2902, then waits up to 1 s for
     * an ack; it returns false only when setNotify fails.
     */
    private boolean setNotification(BluetoothGattCharacteristic characteristic, boolean notify) {

        if (bleManager.setNotify(characteristic, notify)) {
            if (realtimeEcgUuid.equals(characteristic.getUuid())
                    || historyDataUuid.equals(characteristic.getUuid())
                    || headerUuid.equals(characteristic.getUuid())
                    || notifyUuid.equals(characteristic.getUuid())
                    || countUuid.equals(characteristic.getUuid())) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (descriptor != null) {
                    if (logEnabled) {
                        Log.i(logTag, "count write descriptor");
                    }
                    if (notify) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }

                    // Uses the gatt captured in onConnected directly rather than going through the
                    // manager.
                    boolean written = gatt.writeDescriptor(descriptor);
                    if (!written) {
                        if (logEnabled) {
                            Log.i(logTag, "count write false");
                        }
                    } else {
                        if (logEnabled) {
                            Log.i(logTag, "count write succeed");
                        }
                    }
                } else {
                    Log.w(logTag, "count write descriptor falied");
                }
            }

            bleManager.waitForAck(1000, 25);

            return true;
        }

        return false;
    }

    /**
     * Dispatches each read or notification by UUID: history records are queued for the reader
     * thread, headers drive the sync state, counts and real-time ECG are decoded and posted, and
     * device info, token and battery values are stored for the tasks waiting on them.
     */
    private void handleCharacteristic(BluetoothGattCharacteristic characteristic) {

        byte[] value;

        if (historyUuid.equals(characteristic.getUuid())) {
            if ((logEnabled)) {
                Log.i(logTag, "Sync history analyze");
            }
            Log.e(logTag, "Sync history analyze");

            // Values are queued as they are; EcgDataReader later decides whether each is a
            // separator or data.
            if ((value = characteristic.getValue()) != null && value.length > 0) {
                ecgDataQueue.add(value);
            }

        } else if (headerUuid.equals(characteristic.getUuid())) {
            if ((logEnabled)) {
                Log.i(logTag, "Recorded data header analyze");
            }
            if ((value = characteristic.getValue()) != null && value.length > 0) {

                // Header layout read here: byte 0 layout, bytes 5-8 the byte total big-endian,
                // byte 19 the session id.
                int layout = (value[0] & 0xFF);
                int record_bytes = ((value[5] & 0xFF) << 24) | ((value[6] & 0xFF) << 16) | ((value[7] & 0xFF) << 8) | (value[8] & 0xFF);

                sessionId = (value[19] & 0xFF);
                int curr_start_id = (bondStore.count & 255);
                // The closing header carries the complement of the start id, e.g. start 7 gives
                // stop 248.
                int curr_stop_id = ((~curr_start_id) & 255);
                if ((logEnabled)) {
                    Log.i(logTag, "curr_start_id: " + curr_start_id + ", curr_stop_id: " + curr_stop_id);
                }

                // Headers from any other session are dropped; 0 passes for firmware that sends no
                // id.
                if (sessionId != 0 && sessionId != curr_start_id && sessionId != curr_stop_id)  // Skip if not part of this transfer
                {
                    Log.w(logTag, "Receive STALE FLASH HEADER -- ignored ---- expected: " + curr_start_id + ", received: " + sessionId);
                } else {
                    if (sessionId == 0)      // Firmware without session id
                    {
                        Log.w(logTag, "OLD FW -- SUPPRESSING STALE FLASH HEADER TEST");
                    }

                    if ((logEnabled)) {
                        Log.w(logTag, "Data Header Analyzing...");
                    }

                    if ((logEnabled)) {

                        Log.i(logTag, " --- DATA layout  : " + layout);
                    }

                    if ((logEnabled)) {
                        Log.i(logTag, " --- DATA available for SYNC: ECG  : " + record_bytes);
                    }

                    // The first header in sync contains the goal size of the transfer (and ECG count)
                    // The later one marks the end of the transfer
                    if (syncAwaitingData && awaitingHeader) {
                        // Opening header: both counts take its total, and headerReceived releases
                        // SyncTask's wait.
                        expectedCount = record_bytes;
                        expectedEcgCount = expectedCount;
                        awaitingHeader = false;
                        if (logEnabled)                    Log.w(logTag, "Disable the sync_await_header");
                        headerReceived = true;
                    } else if (syncAwaitingData) {
                        // Among later headers, a nonzero id other than the stop id does not end
                        // the transfer; the stop id, or 0 from firmware without ids, does.
                        if (sessionId != 0 && sessionId != curr_stop_id) {
                            if (sessionId != curr_start_id) {
                                Log.w(logTag, "Receive STALE Ending FLASH HEADER -- ignored ---- expected: " + curr_stop_id + ", received: " + sessionId);
                            }
                        } else if (sessionId == curr_start_id && receivedCount == 0) {
                            Log.w(logTag, "Receive Duplicate Starting FLASH HEADER -- ignored ---- expected: " + curr_start_id + ", received: " + sessionId);
                        } else {
                            if (expectedCount != record_bytes)  // Amount in starting header different, use final instead
                            {
                                if (logEnabled)
                                    Log.w(logTag, "Final header ECG size is different from the start header ECG size");
                                expectedCount = record_bytes;
                            }

                            try {
                                Thread.sleep(20);
                            } catch (java.lang.InterruptedException e) {
                                e.printStackTrace();
                            }

                            syncAwaitingData = false;       // Getting the ending header means no awaiting more

                            if (logEnabled)                    Log.i(logTag, " --- DATA received for SYNC: ECG  : " + receivedCount);
                            // Normal here can still become data lost in SyncTask if expectedCount
                            // and receivedCount differ.
                            syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultNormal;
                        }
                    }
                }


                if (logEnabled) {
                    Log.i(logTag, Arrays.toString(value));
                }

            }

        } else if (countUuid.equals(characteristic.getUuid())) {
            if ((logEnabled)) {
                Log.i(logTag, "Count analyze");
            }

            value = characteristic.getValue();
            if ((logEnabled)) {
                Log.i(logTag, Arrays.toString(value));
            }
            // Byte 2 is a status: 255 logs an abort, 187 means the record carries values, any
            // other value is ignored.
            if ((value[2] & 255) == 255) {
                Log.i(logTag, "% abort comment %");
            } else if ((value[2] & 255) == 187) {

                String time = ByteCodec.formatHolder.get().format(new Date());

                // Fields are big-endian 16-bit: energy in bytes 0-1, mode in 3, steps in 4-5,
                // distance in 6-7, calories in 8-9 and heart rate in byte 10.
                int energy = (((value[0] & 255) << 8) + (value[1] & 255));
                int mode = (value[3] & 255);
                int step = (((value[4] & 255) << 8) + (value[5] & 255));
                int distance = (((value[6] & 255) << 8) + (value[7] & 255));
                int calories = (((value[8] & 255) << 8) + (value[9] & 255));

                int hr = (value[10] & 0xFF);

                // Notifications are turned off after one valid record, so each enabling yields a
                // single reading.
                setNotification(countCharacteristic, false);

                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_TS, 0, time).sendToTarget();
                }

                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_ENERGY, energy, 0).sendToTarget();
                }

                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_MODE, mode, 0).sendToTarget();
                }

                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_STEPS, step, 0).sendToTarget();
                }
                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_DISTANCE, distance, 0).sendToTarget();
                }
                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_CALORIES, calories, 0).sendToTarget();
                }
                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_HR, hr, 0).sendToTarget();
                }
            }

        } else if (realtimeEcgUuid.equals(characteristic.getUuid())) {
            if ((logEnabled)) {
                Log.i(logTag, "Realtime ECG analyze");
            }

            if ((value = characteristic.getValue()) != null && value.length > 0) {
                handleEcgPacket(value);
            }
        } else if (securityTokenUuid.equals(characteristic.getUuid())) {
            if ((logEnabled)) {
                Log.i(logTag, "didRead: SecurityToken: " + characteristic.getUuid()
                        + " ---> " + characteristic.getValue());
            }

            // Kept by reference; BondTask and readBondStatus read byte 19 from it after their read
            // ack.
            tokenBytes = characteristic.getValue();

        } else if (serialNumberUuid.equals(characteristic.getUuid())) {
            if ((logEnabled)) {
                Log.i(logTag, "Serial num analyze");
            }

            hwSerialNumber = new String(characteristic.getValue());

            // fileSerial names ECG files: an empty serial gives the fixed fallback text, the all-F
            // serial uses mfgId, and a longer serial keeps its last 12 characters, e.g.
            // ABCDEFGHIJKLMN becomes CDEFGHIJKLMN.
            if (hwSerialNumber.length() <= 0)
                fileSerial = "missing-sn-bnad";
            else if (hwSerialNumber.equals("FFFFFFFFFFFFFF")) // Unprogrammed serial number, use the mfg Id
                fileSerial = mfgId;
            else if (hwSerialNumber.length() > 12)
                fileSerial = hwSerialNumber.substring(hwSerialNumber.length() - 12); // last 12 only
            else
                fileSerial = hwSerialNumber;
        } else if (modelNumberUuid.equals(characteristic.getUuid())) {
            if ((logEnabled)) {
                Log.i(logTag, "Model num analyze");
            }

            hwModel = new String(characteristic.getValue());

        } else if (firmwareRevisionUuid.equals(characteristic.getUuid())) {
            if ((logEnabled)) {
                Log.i(logTag, "FW version analyze");
            }

            fwVersion = new String(characteristic.getValue());

        } else if (softwareRevisionUuid.equals(characteristic.getUuid())) {
            if ((logEnabled)) {
                Log.i(logTag, "SW version analyze");
            }
            swVersion = new String(characteristic.getValue());

        } else if (hardwareRevisionUuid.equals(characteristic.getUuid())) {
            if ((logEnabled)) {
                Log.i(logTag, "HW version analyze");
            }
            hwVersion = new String(characteristic.getValue());

        } else if (manufacturerUuid.equals(characteristic.getUuid())) {
            if ((logEnabled)) {
                Log.i(logTag, "Manufacturer version analyze");
            }
            hwManufacturer = new String(characteristic.getValue());

        } else if (batteryLevelUuid.equals(characteristic.getUuid())) {
            if ((logEnabled)) {
                Log.i(logTag, "Battery Level analyze");
            }

            byte[] data = characteristic.getValue();
            // Only the first byte is used, as a value from 0 to 255.
            batteryLevel = (data[0] & 255);

            if ((logEnabled)) {
                Log.i(logTag, "Battery Level: " + batteryLevel);
            }
        } else {
            if ((logEnabled)) {
                Log.i(logTag, "unexpect value:" + characteristic.getUuid());
            }
        }
    }

    /**
     * Reads the token characteristic and sets bondState from byte 19, 0 giving 0 and anything else
     * 1; with no ack within 1.5 s bondState is left as it was, and the ack result is returned.
     */
    private boolean readBondStatus() {

        if (logEnabled) {
            Log.d(logTag, "Check token begin");
        }

        bleManager.readCharacteristic(tokenCharacteristic);

        readAcked = bleManager.waitForAck(1500, 25);

        if (readAcked) {
            if (tokenBytes[19] == 0) {
                bondState = 0;
            } else {
                bondState = 1;
            }
        }
        if (logEnabled) {
            Log.d(logTag, "Check token end");
        }

        return readAcked;
    }

    /**
     * Draws four digits, each 0 to 8 from nextInt(9), sends them to the device with command 9 and
     * returns them as a four-character string, e.g. 3, 0, 7, 1 gives "3071".
     */
    private String generateBondCode() {
        Random random = new Random();
        int digit1 = random.nextInt(9);
        int digit2 = random.nextInt(9);
        int digit3 = random.nextInt(9);
        int digit4 = random.nextInt(9);
        // Request device identify code
        sendCommand((byte) 9, (byte) digit1, (byte) digit2, (byte) digit3, (byte) digit4);
        return String.format("%d%d%d%d", digit1, digit2, digit3, digit4);
    }

    public TGReturnCode tryBond() {

        if (logEnabled) {
            Log.d(logTag, "tryBond called");
        }


        // Returns SUCCESS on every path once connected; the outcome reaches listeners as
        // POTENTIAL_BOND messages and BondEvents.
        if (!isConnected()) {
            if (logEnabled) {
                Log.d(logTag, "tryBond : please connect first");
            }

            return TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        }


        PelicanEnumInfo.TGbondResult bondResult, initialResult = PelicanEnumInfo.TGbondResult.TGbondResultError;
        // Already bonded: only a new code is issued and the code, serial and name messages are
        // repeated.
        if (isBond()) // if pelican is already bond
        {
            String bondCode = generateBondCode();

            if (handler != null) {
                handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_CODE, 0, bondCode).sendToTarget();
            }

            if (handler != null) {
                handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_SN, 0, hwSerialNumber).sendToTarget();
            }

            if (handler != null) {
                handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_NAME, 0, advName).sendToTarget();
            }

            eventBus.post(new BondEvent(POTENTIAL_BOND_CODE, bondCode, null));
            eventBus.post(new BondEvent(POTENTIAL_BOND_SN, hwSerialNumber, null));
            eventBus.post(new BondEvent(POTENTIAL_BOND_NAME, advName, null));

        } else {
            if (logEnabled)
                Log.i(logTag, "tryBond selected");
            // Needs state 5, connected without bond, and a known device.
            if (bluetoothDevice != null && bleManager.getConnectionState() == 5) {
                if (tokenCharacteristic == null) {
                    bondResult = PelicanEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
                } else {
                    if (logEnabled) {
                        Log.d(logTag, "tryBond: Start Bond Process");
                    }
                    // The bond state is read at most once per connection; still 2 after the read
                    // means it timed out.
                    if (bondState == 2)
                        readBondStatus();

                    if (bondState != 2) {

                        String bondCode = generateBondCode();

                        if (logEnabled)
                            Log.i(logTag, "delegate potentialBond");

                        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                        if (handler != null) {
                            handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_CODE, 0, bondCode).sendToTarget();
                        }

                        if (handler != null) {
                            handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_SN, 0, hwSerialNumber).sendToTarget();
                        }

                        if (handler != null) {
                            handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_NAME, 0, advName).sendToTarget();
                        }

                        eventBus.post(new BondEvent(POTENTIAL_BOND_CODE, bondCode, null));
                        eventBus.post(new BondEvent(POTENTIAL_BOND_SN, hwSerialNumber, null));
                        eventBus.post(new BondEvent(POTENTIAL_BOND_NAME, advName, null));

                        return TGReturnCode.SUCCESS;
                    } else {
                        bondResult = PelicanEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                    }
                }
            } else {
                Log.w(logTag, "OOPS try bonding but not connected state:" + bleManager.getConnectionState());
                bondResult = PelicanEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
            }

            // Failure paths free the busy status and post a BLE_DID_BOND result.
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

            if (handler != null)
                handler.obtainMessage(POTENTIAL_BOND, BLE_DID_BOND, 0, bondResult).sendToTarget();
            eventBus.post(new BondEvent(BLE_DID_BOND, null, bondResult));
        }

        return TGReturnCode.SUCCESS;
    }

    public TGReturnCode takeBond() {

        if (logEnabled) {
            Log.d(logTag, "takeBond called");
        }


        // Creates a random token and submits BondTask with it, after clearing bondStore when the
        // peripheral reports no bond or a different serial.
        if (!isConnected()) {
            return TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        }

        if (isBond()) {
            return TGReturnCode.SUCCESS;
        }

        if (bleManager.getConnectionState() != 5) {
            if (handler != null) {
                handler.obtainMessage(MSG_EXCEPTION_TYPE, bleManager.getConnectionState()).sendToTarget();
            }
        } else {

            if (logEnabled) {
                Log.i(logTag, "takeBond selected");
            }

            if (bluetoothDevice == null) {
                Log.i(logTag, "-----No Perpherial to bind with");
            } else {

                // Create a Security token
                UUID uid = UUID.randomUUID();
                // UUID.toString gives 36 characters; BondTask sends only the first 16.
                String newToken = uid.toString();
                if (logEnabled) {
                    Log.i(logTag, "secureToken created");
                }
                // bondState 0 always resets the store; 1 resets it only when the serial differs;
                // 2, unread, leaves it alone.
                if (bondState == 0) {
                    bondStore.reset();
                } else if (bondState == 1) {
                    if (!hwSerialNumber.equals(bondStore.serialNumber)) {
                        bondStore.reset();
                    }
                }

                // Set before submitting so a second call sees the device busy before the task
                // starts.
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);

                BondTask bondTask = new BondTask(newToken);
                bleManager.submitTask(bondTask);
            }
        }

        return TGReturnCode.SUCCESS;
    }

    public TGReturnCode adoptBond(String secureToken, String deviceMac) {
        // Bonds with a token the caller already holds: the same flow as takeBond, except that a
        // null token is rejected as bad format and the peripheral's bond state must be readable.
        if (logEnabled) {
            Log.d(logTag, "adoptBond called");
        }

        // Check on connection
        if (!isConnected()) {
            Log.e(logTag, "adoptBond: Device is not ready");
            return TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        }

        if (isBond()) {
            return TGReturnCode.SUCCESS;
        }

        if (secureToken == null) {
            Log.e(logTag, "Bonding: ---> illegal arguments");
            if (handler != null)
                handler.obtainMessage(POTENTIAL_BOND, BLE_DID_BOND, 0, PelicanEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat).sendToTarget();
            eventBus.post(new BondEvent(BLE_DID_BOND, null, PelicanEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat));
            return TGReturnCode.ERROR;
        }

        if (isBond()) {
            if (handler != null)
                handler.obtainMessage(MSG_EXCEPTION_TYPE, bleManager.getConnectionState()).sendToTarget();
        } else {
            // An unread state is read now; if it stays 2 the attempt fails as a read-back
            // time-out.
            if (bondState == 2)
                readBondStatus();

            if (bondState == 2) {
                if (handler != null)
                    handler.obtainMessage(POTENTIAL_BOND, BLE_DID_BOND, 0, PelicanEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut).sendToTarget();
                eventBus.post(new BondEvent(BLE_DID_BOND, null, PelicanEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut));
                return TGReturnCode.ERROR;
            }

            if (bondState == 0) {
                bondStore.reset();
            } else if (bondState == 1) {
                if (!hwSerialNumber.equals(bondStore.serialNumber)) {
                    bondStore.reset();
                }
            }

            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);

            BondTask bondTask = new BondTask(secureToken);
            bleManager.submitTask(bondTask);
        }

        return TGReturnCode.SUCCESS;
    }

    public void releaseBond() {
        if (logEnabled) {
            Log.d(logTag, "releaseBond called");
        }

        if (logEnabled) {
            Log.i(logTag, "TGbleManager: releaseBond");
        }

        // Clears only the stored bond; nothing is sent to the device and the connection state is
        // not changed here.
        this.bondStore.reset();
        this.bondStore.setAddress((String) null);
        this.bondStore.setSerialNumber((String) null);
        this.bondStore.setSecurityToken((String) null);
        if (this.handler != null)
            this.handler.obtainMessage(POTENTIAL_BOND, BLE_DID_BOND, 0, PelicanEnumInfo.TGbondResult.TGbondResultTokenReleased).sendToTarget();

        this.eventBus.post(new BondEvent(BLE_DID_BOND, null, PelicanEnumInfo.TGbondResult.TGbondResultTokenReleased));
    }

    /**
     * Single-byte commands carry no parameters; every packet goes through sendPacket.
     */
    final void sendCommand(byte command) {
        sendPacket(command, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    final void sendCommand(byte command, byte param1, byte param2, byte param3, byte param4) {
        sendPacket(command, param1, param2, param3, param4, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    /**
     * The command argument is not read; 255 (-1 as a byte) selects boot control. E.g. size 70000
     * (0x00011170) gives bytes 00 01 11 70.
     */
    final void sendBootControl(byte command, long size, long crc) {
        sendPacket((byte) 255, (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, (byte) (crc >> 24), (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc);
    }

    /**
     * Builds a 20-byte packet of 0x77, a per-command byte 1, the command and its parameters,
     * zeros, and a checksum in byte 19; writes it to the handshake characteristic and then sleeps
     * 1 s unless the manager is aborted. Nothing is sent when not connected.
     */
    private void sendPacket(byte command, byte param1, byte param2, byte param3, byte param4, byte param5, byte param6, byte param7, byte param8) {
        if (!isConnected()) {
            Log.e(logTag, "try handshake but not connected");
        } else {
            byte[] packet = new byte[20];

            int checksum;
            for (checksum = 0; checksum < 20; ++checksum) {
                packet[checksum] = (byte) 0x00;
            }

            packet[0] = (byte) 0x77;
            switch (command) {
                // Boot control sets byte 1 to 0x09 and byte 2 to 0xFF, followed by the eight
                // parameter bytes.
                case -1:
                    packet[1] = (byte) 0x09;
                    packet[2] = (byte) 0xFF;
                    packet[3] = param1;
                    packet[4] = param2;
                    packet[5] = param3;
                    packet[6] = param4;
                    packet[7] = param5;
                    packet[8] = param6;
                    packet[9] = param7;
                    packet[10] = param8;
                    if (logEnabled) {
                        Log.i(logTag, "hs: boot control handshake sent");
                    }
                    break;
                case 1:
                    packet[1] = (byte) 0x01;
                    packet[2] = (byte) 0x01;
                    break;
                case 2:
                    packet[1] = (byte) 0x01;
                    packet[2] = (byte) 0x02;
                    break;
                case 3:
                    packet[1] = (byte) 0x01;
                    packet[2] = (byte) 0x03;
                    break;
                case 5:
                    packet[1] = (byte) 0x01;
                    packet[2] = (byte) 0x05;
                    break;
                case 6:
                    packet[1] = (byte) 0x01;
                    packet[2] = (byte) 0x06;
                    break;
                // Command 7 carries one parameter in byte 3, with byte 1 set to 2.
                case 7:
                    packet[1] = (byte) 0x02;
                    packet[2] = (byte) 0x07;
                    packet[3] = param1;
                    break;
                case 8:
                    packet[1] = (byte) 0x01;
                    packet[2] = (byte) 0x08;
                    break;
                // Commands 9 and 19 carry four parameters in bytes 3 to 6 with byte 1 set to 5.
                case 9:
                    packet[1] = (byte) 0x05;
                    packet[2] = (byte) 0x09;
                    packet[3] = param1;
                    packet[4] = param2;
                    packet[5] = param3;
                    packet[6] = param4;
                    break;
                case 10:
                    packet[1] = (byte) 0x01;
                    packet[2] = (byte) 0x0A;
                    break;
                case 11:
                    packet[1] = (byte) 0x01;
                    packet[2] = (byte) 0x0B;
                    break;
                case 19:
                    packet[1] = (byte) 0x05;
                    packet[2] = (byte) 0x13;
                    packet[3] = param1;
                    packet[4] = param2;
                    packet[5] = param3;
                    packet[6] = param4;
                    break;
                // Any other command is sent bare with byte 1 set to 1.
                default:
                    packet[1] = (byte) 0x01;
                    packet[2] = command;
                    if (logEnabled) {
                        Log.i(logTag, "hs: OOPS unknown handshake sent (cmd = 0x%02x)" + command);
                    }
                    break;
            }

            checksum = 0;

            int j;
            // Checksum is the sum of bytes 1 to 18 with its low byte inverted; for command 1,
            // bytes 1 and 2 are 1, the sum is 2 and byte 19 is 2 ^ 255 = 0xFD. Signed bytes do not
            // change the low byte of the sum.
            for (j = 1; j < 19; ++j) {
                checksum += packet[j];
            }

            packet[19] = (byte) (checksum ^ 255);


            if ((logEnabled)) {
                for (j = 0; j < 4; ++j) {
                    Log.i(logTag, String.format("hs data: %02x", packet[j]));
                }
            }

            if (handshakeCharacteristic == null) {
                Log.w(logTag, "No handshake characteristic");
            } else {
                handshakeCharacteristic.setValue(packet);
                bleManager.writeCharacteristic(handshakeCharacteristic);
            }

            // The 1 s pause after every command paces the device, and the callers' timing loops
            // include it.
            if (!bleManager.isAborted()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Handles one real-time ECG notification: on the first packet of a session it sends the
     * timestamp, sample rate and comment header and opens the files, then it decodes ten samples
     * from the packet.
     */
    private void handleEcgPacket(byte[] packet) {

        int ecgVoltage;
        ++ecgPacketCount;

        if ((logEnabled))
            Log.i(logTag, "Receive RT ECG Packet (UP):" + Arrays.toString(packet));

        // fileStreamsOpen is set even when writeEcgFiles is false, so the header messages go out
        // once per session.
        if (!(fileStreamsOpen)) {
            fileStreamsOpen = true;

            byte curZone = currentTimezoneCode();

            SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss'Z'");
            fileDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String fileTimestamp = fileDateFormat.format(new Date());
            String yyyy_mm_dd_hh_mm = ByteCodec.formatHolder.get().format(new Date());

            String uploadInfo = buildEcgHeader();

            // The comment block is sent to listeners and written at the top of both files; its
            // time-zone line decodes the phone's current zone with formatUtcOffset.
            String ecgComment = "# SR: " + sampleRate + "\n# ";
            ecgComment = ecgComment + "ECG Real Time Recording, sensor: BMD-101, 256Hz\n# ";
            ecgComment = ecgComment + "apparent local UTC offset: " + formatUtcOffset(curZone) + "\n# ";
            ecgComment = ecgComment + "fHR: n/a " + "\n";
            ecgComment = ecgComment + uploadInfo + "\n";

            if (tgHandler != null) {
                tgHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_TS, 0, yyyy_mm_dd_hh_mm);
                tgHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_SAMPLERATE, 256, null);
                tgHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_COMMENT, 0, ecgComment);
            } else {
                if (handler != null)
                    handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_TS, 0, yyyy_mm_dd_hh_mm).sendToTarget();
                if (handler != null)
                    handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_SAMPLERATE, 256).sendToTarget();
                if (handler != null)
                    handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_COMMENT, 0, ecgComment).sendToTarget();
            }


            if (writeEcgFiles) {
                // Real-time names join fileSerial and the UTC timestamp directly; history names
                // put a dash between them.
                rawFileName = new File(fileSerial + fileTimestamp + "-RAW.txt").getName();
                logFileName = new File(fileSerial + fileTimestamp + "-LOG.txt").getName();

                if (("mounted").equals(Environment.getExternalStorageState())) {
                    if (logEnabled) {
                        Log.i(logTag, "Write file in external storage.");
                    }

                    // Falls back to the app's internal files directory when external storage is
                    // not mounted.
                    logDirectory = Environment.getExternalStorageDirectory() + "/TG_log/ECGData/";
                } else {
                    if (logEnabled) {
                        Log.i(logTag, "Write file in internal storage. ");
                    }

                    logDirectory = bleManager.getContext().getFilesDir().getPath() + "/TG_log/ECGData/";
                }

                File dir = new File(logDirectory);
                if (!dir.exists()) {
                    dir.mkdirs();
                }


                File rawFile = new File(logDirectory, rawFileName);
                File logFile = new File(logDirectory, logFileName);

                if (logEnabled) {
                    Log.i(logTag, "RAW enabled: " + logDirectory + rawFileName);
                }

                if (logEnabled) {
                    Log.i(logTag, "Logging enabled: " + logDirectory + logFileName);
                }

                try {
                    // Opened in append mode; a failure is only printed, and the sample writes
                    // below check rawStream for null.
                    rawStream = new FileOutputStream(rawFile, true);
                    logStream = new FileOutputStream(logFile, true);

                    String rawHeader = "# " + rawFileName + "\n" + ecgComment;
                    String logHeader = "# " + logFileName + "\n" + ecgComment;
                    rawStream.write(rawHeader.getBytes());
                    logStream.write(logHeader.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        // Ten big-endian 16-bit samples per 20-byte packet; values of 32768 and above are made
        // negative, e.g. 0xFF 0x38 is 65336 and becomes -200.
        int i = 0;
        while (i < 20) {
            ecgVoltage = (packet[i] & 0xFF) << 8;
            ecgVoltage += (packet[i + 1] & 0xFF);

            // Convert to signed
            int signedEcg = ecgVoltage;
            if (signedEcg >= 32768) {
                signedEcg = signedEcg - 65536;
            }

            if (rawStream != null) {
                String line = signedEcg + "\n";
                try {
                    // Only the raw file receives samples; the log file holds just the header.
                    rawStream.write(line.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // TGBleHandler takes priority; the Android Handler is used only when none is set.
            if (tgHandler != null) {
                tgHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_SAMPLE, signedEcg, null);
            } else {
                if (handler != null)
                    handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_SAMPLE, signedEcg, 0).sendToTarget();
            }

            i += 2;
        }

        if (rawStream != null
                && logStream != null) {
            try {
                rawStream.flush();
                logStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Parses the history stream record by record: an ECGF record starts a recording and announces
     * its length, the following records carry samples until that length is reached, and then the
     * next ECGF record is expected. Each recording is filed, and reported to listeners unless the
     * timestamp filter held it back.
     */
    private void recordEcg(byte[] packet) {

        if ((logEnabled)) {
            Log.e(logTag, "recordECG");
        }
        // First eight bytes of 0xFF mark a padding record, which is skipped.
        if (((packet[0] & 0xFF) == 255)
                && ((packet[1] & 0xFF) == 255)
                && ((packet[2] & 0xFF) == 255)
                && ((packet[3] & 0xFF) == 255)
                && ((packet[4] & 0xFF) == 255)
                && ((packet[5] & 0xFF) == 255)
                && ((packet[6] & 0xFF) == 255)
                && ((packet[7] & 0xFF) == 255)) {
            if ((logEnabled)) {
                Log.v(logTag, "ECG History padding record");
            }
        } else {
            // Record header starts with "ECGF" followed by four zero bytes
            if (((packet[0] & 0xFF) == 69)
                    && ((packet[1] & 0xFF) == 67)
                    && ((packet[2] & 0xFF) == 71)
                    && ((packet[3] & 0xFF) == 70)
                    && ((packet[4] & 0xFF) == 0)
                    && ((packet[5] & 0xFF) == 0)
                    && ((packet[6] & 0xFF) == 0)
                    && ((packet[7] & 0xFF) == 0)) {
                // A header while samples were still expected ends the current recording early: the
                // files get a note and are closed, then the header is processed as a new one.
                if (!expectHistoryHeader) {

                    if ((historyFilesOpen) && writeEcgFiles) {
                        String comment = "#ECG HIST: early termination of recording\n";

                        try {
                            historyRawStream.write(comment.getBytes());
                            historyRawStream.flush();
                            historyRawStream.close();
                            historyLogStream.flush();
                            historyLogStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        historyFilesOpen = false;
                    }

                    Log.e(logTag,
                            new StringBuilder().append("sync error, unexpected ECG History header: expect data: ").append(this.historyExpectedBytes).append(" only: ").append(this.historyReceivedBytes).toString());
                    expectHistoryHeader = true;
                }
                if (expectHistoryHeader) {
                    expectHistoryHeader = false;

                    // Header fields, big-endian: bytes 8-11 the start time in seconds since 1970,
                    // 12-15 the sample bytes that follow, 16 the time-zone code, 17 the final
                    // heart rate.
                    historyTimestamp = ((packet[8] & 0xFF) << 8 << 8 << 8)
                            + ((packet[9] & 0xFF) << 8 << 8)
                            + ((packet[10] & 0xFF) << 8)
                            + (packet[11] & 0xFF);

                    historyExpectedBytes = ((packet[12] & 0xFF) << 8 << 8 << 8)
                            + ((packet[13] & 0xFF) << 8 << 8)
                            + ((packet[14] & 0xFF) << 8)
                            + (packet[15] & 0xFF);

                    byte timeKey = packet[16];

                    historyFinalHr = (packet[17] & 0xFF);

                    if (logEnabled) {
                        Log.i(logTag, "ECG History: timeKey: " + timeKey);
                    }
                    // Reset for the new recording; files from a previous one are closed if still
                    // open.
                    historyReceivedBytes = 0;
                    if ((historyFilesOpen) && writeEcgFiles) {
                        try {
                            historyRawStream.flush();
                            historyRawStream.close();
                            historyLogStream.flush();
                            historyLogStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        historyFilesOpen = false;
                    }

                    String fileTimestamp;
                    String isoTimestampRecv;

                    SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss'Z'");
                    fileDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    fileTimestamp = fileDateFormat.format(new Date(historyTimestamp * 1000));

                    isoTimestampRecv = ByteCodec.formatHolder.get().format(new Date(historyTimestamp * 1000));

                    // Timestamp filter: a recording not newer than lastHistoryTimestamp is still
                    // written to file but not sent to listeners.
                    if ((lastHistoryTimestamp != 0) && (lastHistoryTimestamp >= historyTimestamp)) {
                        Log.i(logTag, "TGBleManager: ECG Hist SUPPRESSED " + historyTimestamp);
                        historyRecording = false;
                    } else {
                        Log.i(logTag, "ECG Hist recording" + historyTimestamp);

                        historyRecording = true;

                        Log.i(logTag, "ECG History recording Starting: OLD: " + lastHistoryTimestamp + ", LAST: " + historyTimestamp);
                    }

                    if (historyRecording) {
                        if (tgHandler != null)
                            tgHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_TS, 0, isoTimestampRecv);
                        else {
                            if (handler != null)
                                handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_TS, 0, isoTimestampRecv).sendToTarget();
                        }
                    }

                    String uploadInfo = buildEcgHeader();

                    String ecgComment = "# SR: " + sampleRate + "\n# ";
                    ecgComment = ecgComment + "ECG History Recording, sensor: BMD-101, 256Hz\n# ";
                    // The zone line decodes the header's time-zone byte, not the phone's current
                    // zone.
                    ecgComment = ecgComment + "apparent local UTC offset: " + formatUtcOffset(timeKey) + "\n# ";
                    ecgComment = ecgComment + "fHR: " + historyFinalHr + "\n";
                    ecgComment = ecgComment + uploadInfo + "\n";

                    if (writeEcgFiles) {

                        // Named from fileSerial, a dash and the recording's own start time in UTC.
                        historyRawFileName = new File(new StringBuilder().append(fileSerial).append("-").append(fileTimestamp).append("-RAW.txt").toString()).getName();
                        historyLogFileName = new File(new StringBuilder().append(fileSerial).append("-").append(fileTimestamp).append("-LOG.txt").toString()).getName();

                        if (("mounted").equals(Environment.getExternalStorageState())) {
                            if (logEnabled) {
                                Log.i(logTag, "Write file in external storage.");
                            }

                            historyDirPath = Environment.getExternalStorageDirectory() + "/TG_log/ECGData/";
                        } else {
                            if (logEnabled) {
                                Log.i(logTag, "Write file in internal storage.");
                            }

                            historyDirPath = bleManager.getContext().getFilesDir().getPath() + "/TG_log/ECGData/";
                        }

                        historyDir = new File(historyDirPath);
                        if (!historyDir.exists()) {
                            historyDir.mkdirs();
                        }

                        historyRawFile = new File(historyDir, historyRawFileName);
                        historyLogFile = new File(historyDir, historyLogFileName);

                        try {
                            historyRawStream = new FileOutputStream(historyRawFile, true);
                            historyLogStream = new FileOutputStream(historyLogFile, true);
                            historyFilesOpen = true;

                            String rawHeader = "# " + historyRawFileName + "\n" + ecgComment;
                            String logHeader = "# " + historyLogFileName + "\n" + ecgComment;
                            historyRawStream.write(rawHeader.getBytes());
                            historyLogStream.write(logHeader.getBytes());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    if (historyRecording) {
                        if (tgHandler != null) {
                            tgHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_SAMPLERATE, 256, null);
                            tgHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_COMMENT, 0, ecgComment);
                        } else {
                            if (handler != null)
                                handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_SAMPLERATE, 256).sendToTarget();
                            if (handler != null)
                                handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_COMMENT, 0, ecgComment).sendToTarget();
                        }
                    }

                    // The header record counts 20 toward receivedCount, alongside 2 per accepted
                    // sample below.
                    receivedCount += 20;
                }
            } else {
                if (!expectHistoryHeader) {
                    // Walks ten samples; bytes past the announced length are counted in
                    // historyReceivedBytes but neither written nor reported.
                    for (int i = 0; i < 20; i += 2) {
                        historyReceivedBytes += 2;

                        int value = ((packet[i] & 0xFF) << 8) + (packet[i + 1] & 0xFF);
                        // Convert to signed
                        if (value >= 32768) {
                            value -= 65536;
                        }

                        // With 31 expected bytes, counts 2 to 30 are written and at 32 the
                        // recording closes as a fill with no STOP report; with 30 expected the
                        // last sample reaches 30 exactly, the recording completes and STOP is
                        // sent.
                        if (historyReceivedBytes <= historyExpectedBytes) {
                            if (writeEcgFiles) {
                                String raw = Integer.toString(value) + "\n";
                                try {
                                    historyRawStream.write(raw.getBytes());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (historyRecording) {
                                if (tgHandler != null)
                                    tgHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_SAMPLE, value, null);
                                else {
                                    if (handler != null)
                                        handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_SAMPLE, value, 0).sendToTarget();
                                }
                            }
                            receivedCount += 2;
                        }

                        if (historyReceivedBytes >= historyExpectedBytes) {

                            if ((historyFilesOpen) && writeEcgFiles) {
                                try {
                                    historyRawStream.close();
                                    historyLogStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                historyFilesOpen = false;

                                if (logEnabled) {
                                    if (historyReceivedBytes == historyExpectedBytes) {
                                        Log.i(logTag, "ECG History recording complete: last: " + bondStore.timestamp + ", this: " + lastHistoryTimestamp);
                                    } else {
                                        Log.i(logTag, "ECG History final record FILL: last: " + bondStore.timestamp + ", this: " + lastHistoryTimestamp);
                                    }
                                }
                            }


                            // Only an exact match counts as completion; then, unless filtered, the
                            // timestamp advances and FINALHR and STOP are sent.
                            if (historyReceivedBytes == historyExpectedBytes) {

                                if (historyRecording) {
                                    ecgResult = PelicanEnumInfo.TGecgResult.TGecgTerminatedNormally;

                                    lastHistoryTimestamp = historyTimestamp;    // Once recording has completed successfully, we take the timestamp


                                    if (tgHandler != null) {
                                        tgHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_FINALHR, historyFinalHr, null);
                                        tgHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_STOP, 0, ecgResult);
                                    } else {
                                        if (handler != null)
                                            handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_FINALHR, historyFinalHr).sendToTarget();
                                        if (handler != null)
                                            handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_STOP, 0, ecgResult).sendToTarget();
                                    }
                                }

                                if (logEnabled) {
                                    Log.i(logTag, "ECG History recording complete: " + this.historyExpectedBytes + this.historyReceivedBytes);
                                }
                            }

                            // Set on overshoot too, so the next record must be an ECGF header.
                            expectHistoryHeader = true;
                        }
                    }
                } else {

                    // Sample records that arrive while a header is expected are dropped.
                    if ((logEnabled)) {
                        Log.d(logTag, "sync error looking for ECG History header");
                    }
                }
            }
        }
    }

    /**
     * Builds the trailing comment lines for ECG files and messages: upload time, the last header's
     * session id, device name and versions, SDK version, mfgId and Android release, each line
     * after the first starting with #.
     */
    private String buildEcgHeader() {

        String upload_info = "";

        String yyyy_mm_dd_hh_mm = ByteCodec.formatHolder.get().format(new Date());

        upload_info = upload_info + "#\n# upload Time (GMT): " + yyyy_mm_dd_hh_mm + " session# " + sessionId + "\n# ";
        upload_info = upload_info + advName + ", hv:" + hwVersion + ", fv:" + fwVersion + ", sv:" + swVersion + ", sdk:" + TGBleManager.getVersion() + " (" + productId + "/invalid" + ")\n# ";
        upload_info = upload_info + "mfgID: " + mfgId + "\n# ";
        upload_info = upload_info + "Android version: " + Build.VERSION.RELEASE + "\n# ";

        return upload_info;
    }

    public TGReturnCode startSyncData() {
        if (logEnabled) {
            Log.d(logTag, "startSyncData called");
        }

        // Rejects when not bonded or busy, then marks SYNC before submitting so another request is
        // rejected at once.
        if (!isBond()) {
            Log.e(logTag, "startSyncData: is not in bond state");
            return TGReturnCode.ERROR_DEVICE_NOT_BOND;
        }

        if (rejectIfBusy("startSyncData")) {
            return TGReturnCode.BUSY;
        }

        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SYNC);
        SyncTask syncTask = new SyncTask();
        bleManager.submitTask(syncTask);
        return TGReturnCode.SUCCESS;
    }

    public void enableSyncFilter() {
        // The flag is read by resetSyncState when a sync starts, so a change during a sync waits
        // for the next one.
        if (bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_SYNC) {
            Log.w(logTag, "Sync in progress, filter setting will be applied for next sync operation.");
        }

        filterEnabled = true;
    }

    public void disableSyncFilter() {
        if (bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_SYNC) {
            Log.w(logTag, "Sync in progress, filter setting will be applied for next sync operation.");
        }

        filterEnabled = false;
    }


    public static String getProductID() {
        return productId;
    }

    public String getAdvName() {
        return advName;
    }

    public String getHwModel() {
        return hwModel;
    }

    public String getHwManufacturer() {
        return hwManufacturer;
    }

    public String getHwSerialNumber() {
        return hwSerialNumber;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public String getBondToken() {
        return bondStore.securityToken;
    }

    public String getMfgId() {
        return mfgId;
    }

    public String getConnectionID() {
        if (bluetoothDevice != null)
            return bluetoothDevice.getAddress();
        else
            return null;
    }

    public int getBatteryLevel() {

        // Returns the error code's value when not bonded, otherwise the last level read, which is
        // 0 until the first read.
        if (!isBond()) {
            return TGReturnCode.ERROR_DEVICE_NOT_BOND.getValue();
        }


        return batteryLevel;
    }

    /**
     * Same four-digit code as generateBondCode but only when bonded; returns null otherwise.
     */
    public String deviceIdentify() {
        String identifyCode = null;

        if (isBond()) {
            Random random = new Random();
            int digit1 = random.nextInt(9);
            int digit2 = random.nextInt(9);
            int digit3 = random.nextInt(9);
            int digit4 = random.nextInt(9);
            sendCommand((byte) 9, (byte) digit1, (byte) digit2, (byte) digit3, (byte) digit4);
            return String.format("%d%d%d%d", digit1, digit2, digit3, digit4);
        }

        return identifyCode;
    }

    /**
     * Joins filePath and fileName with a slash; checks bond, then busy, and marks FIRMWARE before
     * submitting.
     */
    public TGReturnCode fwDown(String filePath, String fileName) {
        if(logEnabled)
        {
            Log.d(logTag, "fwDown(String filePath, String fileName) called");
        }

        if(isBond())
            if(!rejectIfBusy("fwDown"))
            {
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);
                FirmwareDownTask firmwareTask = new FirmwareDownTask(filePath, fileName);
                bleManager.submitTask(firmwareTask);
                return TGReturnCode.SUCCESS;
            }
            else
                return TGReturnCode.BUSY;   // task not ready
        else
        {
            Log.e(logTag, "fwDown: device is not bond yet");
            return TGReturnCode.ERROR_DEVICE_NOT_BOND;
        }
    }

    /**
     * Without arguments FirmwareDownTask falls back to nskfw.bin in external storage.
     */
    public TGReturnCode fwDown() {
        if(logEnabled)
        {
            Log.d(logTag, "fwDown called");
        }

        if(isBond())
            if(!rejectIfBusy("fwDown"))
            {
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);
                FirmwareDownTask firmwareTask = new FirmwareDownTask(null, null);
                bleManager.submitTask(firmwareTask);
                return TGReturnCode.SUCCESS;
            }
            else
                return TGReturnCode.BUSY;   // task not ready
        else
        {
            Log.e(logTag, "fwDown: device is not bond yet");
            return TGReturnCode.ERROR_DEVICE_NOT_BOND;
        }
    }

    /**
     * BATTERY and PROFILE count as free, so background battery polls and the clock and record-time
     * tasks never block user requests; any other status rejects the call.
     */
    private boolean rejectIfBusy(String caller) {
        TGBusyStatus status;
        if ((status = bleManager.getBusyStatus()) != TGBusyStatus.BUSY_STATUS_FREE && status != TGBusyStatus.BUSY_STATUS_BATTERY && status != TGBusyStatus.BUSY_STATUS_PROFILE) {
            Log.e(logTag, caller + "(): called failed, current work is: " + bleManager.getBusyStatus());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as rejectIfBusy, without logging.
     */
    public boolean isTaskExecutorFree() {
        TGBusyStatus status;
        return (status = bleManager.getBusyStatus()) == TGBusyStatus.BUSY_STATUS_FREE || status == TGBusyStatus.BUSY_STATUS_BATTERY || status == TGBusyStatus.BUSY_STATUS_PROFILE;
    }

    public TGReturnCode setECGRecordTime(int minutes) {
        if (logEnabled) {
            Log.d(logTag, "setECGRecordTime called");
        }

        if (!isBond()) {
            if (logEnabled) {
                Log.d(logTag, "setECGRecordTime not bond");
            }

            return TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (rejectIfBusy("setECGRecordTime")) {
            if (logEnabled) {
                Log.d(logTag, "setECGRecordTime is busy now");
            }

            return TGReturnCode.BUSY;
        } else {
            // Unlike the other requests no busy status is set here; the task sets PROFILE itself,
            // which rejectIfBusy still accepts.
            EcgRecordTimeTask recordTimeTask = new EcgRecordTimeTask(minutes, true);
            bleManager.submitTask(recordTimeTask);
            return TGReturnCode.SUCCESS;
        }
    }

    public TGReturnCode eraseData() {
        if (logEnabled) {
            Log.d(logTag, "eraseData called");
        }

        if (!isBond()) {
            Log.e(logTag, "eraseData:   device is not bond yet ");
            return TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (rejectIfBusy("eraseData")) {
            return TGReturnCode.BUSY;
        } else {
            // Marked ERASE before submitting; EraseTask leaves it set for PelicanEraseEndTask.
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
            EraseTask eraseTask = new EraseTask();
            bleManager.submitTask(eraseTask);
            return TGReturnCode.SUCCESS;
        }
    }

    public TGReturnCode startRealTimeECG() {
        if (logEnabled) {
            Log.d(logTag, "startRealTimeECG called");
        }

        if (!isBond()) {
            Log.e(logTag, "startRealTimeECG:   device is not bond yet ");
            return TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (rejectIfBusy("startRealTimeECG")) {
            return TGReturnCode.BUSY;
        } else {
            // Marked REALTIME before submitting; onDisconnected, close and stopRealTimeECG test
            // for this status.
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_REALTIME);
            RealtimeEcgTask realtimeTask = new RealtimeEcgTask();
            bleManager.submitTask(realtimeTask);
            return TGReturnCode.SUCCESS;
        }
    }

    public void stopRealTimeECG() {
        if (logEnabled) {
            Log.d(logTag, "stopRealTimeECG called");
        }

        if (!isBond()) {
            Log.e(logTag, "stopRealTimeECG:   device is not bond yet ");
        } else {
            // Clears realtimeActive so RealtimeEcgTask's loops stop and it reports a normal end,
            // cancels the manager's connect future with interruption, and frees the busy status at
            // once.
            if (bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_REALTIME) {
                realtimeActive = false;
                bleManager.getConnectFuture().cancel(true);
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            } else if (logEnabled) {
                Log.d(logTag, "stopRealTimeECG: real time ecg is not started yet");
            }

        }
    }

    /**
     * Prepares shared state for a new sync: empties the queue, opens the sync window, expects the
     * opening header and then an ECGF record, zeroes the counts, and seeds the timestamp filter
     * from bondStore when filtering is on, or 0 to let every recording through.
     */
    private void resetSyncState() {
        ecgDataQueue.clear();
        syncAwaitingData = true;
        awaitingHeader = true;
        expectedEcgCount = 0;
        sectionIndex = 0;
        syncRecordCount = 0;
        headerReceived = false;
        syncStarted = false;
        expectedCount = 0;
        receivedCount = 0;
        expectHistoryHeader = true;
        historyFilesOpen = false;
        if (filterEnabled) {
            lastHistoryTimestamp = bondStore.timestamp;
        } else {
            lastHistoryTimestamp = 0;
        }

    }

    // Blank records are not counted; always zero
    private int blankRecordCount() {
        return 0;
    }

    /**
     * Standard CRC-32 from java.util.zip over every byte of the file at the given path, returned
     * as an unsigned 32-bit value in a long; a missing file throws.
     */
    private static long fileCrc(String bondToken) throws IOException {

        InputStream inputStream = new BufferedInputStream(new FileInputStream(bondToken));
        CRC32 crc32 = new CRC32();
        int nextByte;

        while ((nextByte = inputStream.read()) != -1) {
            crc32.update(nextByte);
        }

        inputStream.close();
        return crc32.getValue();
    }

    /**
     * Construct the timezone encoding from the current time zone
     *
     * @return the encoded timezone (bbbbbbss) - high 6 bits whole hour offset, bottom two 15 minute increments
     */
    private static byte currentTimezoneCode() {
        // Get current time zone offset from GMT (in seconds)
        int curZone = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;

        // Separate hours and minutes (into 15min index)
        int hours = curZone / 3600;
        // E.g. UTC+5:30 is 19800 s, hours 5 and 30 minutes, index 2, byte (5 << 2) | 2 = 22; for a
        // negative offset the remainder is negative, so UTC-3:30 gives hours -3 and -30 minutes,
        // index 0, and byte 0xF4.
        int marginMinutes = curZone % 3600 / 60;

        // Saturate hours
        if (hours < -16) {
            // Keeps hours within the six high bits of the byte.
            hours = -16;
        } else if (hours > 16) {
            hours = 16;
        }

        // Transform marginMinutes into marginMinuteIndex
        int marginMinuteIndex;
        // Rounds the minutes to the nearest quarter hour: 8-22 gives 1, 23-37 gives 2, 38-52 gives
        // 3, anything else 0, so 53-59 rounds down to 0 without carrying into the hour.
        if (marginMinutes > 7 && marginMinutes <= 22) {
            marginMinuteIndex = 1;
        } else if (marginMinutes > 22 && marginMinutes <= 37) {
            marginMinuteIndex = 2;
        } else if (marginMinutes > 37 && marginMinutes <= 52) {
            marginMinuteIndex = 3;
        } else {
            marginMinuteIndex = 0;
        }
        // Pack the index byte
        return (byte) (hours << 2 & 0xFC | marginMinuteIndex);
    }

    private static String formatUtcOffset(int zoneCode) {
        // Reverses currentTimezoneCode: bits 2-6 give the hour, bits 0-1 the quarter hour, and a
        // set sign bit selects a negative hour by extending the five bits; 22 gives +0530, and
        // 0xF4 (-12 as an int) gives 29, extended to -3, printed as -0300.
        byte hours = (byte) ((zoneCode & 0x7C) >> 2);
        int minutes = (zoneCode & 3) * 15;
        if ((zoneCode & ~0x7F) == -128)
            return String.format("%03d%02d", Integer.valueOf(0xFFFFFFE0 | hours), Integer.valueOf(minutes));
        else
            return String.format("+%02d%02d", Integer.valueOf(hours), Integer.valueOf(minutes));
    }

}
