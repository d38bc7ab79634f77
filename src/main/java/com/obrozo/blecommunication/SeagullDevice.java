/*
 * Controls one BLE wristband over GATT: it finds the band's characteristics, turns profile, goal,
 * alarm and vibration settings into byte packets, and turns notifications and reads into Handler
 * messages, TGBleHandler callbacks and EventBus events. Public commands check isBond and the
 * manager's busy status, set a new status and submit a Callable task to TGBleManager; the task
 * writes or reads characteristics, waits with waitForAck and in most paths frees the status when
 * done. Every GATT callback enters analyzeCharacteristic, which stores device information and read
 * answers, publishes count and real-time ECG packets, and queues flash packets that a
 * PacketProcessor thread feeds to the static record parsers during SyncDataTask. A worker thread
 * started by the constructor polls every two seconds and, while bonded, pushes a changed profile
 * and goals and reads the battery. Profile values sit in static fields mirrored into
 * DeviceSettings preferences, so all instances share them.
 */
package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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
import java.security.SecureRandom;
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
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

/**
 * Implements the Device hooks for one band (findCharacteristics, the read and change callbacks,
 * onConnected, onDisconnected, close) plus the public commands an app calls. Results go to the
 * Android Handler as what/arg1/arg2/obj messages, to TGBleHandler.onDataReceived for streamed
 * records when one is set, and to EventBus for bond and exception events. Most tasks set the busy
 * status back to BUSY_STATUS_FREE before returning; EraseTask leaves that to the erase
 * acknowledgement in analyzeCharacteristic or to SeagullEraseTimeout.
 */
public class SeagullDevice extends Device {

    final static String TAG = SeagullDevice.class.getSimpleName();
    /**
     * Gates most Log.i and Log.d output and is changed through setLogEnabled. Warnings, errors and
     * a few info lines are logged whatever its value.
     */
    boolean debugEnabled = false;
    private static boolean ecgFileLogging = false;
    /**
     * Performs the GATT reads, writes and notification switches, owns the busy status, the
     * connection state and the task queue, and answers waitForAck. Set once in the constructor.
     */
    TGBleManager bleManager = null;
    /**
     * Taken from the manager in onConnected and set to null in close; setNotification writes the
     * notification descriptor through this handle rather than through the manager.
     */
    private BluetoothGatt gatt = null;
    /**
     * Also taken in onConnected and cleared in close; getConnectionID returns its address, and
     * BondTask stores that address in settings.deviceName.
     */
    private BluetoothDevice bluetoothDevice = null;
    /**
     * Taken from the manager as the last step of the constructor; bond progress goes out as
     * BondEvent codes 0 to 4 and warnings as ExceptionEvent.
     */
    private EventBus eventBus = null;
    /**
     * Created only when the manager has a Context. Each value is a public field paired with a
     * SharedPreferences key such as NS000-027; code here writes the field, puts the key through
     * settings.editor and commits, while some changes go through DeviceSettings setters instead.
     */
    private DeviceSettings settings;
    /**
     * Runs the erase timeout. The erase acknowledgement in analyzeCharacteristic cancels it and
     * sets the field to null, and EraseTask builds a new Timer when it finds null, since a
     * cancelled Timer accepts no more tasks.
     */
    Timer timer;
    /**
     * Receives Message objects whose what is one of the MSG_ constants below, with arg1 naming the
     * field and arg2 or obj carrying the value. Sends are guarded by null checks, so a null
     * handler drops them.
     */
    Handler handler = null;
    /**
     * When set, real-time ECG and history records go to its onDataReceived instead of to handler;
     * bond, sync, firmware and profile messages still use handler.
     */
    private TGBleHandler bleHandler = null;
    /**
     * Raised by onConnected. BatteryReadTask clears it after the first successful battery read and
     * then sets the connection state to 13.
     */
    private boolean bondRequested = false;
    /**
     * Last exception reported through MSG_EXCEPTION_TYPE and ExceptionEvent; the constructor
     * starts it at TGBleUnexpectedEvent.
     */
    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;
    // standard GATT device information and battery level characteristics
    private UUID modelNumberUuid = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private UUID softwareRevisionUuid = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    private UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    private UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    /**
     * Vendor characteristics share one base UUID and differ only in the first group.
     * findCharacteristics compares each discovered UUID with these fields, and setNotification and
     * analyzeCharacteristic use them to pick their behaviour.
     */
    private UUID seagullCommandUuid = UUID.fromString("039AFFA0-2C94-11E3-9E06-0002A5D5C51B");
    private UUID firmwareDownloadUuid = UUID.fromString("039AFFA1-2C94-11E3-9E06-0002A5D5C51B");
    private UUID configUuid = UUID.fromString("039AFFD1-2C94-11E3-9E06-0002A5D5C51B");
    /**
     * Only characteristicUuidA has no initializer; it stays null, and no lookup uses it.
     */
    private UUID characteristicUuidA;
    private UUID goalUuid = UUID.fromString("039AFFD3-2C94-11E3-9E06-0002A5D5C51B");
    private UUID securityTokenUuid = UUID.fromString("039AFFD4-2C94-11E3-9E06-0002A5D5C51B");
    private UUID streamDataUuid = UUID.fromString("039AFFF4-2C94-11E3-9E06-0002A5D5C51B");
    private UUID fatBurnUuid = UUID.fromString("039AFFF5-2C94-11E3-9E06-0002A5D5C51B");
    private UUID extraNotifyUuid = UUID.fromString("039AFFF6-2C94-11E3-9E06-0002A5D5C51B");
    private UUID realtimeCountUuid = UUID.fromString("039AFFF7-2C94-11E3-9E06-0002A5D5C51B");
    private UUID syncHeaderUuid = UUID.fromString("039AFFF8-2C94-11E3-9E06-0002A5D5C51B");
    private UUID auxUuid = UUID.fromString("039AFFF9-2C94-11E3-9E06-0002A5D5C51B");
    private UUID flashUuid = UUID.fromString("039AFFFA-2C94-11E3-9E06-0002A5D5C51B");
    private UUID vibrationUuid = UUID.fromString("039AFFA3-2C94-11E3-9E06-0002A5D5C51B");
    /**
     * Each handle stays null until findCharacteristics meets its UUID. sendPacket and the bond,
     * profile, goal, vibration and firmware tasks test their handle for null before use and fall
     * back to a log line or an error result.
     */
    private BluetoothGattCharacteristic batteryLevelCharacteristic;
    private BluetoothGattCharacteristic modelNumberCharacteristic;
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    private BluetoothGattCharacteristic manufacturerNameCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;
    BluetoothGattCharacteristic countCharacteristic;
    private BluetoothGattCharacteristic syncHeaderCharacteristic;
    private BluetoothGattCharacteristic streamDataCharacteristic;
    private BluetoothGattCharacteristic firmwareDownloadCharacteristic;
    private BluetoothGattCharacteristic tokenCharacteristic;
    private BluetoothGattCharacteristic profileCharacteristic;
    private BluetoothGattCharacteristic goalCharacteristic;
    private BluetoothGattCharacteristic flashDataCharacteristic;
    private BluetoothGattCharacteristic vibrationCharacteristic;

    /**
     * Device information and profile values are static, so every SeagullDevice in the process
     * shares them. The constructor resets the device strings to empty, and analyzeCharacteristic
     * refills them when the device information reads answer.
     */
    private static String fwVersion;
    private static String advName;
    private static String productId;
    private static String hwVersion;
    private static String hwManufacturer;
    private static String swVersion;
    private static String mfgId;
    /**
     * Derived from the serial number in analyzeCharacteristic: the last 12 characters, the whole
     * serial when it is shorter, mfgId for the all-F serial, or a fixed text when the serial is
     * empty.
     */
    private static String authKey;
    private static String hwSerialNumber;
    private static String hwModel;
    /**
     * Static copy of the first byte of the battery level characteristic, 0 to 255. getBatteryLevel
     * and BatteryReadTask report it, and FirmwareDownTask refuses to start below 25.
     */
    private static int batteryLevel;
    /**
     * Counts worker passes made while bonded and free. onConnected sets it to 60, so the next
     * worker pass skips its two-second sleep and sends commandBytes[4]; the counter then restarts
     * at 0.
     */
    private static int tickCounter;

    /**
     * Seconds value from the latest sleep reset record; phase change records add their 24-bit
     * offset to it.
     */
    private int sleepBaseTime;
    private int sleepInitialPhase;
    private boolean firstPhaseChange;
    /**
     * Times in milliseconds of the newest sleep phase and fat burn records sent; records at or
     * before these are not reported again.
     */
    private long lastSleepPhaseTime;
    private long lastFatBurnTime;
    /**
     * Copy of the latest diagnostic data record; byte 6 is the event code reported as
     * MSG_HISTORY_DIAGEVENT_CODE.
     */
    private byte[] diagRecord = new byte[20];
    /**
     * Loaded from settings.totalSteps in resetSyncState and saved back with setTotalSteps after a
     * sync when it is nonzero.
     */
    private long alarmTime;
    private byte diagLookupBytes[] = new byte[]{0x01, 0x10, 0x11, 0x12, 0x13, 0x20, 0x21, 0x30, 0x31, 0x40, 0x41, 0x42, 0x50, 0x51, 0x52, 0x53, 0x54, 0x60, 0x61, 0x70, 0x71, (byte) 0x80, (byte) 0x90, (byte) 0xa0, (byte) 0xa1, (byte) 0xa2, (byte) 0xa3, (byte) 0xa4};
    /**
     * Static flag polled by the worker thread. Profile setters raise it; ProfileUpdateTask and
     * GoalWriteTask clear it before writing and raise it again when no acknowledgement arrives, so
     * a failed write is retried on a later pass.
     */
    private static boolean userConfigChanged;
    /**
     * Raised by the worker when the duration timer goes out as disabled; GoalWriteTask clears it
     * on an acknowledged write, which lets the worker send a second goal packet.
     */
    private boolean goalPending;

    /**
     * User profile and goals. Each setter checks its range, stores the value here, mirrors it into
     * a settings field and preference key, and raises userConfigChanged. ProfileUpdateTask and
     * GoalWriteTask read these statics when building their packets.
     */
    private static boolean female;
    private static int age;
    private static int birthDay;
    private static int birthMonth;
    private static int birthYear;
    private static int height;
    private static int weight;
    private static boolean bandOnRight;
    /**
     * Raised when the band side changes and cleared by ProfileUpdateTask; RealTimeEcgTask inverts
     * the ECG sign while it is set.
     */
    private static boolean bandChanged = false;
    private static int walkingStepLength;
    private static int runningStepLength;
    private static int goalDurationHour;
    private static int durationMinute;
    private static int goalDurationSecond;
    private static int goalSteps;
    private static int alarmHour;
    private static int alarmMinute;
    private static int alarmMask;
    private static boolean displayImperialUnits;
    private static boolean displayTime24Hour;

    /**
     * Baseline from the previous pedometry record: its time in seconds and its raw 16-bit
     * counters. parsePedometryRecord turns each new record into differences from these, and
     * resetSyncState loads them from settings when the sync filter is on.
     */
    private long lastPedometryTime;
    private int lastSteps;
    private int lastTotalCalories;
    private int lastDistance;
    private int lastEnergy;
    private int lastActiveCalories;
    /**
     * True while the ECG history parser waits for a header record; resetSyncState raises it, and a
     * completed or overrun recording raises it again.
     */
    private boolean ecgHeaderPending;

