package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;

import de.greenrobot.event.EventBus;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;

/**
 * Holds the GATT connection, characteristic handles, cached device details, user profile and
 * protocol message codes for one band. Many fields are static, so every SeagullDevice instance
 * shares them.
 */
public class SeagullDevice extends Device {

    final static String TAG = SeagullDevice.class.getSimpleName();
    boolean debugEnabled = false;
    /**
     * Static, so this flag is shared by all instances rather than tracked per device.
     */
    private static boolean connecting = false;
    TGBleManager bleManager = null;
    private BluetoothGatt gatt = null;
    private BluetoothDevice bluetoothDevice = null;
    private EventBus eventBus = null;
    private DeviceSettings settings;
    Timer timer;
    Handler handler = null;
    private TGBleHandler bleHandler = null;
    private boolean bondRequested = false;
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
     * These three vendor UUIDs match in every group except the first, unlike the standard ones
     * above, which are 16-bit IDs inside the Bluetooth base UUID.
     */
    private UUID seagullCommandUuid = UUID.fromString("039AFFA0-2C94-11E3-9E06-0002A5D5C51B");
    private UUID notifyCharUuid = UUID.fromString("039AFFA1-2C94-11E3-9E06-0002A5D5C51B");
    private UUID configUuid = UUID.fromString("039AFFD1-2C94-11E3-9E06-0002A5D5C51B");
    /**
     * These have no initializer and stay null until assigned, so any lookup by them must wait for
     * that assignment.
     */
    private UUID characteristicUuidA;
    private UUID characteristicUuidB;
    private UUID characteristicUuidC;
    private UUID notifyUuidD;
    private UUID fatBurnUuid;
    private UUID notifyUuidF;
    private UUID characteristicUuidG;
    private UUID firmwareUuid;
    private UUID auxUuid;
    private UUID flashUuid;
    private UUID vibrationUuid;
    /**
     * Characteristic handles start null; writing or reading one before it is set fails.
     */
    private BluetoothGattCharacteristic characteristicL;
    private BluetoothGattCharacteristic characteristicM;
    private BluetoothGattCharacteristic characteristicN;
    private BluetoothGattCharacteristic characteristicO;
    private BluetoothGattCharacteristic characteristicP;
    private BluetoothGattCharacteristic characteristicQ;
    private BluetoothGattCharacteristic characteristicR;
    private BluetoothGattCharacteristic firmwareCharacteristic;
    BluetoothGattCharacteristic characteristicT;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic characteristicW;
    private BluetoothGattCharacteristic characteristicX;
    private BluetoothGattCharacteristic profileCharacteristic;
    private BluetoothGattCharacteristic characteristicZ;
    private BluetoothGattCharacteristic flashHeaderCharacteristic;
    private BluetoothGattCharacteristic alarmCharacteristic;

    /**
     * Device details are static and start null, so a value read from one band is what every
     * instance sees.
     */
    private static String fwVersion;
    private static String advName;
    private static String defaultDeviceName;
    private static String hwVersion;
    private static String deviceModel;
    private static String swVersion;
    private static String serialNumber;
    private static String revisionNumber;
    private static String bondCode;
    private static String bondName;
    /**
     * Starts at 0, which cannot be told apart from a real reading of 0 until the level has been
     * read.
     */
    private static int batteryLevel;
    private static int tickCounter;

    private int packetIndex;
    private int packetLength;
    private boolean firstPhaseChange;
    private long dayStartTime;
    private long lastFatBurnTime;
    private byte[] buffer20;
    private long alarmTime;
    private byte[] diagLookupBytes;
    private static boolean alarmChanged;
    private boolean ecgHistoryActive;

    /**
     * The user profile and goals are static, so two SeagullDevice objects cannot hold different
     * profiles at the same time.
     */
    private static boolean female;
    private static int age;
    private static int birthDay;
    private static int birthMonth;
    private static int birthYear;
    private static int height;
    private static int weight;
    private static boolean bandOnRight;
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

    private long fwStartTime;
    private int fwChunkSize;
    private int calorieCount;
    private int distanceCount;
    private int fwChecksum;
    private int fwRetries;
    private boolean ecgHeaderPending;
    private boolean dataPending;

