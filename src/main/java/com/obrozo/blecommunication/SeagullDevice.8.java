package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.eventbus.BondEvent;
import com.obrozo.blecommunication.eventbus.ExceptionEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

/**
 * Device state for one connected band. Many fields are static, so the hardware version, the bond
 * code, the alarm flag and the checkVersion progress are shared by every instance.
 */
public class SeagullDevice extends Device {
    static final String TAG = SeagullDevice.class.getSimpleName();
    boolean debugEnabled = false;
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
    private UUID serviceUuid;
    private UUID firmwareUuid;
    private UUID auxUuid;
    private UUID vibrationUuid;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic statusCharacteristic;
    private BluetoothGattCharacteristic configCharacteristic;
    private BluetoothGattCharacteristic tokenCharacteristic;
    private BluetoothGattCharacteristic alarmCharacteristic;
    private static String hwVersion;
    private static String bondCode;
    private boolean firstPhaseChange;
    private long dayStartTime;
    private long lastFatBurnTime;
    private long alarmTime;
    private static boolean alarmChanged;
    private static boolean bandChanged=false;
    private long fwStartTime;
    private int fwChunkSize;
    private int calorieCount;
    private int distanceCount;
    private int fwChecksum;
    private int fwRetries;
    private boolean ecgHeaderPending;
    private boolean dataPending;
    private long lastEcgRecordTime;
    private boolean countReceived;
    int connectionState;
    private boolean bondInitPending;
    private boolean ackReceived;
    private boolean readBackOk;
    private int bondMode;
    private byte[] responseBuffer;
    private boolean connectedFlag;
    private int batchIndex;
    private int batchSize;
    private int errorCount;
    private int packetCount;
    private int counterA;
    private int counterB;
    private int diagBytes;
    private int ackCount;
    private int receivedSleepSize;
    private int blankRecordCount;
    private volatile boolean dataPending2;
    private boolean dirty;
    private int commandRetry;
    private boolean dataCorrupt;
    private boolean alarmDirty;
    private static boolean isCalibrated;
    private static boolean firmwareOk;
    /**
     * These static fields hold checkVersion's matcher state. fwTotal steps through the firmware
     * banner, and fieldIndex and ecgTotal hold the current firmware field and its value. fwSent
     * steps through the hardware tag, and syncTotal and diagTotal hold the target field index and
     * its value. They survive between packets and instances.
     */
    private static int fwTotal = 0;
    private static int fwSent = 0;
    private static int fieldIndex = 0;
    private static int syncTotal = 0;
    private static int ecgTotal = 0;
    private static int diagTotal = 0;
    ArrayList pendingCommands;
    SeagullEnumInfo.TGecgResult ecgResult;
    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;

    // Returns the dotted parts of a version string, ignoring anything after the first '-'.
    static String[] splitVersion(SeagullDevice device, String version) {
        // Example: "1.2.3-rc1" gives {"1", "2", "3"}, and a string without '-' is split whole. The
        // device argument is not used.
        return version.split("-")[0].split("[.]");
    }

    /**
     * CRC-32 over every byte of the file, read one byte at a time through a buffer. An empty file
     * gives 0.
     */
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

