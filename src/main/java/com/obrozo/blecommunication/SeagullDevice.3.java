package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class SeagullDevice extends Device {
    static final String TAG = SeagullDevice.class.getSimpleName();

    boolean debugEnabled = false;

    TGBleManager bleManager = null;

    private BluetoothGatt gatt = null;

    private BluetoothDevice bluetoothDevice = null;

    private boolean bondRequested = false;

    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;

    private UUID modelNumberUuid = UUID
            .fromString("00002A24-0000-1000-8000-00805F9B34FB");

    private UUID serialNumberUuid = UUID
            .fromString("00002A25-0000-1000-8000-00805F9B34FB");

    private UUID firmwareRevisionUuid = UUID
            .fromString("00002A26-0000-1000-8000-00805F9B34FB");

    private UUID hardwareRevisionUuid = UUID
            .fromString("00002A27-0000-1000-8000-00805F9B34FB");

    private UUID softwareRevisionUuid = UUID
            .fromString("00002A28-0000-1000-8000-00805F9B34FB");

    private UUID manufacturerNameUuid = UUID
            .fromString("00002A29-0000-1000-8000-00805F9B34FB");

    private UUID batteryLevelUuid = UUID
            .fromString("00002A19-0000-1000-8000-00805F9B34FB");

    private UUID seagullCommandUuid  = UUID
            .fromString("039AFFA0-2C94-11E3-9E06-0002A5D5C51B");

    private UUID notifyCharUuid = UUID
            .fromString("039AFFA1-2C94-11E3-9E06-0002A5D5C51B");

    private UUID configUuid = UUID
            .fromString("039AFFD1-2C94-11E3-9E06-0002A5D5C51B");

    private UUID controlUuid;

    private UUID settingsUuid;

    private UUID batteryNotifyUuid;

    private UUID flashHeaderUuid;

    private UUID fatBurnUuid;

    private UUID extraNotifyUuid;

    private UUID statusUuid;

    private UUID firmwareUuid;

    private UUID auxUuid;

    private UUID vibrationUuid;

    private BluetoothGattCharacteristic batteryLevelCharacteristic;
    private BluetoothGattCharacteristic modelNumberCharacteristic;
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    private BluetoothGattCharacteristic manufacturerNameCharacteristic;

    private BluetoothGattCharacteristic firmwareCharacteristic;
    BluetoothGattCharacteristic statusCharacteristic;

    private BluetoothGattCharacteristic notifyCharacteristic;

    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic notifyCharCharacteristic;
    private BluetoothGattCharacteristic settingsCharacteristic;
    private BluetoothGattCharacteristic profileCharacteristic;
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic flashHeaderCharacteristic;
    private BluetoothGattCharacteristic alarmCharacteristic;

    private static String advName;
    private static String mfgId;
    private static int tickCounter;
    
    int connectionState;

    private int bondMode;
    
    private byte[] responseBuffer;

    ArrayList pendingCommands;

    SeagullEnumInfo.TGecgResult ecgResult;

    /**
     * Callable that applies the vibration level on the outer device and returns the tag
     * "SetVibLSQS".
     */
    private final class AlarmWriteTask implements Callable {

        /**
         * The outer instance.
         */
        private SeagullDevice device;

        private AlarmWriteTask() {
            // Captures the enclosing instance so call() can pass it to the static helper.
            device = SeagullDevice.this;
        }

        @Override
        public final Object call() {
            SeagullDevice.applyVibrationLevel(this.device);
            return "SetVibLSQS";
        }
    }

    /**
     * Walks every discovered service and keeps a reference to each characteristic whose UUID
     * matches a known one. The first matching branch wins, and UUIDs not listed are ignored. A
     * field whose UUID is absent on this pass keeps whatever it held before, because nothing is
     * cleared first.
     */
    @Override
    final void resetState() {
        Iterator servicesIterator = this.bleManager.getServices()
                .iterator();
        while (servicesIterator.hasNext()) {
            List<BluetoothGattCharacteristic> characteristics = ((BluetoothGattService) servicesIterator.next())
                    .getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                Log.d(TAG, "UUIDs: " + characteristic.getUuid() );
                if (characteristic.getUuid().equals(flashHeaderUuid)) {
                    flashHeaderCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(fatBurnUuid)) {
                    // matched, but not kept
                } else if (characteristic.getUuid().equals(firmwareUuid)) {
                    // The field names do not follow the UUID names here: firmwareUuid fills
                    // notifyCharacteristic, while seagullCommandUuid below fills
                    // firmwareCharacteristic.
                    notifyCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(extraNotifyUuid)
                        || characteristic.getUuid().equals(auxUuid)) {
                    // matched, but not kept
                } else if (characteristic.getUuid().equals(controlUuid)) {
                    controlCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(configUuid)) {
                    profileCharacteristic = characteristic;
                }else if (characteristic.getUuid().equals(statusUuid)) {
                    statusCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(settingsUuid)) {
                    settingsCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(notifyCharUuid)) {
                    notifyCharCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(batteryNotifyUuid)) {
                    batteryCharacteristic = characteristic;
                }else if (characteristic.getUuid().equals(seagullCommandUuid)) {
                    firmwareCharacteristic = characteristic;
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
                    alarmCharacteristic = characteristic;
                }
            }
        }
    }

  @Override
  final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Notifications and read responses go through the same parser.
        analyzeCharacteristic(characteristic);
    }

  @Override
  final void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        analyzeCharacteristic(characteristic);
    }

 @Override
 final void setNotificationEnabled(boolean value) {
        // This only switches debug logging on or off; no GATT notification changes.
        this.debugEnabled = value;
    }