    /**
     * ECG history state: ecgRecordTime is the header time in seconds, ecgExpectedLength the
     * announced sample size in bytes, and ecgReceivedLength the bytes counted so far for this
     * recording.
     */
    private long ecgRecordTime;
    private long lastEcgRecordTime;
    private long ecgExpectedLength;
    private int ecgHeartRate;
    private int ecgReceivedLength;
    /**
     * Set to 256 in the constructor and printed after SR in the ECG header lines.
     */
    private int sampleRate;
    /**
     * Whether samples of the current ECG history recording are forwarded; false when its time is
     * not newer than lastEcgRecordTime. RealTimeEcgTask also raises it at start and clears it at
     * the end.
     */
    private boolean ecgActive;
    /**
     * Set by CurrentCountTask(true) when it is constructed and cleared by stopRealTimeSport. While
     * set, count packets leave notifications on and report a mode built from countHigh and
     * countLow.
     */
    private boolean sportRunning;
    /**
     * Loop guard for RealTimeEcgTask; stopRealTimeECG clears it to end streaming, and its value
     * after the loops decides the ECG result.
     */
    private boolean ecgRunning;
    /**
     * Incremented by handleEcgPacket for each streamed packet; RealTimeEcgTask resets it before
     * the start command and watches it grow.
     */
    int ecgPacketCount;
    /**
     * Set when the second count package arrives; CurrentCountTask clears it before sending the
     * request and then polls it.
     */
    private boolean countReceived;
    /**
     * Set by handleEcgPacket once it has sent the header messages of a real-time recording;
     * RealTimeEcgTask clears it so the next recording sends a header again.
     */
    private boolean ecgHeaderSent;
    private boolean ecgRecordPending;
    private FileOutputStream ecgFileStream;
    private FileOutputStream ecgLogFileStream;
    /**
     * Gates the resend of the start command in both RealTimeEcgTask waits.
     */
    private boolean ecgDataExpected = true;
    /**
     * Command codes used by index: 0 starts ECG streaming, 1 stops it, 2 follows the flash header
     * in a sync, 3 requests the erase, 4 is sent each time the worker counter reaches 60, 5
     * carries the sync session id, 6 requests the current count and 9 aborts a sync. Each value
     * has its own case in sendPacket.
     */
    private byte commandBytes[] = new byte[]{(byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08, (byte) 0x09, (byte) 0xff, (byte) 0x0a};
    /**
     * Outcome of the latest waitForAck after a write (ackReceived) or a read (readBackOk); tasks
     * copy the manager's answer here and branch on it.
     */
    private boolean ackReceived;
    private boolean readBackOk;

    /**
     * The value 6 is also used by MSG_SYNC_SLEEP_AVAIL and MSG_HISTORY_PED_MODE, so the
     * surrounding message decides which one is meant.
     */
    public static final int MSG_EXCEPTION_TYPE = 0x06; // 6

    /**
     * What code of bond messages. arg1 is one of the five codes below: the code, serial and name
     * codes carry a String in obj, BLE_DID_BOND carries a TGbondResult and BLE_BOND_TOKEN the
     * accepted token.
     */
    public static final int POTENTIAL_BOND = 0x6F;

    public static final int POTENTIAL_BOND_CODE = 0x0;
    public static final int POTENTIAL_BOND_SN = 0x01;
    public static final int POTENTIAL_BOND_NAME = 0x02;
    public static final int BLE_DID_BOND = 0x03;
    public static final int BLE_BOND_TOKEN = 0x04;

    /**
     * obj carries the TGsendResult of the latest ProfileUpdateTask.
     */
    public static final int MSG_USER_PROFILE = 0x70;

    /**
     * obj carries the TGsendResult of a GoalWriteTask; an acknowledged first write of a pending
     * goal keeps TGSendUnexpectedEvent.
     */
    public static final int MSG_USER_GOAL = 0x71;

    /**
     * Sync report. arg1 is one of the MSG_SYNC_ codes below: the AVAIL and RECV codes carry a byte
     * count in arg2, and MSG_SYNC_RESULT carries a TGsyncResult in obj.
     */
    public static final int MSG_TRANSFER_REPORT = 0x72;
    public static final int MSG_SYNC_PED_AVAIL = 0x0;
    public static final int MSG_SYNC_PED_RECV = 0x01;
    public static final int MSG_SYNC_ECG_AVAIL = 0x02;
    public static final int MSG_SYNC_ECG_RECV = 0x03;
    public static final int MSG_SYNC_DIAG_AVAIL = 0x04;
    public static final int MSG_SYNC_DIAG_RECV = 0x05;
    public static final int MSG_SYNC_SLEEP_AVAIL = 0x06;
    public static final int MSG_SYNC_SLEEP_RECV = 0x07;
    public static final int MSG_SYNC_RESULT = 0x08;

    /**
     * arg1 is a whole percent, 0 to 100.
     */
    public static final int MSG_TRANSFER_PERCENT = 0x73;

    /**
     * arg1 is 1 when a sync starts and 0 when it ends.
     */
    public static final int MSG_TRANSFER_IN_PROGRESS = 0x74;


    /**
     * History pedometry. arg1 names the field; the time code carries a text time in obj, the
     * others carry their value in arg2, with counters sent as differences from the previous
     * record.
     */
    public static final int MSG_HISTORY_PED = 0x75;
    public static final int MSG_HISTORY_PED_TS = 0x00;
    public static final int MSG_HISTORY_PED_STEPS = 0x01;
    public static final int MSG_HISTORY_PED_CALORIES = 0x02;
    public static final int MSG_HISTORY_PED_DISTANCE = 0x03;
    public static final int MSG_HISTORY_PED_STEPBPM = 0x04;
    public static final int MSG_HISTORY_PED_ENERGY = 0x05;
    public static final int MSG_HISTORY_PED_MODE = 0x06;
    public static final int MSG_HISTORY_PED_SLEEPPHASE = 0x07;
    public static final int MSG_HISTORY_PED_ACTCALORIES = 0x08;
    public static final int MSG_HISTORY_PED_SEDENTARY = 0x09;
    public static final int MSG_HISTORY_PED_WALKING = 0x0A;
    public static final int MSG_HISTORY_PED_RUNNING = 0x0B;

    /**
     * History ECG, with the same field codes as MSG_REALTIME_ECG.
     */
    public static final int MSG_HISTORY_ECG = 0x76;
    public static final int MSG_HISTORY_ECG_TS = 0x00;
    public static final int MSG_HISTORY_ECG_SAMPLERATE = 0x01;
    public static final int MSG_HISTORY_ECG_COMMENT = 0x02;
    public static final int MSG_HISTORY_ECG_SAMPLE = 0x03;
    public static final int MSG_HISTORY_ECG_STOP = 0x04;
    public static final int MSG_HISTORY_ECG_FINALHR = 0x05;

    /**
     * History sleep phases: a time text, the phase, and the initial phase of the latest reset
     * record.
     */
    public static final int MSG_HISTORY_SLEEP = 0x77;
    public static final int MSG_HISTORY_SLEEP_TS = 0x00;
    public static final int MSG_HISTORY_SLEEP_SLEEPPHASE = 0x01;
    public static final int MSG_HISTORY_SLEEP_INITCODE = 0x02;

    /**
     * Fat burn records come from the sleep section of a sync, in records whose second byte is 204.
     */
    public static final int MSG_HISTORY_FATBURN = 0x78;
    public static final int MSG_HISTORY_FATBURN_TS = 0x00;
    public static final int MSG_HISTORY_FATBURN_HR = 0x01;
    public static final int MSG_HISTORY_FATBURN_VALUE = 0x02;
    public static final int MSG_HISTORY_FATBURN_TRAININGZONE = 0x03;

    /**
     * Diagnostic events: a time text and the event code byte.
     */
    public static final int MSG_HISTORY_DIAGEVENT = 0x79;
    public static final int MSG_HISTORY_DIAGEVENT_TS = 0x00;
    public static final int MSG_HISTORY_DIAGEVENT_CODE = 0x01;

    /**
     * Real-time ECG: header messages on the first packet, one SAMPLE message per 16-bit sample,
     * then FINALHR and STOP when streaming ends, STOP carrying a TGecgResult.
     */
    public static final int MSG_REALTIME_ECG = 0x7A;
    public static final int MSG_REALTIME_ECG_TS = 0x00;
    public static final int MSG_REALTIME_ECG_SAMPLERATE = 0x01;
    public static final int MSG_REALTIME_ECG_COMMENT = 0x02;
    public static final int MSG_REALTIME_ECG_SAMPLE = 0x03;
    public static final int MSG_REALTIME_ECG_STOP = 0x04;
    public static final int MSG_REALTIME_ECG_FINALHR = 0x05;

    /**
     * Current count. The count value is sent under MSG_REALTIME_COUNT_ENERGY, and the active
     * calories come from the first of the two packages.
     */
    public static final int MSG_REALTIME_COUNT = 0x7B;
    public static final int MSG_REALTIME_COUNT_TS = 0x00;
    public static final int MSG_REALTIME_COUNT_STEPS = 0x01;
    public static final int MSG_REALTIME_COUNT_CALORIES = 0x02;
    public static final int MSG_REALTIME_COUNT_DISTANCE = 0x03;
    public static final int MSG_REALTIME_COUNT_ENERGY = 0x04;
    public static final int MSG_REALTIME_COUNT_MODE = 0x05;
    public static final int MSG_REALTIME_COUNT_HR = 0x06;
    public static final int MSG_REALTIME_COUNT_ACTCALORIES = 0x07;

    /**
     * Firmware download: IN_PROGRESS with arg1 1 or 0, PERCENT with arg1 the percent, REPORT with
     * arg1 one of the four REPORT codes and obj the size, CRC, bytes written or TGdownResult.
     */
    public static final int MSG_FW_TRANSFER_IN_PROGRESS = 0x7C;
    public static final int MSG_FW_TRANSFER_PERCENT = 0x7D;
    public static final int MSG_FW_TRANSFER_REPORT = 0x7E;

    public static final int MSG_FW_TRANSFER_REPORT_RESULT = 0x00;
    public static final int MSG_FW_TRANSFER_REPORT_SIZE = 0x01;
    public static final int MSG_FW_TRANSFER_REPORT_CHECKSUM = 0x02;
    public static final int MSG_FW_TRANSFER_REPORT_TRANSFER = 0x03;
    /**
     * obj carries a TGeraseResult; analyzeCharacteristic sends it when the erase acknowledgement
     * arrives.
     */
    public static final int MSG_DATA_ERASED = 0x80;
    /**
     * arg1 carries batteryLevel after a successful battery read.
     */
    public static final int MSG_BATTERY_LEVEL = 0x6B;

    /**
     * obj carries the TGsendResult of writeVibrationSettings.
     */
    public static final int MSG_SET_VIB_LSQS = 0x82;

    /**
     * 0 when the last token read had byte 19 equal to zero, 1 when it had any other value, 2
     * before a read and after close. tryBond and adoptBond read the status while it is 2 and give
     * up if it stays 2.
     */
    private int bondMode = 2;
    /**
     * Replaced by the value array each time the token characteristic is read; readBondStatus and
     * BondTask look at byte 19.
     */
    private byte responseBuffer[] = new byte[20];
    /**
     * Chooses the baseline in resetSyncState: saved values from settings when true, zeros when
     * false. A change during a sync applies from the next one.
     */
    private boolean syncFilterEnabled;
    /**
     * Byte counts for one sync: expected sizes from the flash header and received sizes from the
     * record parsers, 20 per counted record. resetSyncState clears them all.
     */
    private int expectedTotalSize;
    private int expectedPedometrySize;
    private int receivedPedometrySize;
    private int expectedEcgSize;
    private int receivedDiagSize;
    private int expectedSleepSize;
    private int receivedSleepSize;
    /**
     * Blank records seen since the last padding record or the start of the sync; SyncDataTask
     * gives up at 100.
     */
    private int blankRecordCount;
    private int receivedEcgSize;
    private int expectedDiagSize;
    /**
     * This and flashPending are volatile, so their writes are guaranteed visible to other threads
     * without locking; the other flags have no such guarantee.
     */
    private volatile boolean syncActive;
    private volatile boolean flashPending;
    /**
     * Raised by resetSyncState and cleared when the first header of a sync is accepted, so the
     * next accepted header is taken as the ending one.
     */
    private boolean awaitingHeader;
    /**
     * Raw list, so the compiler does not check element types and every read needs a cast.
     * 43236 is only the initial capacity. The list starts empty but allocates that many slots up
     * front. It is synchronized because the GATT callback adds while the packet processor reads.
     */
    List flashPackets = Collections.synchronizedList(new ArrayList(43236));
    /**
     * Index of the data section PacketProcessor is parsing; a packet of twenty 0xFF bytes moves it
     * on.
     */
    private int syncSection = 0;
    /**
     * Raised by a sleep record whose phase is above 4. It stops later sleep phase and diagnostic
     * messages and turns a normal ending into TGsyncResultErrorFlashCorrupt.
     */
    private boolean dataCorrupt;
    /**
     * Session id from byte 19 of the latest flash header.
     */
    private int sessionNumber;
    /**
     * Set when the first header of a sync is accepted; SyncDataTask waits for it.
     */
    private boolean headerReceived;
    /**
     * Values from the first count package, kept until the second one arrives.
     */
    private int countActiveCalories;
    private int countHigh;
    private int countLow;
    /**
     * Polls the band in the background. Each pass sleeps two seconds, skips the work while not
     * bonded and acts only when the manager is free: it sends commandBytes[4] at count 60, pushes
     * the profile and goals when userConfigChanged is set, and reads the battery every tenth
     * counted pass.
     */
    private Thread workerThread = new Thread() {
	@Override
	public void run() {
		for (;;) {
			// tickCounter is 60 only right after onConnected, so the first pass after a connection
			// runs without the sleep.
			if (tickCounter != 60) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (!isBond()) {
				continue;
			}

			// Work starts only when no task holds the manager; a pass that finds it busy neither
			// sends nor counts.
			if (bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_FREE) {

				// With about two seconds per counted pass, the counter reaches 60 roughly every
				// two minutes.
				if (tickCounter == 60) {
					sendSimpleCommand(commandBytes[4]);
					tickCounter = 0;
				}

				if (userConfigChanged) {

					// BUSY_STATUS_PROFILE still counts as free in rejectIfBusy and
					// isTaskExecutorFree, so app commands are not refused during this update.
					bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_PROFILE);

					// A second goal write is planned when the duration timer has not been written
					// yet (alarmEnabled false) and the stored hour, minute or second is outside
					// its range; GoalWriteTask then sends 0xFE bytes for the timer.
					if (!settings.alarmEnabled &&
							(goalDurationHour < 0 || goalDurationHour > 23 ||
							durationMinute < 0 || durationMinute > 59 ||
							goalDurationSecond < 0 || goalDurationSecond > 59)) {
						goalPending = true;
					}

					// Short pauses space the two submissions; an interrupt is only printed.
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (debugEnabled) {
						Log.i(TAG, "Requare for user profile update.");
					}

					// Profile type 0 carries the current time; the task writes to the config
					// characteristic and reports MSG_USER_PROFILE.
					ProfileUpdateTask profileTask = new ProfileUpdateTask(profileCharacteristic, 0);
					bleManager.submitTask(profileTask);

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (debugEnabled) {
						Log.i(TAG, "Requare for user goal setup.");
					}

					GoalWriteTask goalTask = new GoalWriteTask(goalCharacteristic);
					bleManager.submitTask(goalTask);

					// Waits in 50 ms steps until GoalWriteTask clears goalPending after an
					// acknowledged write.
					if (goalPending) {
						while (goalPending) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						// settings.flags holds the alarm repeat mask; with bit 0 clear the app is
						// warned that a non-repeating alarm may be stale.
						if ((settings.flags & 0x01) != 0x01) {
							if (handler != null) {
								handler.obtainMessage(MSG_EXCEPTION_TYPE,
										SeagullEnumInfo.TGBleExceptionEvent.TGBleNonRepeatingAlarmMayBeStaleCheckAlarmConfiguration).sendToTarget();
							}

							eventBus.post(new ExceptionEvent(SeagullEnumInfo.TGBleExceptionEvent.TGBleNonRepeatingAlarmMayBeStaleCheckAlarmConfiguration));
						}

						// Clearing notificationsEnabled makes the next goal write send the real
						// alarm bytes again, while alarmEnabled, set by the first write, makes it
						// send 0xFF for the timer.
						settings.setNotificationsEnabled(false);

						goalTask = new GoalWriteTask(goalCharacteristic);
						bleManager.submitTask(goalTask);
					}

					// Frees the manager after submitting; the profile and goal tasks do not change
					// the busy status themselves.
					bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
				}

				// Counts 0, 10, 20 and so on read the battery, about every 20 seconds; after the
				// count-60 command resets the counter to 0, the same pass reads the battery as
				// well.
				if (tickCounter % 10 == 0) {

					bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);

					BatteryReadTask batteryTask = new BatteryReadTask();
					bleManager.submitTask(batteryTask);

				}

				// Counted only on passes that found the manager free while bonded.
				tickCounter = tickCounter + 1;
			}
		}
	}
};
    private SeagullEnumInfo.TGdownResult downloadResult;
    /**
     * When false, FirmwareDownTask skips checkVersion and rejects no image on version grounds; the
     * 8-byte signature check still applies.
     */
    private boolean fwFilterEnabled = true;

    /**
     * Image check state shared by checkVersion and FirmwareDownTask: firmwareOk and hardwareOk say
     * which matcher succeeded, the MatchState values hold each matcher's state, fieldIndex and
     * hwFieldIndex the version field being read, and the FieldValue values the digits accumulated
     * so far. FirmwareDownTask zeroes them before each download.
     */
    private static boolean hardwareOk;
    private static boolean firmwareOk;

    static int fwMatchState = 0;
    static int hwMatchState = 0;
    static int fieldIndex = 0;
    static int hwFieldIndex = 0;
    static int fwFieldValue = 0;
    static int hwFieldValue = 0;

    /**
     * Outcome of the latest real-time or history ECG recording, sent with MSG_REALTIME_ECG_STOP or
     * MSG_HISTORY_ECG_STOP.
     */
    SeagullEnumInfo.TGecgResult ecgResult;
    /**
     * Seconds RealTimeEcgTask waits for the first data; setECGTimeout accepts 3 to 30.
     */
    private int ecgTimeout = 6;
    /**
     * 1 or -1; handleEcgPacket multiplies each real-time sample by it.
     */
    private int ecgLeftRight = 1;
    private SeagullEnumInfo.TGsyncResult syncResult;

	/**
	 * Resets the static device strings, loads every saved setting or seeds it with a default,
	 * replays the saved profile through the public setters, then starts the worker thread and
	 * takes the handler and event bus. Everything that touches settings is skipped when the
	 * manager has no Context.
	 */
	SeagullDevice(TGBleManager deviceManager, Handler mHandler) {
		
		// parsed but not stored
		UUID.fromString("039AFFD2-2C94-11E3-9E06-0002A5D5C51B");

		// The static device strings are reset for each new instance, which also clears what
		// earlier instances see.
		bleManager = deviceManager;  				        
		syncFilterEnabled = true;	
		advName     = "";	
		productId = "Seagull";
		hwVersion   = "";
        fwVersion   = "";	
        swVersion   = "";	
        hwSerialNumber 	= "";	
		hwModel 	= "";
		hwManufacturer	 = "";	
		batteryLevel = 0;
		
		if (SeagullDevice.this.bleManager.getContext() != null) {
			SeagullDevice.this.settings  = new DeviceSettings(bleManager.getContext());
			// Defaults for keys missing from preferences. Several fields hold values fixed by the
			// setters that use them: dataReady the female flag, screenBrightness the height (168),
			// unitSystem the weight in tenths of a kilogram (600), timeZoneOffset and userWeight
			// the step lengths, userHeight the birth year (1987), userAge the birth month,
			// userGender the birth day, stepLength the step goal, sleepSensitivity, batteryLevel
			// and firmwareBuild the duration timer (-2 disables it), hardwareBuild and syncCount
			// the alarm time, and flags the alarm mask.
			SeagullDevice.this.settings.deviceName = null;  
			SeagullDevice.this.settings.firmwareVersion = null;
			SeagullDevice.this.settings.pairingDone = false;
			SeagullDevice.this.settings.deviceAddress = null;
			SeagullDevice.this.settings.lastConnectTime = 0;
			SeagullDevice.this.settings.lastDisconnectTime = 0;
			SeagullDevice.this.settings.goalSteps = 0;
			SeagullDevice.this.settings.goalSleep = 0;
			SeagullDevice.this.settings.alarmHour = 0;
			SeagullDevice.this.settings.alarmMinute = 0;
			SeagullDevice.this.settings.vibrationLevel = 0;
			SeagullDevice.this.settings.alarmCount = 0;
			SeagullDevice.this.settings.sleepStartTime = 0;
			SeagullDevice.this.settings.totalSteps = 0;
			SeagullDevice.this.settings.sleepEndTime = 0;
			SeagullDevice.this.settings.dataReady = false;
			SeagullDevice.this.settings.screenBrightness = 168;
			SeagullDevice.this.settings.unitSystem = 600;
			SeagullDevice.this.settings.autoSync = true;
			SeagullDevice.this.settings.timeZoneOffset = 0;				
			SeagullDevice.this.settings.userWeight = 0; 
			SeagullDevice.this.settings.userHeight = 1987;	
			SeagullDevice.this.settings.userAge = 1;						    		    
			SeagullDevice.this.settings.userGender = 1;					    
			SeagullDevice.this.settings.metricUnits = false;					    
			SeagullDevice.this.settings.clockMode24h = true;				 			    
			SeagullDevice.this.settings.stepLength = 0;				 
			SeagullDevice.this.settings.sleepSensitivity = -2;			       
			SeagullDevice.this.settings.batteryLevel = -2;			       
			SeagullDevice.this.settings.firmwareBuild = -2;				    
			SeagullDevice.this.settings.hardwareBuild = -2;				    
			SeagullDevice.this.settings.syncCount = -2;	
			SeagullDevice.this.settings.flags = 0;				
			SeagullDevice.this.settings.notificationsEnabled = false;
			SeagullDevice.this.settings.lastSyncTime = 0;
			SeagullDevice.this.settings.alarmEnabled = false;
			// 0xFE lies outside the hour and minute ranges writeVibrationSettings accepts, so
			// until the LSQS setters are used the band gets 254 for those bytes.
			SeagullDevice.this.settings.heartRateZone = 0xfe;				
			SeagullDevice.this.settings.calorieGoal = 0xfe;
			SeagullDevice.this.settings.distanceGoal = 0xfe;
			SeagullDevice.this.settings.activeMinutesGoal = 0xfe; 
			// 3000 and 2000 equal the fallback bytes writeVibrationSettings sends for out-of-range
			// intervals (0x0BB8 and 0x07D0).
			SeagullDevice.this.settings.reminderInterval = 3000;					
			SeagullDevice.this.settings.displayMode = 2000;		
			
			// Each block below loads the stored value when the key exists and otherwise stages the
			// default in the editor; the single commit after the last block saves every staged
			// default. A key here must match the key its setter writes, or saved values are not
			// found on the next start.
			if (SeagullDevice.this.settings.prefs.contains("NS000-040")) {
				// After a bond this key holds the band's Bluetooth address, which BondTask passes
				// to setDeviceName.
				SeagullDevice.this.settings.deviceName = SeagullDevice.this.settings.prefs.getString("NS000-040", "");
			} else {
				SeagullDevice.this.settings.editor.putString("NS000-040", SeagullDevice.this.settings.deviceName);
			} 

			// This key holds the token BondTask stored after an accepted bond; getBondToken
			// returns it.
			if (SeagullDevice.this.settings.prefs.contains("NS000-041")) {
				String firmwareVersion = SeagullDevice.this.settings.prefs.getString("NS000-041", "");
				if(firmwareVersion != ""){
					SeagullDevice.this.settings.firmwareVersion = firmwareVersion;
				}

			} else {
				SeagullDevice.this.settings.editor.putString("NS000-041", SeagullDevice.this.settings.firmwareVersion);

			} 	
			if (SeagullDevice.this.settings.prefs.contains("NS000-047")) {
				SeagullDevice.this.settings.pairingDone = SeagullDevice.this.settings.prefs.getBoolean("NS000-047", false);
	
			} else {
			      SeagullDevice.this.settings.editor.putBoolean("NS000-047", SeagullDevice.this.settings.pairingDone);
		
			}     
			if (SeagullDevice.this.settings.prefs.contains("NS000-042")) {
				// After a bond this key holds the band's serial number; takeBond and adoptBond
				// compare it with hwSerialNumber to see whether the same band is bonding again.
				SeagullDevice.this.settings.deviceAddress = SeagullDevice.this.settings.prefs.getString("NS000-042", "");
		
			} else {
				SeagullDevice.this.settings.editor.putString("NS000-042", SeagullDevice.this.settings.deviceAddress);
			
			} 
			if (SeagullDevice.this.settings.prefs.contains("NS000-043")) {
				// The keys from here to NS000-049, apart from NS000-054, hold the sync baselines
				// that resetSyncState reads and SyncDataTask saves: ECG and pedometry times, the
				// pedometry counters, the sleep phase and fat burn times, and alarmTime.
				SeagullDevice.this.settings.lastConnectTime = SeagullDevice.this.settings.prefs.getLong("NS000-043", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putLong("NS000-043", SeagullDevice.this.settings.lastConnectTime);
			
			} 
			if (SeagullDevice.this.settings.prefs.contains("NS000-044")) {
				SeagullDevice.this.settings.lastDisconnectTime = SeagullDevice.this.settings.prefs.getLong("NS000-044", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putLong("NS000-044", SeagullDevice.this.settings.lastDisconnectTime);
			
			}	
			if (SeagullDevice.this.settings.prefs.contains("NS000-050")) {
				SeagullDevice.this.settings.goalSteps = SeagullDevice.this.settings.prefs.getInt("NS000-050", 0);
		
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-050", SeagullDevice.this.settings.goalSteps);
			} 	
			if (SeagullDevice.this.settings.prefs.contains("NS000-051")) {
				SeagullDevice.this.settings.goalSleep = SeagullDevice.this.settings.prefs.getInt("NS000-051", 0);

			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-051", SeagullDevice.this.settings.goalSleep);
		
			} 	
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-052")) {
				SeagullDevice.this.settings.alarmHour = SeagullDevice.this.settings.prefs.getInt("NS000-052", 0);

			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-052", SeagullDevice.this.settings.alarmHour);
		
			} 	
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-053")) {
				SeagullDevice.this.settings.alarmMinute = SeagullDevice.this.settings.prefs.getInt("NS000-053", 0);

			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-053", SeagullDevice.this.settings.alarmMinute);
		
			}
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-054")) {
				// vibrationLevel is the sync session counter: SyncDataTask raises it before each
				// sync and sends it to the band, and a flash header must carry it, its complement
				// or 0.
				SeagullDevice.this.settings.vibrationLevel = SeagullDevice.this.settings.prefs.getInt("NS000-054", 0);

			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-054", SeagullDevice.this.settings.vibrationLevel);
		
			}     
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-055")) {
				SeagullDevice.this.settings.alarmCount = SeagullDevice.this.settings.prefs.getInt("NS000-055", 0);

			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-055", SeagullDevice.this.settings.alarmCount);
		
			}
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-045")) {
				SeagullDevice.this.settings.sleepStartTime = SeagullDevice.this.settings.prefs.getLong("NS000-045", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putLong("NS000-045", SeagullDevice.this.settings.sleepStartTime);
			
			} 	
			if (SeagullDevice.this.settings.prefs.contains("NS000-048")) {
				SeagullDevice.this.settings.totalSteps = SeagullDevice.this.settings.prefs.getLong("NS000-048", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putLong("NS000-048", SeagullDevice.this.settings.totalSteps);
			
			}       	
			if (SeagullDevice.this.settings.prefs.contains("NS000-049")) {
				SeagullDevice.this.settings.sleepEndTime = SeagullDevice.this.settings.prefs.getLong("NS000-049", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putLong("NS000-049", SeagullDevice.this.settings.sleepEndTime);			
			} 	
			if (SeagullDevice.this.settings.prefs.contains("NS000-021")) {
				// From here to NS000-039 the keys hold the user profile, goals and alarm that the
				// replay below feeds to the setters, followed by the two write flags.
				SeagullDevice.this.settings.dataReady = SeagullDevice.this.settings.prefs.getBoolean("NS000-021", false);
	
			} else {
				SeagullDevice.this.settings.editor.putBoolean("NS000-021", SeagullDevice.this.settings.dataReady);
			
			} 	
			if (SeagullDevice.this.settings.prefs.contains("NS000-023")) {  
				SeagullDevice.this.settings.screenBrightness = SeagullDevice.this.settings.prefs.getInt("NS000-023", 0);
			
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-023", SeagullDevice.this.settings.screenBrightness);
			
			} 

			if (SeagullDevice.this.settings.prefs.contains("NS000-022")) {
				SeagullDevice.this.settings.unitSystem = SeagullDevice.this.settings.prefs.getInt("NS000-022", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-022", SeagullDevice.this.settings.unitSystem);
			
			} 

			if (SeagullDevice.this.settings.prefs.contains("NS000-024")) {
				SeagullDevice.this.settings.autoSync = SeagullDevice.this.settings.prefs.getBoolean("NS000-024", false);
	
			} else {
				SeagullDevice.this.settings.editor.putBoolean("NS000-024", SeagullDevice.this.settings.autoSync);
	
			} 

			if (SeagullDevice.this.settings.prefs.contains("NS000-025")) {
				SeagullDevice.this.settings.timeZoneOffset = SeagullDevice.this.settings.prefs.getInt("NS000-025", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-025", SeagullDevice.this.settings.timeZoneOffset);
			
			} 	
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-026")) {
				SeagullDevice.this.settings.userWeight = SeagullDevice.this.settings.prefs.getInt("NS000-026", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-026", SeagullDevice.this.settings.userWeight);
			
			} 		
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-027")) {
				SeagullDevice.this.settings.userHeight = SeagullDevice.this.settings.prefs.getInt("NS000-027", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-027", SeagullDevice.this.settings.userHeight);
			
			} 	
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-028")) {
				SeagullDevice.this.settings.userAge = SeagullDevice.this.settings.prefs.getInt("NS000-028", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-028", SeagullDevice.this.settings.userAge);
			
			} 
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-029")) {
				SeagullDevice.this.settings.userGender = SeagullDevice.this.settings.prefs.getInt("NS000-029", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-029", SeagullDevice.this.settings.userGender);
			
			} 

			if (SeagullDevice.this.settings.prefs.contains("NS000-030")) {
				SeagullDevice.this.settings.metricUnits = SeagullDevice.this.settings.prefs.getBoolean("NS000-030", false);
	
			} else {
				SeagullDevice.this.settings.editor.putBoolean("NS000-030", SeagullDevice.this.settings.metricUnits);
	
			} 

			if (SeagullDevice.this.settings.prefs.contains("NS000-032")) {
				SeagullDevice.this.settings.clockMode24h = SeagullDevice.this.settings.prefs.getBoolean("NS000-032", false);
	
			} else {
				SeagullDevice.this.settings.editor.putBoolean("NS000-032", SeagullDevice.this.settings.clockMode24h);
	
			} 			 
			if (SeagullDevice.this.settings.prefs.contains("NS000-033")) {
				SeagullDevice.this.settings.stepLength = SeagullDevice.this.settings.prefs.getInt("NS000-033", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-033", SeagullDevice.this.settings.stepLength);
			
			}			 
			 		
			 if (SeagullDevice.this.settings.prefs.contains("NS000-034")) {
				 SeagullDevice.this.settings.sleepSensitivity = SeagullDevice.this.settings.prefs.getInt("NS000-034", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-034", SeagullDevice.this.settings.sleepSensitivity);

			 } 			 

			 if (SeagullDevice.this.settings.prefs.contains("NS000-037")) {
				 SeagullDevice.this.settings.batteryLevel = SeagullDevice.this.settings.prefs.getInt("NS000-037", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-037", SeagullDevice.this.settings.batteryLevel);

			 } 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-038")) {
				 SeagullDevice.this.settings.firmwareBuild = SeagullDevice.this.settings.prefs.getInt("NS000-038", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-038", SeagullDevice.this.settings.firmwareBuild);

			 }
			 if (SeagullDevice.this.settings.prefs.contains("NS000-035")) {
				 SeagullDevice.this.settings.hardwareBuild = SeagullDevice.this.settings.prefs.getInt("NS000-035", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-035", SeagullDevice.this.settings.hardwareBuild);

			 }
			 if (SeagullDevice.this.settings.prefs.contains("NS000-036")) {
				 SeagullDevice.this.settings.syncCount = SeagullDevice.this.settings.prefs.getInt("NS000-036", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-036", SeagullDevice.this.settings.syncCount);

			 }
			 if (SeagullDevice.this.settings.prefs.contains("NS000-039")) {
				 SeagullDevice.this.settings.flags = SeagullDevice.this.settings.prefs.getInt("NS000-039", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-039", SeagullDevice.this.settings.flags);

			 }

			 if (SeagullDevice.this.settings.prefs.contains("NS000-03A")) {
				 SeagullDevice.this.settings.alarmEnabled = SeagullDevice.this.settings.prefs.getBoolean("NS000-03A", false);

			 } else {
				 SeagullDevice.this.settings.editor.putBoolean("NS000-03A", SeagullDevice.this.settings.alarmEnabled);

			 }

			 // notificationsEnabled and alarmEnabled record whether the alarm and the duration
			 // timer have been written to the band; GoalWriteTask sends 0xFF in place of their
			 // bytes while they are true.
			 if (SeagullDevice.this.settings.prefs.contains("NS000-03B")) {
			      SeagullDevice.this.settings.notificationsEnabled = SeagullDevice.this.settings.prefs.getBoolean("NS000-03B", false);

			        } else {
			      SeagullDevice.this.settings.editor.putBoolean("NS000-03B", SeagullDevice.this.settings.notificationsEnabled);

			  } 
			 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-03C")) {
				 // lastSyncTime holds the next alarm time in milliseconds, computed by
				 // GoalWriteTask.
				 SeagullDevice.this.settings.lastSyncTime = SeagullDevice.this.settings.prefs.getLong("NS000-03C", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putLong("NS000-03C", SeagullDevice.this.settings.lastSyncTime);

			 } 
			 
			 // Keys NS000-056 to NS000-061 hold the six LSQS vibration values; missing keys get
			 // their defaults written as literals.
			 if (SeagullDevice.this.settings.prefs.contains("NS000-056")) {
				 SeagullDevice.this.settings.heartRateZone = SeagullDevice.this.settings.prefs.getInt("NS000-056", 0xfe);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-056", 0xfe);

			 } 
			 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-057")) {
				 SeagullDevice.this.settings.calorieGoal = SeagullDevice.this.settings.prefs.getInt("NS000-057", 0xfe);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-057", 0xfe);

			 } 
			 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-058")) {
				 SeagullDevice.this.settings.distanceGoal = SeagullDevice.this.settings.prefs.getInt("NS000-058", 0xfe);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-058", 0xfe);

			 }
			 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-059")) {
				 SeagullDevice.this.settings.activeMinutesGoal = SeagullDevice.this.settings.prefs.getInt("NS000-059", 0xfe);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-059", 0xfe);

			 }
			 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-060")) {
				 SeagullDevice.this.settings.reminderInterval = SeagullDevice.this.settings.prefs.getInt("NS000-060", 3000);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-060", 3000);

			 }
			 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-061")) {
				 SeagullDevice.this.settings.displayMode = SeagullDevice.this.settings.prefs.getInt("NS000-061", 0x07d0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-061", 0x07d0);

			 }			 
			  
			 SeagullDevice.this.settings.editor.commit();
			 
			 // The duration and alarm setters below call setAlarmEnabled(false) and
			 // setNotificationsEnabled(false), so both saved flags are captured first and restored
			 // after the replay.
			 boolean savedNotifications = SeagullDevice.this.settings.notificationsEnabled;
    		 boolean savedAlarm = SeagullDevice.this.settings.alarmEnabled;

    		 // apply the saved user profile
    		 
    		 try {
				// Each setter stores only a value that is in range and, for most, differs from the
				// static, then commits and raises userConfigChanged, so a saved profile is pushed
				// to the band by the worker once bonded. Each argument is the settings field that
				// setter writes.
				SeagullDevice.this.setFemale(SeagullDevice.this.settings.dataReady); 
				SeagullDevice.this.setHeight(SeagullDevice.this.settings.screenBrightness); 
				Log.d(TAG,"savedCfg.height: " + SeagullDevice.this.settings.screenBrightness);
				SeagullDevice.this.setWeight(SeagullDevice.this.settings.unitSystem); 
				SeagullDevice.this.setBandOnRight(SeagullDevice.this.settings.autoSync);
				SeagullDevice.this.setWalkingStepLength(SeagullDevice.this.settings.timeZoneOffset); 
				SeagullDevice.this.setRunningStepLength(SeagullDevice.this.settings.userWeight); 
				SeagullDevice.this.setBirthYear(SeagullDevice.this.settings.userHeight); 
				SeagullDevice.this.setBirthMonth(SeagullDevice.this.settings.userAge); 
				SeagullDevice.this.setBirthDay(SeagullDevice.this.settings.userGender); 
				SeagullDevice.this.setDisplayTime24Hour(SeagullDevice.this.settings.metricUnits); 
				SeagullDevice.this.setDisplayImperialUnits(SeagullDevice.this.settings.clockMode24h); 
				SeagullDevice.this.setGoalSteps(SeagullDevice.this.settings.stepLength);
				SeagullDevice.this.setGoalDurationHour(SeagullDevice.this.settings.sleepSensitivity);
				SeagullDevice.this.setGoalDurationMinute(SeagullDevice.this.settings.batteryLevel);
				SeagullDevice.this.setGoalDurationSecond(SeagullDevice.this.settings.firmwareBuild);
				SeagullDevice.this.setAlarmHour(SeagullDevice.this.settings.hardwareBuild); 
				SeagullDevice.this.setAlarmMinute(SeagullDevice.this.settings.syncCount);
				SeagullDevice.this.setAlarmRepeat(SeagullDevice.this.settings.flags); 
			} catch (Exception e) {
				e.printStackTrace();
			}
    		 
    		 SeagullDevice.this.settings.setNotificationsEnabled(savedNotifications);
    		 SeagullDevice.this.settings.setAlarmEnabled(savedAlarm);

		} 
		else{
			Log.e(TAG, "SeagullDevice context is null");
		}
		// setting flags			

		SeagullDevice.this.sampleRate = 0x100;
		SeagullDevice.this.exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleUnexpectedEvent;
		SeagullDevice.this.ecgHeaderSent = false;
		
		// start the worker thread that polls the Seagull
		
		if (!SeagullDevice.this.workerThread.isAlive()) {
			SeagullDevice.this.workerThread.start();				
		}	
 
		SeagullDevice.this.timer = new Timer();
		
		SeagullDevice.this.handler = mHandler;	
		
		SeagullDevice.this.eventBus = deviceManager.getEventBus();

	}
	
	/**
	 * Connection states 5, 12 and 13 count as connected. isBond accepts only 12 and 13, so state 5
	 * means connected but not bonded, the state tryBond and takeBond start from.
	 */
	@Override
	public boolean isConnected() {
		
		if (SeagullDevice.this.bleManager != null && (SeagullDevice.this.bleManager.getConnectionState() == 5 ||
				SeagullDevice.this.bleManager.getConnectionState() == 12 ||
				SeagullDevice.this.bleManager.getConnectionState() == 13)) {
			return true;
		} else {
		    return false;
		}

	}
	
	/**
	 * True for connection states 12 and 13: BondTask sets 12 when the token is accepted, and
	 * BatteryReadTask sets 13 after the first battery read that follows onConnected.
	 */
	public boolean isBond() {
		
		if (SeagullDevice.this.bleManager != null && (
				SeagullDevice.this.bleManager.getConnectionState() == 12 ||
				SeagullDevice.this.bleManager.getConnectionState() == 13)) {
			return true;
		} else {
		    return false;
		}

	}

	/**
	 * Routes streamed ECG and history records to this callback instead of the Android handler.
	 */
	public void setTGBleHandler(TGBleHandler handler) {
		SeagullDevice.this.bleHandler = handler;
	}

	@Override
	final void setHandler(Handler handler) {
		
		SeagullDevice.this.handler = handler;
			
	}

    /**
     * Matches each characteristic of each service the manager reports against the UUID fields. A
     * UUID seen again in a later service replaces the earlier handle. The fat burn, extra and aux
     * UUIDs are recognised but not stored.
     */
    @Override
    final void findCharacteristics() {
        Iterator servicesIterator = this.bleManager.getServices()
                .iterator();
        while (servicesIterator.hasNext()) {
            List<BluetoothGattCharacteristic> characteristics = ((BluetoothGattService) servicesIterator.next())
                    .getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                // Logged at debug level whatever debugEnabled says.
                Log.d(TAG, "UUIDs: " + characteristic.getUuid() );
                if (characteristic.getUuid().equals(flashUuid)) {
                    flashDataCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(fatBurnUuid)) {
                    // matched, but not kept
                } else if (characteristic.getUuid().equals(syncHeaderUuid)) {
                    syncHeaderCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(extraNotifyUuid)
                        || characteristic.getUuid().equals(auxUuid)) {
                    // matched, but not kept
                } else if (characteristic.getUuid().equals(goalUuid)) {
                    goalCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(configUuid)) {
                    profileCharacteristic = characteristic;
                }else if (characteristic.getUuid().equals(realtimeCountUuid)) {
                    countCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(securityTokenUuid)) {
                    tokenCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(firmwareDownloadUuid)) {
                    firmwareDownloadCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(streamDataUuid)) {
                    streamDataCharacteristic = characteristic;
                }else if (characteristic.getUuid().equals(seagullCommandUuid)) {
                    commandCharacteristic = characteristic;
                }else if (characteristic.getUuid().equals(serialNumberUuid)) {
                    serialNumberCharacteristic = characteristic;
                }else if (characteristic.getUuid().equals(modelNumberUuid)) {
                    modelNumberCharacteristic = characteristic;
                }else if (characteristic.getUuid().equals(firmwareRevisionUuid)) {
                    firmwareRevisionCharacteristic = characteristic;
                }else if (characteristic.getUuid().equals(softwareRevisionUuid)) {
                    softwareRevisionCharacteristic = characteristic;
                }else if (characteristic.getUuid().equals(hardwareRevisionUuid)) {
                    hardwareRevisionCharacteristic = characteristic;
                }else if (characteristic.getUuid().equals(manufacturerNameUuid)) {
                    manufacturerNameCharacteristic = characteristic;
                }else if (characteristic.getUuid().equals(batteryLevelUuid)) {
                    Log.e(TAG, "find batteryLevelCharacterisc");
                    batteryLevelCharacteristic = characteristic;
                }else if (characteristic.getUuid().equals(vibrationUuid)) {
                    Log.e(TAG, "find vibrationLSQSCharacteristic");
                    vibrationCharacteristic = characteristic;
                }
            }
        }
    }

  /**
   * Notifications and read answers share analyzeCharacteristic, so a notification on the token
   * characteristic also replaces responseBuffer.
   */
  @Override
  final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        analyzeCharacteristic(characteristic);
    }

  @Override
  final void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        analyzeCharacteristic(characteristic);
    }

 @Override
 final void setLogEnabled(boolean value) {
        this.debugEnabled = value;
    }

/**
 * Runs the connection setup in order: writes eight 0xFC bytes to the vibration characteristic and
 * reads it back, which sets mfgId, then reads serial, firmware, hardware and software revision,
 * manufacturer and model. Afterwards it stores the device and GATT handles, primes the worker with
 * tickCounter 60 and raises bondRequested.
 */
@Override
final void onConnected() {
        if (debugEnabled) Log.d(TAG, "onConnected called");

        SeagullDevice device = this;

        if (debugEnabled) Log.i(TAG, "readMfgId called.");
        // Eight bytes of -4, that is 0xFC.
        byte[] distributorID = new byte[8];
        for (int index = 0; index < distributorID.length; index++) {
            distributorID[index] = -4;
        }
        if (device.debugEnabled) {
            Log.i(TAG, "readMfgId content:" + Arrays.toString(distributorID));
        }
        if(device.vibrationCharacteristic!=null) {
            if (device.debugEnabled) {
                Log.i(TAG, "readMfgId setCharacteristicNotification ");
            }
            // The payload is set on the local characteristic object before anything is queued.
            // requestWrite in this class goes through bleManager.writeCharacteristic, so
            // this value is what gets written. requestRead then issues a read of the same
            // characteristic.
            device.vibrationCharacteristic.setValue(distributorID);
            device.requestWrite(device.vibrationCharacteristic);
            if (device.debugEnabled) {
                Log.i(TAG, "readMfgId writeCharacteristic");
            }
            // The result of each waitForAck is ignored here; the calls only pace the requests one
            // after another.
            device.bleManager.waitForAck(1000, 25);
            device.requestRead(device.vibrationCharacteristic);
            device.bleManager.waitForAck(1000, 25);
        }

        // Read the device information characteristics one by one
        device.bleManager.waitForAck(1000, 25);
        // The results come back through onCharacteristicRead into analyzeCharacteristic. Any field
        // that findCharacteristics did not find is still null when it is passed here.
        device.bleManager.readCharacteristic(device.serialNumberCharacteristic);
        device.bleManager.waitForAck(1000, 25);
        device.bleManager.readCharacteristic(device.firmwareRevisionCharacteristic);
        device.bleManager.waitForAck(1000, 25);
        device.bleManager.readCharacteristic(device.hardwareRevisionCharacteristic);
        device.bleManager.waitForAck(1000, 25);
        device.bleManager.readCharacteristic(device.softwareRevisionCharacteristic);
        device.bleManager.waitForAck(1000, 25);
        device.bleManager.readCharacteristic(device.manufacturerNameCharacteristic);
        device.bleManager.waitForAck(1000, 25);
        device.bleManager.readCharacteristic(device.modelNumberCharacteristic);
        device.bleManager.waitForAck(1000, 25);

        device.bluetoothDevice = device.bleManager.getBluetoothDevice();
        device.gatt = device.bleManager.getBluetoothGatt();
        // Makes the worker's next pass run at once and send commandBytes[4] if the band is bonded
        // and the manager free.
        tickCounter = 60;

        // A name already supplied through setAdvName is kept. The device's own name fills advName
        // only when it is null, which close() arranges for the next connection.
        if (advName == null) {
            advName = device.bluetoothDevice.getName();
        }
        device.bondRequested = true;
    }

    /**
     * Sends command 2, the ECG stop code in commandBytes[1], when a real-time ECG holds the
     * manager; sendPacket writes nothing when the state no longer counts as connected.
     */
    @Override
    final void onDisconnected() {
        if (this.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_REALTIME) {
            sendSimpleCommand((byte) 0x02);
        }
    }

    /**
     * Stops a running real-time ECG as onDisconnected does, then drops the device and GATT
     * handles, so getConnectionID returns null until the next onConnected sets them again.
     */
    @Override
    final void close() {
        if (this.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_REALTIME) {
            sendSimpleCommand((byte) 0x02);
        }

        // Remove all device properties
        this.bluetoothDevice = null;
        this.gatt = null;

        // Reset device info
        advName = null;
        // close() resets bondMode to 2 until setBondState assigns a new value.
        this.bondMode = 2;
    }

    @Override
    final void setAdvName(String value) {
        // setAdvName stores its value in the static advName, not in an address field.
        advName = value;
    }

    /**
     * A read of the vibration characteristic later replaces this value with the hex form of what
     * the band returns.
     */
    @Override
    final void setMfgId(String value) {
        mfgId = value;
        if (debugEnabled)
            Log.i(TAG, "setMfgId mfgID: " + value);
    }

    /**
     * Lets the owner set bondMode directly; 2 makes the next tryBond or adoptBond read the bond
     * status from the band.
     */
    @Override
    final void setBondState(int value) {
        this.bondMode = value;
    }

    /**
     * This issues a read, while requestWrite below issues a write. Both return the manager's
     * result unchanged.
     */
    private boolean requestRead(BluetoothGattCharacteristic characteristic) {
        if (this.bleManager.readCharacteristic(characteristic)) {
            return true;
        }
        return false;
    }

    final boolean requestWrite(BluetoothGattCharacteristic characteristic) {
        if (this.bleManager.writeCharacteristic(characteristic)) {
            return true;
        }
        return false;
    }

    /**
     * Switches notifications through the manager and, for the seven vendor notify characteristics,
     * also writes the client configuration descriptor through gatt. Returns true whenever the
     * manager accepted the switch, even if the descriptor is missing or its write fails, and then
     * waits for an acknowledgement. Returns false without waiting when the manager refuses.
     */
    boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (this.bleManager.setNotify(characteristic, enabled)) {
            if (streamDataUuid.equals(characteristic.getUuid())
                    || syncHeaderUuid.equals(characteristic.getUuid())
                    || flashUuid.equals(characteristic.getUuid())
                    || fatBurnUuid.equals(characteristic.getUuid())
                    || extraNotifyUuid.equals(characteristic.getUuid())
                    || auxUuid.equals(characteristic.getUuid())
                    || realtimeCountUuid.equals(characteristic.getUuid())) {
                // Client Characteristic Configuration descriptor
                BluetoothGattDescriptor descriptor = characteristic
                        .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (descriptor != null) {
                    if (debugEnabled) Log.i(TAG, "count write descriptor");
                    if (!enabled) {
                        descriptor
                                .setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }else {
                        descriptor
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    // A failed descriptor write is only logged.
                    if (!gatt.writeDescriptor(descriptor)) {
                        if (debugEnabled) Log.i(TAG, "count write false");
                    }else {
                        if (debugEnabled) Log.i(TAG, "count write succeed");
                    }
                }else {
                    Log.w(TAG, "count write descriptor falied");
                }
            }
            this.bleManager.waitForAck(1000, 25);
            return true;
        }
        return false;
    }

    /**
     * Dispatches one characteristic value by UUID. Flash packets are queued for PacketProcessor,
     * flash headers set the sync sizes and end a sync, count packets publish current counts or
     * finish an erase, stream packets go to handleEcgPacket, and device information, token,
     * battery and vibration values are stored. Some branches sleep or call setNotification, which
     * waits, so the calling thread is held for that time.
     */
    private void analyzeCharacteristic(BluetoothGattCharacteristic characteristic){
        if(flashUuid.equals(characteristic.getUuid()) ){
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                // Packets are appended in arrival order, and PacketProcessor reads them by index.
                flashPackets.add(data);
            }

        }else if(syncHeaderUuid.equals(characteristic.getUuid()) ){


            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                // Flash data header: layout, available sizes per data type, header id at byte 19
                int indexOfBuffer = 0;

                // Header layout: byte 0 is the layout code, bytes 1 to 4 the pedometry size and 5
                // to 8 the ECG size as big-endian 32-bit byte counts, 9 to 10 the diagnostic size
                // and 11 to 12 the sleep size as 16-bit counts, and byte 19 the session id.
                // Example: bytes 1 to 4 of 00 00 01 40 give 320, sixteen 20-byte records.
                int dataRetrieveLayout = (data[indexOfBuffer++]&0xFF);

                int dataAvailPed = (((data[indexOfBuffer++]&0xFF) <<24) | ((data[indexOfBuffer++]&0xFF) << 16) | ((data[indexOfBuffer++]&0xFF) << 8) | ((data[indexOfBuffer++]&0xFF)) );

                int dataAvailEcg = (((data[indexOfBuffer++]&0xFF) <<24) | ((data[indexOfBuffer++]&0xFF) << 16) | ((data[indexOfBuffer++]&0xFF) << 8) | ((data[indexOfBuffer++]&0xFF)) );

                int dataAvailDiag = (((data[indexOfBuffer++]&0xFF) << 8) | ((data[indexOfBuffer++]&0xFF)) );



                int dataAvailSleep = (((data[indexOfBuffer++]&0xFF) << 8) | ((data[indexOfBuffer++]&0xFF)) );

                indexOfBuffer = 19;

                sessionNumber = (data[indexOfBuffer++] & 0xFF);

                // SyncDataTask sends settings.vibrationLevel to the band as the session id, and
                // its bitwise complement marks the ending header. With level 5 the start id is 5
                // and the stop id is 250.
                int curr_start_id = (settings.vibrationLevel & 0xFF);
                int curr_stop_id = (~curr_start_id) & 0xFF;

                if (debugEnabled) Log.i(TAG, "curr_start_id: " + curr_start_id + ", curr_stop_id: " + curr_stop_id);

                // A header that is not 0 and matches neither id belongs to another session and is
                // only logged.
                if ((sessionNumber != 0x00) && (sessionNumber != curr_start_id) && (sessionNumber != curr_stop_id)) {
                    Log.w(TAG, "Receive STALE FLASH HEADER -- ignored ---- expected: " + curr_start_id+ ", received: "+ sessionNumber);
                }

                else {

                    // Session 0 skips the id test, so such a header is processed like a matching
                    // one.
                    if(sessionNumber == 0x00)     Log.w(TAG, "OLD FW -- SUPPRESSING STALE FLASH HEADER TEST");

                    if (debugEnabled) Log.w(TAG, "Data Header Analyzing...");


                    if (debugEnabled) Log.i(TAG, " --- DATA layout  : " + dataRetrieveLayout);

                    if (debugEnabled) Log.i(TAG, " --- DATA available for SYNC: Ped  : " + dataAvailPed);
                    if (debugEnabled) Log.i(TAG, " --- DATA available for SYNC: ECG  : " + dataAvailEcg);
                    if (debugEnabled) Log.i(TAG, " --- DATA available for SYNC: Diag : " + dataAvailDiag);
                    if (debugEnabled) Log.i(TAG, " --- DATA available for SYNC: Sleep: " + dataAvailSleep);

                    // The first header of a sync records the announced sizes. Clearing awaitingHeader makes
                    // the next accepted header count as the ending header.
                    if (this.syncActive && this.awaitingHeader) {

                        this.expectedPedometrySize = dataAvailPed;
                        this.expectedEcgSize = dataAvailEcg;
                        this.expectedDiagSize = dataAvailDiag;
                        this.expectedSleepSize = dataAvailSleep;
                        this.expectedTotalSize = this.expectedPedometrySize + this.expectedEcgSize + this.expectedDiagSize + this.expectedSleepSize;

                        awaitingHeader = false;
                        if (debugEnabled) Log.w(TAG, "Disable the sync_await_header");
                        this.headerReceived = true;

                    } else if (this.syncActive) {
                        // Only a header with session 0 or the stop id ends the sync; a repeated
                        // start id is ignored without a log line.
                        if ((sessionNumber == 0x00) || (sessionNumber == curr_stop_id)) {
                            if ((sessionNumber == curr_start_id) && ((this.receivedPedometrySize + this.receivedEcgSize + this.receivedDiagSize + this.receivedSleepSize) == 0)) {
                                Log.w(TAG, "Receive Duplicate Starting FLASH HEADER -- ignored ---- expected: " + curr_start_id + ", received: " + sessionNumber);
                            } else {

                                // The ending header's sizes replace the starting ones, so the
                                // received counts are later compared with what the band reports at
                                // the end.
                                if(this.expectedPedometrySize != dataAvailPed) {
                                    if (debugEnabled) Log.w(TAG, "Final header PED size is different from the start header PED size");
                                    this.expectedPedometrySize = dataAvailPed;
                                }

                                if(this.expectedEcgSize != dataAvailEcg) {
                                    if (debugEnabled) Log.w(TAG, "Final header ECG size is different from the start header ECG size");
                                    this.expectedEcgSize = dataAvailEcg;
                                }

                                if(this.expectedDiagSize != dataAvailDiag) {
                                    if (debugEnabled) Log.w(TAG, "Final header DIAG size is different from the start header DIAG size");
                                    this.expectedDiagSize = dataAvailDiag;
                                }

                                if(this.expectedSleepSize != dataAvailSleep) {
                                    if (debugEnabled) Log.w(TAG, "Final header SLEEP size is different from the start header SLEEP size");
                                    this.expectedSleepSize = dataAvailSleep;
                                }

                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // syncActive is volatile, so other threads see the sync finish
                                // as soon as it is cleared here.
                                this.syncActive = false;


                                if (debugEnabled) Log.i(TAG, " --- DATA received for SYNC: Ped  : " + this.receivedPedometrySize);
                                if (debugEnabled) Log.i(TAG, " --- DATA received for SYNC: ECG  : " + this.receivedEcgSize);
                                if (debugEnabled) Log.i(TAG, " --- DATA received for SYNC: Diag : " + this.receivedDiagSize);
                                if (debugEnabled) Log.i(TAG, " --- DATA received for SYNC: Sleep: " + this.receivedSleepSize);

                                // dataCorrupt comes from sleep records; SyncDataTask may still
                                // change a normal result to TGsyncResultErrorDataLost after
                                // comparing sizes.
                                if(this.dataCorrupt)
                                    this.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultErrorFlashCorrupt;
                                else
                                    this.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultNormal;
                            }

                        } else if (sessionNumber != curr_start_id)
                            Log.w(TAG, "Receive STALE Ending FLASH HEADER -- ignored ---- expected: " + curr_stop_id + ", received: " + sessionNumber);
                    }
                }

                if (debugEnabled) Log.i(TAG, Arrays.toString(data));

            }
        }else if(realtimeCountUuid.equals(characteristic.getUuid()) ){
            if(debugEnabled) Log.i(TAG,"Count analyze");

            byte[] data = characteristic.getValue();
            if(debugEnabled) Log.i(TAG,Arrays.toString(data));


            if(debugEnabled) Log.d(TAG," analyzeRealtimeCount called");

            {

                int count = 0;
                int mode = 0;
                int steps = 0;
                int distance = 0;
                int calories = 0;
                int heartRate = 0;


                // byte 2 identifies the package type
                boolean receivedAbort = (data[2] & 0xFF) == 0xFF;

                if (receivedAbort) {
                    Log.i(TAG, "% abort comment %");
                }
                else if ((data[2] & 0xFF) == 0xBB) {
                    if (debugEnabled) Log.i(TAG, "TGBleManager State: second current count package received");

                    // Outside real-time sport, count notifications are turned off and the thread
                    // waits 500 ms before the values are published.
                    if (!this.sportRunning) {
                        setNotification(this.countCharacteristic, false);

                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String timeText = ByteCodec.formatHolder.get().format(new Date());
                    // Second package: bytes 0-1 count, 3 mode, 4-5 steps, 6-7 distance and 8-9
                    // calories as big-endian 16-bit values, byte 10 the heart rate. Bytes 4-5 of
                    // 0x01 0x2C give 300 steps.
                    count = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
                    mode = data[3] & 0xFF;
                    steps = ((data[4] & 0xFF) << 8) + (data[5] & 0xFF);
                    distance = ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);
                    calories = ((data[8] & 0xFF) << 8) + (data[9] & 0xFF);
                    heartRate = (data[10] & 0xFF);

                    // During a sync nothing is published, but countReceived is still set below.
                    if (this.bleManager.getBusyStatus() != TGBusyStatus.BUSY_STATUS_SYNC) {
                        // In real-time sport the mode is replaced: countHigh 3 and countLow 2 give
                        // (3 + 2) << 2 = 20.
                        if (this.sportRunning)
                            mode = (this.countHigh + this.countLow) << 2;
                        if (this.handler != null)
                            this.handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_TS, 0, timeText).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_ENERGY, count, 0).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_MODE, mode, 0).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_STEPS, steps, 0).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_DISTANCE, distance, 0).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_ACTCALORIES, this.countActiveCalories, 0).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_CALORIES, calories, 0).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(MSG_REALTIME_COUNT, MSG_REALTIME_COUNT_HR, heartRate, 0).sendToTarget();

                    }
                    this.countReceived = true;
                    // Real-time sport keeps the manager busy; otherwise the count read ends here.
                    if (!this.sportRunning) {
                        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    }
                }
                else if ((data[2] & 0xFF) == 0xAC) {
                    if (debugEnabled)Log.i(TAG, "TGBleManager State: first current count package received");
                    // First package: bytes 5-6 active calories, 7-8 countLow and 9-10 countHigh,
                    // each big-endian 16-bit.
                    this.countActiveCalories = ((data[5] & 0xFF) << 8) + (data[6] & 0xFF);
                    this.countHigh = ((data[9] & 0xFF) << 8) + (data[10] & 0xFF);
                    this.countLow = ((data[7] & 0xFF) << 8) + (data[8] & 0xFF);
                }
                else if ( isAllFE(data,(byte)0xFE)) {
                    // erase acknowledged while the erase timer is running
                    if (this.timer != null) {
                        // Acts only while the erase timer is still set, so an all-0xFE packet
                        // after the timer is gone is ignored. Timer.cancel also ends the timer
                        // thread, which is why the field is nulled and EraseTask builds a new
                        // Timer.
                        this.timer.cancel();
                        this.timer = null;
                        setNotification(this.countCharacteristic, false);

                        this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                        if (this.handler != null) {
                            this.handler.obtainMessage(MSG_DATA_ERASED, SeagullEnumInfo.TGeraseResult.TGeraseResultNormal).sendToTarget();
                        }

                        if (debugEnabled)Log.d(TAG, "MSG_DATA_ERASED sent in analyzeRealtimeCount");

                    }
                }

            }

        }else if(streamDataUuid.equals(characteristic.getUuid()) ){
            byte[] data = characteristic.getValue();

            if (data != null && data.length > 0) {
                handleEcgPacket(data);
            }


        }else if(securityTokenUuid.equals(characteristic.getUuid()) ){
            if(debugEnabled) Log.i(TAG, "didRead: SecurityToken: " + characteristic.getUuid() + " ---> " + characteristic.getValue());
            // readBondStatus and BondTask wait for this read and then inspect byte 19.
            this.responseBuffer = characteristic.getValue();


        }

        else if(serialNumberUuid.equals(characteristic.getUuid()) ){
            if(debugEnabled) Log.i(TAG,"Serial num analyze");

            // The serial decides authKey: empty gives a fixed text, the all-F serial gives mfgId,
            // a serial longer than 12 characters gives its last 12 (a 14-character serial loses
            // its first two), and otherwise the whole serial is used.
            hwSerialNumber = new String(characteristic.getValue());

            if(hwSerialNumber.length() <= 0)  authKey = "missing-sn-bnad";
            else {
                if (hwSerialNumber.equals("FFFFFFFFFFFFFF")) authKey = mfgId;
                else {


                    if (hwSerialNumber.length() > 12) authKey = hwSerialNumber.substring(hwSerialNumber.length() - 12);
                    else authKey = hwSerialNumber;

                }
            }


            if(debugEnabled) Log.i(TAG,"Serial num: " + hwSerialNumber);

        }else if(modelNumberUuid.equals(characteristic.getUuid()) ){
            if(debugEnabled) Log.i(TAG,"Model num analyze");
            hwModel = new String(characteristic.getValue());
            if(debugEnabled) Log.i(TAG,"Model num: " + hwModel);
        }else if(this.firmwareRevisionUuid.equals(characteristic.getUuid()) ){
            if(debugEnabled) Log.i(TAG,"FW version analyze");
            fwVersion = new String(characteristic.getValue());
            if(debugEnabled) Log.i(TAG,"FW version: " + fwVersion);
        }else if(softwareRevisionUuid.equals(characteristic.getUuid()) ){
            if(debugEnabled) Log.i(TAG,"SW version analyze");
            swVersion = new String(characteristic.getValue());
            if(debugEnabled) Log.i(TAG,"SW version: " + swVersion);
        }else if(hardwareRevisionUuid.equals(characteristic.getUuid()) ){
            if(debugEnabled) Log.i(TAG,"HW version analyze");
            hwVersion = new String(characteristic.getValue());
            if(debugEnabled) Log.i(TAG,"HW version: " + hwVersion);
        }else if(manufacturerNameUuid.equals(characteristic.getUuid()) ){
            if(debugEnabled) Log.i(TAG,"Manufacturer version analyze");
            hwManufacturer = new String(characteristic.getValue());
            if(debugEnabled) Log.i(TAG,"Manufacturer version: " + hwManufacturer);
        }else if(batteryLevelUuid.equals(characteristic.getUuid()) ){
            byte[] data = characteristic.getValue();
            // Only byte 0 is used, masked so 0xFF reads as 255.
            SeagullDevice.batteryLevel = data[0] & 0xff;
            if(debugEnabled) Log.i(TAG,"Battery Level: " + SeagullDevice.batteryLevel);
        }else if(vibrationUuid.equals(characteristic.getUuid()) ){
            if(debugEnabled) Log.i(TAG, "received UUID_VibrationLSQS content ");
            byte[] data = characteristic.getValue();
            // mfgId becomes the hex text of whatever the band returns for the vibration
            // characteristic, including the answer to the read in onConnected.
            mfgId = ByteCodec.toHexString(data);
            if(debugEnabled) Log.i(TAG,"notification mfgID: " + mfgId);
        }else{
            if(debugEnabled) Log.i(TAG,"unexpect value:" + characteristic.getUuid());
        }

    }

    /**
     * Reads the token characteristic; the answer lands in responseBuffer through
     * analyzeCharacteristic. On an acknowledgement, byte 19 equal to 0 sets bondMode 0 and any
     * other value sets 1; on a time-out bondMode keeps its value, which is how callers see a
     * failed read when it stays 2. Returns whether the read was acknowledged.
     */
    private boolean readBondStatus()
    {
        this.bleManager.readCharacteristic(this.tokenCharacteristic);
        this.readBackOk = this.bleManager.waitForAck(1500, 0x19);
        if(this.readBackOk)
        {
            if((responseBuffer[19] & 0xFF) == 0x00) {
                this.bondMode = 0x00;
            }
            else {
                this.bondMode = 1;
            }
        }
        return this.readBackOk;
    }



    /**
     * Picks four digits from SecureRandom, each 0 to 8 since nextInt(9) excludes 9, sends them to
     * the band as the four parameters of command 9, and returns them as text.
     */
    private String generateBondToken(){
        final Random rnd = new SecureRandom();
            final int num1 = rnd.nextInt(9);
            final int num2 = rnd.nextInt(9);
            final int num3 = rnd.nextInt(9);
            final int num4 = rnd.nextInt(9);

            byte saveToken = 0x09;
            sendCommand(saveToken,(byte)num1,(byte)num2,(byte)num3,(byte)num4);

            // Digits 3, 0, 7 and 1 give the text 3071.
            return String.format("%d%d%d%d",num1,num2,num3,num4);

    }




    /**
     * Starts bonding by presenting a code. Not connected returns ERROR_DEVICE_NOT_CONNECTED.
     * Otherwise it returns SUCCESS and reports through messages: the code, serial and name as
     * POTENTIAL_BOND with BondEvent 0 to 2 when a code is shown, or BLE_DID_BOND with BondEvent 3
     * and a TGbondResult when it cannot bond. The bond itself is made by takeBond or adoptBond.
     */
    public TGReturnCode tryBond()
    {
        if(debugEnabled) Log.d(TAG, "tryBond called");
        if(!isConnected()){
            return TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        }

        boolean canBond = true;

        SeagullEnumInfo.TGbondResult deniedReason = SeagullEnumInfo.TGbondResult.TGbondResultError;

        // Already bonded: a fresh code is sent and reported without a bond status read, and
        // deniedReason is cleared.
        if (isBond()) {
            String key = generateBondToken();
            if(this.handler != null) this.handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_CODE, 0, key).sendToTarget();
            if(this.handler != null) this.handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_SN, 0, hwSerialNumber).sendToTarget();
            if(this.handler != null) this.handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_NAME, 0, advName).sendToTarget();
            eventBus.post(new BondEvent(0,key,null));
            eventBus.post(new BondEvent(1,hwSerialNumber,null));
            eventBus.post(new BondEvent(2,advName,null));
            deniedReason = null;
        } else {
            if(debugEnabled) Log.i(TAG,"tryBond selected");

            // Bonding from scratch needs the device handle from onConnected and connection state
            // 5, which counts as connected but not bonded.
            if (this.bluetoothDevice != null && this.bleManager.getConnectionState() == 5)
            {
                // Without the token characteristic no bond is possible, reported as
                // TGbondResultErrorNoConnection.
                if(this.tokenCharacteristic == null)
                {
                    deniedReason = SeagullEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
                    canBond = false;
                }
                else {

                    if(debugEnabled) Log.d(TAG, "tryBond: Start Bond Process");
                    // bondMode 2 means the status has not been read since close; a read that is
                    // not acknowledged leaves it at 2 and ends in
                    // TGbondResultErrorReadBackTimeOut.
                    if(this.bondMode == 2)
                        this.readBondStatus();
                    if(this.bondMode == 2)
                    {
                        canBond = false;
                        deniedReason = SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;

                    }
                    else {

                        // With a readable bond status the code is generated and reported; no bond
                        // task starts here.
                        String key = this.generateBondToken();
                        if(debugEnabled) Log.i(TAG,"delegate potentialBond");
                        this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                        if(this.handler != null) this.handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_CODE, 0, key).sendToTarget();
                        if(this.handler != null) this.handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_SN, 0, hwSerialNumber).sendToTarget();
                        if(this.handler != null) this.handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_NAME, 0, advName).sendToTarget();
                        eventBus.post(new BondEvent(0,key,null));
                        eventBus.post(new BondEvent(1,hwSerialNumber,null));
                        eventBus.post(new BondEvent(2,advName,null));
                        return TGReturnCode.SUCCESS;
                    }
                }
            } else {

                Log.w(TAG, "OOPS try bonding but not connected state:" + this.bleManager.getConnectionState());
                deniedReason = SeagullEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
                canBond = false;


            }

            // Each refusal is reported the same way while the method still returns SUCCESS, so
            // callers learn the outcome only from the message or BondEvent 3.
            if (!canBond) {
                this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                if (this.handler != null) {
                    this.handler.obtainMessage(POTENTIAL_BOND, BLE_DID_BOND, 0, deniedReason).sendToTarget();
                }
                eventBus.post(new BondEvent(3,null,deniedReason));

            }
        }
        return TGReturnCode.SUCCESS;
    }

    /**
     * Bonds with a random token: when connected in state 5 it makes a UUID token, resets the saved
     * settings per bondMode, and submits BondTask under BUSY_STATUS_BOND. The result comes later
     * as BLE_DID_BOND and BondEvent 3; the return is SUCCESS unless not connected. Unlike tryBond
     * it does not read the bond status, so bondMode keeps the value of an earlier read.
     */
    public TGReturnCode takeBond()
    {

        if(debugEnabled) Log.d(TAG, "takeBond called");

        if(!isConnected()){
            return TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        }

        if (isBond()) return TGReturnCode.SUCCESS;

        // A state other than 5 is reported as MSG_EXCEPTION_TYPE with the state in obj, and
        // nothing else happens.
        if (this.bleManager.getConnectionState() != 5)
        {
            if(this.handler != null)
                this.handler.obtainMessage(MSG_EXCEPTION_TYPE,bleManager.getConnectionState()).sendToTarget();
        } else {

            if(debugEnabled) Log.i(TAG,"takeBond selected");

            if (this.bluetoothDevice == null)
            {
                Log.i(TAG, "-----No Perpherial to bind with");
            } else
            {

                // The UUID text is 36 characters; BondTask keeps only its first 16 bytes.
                UUID secureUUID = UUID.randomUUID();
                String token = secureUUID.toString();

                if(debugEnabled) Log.i(TAG,"secureToken: " + secureUUID.toString());


                // bondMode 0 resets local settings; bondMode 1 resets them only when the serial
                // saved at the last bond differs from hwSerialNumber; bondMode 2 resets nothing.
                if (this.bondMode == 0x00) {
                    this.settings.reset(System.currentTimeMillis());
                } else if (this.bondMode == 1)
                {

                    if(!SeagullDevice.hwSerialNumber.equals(this.settings.deviceAddress))
                    {
                        this.settings.reset(System.currentTimeMillis());
                    }
                }

                // Setting BUSY_STATUS_BOND and submitting happen under the instance lock, which
                // adoptBond takes for the same pair.
                synchronized (this) {
                    this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);

                    BondTask bondTask = new BondTask(token);

                    this.bleManager.submitTask(bondTask);
                }
            }
        }

        return TGReturnCode.SUCCESS;
    }


    /**
     * Bonds with a token the caller supplies, for example the one getBondToken returns. A null
     * token is refused with TGbondResultErrorBadTokenFormat and PARAMETER_ERROR; an already bonded
     * device returns SUCCESS at once.
     */
    public TGReturnCode adoptBond(String token, String key){
        if(debugEnabled) Log.d(TAG, "adoptBond called");

        if (!isConnected())
        {
            Log.e(TAG, "adoptBond: Device is not ready");
            return TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        }

        if(isBond()) {
            if(debugEnabled) Log.i(TAG, "adoptBond: current state is bonded, adoptBond abort");
            return TGReturnCode.SUCCESS;
        }
        if (token == null)
        {

            Log.e(TAG, "Bonding: ---> illegal arguments");
            if (this.handler != null) {
                this.handler.obtainMessage(POTENTIAL_BOND, BLE_DID_BOND, 0, SeagullEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat).sendToTarget();
            }
            eventBus.post(new BondEvent(3,null,SeagullEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat));
            return TGReturnCode.PARAMETER_ERROR;
        }

        if(!this.isBond()) {
            // Same bond status read as tryBond; a status still at 2 is reported as a read-back
            // time-out and returns ERROR.
            if (this.bondMode == 2)
                this.readBondStatus();
            if (this.bondMode == 2) {

                if (this.handler != null)
                    this.handler.obtainMessage(POTENTIAL_BOND, BLE_DID_BOND, 0, SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut).sendToTarget();
                eventBus.post(new BondEvent(3,null,SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut));
                return TGReturnCode.ERROR;
            }


            // Same settings reset rule as takeBond.
            if (this.bondMode == 0x00) {
                this.settings.reset(System.currentTimeMillis());
            } else if (this.bondMode == 1) {

                if (!SeagullDevice.hwSerialNumber.equals(this.settings.deviceAddress)) {
                    this.settings.reset(System.currentTimeMillis());
                }
            }

            synchronized (this) {
                this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);

                BondTask bondTask = new BondTask(token);
                bleManager.submitTask(bondTask);
            }
        }
        return TGReturnCode.SUCCESS;
    }

    /**
     * Forgets the bond on the phone side only: settings are reset and the saved address, serial
     * and token cleared, then TGbondResultTokenReleased is reported. No command goes to the band
     * and the connection state is left as it is.
     */
    public void releaseBond()
    {
        if(debugEnabled) Log.d(TAG, "releaseBond called");

        if(debugEnabled) Log.i(TAG, "TGbleManager: releaseBond");
        this.settings.reset(System.currentTimeMillis());
        this.settings.setDeviceName(null);
        this.settings.setDeviceAddress(null);
        this.settings.setFirmwareVersion(null);
        if(this.handler != null) {
            this.handler.obtainMessage(POTENTIAL_BOND, BLE_DID_BOND, 0, SeagullEnumInfo.TGbondResult.TGbondResultTokenReleased).sendToTarget();
        }
        eventBus.post(new BondEvent(3,null,SeagullEnumInfo.TGbondResult.TGbondResultTokenReleased));

    }

    /**
     * The eight zero parameters are ignored by sendPacket for codes that take none.
     */
    final void sendSimpleCommand(byte commandCode) {
        sendPacket(commandCode, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0);
    }

    /**
     * Params 5 to 8 are zero. Commands that carry eight parameters need sendBootControl or a
     * direct sendPacket call.
     */
    final void sendCommand(byte command, byte param1, byte param2, byte param3, byte param4) {
        sendPacket(command, param1, param2, param3, param4, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }


    final void sendBootControl(byte command, long firstValue, long secondValue) {
        // Each value goes out as 4 big-endian bytes, and bits above the low 32 are dropped.
        // For example, 0x12345678 becomes 12 34 56 78 in params 1 to 4, and the second value
        // fills params 5 to 8.
        sendPacket((byte) 0xFF,
                (byte) ((firstValue & 0xFF000000L) >> 24),
                (byte) ((firstValue & 0x00FF0000L) >> 16),
                (byte) ((firstValue & 0x0000FF00L) >> 8),
                (byte) ((firstValue & 0x000000FFL)),
                (byte) ((secondValue & 0xFF000000L) >> 24),
                (byte) ((secondValue & 0x00FF0000L) >> 16),
                (byte) ((secondValue & 0x0000FF00L) >> 8),
                (byte) ((secondValue & 0x000000FFL)));
    }

    /**
     * Builds one 20-byte command packet: 0x77, a length byte, the command code and its parameters,
     * zeros, and a checksum in byte 19. The length byte counts the code and its parameters: 1 for
     * a bare command, 2 with one parameter, 5 with four and 9 with eight. Nothing is sent when the
     * state is not connected; after writing it waits for an acknowledgement.
     */
    private void sendPacket(byte command, byte param1, byte param2, byte param3, byte param4, byte param5, byte param6, byte param7, byte param8) {

        if (!isConnected()) {
            Log.e(TAG, "try handshake but not connected");
            return;
        }

        byte[] handshakePacket = new byte[20];
        // clear out buffer to all zeros
        for (int i = 0; i < handshakePacket.length; i++) {
            handshakePacket[i] = 0;
        }
        // header byte, constant for all handshake commands
        handshakePacket[0] = 0x77;

        switch (command) {
            // The byte 0xFF from sendBootControl compares equal to -1 here, because Java bytes
            // are signed.
            case -1:
                // Boot control: byte 1 is 9, byte 2 holds 0xFF and the two 32-bit values fill
                // bytes 3 to 10.
                handshakePacket[1] = 0x9;
                handshakePacket[2] = -1;
                handshakePacket[3] = param1;
                handshakePacket[4] = param2;
                handshakePacket[5] = param3;
                handshakePacket[6] = param4;
                handshakePacket[7] = param5;
                handshakePacket[8] = param6;
                handshakePacket[9] = param7;
                handshakePacket[10] = param8;
                if (debugEnabled) Log.i(TAG, "hs: boot control handshake sent");
                break;
            // Commands without parameters put 1 in byte 1 and the code in byte 2.
            case 1:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 1;
                break;
            case 2:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 2;
                break;
            case 3:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 3;
                break;
            case 5:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 5;
                break;
            case 6:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 6;
                break;
            // Command 7 carries one parameter, the sync session id, so byte 1 is 2.
            case 7:
                handshakePacket[1] = 0x2;
                handshakePacket[2] = 7;
                handshakePacket[3] = param1;
                break;
            case 8:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 8;
                break;
            // Command 9 carries the four digits of a bond or identify code, so byte 1 is 5.
            case 9:
                handshakePacket[1] = 0x5;
                handshakePacket[2] = 9;
                handshakePacket[3] = param1;
                handshakePacket[4] = param2;
                handshakePacket[5] = param3;
                handshakePacket[6] = param4;
                break;
            case 10:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 10;
                break;
            case 11:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 11;
                break;
            case 12:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 12;
                break;
            case 13:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 13;
                break;
            // Command 14 carries the carrier profile number.
            case 14:
                handshakePacket[1] = 0x2;
                handshakePacket[2] = 14;
                handshakePacket[3] = param1;
                break;
            case 17:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 17;
                break;
            case 18:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 18;
                break;
            // Command 20 carries the eight bytes built by trySyncProfile.
            case 20:
                handshakePacket[1] = 0x9;
                handshakePacket[2] = 20;
                handshakePacket[3] = param1;
                handshakePacket[4] = param2;
                handshakePacket[5] = param3;
                handshakePacket[6] = param4;
                handshakePacket[7] = param5;
                handshakePacket[8] = param6;
                handshakePacket[9] = param7;
                handshakePacket[10] = param8;
                break;
            // An unlisted code is still sent, laid out like a bare command.
            default:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = command;
                if (debugEnabled) Log.i(TAG, String.format("hs: OOPS unknown handshake sent (cmd = 0x%02x)", command));
                break;
        }

        // calc packet checksum
        int sum = 0;
        // Bytes 1 to 18 are added as signed values, the sum is XORed with 0xFF and the cast keeps
        // the low 8 bits. For command 8: 1 + 8 = 9 and 9 ^ 0xFF = 246, so byte 19 is 0xF6.
        for (int i = 1; i < 19; i++) {
            sum += handshakePacket[i];
        }

        // Inverted checksum
        sum = sum ^ 0xFF;
        handshakePacket[19] = (byte) sum;

        // Only the first four bytes are logged.
        if (debugEnabled) {
            for (int i = 0; i < 4; i++) {
                Log.i(TAG, String.format("hs data: %02x", handshakePacket[i]));
            }
        }

        // Without the command characteristic nothing is written; the pause below may still apply.
        if (commandCharacteristic == null) {
            Log.w(TAG, "No handshake characteristic");
        } else {
            commandCharacteristic.setValue(handshakePacket);
            bleManager.writeCharacteristic(commandCharacteristic);
            bleManager.waitForAck(1000, 25);
        }

        // If the manager is still busy after waitForAck, a 60 ms pause spaces out the next
        // write. An interrupt here is only logged and the method returns normally.
        if (bleManager.getBusyStatus() != TGBusyStatus.BUSY_STATUS_FREE) {
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns one 20-byte real-time ECG notification into ten signed samples. The first packet after
     * ecgHeaderSent is cleared also sends a time, a sample rate of 256 and a comment header.
     * Samples go to bleHandler when set, otherwise to handler, and to ecgFileStream when that
     * stream is open.
     */
    private void handleEcgPacket(byte[] packet) {

        ecgPacketCount++;

        if (debugEnabled) Log.i(TAG, "Receive RT ECG Packet (UP):" + Arrays.toString(packet));
        // The header messages go out only on the first packet after ecgHeaderSent is cleared.
        // This method sets the flag but never resets it.
        if (!ecgHeaderSent) {
            ecgHeaderSent = true;
            // The timezone code goes into the header as a +HHMM or -HHMM offset.
            byte tzOffset = currentTimezoneCode();
            SimpleDateFormat localFormat = ByteCodec.formatHolder.get();
            String timeText = localFormat.format(new Date());
            String sessionHeader = buildSessionHeader();
            String header = "# SR: " + sampleRate + "\n";
            header += "# ";
            header += "ECG Real Time Recording, sensor: BMD-101, 256Hz\n# ";
            header += "apparent local UTC offset: " + formatTimezoneOffset(tzOffset) + "\n# ";
            header += "fHR: n/a \n";
            header += sessionHeader + "\n";
            // bleHandler takes precedence when set; the SAMPLERATE message carries 256 whatever
            // sampleRate holds.
            if (bleHandler != null) {
                bleHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_TS, 0, timeText);
                bleHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_SAMPLERATE, 256, null);
                bleHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_COMMENT, 0, header);
            } else {
                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_TS, 0, timeText).sendToTarget();
                }
                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_SAMPLERATE, 256).sendToTarget();
                }
                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_COMMENT, 0, header).sendToTarget();
                }
            }
        }

        // Samples are big-endian 16-bit two's complement: 0x01 0x00 is 256, and 0x80 0x01 is 32769
        // - 65536 = -32767. ecgLeftRight then sets the sign for the band side.
        for (int i = 0; i < 20; i += 2) {
            int sample = ((packet[i] & 0xff) << 8) + (packet[i + 1] & 0xff);
            if (sample >= 32768) {
                sample = sample - 65536;
            }
            sample = sample * ecgLeftRight;
            if (ecgFileStream != null) {
                String line = String.valueOf(sample) + "\n";
                try {
                    ecgFileStream.write(line.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bleHandler != null) {
                bleHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_SAMPLE, sample, null);
            } else {
                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_SAMPLE, sample, 0).sendToTarget();
                }
            }
        }

        // Both streams are flushed once per packet, and only when both are open.
        if (ecgFileStream != null && ecgLogFileStream != null) {
            try {
                ecgFileStream.flush();
                ecgLogFileStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * True when every byte equals -2, which is 0xFE as a signed Java byte; an empty array also
     * gives true. Each call logs at error level.
     */
    private static boolean isAllFE(byte[] src, byte want) {
        Log.e(TAG, "isTheSameByte: src" + Arrays.toString(src) + "   dest: 254");
        for (byte b : src) {
            if (b != -2) {
                return false;
            }
        }
        return true;
    }


    private void updateAge() {

        int oldage = age;

        Calendar birthDateCal = Calendar.getInstance();
        Calendar todayCal = Calendar.getInstance();

        // Calendar months are zero-based, the stored birth month is 1..12
        birthDateCal.set(birthYear, birthMonth - 1, birthDay);
        int yearDiff = todayCal.get(Calendar.YEAR) - birthDateCal.get(Calendar.YEAR);
        if (todayCal.get(Calendar.MONTH) < birthDateCal.get(Calendar.MONTH)
                || (todayCal.get(Calendar.MONTH) == birthDateCal.get(Calendar.MONTH)
                && todayCal.get(Calendar.DAY_OF_MONTH) < birthDateCal.get(Calendar.DAY_OF_MONTH))) {
            yearDiff--;
        }
        if (yearDiff >= 0 && yearDiff <= 255) {
            age = yearDiff;
        } else {
            age = 0;
            this.exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleUserBirthDateRejected_AgeOutOfRange;
            if (handler != null) {
                handler.obtainMessage(MSG_EXCEPTION_TYPE, exceptionEvent).sendToTarget();
            }
            eventBus.post(new ExceptionEvent(exceptionEvent));
        }
        // userConfigChanged is raised only when the computed age actually differs.
        if (age != oldage) {
            userConfigChanged = true;
        }
    }

    public void setBirthYear(int theYear) {

        if (theYear >= 1759 && theYear <= 2269) {
            if (birthYear != theYear) {
                birthYear = theYear;
                settings.userHeight = birthYear;
                settings.editor.putInt("NS000-027", birthYear);
                settings.editor.commit();
                userConfigChanged = true;
                updateAge();
            }
        } else {
            Log.e(TAG, "setBirthYear out of range: " + theYear);
        }
        if (debugEnabled) Log.i(TAG, "setBirthDate: y: " + birthYear + " m: " + birthMonth + " d: " + birthDay);
    }

    public void setBirthMonth(int theMonth) {

        if (theMonth > 0 && theMonth <= 12) {
            if (birthMonth != theMonth) {
                birthMonth = theMonth;
                settings.userAge = birthMonth;
                settings.editor.putInt("NS000-028", birthMonth);
                settings.editor.commit();
                userConfigChanged = true;
                updateAge();
            }
        } else {
            Log.e(TAG, "setBirthMonth out of range: " + theMonth);
        }
        if (debugEnabled) Log.i(TAG, "setBirthDate: y: " + birthYear + " m: " + birthMonth + " d: " + birthDay);
    }


    public void setBirthDay(int theDay) {

        if (theDay > 0 && theDay <= 31) {
            if (birthDay != theDay) {
                birthDay = theDay;
                settings.userGender = birthDay;
                settings.editor.putInt("NS000-029", birthDay);
                settings.editor.commit();
                userConfigChanged = true;
                updateAge();
            }
        } else {
            Log.e(TAG, "setBirthDay out of range: " + theDay);
        }
        if (debugEnabled) Log.i(TAG, "setBirthDate: y: " + birthYear + " m: " + birthMonth + " d: " + birthDay);
    }


    public void setFemale(boolean female) {

        if (getFemale() != female) {
            SeagullDevice.female = female;
            settings.dataReady = SeagullDevice.female;
            settings.editor.putBoolean("NS000-021", SeagullDevice.female);
            settings.editor.commit();
            userConfigChanged = true;
        }
        if (SeagullDevice.female) {
            if (debugEnabled) Log.i(TAG, "setFemale: true");
        } else {
            if (debugEnabled) Log.i(TAG, "setFemale: false");
        }
    }

    public void setDisplayImperialUnits(boolean select) {

        if (getDisplayImperialUnits() != select) {
            displayImperialUnits = select;
            settings.clockMode24h = displayImperialUnits;
            settings.editor.putBoolean("NS000-032", displayImperialUnits);
            settings.editor.commit();
            userConfigChanged = true;
        }
        if (displayImperialUnits) {
            if (debugEnabled) Log.i(TAG, "setDisplayImperialUnits: true");
        } else {
            if (debugEnabled) Log.i(TAG, "setDisplayImperialUnits: false");
        }
    }

    public void setDisplayTime24Hour(boolean value) {

        if (getDisplayTime24Hour() != value) {
            displayTime24Hour = value;
            settings.metricUnits = displayTime24Hour;
            settings.editor.putBoolean("NS000-030", displayTime24Hour);
            settings.editor.commit();
            userConfigChanged = true;
        }
        if (displayTime24Hour) {
            if (debugEnabled) Log.i(TAG, "setDisplayTime24Hour: true");
        } else {
            if (debugEnabled) Log.i(TAG, "setDisplayTime24Hour: false");
        }
    }


    public void setHeight(int lbsOrCm) {
        if (lbsOrCm >= 25 && lbsOrCm <= 250) {
            if (height != lbsOrCm) {
                height = lbsOrCm;
                settings.screenBrightness = height;
                settings.editor.putInt("NS000-023", height);
                settings.editor.commit();
                userConfigChanged = true;
            }
        } else {
            if (debugEnabled) Log.w(TAG, "setHeight out of range(25,250) cm: " + lbsOrCm);
        }
        if (debugEnabled) Log.i(TAG, "SetHeight in cm: " + lbsOrCm);
    }

    public void setWeight(int weight) {
        if (weight >= 100 && weight <= 13000) {
            if (SeagullDevice.weight != weight) {
                SeagullDevice.weight = weight;
                settings.unitSystem = SeagullDevice.weight;
                settings.editor.putInt("NS000-022", SeagullDevice.weight);
                settings.editor.commit();
                userConfigChanged = true;
            }
        } else {
            if (debugEnabled) Log.w(TAG, "setWeight (1/10 of kg): " + weight);
        }
        if (debugEnabled) Log.i(TAG, "setWeight (1/10 of kg): " + weight);
    }

    public void setBandOnRight(boolean value) {
        if (bandOnRight != value) {
            bandOnRight = value;
            settings.setAutoSync(bandOnRight);
            userConfigChanged = true;
            bandChanged = true;
        }

        if (value) {
            if (debugEnabled) Log.i(TAG, "setBandOnRight: True");
        } else {
            if (debugEnabled) Log.i(TAG, "setBandOnRight: False");
        }
    }

    public void setBandLocation(boolean value) {
        if (bandOnRight != value) {
            bandOnRight = value;
            settings.setAutoSync(bandOnRight);
            userConfigChanged = true;
            bandChanged = true;
        }
        if (value) {
            if (debugEnabled) Log.i(TAG, "setBandOnRight: True");
        } else {
            if (debugEnabled) Log.i(TAG, "setBandOnRight: False");
        }
    }

    public void setWalkingStepLength(int walkInCm) {
        if (walkInCm >= 0 && walkInCm <= 255) {
            if (walkingStepLength != walkInCm) {
                walkingStepLength = walkInCm;
                if (walkInCm == 0) {
                    runningStepLength = 0;
                    settings.setUserWeight(runningStepLength);
                }

                settings.timeZoneOffset = walkingStepLength;
                settings.editor.putInt("NS000-025", walkingStepLength);
                settings.editor.commit();
                userConfigChanged = true;
            }
        } else {
            Log.w(TAG, "setWalkingStepLength out of range(0,255):" + walkInCm);
        }
        if (debugEnabled) Log.i(TAG, "setWalkingStepLength" + walkInCm);
    }

    public void setRunningStepLength(int runInCm) {
        if (runInCm >= 0 && runInCm <= 255) {
            if (runningStepLength != runInCm) {
                runningStepLength = runInCm;
                if (runInCm == 0) {
                    walkingStepLength = 0;
                    settings.timeZoneOffset = walkingStepLength;
                    settings.editor.putInt("NS000-025", walkingStepLength);
                }
                settings.setUserWeight(runningStepLength);
                userConfigChanged = true;
            }
        } else {
            Log.e(TAG, "setRunningStepLength out of range(0,255):" + runInCm);
        }
        if (debugEnabled) Log.i(TAG, "setRunningStepLength: " + runInCm);
    }

    public void setGoalDurationHour(int durationInHour) {
        if (durationInHour >= 0 && durationInHour <= 23) {
            if (debugEnabled) Log.i(TAG, "setGoalDurationHour: " + durationInHour);
        } else {
            Log.e(TAG, "setGoalDurationHour: Timer disabled " + durationInHour);
        }

        if ((durationInHour >= 0 && durationInHour <= 23) || (settings.sleepSensitivity >= 0 && settings.sleepSensitivity <= 23)) {
            settings.setAlarmEnabled(false);
        }
        goalDurationHour = durationInHour;
        settings.sleepSensitivity = goalDurationHour;
        settings.editor.putInt("NS000-034", goalDurationHour);
        settings.editor.commit();
        userConfigChanged = true;
    }

    public void setGoalDurationMinute(int durationInMin) {
        if (durationInMin >= 0 && durationInMin <= 59) {
            if (debugEnabled) Log.i(TAG, "setGoalDurationMinute: " + durationInMin);
        } else {
            Log.w(TAG, "setGoalDurationMinute: Timer disabled " + durationInMin);
        }

        if ((durationInMin >= 0 && durationInMin <= 59) || (settings.batteryLevel >= 0 && settings.batteryLevel <= 59)) {
            settings.setAlarmEnabled(false);
        }
        durationMinute = durationInMin;
        settings.batteryLevel = durationMinute;
        settings.editor.putInt("NS000-037", durationMinute);
        settings.editor.commit();
        userConfigChanged = true;
    }

    public void setGoalDurationSecond(int durationInSec) {
        if (durationInSec >= 0 && durationInSec <= 59) {
            if (debugEnabled) Log.i(TAG, "setGoalDurationSecond: " + durationInSec);
        } else {
            Log.w(TAG, "setGoalDurationSecond: Timer disabled " + durationInSec);
        }

        if ((durationInSec >= 0 && durationInSec <= 59) || (settings.firmwareBuild >= 0 && settings.firmwareBuild <= 59)) {
            settings.setAlarmEnabled(false);
        }
        goalDurationSecond = durationInSec;
        settings.firmwareBuild = goalDurationSecond;
        settings.editor.putInt("NS000-038", goalDurationSecond);
        settings.editor.commit();
        userConfigChanged = true;
    }

    public void setGoalSteps(int stepGoal) {
        // The step goal must fit in 16 bits. Unlike the other setters, it commits and raises
        // userConfigChanged even when the value is unchanged.
        if (stepGoal >= 0 && stepGoal <= 65535) {
            goalSteps = stepGoal;
            settings.stepLength = goalSteps;
            settings.editor.putInt("NS000-033", goalSteps);
            settings.editor.commit();
            userConfigChanged = true;
            if (debugEnabled) Log.i(TAG, "setGoalSteps: " + stepGoal);
        }
        // if out of bounds, error
        else {
            Log.e(TAG, "setGoalSteps goal out of range(0,65535) " + stepGoal);
            this.exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleStepGoalRejected_OutOfRange;
            if (handler != null) {
                handler.obtainMessage(MSG_EXCEPTION_TYPE, exceptionEvent).sendToTarget();
            }
            eventBus.post(new ExceptionEvent(exceptionEvent));
        }
    }

	/* Alarm settings */
	public void setAlarmHour(int hour) {
		if (hour >= 0 && hour <= 23) {
			if (this.debugEnabled) {
				Log.i(TAG, "setAlarmHour: " + hour);
			}
		} else {
			Log.e(TAG, "setAlarmHour: Alarm disabled" + hour);
		}

		alarmHour = hour;
		this.settings.hardwareBuild = alarmHour;
		this.settings.editor.putInt("NS000-035", alarmHour);
		this.settings.editor.commit();
		// Marks settings as needing a sync with the band, and userConfigChanged records that the alarm
		// itself changed.
		this.settings.setNotificationsEnabled(false);
		userConfigChanged = true;
	}

	public void setAlarmMinute(int minute) {
		if (minute >= 0 && minute <= 59) {
			if (this.debugEnabled) {
				Log.i(TAG, "setAlarmMinute: " + minute);
			}
		} else {
			Log.e(TAG, "setAlarmMinute: Alarm disabled" + minute);
		}

		alarmMinute = minute;
		this.settings.syncCount = alarmMinute;
		this.settings.editor.putInt("NS000-036", alarmMinute);
		this.settings.editor.commit();
		this.settings.setNotificationsEnabled(false);
		userConfigChanged = true;
	}

	public void setAlarmRepeat(int repeat) {
		if (repeat >= 0 && repeat <= 255) {
			if (this.debugEnabled) {
				Log.i(TAG, "setAlarmRepeat: " + repeat);
			}
		} else {
			Log.e(TAG, "setAlarmRepeat: Out of range(0,255) information discarded, was: " + repeat
					+ ", now: " + (repeat & 0xff));
		}

		alarmMask = repeat;
		this.settings.flags = alarmMask;
		this.settings.editor.putInt("NS000-039", alarmMask);
		this.settings.editor.commit();
		this.settings.setNotificationsEnabled(false);
		userConfigChanged = true;
	}
	 
	public String getAdvName() {
		return advName;
	}

	public static String getProductID() {
		return productId;
	}

	public String getHwModel() {
		return hwModel;
	}

	public String getHwSerialNumber() {
		return hwSerialNumber;
	}

	public String getHwManufacturer() {
		return hwManufacturer;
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

	public String getMfgId() {
		return mfgId;
	}

	public String getBondToken() {
		return settings.firmwareVersion;
	}

	/* Device identification */
	public String getConnectionID() {
		String address;
		if (this.bluetoothDevice != null) {
			address = this.bluetoothDevice.getAddress();
		} else {
			address = null;
		}

		return address;
	}

	/* Get Device Setting */
	public boolean getFemale() {
		return female;
	}

	public int getAge() {
		return age;
	}

	public int getBirthDay() {
		return birthDay;
	}

	public int getBirthMonth() {
		return birthMonth;
	}

	public int getBirthYear() {
		return birthYear;
	}

	public int getHeight() {
		return height;
	}

	public int getWeight() {
		return weight;
	}

	public boolean getBandLocation() {
		return bandOnRight;
	}

	public int getWalkingStepLength() {
		return walkingStepLength;
	}

	public int getRunningStepLength() {
		return runningStepLength;
	}

	public int getGoalDurationHour() {
		return goalDurationHour;
	}

	public int getGoalDurationMinutes() {
		return durationMinute;
	}

	public int getGoalDurationSecond() {
		return goalDurationSecond;
	}

	public int getGoalSteps() {
		return goalSteps;
	}

	public int getAlarmHour() {
		return alarmHour;
	}

	public int getAlarmMinute() {
		return alarmMinute;
	}

	public int getAlarmRepeat() {
		return alarmMask;
	}

	public boolean getDisplayImperialUnits() {
		return displayImperialUnits;
	}

	public boolean getDisplayTime24Hour() {
		return displayTime24Hour;
	}

	public boolean getBandOnRight() {
		return bandOnRight;
	}

	/* Device Data Aquisition */
	public int getBatteryLevel() {
		int level;
		if (!this.isBond()) {
			level = TGReturnCode.ERROR_DEVICE_NOT_BOND.getValue();
		} else {
			level = batteryLevel;
		}

		return level;
	}

	/* Functional commands */
	public TGReturnCode fwDown(String filePath, String fileName) {
		if (this.debugEnabled) {
			Log.d(TAG, "fwDown(String filePath, String fileName) called");
		}

		TGReturnCode tgReturnCode;
		if (!this.isBond()) {
			Log.e(TAG, "fwDown: device is not bond yet");
			tgReturnCode = TGReturnCode.ERROR_DEVICE_NOT_BOND;
		} else if (this.rejectIfBusy("fwDown")) {
			tgReturnCode = TGReturnCode.BUSY;
		} else {

			this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);
			FirmwareDownTask task = new FirmwareDownTask(filePath, fileName);
			this.bleManager.submitTask(task);
			tgReturnCode = TGReturnCode.SUCCESS;
		}

		return tgReturnCode;
	}

	public TGReturnCode fwDown() {
		if (this.debugEnabled) {
			Log.d(TAG, "fwDown called");
		}

		TGReturnCode tgReturnCode;
		if (!this.isBond()) {
			Log.e(TAG, "fwDown: device is not bond yet");
			tgReturnCode = TGReturnCode.ERROR_DEVICE_NOT_BOND;
		} else if (this.rejectIfBusy("fwDown")) {
			tgReturnCode = TGReturnCode.BUSY;
		} else {

			this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);
			FirmwareDownTask task = new FirmwareDownTask(null, null);
			this.bleManager.submitTask(task);
			tgReturnCode = TGReturnCode.SUCCESS;
		}

		return tgReturnCode;
	}

	public void enableFWfilter() {
		this.fwFilterEnabled = true;
	}

	public void disableFWfilter() {
		this.fwFilterEnabled = false;
	}

	public TGReturnCode askCurrentCount() {
		if (this.debugEnabled) {
			Log.d(TAG, "askCurrentCount called");
		}

		TGReturnCode tgReturnCode;
		if (!this.isBond()) {
			Log.e(TAG, "askCurrentCount:   device is not bond yet ");
			tgReturnCode = TGReturnCode.ERROR_DEVICE_NOT_BOND;
		} else if (this.rejectIfBusy("askCurrentCount")) {
			tgReturnCode = TGReturnCode.BUSY;
		} else {

			this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_CURRENTCOUNT);
			CurrentCountTask task = new CurrentCountTask();
			this.bleManager.submitTask(task);
			tgReturnCode = TGReturnCode.SUCCESS;
		}

		return tgReturnCode;
	}

	public TGReturnCode startRealTimeSport() {
		if (this.debugEnabled) {
			Log.d(TAG, "startRealTimeSport() called");
		}

		TGReturnCode tgReturnCode;
		if (!this.isBond()) {
			Log.e(TAG, "askCurrentCount:   device is not bond yet ");
			tgReturnCode = TGReturnCode.ERROR_DEVICE_NOT_BOND;
		} else if (!this.sportRunning && this.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_FREE) {
			this.countLow = 0;
			this.countHigh = 0;
			this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SPORTS);
			CurrentCountTask task = new CurrentCountTask(true);
			this.bleManager.submitTask(task);
			tgReturnCode = TGReturnCode.SUCCESS;
		} else if (this.rejectIfBusy("startRealTimeSport")) {
			tgReturnCode = TGReturnCode.BUSY;
		} else {
			Log.i(TAG, "Realtime sports is already in progress");
			tgReturnCode = TGReturnCode.BUSY;
		}

		return tgReturnCode;
	}

	public void stopRealTimeSport() {
		if (this.debugEnabled) {
			Log.d(TAG, "stopRealTimeSport() called");
		}

		this.sendSimpleCommand((byte)18);
		this.sportRunning = false;
		if (this.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_SPORTS) {
			this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
		}

	}

	public TGReturnCode startRealTimeECG() {
		if (this.debugEnabled) {
			Log.d(TAG, "startRealTimeECG called");
		}

		TGReturnCode tgReturnCode;
		if (!this.isBond()) {
			Log.e(TAG, "startRealTimeECG:   device is not bond yet ");
			tgReturnCode = TGReturnCode.ERROR_DEVICE_NOT_BOND;
		} else if (this.rejectIfBusy("startRealTimeECG")) {
			tgReturnCode = TGReturnCode.BUSY;
		} else {

			this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_REALTIME);
			RealTimeEcgTask task = new RealTimeEcgTask();
			this.bleManager.submitTask(task);
			tgReturnCode = TGReturnCode.SUCCESS;
		}

		return tgReturnCode;
	}


	public void stopRealTimeECG() {
		if (this.debugEnabled) {
			Log.d(TAG, "stopRealTimeECG called");
		}

		if (!this.isBond()) {
			Log.e(TAG, "stopRealTimeECG:   device is not bond yet ");
		} else if (this.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_REALTIME) {
			this.ecgRunning = false;
			this.bleManager.getConnectFuture().cancel(true);
			this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
		} else if (this.debugEnabled) {
			Log.d(TAG, "stopRealTimeECG: real time ecg is not started yet");
		}
	}

	public void setECGTimeout(int timeout) {
		if (timeout >= 3 && timeout <= 30) {
			this.ecgTimeout = timeout;
		}

	}

	public TGReturnCode startSyncData() {
		if (this.debugEnabled) {
			Log.d(TAG, "startSyncData called");
		}

		TGReturnCode tgReturnCode;
		if (!this.isBond()) {
			Log.e(TAG, "startSyncData: is not in bond state");
			tgReturnCode = TGReturnCode.ERROR_DEVICE_NOT_BOND;
		} else if (this.rejectIfBusy("startSyncData")) {
			tgReturnCode = TGReturnCode.BUSY;
		} else {

			this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SYNC);
			SyncDataTask task = new SyncDataTask();
			this.bleManager.submitTask(task);
			tgReturnCode = TGReturnCode.SUCCESS;
		}

		return tgReturnCode;
	}

	/* Sync configuration */
	public void enableSyncFilter() {
		if (this.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_SYNC) {
			Log.w(TAG, "Sync in progress, filter setting will be applied for next sync operation.");
		}

		this.syncFilterEnabled = true;
	}

	public void disableSyncFilter() {
		if (this.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_SYNC) {
			Log.w(TAG, "Sync in progress, filter setting will be applied for next sync operation.");
		}

		this.syncFilterEnabled = false;
	}

	private String buildSessionHeader() {
		String header = "#\n# upload Time (GMT): "
				+ ByteCodec.formatHolder.get().format(new Date()) + " session# "
				+ this.sessionNumber + "\n# ";
		header = header + advName + ", hv:" + hwVersion + ", fv:"
				+ fwVersion + ", sv:" + swVersion + ", sdk:"
				+ TGBleManager.getVersion() + " (" + productId
				+ "/invalid" + ")\n# ";

		header = header + "mfgID: " + mfgId + "\n# ";
		header = header + "Android version: " + Build.VERSION.RELEASE + "\n# ";

		header = header + "Age: " + age + "\n# ";
		header = header + "Female: " + female + "\n# ";
		header = header + "On Right Wrist?: " + bandOnRight + "\n# ";
		header = header + "Height(cm): " + height + ", Weight(.1kg): "
				+ weight + "\n# ";
		header = header + "Wstep(cm): " + walkingStepLength + " Rstep(cm): "
				+ runningStepLength;
		return header;
	}

	// Encodes the local UTC offset as (hours << 2) | quarter hours.
	private static byte currentTimezoneCode() {
		int now = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
		int code = now / 3600;
		int minutes = now % 3600 / 60;
		if (code < -16) {
			code = -16;
		} else if (code > 16) {
			code = 16;
		}

		int quarters;
		if (minutes > 7 && minutes <= 22) {
			quarters = 1;
		} else if (minutes > 22 && minutes <= 37) {
			quarters = 2;
		} else if (minutes > 37 && minutes <= 52) {
			quarters = 3;
		} else {
			quarters = 0;
		}

		return (byte) (code << 2 & 0xfc | quarters);
	}

	// Decodes a timezone code into a "+HHMM" / "-HHMM" string.
	private static String formatTimezoneOffset(int timezone) {
		byte hour = (byte) ((timezone & 0x7C) >> 2);
		int minute = (timezone & 0x03) * 15;

		String offset;
		if ((timezone & ~0x7f) == -128) {
			offset = String.format("%03d%02d", Integer.valueOf(0xffffffe0 | hour), Integer.valueOf(minute));
		} else {
			offset = String.format("+%02d%02d", Integer.valueOf(hour), Integer.valueOf(minute));
		}
		return offset;

	}

	public TGReturnCode eraseData() {
		if (this.debugEnabled) {
			Log.d(TAG, "eraseData called");
		}

		TGReturnCode tgReturnCode;
		if (!this.isBond()) {
			Log.e(TAG, "eraseData:   device is not bond yet ");
			tgReturnCode = TGReturnCode.ERROR_DEVICE_NOT_BOND;
		} else if (this.rejectIfBusy("eraseData")) {
			tgReturnCode = TGReturnCode.BUSY;
		} else {

			this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
			EraseTask task = new EraseTask();
			this.bleManager.submitTask(task);
			tgReturnCode = TGReturnCode.SUCCESS;
		}

		return tgReturnCode;
	}

	public String deviceIdentify() {
		String identity = null;
		if (this.isBond()) {
			Random generator = new Random();
			int firstDigit = generator.nextInt(9);
			int secondDigit = generator.nextInt(9);
			int thirdDigit = generator.nextInt(9);
			int fourthDigit = generator.nextInt(9);
			this.sendCommand((byte) 9, (byte) firstDigit, (byte) secondDigit, (byte) thirdDigit, (byte) fourthDigit);
			identity = String.format("%d%d%d%d", firstDigit, secondDigit, thirdDigit, fourthDigit);
		}

		return identity;
	}

	private boolean rejectIfBusy(String caller) {
		boolean busy = true;
		TGBusyStatus status = this.bleManager.getBusyStatus();
		if (status != TGBusyStatus.BUSY_STATUS_FREE && status != TGBusyStatus.BUSY_STATUS_BATTERY && status != TGBusyStatus.BUSY_STATUS_PROFILE) {
			Log.e(TAG, caller + "(): called failed, current work is: " + this.bleManager.getBusyStatus());
		} else {
			busy = false;
		}

		return busy;
	}

	public boolean isTaskExecutorFree() {
		boolean free = false;
		TGBusyStatus status = this.bleManager.getBusyStatus();
		if (status == TGBusyStatus.BUSY_STATUS_FREE || status == TGBusyStatus.BUSY_STATUS_BATTERY || status == TGBusyStatus.BUSY_STATUS_PROFILE) {
			free = true;
		}

		return free;
	}

	/* Device reset */
	public void resetBand() {
		if (this.debugEnabled) {
			Log.d(TAG, "resetBand called");
		}

		// Local settings are reset with the current time in epoch milliseconds, the unit of the
		// stored alarm time, before the band is told to return to shipping mode.
		this.settings.reset(System.currentTimeMillis());
		this.sendSimpleCommand((byte)11);
		Log.i(TAG, "restore to shipping mode");
	}

	public void enableVBM() {
		if (this.debugEnabled) {
			Log.d(TAG, "enableVBM called");
		}

		this.sendSimpleCommand((byte)12);
		Log.i(TAG, "Toggle VBM on");
	}

	public void disableVBM() {
		if (this.debugEnabled) {
			Log.d(TAG, "disableVBM called");
		}

		this.sendSimpleCommand((byte)13);
		Log.i(TAG, "Toggle VBM off");
	}

	public void setCarrierProfile(int profileNumber) {
		this.sendCommand((byte)14, (byte)profileNumber, (byte)0, (byte)0, (byte)0);
		Log.i(TAG, "Set Carrier Profile to " + profileNumber);

		try {
			this.bleManager.disconnect();
			this.bleManager.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public TGReturnCode trySyncProfile(int year, int month, int day, int age) {
		TGReturnCode result;
		if(!this.isBond()) {
			result = TGReturnCode.ERROR_DEVICE_NOT_BOND;
		} else {
			// Each value goes as a high byte (value / 256) and then a low byte (the cast keeps the
			// low 8 bits). For example, year 2000 sends 7 and then 208. Here age is the parameter,
			// which shadows the static field.
			this.sendPacket((byte)20, (byte)(year / 256), (byte)year, (byte)(month / 256), (byte)month, (byte)(day / 256), (byte)day, (byte)(age / 256), (byte)age);
			result = TGReturnCode.SUCCESS;
		}

		return result;
	}

	public TGReturnCode trySyncTime() {
		TGReturnCode result;
		if(!this.isBond()) {
			result = TGReturnCode.ERROR_DEVICE_NOT_BOND;
		} else {
			if(this.debugEnabled) {
				Log.i(TAG, "Requare for user profile update.");
			}

			ProfileUpdateTask task = new ProfileUpdateTask(this.profileCharacteristic, 0);
			this.bleManager.submitTask(task);
			result = TGReturnCode.SUCCESS;
		}

		return result;
	}

	/* LSQS vibration commands */
	public TGReturnCode setVibrationLSQS() {
		if (this.debugEnabled) {
			Log.d(TAG, "setVibrationLSQS called");
		}

		TGReturnCode tgReturnCode;
		if (!this.isBond()) {
			Log.e(TAG, "setVibrationLSQS:   device is not bond yet ");
			tgReturnCode = TGReturnCode.ERROR_DEVICE_NOT_BOND;
		} else if (this.rejectIfBusy("setVibrationLSQS")) {
			tgReturnCode = TGReturnCode.BUSY;
		} else {

			this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_VIB_LSQS);
			VibrationSettingsTask task = new VibrationSettingsTask();
			this.bleManager.submitTask(task);
			tgReturnCode = TGReturnCode.SUCCESS;
		}

		return tgReturnCode;
	}

	/* LSQS vibration settings */
	public void setVibrationLSQSFirstHour(int value) {
		this.settings.heartRateZone = value;
		this.settings.editor.putInt("NS000-056", value);
		this.settings.editor.commit();
	}

	public void setVibrationLSQSFirstMinute(int value) {
		this.settings.calorieGoal = value;
		this.settings.editor.putInt("NS000-057", value);
		this.settings.editor.commit();
	}

	public void setVibrationLSQSSecondHour(int value) {
		this.settings.distanceGoal = value;
		this.settings.editor.putInt("NS000-058", value);
		this.settings.editor.commit();
	}

	public void setVibrationLSQSSecondMinute(int value) {
		this.settings.activeMinutesGoal = value;
		this.settings.editor.putInt("NS000-059", value);
		this.settings.editor.commit();
	}

	public void setVibrationLSQSFirstThreshold(int value) {
		this.settings.reminderInterval = value;
		this.settings.editor.putInt("NS000-060", value);
		this.settings.editor.commit();
	}

	public void setVibrationLSQSSecondThreshold(int value) {
		this.settings.displayMode = value;
		this.settings.editor.putInt("NS000-061", value);
		this.settings.editor.commit();
	}

    static void parsePedometryRecord(SeagullDevice device, byte[] record) {
        if ((record[1] & 0xff) == 238) {
            String line = "";
            long time = ((record[2] & 0xff) << 24) + ((record[3] & 0xff) << 16) + ((record[4] & 0xff) << 8)
                    + (record[5] & 0xff);
            String timeText = ByteCodec.formatHolder.get().format(new Date(time * 1000L));
            String header = device.buildSessionHeader();
            new StringBuilder(String.valueOf(header))
                    .append("\n#\n#      GMT Time              Steps   TCalo    Dist   ACalo    sBPM    ener    mode  sPhase\n");
            new StringBuilder(String.valueOf(line)).append(timeText).append(": ");
            int steps = ((record[6] & 0xff) << 8) + (record[7] & 0xff);
            int totalCalories = ((record[8] & 0xff) << 8) + (record[9] & 0xff);
            int distance = ((record[10] & 0xff) << 8) + (record[11] & 0xff);
            int activeCalories = ((record[12] & 0xff) << 8) + (record[13] & 0xff);
            int sportsBpm = ((record[14] & 0xff) << 8) + (record[15] & 0xff);
            int energy = ((record[16] & 0xff) << 8) + (record[17] & 0xff);
            int mode = record[18] & 0xff;
            int sleepPhase = record[19] & 0xff;
            if (mode >= 0 && mode <= 255 || (mode & 0xff) == 254 && (sleepPhase & 0xff) == 254) {
                int walkSeconds = 0;
                int runSeconds = 0;
                if ((mode & 0xff) != 254 || (sleepPhase & 0xff) != 254) {
                    // each nibble of the mode byte holds a duration in 4-second units
                    walkSeconds = (record[18] & 0xf) << 2;
                    runSeconds = (record[18] >>> 4 & 0xf) << 2;
                }
                if (device.lastPedometryTime != 0L && device.lastPedometryTime >= time
                        && (device.lastPedometryTime != time || (mode & 0xff) != 254 || (sleepPhase & 0xff) != 254)) {
                    if (device.debugEnabled) {
                        Log.i(TAG, "------ old data: Don't send");
                    }
                    if (device.debugEnabled) {
                        Log.i(TAG, new StringBuilder("PED recording: ").append(time).append(", last recording: ")
                                .append(device.lastPedometryTime).toString());
                    }
                } else {
                    // counters are 16 bit and may wrap around, unless this is a reset record
                    int canWrap = 1;
                    if ((mode & 0xff) == 254 && (sleepPhase & 0xff) == 254) {
                        canWrap = 0;
                    } else if (steps == 0 && totalCalories == 0 && distance == 0) {
                        canWrap = 0;
                    }
                    int stepsDelta;
                    if (steps > device.lastSteps) {
                        stepsDelta = steps - device.lastSteps;
                    } else if (steps == device.lastSteps) {
                        stepsDelta = 0;
                    } else if (canWrap != 0) {
                        stepsDelta = steps + (65535 - device.lastSteps);
                    } else {
                        stepsDelta = steps;
                    }
                    int totalCaloriesDelta;
                    if (totalCalories > device.lastTotalCalories) {
                        totalCaloriesDelta = totalCalories - device.lastTotalCalories;
                    } else if (totalCalories == device.lastTotalCalories) {
                        totalCaloriesDelta = 0;
                    } else if (canWrap != 0) {
                        totalCaloriesDelta = totalCalories + (65535 - device.lastTotalCalories);
                    } else {
                        totalCaloriesDelta = totalCalories;
                    }
                    int distanceDelta;
                    if (distance > device.lastDistance) {
                        distanceDelta = distance - device.lastDistance;
                    } else if (distance == device.lastDistance) {
                        distanceDelta = 0;
                    } else if (canWrap != 0) {
                        distanceDelta = distance + (65535 - device.lastDistance);
                    } else {
                        distanceDelta = distance;
                    }
                    int activeCaloriesDelta;
                    if (activeCalories > device.lastActiveCalories) {
                        activeCaloriesDelta = activeCalories - device.lastActiveCalories;
                    } else if (activeCalories == device.lastActiveCalories) {
                        activeCaloriesDelta = 0;
                    } else if (canWrap != 0) {
                        activeCaloriesDelta = activeCalories + (65535 - device.lastActiveCalories);
                    } else {
                        activeCaloriesDelta = activeCalories;
                    }
                    int energyDelta;
                    if (energy > device.lastEnergy) {
                        energyDelta = energy - device.lastEnergy;
                    } else if (energy == device.lastEnergy) {
                        energyDelta = 0;
                    } else if (canWrap != 0) {
                        energyDelta = energy + (65535 - device.lastEnergy);
                    } else {
                        energyDelta = energy;
                    }
                    if ((mode & 0xff) != 254 || (sleepPhase & 0xff) != 254) {
                        if (activeCaloriesDelta > totalCaloriesDelta) {
                            Log.w(TAG, "pedometryRecord - INCONSISTENT actCalorie value suppressed, suspect FW restart!");
                        } else {
                            int restSeconds = (int) (time - device.lastPedometryTime - walkSeconds - runSeconds);
                            int activityMode;
                            if (restSeconds >= walkSeconds
                                    && restSeconds >= runSeconds) {
                                activityMode = 7;
                            } else if (walkSeconds >= restSeconds && walkSeconds >= runSeconds) {
                                activityMode = 1;
                            } else {
                                activityMode = 2;
                            }
                            if (device.bleHandler != null) {
                                device.bleHandler.onDataReceived(MSG_HISTORY_PED, MSG_HISTORY_PED_TS, 0, timeText);
                                device.bleHandler.onDataReceived(MSG_HISTORY_PED, MSG_HISTORY_PED_STEPS, stepsDelta, 0);
                                device.bleHandler.onDataReceived(MSG_HISTORY_PED, MSG_HISTORY_PED_CALORIES, totalCaloriesDelta, 0);
                                device.bleHandler.onDataReceived(MSG_HISTORY_PED, MSG_HISTORY_PED_DISTANCE, distanceDelta, 0);
                                device.bleHandler.onDataReceived(MSG_HISTORY_PED, MSG_HISTORY_PED_ACTCALORIES, activeCaloriesDelta, 0);
                                device.bleHandler.onDataReceived(MSG_HISTORY_PED, MSG_HISTORY_PED_STEPBPM, sportsBpm, 0);
                                device.bleHandler.onDataReceived(MSG_HISTORY_PED, MSG_HISTORY_PED_ENERGY, energyDelta, 0);
                                device.bleHandler.onDataReceived(MSG_HISTORY_PED, MSG_HISTORY_PED_MODE, activityMode, 0);
                                device.bleHandler.onDataReceived(MSG_HISTORY_PED, MSG_HISTORY_PED_SLEEPPHASE, sleepPhase, 0);
                                device.bleHandler.onDataReceived(MSG_HISTORY_PED, MSG_HISTORY_PED_SEDENTARY, restSeconds, 0);
                                device.bleHandler.onDataReceived(MSG_HISTORY_PED, MSG_HISTORY_PED_WALKING, walkSeconds, 0);
                                device.bleHandler.onDataReceived(MSG_HISTORY_PED, MSG_HISTORY_PED_RUNNING, runSeconds, 0);
                            } else if (device.handler != null) {
                                device.handler.obtainMessage(MSG_HISTORY_PED, MSG_HISTORY_PED_TS, 0, timeText).sendToTarget();
                                device.handler.obtainMessage(MSG_HISTORY_PED, MSG_HISTORY_PED_STEPS, stepsDelta, 0).sendToTarget();
                                device.handler.obtainMessage(MSG_HISTORY_PED, MSG_HISTORY_PED_CALORIES, totalCaloriesDelta, 0).sendToTarget();
                                device.handler.obtainMessage(MSG_HISTORY_PED, MSG_HISTORY_PED_DISTANCE, distanceDelta, 0).sendToTarget();
                                device.handler.obtainMessage(MSG_HISTORY_PED, MSG_HISTORY_PED_ACTCALORIES, activeCaloriesDelta, 0).sendToTarget();
                                device.handler.obtainMessage(MSG_HISTORY_PED, MSG_HISTORY_PED_STEPBPM, sportsBpm, 0).sendToTarget();
                                device.handler.obtainMessage(MSG_HISTORY_PED, MSG_HISTORY_PED_ENERGY, energyDelta, 0).sendToTarget();
                                device.handler.obtainMessage(MSG_HISTORY_PED, MSG_HISTORY_PED_MODE, activityMode, 0).sendToTarget();
                                device.handler.obtainMessage(MSG_HISTORY_PED, MSG_HISTORY_PED_SLEEPPHASE, sleepPhase, 0).sendToTarget();
                                device.handler.obtainMessage(MSG_HISTORY_PED, MSG_HISTORY_PED_SEDENTARY, restSeconds, 0).sendToTarget();
                                device.handler.obtainMessage(MSG_HISTORY_PED, MSG_HISTORY_PED_WALKING, walkSeconds, 0).sendToTarget();
                                device.handler.obtainMessage(MSG_HISTORY_PED, MSG_HISTORY_PED_RUNNING, runSeconds, 0).sendToTarget();
                            }
                        }
                    }
                    device.lastPedometryTime = time;
                }
                device.lastSteps = steps;
                device.lastTotalCalories = totalCalories;
                device.lastDistance = distance;
                device.lastEnergy = energy;
                device.lastActiveCalories = activeCalories;
            }
            device.receivedPedometrySize += 20;
            return;
        }
        int byteSum = 0;
        for (int index = 0; index < 20; index++) {
            byteSum += record[index] & 0xff;
        }
        String message;
        if (byteSum == 0) {
            message = "BLANK record -- ignore";
            device.blankRecordCount++;
        } else if (byteSum == 5100) {
            message = "TERMINAL record -- ignore";
        } else {
            message = "padding record -- ignore";
            device.blankRecordCount = 0;
        }
        if (device.debugEnabled) {
            Log.i(TAG, new StringBuilder("PEDOMETERY padding record: ").append(Arrays.toString(record)).toString());
        }
        Log.i(TAG, new StringBuilder("PEDOMETERY message: ").append(message).toString());
    }

    static void parseEcgHistoryRecord(SeagullDevice device, byte[] record) {
        if ((record[0] & 0xff) == 255 && (record[1] & 0xff) == 255 && (record[2] & 0xff) == 255 && (record[3] & 0xff) == 255
                && (record[4] & 0xff) == 255 && (record[5] & 0xff) == 255 && (record[6] & 0xff) == 255 && (record[7] & 0xff) == 255) {
            if (device.debugEnabled) {
                Log.v(TAG, "ECG History padding record");
                return;
            }
        } else {
            // a header record starts with "ECGF" followed by four zero bytes
            if ((record[0] & 0xff) != 69 || (record[1] & 0xff) != 67 || (record[2] & 0xff) != 71 || (record[3] & 0xff) != 70
                    || (record[4] & 0xff) != 0 || (record[5] & 0xff) != 0 || (record[6] & 0xff) != 0 || (record[7] & 0xff) != 0) {
                if (device.ecgHeaderPending) {
                    Log.e(TAG, "sync error looking for ECG History header");
                    return;
                }
                for (int index = 0; index < 20; index += 2) {
                    device.ecgReceivedLength += 2;
                    int sample = ((record[index] & 0xff) << 8) + (record[index + 1] & 0xff);
                    // Samples are big-endian two's complement, so 0xFFFE becomes -2 and 0x8000
                    // becomes -32768.
                    if (sample >= 32768) {
                        sample -= 65536;
                    }
                    if (device.ecgReceivedLength <= device.ecgExpectedLength) {
                        if (device.ecgActive) {
                            if (device.bleHandler != null) {
                                device.bleHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_SAMPLE, sample, null);
                            } else if (device.handler != null) {
                                device.handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_SAMPLE, sample, 0).sendToTarget();
                            }
                        }
                        device.receivedEcgSize += 2;
                    }
                    if (device.ecgReceivedLength >= device.ecgExpectedLength) {
                        if (device.ecgReceivedLength == device.ecgExpectedLength) {
                            if (device.ecgActive) {
                                device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedNormally;
                                device.lastEcgRecordTime = device.ecgRecordTime;
                                if (device.bleHandler != null) {
                                    device.bleHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_FINALHR, device.ecgHeartRate, null);
                                    device.bleHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_STOP, 0, device.ecgResult);
                                } else {
                                    if (device.handler != null) {
                                        device.handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_FINALHR, device.ecgHeartRate).sendToTarget();
                                    }
                                    if (device.handler != null) {
                                        device.handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_STOP, 0, device.ecgResult).sendToTarget();
                                    }
                                }
                            }
                            if (device.debugEnabled) {
                                Log.i(TAG, new StringBuilder("ECG History recording complete: ").append(device.ecgExpectedLength)
                                        .append(device.ecgReceivedLength).toString());
                            }
                        }
                        device.ecgHeaderPending = true;
                    }
                }
                return;
            }
            if (!device.ecgHeaderPending) {
                Log.e(TAG, new StringBuilder("sync error, unexpected ECG History header: expect data: ")
                        .append(device.ecgExpectedLength).append(" only: ").append(device.ecgReceivedLength).toString());
                device.ecgHeaderPending = true;
            }
            if (device.ecgHeaderPending) {
                device.ecgHeaderPending = false;
                device.ecgRecordTime = ((record[8] & 0xff) << 24) + ((record[9] & 0xff) << 16) + ((record[10] & 0xff) << 8)
                        + (record[11] & 0xff);
                device.ecgExpectedLength = ((record[12] & 0xff) << 24) + ((record[13] & 0xff) << 16) + ((record[14] & 0xff) << 8)
                        + (record[15] & 0xff);
                byte timeKey = record[16];
                device.ecgHeartRate = record[17] & 0xff;
                if (device.debugEnabled) {
                    Log.i(TAG, new StringBuilder("ECG History: timeKey: ").append(timeKey).toString());
                }
                device.ecgReceivedLength = 0;
                String timeText = ByteCodec.formatHolder.get()
                        .format(new Date(device.ecgRecordTime * 1000L));
                if (device.lastEcgRecordTime != 0L && device.lastEcgRecordTime >= device.ecgRecordTime) {
                    Log.i(TAG, new StringBuilder("TGBleManager: ECG Hist SUPPRESSED ").append(device.ecgRecordTime).toString());
                    device.ecgActive = false;
                } else {
                    Log.i(TAG, new StringBuilder("ECG Hist recording").append(device.ecgRecordTime).toString());
                    device.ecgActive = true;
                    Log.i(TAG, new StringBuilder("ECG History recording Starting: OLD: ").append(device.lastEcgRecordTime)
                            .append(", LAST: ").append(device.ecgRecordTime).toString());
                }
                if (device.ecgActive) {
                    if (device.bleHandler != null) {
                        device.bleHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_TS, 0, timeText);
                    } else if (device.handler != null) {
                        device.handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_TS, 0, timeText).sendToTarget();
                    }
                }
                String header = device.buildSessionHeader();
                String sampleRateLine = new StringBuilder("# SR: ").append(device.sampleRate).append("\n# ").toString();
                String sensorLine = new StringBuilder(String.valueOf(sampleRateLine))
                        .append("ECG History Recording, sensor: BMD-101, 256Hz\n# ").toString();
                String offsetLine = new StringBuilder(String.valueOf(sensorLine)).append("apparent local UTC offset: ")
                        .append(formatTimezoneOffset(timeKey)).append("\n# ").toString();
                String heartRateLine = new StringBuilder(String.valueOf(offsetLine)).append("fHR: ").append(device.ecgHeartRate)
                        .append("\n").toString();
                String fileHeader = new StringBuilder(String.valueOf(heartRateLine)).append(header).append("\n").toString();
                if (device.ecgActive) {
                    if (device.bleHandler != null) {
                        // The sample-rate message always carries 256, independent of sampleRate
                        // used in the header text.
                        device.bleHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_SAMPLERATE, 256, null);
                        device.bleHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_COMMENT, 0, fileHeader);
                    } else {
                        if (device.handler != null) {
                            device.handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_SAMPLERATE, 256).sendToTarget();
                        }
                        if (device.handler != null) {
                            device.handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_COMMENT, 0, fileHeader).sendToTarget();
                        }
                    }
                }
                device.receivedEcgSize += 20;
                return;
            }
        }
    }

    static void parseSleepRecord(SeagullDevice device, byte[] record) {
        if ((record[1] & 0xff) != 238 && (record[1] & 0xff) != 221 && (record[1] & 0xff) != 204) {
            int byteSum = 0;
            for (int index = 0; index < 20; index++) {
                byteSum += record[index] & 0xff;
            }
            String message;
            if (byteSum == 0) {
                message = "BLANK record -- ignore";
                device.blankRecordCount++;
            } else if (byteSum == 5100) {
                message = "TERMINAL record -- ignore";
            } else {
                message = "padding record -- ignore";
                device.blankRecordCount = 0;
            }
            if (device.debugEnabled) {
                Log.i(TAG, new StringBuilder("SLEEP padding record: ").append(Arrays.toString(record)).append(" - ")
                        .append(message).toString());
            }
            return;
        }
        if ((record[1] & 0xff) == 238) {
            // reset record: new base time and initial phase
            device.sleepBaseTime = ((record[2] & 0xff) << 24) + ((record[3] & 0xff) << 16) + ((record[4] & 0xff) << 8)
                    + (record[5] & 0xff);
            device.sleepInitialPhase = record[6] & 0xff;
            if (device.sleepInitialPhase < 0 || device.sleepInitialPhase > 4) {
                device.dataCorrupt = true;
            }
            if (device.debugEnabled) {
                Log.i(TAG, new StringBuilder("Sleep base time: ").append(device.sleepBaseTime).append(" ----- ")
                        .append(device.sleepBaseTime).toString());
            }
            String timeText = ByteCodec.formatHolder.get()
                    .format(new Date(device.sleepBaseTime * 1000L));
            new StringBuilder(String.valueOf(timeText)).append(":  -----        ").append(device.sleepInitialPhase)
                    .append("  -  reset record\n");
        } else if ((record[1] & 0xff) == 221) {
            // phase change record: offset from the base time and new phase
            int offset = ((record[2] & 0xff) << 16) + ((record[3] & 0xff) << 8) + (record[4] & 0xff);
            long time = (device.sleepBaseTime + offset) * 1000L;
            int phase = record[5] & 0xff;
            if (phase < 0 || phase > 4) {
                device.dataCorrupt = true;
            }
            if (device.debugEnabled) {
                Log.i(TAG, new StringBuilder("             ---> Sleep offset: ").append(offset).append(" ----- ").append(offset)
                        .append("------").append(phase).toString());
            }
            String timeText = ByteCodec.formatHolder.get().format(new Date(time));
            new StringBuilder(String.valueOf(timeText)).append(":  ").append(phase)
                    .append("        -----  -  phase change record\n");
            if ((device.lastSleepPhaseTime == 0L || device.lastSleepPhaseTime < time || device.firstPhaseChange)
                    && !device.dataCorrupt) {
                if (device.bleHandler != null) {
                    device.bleHandler.onDataReceived(MSG_HISTORY_SLEEP, MSG_HISTORY_SLEEP_TS, 0, timeText);
                    device.bleHandler.onDataReceived(MSG_HISTORY_SLEEP, MSG_HISTORY_SLEEP_SLEEPPHASE, phase, 0);
                    device.bleHandler.onDataReceived(MSG_HISTORY_SLEEP, MSG_HISTORY_SLEEP_INITCODE, device.sleepInitialPhase, null);
                } else if (device.handler != null) {
                    device.handler.obtainMessage(MSG_HISTORY_SLEEP, MSG_HISTORY_SLEEP_TS, 0, timeText).sendToTarget();
                    device.handler.obtainMessage(MSG_HISTORY_SLEEP, MSG_HISTORY_SLEEP_SLEEPPHASE, phase, 0).sendToTarget();
                    device.handler.obtainMessage(MSG_HISTORY_SLEEP, MSG_HISTORY_SLEEP_INITCODE, device.sleepInitialPhase, null).sendToTarget();
                }
                if (device.lastSleepPhaseTime == 0L) {
                    device.firstPhaseChange = true;
                } else {
                    device.firstPhaseChange = false;
                }
                device.lastSleepPhaseTime = time;
            }
        } else if ((record[1] & 0xff) == 204) {
            int recordTime = ((record[2] & 0xff) << 24) + ((record[3] & 0xff) << 16)
                    + ((record[4] & 0xff) << 8) + (record[5] & 0xff);
            long time = recordTime * 1000L;
            String timeText = ByteCodec.formatHolder.get().format(new Date(time));
            int heartRate = record[6] & 0xff;
            int burn = record[7] & 0xff;
            int trainingZone = record[8] & 0xff;
            if (device.debugEnabled) {
                Log.i(TAG, new StringBuilder("Fat Burn Record: ").append(recordTime).append(", HR: ").append(heartRate)
                        .append(", Burn: ").append(burn).append(", TrainingZone: ").append(trainingZone).toString());
            }
            new StringBuilder(String.valueOf(timeText)).append(":      ").append(heartRate).append("       ").append(burn)
                    .append("       ").append(trainingZone);
            if (device.lastFatBurnTime == 0L || device.lastFatBurnTime < time) {
                if (device.bleHandler != null) {
                    device.bleHandler.onDataReceived(MSG_HISTORY_FATBURN, MSG_HISTORY_FATBURN_TS, 0, timeText);
                    device.bleHandler.onDataReceived(MSG_HISTORY_FATBURN, MSG_HISTORY_FATBURN_HR, heartRate, 0);
                    device.bleHandler.onDataReceived(MSG_HISTORY_FATBURN, MSG_HISTORY_FATBURN_VALUE, burn, 0);
                    device.bleHandler.onDataReceived(MSG_HISTORY_FATBURN, MSG_HISTORY_FATBURN_TRAININGZONE, trainingZone, 0);
                } else if (device.handler != null) {
                    device.handler.obtainMessage(MSG_HISTORY_FATBURN, MSG_HISTORY_FATBURN_TS, 0, timeText).sendToTarget();
                    device.handler.obtainMessage(MSG_HISTORY_FATBURN, MSG_HISTORY_FATBURN_HR, heartRate, 0).sendToTarget();
                    device.handler.obtainMessage(MSG_HISTORY_FATBURN, MSG_HISTORY_FATBURN_VALUE, burn, 0).sendToTarget();
                    device.handler.obtainMessage(MSG_HISTORY_FATBURN, MSG_HISTORY_FATBURN_TRAININGZONE, trainingZone, 0).sendToTarget();
                }
                device.settings.setSleepEndTime(time);
                device.lastFatBurnTime = time;
            }
        }
        device.receivedSleepSize += 20;
    }

    static void parseDiagRecord(SeagullDevice device, byte[] record) {
        if ((record[1] & 0xff) == 238) {
            for (int index = 0; index < 20; index++) {
                device.diagRecord[index] = record[index];
            }
            long time = ((record[2] & 0xff) << 24) + ((record[3] & 0xff) << 16) + ((record[4] & 0xff) << 8)
                    + (record[5] & 0xff);
            for (int index = 0; index < device.diagLookupBytes.length && device.diagLookupBytes[index] != device.diagRecord[6]; index++) {}
            String timeText = ByteCodec.formatHolder.get().format(new Date(time * 1000L));
            String timeLine = new StringBuilder(String.valueOf(timeText)).append(String.format(":0x%08x   ", time))
                    .toString();
            String line = new StringBuilder(String.valueOf(timeLine))
                    .append(String.format("0x%02x     hex:", device.diagRecord[6])).toString();
            for (int index = 7; index < 20; index++) {
                line = new StringBuilder(String.valueOf(line)).append(String.format(" %02x", device.diagRecord[index]))
                        .toString();
            }
            new StringBuilder(String.valueOf(line)).append("\n");
            if (!device.dataCorrupt) {
                if (device.bleHandler != null) {
                    device.bleHandler.onDataReceived(MSG_HISTORY_DIAGEVENT, MSG_HISTORY_DIAGEVENT_TS, 0, timeText);
                    device.bleHandler.onDataReceived(MSG_HISTORY_DIAGEVENT, MSG_HISTORY_DIAGEVENT_CODE, device.diagRecord[6] & 0xff, 0);
                } else {
                    if (device.handler != null) {
                        device.handler.obtainMessage(MSG_HISTORY_DIAGEVENT, MSG_HISTORY_DIAGEVENT_TS, 0, timeText).sendToTarget();
                    }
                    if (device.handler != null) {
                        device.handler.obtainMessage(MSG_HISTORY_DIAGEVENT, MSG_HISTORY_DIAGEVENT_CODE, device.diagRecord[6] & 0xff, 0).sendToTarget();
                    }
                }
            }
            device.receivedDiagSize += 20;
            return;
        }
        int byteSum = 0;
        for (int index = 0; index < 20; index++) {
            byteSum += record[index] & 0xff;
        }
        String message;
        if (byteSum == 0) {
            message = "BLANK record -- ignore";
            device.blankRecordCount++;
        } else if (byteSum == 5100) {
            message = "TERMINAL record -- ignore";
        } else {
            message = "padding record -- ignore";
            device.blankRecordCount = 0;
        }
        if (device.debugEnabled) {
            Log.i(TAG, new StringBuilder("DIAG padding record: ").append(Arrays.toString(record)).append(" - ").append(message)
                    .toString());
        }
    }

    // Returns the dotted parts of a version string, ignoring anything after the first '-'.
    static String[] splitVersion(SeagullDevice device, String version) {
        return version.split("-")[0].split("[.]");
    }

    static long computeFileCrc(String path) throws IOException {
        InputStream stream = new BufferedInputStream(new FileInputStream(path));
        CRC32 crc = new CRC32();
        int read;
        while ((read = stream.read()) != -1) {
            crc.update(read);
        }
        stream.close();
        return crc.getValue();
    }

    // Feeds a 20-byte packet into two byte-wise matchers whose state persists between calls of
    // one download, and is reset where each download starts: one for the firmware banner and its
    // version, one for the hardware tag or version. Returns true once both have matched.
    static boolean checkVersion(SeagullDevice device, byte[] data, String[] minVersion, String[] targetVersion) {
        for (int i = 0; i < 20; i++) {
            switch (fwMatchState) {
                case 0:
                    if ((data[i] & 0xff) == 78) {
                        fwMatchState++;
                    }
                    break;
                case 1:
                    if ((data[i] & 0xff) == 101) {
                        fwMatchState++;
                        break;
                    }
                    fwMatchState = 0;
                    break;
                case 2:
                    if ((data[i] & 0xff) == 117) {
                        fwMatchState++;
                        break;
                    }
                    fwMatchState = 0;
                    break;
                case 3:
                    if ((data[i] & 0xff) == 114) {
                        fwMatchState++;
                        break;
                    }
                    fwMatchState = 0;
                    break;
                case 4:
                    if ((data[i] & 0xff) == 111) {
                        fwMatchState++;
                        break;
                    }
                    fwMatchState = 0;
                    break;
                case 5:
                    if ((data[i] & 0xff) == 83) {
                        fwMatchState++;
                        break;
                    }
                    fwMatchState = 0;
                    break;
                case 6:
                    if ((data[i] & 0xff) == 107) {
                        fwMatchState++;
                        break;
                    }
                    fwMatchState = 0;
                    break;
                case 7:
                    if ((data[i] & 0xff) == 121) {
                        fwMatchState++;
                        break;
                    }
                    fwMatchState = 0;
                    break;
                case 8:
                    if ((data[i] & 0xff) == 44) {
                        fwMatchState++;
                        break;
                    }
                    fwMatchState = 0;
                    break;
                case 9:
                    if ((data[i] & 0xff) == 32) {
                        fwMatchState++;
                        break;
                    }
                    fwMatchState = 0;
                    break;
                case 10:
                    if ((data[i] & 0xff) == 73) {
                        fwMatchState++;
                        break;
                    }
                    fwMatchState = 0;
                    break;
                case 11:
                    if ((data[i] & 0xff) == 110) {
                        fwMatchState++;
                        break;
                    }
                    fwMatchState = 0;
                    break;
                case 12:
                    if ((data[i] & 0xff) == 99) {
                        fwMatchState++;
                        break;
                    }
                    fwMatchState = 0;
                    break;
                case 13:
                    if ((data[i] & 0xff) == 46) {
                        fwMatchState++;
                        break;
                    }
                    fwMatchState = 0;
                    break;
                case 14:
                    if ((data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        fwFieldValue = Character.getNumericValue(data[i]);
                        fwMatchState++;
                        break;
                    }
                    fieldIndex = 0;
                    break;
                // State 15 accumulates decimal digits, e.g. digits 1 then 2 give 12. Byte 46 ends
                // a field, and each field must be at least minVersion[fieldIndex]. A field equal to
                // its minimum in field 0 or 1 loops back to state 14 for the next field; a greater
                // field, or field 2, sets firmwareOk, so 2.0.0 passes a minimum of 1.2.3. A failing
                // field moves to state 16, where the default branch leaves this matcher idle; this
                // method has no path out of it.
                case 15:
                    if ((data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        fwFieldValue = fwFieldValue * 10 + Character.getNumericValue(data[i]);
                        break;
                    }
                    if ((data[i] & 0xff) == 46) {
                        if (fwFieldValue >= Integer.parseInt(minVersion[fieldIndex])) {
                            if (fieldIndex < 2 && fwFieldValue == Integer.parseInt(minVersion[fieldIndex])) {
                                fieldIndex++;
                                fwMatchState = 14;
                                fwFieldValue = 0;
                                break;
                            }
                            firmwareOk = true;
                            fwMatchState++;
                            break;
                        }
                        fwMatchState++;
                        break;
                    }
                    if (fieldIndex == 2) {
                        if (fwFieldValue >= Integer.parseInt(minVersion[fieldIndex])) {
                            firmwareOk = true;
                            fwMatchState++;
                            break;
                        }
                        fwMatchState++;
                        break;
                    }
                    fwFieldValue = 0;
                    fwMatchState = 14;
                    break;
                default:
                    break;
            }
            switch (hwMatchState) {
                case 0:
                    if ((data[i] & 0xff) == 83) {
                        hwMatchState++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        hwMatchState = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        hwFieldValue = Character.getNumericValue(data[i]);
                        hwMatchState = 20;
                    }
                    break;
                case 1:
                    if ((data[i] & 0xff) == 101) {
                        hwMatchState++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        hwMatchState = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        hwFieldValue = Character.getNumericValue(data[i]);
                        hwMatchState = 20;
                        break;
                    }
                    hwMatchState = 0;
                    break;
                case 2:
                    if ((data[i] & 0xff) == 97) {
                        hwMatchState++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        hwMatchState = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        hwFieldValue = Character.getNumericValue(data[i]);
                        hwMatchState = 20;
                        break;
                    }
                    hwMatchState = 0;
                    break;
                case 3:
                    if ((data[i] & 0xff) == 66) {
                        hwMatchState++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        hwMatchState = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        hwFieldValue = Character.getNumericValue(data[i]);
                        hwMatchState = 20;
                        break;
                    }
                    hwMatchState = 0;
                    break;
                case 4:
                    if ((data[i] & 0xff) == 105) {
                        hwMatchState++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        hwMatchState = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        hwFieldValue = Character.getNumericValue(data[i]);
                        hwMatchState = 20;
                        break;
                    }
                    hwMatchState = 0;
                    break;
                case 5:
                    if ((data[i] & 0xff) == 114) {
                        hwMatchState++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        hwMatchState = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        hwFieldValue = Character.getNumericValue(data[i]);
                        hwMatchState = 20;
                        break;
                    }
                    hwMatchState = 0;
                    break;
                case 6:
                    if ((data[i] & 0xff) == 100) {
                        hwMatchState++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        hwMatchState = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        hwFieldValue = Character.getNumericValue(data[i]);
                        hwMatchState = 20;
                        break;
                    }
                    hwMatchState = 0;
                    break;
                case 7:
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        hwMatchState = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        hwFieldValue = Character.getNumericValue(data[i]);
                        hwMatchState = 20;
                    }
                    break;
                // State 10 needs two more fixed bytes in order, counted in hwFieldIndex, and then a
                // third that sets hardwareOk. A byte 83 starts the tag again (state 1), and anything
                // else starts over.
                case 10:
                    if ((data[i] & 0xff) == 86 && hwFieldIndex == 0) {
                        hwFieldIndex++;
                        break;
                    }
                    if ((data[i] & 0xff) == 84 && hwFieldIndex == 1) {
                        hwFieldIndex++;
                        break;
                    }
                    if ((data[i] & 0xff) == 49 && hwFieldIndex == 2) {
                        hardwareOk = true;
                        hwMatchState = 30;
                        break;
                    }
                    if ((data[i] & 0xff) == 83) {
                        hwMatchState = 1;
                        hwFieldIndex = 0;
                        break;
                    }
                    hwMatchState = 0;
                    hwFieldIndex = 0;
                    break;
                // Each target field must equal targetVersion[hwFieldIndex] rather than just reach it.
                // Fields 0 and 1 end on byte 46 and move to state 21, while field 2 may end on any
                // non-digit. Example: targetVersion {"1","4","2"} matches the digits 1, 4, 2
                // separated by 46 bytes.
                case 20:
                    if ((data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        hwFieldValue = hwFieldValue * 10 + Character.getNumericValue(data[i]);
                        break;
                    }
                    if ((data[i] & 0xff) == 46) {
                        if (hwFieldValue == Integer.parseInt(targetVersion[hwFieldIndex])) {
                            if (hwFieldIndex < 2) {
                                hwFieldIndex++;
                                hwMatchState++;
                                hwFieldValue = 0;
                                break;
                            }
                            if (hwFieldIndex == 2) {
                                hardwareOk = true;
                                hwMatchState = 30;
                            }
                            break;
                        }
                        hwMatchState = 0;
                        hwFieldIndex = 0;
                        break;
                    }
                    if ((data[i] & 0xff) == 83) {
                        if (hwFieldIndex == 2 && hwFieldValue == Integer.parseInt(targetVersion[hwFieldIndex])) {
                            hardwareOk = true;
                            hwMatchState = 30;
                            break;
                        }
                        hwMatchState = 1;
                        hwFieldIndex = 0;
                        break;
                    }
                    if (hwFieldIndex == 2 && hwFieldValue == Integer.parseInt(targetVersion[hwFieldIndex])) {
                        hardwareOk = true;
                        hwMatchState = 30;
                        break;
                    }
                    hwMatchState = 0;
                    hwFieldIndex = 0;
                    break;
                // State 21 expects the first digit of the next target field; byte 83 starts the tag
                // again (state 1), and anything else starts over.
                case 21:
                    if ((data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        hwFieldValue = Character.getNumericValue(data[i]);
                        hwMatchState = 20;
                        break;
                    }
                    if ((data[i] & 0xff) == 83) {
                        hwMatchState = 1;
                        hwFieldIndex = 0;
                        break;
                    }
                    hwMatchState = 0;
                    hwFieldIndex = 0;
                    break;
                default:
                    break;
            }
        }
        // Both flags are static and never cleared here, so once both are set every later call of
        // the same download returns true.
        return firmwareOk && hardwareOk;
    }

    // Clears the sync counters; restores the saved values from the settings when connected.
    static void resetSyncState(SeagullDevice device) {
        // flashPackets must already exist. The static checkVersion state is reset where each
        // firmware download starts, not here.
        device.flashPackets.clear();
        device.syncActive = true;
        device.awaitingHeader = true;
        device.expectedTotalSize = 0;
        device.syncSection = 0;
        device.blankRecordCount = 0;
        device.headerReceived = false;
        device.dataCorrupt = false;
        device.expectedPedometrySize = 0;
        device.receivedPedometrySize = 0;
        device.expectedEcgSize = 0;
        device.receivedEcgSize = 0;
        device.expectedDiagSize = 0;
        device.receivedDiagSize = 0;
        device.expectedSleepSize = 0;
        device.receivedSleepSize = 0;
        device.ecgHeaderPending = true;
        device.firstPhaseChange = false;
        if (device.syncFilterEnabled) {
            device.lastPedometryTime = device.settings.lastDisconnectTime;
            device.lastSteps = device.settings.goalSteps;
            device.lastTotalCalories = device.settings.goalSleep;
            device.lastDistance = device.settings.alarmHour;
            device.lastEnergy = device.settings.alarmMinute;
            device.lastActiveCalories = device.settings.alarmCount;
            device.lastEcgRecordTime = device.settings.lastConnectTime;
            device.lastSleepPhaseTime = device.settings.sleepStartTime;
            device.lastFatBurnTime = device.settings.sleepEndTime;
            device.alarmTime = device.settings.totalSteps;
            return;
        }
        device.lastPedometryTime = 0L;
        device.lastSteps = 0;
        device.lastTotalCalories = 0;
        device.lastDistance = 0;
        device.lastEnergy = 0;
        device.lastActiveCalories = 0;
        device.lastEcgRecordTime = 0L;
        device.lastSleepPhaseTime = 0L;
        device.lastFatBurnTime = 0L;
        device.alarmTime = 0L;
    }

    /**
     * Packs goals and intervals into 8 bytes for the alarm characteristic and reports a
     * TGsendResult as handler message 130. When vibrationCharacteristic is null nothing happens, and
     * the busy status is not freed.
     */
    static void writeVibrationSettings(SeagullDevice device) {
        SeagullEnumInfo.TGsendResult result = SeagullEnumInfo.TGsendResult.TGSendUnexpectedEvent;
        if (device.vibrationCharacteristic != null) {
            byte[] vibrationBytes = new byte[8];
            if (device.settings.heartRateZone < 0 || device.settings.heartRateZone > 23 || device.settings.calorieGoal < 0 || device.settings.calorieGoal > 59) {
                vibrationBytes[0] = (byte) 254;
                vibrationBytes[1] = (byte) 254;
            } else {
                vibrationBytes[0] = ByteCodec.toBcd(device.settings.heartRateZone)[0];
                vibrationBytes[1] = ByteCodec.toBcd(device.settings.calorieGoal)[0];
            }
            if (device.settings.distanceGoal < 0 || device.settings.distanceGoal > 23 || device.settings.activeMinutesGoal < 0 || device.settings.activeMinutesGoal > 59) {
                vibrationBytes[2] = (byte) 254;
                vibrationBytes[3] = (byte) 254;
            } else {
                vibrationBytes[2] = ByteCodec.toBcd(device.settings.distanceGoal)[0];
                vibrationBytes[3] = ByteCodec.toBcd(device.settings.activeMinutesGoal)[0];
            }
            if (device.settings.reminderInterval <= 0 || device.settings.reminderInterval > 5000) {
                vibrationBytes[4] = (byte) 11;
                vibrationBytes[5] = (byte) -72;
            } else {
                vibrationBytes[4] = (byte) (device.settings.reminderInterval / 256);
                vibrationBytes[5] = (byte) (device.settings.reminderInterval % 256);
            }
            if (device.settings.displayMode <= 0 || device.settings.displayMode > 5000) {
                vibrationBytes[6] = (byte) 7;
                vibrationBytes[7] = (byte) -48;
            } else {
                vibrationBytes[6] = (byte) (device.settings.displayMode / 256);
                vibrationBytes[7] = (byte) (device.settings.displayMode % 256);
            }
            device.vibrationCharacteristic.setValue(vibrationBytes);
            device.requestWrite(device.vibrationCharacteristic);
            device.ackReceived = device.bleManager.waitForAck(3000, 25);
            if (device.ackReceived) {
                result = SeagullEnumInfo.TGsendResult.TGSendSuccess;
            } else if (device.isBond()) {
                result = SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;
            } else {
                result = SeagullEnumInfo.TGsendResult.TGSendFailedDisconnected;
            }
            device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            if (device.handler != null) {
                device.handler.obtainMessage(MSG_SET_VIB_LSQS, result).sendToTarget();
            }
        }
    }

    private final class BondTask implements Callable {
        private String securityToken;

        public BondTask(String securityToken) {
            this.securityToken = securityToken;
        }

        @Override
        public final Object call() {
            SeagullDevice.this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);
            if (SeagullDevice.this.debugEnabled) {
                Log.d(TAG, "Bond task started");
            }
            SeagullEnumInfo.TGbondResult result = SeagullEnumInfo.TGbondResult.TGbondResultError;
            byte[] manualSecurityToken = new byte[20];
            if (SeagullDevice.this.tokenCharacteristic != null) {
                // The caller's token, cut or padded with zeros to those 16 bytes.
                byte[] userTokenByte = Arrays.copyOf(this.securityToken.getBytes(), 16);
                manualSecurityToken[0] = (byte) 85;
                for( int i =0 ;  i< manualSecurityToken.length; i++)
                {
                    if(i<userTokenByte.length){
                        manualSecurityToken[i+1]=userTokenByte[i];
                    }else if(i==16){
                        //keep it default
                    }else{
                        manualSecurityToken[i]=0;
                    }


                }
                Log.d(TAG, "token length: " + manualSecurityToken.length);
                if (SeagullDevice.this.debugEnabled) {
                    Log.i(SeagullDevice.TAG, "-----securityToken: characteristicProperties: " + SeagullDevice.this.tokenCharacteristic.getProperties());
                }
                Log.i(TAG, "Initilize pair process");
                Log.i(TAG,"bondState:" + SeagullDevice.this.bluetoothDevice.getBondState());
                Log.i(TAG, "Initilize bonding process");

                if ((SeagullDevice.this.tokenCharacteristic.getProperties() & 8) != 0) {
                    Log.i(TAG, "setSecurityToken: WITH RESPONSE");
                    SeagullDevice.this.tokenCharacteristic.setValue(manualSecurityToken);
                    SeagullDevice.this.tokenCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    SeagullDevice.this.bleManager.writeCharacteristic(SeagullDevice.this.tokenCharacteristic);
                } else {
                    Log.i(TAG, "setSecurityToken: withOut RESPONSE");
                    SeagullDevice.this.tokenCharacteristic.setValue(manualSecurityToken);
                    SeagullDevice.this.tokenCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    SeagullDevice.this.bleManager.writeCharacteristic(SeagullDevice.this.tokenCharacteristic);
                }
                SeagullDevice.this.ackReceived = SeagullDevice.this.bleManager.waitForAck(6000, 25);
                if (SeagullDevice.this.ackReceived) {
                    SeagullDevice.this.bleManager.readCharacteristic(SeagullDevice.this.tokenCharacteristic);
                    SeagullDevice.this.readBackOk = SeagullDevice.this.bleManager.waitForAck(6000, 25);
                    if (SeagullDevice.this.readBackOk) {
                        if (SeagullDevice.this.responseBuffer[19] == (byte) 1) {
                            result = SeagullEnumInfo.TGbondResult.TGbondResultTokenAccepted;
                            if (SeagullDevice.this.bondMode == 0) {
                                SeagullDevice.this.exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleReInitializedNeedAlarmAndGoalCheck;
                                if (SeagullDevice.this.settings.notificationsEnabled || SeagullDevice.this.settings.alarmEnabled) {
                                    if (SeagullDevice.this.settings.notificationsEnabled && (SeagullDevice.this.settings.flags & 1) == 1) {
                                        SeagullDevice.this.settings.setNotificationsEnabled(false);
                                    } else {
                                        if (SeagullDevice.this.handler != null) {
                                            SeagullDevice.this.handler.obtainMessage(MSG_EXCEPTION_TYPE, SeagullDevice.this.exceptionEvent).sendToTarget();
                                        }
                                        SeagullDevice.this.eventBus.post(new ExceptionEvent(SeagullDevice.this.exceptionEvent));
                                    }
                                }
                                SeagullDevice.this.settings.reset(System.currentTimeMillis());
                            }
                            if (SeagullDevice.this.settings.deviceName != null && SeagullDevice.this.debugEnabled) {
                                Log.i(TAG, "-----Peripheral was bound to: " + SeagullDevice.this.settings.deviceName);
                            }
                            SeagullDevice.this.settings.setDeviceName(SeagullDevice.this.bluetoothDevice.getAddress());
                            SeagullDevice.this.settings.setDeviceAddress(SeagullDevice.hwSerialNumber);
                            SeagullDevice.this.settings.setFirmwareVersion(this.securityToken);
                            if (SeagullDevice.this.debugEnabled) {
                                Log.i(TAG, "-----Peripherial Now bound to: " + SeagullDevice.this.settings.deviceName);
                            }
                            if (SeagullDevice.this.handler != null) {
                                SeagullDevice.this.handler.obtainMessage(POTENTIAL_BOND, BLE_BOND_TOKEN, 0, this.securityToken).sendToTarget();
                            }
                            SeagullDevice.this.eventBus.post(new BondEvent(4, this.securityToken, null));
                            SeagullDevice.userConfigChanged = true;
                        } else if ((SeagullDevice.this.responseBuffer[19] & 255) == 254) {
                            if (SeagullDevice.this.bondMode == 0) {
                                result = SeagullEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat;
                            } else {
                                result = SeagullEnumInfo.TGbondResult.TGbondResultErrorTargetIsAlreadyBonded;
                            }
                        } else if ((SeagullDevice.this.responseBuffer[19] & 255) == 255) {
                            result = SeagullEnumInfo.TGbondResult.TGbondResultErrorBondedNoMatch;
                        } else {
                            result = SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                        }
                    } else {
                        result = SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                    }
                } else {
                    result = SeagullEnumInfo.TGbondResult.TGbondResultErrorWriteFail;
                }
            } else {
                result = SeagullEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
            }
            SeagullDevice.this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            if (result == SeagullEnumInfo.TGbondResult.TGbondResultTokenAccepted) {
                SeagullDevice.this.bleManager.setConnectionState(12);
            }
            if (SeagullDevice.this.handler != null) {
                SeagullDevice.this.handler.obtainMessage(POTENTIAL_BOND, BLE_DID_BOND, 0, result).sendToTarget();
            }
            SeagullDevice.this.eventBus.post(new BondEvent(3, null, result));
            return "bond";
        }
    }

    private final class VibrationSettingsTask implements Callable {
        private VibrationSettingsTask() {
        }

        @Override
        public final Object call() {
            SeagullDevice.writeVibrationSettings(SeagullDevice.this);
            return "SetVibLSQS";
        }
    }

    /**
     * Whether the ECG log files are closed when a real-time ECG starts and stops. It reads the
     * static ecgFileLogging flag, which stays false; nothing opens those files.
     */
    static boolean isEcgFileLoggingEnabled() {
        return ecgFileLogging;
    }

    /**
     * Walks flashPackets and routes each 20-byte packet to the parser of its sync section.
     */
    private final class PacketProcessor implements Runnable {

        private int packetCount;
        private byte[] packet;
        private SeagullDevice device;

        public PacketProcessor() {
            this.device = SeagullDevice.this;
            this.packet = new byte[20];
            this.packetCount = 0;
        }

        public final void run() {

            // syncActive is volatile because another thread clears it to end this loop;
            // flashPending drops back to false only after the loop ends.
            while (device.syncActive) {

                if (!device.flashPackets.isEmpty()) {
                    device.flashPending = true;

                    do {
                        // packetCount belongs to this processor, so later passes resume where the
                        // last one stopped and only new entries of flashPackets are parsed.
                        if (this.packetCount >= device.flashPackets.size()) {
                            break;
                        }

                        if (device.flashPackets.get(this.packetCount) != null) {
                            this.packet = (byte[]) device.flashPackets.get(this.packetCount);

                            // a packet of twenty 0xFF bytes separates one section of synced data from the next
                            if ((this.packet[0] & 255) == 255 && (this.packet[1] & 255) == 255 && (this.packet[2] & 255) == 255 && (this.packet[3] & 255) == 255 && (this.packet[4] & 255) == 255 && (this.packet[5] & 255) == 255 && (this.packet[6] & 255) == 255 && (this.packet[7] & 255) == 255 && (this.packet[8] & 255) == 255 && (this.packet[9] & 255) == 255 && (this.packet[10] & 255) == 255 && (this.packet[11] & 255) == 255 && (this.packet[12] & 255) == 255 && (this.packet[13] & 255) == 255 && (this.packet[14] & 255) == 255 && (this.packet[15] & 255) == 255 && (this.packet[16] & 255) == 255 && (this.packet[17] & 255) == 255 && (this.packet[18] & 255) == 255 && (this.packet[19] & 255) == 255) {
                                ++device.syncSection;
                            } else {
                                switch (device.syncSection) {
                                    case 0:
                                        SeagullDevice.parsePedometryRecord(device, this.packet);
                                        break;
                                    case 1:
                                        SeagullDevice.parseEcgHistoryRecord(device, this.packet);
                                        break;
                                    case 2:
                                        SeagullDevice.parseDiagRecord(device, this.packet);
                                        break;
                                    case 3:
                                        SeagullDevice.parseSleepRecord(device, this.packet);
                                        break;
                                    case 4:
                                        Log.i(TAG, "Got the end of synced data, the following data are junk or useless");
                                        break;
                                    default:
                                        Log.i(TAG, "Got more 20-bytes 0xFF");
                                }
                            }

                            ++this.packetCount;
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    } while (device.isBond());
                } else {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }

            device.flashPending = false;
        }
    }

    private final class BatteryReadTask implements Callable {
        private SeagullDevice device;

        public BatteryReadTask() {
            this.device = SeagullDevice.this;
        }

        public final Object call() {
            this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);

            if (this.device.isBond()) {
                this.device.requestRead(this.device.batteryLevelCharacteristic);
                this.device.readBackOk = this.device.bleManager.waitForAck(6000, 25);
                if (this.device.readBackOk) {
                    this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    if (this.device.handler != null) {
                        // Reports what = 107 with batteryLevel as arg1.
                        this.device.handler.obtainMessage(MSG_BATTERY_LEVEL, batteryLevel, 0).sendToTarget();
                    }

                    if (this.device.bondRequested) {
                        this.device.bondRequested = false;
                        this.device.bleManager.setConnectionState(13);
                    }

                    return "battery";
                }

                Log.w(TAG, "battery fail!, possilbe disconnected");
            }

            this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "battery";
        }
    }

    /**
     * Sends the current-count request, or command 17 for real-time sport, and waits for countReceived.
     */
    private final class CurrentCountTask implements Callable {
        private SeagullDevice device;

        public CurrentCountTask() {
            this.device = SeagullDevice.this;
        }

        public CurrentCountTask(boolean sportRunning) {
            this.device = SeagullDevice.this;
            device.sportRunning = sportRunning;
        }

        private String runCurrentCount() {

            String response = "currentCount";

            if (!device.isBond()) {
                if (device.handler != null) {
                    device.handler.obtainMessage(MSG_EXCEPTION_TYPE, device.bleManager.getConnectionState()).sendToTarget();
                }
            } else {
                if (device.sportRunning) {
                    device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SPORTS);
                } else {
                    device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_CURRENTCOUNT);
                }

                device.setNotification(device.countCharacteristic, true);

                try {
                    // Notifications on countCharacteristic are enabled and given 300 ms before the
                    // request goes out.
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                device.countReceived = false;

                byte realTimeCommand = 0;

                if (device.sportRunning) {
                    if (device.debugEnabled) {
                        Log.i(SeagullDevice.TAG, "TGBleManager State: realtime PED in progress");
                    }
                    // Real-time sport always sends command 17; otherwise the code comes from
                    // commandBytes[6]. The retries below choose the same way.
                    realTimeCommand = 17;
                } else {
                    if (device.debugEnabled) {
                        Log.i(SeagullDevice.TAG, "TGBleManager State: currentCount in progress");
                    }
                    realTimeCommand = device.commandBytes[6];
                }

                device.sendSimpleCommand(realTimeCommand);

                for (int i = 0; !device.countReceived && !device.bleManager.isAborted(); ++i) {
                    if (i == 100 || i == 200) {
                        if (device.debugEnabled) {
                            Log.i(SeagullDevice.TAG, "TGBleManager State: no response - retry");
                        }
                        if (device.sportRunning) {
                            realTimeCommand = 17;
                        } else {
                            realTimeCommand = device.commandBytes[6];
                        }
                        device.sendSimpleCommand(realTimeCommand);
                    }

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        break;
                    }

                    if (i > 300 || !device.isBond()) {
                        device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                        device.exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleCurrentCountRequestTimedOut;
                        if (device.handler != null) {
                            device.handler.obtainMessage(MSG_EXCEPTION_TYPE, device.exceptionEvent).sendToTarget();
                        }

                        device.eventBus.post(new ExceptionEvent(device.exceptionEvent));

                        return "fail";
                    }
                }

            }

            device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

            return response;
        }

        @Override
        public Object call() {
            return runCurrentCount();
        }
    }

    final class EraseTask
            implements Callable {

        SeagullDevice device;

        public EraseTask() {
            this.device = SeagullDevice.this;
        }

        public final Object call() {

            String response = "erase";
            if (!device.isBond()) {
                if (this.device.handler != null) {
                    this.device.handler.obtainMessage(MSG_EXCEPTION_TYPE, this.device.bleManager.getConnectionState()).sendToTarget();
                }

                device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            } else {
                if (this.device.debugEnabled) {
                    Log.d(SeagullDevice.TAG, "BUSY_STATUS_ERASE begin");
                }

                device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
                this.device.setNotification(this.device.countCharacteristic, true);
                this.device.sendSimpleCommand(this.device.commandBytes[3]); // send Erase

                if (this.device.timer == null)
                    this.device.timer = new Timer();

                // SeagullEraseTimeout runs after 6000 ms. This method returns "erase" at once and
                // leaves the busy status at BUSY_STATUS_ERASE.
                TimerTask ts = new SeagullEraseTimeout(this);

                this.device.timer.schedule(ts, 6000);

            }

            return response;
        }
    }

    private final class RealTimeEcgTask implements Callable {
        private SeagullDevice device;

        public RealTimeEcgTask() {
            this.device = SeagullDevice.this;
        }

        private String runRealtimeEcg() {
            if (!this.device.isBond()) {
                if (device.handler != null) {
                    this.device.handler.obtainMessage(MSG_EXCEPTION_TYPE, this.device.bleManager.getConnectionState()).sendToTarget();
                }

                return "realtime ECG";
            } else {
                this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_REALTIME);
                this.device.ecgRunning = true;
                this.device.ecgActive = true;

                if (device.bandOnRight) {
                    if (!device.bandChanged) {
                        device.ecgLeftRight = 1;
                    } else {
                        device.ecgLeftRight = -1;
                    }
                } else {
                    if (!device.bandChanged) {
                        device.ecgLeftRight = -1;
                    } else {
                        device.ecgLeftRight = 1;
                    }
                }

                if (device.debugEnabled) {
                    Log.d(SeagullDevice.TAG, "Real time ecg:  band On Right: " + device.bandOnRight + " bandLocationChanged: " + device.bandChanged + " leftRight: " + device.ecgLeftRight);
                }

                this.device.setNotification(this.device.streamDataCharacteristic, true);

                // When ecgHeaderSent is set, ECG log files are closed both before the start
                // command and again after the stop command.
                if (this.device.ecgHeaderSent) {
                    if (SeagullDevice.isEcgFileLoggingEnabled()) {
                        try {
                            this.device.ecgFileStream.close();
                            this.device.ecgLogFileStream.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }

                    this.device.ecgHeaderSent = false;
                }

                // ecgPacketCount is reset before the start command, so the loops below can treat
                // any increase as data arriving.
                this.device.ecgPacketCount = 0;
                byte commandByte = this.device.commandBytes[0]; // start ECG
                this.device.sendSimpleCommand(commandByte);

                int timer = this.device.ecgTimeout;
                int lastEcgPacketCount = 0;

                // Phase one waits for the first data, and any increase of ecgPacketCount ends it.
                // Only silent seconds decrement timer. With ecgTimeout 10, the start command is
                // resent after 5 silent seconds if ecgDataExpected, and the wait gives up after
                // 10. A non-positive ecgTimeout skips this wait.
                while (timer > 0 && this.device.ecgRunning && lastEcgPacketCount == 0 && !this.device.bleManager.isAborted()) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        break;
                    }

                    if (this.device.ecgPacketCount > lastEcgPacketCount) {
                        lastEcgPacketCount = this.device.ecgPacketCount;
                    } else {
                        --timer;
                        if (timer == this.device.ecgTimeout / 2 && this.device.ecgDataExpected) {
                            if (this.device.debugEnabled) {
                                Log.i(SeagullDevice.TAG, "realtimeECG no data - retry");
                            }
                            this.device.sendSimpleCommand(this.device.commandBytes[0]);
                        }
                    }
                }

                // check if data still coming in or not
                for (int lastStateChangeTimeout = 4; lastStateChangeTimeout > 0 && this.device.ecgRunning && !this.device.bleManager.isAborted(); ) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }

                    // Phase two is a 4 s watchdog. Every increase of ecgPacketCount restarts it.
                    // After 3 silent seconds the start command is resent if ecgDataExpected, and a
                    // fourth silent second ends streaming. An interrupt does not leave this loop;
                    // that second still counts.
                    if (this.device.ecgPacketCount > lastEcgPacketCount) {
                        lastEcgPacketCount = this.device.ecgPacketCount;
                        lastStateChangeTimeout = 4;
                    } else {
                        if (--lastStateChangeTimeout == 1 && this.device.ecgDataExpected) {
                            if (this.device.debugEnabled) {
                                Log.i(SeagullDevice.TAG, "realtimeECG no data - retry");
                            }
                            this.device.sendSimpleCommand(this.device.commandBytes[0]);
                        }
                    }
                }

                this.device.sendSimpleCommand(this.device.commandBytes[1]); // stop ECG
                if (this.device.ecgHeaderSent) {
                    if (SeagullDevice.isEcgFileLoggingEnabled()) {
                        try {
                            this.device.ecgFileStream.close();
                            this.device.ecgLogFileStream.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }

                    this.device.ecgHeaderSent = false;
                }

                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The result must be decided before ecgRunning is cleared below. If ecgRunning is
                // still true here, the loops ended by silence rather than by a stop set elsewhere,
                // and ecgPacketCount 0 then means no data ever arrived.
                if (!this.device.isBond()) {
                    if (this.device.bleManager.isAborted()) {
                        this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedAbort;
                    } else {
                        this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedLostConnection;
                    }
                } else if (this.device.ecgRunning) {
                    if (this.device.ecgPacketCount == 0) {
                        this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedNoData;
                    } else {
                        this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedDataStopped;
                    }
                } else {
                    this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedNormally;
                }

                this.device.setNotification(this.device.streamDataCharacteristic, false);
                this.device.ecgRunning = false;
                this.device.ecgActive = false;
                this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                if (this.device.bleHandler != null) {
                    this.device.bleHandler.onDataReceived(MSG_REALTIME_ECG, 5, 0, null);
                    this.device.bleHandler.onDataReceived(MSG_REALTIME_ECG, 4, 0, this.device.ecgResult);
                } else {
                    if (this.device.handler != null) {
                        this.device.handler.obtainMessage(MSG_REALTIME_ECG, 5, 0).sendToTarget();
                    }

                    if (this.device.handler != null) {
                        this.device.handler.obtainMessage(MSG_REALTIME_ECG, 4, 0, this.device.ecgResult).sendToTarget();
                    }

                }
            }

            return "realtime ECG";
        }

        @Override
        public Object call() {
            return runRealtimeEcg();
        }

    }

    private final class ProfileUpdateTask implements Callable {

        private BluetoothGattCharacteristic characteristic;
        private int profileType;
        private SeagullEnumInfo.TGsendResult result;
        private SeagullDevice device;

        public ProfileUpdateTask(BluetoothGattCharacteristic characteristic, int type) {
            this.device = SeagullDevice.this;
            this.result = SeagullEnumInfo.TGsendResult.TGSendUnexpectedEvent;
            this.characteristic = characteristic;
            this.profileType = type;
        }

        public final Object call() {
            if (!this.device.isBond()) {
                Log.e(SeagullDevice.TAG, "Sercurity Token is not in place!");
            } else {
                byte flags = 0;
                Calendar calInstance = Calendar.getInstance();
                int day = calInstance.get(Calendar.DAY_OF_WEEK);
                if (day > 0 && day < 8) {
                    --day;
                    if (day == 0) {
                        day = 7;
                    }
                } else {
                    day = 0;
                }

                if (this.characteristic != null) {
                    byte[] config = new byte[20];

                    byte[] dateBytes = new byte[20];
                    // Both change flags are cleared before the write, and userConfigChanged is set
                    // again when no ack arrives.
                    userConfigChanged = false;
                    SeagullDevice.bandChanged = false;
                    this.device.updateAge();
                    int currentAge = age;

                    if (this.device.debugEnabled) {
                        Log.i(SeagullDevice.TAG, "Age:" + this.device.getAge());
                    }

                    config[0] = (byte) (currentAge & 255);  // age
                    config[1] = (byte) (height & 255); // height
                    config[2] = (byte) (weight / 256);        // weight-high-byte
                    config[3] = (byte) (weight & 255);        // weight-low-byte
                    Log.d(TAG, "height: " + height + "  (byte) height" + (byte) height);

                    if (walkingStepLength != 0 && runningStepLength != 0) {
                        config[4] = (byte) (walkingStepLength);  // step length walking
                        config[5] = (byte) (runningStepLength);  // step length running
                    } else {
                        config[4] = 0;
                        config[5] = 0;
                    }

                    if (this.device.debugEnabled) {
                        Log.i(SeagullDevice.TAG, "setUserProfile: using CONFIGURED step length, walking: " + config[4] + " , running: " + config[5]);
                    }

                    if (female) {
                        config[6] = 1;
                    } else {
                        config[6] = 0;
                    }

                    SimpleDateFormat sdfShortDate = new SimpleDateFormat("yyyyMMddHHmmss");
                    long date = Long.parseLong(sdfShortDate.format(new Date()));

                    if (this.device.debugEnabled) {
                        Log.i(SeagullDevice.TAG, "Date: " + date);
                    }

                    if (this.profileType == 1) {
                        dateBytes[0] = 0;
                        dateBytes[1] = 0;
                        dateBytes[2] = 0;
                        dateBytes[3] = 0;
                        dateBytes[4] = 35;
                        dateBytes[5] = 89;
                        dateBytes[6] = 88;
                        dateBytes[7] = 0;
                    } else if (this.profileType == 2) {
                        dateBytes[0] = 0;
                        dateBytes[1] = 0;
                        dateBytes[2] = 0;
                        dateBytes[3] = 0;
                        dateBytes[4] = 22;
                        dateBytes[5] = 89;
                        dateBytes[6] = 87;
                        dateBytes[7] = 0;

                    } else if (this.profileType == 3) {
                        dateBytes[0] = 0;
                        dateBytes[1] = 0;
                        dateBytes[2] = 0;
                        dateBytes[3] = 0;
                        dateBytes[4] = 1;
                        dateBytes[5] = 89;
                        dateBytes[6] = 88;
                        dateBytes[7] = 0;

                    } else {
                        byte[] converted = ByteCodec.toBcd(date);
                        dateBytes = Arrays.copyOf(converted, 8);
                        dateBytes[7] = 0;
                    }

                    config[7] = dateBytes[4];
                    config[8] = dateBytes[5];
                    config[9] = dateBytes[6];


                    long time = calInstance.getTimeInMillis() / 1000;
                    if (this.device.debugEnabled) {
                        Log.i(SeagullDevice.TAG, "Seconds from 1/1/1970: " + time);
                    }

                    config[10] = (byte) ((time >> 24) & 0xFF);    // msb
                    config[11] = (byte) ((time >> 16) & 0xFF);
                    config[12] = (byte) ((time >> 8) & 0xFF);
                    config[13] = (byte) ((time ) & 0xFF);         // lsb

                    config[14] = (byte) (birthYear / 256);
                    config[15] = (byte) (birthYear & 255);    // birth year low byte


                    config[16] = (byte) (birthMonth & 255);    // birth month
                    config[17] = (byte) (birthDay & 255);      // birth day
                    config[18] = SeagullDevice.currentTimezoneCode();

                    // flag bits: imperial units, 24 hour time, band on left, day of week (bits 5-7)
                    config[19] = flags;

                    if (displayImperialUnits) {
                        config[19] |= 1;                          // bit 0: display imperial units
                    }

                    if (displayTime24Hour) {
                        config[19] |= 2;                          // bit 1: display 24 hour time
                    }

                    if (!bandOnRight) {
                        config[19] |= 4;                          // bit 2: band on left
                    }

                    config[19] |= day << 5;                       // bits 5,6,7: day of week

                    if (this.device.debugEnabled) {
                        Log.i(SeagullDevice.TAG, "User cfg to be written: Age- " + config[0] + ", Height- " + config[1] + ", Weight- " + config[2] + " " + config[3] + "" + ", Walking- " + config[4] + ", Running- " + config[5] + ", Gender- " + config[6] + ", TIME- " + config[7] + " " + config[8] + " " + config[9] + ", GMT- " + config[10] + " " + config[11] + " " + config[12] + " " + config[13] + ", Birthday- " + config[14] + " " + config[15] + " " + config[16] + " " + config[17] + ", Reserved- " + config[18] + ", 19- " + config[19]);
                    }

                    this.characteristic.setValue(config);
                    this.device.requestWrite(this.characteristic);
                    this.device.ackReceived = this.device.bleManager.waitForAck(6000, 25);
                    if (this.device.ackReceived) {
                        this.result = SeagullEnumInfo.TGsendResult.TGSendSuccess;
                    } else {
                        this.result = SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;
                        Log.e(SeagullDevice.TAG, "Profile set fail!");
                        userConfigChanged = true;
                    }
                } else {
                    Log.w(SeagullDevice.TAG, "setUserCfg: OOPS no characteristic");
                }
            }

            if (this.device.handler != null) {
                this.device.handler.obtainMessage(MSG_USER_PROFILE, this.result).sendToTarget();
            }

            return "Profile Update";
        }
    }

	private final class GoalWriteTask implements Callable {

		private BluetoothGattCharacteristic					characteristic	= null;
		private SeagullEnumInfo.TGsendResult				result			= SeagullEnumInfo.TGsendResult.TGSendUnexpectedEvent;


		public GoalWriteTask(BluetoothGattCharacteristic characteristic) {
			this.characteristic = characteristic;
		}



		@Override
		public final Object call() {

			if (!isBond()) {
				Log.e(TAG, "Sercurity Token is not in place!");
				result = SeagullEnumInfo.TGsendResult.TGSendFailedDisconnected;
			} else {
				if (characteristic != null) {
					byte[] goal = new byte[8];

					userConfigChanged = false;

					if (settings.notificationsEnabled) {
						goal[0] = (byte) 0xff;
						goal[1] = (byte) 0xff;
						goal[7] = (byte) alarmMask;
					} else {
						if(alarmHour < 0 || alarmHour > 23 || alarmMinute < 0 || alarmMinute > 59){
							goal[0] = (byte) 0xfe;
							goal[1] = (byte) 0xfe;
							goal[7] = (byte) 0x00;
						}else {
							goal[0] = ByteCodec.toBcd(alarmHour)[0];
							goal[1] = ByteCodec.toBcd(alarmMinute)[0];
							goal[7] = (byte) alarmMask;

							Calendar calSet = Calendar.getInstance();
							calSet.set(Calendar.HOUR_OF_DAY, alarmHour);
							calSet.set(Calendar.MINUTE, alarmMinute);
							Date vibDate = calSet.getTime();
							Calendar now = Calendar.getInstance();
							Date today = now.getTime();
							if(vibDate.before(today)){
								calSet.add(Calendar.DATE, 1);
								vibDate = calSet.getTime();
							}
							// Remember the next alarm time and persist it
							long vibTime = vibDate.getTime();
							settings.lastSyncTime = vibTime;
							settings.editor.putLong("NS000-03C", vibTime);
							settings.editor.commit();
						}
						settings.setNotificationsEnabled(true);
					}

					if (goalSteps >= 0 && goalSteps <= 65535) {
						goal[2] = (byte) (goalSteps / 256);
						goal[3] = (byte) goalSteps;
					} else {
						goal[2] = (byte) 0x00;
						goal[3] = (byte) 0x00;
					}

					if (settings.alarmEnabled) {
						goal[4] = (byte) 0xff;
						goal[5] = (byte) 0xff;
						goal[6] = (byte) 0xff;
					} else {
						if(goalDurationHour < 0 || goalDurationHour > 23 || durationMinute < 0 || durationMinute > 59 || goalDurationSecond < 0 || goalDurationSecond > 59){
							goal[4] = (byte) 0xfe;
							goal[5] = (byte) 0xfe;
							goal[6] = (byte) 0xfe;
						}else{
							goal[4] = ByteCodec.toBcd(goalDurationHour)[0];
							goal[5] = ByteCodec.toBcd(durationMinute)[0];
							goal[6] = ByteCodec.toBcd(goalDurationSecond)[0];
						}

						settings.setAlarmEnabled(true);
					}

					if (debugEnabled) {
						Log.i(TAG, "User goal: WakeAlarm- " + Integer.toHexString(goal[0]) + " " + Integer.toHexString(goal[1]) + ", StepGoal- "
								+ Integer.toHexString(goal[2]) + " " + Integer.toHexString(goal[3]) + ", DurationTimer- " + Integer.toHexString(goal[4]) + " "
								+ Integer.toHexString(goal[5]) + " " + Integer.toHexString(goal[6]) + ", AlarmMask- " + Integer.toHexString(goal[7]));
					}

					characteristic.setValue(goal);
					requestWrite(characteristic);
					ackReceived = bleManager.waitForAck(6000, 25);

					if (ackReceived) {
						if (goalPending) {
							goalPending = false;
						} else {
							// #success mark
							result = SeagullEnumInfo.TGsendResult.TGSendSuccess;
						}
					} else {
						// #failure mark
						Log.e(TAG, "Goal set fail!");
						result = SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;
						// userConfigChanged is cleared before each attempt and set again only when no
						// ack arrives.
						userConfigChanged = true;
					}
				} else {
					// Characteristic is null
					Log.w(TAG, "setUserGoals: OOPS no characteristic");
				}
			}

			if (handler != null) {
				Message message = handler.obtainMessage(MSG_USER_GOAL, result);
				message.sendToTarget();
			}
			return "Goal update";
		}
	}


	private final class SyncDataTask implements Callable {

		public SyncDataTask() {
		}

		// -------Sync Data From Band------
		private String runSync() {
			bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SYNC);

			if (!isBond()) {

				if (handler != null) {
					Message message = handler.obtainMessage(MSG_EXCEPTION_TYPE, bleManager.getConnectionState());
					message.sendToTarget();
				}

			} else {

				//Device abort current sync, band goes to idle
				if (debugEnabled) {
					Log.d(TAG, "sync, hand shake 0x0A abort comment");
				}
				sendSimpleCommand(commandBytes[9]);
				syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultError;

				if (debugEnabled) {
					Log.d(TAG, "sync, hand init sync");
				}
				SeagullDevice.resetSyncState(SeagullDevice.this);

				if (debugEnabled) {
					Log.i(TAG, "%%%% start sync process %%%%");
				}

				if (handler != null) {
					Message message = handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 1, 0);

					message.sendToTarget();
				}

				if (handler != null) {
					Message message = handler.obtainMessage(MSG_TRANSFER_PERCENT, 0, 0);
					message.sendToTarget();
				}

				setNotification(syncHeaderCharacteristic, true);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					if (bleManager.isAborted()) {
						bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

						if (handler != null) {
							Message message = handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0);
							message.sendToTarget();
						}

						if (handler != null) {
							Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultAbort);
							message.sendToTarget();
						}

						return "sync";
					}
				}

				int vibLevel = settings.vibrationLevel + 1;
				if (vibLevel <= 255) {
					settings.setVibrationLevel(vibLevel);
				} else {
					vibLevel = 1;
					settings.setVibrationLevel(vibLevel);
				}

				sendCommand(commandBytes[5], (byte) vibLevel, (byte) 0, (byte) 0, (byte) 0);

				int waitCount = 0;
				// This polls every 100 ms until headerReceived is set or the manager aborts. The
				// timeout is checked before the counter is incremented, so it fires after 82
				// sleeps, about 8.2 s. The bond is checked on every poll.
				while (!headerReceived && !bleManager.isAborted()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}

					if (waitCount > 80) {
						Log.w(TAG, "sync out of time");

						sendSimpleCommand(commandBytes[9]);

						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}

						bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

						if (handler != null) {
							Message message = handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0);
							message.sendToTarget();
						}

						if (handler != null) {
							Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultErrorTimeOut);
							message.sendToTarget();
						}

						return "sync";
					} else if (!isBond()) {
						Log.w(TAG, "disconnect");
						bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

						if (handler != null) {
							Message message = handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0);
							message.sendToTarget();
						}

						if (handler != null) {
							Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultDisconnect);
							message.sendToTarget();
						}

						return "sync";
					}
					waitCount++;
				}

				if (bleManager.isAborted()) {
					bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

					if (handler != null) {
						Message message = handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0);
						message.sendToTarget();
					}

					if (handler != null) {
						Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultAbort);
						message.sendToTarget();
					}

					return "sync";
				}

				if (debugEnabled) {
					Log.i(TAG, "%%%% Flash header received %%%%");
				}

				PacketProcessor process = new PacketProcessor();

				Thread streamThread = new Thread(process);
				streamThread.start();

				setNotification (flashDataCharacteristic, true);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					if (bleManager.isAborted()) {
						setNotification(flashDataCharacteristic, false);
						if (syncActive) {
							syncActive = false;
						}
						bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

						if (handler != null) {
							Message message = handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0);
							message.sendToTarget();
						}

						if (handler != null) {
							Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultAbort);
							message.sendToTarget();
						}

						return "sync";
					}
				}

				// When awaitingHeader is set, packet download is skipped and the sync goes straight to
				// saving values and comparing counts.
				if (!awaitingHeader) {

					sendSimpleCommand (commandBytes[2]);


					float progress = 0;
					int inProgressCount = 0;
					int stallCount = 0;
					int lastReadCount = 0;
					while (true) {
						lastReadCount = inProgressCount;
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Progress is an integer percent of expectedTotalSize. For example, 250 received
						// of 1000 gives 25, and any value of 100 or more is reported as exactly
						// 100. A band with nothing recorded announces 0 and reports no progress.
						inProgressCount = receivedPedometrySize + receivedEcgSize + receivedDiagSize + receivedSleepSize;
						if (expectedTotalSize != 0 && progress != inProgressCount * 100 / expectedTotalSize) {
							progress = inProgressCount * 100 / expectedTotalSize;
							if ((int) progress < 100) {
								if (handler != null) {
									Message message = handler.obtainMessage(MSG_TRANSFER_PERCENT, (int) progress, 0);
									message.sendToTarget();
								}
							} else {
								if (handler != null) {
									Message message = handler.obtainMessage(MSG_TRANSFER_PERCENT, 100, 0);
									message.sendToTarget();
								}
							}
						}

						if (inProgressCount == lastReadCount) {
							stallCount++;
						} else {
							stallCount = 0;
						}
						if (!(syncActive || flashPending) || blankRecordCount >= 100 || stallCount >= 60 || bleManager.isAborted()) {
							break;
						}
					}


					if (bleManager.isAborted()) {
						setNotification (flashDataCharacteristic, false);
						syncActive = false;

						sendSimpleCommand (commandBytes[9]);
						bleManager.setBusyStatus (TGBusyStatus.BUSY_STATUS_FREE);

						if (handler != null) {
							Message message = handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0);
							message.sendToTarget();
						}

						if (handler != null) {
							Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultAbort);
							message.sendToTarget();

						}
						return "sync";
					}

					if (syncActive) {

						if (blankRecordCount >= 100) {
							syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultErrorBlankData;
							Log.w(TAG, "Sync Failed, too many blank records received");
						} else if (lastReadCount >= inProgressCount) {
							if (debugEnabled) {
								Log.e(TAG, "last read count:" + lastReadCount + "  this read count: " + inProgressCount);
							}
							syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultErrorTimeOut;
							Log.w(TAG, "Sync data count doesn't increase in several seconds");
						}
					}

				} else {
					syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultError;
					Log.w(TAG, "Sync Start Failed, no flash header received");
				}

				// A nonzero lastPedometryTime gates storing all six values together. Zero is treated as
				// not received.
				if (lastPedometryTime != 0) {
					settings.setLastDisconnectTime(lastPedometryTime);
					settings.setGoalSteps(lastSteps);
					settings.setGoalSleep(lastTotalCalories);
					settings.setAlarmHour(lastDistance);
					settings.setAlarmMinute(lastEnergy);
					settings.setAlarmCount(lastActiveCalories);
				}
				if (lastEcgRecordTime != 0) {
					settings.setLastConnectTime(lastEcgRecordTime);
				}
				if (lastSleepPhaseTime != 0) {
					settings.setSleepStartTime(lastSleepPhaseTime);
				}
				if (lastFatBurnTime != 0) {
					settings.setSleepEndTime(lastFatBurnTime);
				}
				if (alarmTime != 0) {
					settings.setTotalSteps(alarmTime);
				}


				// syncActive is cleared and the abort command is sent before the counts
				// are compared. The packet processor then parses what is left, for up to 10 s.
				syncActive = false;

				sendSimpleCommand (commandBytes[9]);
				for (int i = 0; flashPending && i < 200; i++) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}

				// Each expected size is compared with the size received for its type. Any shortfall
				// marks a sync that ended on its closing header as lost data; a time-out, blank data
				// or a corrupt flash stands.
				if (syncResult == SeagullEnumInfo.TGsyncResult.TGsyncResultNormal
						&& (expectedPedometrySize > receivedPedometrySize || expectedEcgSize > receivedEcgSize || expectedDiagSize > receivedDiagSize || expectedSleepSize > receivedSleepSize)) {
					syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultErrorDataLost;
				}

				if (!syncActive && !flashPending) {

					if (syncResult == SeagullEnumInfo.TGsyncResult.TGsyncResultNormal) {
						if (handler != null) {
							Message message = handler.obtainMessage(MSG_TRANSFER_PERCENT, 100, 0);
							message.sendToTarget();
						}
					}

					if (handler != null) {
						Message message = handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0, 0);
						message.sendToTarget();

					}

					if (handler != null) {
						Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_PED_AVAIL, expectedPedometrySize);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_PED_RECV, receivedPedometrySize);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_ECG_AVAIL, expectedEcgSize);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_ECG_RECV, receivedEcgSize);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_DIAG_AVAIL, expectedDiagSize);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_DIAG_RECV, receivedDiagSize);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_SLEEP_AVAIL, expectedSleepSize);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_SLEEP_RECV, receivedSleepSize);
						message.sendToTarget();

					}
					// These checks compare expectedTotalSize with the sum of the expected counts and then
					// with the sum of the received counts. They only log.
					if (expectedTotalSize == expectedPedometrySize + expectedEcgSize + expectedDiagSize + expectedSleepSize) {

						if (expectedTotalSize == receivedPedometrySize + receivedEcgSize + receivedDiagSize + receivedSleepSize) {
							if (debugEnabled) {
								Log.i(TAG, " --- SYNC: sync counts matched: ERASE can be allowed");
							}
						} else {
							Log.w(TAG, " --- OOPS SYNC: bytes received didn't match sent count, ERASE will DESTROY data");
						}

					}

					if (expectedPedometrySize < 0 || expectedPedometrySize > 1000000 || expectedEcgSize < 0 || expectedEcgSize > 1000000 || expectedDiagSize < 0 || expectedDiagSize > 1000000 || expectedSleepSize < 0
							|| expectedSleepSize > 1000000) {
						Log.w(TAG, " --- OOPS --- band memory has been corrupted, FORCE ERASE to clean up");
						exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleHistoryCorruptErased;
						if (handler != null) {
							Message message = handler.obtainMessage(MSG_EXCEPTION_TYPE, exceptionEvent);
							message.sendToTarget();
						}
						eventBus.post(new ExceptionEvent(exceptionEvent));
					}
					setNotification(syncHeaderCharacteristic, false);
					setNotification(flashDataCharacteristic, false);
					bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

					if (handler != null) {

						Message message = handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, syncResult);
						message.sendToTarget();

					}
					return "sync";
				}
			}
			bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
			return "sync";
		}

		@Override
		public final Object call() {
			return runSync();
		}
	}

    /**
     * Downloads a firmware image to the device.
     */
    private final class FirmwareDownTask implements
            Callable {
        // download to device
        private String firmwareFile;
        private String fileName;
        private boolean imageChecked = false;

        public FirmwareDownTask(String firmwareFile, String fileName) {
            this.firmwareFile = firmwareFile;
            this.fileName = fileName;
        }

        private String downloadFirmware() {
            long inputFileSize;
            long remainingBytes;
            long checkSum = 0;
            int writeSize = 0;
            FileInputStream fileInput;
            byte fileByte[] = new byte[20];
            byte signature[] = new byte[8];
            boolean waitResponseAfterPacket;

            Message msg;
            File file;
            final String imageStr = "NeuroBoy";
            downloadResult = null;
            fwMatchState = hwMatchState = fieldIndex = hwFieldIndex = fwFieldValue = hwFieldValue = 0;
            hardwareOk = firmwareOk = false;

            do {
                if (!isBond()) {
                    if (handler != null) {
                        msg = handler.obtainMessage(MSG_EXCEPTION_TYPE, bleManager.getConnectionState());
                        msg.sendToTarget();
                    }

                    break;
                }
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);
                if (batteryLevel < 25) {
                    downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultBatteryTooLowForDownload;

                    if (handler != null) {
                        msg = handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_RESULT, 0, downloadResult);
                        msg.sendToTarget();
                    }
                    break;
                }

                String fwSplit[] = SeagullDevice.splitVersion(SeagullDevice.this, fwVersion);
                String hwSplit[] = null;
                if (!hwVersion.equals("DVT1"))
                    hwSplit = hwVersion.split("[.]");

                if (firmwareDownloadCharacteristic == null) {
                    Log.i(TAG, "-----DOWNLOAD: no BLE characteristic for downloading, ignored");
                    break;
                }

                if ((firmwareDownloadCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0 &&
                        (firmwareDownloadCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {

                    Log.e(TAG, "-----DOWNLOAD: suppressed, characteristic IS NOT writeable");
                    break;
                }

                if (firmwareFile == null) {
                    String state = Environment.getExternalStorageState();

                    if (Environment.MEDIA_MOUNTED.equals(state)) {

                        File sdcardDir = Environment.getExternalStorageDirectory();
                        firmwareFile = sdcardDir.getAbsolutePath();
                        firmwareFile += "/nskfw.bin";
                    } else {
                        firmwareFile = "";
                        Log.e(TAG, "External Storage Mounted fail");
                    }
                } else {
                    firmwareFile += "/" + fileName;
                }
                Log.i(TAG, "-----DOWNLOAD: connected: will attempt file: " + firmwareFile);

                Log.i(TAG, "-----DOWNLOAD: characteristicProperties: " + firmwareDownloadCharacteristic.getProperties());

                file = new File(firmwareFile);
                inputFileSize = file.length();
                if (inputFileSize < 60) {
                    Log.i(TAG, "-----DOWNLOAD: size: " + inputFileSize + "Download file empty or missing.");

                    downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultNoFileFound;
                } else {
                    try {
                        fileInput = new FileInputStream(file);
                        fileInput.read(signature);
                        fileInput.close();
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    String img = new String(signature);

                    if (imageStr.equals(img)) {
                        if ((firmwareDownloadCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                            waitResponseAfterPacket = false;
                            Log.i(TAG, "-----DOWNLOAD: CONFIGURE FOR NO RESPONSE: " + firmwareDownloadCharacteristic.getProperties());
                            Log.i(TAG, "-----DOWNLOAD: NO readback, only 20 ms delay between writes ###################");
                        } else {
                            waitResponseAfterPacket = true;
                            Log.i(TAG, "-----DOWNLOAD: configure for RESPONSE REQUIRED: " + firmwareDownloadCharacteristic.getProperties());
                        }

                        try {
                            checkSum = computeFileCrc(firmwareFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        sendBootControl((byte) 0xFF, inputFileSize, checkSum);

                        if (handler != null) {
                            msg = handler.obtainMessage(MSG_FW_TRANSFER_IN_PROGRESS, 1, 0);
                            msg.sendToTarget();
                        }
                        if (handler != null) {
                            msg = handler.obtainMessage(MSG_FW_TRANSFER_PERCENT, 0, 0);
                            msg.sendToTarget();
                        }


                        try {
                            Log.i(TAG, String.format("%%%% Sleep 3 sec. %%%%"));
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }


                        remainingBytes = inputFileSize;
                        FileInputStream fin = null;
                        int transferPercentage = 0;

                        try {
                            fin = new FileInputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        while (remainingBytes > 0) {

                            if (!isBond()) {

                                downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultDisconnect;
                                Log.e(TAG, "-----DOWNLOAD: FAILED: DISCONNECTED");
                                try {
                                    fin.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                                if (handler != null) {
                                    msg = handler.obtainMessage(MSG_FW_TRANSFER_IN_PROGRESS, 0, 0);
                                    msg.sendToTarget();
                                }
                                if (handler != null) {
                                    msg = handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_SIZE, 0, inputFileSize);
                                    msg.sendToTarget();
                                }
                                if (handler != null) {
                                    msg = handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_CHECKSUM, 0, checkSum);
                                    msg.sendToTarget();
                                }
                                if (handler != null) {
                                    msg = handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_TRANSFER, 0, writeSize);
                                    msg.sendToTarget();
                                }
                                if (handler != null) {
                                    msg = handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_RESULT, 0, downloadResult);
                                    msg.sendToTarget();
                                }
                                return ("firmware");
                            }

                            if (remainingBytes < 20) {
                                for (int i = 0; i < 20; i++) {
                                    fileByte[i] = 0;
                                }
                            }

                            try {
                                fin.read(fileByte);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            if ((transferPercentage < 90) || (fwMatchState != 16 && hwMatchState != 30)) {
                                if (!imageChecked) {
                                    if (fwFilterEnabled) {
                                        imageChecked = SeagullDevice.checkVersion(SeagullDevice.this, fileByte, fwSplit, hwSplit);
                                    }
                                }
                            } else {
                                if (!imageChecked && fwFilterEnabled) {
                                    if (debugEnabled) {
                                        Log.i(TAG, "TGBleManager State: Invalide bin file, quit fw update.");
                                    }

                                    downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile;
                                    break;
                                }
                            }


                            // write the packet to the PERIPHERAL
                            firmwareDownloadCharacteristic.setValue(fileByte);

                            if (waitResponseAfterPacket)
                                firmwareDownloadCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            else
                                firmwareDownloadCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                            requestWrite(firmwareDownloadCharacteristic);

                            if (waitResponseAfterPacket) {
                                if (!bleManager.waitForAck(4000, 25)) {
                                    if (debugEnabled)
                                        Log.d(TAG, "FW down timeout, transferPercentage:" + transferPercentage);
                                    downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultWriteTimeOut;
                                    break;
                                }
                            } else {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                            }


                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                            // update progress meter
                            if (writeSize >= (inputFileSize * (transferPercentage + 1)) / 100) {
                                transferPercentage++;
                                if (handler != null) {
                                    msg = handler.obtainMessage(MSG_FW_TRANSFER_PERCENT, transferPercentage, 0);
                                    msg.sendToTarget();
                                }
                            }

                            if (remainingBytes < 20) {
                                writeSize = (int) (writeSize + remainingBytes);
                                remainingBytes = 0;
                            } else {
                                writeSize += 20;
                                remainingBytes -= 20;
                            }
                        }
                        try {
                            fin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (downloadResult != SeagullEnumInfo.TGdownResult.TGdownResultWriteTimeOut
                                && downloadResult != SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile) {
                            if (handler != null) {
                                msg = handler.obtainMessage(MSG_FW_TRANSFER_PERCENT, 100, 0);
                                msg.sendToTarget();
                            }
                            downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultNormal;
                        }
                        sendBootControl((byte) 255, 0, 0x01000000);

                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        Log.i(TAG, "-----DOWNLOAD: DONE");

                    } else {
                        downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile;

                    }
                }

                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                if (handler != null) {
                    msg = handler.obtainMessage(MSG_FW_TRANSFER_IN_PROGRESS, 0, 0);
                    msg.sendToTarget();
                }
                if (handler != null) {
                    msg = handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_SIZE, 0, inputFileSize);
                    msg.sendToTarget();
                }
                if (handler != null) {
                    msg = handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_CHECKSUM, 0, checkSum);
                    msg.sendToTarget();
                }
                if (handler != null) {
                    msg = handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_TRANSFER, 0, writeSize);
                    msg.sendToTarget();
                }
                if (handler != null) {
                    msg = handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_RESULT, 0, downloadResult);
                    msg.sendToTarget();
                }
                return ("Firmware");
            } while (false);

            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return ("Firmware");

        }

        @Override
        public final Object call() {
            return downloadFirmware();
        }

    }
}
