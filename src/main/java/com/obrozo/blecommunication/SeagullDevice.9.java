package com.obrozo.blecommunication;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.eventbus.ExceptionEvent;

import de.greenrobot.event.EventBus;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * BLE device whose operations run as Callable tasks. Each task reports through handler messages or
 * bleHandler, and most mark bleManager busy while they run.
 */
public class SeagullDevice extends Device {

    static final String TAG = SeagullDevice.class.getSimpleName();
    private static boolean connecting = false;
    private DeviceSettings settings;

    // callback message codes
    private static final int BLE_COMMAND_GET_BATTERY_CALLBACK = 107;
    private static final int BLE_COMMAND_REALTIME_ECG_CALLBACK = 122;
    TGBleManager bleManager = null;
    Handler handler = null;
    private TGBleHandler bleHandler = null;
    private BluetoothGatt gatt = null;
    private EventBus eventBus = null;
    boolean debugEnabled = false;
    private boolean ackReceived;
    private boolean countReceived;
    private boolean bondRequested = false;
    private int commandRetry;
    private byte[] responseBuffer;
    private byte[] commandBytes;
    private boolean bondInitPending;
    ArrayList pendingCommands;
    private volatile boolean dataPending2;
    private boolean flashPending;
    private boolean readBackOk;
    private boolean ecgRunning;
    private boolean ecgDataExpected;
    int connectionState;
    private int ecgTimeout;
    private boolean ecgActive;
    SeagullEnumInfo.TGecgResult ecgResult;
    private boolean isSleepSync;
    private FileOutputStream ecgFileStream;
    private FileOutputStream ecgFileStream2;
    private int ecgLeftRight;
    /**
     * Bluetooth SIG Battery Level characteristic 0x2A19 in the standard base UUID.
     */
    private UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    private UUID vibrationUuid;
    private static boolean alarmChanged;
    private BluetoothGattCharacteristic characteristicL;
    BluetoothGattCharacteristic characteristicT;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private static int mfgId;
    private static int age;
    private static int birthYear;
    private static int birthMonth;
    private static int birthDay;
    private static boolean female;
    private static int height;
    private static int weight;
    private static boolean displayTime24Hour;
    private static boolean displayImperialUnits;
    private static boolean bandOnRight;
    private static boolean bandChanged = false;
    private static int walkingStepLength;
    private static int runningStepLength;
    Timer timer;
    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;

    /**
     * Writes the vibration setting; the returned string only labels the task.
     */
    private final class AlarmWriteTask implements Callable {
        private SeagullDevice device;

        private AlarmWriteTask() {
            this.device = SeagullDevice.this;
        }

        public final Object call() {
            this.device.setVibration();
            return "SetVibLSQS";
        }
    }

    /**
     * Walks pendingCommands and routes each 20-byte packet to the parser of its sync section.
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

            // dataPending2 is volatile because another thread clears it to end this loop;
            // flashPending drops back to false only after the loop ends.
            while (device.dataPending2) {

                if (!device.pendingCommands.isEmpty()) {
                    device.flashPending = true;

                    do {
                        // packetCount belongs to this processor, so later passes resume where the
                        // last one stopped and only new entries of pendingCommands are parsed.
                        if (this.packetCount >= device.pendingCommands.size()) {
                            break;
                        }

                        // A null slot does not advance packetCount, so the same index is checked
                        // again on the next pass instead of being skipped.
                        if (device.pendingCommands.get(this.packetCount) != null) {
                            // Entries are read as arrays of at least 20 bytes; the separator test
                            // reads indices 0 to 19.
                            this.packet = (byte[]) device.pendingCommands.get(this.packetCount);

                            // a packet of twenty 0xFF bytes separates one section of synced data from the next
                            if ((this.packet[0] & 255) == 255 && (this.packet[1] & 255) == 255 && (this.packet[2] & 255) == 255 && (this.packet[3] & 255) == 255 && (this.packet[4] & 255) == 255 && (this.packet[5] & 255) == 255 && (this.packet[6] & 255) == 255 && (this.packet[7] & 255) == 255 && (this.packet[8] & 255) == 255 && (this.packet[9] & 255) == 255 && (this.packet[10] & 255) == 255 && (this.packet[11] & 255) == 255 && (this.packet[12] & 255) == 255 && (this.packet[13] & 255) == 255 && (this.packet[14] & 255) == 255 && (this.packet[15] & 255) == 255 && (this.packet[16] & 255) == 255 && (this.packet[17] & 255) == 255 && (this.packet[18] & 255) == 255 && (this.packet[19] & 255) == 255) {
                                // Each separator advances the section counter, so every later
                                // packet goes to the next parser: 0 to the first section, 3 to the
                                // fourth, 4 marks the end. The counter lives on the device and is
                                // not reset here.
                                ++device.commandRetry;
                            } else {
                                switch (device.commandRetry) {
                                    case 0:
                                        device.parseFirstSyncSection(this.packet);
                                        break;
                                    case 1:
                                        device.parseSecondSyncSection(this.packet);
                                        break;
                                    case 2:
                                        device.parseThirdSyncSection(this.packet);
                                        break;
                                    case 3:
                                        device.parseFourthSyncSection(this.packet);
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
                this.device.enableCharacteristic(this.device.characteristicL);
                this.device.readBackOk = this.device.bleManager.waitForAck(6000, 25);
                if (this.device.readBackOk) {
                    this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    if (this.device.handler != null) {
                        // Reports what = 107 with mfgId as arg1.
                        this.device.handler.obtainMessage(BLE_COMMAND_GET_BATTERY_CALLBACK, mfgId, 0).sendToTarget();
                    }

                    // A pending bond request is completed only after a successful battery read, by
                    // moving the connection to state 13.
                    if (this.device.bondRequested) {
                        this.device.setBondRequested(false);
                        this.device.bleManager.setConnectionState(13);
                    }

                    return "battery";
                }

                Log.w(TAG, "battery fail!, possilbe disconnected");
            }

            // The busy status is also freed on the failure and no-bond paths.
            this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "battery";
        }
    }

    /**
     * Sends the current-count request, or command 17 for sleep sync, and waits for countReceived.
     */
    private final class CurrentCountTask implements Callable {
        private SeagullDevice device;