/**
 * Runs the post-connection sequence: the alarm characteristic exchange, then the
 * device-information reads, then capturing the device and GATT handles. Each request is followed
 * by waitForAck, because the Android GATT client accepts only one outstanding operation at a time.
 */
@Override
final void stopTimers() {
        if (debugEnabled) Log.d(TAG, "onConnected called");

        // Both names refer to this same instance.
        SeagullDevice device = this;
        SeagullDevice alarm = this;

        if (debugEnabled) Log.i(TAG, "readMfgId called.");
        // The eight-byte payload has every byte set to -4 (0xFC).
        byte[] distributorID = new byte[8];
        for (int index = 0; index < distributorID.length; index++) {
            distributorID[index] = -4;
        }
        if (alarm.debugEnabled) {
            Log.i(TAG, "readMfgId content:" + Arrays.toString(distributorID));
        }
        if(alarm.alarmCharacteristic!=null) {
            if (alarm.debugEnabled) {
                Log.i(TAG, "readMfgId setCharacteristicNotification ");
            }
            // The payload is set on the local characteristic object before anything is queued.
            // readCharacteristic in this class goes through bleManager.writeCharacteristic, so
            // this value is what gets written. enableCharacteristic then issues a read of the same
            // characteristic.
            alarm.alarmCharacteristic.setValue(distributorID);
            alarm.readCharacteristic(alarm.alarmCharacteristic);
            if (alarm.debugEnabled) {
                Log.i(TAG, "readMfgId writeCharacteristic");
            }
            alarm.bleManager.waitForAck(1000, 25);
            alarm.enableCharacteristic(alarm.alarmCharacteristic);
            alarm.bleManager.waitForAck(1000, 25);
        }

        // Read the device information characteristics one by one
        device.bleManager.waitForAck(1000, 25);
        // The results come back through onCharacteristicRead into analyzeCharacteristic. Any field
        // that resetState did not find is still null when it is passed here.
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

        // The handles are captured only after the reads, so gatt stays null until this method
        // finishes. setNotification's descriptor write relies on it having been set.
        alarm.bluetoothDevice = alarm.bleManager.getBluetoothDevice();
        alarm.gatt = alarm.bleManager.getBluetoothGatt();
        // tickCounter, advName and mfgId are static, so every SeagullDevice instance shares them.
        tickCounter = 60;

        // A name already supplied through setAddress is kept. The device's own name fills advName
        // only when it is null, which close() arranges for the next connection.
        if (advName == null) {
            advName = alarm.bluetoothDevice.getName();
        }
        alarm.bondRequested = true;
    }

    @Override
    final void onDisconnected() {
        // Command 0x02 is sent only while the manager reports realtime busy status.
        if (this.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_REALTIME) {
            sendSimpleCommand((byte) 0x02);
        }
    }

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
        // close() resets bondMode to 2 until setState assigns a new value.
        this.bondMode = 2;
    }

    @Override
    final void setAddress(String value) {
        // setAddress stores its value in the static advName, not in an address field.
        advName = value;
    }

    @Override
    final void setName(String value) {
        mfgId = value;
        if (debugEnabled)
            Log.i(TAG, "setMfgId mfgID: " + value);
    }

    @Override
    final void setState(int value) {
        this.bondMode = value;
    }

    /**
     * This issues a read, while readCharacteristic below issues a write. Both return the manager's
     * result unchanged.
     */
    private boolean enableCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (this.bleManager.readCharacteristic(characteristic)) {
            return true;
        }
        return false;
    }

    final boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (this.bleManager.writeCharacteristic(characteristic)) {
            return true;
        }
        return false;
    }

    private boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (this.bleManager.setNotify(characteristic, enabled)) {
            // Only these UUIDs get a Client Characteristic Configuration descriptor write. For any
            // other characteristic, only the local setNotify call is made.
            if (batteryNotifyUuid.equals(characteristic.getUuid())
                    || firmwareUuid.equals(characteristic.getUuid())
                    || flashHeaderUuid.equals(characteristic.getUuid())
                    || fatBurnUuid.equals(characteristic.getUuid())
                    || extraNotifyUuid.equals(characteristic.getUuid())
                    || auxUuid.equals(characteristic.getUuid())
                    || statusUuid.equals(characteristic.getUuid())) {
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
                    // A failed descriptor write is only logged. The method still returns true once
                    // setNotify has succeeded.
                    if (!gatt.writeDescriptor(descriptor)) {
                        if (debugEnabled) Log.i(TAG, "count write false");
                    }else {
                        if (debugEnabled) Log.i(TAG, "count write succeed");
                    }
                }else {
                    Log.w(TAG, "count write descriptor falied");
                }
            }
            // Waits after every successful setNotify, whether or not a descriptor was written, so
            // the next GATT request is not issued while one is still pending.
            this.bleManager.waitForAck(1000, 25);
            return true;
        }
        return false;
    }
}