    private long ecgHistoryTime;
    private long lastEcgRecordTime;
    private long ecgExpectedLength;
    private int ecgHeartRate;
    private int calorieCount2;
    private int distanceCount2;
    private boolean ecgActive;
    private boolean isSleepSync;
    private boolean ecgRunning;
    int countReceived;
    private boolean bondInitPending;
    private boolean ecgRecordPending;
    private FileOutputStream ecgFileStream;
    private FileOutputStream ecgFileStream2;
    private boolean ecgDataExpected;
    private byte[] commandBytes;
    private boolean ackReceived;
    private boolean readBackOk;

    /**
     * The value 6 is also used by MSG_SYNC_SLEEP_AVAIL, MSG_HISTORY_PED_MODE and
     * MSG_HISTORY_SLEEP... no, by MSG_SYNC_SLEEP_AVAIL and MSG_HISTORY_PED_MODE, so the
     * surrounding message decides which one is meant.
     */
    public static final int MSG_EXCEPTION_TYPE = 0x06; // 6

    /**
     * Top-level message codes run from 0x6B to 0x82; the small constants after each one are
     * sub-codes that restart at 0 and only mean something together with that parent code.
     */
    public static final int POTENTIAL_BOND = 0x6F;

    public static final int POTENTIAL_BOND_CODE = 0x0;
    public static final int POTENTIAL_BOND_SN = 0x01;
    public static final int POTENTIAL_BOND_NAME = 0x02;
    public static final int BLE_DID_BOND = 0x03;
    public static final int BLE_BOND_TOKEN = 0x04;

    public static final int MSG_USER_PROFILE = 0x70;

    public static final int MSG_USER_GOAL = 0x71;

    public static final int MSG_TRANSFER_REPORT = 0x72;
    /**
     * Sub-codes 0 to 8 belong to MSG_TRANSFER_REPORT.
     */
    public static final int MSG_SYNC_PED_AVAIL = 0x0;
    public static final int MSG_SYNC_PED_RECV = 0x01;
    public static final int MSG_SYNC_ECG_AVAIL = 0x02;
    public static final int MSG_SYNC_ECG_RECV = 0x03;
    public static final int MSG_SYNC_DIAG_AVAIL = 0x04;
    public static final int MSG_SYNC_DIAG_RECV = 0x05;
    public static final int MSG_SYNC_SLEEP_AVAIL = 0x06;
    public static final int MSG_SYNC_SLEEP_RECV = 0x07;
    public static final int MSG_SYNC_RESULT = 0x08;

    public static final int MSG_TRANSFER_PERCENT = 0x73;

    public static final int MSG_TRANSFER_IN_PROGRESS = 0x74;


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

    public static final int MSG_HISTORY_ECG = 0x76;
    public static final int MSG_HISTORY_ECG_TS = 0x00;
    public static final int MSG_HISTORY_ECG_SAMPLERATE = 0x01;
    public static final int MSG_HISTORY_ECG_COMMENT = 0x02;
    public static final int MSG_HISTORY_ECG_SAMPLE = 0x03;
    public static final int MSG_HISTORY_ECG_STOP = 0x04;
    public static final int MSG_HISTORY_ECG_FINALHR = 0x05;

    public static final int MSG_HISTORY_SLEEP = 0x77;
    public static final int MSG_HISTORY_SLEEP_TS = 0x00;
    public static final int MSG_HISTORY_SLEEP_SLEEPPHASE = 0x01;
    public static final int MSG_HISTORY_SLEEP_INITCODE = 0x02;

    public static final int MSG_HISTORY_FATBURN = 0x78;
    public static final int MSG_HISTORY_FATBURN_TS = 0x00;
    public static final int MSG_HISTORY_FATBURN_HR = 0x01;
    public static final int MSG_HISTORY_FATBURN_VALUE = 0x02;
    public static final int MSG_HISTORY_FATBURN_TRAININGZONE = 0x03;