        public CurrentCountTask() {
            this.device = SeagullDevice.this;
        }

        public CurrentCountTask(boolean isSleepSync) {
            this.device = SeagullDevice.this;
            device.isSleepSync = true;
        }

        private String runCurrentCount() {

            String response = "currentCount";

            // Without a bond the handler gets what = 6 with the connection state as its object,
            // and the busy status is still set free below.
            if (!device.isBond()) {
                if (device.handler != null) {
                    device.handler.obtainMessage(6, device.bleManager.getConnectionState()).sendToTarget();
                }
            } else {
                if (device.isSleepSync) {
                    device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SPORTS);
                } else {
                    device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_CURRENTCOUNT);
                }

                device.setCharacteristicNotification(device.characteristicT, true);

                try {
                    // Notifications on characteristicT are enabled and given 300 ms before the
                    // request goes out.
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                device.setNotificationEnabled(false);

                byte realTimeCommand = 0;

                if (device.isSleepSync) {
                    if (device.debugEnabled) {
                        Log.i(SeagullDevice.TAG, "TGBleManager State: realtime PED in progress");
                    }
                    // Sleep sync always sends command 17; otherwise the code comes from
                    // commandBytes[6]. The retries below choose the same way.
                    realTimeCommand = 17;
                } else {
                    if (device.debugEnabled) {
                        Log.i(SeagullDevice.TAG, "TGBleManager State: currentCount in progress");
                    }
                    realTimeCommand = device.commandBytes[6];
                }

                device.sendSimpleCommand(realTimeCommand);

                // Polls every 50 ms until countReceived is set or the manager aborts. The request
                // is resent at i = 100 and i = 200, about 5 s and 10 s in, and the wait gives up
                // after i = 300, about 15 s.
                for (int i = 0; !device.countReceived && !device.bleManager.isAborted(); ++i) {
                    if (i == 100 || i == 200) {
                        if (device.debugEnabled) {
                            Log.i(SeagullDevice.TAG, "TGBleManager State: no response - retry");
                        }
                        if (device.isSleepSync) {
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
                        // An interrupt ends the wait early; the method then frees the busy status
                        // and returns "currentCount" rather than "fail".
                        break;
                    }

                    if (i > 300 || !device.isBond()) {
                        // This path returns before the final reset, so the busy status is freed
                        // here. The failure goes both to the handler as what = 6 and to the event
                        // bus.
                        device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                        device.exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleCurrentCountRequestTimedOut;
                        if (device.handler != null) {
                            device.handler.obtainMessage(6, device.exceptionEvent).sendToTarget();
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

    final class SeagullTimerContext
            implements Callable {

        SeagullDevice device;

        public SeagullTimerContext() {
            this.device = SeagullDevice.this;
        }

        public final Object call() {

            String response = "erase";
            if (!device.isBond()) {
                if (this.device.handler != null) {
                    this.device.handler.obtainMessage(6, this.device.bleManager.getConnectionState()).sendToTarget();
                }

                device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            } else {
                if (this.device.debugEnabled) {
                    Log.d(SeagullDevice.TAG, "BUSY_STATUS_ERASE begin");
                }

                device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
                this.device.setCharacteristicNotification(this.device.characteristicT, true);
                this.device.sendSimpleCommand(this.device.commandBytes[3]); // send Erase

                // One Timer is created on first use and reused for later erase timeouts.
                if (this.device.timer == null)
                    this.device.timer = new Timer();

                // EraseTimeoutTask runs after 6000 ms. This method returns "erase" at once and
                // leaves the busy status at BUSY_STATUS_ERASE.
                TimerTask ts = new EraseTimeoutTask(this);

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
                    this.device.handler.obtainMessage(6, this.device.bleManager.getConnectionState()).sendToTarget();
                }

                return "realtime ECG";
            } else {
                this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_REALTIME);
                this.device.ecgRunning = true;
                this.device.ecgActive = true;

                // ecgLeftRight is +1 for a band on the right or a band on the left with its
                // location changed, and -1 otherwise; a location change flips the sign.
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

                this.device.setCharacteristicNotification(this.device.batteryCharacteristic, true);

                // When bondInitPending is set, ECG log files are closed both before the start
                // command and again after the stop command.
                if (this.device.bondInitPending) {
                    if (SeagullDevice.isEcgFileLoggingEnabled()) {
                        try {
                            this.device.ecgFileStream.close();
                            this.device.ecgFileStream2.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }

                    this.device.setEcgFileOpen(false);
                }

                // connectionState is reset before the start command, so the loops below can treat
                // any increase as data arriving.
                this.device.connectionState = 0;
                byte commandByte = this.device.commandBytes[0]; // start ECG
                this.device.sendSimpleCommand(commandByte);

                int timer = this.device.ecgTimeout;
                int lastConnectionState = 0;

                // Phase one waits for the first data, and any increase of connectionState ends it.
                // Only silent seconds decrement timer. With ecgTimeout 10, the start command is
                // resent after 5 silent seconds if ecgDataExpected, and the wait gives up after
                // 10. A non-positive ecgTimeout skips this wait.
                while (timer > 0 && this.device.ecgRunning && lastConnectionState == 0 && !this.device.bleManager.isAborted()) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        break;
                    }

                    if (this.device.connectionState > lastConnectionState) {
                        lastConnectionState = this.device.connectionState;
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

                    // Phase two is a 4 s watchdog. Every increase of connectionState restarts it.
                    // After 3 silent seconds the start command is resent if ecgDataExpected, and a
                    // fourth silent second ends streaming. An interrupt does not leave this loop;
                    // that second still counts.
                    if (this.device.connectionState > lastConnectionState) {
                        lastConnectionState = this.device.connectionState;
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

                // The stop command is sent however the loops ended, including abort and lost bond.
                this.device.sendSimpleCommand(this.device.commandBytes[1]); // stop ECG
                if (this.device.bondInitPending) {
                    if (SeagullDevice.isEcgFileLoggingEnabled()) {
                        try {
                            this.device.ecgFileStream.close();
                            this.device.ecgFileStream2.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }

                    this.device.setEcgFileOpen(false);
                }

                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The result must be decided before ecgRunning is cleared below. If ecgRunning is
                // still true here, the loops ended by silence rather than by a stop set elsewhere,
                // and connectionState 0 then means no data ever arrived.
                if (!this.device.isBond()) {
                    if (this.device.bleManager.isAborted()) {
                        this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedAbort;
                    } else {
                        this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedLostConnection;
                    }
                } else if (this.device.ecgRunning) {
                    if (this.device.connectionState == 0) {
                        this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedNoData;
                    } else {
                        this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedDataStopped;
                    }
                } else {
                    this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedNormally;
                }

                this.device.setCharacteristicNotification(this.device.batteryCharacteristic, false);
                this.device.ecgRunning = false;
                this.device.ecgActive = false;
                this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                if (this.device.bleHandler != null) {
                    // Listeners get arg1 = 5 first, then arg1 = 4 carrying the result. bleHandler
                    // is preferred, and handler is used only when bleHandler is null.
                    this.device.bleHandler.onDataReceived(BLE_COMMAND_REALTIME_ECG_CALLBACK, 5, 0, null);
                    this.device.bleHandler.onDataReceived(BLE_COMMAND_REALTIME_ECG_CALLBACK, 4, 0, this.device.ecgResult);
                } else {
                    if (this.device.handler != null) {
                        this.device.handler.obtainMessage(BLE_COMMAND_REALTIME_ECG_CALLBACK, 5, 0).sendToTarget();
                    }

                    if (this.device.handler != null) {
                        this.device.handler.obtainMessage(BLE_COMMAND_REALTIME_ECG_CALLBACK, 4, 0, this.device.ecgResult).sendToTarget();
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
            this.profileType = 0;
        }

        public final Object call() {
            if (!this.device.isBond()) {
                Log.e(SeagullDevice.TAG, "Sercurity Token is not in place!");
            } else {
                byte flags = 0;
                Calendar calInstance = Calendar.getInstance();
                int day = calInstance.get(Calendar.DAY_OF_WEEK);
                // Calendar numbers Sunday 1 to Saturday 7. This remaps to Monday 1 through Sunday
                // 7, so Sunday 1 becomes 7 and Monday 2 becomes 1; anything else is sent as 0.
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
                    // Both change flags are cleared before the write, and alarmChanged is set
                    // again when no ack arrives.
                    alarmChanged = false;
                    SeagullDevice.setUserConfigChanged(false);
                    this.device.updateAge();
                    int currentAge = age;

                    if (this.device.debugEnabled) {
                        Log.i(SeagullDevice.TAG, "Age:" + this.device.getAge());
                    }

                    config[0] = (byte) (currentAge & 255);  // age
                    // Height and age keep only their low 8 bits; a height of 300 is sent as 44.
                    config[1] = (byte) (height & 255); // height
                    // Weight is sent big-endian in two bytes, so 700 gives 2 and 188. Only the low
                    // 16 bits survive.
                    config[2] = (byte) (weight / 256);        // weight-high-byte
                    config[3] = (byte) (weight & 255);        // weight-low-byte
                    Log.d(TAG, "height: " + height + "  (byte) height" + (byte) height);

                    // Step lengths are sent only as a pair. If either is 0, both bytes are 0;
                    // otherwise each keeps its low 8 bits.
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
                    // The 14 date digits are parsed as one decimal number, which fits in a long.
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
                        byte[] converted = ByteUtils.longToBytes(date);
                        // Only the first eight bytes of the converted long are kept and the eighth
                        // is cleared; bytes 4 to 6 fill config[7] to config[9].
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

                    // This is seconds since the epoch, low 32 bits, most significant byte first:
                    // 1,000,000,000 is 0x3B9ACA00, sent as 0x3B 0x9A 0xCA 0x00. The same
                    // calInstance supplies the day of week, so both describe one moment.
                    config[10] = (byte) ((time >> 24) & 0xFF);    // msb
                    config[11] = (byte) ((time >> 16) & 0xFF);
                    config[12] = (byte) ((time >> 8) & 0xFF);
                    config[13] = (byte) ((time ) & 0xFF);         // lsb

                    // Birth year is big-endian, so 1990 is sent as 7 and 198.
                    config[14] = (byte) (birthYear / 256);
                    config[15] = (byte) (birthYear & 255);    // birth year low byte


                    config[16] = (byte) (birthMonth & 255);    // birth month
                    config[17] = (byte) (birthDay & 255);      // birth day
                    config[18] = this.device.getReservedByte();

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

                    // day is at most 7, so day << 5 fits the top three bits; Sunday (7) sets 0xE0.
                    config[19] |= day << 5;                       // bits 5,6,7: day of week

                    if (this.device.debugEnabled) {
                        Log.i(SeagullDevice.TAG, "User cfg to be written: Age- " + config[0] + ", Height- " + config[1] + ", Weight- " + config[2] + " " + config[3] + "" + ", Walking- " + config[4] + ", Running- " + config[5] + ", Gender- " + config[6] + ", TIME- " + config[7] + " " + config[8] + " " + config[9] + ", GMT- " + config[10] + " " + config[11] + " " + config[12] + " " + config[13] + ", Birthday- " + config[14] + " " + config[15] + " " + config[16] + " " + config[17] + ", Reserved- " + config[18] + ", 19- " + config[19]);
                    }

                    this.characteristic.setValue(config);
                    this.device.readCharacteristic(this.characteristic);
                    this.device.ackReceived = this.device.bleManager.waitForAck(6000, 25);
                    if (this.device.ackReceived) {
                        this.result = SeagullEnumInfo.TGsendResult.TGSendSuccess;
                    } else {
                        this.result = SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;
                        Log.e(SeagullDevice.TAG, "Profile set fail!");
                        alarmChanged = true;
                    }
                } else {
                    Log.w(SeagullDevice.TAG, "setUserCfg: OOPS no characteristic");
                }
            }

            // The result goes out as what = 112 on every path; without a bond or characteristic it
            // stays TGSendUnexpectedEvent.
            if (this.device.handler != null) {
                this.device.handler.obtainMessage(112, this.result).sendToTarget();
            }

            return "Profile Update";
        }
    }
}
