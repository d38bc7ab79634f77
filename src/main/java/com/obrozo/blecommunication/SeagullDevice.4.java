package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obrozo.blecommunication.eventbus.BondEvent;

import de.greenrobot.event.EventBus;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.UUID;

public class SeagullDevice extends Device{

    final static String TAG = SeagullDevice.class.getSimpleName();

    boolean debugEnabled = false;

    TGBleManager bleManager = null;
    private BluetoothGatt gatt = null;
    private BluetoothDevice bluetoothDevice = null;
    private EventBus eventBus = null;

    Handler handler = null;
    Timer timer;

    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;


    private UUID modelNumberUuid = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private UUID softwareRevisionUuid = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    private UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    private UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    private UUID securityTokenUuid;

    private UUID streamDataUuid;
    private UUID realtimeCountUuid;
    private UUID firmwareUuid;
    private UUID auxUuid;
    private UUID flashUuid;
    private UUID vibrationUuid;


    BluetoothGattCharacteristic countCharacteristic;

    private BluetoothGattCharacteristic securityTokenCharacteristic;


    /**
     * These are static, so every instance shares them and the last device read overwrites them.
     */
    private static String advName;
    private static String hwVersion;
    private static String fwVersion;
    private static String swVersion;
    private static String bondCode;
    private static String bondName;
    private static String batteryText;
    private static String mfgId;
    private static String authKey;
    private static int batteryLevel;

    private boolean countReceived;
    private boolean isSleepSync;
    private boolean readBackOk;
    private int bondMode;
    private byte[] responseBuffer;

    private int batchIndex;
    private int batchSize;
    private int errorCount;
    private int packetCount;
    private int counterA;
    private int counterB;

    private int diagBytes;
    private int ackCount;
    private int receivedSleepSize;

    private volatile boolean dataPending2;
    private boolean dirty;
    ArrayList pendingCommands;
    private boolean dataCorrupt;

    private int ackCode;
    private boolean alarmDirty;
    private int ecgSampleRate;
    private int countHigh;
    private int countLow;
    SeagullEnumInfo.TGecgResult ecgResult;
    private SeagullEnumInfo.TGsyncResult syncResult;


    private DeviceSettings settings;