    public static final int MSG_HISTORY_DIAGEVENT = 0x79;
    public static final int MSG_HISTORY_DIAGEVENT_TS = 0x00;
    public static final int MSG_HISTORY_DIAGEVENT_CODE = 0x01;

    public static final int MSG_REALTIME_ECG = 0x7A;
    public static final int MSG_REALTIME_ECG_TS = 0x00;
    public static final int MSG_REALTIME_ECG_SAMPLERATE = 0x01;
    public static final int MSG_REALTIME_ECG_COMMENT = 0x02;
    public static final int MSG_REALTIME_ECG_SAMPLE = 0x03;
    public static final int MSG_REALTIME_ECG_STOP = 0x04;
    public static final int MSG_REALTIME_ECG_FINALHR = 0x05;

    public static final int MSG_REALTIME_COUNT = 0x7B;
    public static final int MSG_REALTIME_COUNT_TS = 0x00;
    public static final int MSG_REALTIME_COUNT_STEPS = 0x01;
    public static final int MSG_REALTIME_COUNT_CALORIES = 0x02;
    public static final int MSG_REALTIME_COUNT_DISTANCE = 0x03;
    public static final int MSG_REALTIME_COUNT_ENERGY = 0x04;
    public static final int MSG_REALTIME_COUNT_MODE = 0x05;
    public static final int MSG_REALTIME_COUNT_HR = 0x06;
    public static final int MSG_REALTIME_COUNT_ACTCALORIES = 0x07;

    public static final int MSG_FW_TRANSFER_IN_PROGRESS = 0x7C;
    public static final int MSG_FW_TRANSFER_PERCENT = 0x7D;
    public static final int MSG_FW_TRANSFER_REPORT = 0x7E;

    /**
     * Sub-codes 0 to 3 belong to MSG_FW_TRANSFER_REPORT.
     */
    public static final int MSG_FW_TRANSFER_REPORT_RESULT = 0x00;
    public static final int MSG_FW_TRANSFER_REPORT_SIZE = 0x01;
    public static final int MSG_FW_TRANSFER_REPORT_CHECKSUM = 0x02;
    public static final int MSG_FW_TRANSFER_REPORT_TRANSFER = 0x03;
    /**
     * Despite their position, these two are top-level message codes, not sub-codes of the firmware
     * report.
     */
    public static final int MSG_DATA_ERASED = 0x80;
    public static final int MSG_BATTERY_LEVEL = 0x6B;

    public static final int MSG_SET_VIB_LSQS = 0x82;

    private int bondMode;
    private byte[] responseBuffer;
    private boolean connectedFlag;
    private int batchIndex;
    private int batchSize;
    private int errorCount;
    private int packetCount;
    private int diagBytes;
    private int ackCount;
    private int receivedSleepSize;
    private int blankRecordCount;
    private int pendingRecordCount;
    private int totalRecordCount;
    /**
     * This is the only volatile field, so it is the only flag whose writes are guaranteed visible
     * to other threads without locking; the other flags have no such guarantee.
     */
    private volatile boolean dataPending2;
    private boolean flashPending;
    private boolean dirty;
    /**
     * Raw list, so the compiler does not check element types and every read needs a cast. It is
     * null until assigned.
     */
    ArrayList pendingCommands;
    private int commandRetry;
    private boolean dataCorrupt;
    private int ackCode;
    private boolean alarmDirty;
    private int ecgSampleRate;
    private int countHigh;
    private int countLow;
    private Thread workerThread;
    private SeagullEnumInfo.TGdownResult downloadResult;
    private boolean downloadReady;

    private static boolean bondFlagA;
    private static boolean bondFlagB;

    /**
     * These counters are static and package-visible, start at zero when the class loads, and are
     * shared by all instances.
     */
    static int fwTotal = 0;
    static int fwSent = 0;
    static int fieldIndex = 0;
    static int syncTotal = 0;
    static int ecgTotal = 0;
    static int diagTotal = 0;

    SeagullEnumInfo.TGecgResult ecgResult;
    private int ecgTimeout;
    private int ecgLeftRight;
    private SeagullEnumInfo.TGsyncResult syncResult;
}