    // Feeds a 20-byte packet into two byte-wise matchers whose state persists between calls:
    // one for the firmware banner and its version, one for the hardware tag or version.
    // Returns true once both have matched.
    static boolean checkVersion(SeagullDevice device, byte[] data, String[] minVersion, String[] targetVersion) {
        // Exactly 20 bytes are read, so shorter data throws ArrayIndexOutOfBoundsException. A
        // banner or version split across packets still matches because the state lives in static
        // fields.
        for (int i = 0; i < 20; i++) {
            // States 0 to 13 expect a fixed byte sequence. In state 0 a mismatch keeps waiting; in
            // states 1 to 13 it restarts at 0, and the mismatching byte is not tried as a first
            // byte.
            switch (fwTotal) {
                case 0:
                    if ((data[i] & 0xff) == 78) {
                        fwTotal++;
                    }
                    break;
                case 1:
                    if ((data[i] & 0xff) == 101) {
                        fwTotal++;
                        break;
                    }
                    fwTotal = 0;
                    break;
                case 2:
                    if ((data[i] & 0xff) == 117) {
                        fwTotal++;
                        break;
                    }
                    fwTotal = 0;
                    break;
                case 3:
                    if ((data[i] & 0xff) == 114) {
                        fwTotal++;
                        break;
                    }
                    fwTotal = 0;
                    break;
                case 4:
                    if ((data[i] & 0xff) == 111) {
                        fwTotal++;
                        break;
                    }
                    fwTotal = 0;
                    break;
                case 5:
                    if ((data[i] & 0xff) == 83) {
                        fwTotal++;
                        break;
                    }
                    fwTotal = 0;
                    break;
                case 6:
                    if ((data[i] & 0xff) == 107) {
                        fwTotal++;
                        break;
                    }
                    fwTotal = 0;
                    break;
                case 7:
                    if ((data[i] & 0xff) == 121) {
                        fwTotal++;
                        break;
                    }
                    fwTotal = 0;
                    break;
                case 8:
                    if ((data[i] & 0xff) == 44) {
                        fwTotal++;
                        break;
                    }
                    fwTotal = 0;
                    break;
                case 9:
                    if ((data[i] & 0xff) == 32) {
                        fwTotal++;
                        break;
                    }
                    fwTotal = 0;
                    break;
                case 10:
                    if ((data[i] & 0xff) == 73) {
                        fwTotal++;
                        break;
                    }
                    fwTotal = 0;
                    break;
                case 11:
                    if ((data[i] & 0xff) == 110) {
                        fwTotal++;
                        break;
                    }
                    fwTotal = 0;
                    break;
                case 12:
                    if ((data[i] & 0xff) == 99) {
                        fwTotal++;
                        break;
                    }
                    fwTotal = 0;
                    break;
                case 13:
                    if ((data[i] & 0xff) == 46) {
                        fwTotal++;
                        break;
                    }
                    fwTotal = 0;
                    break;
                // State 14 waits for the first digit of a version field. A non-digit resets
                // fieldIndex to 0 but stays in state 14.
                case 14:
                    if ((data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        ecgTotal = Character.getNumericValue(data[i]);
                        fwTotal++;
                        break;
                    }
                    fieldIndex = 0;
                    break;
                // State 15 accumulates decimal digits, e.g. digits 1 then 2 give 12. Byte 46 ends
                // a field, and each field must be at least minVersion[fieldIndex]. Fields 0 and 1
                // loop back to state 14, and field 2 sets firmwareOk. A failing field moves to
                // state 16, where the default branch leaves this matcher idle; this method has no
                // path out of it.
                case 15:
                    if ((data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        ecgTotal = ecgTotal * 10 + Character.getNumericValue(data[i]);
                        break;
                    }
                    if ((data[i] & 0xff) == 46) {
                        // minVersion must hold at least three integer strings, or parseInt throws
                        // NumberFormatException.
                        if (ecgTotal >= Integer.parseInt(minVersion[fieldIndex])) {
                            if (fieldIndex < 2) {
                                fieldIndex++;
                                fwTotal = 14;
                                ecgTotal = 0;
                                break;
                            }
                            if (fieldIndex == 2) {
                                firmwareOk = true;
                                fwTotal++;
                            }
                            break;
                        }
                        fwTotal++;
                        break;
                    }
                    // The last field may also end on any other non-digit byte. For fields 0 and 1
                    // such a byte discards the digits and waits for a new field at the same index.
                    if (fieldIndex == 2) {
                        if (ecgTotal >= Integer.parseInt(minVersion[fieldIndex])) {
                            firmwareOk = true;
                            fwTotal++;
                            break;
                        }
                        fwTotal++;
                        break;
                    }
                    ecgTotal = 0;
                    fwTotal = 14;
                    break;
                default:
                    break;
            }
            // The second matcher sees the same byte. In states 0 to 7, a 68 byte jumps to state 10
            // while hwVersion starts with "D", and a digit starts a number in state 20 when
            // targetVersion is given. hwVersion must be non-null here.
            switch (fwSent) {
                case 0:
                    if ((data[i] & 0xff) == 83) {
                        fwSent++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        fwSent = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        diagTotal = Character.getNumericValue(data[i]);
                        fwSent = 20;
                    }
                    break;
                case 1:
                    if ((data[i] & 0xff) == 101) {
                        fwSent++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        fwSent = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        diagTotal = Character.getNumericValue(data[i]);
                        fwSent = 20;
                        break;
                    }
                    fwSent = 0;
                    break;
                case 2:
                    if ((data[i] & 0xff) == 97) {
                        fwSent++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        fwSent = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        diagTotal = Character.getNumericValue(data[i]);
                        fwSent = 20;
                        break;
                    }
                    fwSent = 0;
                    break;
                case 3:
                    if ((data[i] & 0xff) == 66) {
                        fwSent++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        fwSent = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        diagTotal = Character.getNumericValue(data[i]);
                        fwSent = 20;
                        break;
                    }
                    fwSent = 0;
                    break;
                case 4:
                    if ((data[i] & 0xff) == 105) {
                        fwSent++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        fwSent = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        diagTotal = Character.getNumericValue(data[i]);
                        fwSent = 20;
                        break;
                    }
                    fwSent = 0;
                    break;
                case 5:
                    if ((data[i] & 0xff) == 114) {
                        fwSent++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        fwSent = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        diagTotal = Character.getNumericValue(data[i]);
                        fwSent = 20;
                        break;
                    }
                    fwSent = 0;
                    break;
                case 6:
                    if ((data[i] & 0xff) == 100) {
                        fwSent++;
                        break;
                    }
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        fwSent = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        diagTotal = Character.getNumericValue(data[i]);
                        fwSent = 20;
                        break;
                    }
                    fwSent = 0;
                    break;
                // State 7 follows the seven-byte tag and leaves only through the two jumps above;
                // other bytes keep it waiting.
                case 7:
                    if (hwVersion.startsWith("D") && (data[i] & 0xff) == 68) {
                        fwSent = 10;
                        break;
                    }
                    if (targetVersion != null && (data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        diagTotal = Character.getNumericValue(data[i]);
                        fwSent = 20;
                    }
                    break;
                // State 10 needs two more fixed bytes in order, counted in syncTotal, and then a
                // third that sets isCalibrated. A byte 83 goes to state 2, and anything else
                // starts over.
                case 10:
                    if ((data[i] & 0xff) == 86 && syncTotal == 0) {
                        syncTotal++;
                        break;
                    }
                    if ((data[i] & 0xff) == 84 && syncTotal == 1) {
                        syncTotal++;
                        break;
                    }
                    if ((data[i] & 0xff) == 49 && syncTotal == 2) {
                        isCalibrated = true;
                        fwSent = 30;
                        break;
                    }
                    if ((data[i] & 0xff) == 83) {
                        fwSent = 2;
                        syncTotal = 0;
                        break;
                    }
                    fwSent = 0;
                    syncTotal = 0;
                    break;
                // Each target field must equal targetVersion[syncTotal] rather than just reach it.
                // Fields 0 and 1 end on byte 46 and move to state 21, while field 2 may end on any
                // non-digit. Example: targetVersion {"1","4","2"} matches the digits 1, 4, 2
                // separated by 46 bytes.
                case 20:
                    if ((data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        diagTotal = diagTotal * 10 + Character.getNumericValue(data[i]);
                        break;
                    }
                    if ((data[i] & 0xff) == 46) {
                        if (diagTotal == Integer.parseInt(targetVersion[syncTotal])) {
                            if (syncTotal < 2) {
                                syncTotal++;
                                fwSent++;
                                diagTotal = 0;
                                break;
                            }
                            if (syncTotal == 2) {
                                isCalibrated = true;
                                fwSent = 30;
                            }
                            break;
                        }
                        fwSent = 0;
                        syncTotal = 0;
                        break;
                    }
                    if ((data[i] & 0xff) == 83) {
                        if (syncTotal == 2 && diagTotal == Integer.parseInt(targetVersion[syncTotal])) {
                            isCalibrated = true;
                            fwSent = 30;
                            break;
                        }
                        fwSent = 2;
                        syncTotal = 0;
                        break;
                    }
                    if (syncTotal == 2 && diagTotal == Integer.parseInt(targetVersion[syncTotal])) {
                        isCalibrated = true;
                        fwSent = 30;
                        break;
                    }
                    fwSent = 0;
                    syncTotal = 0;
                    break;
                // State 21 expects the first digit of the next target field; byte 83 goes to state
                // 2, and anything else starts over.
                case 21:
                    if ((data[i] & 0xff) >= 48 && (data[i] & 0xff) <= 57) {
                        diagTotal = Character.getNumericValue(data[i]);
                        fwSent = 20;
                        break;
                    }
                    if ((data[i] & 0xff) == 83) {
                        fwSent = 2;
                        syncTotal = 0;
                        break;
                    }
                    fwSent = 0;
                    syncTotal = 0;
                    break;
                default:
                    break;
            }
        }
        // Both flags are static and never cleared here, so once both are set every later call
        // returns true.
        return firmwareOk && isCalibrated;
    }

    // Clears the sync counters; restores the saved values from the settings when connected.
    static void resetSyncState(SeagullDevice device) {
        // pendingCommands must already exist. The static checkVersion state is not reset here.
        device.pendingCommands.clear();
        device.dataPending2 = true;
        device.dirty = true;
        device.batchIndex = 0;
        device.commandRetry = 0;
        device.blankRecordCount = 0;
        device.alarmDirty = false;
        device.dataCorrupt = false;
        device.batchSize = 0;
        device.errorCount = 0;
        device.packetCount = 0;
        device.counterA = 0;
        device.counterB = 0;
        device.diagBytes = 0;
        device.ackCount = 0;
        device.receivedSleepSize = 0;
        device.ecgHeaderPending = true;
        device.dataPending = false;
        device.firstPhaseChange = false;
        // Restoring reads settings, which must be non-null. When not connected, the same fields
        // start from zero instead.
        if (device.connectedFlag) {
            device.fwStartTime = device.settings.savedFwStartTime;
            device.fwChunkSize = device.settings.savedFwChunkSize;
            device.calorieCount = device.settings.savedCalorieCount;
            device.distanceCount = device.settings.savedDistanceCount;
            device.fwChecksum = device.settings.savedFwChecksum;
            device.fwRetries = device.settings.savedFwRetries;
            device.lastEcgRecordTime = device.settings.savedLastEcgRecordTime;
            device.dayStartTime = device.settings.savedDayStartTime;
            device.lastFatBurnTime = device.settings.savedLastFatBurnTime;
            device.alarmTime = device.settings.savedAlarmTime;
            return;
        }
        device.fwStartTime = 0L;
        device.fwChunkSize = 0;
        device.calorieCount = 0;
        device.distanceCount = 0;
        device.fwChecksum = 0;
        device.fwRetries = 0;
        device.lastEcgRecordTime = 0L;
        device.dayStartTime = 0L;
        device.lastFatBurnTime = 0L;
        device.alarmTime = 0L;
    }

    /**
     * Packs goals and intervals into 8 bytes for the alarm characteristic and reports a
     * TGsendResult as handler message 130. When alarmCharacteristic is null nothing happens, and
     * the busy status is not freed.
     */
    static void writeAlarmSettings(SeagullDevice device) {
        SeagullEnumInfo.TGsendResult result = SeagullEnumInfo.TGsendResult.TGSendUnexpectedEvent;
        if (device.alarmCharacteristic != null) {
            byte[] alarmBytes = new byte[8];
            // If either value of a pair is out of range, both bytes of that pair become 254.
            // heartRateZone and distanceGoal must be 0 to 23, and calorieGoal and
            // activeMinutesGoal 0 to 59.
            if (device.settings.heartRateZone < 0 || device.settings.heartRateZone > 23 || device.settings.calorieGoal < 0 || device.settings.calorieGoal > 59) {
                alarmBytes[0] = (byte) 254;
                alarmBytes[1] = (byte) 254;
            } else {
                alarmBytes[0] = ByteCodec.toBcd(device.settings.heartRateZone)[0];
                alarmBytes[1] = ByteCodec.toBcd(device.settings.calorieGoal)[0];
            }
            if (device.settings.distanceGoal < 0 || device.settings.distanceGoal > 23 || device.settings.activeMinutesGoal < 0 || device.settings.activeMinutesGoal > 59) {
                alarmBytes[2] = (byte) 254;
                alarmBytes[3] = (byte) 254;
            } else {
                alarmBytes[2] = ByteCodec.toBcd(device.settings.distanceGoal)[0];
                alarmBytes[3] = ByteCodec.toBcd(device.settings.activeMinutesGoal)[0];
            }
            // Values 1 to 5000 are sent high byte first, e.g. 1000 gives 3 and 232 (stored as
            // -24). Anything else sends a fixed default pair; displayMode follows the same rule.
            if (device.settings.reminderInterval <= 0 || device.settings.reminderInterval > 5000) {
                alarmBytes[4] = (byte) 11;
                alarmBytes[5] = (byte) -72;
            } else {
                alarmBytes[4] = (byte) (device.settings.reminderInterval / 256);
                alarmBytes[5] = (byte) (device.settings.reminderInterval % 256);
            }
            if (device.settings.displayMode <= 0 || device.settings.displayMode > 5000) {
                alarmBytes[6] = (byte) 7;
                alarmBytes[7] = (byte) -48;
            } else {
                alarmBytes[6] = (byte) (device.settings.displayMode / 256);
                alarmBytes[7] = (byte) (device.settings.displayMode % 256);
            }
            device.alarmCharacteristic.setValue(alarmBytes);
            device.readCharacteristic(device.alarmCharacteristic);
            // Without an ack the result is no-acknowledgement while still bonded, and disconnected
            // otherwise.
            device.ackReceived = device.bleManager.waitForAck(3000, 25);
            if (device.ackReceived) {
                result = SeagullEnumInfo.TGsendResult.TGSendSuccess;
            } else if (device.isBond()) {
                result = SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;
            } else {
                result = SeagullEnumInfo.TGsendResult.TGSendFailedDisconnected;
            }
            // Once a write was attempted, the busy status is freed on every result.
            device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            if (device.handler != null) {
                device.handler.obtainMessage(130, result).sendToTarget();
            }
        }
    }

    /**
     * Writes the security token to tokenCharacteristic, reads it back and maps the status byte to
     * a TGbondResult. The busy status stays BOND for the whole task and is freed at the end
     * whatever the result.
     */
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
            // Layout: byte 0 is 85, bytes 1 to 16 take the token string's bytes, and the rest stay
            // zero.
            byte[] manualSecurityToken = new byte[20];
            if (SeagullDevice.this.tokenCharacteristic != null) {
                String myToken = "TESTsecurityTEST";
                byte[] userTokenByte = myToken.getBytes();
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
                // bluetoothDevice must be non-null once tokenCharacteristic is set.
                Log.i(TAG,"bondState:" + SeagullDevice.this.bluetoothDevice.getBondState());
                Log.i(TAG, "Initilize bonding process");

                // Bit 8 is PROPERTY_WRITE; a characteristic without it is written without
                // response.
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
                // The read-back starts only after the write is acknowledged. A missing ack gives
                // TGbondResultErrorWriteFail.
                SeagullDevice.this.ackReceived = SeagullDevice.this.bleManager.waitForAck(6000, 25);
                if (SeagullDevice.this.ackReceived) {
                    SeagullDevice.this.bleManager.readCharacteristic(SeagullDevice.this.tokenCharacteristic);
                    SeagullDevice.this.readBackOk = SeagullDevice.this.bleManager.waitForAck(6000, 25);
                    if (SeagullDevice.this.readBackOk) {
                        // responseBuffer must hold at least 20 bytes here, and its last byte is
                        // the status. 1 means accepted, and 254 means a bad format or an existing
                        // bond depending on bondMode. 255 gives TGbondResultErrorBondedNoMatch,
                        // and any other value is treated as a read-back timeout.
                        if (SeagullDevice.this.responseBuffer[19] == (byte) 1) {
                            result = SeagullEnumInfo.TGbondResult.TGbondResultTokenAccepted;
                            // With bondMode 0 the settings are reset to the current time. Before
                            // that, enabled notifications or alarm are reported as
                            // TGBleReInitializedNeedAlarmAndGoalCheck. Enabled notifications with
                            // flag bit 0 set are switched off instead.
                            if (SeagullDevice.this.bondMode == 0) {
                                SeagullDevice.this.exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleReInitializedNeedAlarmAndGoalCheck;
                                if (SeagullDevice.this.settings.notificationsEnabled || SeagullDevice.this.settings.alarmEnabled) {
                                    if (SeagullDevice.this.settings.notificationsEnabled && (SeagullDevice.this.settings.flags & 1) == 1) {
                                        SeagullDevice.this.settings.setNotificationsEnabled(false);
                                    } else {
                                        if (SeagullDevice.this.handler != null) {
                                            SeagullDevice.this.handler.obtainMessage(6, SeagullDevice.this.exceptionEvent).sendToTarget();
                                        }
                                        SeagullDevice.this.eventBus.post(new ExceptionEvent(SeagullDevice.this.exceptionEvent));
                                    }
                                }
                                SeagullDevice.this.settings.reset(System.currentTimeMillis());
                            }
                            if (SeagullDevice.this.settings.deviceName != null && SeagullDevice.this.debugEnabled) {
                                Log.i(TAG, "-----Peripheral was bound to: " + SeagullDevice.this.settings.deviceName);
                            }
                            // These setters run on every accepted token, whatever the bondMode.
                            // Message 111 with arg1 4 and BondEvent 4 carry the token string.
                            SeagullDevice.this.settings.setDeviceName(SeagullDevice.this.bluetoothDevice.getAddress());
                            SeagullDevice.this.settings.setDeviceAddress(SeagullDevice.bondCode);
                            SeagullDevice.this.settings.setFirmwareVersion(this.securityToken);
                            if (SeagullDevice.this.debugEnabled) {
                                Log.i(TAG, "-----Peripherial Now bound to: " + SeagullDevice.this.settings.deviceName);
                            }
                            if (SeagullDevice.this.handler != null) {
                                SeagullDevice.this.handler.obtainMessage(111, 4, 0, this.securityToken).sendToTarget();
                            }
                            SeagullDevice.this.eventBus.post(new BondEvent(4, this.securityToken, null));
                            SeagullDevice.alarmChanged = true;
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
            // The connection state moves to 12 only when the token is accepted. Every result is
            // still posted as message 111 with arg1 3 and as BondEvent 3.
            if (result == SeagullEnumInfo.TGbondResult.TGbondResultTokenAccepted) {
                SeagullDevice.this.bleManager.setConnectionState(12);
            }
            if (SeagullDevice.this.handler != null) {
                SeagullDevice.this.handler.obtainMessage(111, 3, 0, result).sendToTarget();
            }
            SeagullDevice.this.eventBus.post(new BondEvent(3, null, result));
            return "bond";
        }
    }

    private final class AlarmWriteTask implements Callable {
        private AlarmWriteTask() {
        }

        @Override
        public final Object call() {
            // The returned string only tags which task ran.
            SeagullDevice.writeAlarmSettings(SeagullDevice.this);
            return "SetVibLSQS";
        }
    }

}