    private void analyzeCharacteristic(BluetoothGattCharacteristic characteristic){
        if(flashUuid.equals(characteristic.getUuid()) ){
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                // Only non-empty flash chunks are queued, in arrival order.
                pendingCommands.add(data);
            }

        }else if(firmwareUuid.equals(characteristic.getUuid()) ){


            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                // Flash data header: layout, available sizes per data type, header id at byte 19
                int indexOfBuffer = 0;

                // Header layout: byte 0 is the layout, bytes 1-4 and 5-8 are big-endian PED and
                // ECG sizes, bytes 9-10 and 11-12 are DIAG and SLEEP sizes, and byte 19 is the
                // header id. Bytes 0 through 19 are always read, although only an empty value is
                // rejected above. For example, 00 00 01 2C gives a PED size of 300.
                int dataRetrieveLayout = (data[indexOfBuffer++]&0xFF);

                int dataAvailPed = (((data[indexOfBuffer++]&0xFF) <<24) | ((data[indexOfBuffer++]&0xFF) << 16) | ((data[indexOfBuffer++]&0xFF) << 8) | ((data[indexOfBuffer++]&0xFF)) );

                int dataAvailEcg = (((data[indexOfBuffer++]&0xFF) <<24) | ((data[indexOfBuffer++]&0xFF) << 16) | ((data[indexOfBuffer++]&0xFF) << 8) | ((data[indexOfBuffer++]&0xFF)) );

                int dataAvailDiag = (((data[indexOfBuffer++]&0xFF) << 8) | ((data[indexOfBuffer++]&0xFF)) );



                int dataAvailSleep = (((data[indexOfBuffer++]&0xFF) << 8) | ((data[indexOfBuffer++]&0xFF)) );

                indexOfBuffer = 19;

                ackCode = (data[indexOfBuffer++] & 0xFF);

                // The expected header id is the low byte of settings.vibrationLevel, and the
                // closing header carries its bitwise complement. For example, 0x5A gives a stop id
                // of 0xA5.
                int curr_start_id = (settings.vibrationLevel & 0xFF);
                int curr_stop_id = (~curr_start_id) & 0xFF;

                if (debugEnabled) Log.i(TAG, "curr_start_id: " + curr_start_id + ", curr_stop_id: " + curr_stop_id);

                // A header whose id is neither 0, the start id nor the stop id belongs to an
                // earlier sync and is discarded.
                if ((ackCode != 0x00) && (ackCode != curr_start_id) && (ackCode != curr_stop_id)) {
                    Log.w(TAG, "Receive STALE FLASH HEADER -- ignored ---- expected: " + curr_start_id+ ", received: "+ ackCode);
                }

                else {

                    // Id 0 comes from firmware that does not tag its headers. It is accepted as
                    // both the starting and the ending header.
                    if(ackCode == 0x00)     Log.w(TAG, "OLD FW -- SUPPRESSING STALE FLASH HEADER TEST");

                    if (debugEnabled) Log.w(TAG, "Data Header Analyzing...");


                    if (debugEnabled) Log.i(TAG, " --- DATA layout  : " + dataRetrieveLayout);

                    if (debugEnabled) Log.i(TAG, " --- DATA available for SYNC: Ped  : " + dataAvailPed);
                    if (debugEnabled) Log.i(TAG, " --- DATA available for SYNC: ECG  : " + dataAvailEcg);
                    if (debugEnabled) Log.i(TAG, " --- DATA available for SYNC: Diag : " + dataAvailDiag);
                    if (debugEnabled) Log.i(TAG, " --- DATA available for SYNC: Sleep: " + dataAvailSleep);

                    // The first header of a sync records the announced sizes. Clearing dirty makes
                    // the next accepted header count as the ending header.
                    if (this.dataPending2 && this.dirty) {

                        this.batchSize = dataAvailPed;
                        this.packetCount = dataAvailEcg;
                        this.counterB = dataAvailDiag;
                        this.ackCount = dataAvailSleep;
                        // Total bytes expected across all types. For example, 100 + 200 + 10 + 4
                        // gives 314.
                        this.batchIndex = this.batchSize + this.packetCount + this.counterB + this.ackCount;

                        dirty = false;
                        if (debugEnabled) Log.w(TAG, "Disable the sync_await_header");
                        this.alarmDirty = true;

                    } else if (this.dataPending2) {
                        if ((ackCode == 0x00) || (ackCode == curr_stop_id)) {
                            // The stop id is the complement of the start id, so the two never
                            // match. This test can only hold when the received id and the start id
                            // are both 0. If nothing has been received yet, that header is treated
                            // as a repeat of the starting header and ignored. A header carrying
                            // the start id while the ending header is awaited fails the enclosing
                            // test and is dropped without a log line.
                            if ((ackCode == curr_start_id) && ((this.errorCount + this.counterA + this.diagBytes + this.receivedSleepSize) == 0)) {
                                Log.w(TAG, "Receive Duplicate Starting FLASH HEADER -- ignored ---- expected: " + curr_start_id + ", received: " + ackCode);
                            } else {

                                // Sizes in the ending header replace those from the starting
                                // header.
                                if(this.batchSize != dataAvailPed) {
                                    if (debugEnabled) Log.w(TAG, "Final header PED size is different from the start header PED size");
                                    this.batchSize = dataAvailPed;
                                }

                                if(this.packetCount != dataAvailEcg) {
                                    if (debugEnabled) Log.w(TAG, "Final header ECG size is different from the start header ECG size");
                                    this.packetCount = dataAvailEcg;
                                }

                                if(this.counterB != dataAvailDiag) {
                                    if (debugEnabled) Log.w(TAG, "Final header DIAG size is different from the start header DIAG size");
                                    this.counterB = dataAvailDiag;
                                }

                                if(this.ackCount != dataAvailSleep) {
                                    if (debugEnabled) Log.w(TAG, "Final header SLEEP size is different from the start header SLEEP size");
                                    this.ackCount = dataAvailSleep;
                                }

                                try {
                                    // This blocks the callback thread for 20 ms before the sync is
                                    // marked finished.
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // dataPending2 is volatile, so other threads see the sync finish
                                // as soon as it is cleared here.
                                this.dataPending2 = false;


                                if (debugEnabled) Log.i(TAG, " --- DATA received for SYNC: Ped  : " + this.errorCount);
                                if (debugEnabled) Log.i(TAG, " --- DATA received for SYNC: ECG  : " + this.counterA);
                                if (debugEnabled) Log.i(TAG, " --- DATA received for SYNC: Diag : " + this.diagBytes);
                                if (debugEnabled) Log.i(TAG, " --- DATA received for SYNC: Sleep: " + this.receivedSleepSize);

                                if(this.dataCorrupt)
                                    this.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultErrorFlashCorrupt;
                                else
                                    this.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultNormal;
                            }

                        } else if (ackCode != curr_start_id)
                            Log.w(TAG, "Receive STALE Ending FLASH HEADER -- ignored ---- expected: " + curr_stop_id + ", received: " + ackCode);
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
                int block1 = 0;
                int block2 = 0;
                int block3 = 0;
                int block4 = 0;
                int block5 = 0;


                // byte 2 identifies the package type
                boolean receivedAbort = (data[2] & 0xFF) == 0xFF;

                // Byte 2 selects the packet kind: 0xFF is abort, 0xAC is the first count packet,
                // 0xBB is the second, and a packet of all 0xFE bytes acknowledges an erase. The
                // value is read without a null or length check.
                if (receivedAbort) {
                    Log.i(TAG, "% abort comment %");
                }
                else if ((data[2] & 0xFF) == 0xBB) {
                    if (debugEnabled) Log.i(TAG, "TGBleManager State: second current count package received");

                    // Outside a sleep sync, count notifications are turned off and the thread
                    // waits 500 ms before the values are published.
                    if (!this.isSleepSync) {
                        setNotification(this.countCharacteristic, false);

                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String timeText = ((SimpleDateFormat) ByteCodec.formatHolder.get()).format(new Date());
                    count = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
                    block1 = data[3] & 0xFF;
                    block2 = ((data[4] & 0xFF) << 8) + (data[5] & 0xFF);
                    block3 = ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);
                    block4 = ((data[8] & 0xFF) << 8) + (data[9] & 0xFF);
                    block5 = (data[10] & 0xFF);

                    // Results go out as message 123, with arg1 naming the field (0 to 7). They are
                    // only sent while no flash sync holds the manager busy.
                    if (this.bleManager.getBusyStatus() != TGBusyStatus.BUSY_STATUS_SYNC) {
                        if (this.isSleepSync)
                            block1 = (this.countHigh + this.countLow) << 2;
                        if (this.handler != null)
                            this.handler.obtainMessage(123, 0, 0, timeText).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(123, 4, count, 0).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(123, 5, block1, 0).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(123, 1, block2, 0).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(123, 3, block3, 0).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(123, 7, this.ecgSampleRate, 0).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(123, 2, block4, 0).sendToTarget();
                        if (this.handler != null)
                            this.handler.obtainMessage(123, 6, block5, 0).sendToTarget();

                    }
                    this.countReceived = true;
                    // A sleep sync keeps the manager busy; otherwise the count read ends here.
                    if (!this.isSleepSync) {
                        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    }
                }
                else if ((data[2] & 0xFF) == 0xAC) {
                    if (debugEnabled)Log.i(TAG, "TGBleManager State: first current count package received");
                    // The first count packet stores the sample rate and the two count halves, so
                    // it must arrive before the 0xBB packet that uses them.
                    this.ecgSampleRate = ((data[5] & 0xFF) << 8) + (data[6] & 0xFF);
                    this.countHigh = ((data[9] & 0xFF) << 8) + (data[10] & 0xFF);
                    this.countLow = ((data[7] & 0xFF) << 8) + (data[8] & 0xFF);
                }
                else if ( isAllFE(data,(byte)0xFE)) {
                    // erase acknowledged while the erase timer is running
                    if (this.timer != null) {
                        // Clearing the timer makes repeated erase acknowledgements no-ops. An
                        // acknowledgement that arrives with no timer running is ignored.
                        this.timer.cancel();
                        this.timer = null;
                        setNotification(this.countCharacteristic, false);

                        this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                        if (this.handler != null) {
                            this.handler.obtainMessage(128, SeagullEnumInfo.TGeraseResult.TGeraseResultNormal).sendToTarget();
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
            // The raw token value is kept for readBondStatus, which inspects byte 19.
            this.responseBuffer = characteristic.getValue();


        }

        else if(serialNumberUuid.equals(characteristic.getUuid()) ){
            if(debugEnabled) Log.i(TAG,"Serial num analyze");

            bondCode = new String(characteristic.getValue());

            // An empty serial gets a fixed placeholder key.
            if(bondCode.length() <= 0)  authKey = "missing-sn-bnad";
            else {
                // The all-F serial falls back to mfgId, which is null if the vibration
                // characteristic has not been read yet. Longer serials keep their last 12
                // characters; for example, a 16-character serial keeps substring(4).
                if (bondCode.equals("FFFFFFFFFFFFFF")) authKey = mfgId;
                else {


                    if (bondCode.length() > 12) authKey = bondCode.substring(bondCode.length() - 12);
                    else authKey = bondCode;

                }
            }


            if(debugEnabled) Log.i(TAG,"Serial num: " + bondCode);

        }else if(modelNumberUuid.equals(characteristic.getUuid()) ){
            if(debugEnabled) Log.i(TAG,"Model num analyze");
            bondName = new String(characteristic.getValue());
            if(debugEnabled) Log.i(TAG,"Model num: " + bondName);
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
            batteryText = new String(characteristic.getValue());
            if(debugEnabled) Log.i(TAG,"Manufacturer version: " + batteryText);
        }else if(batteryLevelUuid.equals(characteristic.getUuid()) ){
            byte[] data = characteristic.getValue();
            // The first byte is taken as unsigned, giving 0 to 255.
            SeagullDevice.batteryLevel = data[0] & 0xff;
            if(debugEnabled) Log.i(TAG,"Battery Level: " + SeagullDevice.batteryLevel);
        }else if(vibrationUuid.equals(characteristic.getUuid()) ){
            if(debugEnabled) Log.i(TAG, "received UUID_VibrationLSQS content ");
            byte[] data = characteristic.getValue();
            mfgId = ByteCodec.toHexString(data);
            if(debugEnabled) Log.i(TAG,"notification mfgID: " + mfgId);
        }else{
            if(debugEnabled) Log.i(TAG,"unexpect value:" + characteristic.getUuid());
        }

    }

    /**
     * Reads the security token and waits up to 1500 ms for its acknowledgement. Byte 19 of the
     * reply sets bondMode to 0 or 1. On timeout bondMode is left unchanged, so callers that check
     * for 2 again see the failure.
     */
    private boolean readBondStatus()
    {
        this.bleManager.readCharacteristic(this.securityTokenCharacteristic);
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
     * nextInt(9) yields 0 to 8, so each of the four digits is in that range. The digits are sent
     * with command 0x09 and returned as text; for example, 3, 0, 7, 1 gives "3071".
     */
    private String generateBondToken(){
        final Random rnd = new SecureRandom();
            final int num1 = rnd.nextInt(9);
            final int num2 = rnd.nextInt(9);
            final int num3 = rnd.nextInt(9);
            final int num4 = rnd.nextInt(9);

            byte saveToken = 0x09;
            sendCommand(saveToken,(byte)num1,(byte)num2,(byte)num3,(byte)num4);

            return String.format("%d%d%d%d",num1,num2,num3,num4);

    }




    /**
     * Once the device is connected this returns SUCCESS; the outcome is reported via message 111
     * and BondEvent. arg1 0, 1 and 2 carry the token, the serial and the advertised name, and 3
     * carries a failure reason.
     */
    public TGReturnCode tryBond()
    {
        if(debugEnabled) Log.d(TAG, "tryBond called");
        if(!isConnected()){
            return TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        }

        boolean canBond = true;

        SeagullEnumInfo.TGbondResult deniedReason = SeagullEnumInfo.TGbondResult.TGbondResultError;

        if (isBond()) {
            String key = generateBondToken();
            if(this.handler != null) this.handler.obtainMessage(111, 0, 0, key).sendToTarget();
            if(this.handler != null) this.handler.obtainMessage(111, 1, 0, bondCode).sendToTarget();
            if(this.handler != null) this.handler.obtainMessage(111, 2, 0, advName).sendToTarget();
            eventBus.post(new BondEvent(0,key,null));
            eventBus.post(new BondEvent(1,bondCode,null));
            eventBus.post(new BondEvent(2,advName,null));
            deniedReason = null;
        } else {
            if(debugEnabled) Log.i(TAG,"tryBond selected");

            if (this.bluetoothDevice != null && this.bleManager.getConnectionState() == 5)
            {
                if(this.securityTokenCharacteristic == null)
                {
                    deniedReason = SeagullEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
                    canBond = false;
                }
                else {

                    if(debugEnabled) Log.d(TAG, "tryBond: Start Bond Process");
                    // bondMode 2 means the token state is not yet known, so it is read once. If it
                    // is still 2 afterwards, the read timed out.
                    if(this.bondMode == 2)
                        this.readBondStatus();
                    if(this.bondMode == 2)
                    {
                        canBond = false;
                        deniedReason = SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;

                    }
                    else {

                        String key = this.settings.firmwareVersion;
                       key = this.generateBondToken();
                        if(debugEnabled) Log.i(TAG,"delegate potentialBond");
                        this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                        if(this.handler != null) this.handler.obtainMessage(111, 0, 0, key).sendToTarget();
                        if(this.handler != null) this.handler.obtainMessage(111, 1, 0, bondCode).sendToTarget();
                        if(this.handler != null) this.handler.obtainMessage(111, 2, 0, advName).sendToTarget();
                        eventBus.post(new BondEvent(0,key,null));
                        eventBus.post(new BondEvent(1,bondCode,null));
                        eventBus.post(new BondEvent(2,advName,null));
                        return TGReturnCode.SUCCESS;
                    }
                }
            } else {

                Log.w(TAG, "OOPS try bonding but not connected state:" + this.bleManager.getConnectionState());
                deniedReason = SeagullEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
                canBond = false;


            }

            // Every failure path frees the manager before reporting.
            if (!canBond) {
                this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                if (this.handler != null) {
                    this.handler.obtainMessage(111, 3, 0, deniedReason).sendToTarget();
                }
                eventBus.post(new BondEvent(3,null,deniedReason));

            }
        }
        return TGReturnCode.SUCCESS;
    }

    /**
     * Bonding needs connection state 5. In any other state, message 6 reports the current state
     * and nothing is submitted.
     */
    public TGReturnCode takeBond()
    {

        if(debugEnabled) Log.d(TAG, "takeBond called");

        if(!isConnected()){
            return TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        }

        if (isBond()) return TGReturnCode.SUCCESS;

        if (this.bleManager.getConnectionState() != 5)
        {
            if(this.handler != null)
                this.handler.obtainMessage(6,bleManager.getConnectionState()).sendToTarget();
        } else {

            if(debugEnabled) Log.i(TAG,"takeBond selected");

            if (this.bluetoothDevice == null)
            {
                Log.i(TAG, "-----No Perpherial to bind with");
            } else
            {

                UUID secureUUID = UUID.randomUUID();
                String str = secureUUID.toString();

                if(debugEnabled) Log.i(TAG,"secureToken: " + secureUUID.toString());


                // bondMode 0 always resets the settings. bondMode 1 resets them only when the
                // stored address differs from the serial read from the device.
                if (this.bondMode == 0x00) {
                    this.settings.reset(System.currentTimeMillis());
                } else if (this.bondMode == 1)
                {

                    if(!SeagullDevice.bondCode.equals(this.settings.deviceAddress))
                    {
                        this.settings.reset(System.currentTimeMillis());
                    }
                }

                // Setting the busy status and submitting the task are done under the instance
                // lock, so they are not interleaved with other blocks synchronized on this object.
                synchronized (this) {
                    this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);

                    BondTask mBondTask = new BondTask(str);

                    this.bleManager.submitTask(mBondTask);
                }
            }
        }

        return TGReturnCode.SUCCESS;
    }


    /**
     * Unlike takeBond, the caller supplies the token, and a null token fails with BadTokenFormat
     * and PARAMETER_ERROR. A token read-back timeout returns ERROR.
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
                this.handler.obtainMessage(111, 3, 0, SeagullEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat).sendToTarget();
            }
            eventBus.post(new BondEvent(3,null,SeagullEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat));
            return TGReturnCode.PARAMETER_ERROR;
        }

        if(!this.isBond()) {
            if (this.bondMode == 2)
                this.readBondStatus();
            if (this.bondMode == 2) {

                if (this.handler != null)
                    this.handler.obtainMessage(111, 3, 0, SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut).sendToTarget();
                eventBus.post(new BondEvent(3,null,SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut));
                return TGReturnCode.ERROR;
            }


            if (this.bondMode == 0x00) {
                this.settings.reset(System.currentTimeMillis() / 1000);
            } else if (this.bondMode == 1) {

                if (!SeagullDevice.bondCode.equals(this.settings.deviceAddress)) {
                    this.settings.reset(System.currentTimeMillis());
                }
            }

            synchronized (this) {
                this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);

                BondTask mBondTask = new BondTask(token);
                bleManager.submitTask(mBondTask);
            }
        }
        return TGReturnCode.SUCCESS;
    }

    /**
     * Only local settings are cleared, and the release is reported the same way as bond results.
     * Nothing is sent to the device, so this also works while disconnected.
     */
    public void releaseBond()
    {
        if(debugEnabled) Log.d(TAG, "releaseBond called");

        if(debugEnabled) Log.i(TAG, "TGbleManager: releaseBond");
        this.settings.reset(System.currentTimeMillis()/1000);
        this.settings.setDeviceName(null);
        this.settings.setDeviceAddress(null);
        this.settings.setFirmwareVersion(null);
        if(this.handler != null) {
            this.handler.obtainMessage(111, 3, 0, SeagullEnumInfo.TGbondResult.TGbondResultTokenReleased).sendToTarget();
        }
        eventBus.post(new BondEvent(3,null,SeagullEnumInfo.TGbondResult.TGbondResultTokenReleased));

    }

    /**
     * The command code is followed by eight zero bytes.
     */
    final void sendSimpleCommand(byte commandCode) {
        sendPacket(commandCode, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0);
    }


}
