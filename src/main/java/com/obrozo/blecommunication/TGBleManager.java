/*
 * Manages one Bluetooth LE link through a single shared instance. Init picks a Device object by
 * type and keeps the adapter and handler. Scans record each advertiser's manufacturer ID and name.
 * A connect call hands ConnectTask to a single-thread executor, which looks up the target's ID,
 * opens or reuses the GATT, and polls until the GATT callback marks services discovered or a
 * timeout passes. Every connection state change goes through setConnectionState to the event bus
 * and the handler. The Device drives traffic through the read, write and notify helpers and
 * waitForAck, which polls a flag set by GATT callbacks.
 */
package com.obrozo.blecommunication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.DeviceType;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obrozo.blecommunication.eventbus.ConnectionStateChangedEvent;
import com.obrozo.blecommunication.eventbus.DiscoveredDeviceEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TGBleManager {

    private static final String logTag = TGBleManager.class.getSimpleName();

    /**
     * Created eagerly at class load; with the private constructor, getInstance returns this same
     * object every time.
     */
    private static TGBleManager instance = new TGBleManager();

    /**
     * Set by ConnectTask from connectGatt and kept across a disconnect so candidateReConnect can
     * call connect on it; cleared by close or replaced by a fresh connect.
     */
    private BluetoothGatt bluetoothGatt = null;

    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Target of the current connect; when no user scan runs, the scan callback compares each
     * advertiser against it.
     */
    private BluetoothDevice bluetoothDevice = null;

    /**
     * Chosen by initTGBleManager from the device type; GATT callbacks forward characteristic data
     * to it, so it must exist before a connect.
     */
    private Device device = null;

    private Context context = null;

    /**
     * May be null: every send to it is guarded, and the event bus gets the same reports either
     * way.
     */
    private Handler handler = null;
    //Devices, IDs and names collected while scanning, kept as parallel lists. The ID and name
    // lists are synchronized: the scan callback fills them while ConnectTask polls them.
    private ArrayList<BluetoothDevice> scannedDevices = new ArrayList<>();

    private List<String> scannedIds = Collections.synchronizedList(new ArrayList<>());

    private List<String> scannedNames = Collections.synchronizedList(new ArrayList<>());

    /**
     * Gates most log output; error logs are written whatever its value.
     */
    private boolean logEnabled = true;

    /**
     * Static, so the logcat redirect outlives any single call; while it is non-null both redirect
     * methods return at once.
     */
    private static Process logcatProcess = null;

    /**
     * Handler what-code for connection state reports, with the state in arg1.
     */
    public static final int MSG_BLE_CONNECT_REPORT = 99;

    /**
     * Handler what-code for each user-scan hit, with the BluetoothDevice as obj.
     */
    public static final int MSG_CANDIDATE_FOUND = 7;

    /**
     * Volatile because the caller's thread and the executor thread both write it.
     */
    private volatile TGBusyStatus busyStatus = TGBusyStatus.BUSY_STATUS_FREE;

    /**
     * Outcome of the last initTGBleManager; isInit reads it, so a failed re-init leaves the
     * manager uninitialised even if it was ready before.
     */
    private TGReturnCode returnCode = TGReturnCode.ERROR;

    /**
     * Written from the caller, the executor and the GATT callback, hence volatile; it changes only
     * through setConnectionState, so listeners hear of every change.
     */
    private volatile int connectionState = STATE_DISCONNECTED;

    /**
     * Values 0 to 3 match BluetoothProfile's state numbers; the rest are this manager's own
     * stages, and the negative values are failures.
     */
    public static final int STATE_DISCONNECTED = 0;

    public static final int STATE_CONNECTING = 1;

    public static final int STATE_CONNECTED = 2;

    public static final int STATE_DISCONNECTING = 3;

    public static final int STATE_SERVICE_DISCOVERED = 4;

    public static final int STATE_CONNECT_SUCCESS = 5;

    /**
     * disconnect treats this and STATE_INIT_BAND_SUCCESS like STATE_CONNECT_SUCCESS, as a live
     * link that gets an orderly disconnect.
     */
    public static final int STATE_BOND_BONDED = 12;

    public static final int STATE_INIT_BAND_SUCCESS = 13;

    public static final int STATE_CLOSED = 14;

    public static final int STATE_CONNECTING_TIMEOUT = -1;

    public static final int STATE_DISCOVER_SERIVCE_TIMEOUT = -2;

    public static final int STATE_CONNECTION_LOST = -3;

    /**
     * Ends a user scan after scanPeriod; replaced on each startScan and cancelled by stopScan.
     */
    private Timer scanTimer = null;

    /**
     * Set by disconnect and close, cleared when ConnectTask begins; ConnectTask's wait loop and
     * waitForAck both stop early once it is set.
     */
    private volatile boolean aborted = false;

    /**
     * Reset by ConnectTask before connecting and set by onServicesDiscovered; ConnectTask polls it
     * to learn that the link is usable.
     */
    private volatile boolean servicesDiscovered = false;

    /**
     * User scan length in milliseconds, kept between 10000 and 60000 by setScanPeriod.
     */
    private long scanPeriod = 30000;

    /**
     * True only during a user scan from startScan; the scan callback uses it to choose between
     * recording every advertiser and recording only the connect target.
     */
    private volatile boolean scanning = false;

    /**
     * User scans and ConnectTask's lookup scan share this one object, so stopLeScan with it ends
     * whichever scan is running.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public final void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            // Up to eight data bytes of the manufacturer-specific field are copied here; any byte
            // not copied keeps its initial value.
            byte[] manufacturerData = new byte[8];

            String advertisedName = "";

            boolean manufacturerDataFound = false;

            int curIndex = 0;

            // Walks the advertising record as length-prefixed fields: byte curIndex holds the
            // length L, byte curIndex+1 the type, and the next L-1 bytes the data. It stops at the
            // first manufacturer field or when fewer than two bytes remain. For example, a length
            // byte of 5 at index 0 gives fieldEnd 6, and the next field starts at index 6.
            while (!manufacturerDataFound && scanRecord != null && curIndex < (scanRecord.length - 1)) {

                int fieldLength = scanRecord[curIndex] & 0xFF;

                // Clamped to the record length, so a length byte that runs past the end cannot
                // index out of bounds.
                int fieldEnd = Math.min(curIndex + fieldLength + 1, scanRecord.length);

                // The first field, whatever its type, is taken as the advertised name: each byte
                // from index 2 up to fieldEnd adds one char. With a length byte of 5 that is
                // indices 2 to 5, four chars. Because of the else-if, a manufacturer field in
                // first position is never read as the ID.
                if (curIndex==0){

                    for (int i = 2; i < fieldEnd; i++){
                        advertisedName += Character.toString((char) scanRecord[i]);
                    }

                }else if ((scanRecord[curIndex + 1] & 0xFF) == 0xFF) {

                    // A 0xFF field with more than 8 data bytes would overflow manufacturerData, so
                    // parsing stops and the ID stays all zero.
                    if ((fieldLength - 1) > 8) {

                        break;
                    }

                    // Copies the L-1 data bytes after the type byte, also bounded by the record
                    // end; a length byte of 0 or 1 copies nothing but still counts as found.
                    for (int j = 0; j < (fieldLength - 1) && (curIndex + 2 + j) < scanRecord.length; j++) {

                        manufacturerData[j] = scanRecord[curIndex + 2 + j];
                    }

                    manufacturerDataFound = true;
                }

                // Moves to the next field's length byte; a zero length byte advances by one.
                curIndex = curIndex + (fieldLength + 1);

                if (curIndex >= (scanRecord.length - 1))
                    break;
            }

            // Decoded with the platform default charset from all eight bytes, including any that
            // were not copied.
            String id = new String(manufacturerData);

            // The record is parsed for every result, but what gets stored depends on whether a
            // user scan is active.
            if (scanning) {

                // The three lists grow in step, so one index finds the same advertiser's device,
                // ID and name. A device that advertises repeatedly is added each time, and
                // ConnectTask's indexOf then finds its first entry.
                scannedDevices.add(device);

                scannedIds.add(id);

                scannedNames.add(advertisedName);

                if (logEnabled) {

                    Log.i(logTag, "Device- " + device.getName() + " Address- " + device.getAddress() + " RSSI: " + rssi);
                }

                // Subscribers get the raw scan record along with the device and RSSI.
                DiscoveredDeviceEvent discoveredDeviceEvent = new DiscoveredDeviceEvent(device, rssi, scanRecord);

                eventBus.post(discoveredDeviceEvent);

                if (handler != null) {

                    handler.obtainMessage(MSG_CANDIDATE_FOUND, device).sendToTarget();
                }

            } else {

                // Outside a user scan (ConnectTask's own scan) only the target device is recorded,
                // and the scan stops at the first hit. scannedDevices is not filled here, so it
                // stays empty. The name goes in first, since ConnectTask waits on the ID list.
                if (device.equals(bluetoothDevice)) {

                    scannedNames.add(advertisedName);

                    scannedIds.add(id);

                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }
        }
    };

    /**
     * The platform calls these methods off the caller's thread, so they share state with
     * ConnectTask only through the volatile flags and connectionState.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.d(logTag, "onConnectionStateChange status:" + status + " newState:" + newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {

                Log.i(logTag, "onConnectionStateChange :STATE_CONNECTED");

                // Reporting STATE_CONNECTED here lets ConnectTask's timeout tell a link that never
                // came up from a failed service discovery.
                setConnectionState(STATE_CONNECTED);

                if (bluetoothGatt != null) {

                    // Discovery starts at once; its result arrives in onServicesDiscovered.
                    bluetoothGatt.discoverServices();

                    Log.i(logTag, "Attempting to start service discovery");

                } else {

                    Log.e(logTag, "onConnectionStateChange: mBluetoothGatt is null");
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                Log.i(logTag, "onConnectionStateChange :STATE_DISCONNECTED");

                // An expected drop, where disconnect set STATE_DISCONNECTING first, ends in
                // STATE_DISCONNECTED, which releases disconnect's wait loop. Any other drop is
                // reported as STATE_CONNECTION_LOST, and the running ConnectTask is interrupted
                // through its future.
                if (STATE_DISCONNECTING == connectionState) {

                    setConnectionState(STATE_DISCONNECTED);

                } else {

                    setConnectionState(STATE_CONNECTION_LOST);

                    if (connectFuture != null) {
                        connectFuture.cancel(true);
                        connectFuture = null;
                    }

                    Log.i(logTag, "STATE_CONNECTION_LOST  was sent");
                }
            }
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (logEnabled) {

                    Log.i(logTag, "onServicesDiscovered");
                }

                // Characteristics are looked up before servicesDiscovered is set, so the device
                // already has them when ConnectTask sees the flag.
                device.findCharacteristics();

                servicesDiscovered = true;

                setConnectionState(STATE_SERVICE_DISCOVERED);

            }else {

                if (logEnabled)
                    Log.w(logTag, "onServicesDiscovered received: " + status);

                Log.e(logTag, "GATT error, try GATT reconnect");

                // On a failed discovery the GATT connect is retried; servicesDiscovered stays
                // false, so ConnectTask keeps waiting until its timeout.
                bluetoothGatt.connect();
            }

        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (logEnabled) {

                    Log.i(logTag, "--------onCharacteristicRead-----");
                }

                // The read value goes to the device, and ackReceived then releases a waitForAck
                // poll.
                device.onCharacteristicChanged(characteristic);

                ackReceived = true;

            } else {

                Log.e(logTag, "onCharacteristicRead Failed: " + characteristic.getUuid().toString());
            }
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {

            if (logEnabled) {

                Log.i(logTag, "onDescriptorWriteonDescriptorWrite = " + status + ", descriptor =" + descriptor.getUuid().toString());
            }
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Notifications go to the device and also count as an acknowledgement for waitForAck.
            device.onCharacteristicRead(characteristic);
            ackReceived = true;
        }

        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {

            // Only a successful write sets ackReceived; an authentication failure or any other
            // error is just logged, so a waiting caller runs to its timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (logEnabled) {

                    Log.i(logTag, "--------onCharacteristicWrite-----");
                }

                ackReceived = true;

            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {


                if (logEnabled)
                    Log.w(logTag, "--------GATT ERROR----- status: " + status);

            } else {

                if (logEnabled)
                    Log.i(logTag, "--------GATT ERROR----- status: " + status);
            }
        }

        @Override
        public final void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {

            if (logEnabled) {

                Log.i(logTag, "rssi = " + rssi);
            }
        }
    };

    /**
     * Read when a ConnectTask is built, so a change applies from the next connect on; the default
     * 10 s gives 200 ticks of 50 ms.
     */
    private int connectTimeoutSeconds = 10;

    /**
     * Cleared when waitForAck starts and set by the read, notification and successful write
     * callbacks.
     */
    private volatile boolean ackReceived = false;

    private EventBus eventBus = EventBus.getDefault();

    /**
     * The last task passed to submitTask; cancelTask and a lost connection cancel it with
     * interruption.
     */
    private Future connectFuture = null;

    /**
     * One thread, so connect tasks run one at a time in the order submitted; reset swaps in a
     * fresh executor.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();


    public static String getVersion() {
        return "1.1.1";
    }

    private TGBleManager() {
    }

    //-- TGBleManager getter --//

    public static TGBleManager getInstance() {
        return instance;
    }

    /**
     * A repeat init first closes the previous session. Checks run in order: context, adapter,
     * device type. Each failure stores its code in returnCode, so isInit turns false. The context
     * is kept even when a later check fails, and a null handler is allowed.
     */
    public TGReturnCode initTGBleManager(Context context, BluetoothAdapter bluetoothAdapter, Handler handler, DeviceType deviceType) {

        if (logEnabled) {
            Log.d(logTag, "initTGBleManager called");
        }

        if (isInit()) {
            close();
        }

        if (context == null) {

            Log.e(logTag, "===== Invalid context =====");

            returnCode = TGReturnCode.PARAMETER_ERROR;

            return TGReturnCode.PARAMETER_ERROR;
        }

        this.context = context;

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

            returnCode = TGReturnCode.ERROR_BLUETOOTHADAPTER_NOT_AVAILABLE;

            return TGReturnCode.ERROR_BLUETOOTHADAPTER_NOT_AVAILABLE;
        }

        this.bluetoothAdapter = bluetoothAdapter;

        this.handler = handler;

        // The device type picks the concrete Device; both kinds get this manager and the handler.
        if (deviceType == DeviceType.DEVICE_TYPE_SEAGULL) {

            device = new SeagullDevice(this, this.handler);

        } else if (deviceType == DeviceType.DEVICE_TYPE_PELICAN) {

            device = new PelicanDevice(this, this.handler);

        } else {

            returnCode = TGReturnCode.ERROR_DEVICE_TYPE_NOT_FOUND;

            return TGReturnCode.ERROR_DEVICE_TYPE_NOT_FOUND;
        }

        returnCode = TGReturnCode.SUCCESS;

        return returnCode;
    }

    /**
     * Points both the manager and the device at the new handler, so connect reports and device
     * messages reach the same target; before init it changes nothing and returns INIT_FAILD.
     */
    public TGReturnCode setHandler(Handler handler) {

        if (logEnabled) {
            Log.d(logTag, "setHandler called");
        }

        if (isInit()) {

            this.handler = handler;

            device.setHandler(handler);

        } else {

            return TGReturnCode.INIT_FAILD;
        }

        return TGReturnCode.SUCCESS;
    }

    public boolean isInit() {

        // True only when the last initTGBleManager returned SUCCESS.
        return returnCode == TGReturnCode.SUCCESS;
    }

    public Device getDevice() {

        if (!isInit()) {

            Log.e(logTag, "getDevice: please call getDevice after initTGBleManager");

            return null;

        }

        return device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    final Context getContext(){
        return context;
    }

    final BluetoothGatt getBluetoothGatt(){
        return bluetoothGatt;
    }

    final void setBusyStatus(TGBusyStatus busyStatus) {
        this.busyStatus = busyStatus;
    }

    public TGBusyStatus getBusyStatus() {
        return busyStatus;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Stores the state, posts it on the event bus and, when a handler is set, sends
     * MSG_BLE_CONNECT_REPORT with the state in arg1. It runs on whichever thread calls it: the
     * caller, the executor or the GATT callback.
     */
    final void setConnectionState(int state) {

        connectionState = state;

        ConnectionStateChangedEvent stateChangedEvent = new ConnectionStateChangedEvent(connectionState);

        eventBus.post(stateChangedEvent);

        if (handler != null) {

            handler.obtainMessage(MSG_BLE_CONNECT_REPORT, connectionState, 0, null).sendToTarget();
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    //-- TGBleManager getter end --//

    /**
     * 
     * This method sets the device scanning duration. The default value is
     * 30 seconds; allowed values are 10 to 60 seconds. To change the scanning
     * time used, call this method
     * @param scanPeriod
     *            scanning time for every scan, in milliseconds
     *
     * @return {@link TGReturnCode#SUCCESS}
     * @return {@link TGReturnCode#PARAMETER_ERROR}
     *         The value is out of range.
     */
    public TGReturnCode setScanPeriod(final long scanPeriod) {

        // Both bounds are inclusive: 10000 and 60000 are accepted, while 9999 is rejected and the
        // old period kept.
        if (scanPeriod <= 60000 && scanPeriod >= 10000) {

            this.scanPeriod = scanPeriod;

        } else {

            return TGReturnCode.PARAMETER_ERROR;
        }

        return TGReturnCode.SUCCESS;
    }

    /**
     *
     * This method using a preset of scan duration for again scanning.
     * call this method to start for scanning devices.
     *
     * @return {@link TGReturnCode#SUCCESS}
     * @return {@link TGReturnCode#INIT_FAILD}
     *         Please call initTGBleManager() first.
     */

    public TGReturnCode startScan() {

        if (logEnabled) {
            Log.d(logTag, "call startScan ");
        }

        if (!isInit()) {

            if (logEnabled) {
                Log.d(logTag, "startScan: isInit() is false ");
            }

            return TGReturnCode.INIT_FAILD;
        }

        // A running scan is stopped first, so its old timer cannot cut the new scan short.
        if (scanning) {

            stopScan();
        }

        // Clearing all three lists means ConnectTask only finds devices seen in the latest scan.
        scannedDevices.clear();
        scannedIds.clear();
        scannedNames.clear();

        // The flag is set before startLeScan, so even the first result counts as a user-scan hit.
        scanning = true;

        bluetoothAdapter.startLeScan(leScanCallback);

        scanTimer = new Timer();

        // The timer thread runs stopScan after scanPeriod milliseconds, 30000 by default.
        scanTimer.schedule(new TimerTask() {

            @Override
            public final void run() {

                stopScan();
            }
        }, scanPeriod);

        return TGReturnCode.SUCCESS;
    }

    /**
     * 
     * By calling this method, scanning for devices nearby can be stopped instantly.
     */
    public void stopScan() {

        if (logEnabled) {

            Log.d(logTag, "candidateStopScan called");
        }


        // With no user scan running only the timer is cleared; ConnectTask's lookup scan is not
        // stopped here, because scanning is false during it.
        if (scanning) {

            scanning = false;

            bluetoothAdapter.stopLeScan(leScanCallback);
        }

        if (scanTimer != null) {

            scanTimer.cancel();

            scanTimer = null;

        }
    }

    /**
     * 
     * This method is to connect to a specific device via Bluetooth.
     * @param device
     *            The Bluetooth device that you want to connect to.
     * @return {@link TGReturnCode#SUCCESS}
     * @return {@link TGReturnCode#INIT_FAILD}
     *         Please call initTGBleManager() first.
     */
    public TGReturnCode candidateConnect(BluetoothDevice device) {

        if (logEnabled) {
            Log.d(logTag, "candidateConnect called");
        }

        if (device == null || device.getAddress() == null) {

            Log.e(logTag, "candidateConnect function error: parameter is illegal");

            return TGReturnCode.PARAMETER_ERROR;
        }

        if (!isInit()) {

            Log.e(logTag, "candidateConnect function error: please call initTGBleManager first");

            return TGReturnCode.INIT_FAILD;
        }

        // The user scan stops before connecting, but its lists stay, so ConnectTask can look up
        // this device's ID without a new scan.
        stopScan();
        synchronized (this) {

            this.bluetoothDevice = device;

            busyStatus = TGBusyStatus.BUSY_STATUS_CONNECT;

            // Returns at once; the outcome arrives later through setConnectionState.
            submitTask(new ConnectTask(device));
        }

        return TGReturnCode.SUCCESS;
    }

    /**
     * 
     * The method reconnects Bluetooth devices.
     *
     * @param device
     *            The Bluetooth device that you want to reconnect to.
     * @return {@link TGReturnCode#SUCCESS}
     * @return {@link TGReturnCode#INIT_FAILD}
     *         Please call initTGBleManager() first.
     * @see #candidateConnect(BluetoothDevice)
     */

    public TGReturnCode candidateReConnect(BluetoothDevice device) {

        if (logEnabled) {
            Log.d(logTag, "candidateReConnect called");
        }

        if (device == null || device.getAddress() == null) {

            Log.e(logTag, "candidateReConnect function error: parameter is illegal");

            return TGReturnCode.PARAMETER_ERROR;
        }

        if (!isInit()) {

            Log.e(logTag, "candidateConnect function error: please call initTGBleManager first");

            return TGReturnCode.INIT_FAILD;
        }

        // Reconnect reuses the existing GATT, so it needs one from an earlier connect that close
        // has not released.
        if (bluetoothGatt == null) {

            Log.e(logTag, "candidateReConnect function error: mBluetoothGatt is null");

            return TGReturnCode.ERROR;
        }

        stopScan();

        this.bluetoothDevice = device;

        // Unlike candidateConnect, this sets no busy status here; ConnectTask sets
        // BUSY_STATUS_CONNECT itself when not aborted.
        submitTask(new ConnectTask(this.bluetoothDevice,true));

        return TGReturnCode.SUCCESS;
    }

    /**
     * 
     * This method sets the allowed time out time for a Bluetooth connection.
     * The default value is 10 seconds; allowed values are 8 to 25 seconds.
     * @param connectTimeoutTime
     *            the allowed timeout time for a bluetooth connection, in seconds
     * @return {@link TGReturnCode#SUCCESS}
     * @return {@link TGReturnCode#PARAMETER_ERROR}
     *         The value is out of range.
     */
    public TGReturnCode setConnectTimeoutTime(final int connectTimeoutTime) {

        // Seconds, 8 to 25 inclusive; ConnectTask polls every 50 ms, so 25 s means 500 ticks.
        if (connectTimeoutTime < 8 || connectTimeoutTime > 25) {

            return TGReturnCode.PARAMETER_ERROR;

        } else {

            this.connectTimeoutSeconds = connectTimeoutTime;

            return TGReturnCode.SUCCESS;
        }
    }

    /**
     * 
     * Use this method to disconnect from a given device. This also cancels
     * the connect task currently in progress.
     * @return {@link TGReturnCode#INIT_FAILD}
     *         Please call initTGBleManager() first.
     * @return {@link TGReturnCode#SUCCESS}
     */
    public TGReturnCode disconnect() {

        if (logEnabled) {
            Log.d(logTag, "disconnect started");
        }

        if (!isInit())
            return TGReturnCode.INIT_FAILD;

        // Setting aborted first stops a running ConnectTask's wait loop and any waitForAck before
        // the task is cancelled.
        aborted = true;

        stopScan();

        if (device != null)
            device.onDisconnected();

        // Cancelling the task also sets the busy status back to free.
        cancelTask();

        if (bluetoothGatt == null) {

            setConnectionState(STATE_DISCONNECTED);

        } else {

            // Only a fully set-up link gets the orderly disconnect; every other state goes
            // straight to the forced step below.
            if (connectionState == STATE_CONNECT_SUCCESS
                    || connectionState == STATE_BOND_BONDED
                    || connectionState == STATE_INIT_BAND_SUCCESS) {

                setConnectionState(STATE_DISCONNECTING);

                bluetoothGatt.disconnect();

                int count = 0;

                // Polls every 50 ms for onConnectionStateChange to report STATE_DISCONNECTED. When
                // count reaches 25, about 1.3 s in, disconnect is requested again; at 50, about
                // 2.55 s in, the wait gives up.
                while (connectionState != STATE_DISCONNECTED) {

                    try {

                        Thread.sleep(50);

                    } catch (InterruptedException e) {

                        e.printStackTrace();

                        break;
                    }

                    if (count == 25) {

                        bluetoothGatt.disconnect();
                    }

                    if (count == 50) {

                        break;
                    }

                    count++;
                }
            }

            // If the link never confirmed, or was not in a set-up state, the state is forced to
            // STATE_DISCONNECTED so listeners see the disconnect finish.
            if (connectionState != STATE_DISCONNECTED) {

                bluetoothGatt.disconnect();

                setConnectionState(STATE_DISCONNECTED);
            }
        }

        return TGReturnCode.SUCCESS;
    }

    /**
     * 
     * {@link #disconnect()} has to be followed by calling this close method or a
     * connection resource leak can happen.
     * @return {@link TGReturnCode#INIT_FAILD}
     *         Please call initTGBleManager() first.
     * @return {@link TGReturnCode#SUCCESS}
     * @see #disconnect()
     */
    public TGReturnCode close() {

        if (logEnabled) {
            Log.d(logTag, "close called");
        }

        if (!isInit())
            return TGReturnCode.INIT_FAILD;

        // The device closes first, then the task is cancelled and the GATT released; after this,
        // candidateReConnect returns ERROR until a fresh connect creates a new GATT.
        if (device != null) {
            device.close();
        }

        aborted = true;

        cancelTask();

        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        // STATE_CLOSED is posted even if no GATT was open.
        setConnectionState(STATE_CLOSED);

        return TGReturnCode.SUCCESS;
    }

    final boolean isAborted() {
        return aborted;
    }

    /**
     * Clears ackReceived, then polls every 25 ms until a callback sets it, aborted is set, the
     * thread is interrupted, or maxWaitMs has passed; with maxWaitMs 100 that is four sleeps. It
     * returns whether the ack came. Because the flag is cleared on entry, only an acknowledgement
     * that arrives after the call starts counts.
     */
    final boolean waitForAck(int maxWaitMs, int retry) {

        ackReceived = false;

        int count = 0;

        while (count < maxWaitMs) {

            if (ackReceived || aborted)
                break;

            try {

                Thread.sleep(25);

                count += 25;

            } catch (InterruptedException e) {

                e.printStackTrace();

                break;
            }
        }

        if (logEnabled && aborted) {

            Log.d(logTag, "waitForAck: is abort task: " + aborted);
        }

        return ackReceived;
    }

    /**
     * Returns true once the request is handed to the GATT, not when the read succeeds; the value
     * arrives later in onCharacteristicRead, which sets ackReceived for waitForAck.
     */
    final boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {

        if (bluetoothAdapter == null || bluetoothGatt == null) {

            Log.e(logTag, "ReadCharacteristic: BluetoothAdapter not initialized");

            return false;
        }

        bluetoothGatt.readCharacteristic(characteristic);

        return true;
    }

    /**
     * Returns true once the write is handed to the GATT; the result comes back in
     * onCharacteristicWrite, where only GATT_SUCCESS sets ackReceived.
     */
    final boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {

        if (bluetoothAdapter == null || bluetoothGatt == null) {

            Log.e(logTag, "WriteCharteristic: BluetoothAdapter not initialized");

            return false;
        }

        bluetoothGatt.writeCharacteristic(characteristic);

        return true;
    }

    /**
     * Changes the local notification setting on the open GATT; returns false when there is no
     * adapter or GATT yet.
     */
    final boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable){

        if (bluetoothAdapter == null || bluetoothGatt == null) {

            Log.w(logTag, "SetNotify for " + characteristic.toString() + ": BluetoothAdapter not initialized");

            return false;
        }

        bluetoothGatt.setCharacteristicNotification(characteristic, enable);

        return true;
    }

    /**
     * Null before the first connect or after close; otherwise the GATT's services, which are
     * complete only once servicesDiscovered is set.
     */
    final List getServices() {

        if (bluetoothGatt == null) {

            return null;
        }

        return bluetoothGatt.getServices();
    }

    public void registerToEventBus(Object subscriber) {

        eventBus.register(subscriber);
    }

    public void unregisterFromEventBus(Object subscriber) {

        eventBus.unregister(subscriber);
    }

    /**
     * Only the latest future is kept, so cancelTask reaches only the most recent task; on the
     * single executor thread any earlier task still runs first.
     */
    final void submitTask(Callable task) {

        connectFuture = executor.submit(task);
    }

    final Future getConnectFuture() {
        return connectFuture;
    }

    /**
     * Besides cancelling with interruption, this always resets the busy status, even when no task
     * was pending.
     */
    private void cancelTask()  {

        if (connectFuture != null) {

            connectFuture.cancel(true);

            connectFuture = null;
        }

        busyStatus = TGBusyStatus.BUSY_STATUS_FREE;
    }

    /**
     * 
     * A boolean value regarding whether to enable the TGPlatform log.
     * @param logEnabled
     *            A boolean value regarding whether to enable the TGTPlatform log.
     */
    public void setLoggingFlag(boolean logEnabled) {

        // The flag is passed on to the device, so this needs initTGBleManager to have created one.
        this.logEnabled = logEnabled;

        device.setLogEnabled(logEnabled);
    }

    /**
     *
     * This method writes the logcat output to a file in /obrozo/console_log/ on
     * external storage; the logs in this file may be used to aid in debugging the problem.
     */
    public static void redirectConsoleLogToDocumentFolder() {
        // Only one logcat redirect runs at a time; while a process is held, further calls do
        // nothing.
        if (logcatProcess != null) {
            return;
        }

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.i(logTag, "Write file in external storage");
            // The folder is obrozo/console_log under the external storage root.
            redirectConsoleLogToDocumentFolder(
                    new File(Environment.getExternalStorageDirectory() + "/obrozo/console_log/"));
        } else {

            Log.e(logTag, "Can't find  external storage! redirectConsoleLogToDocumentFolder failed");
        }

    }


    /**
     * This method writes the logcat output to a file in the given folder; the logs in
     * this file may be used to aid in debugging the problem.
     *
     * @param file
     *            folder for the log file
     */
    public static void redirectConsoleLogToDocumentFolder(File file) {

        if (logcatProcess != null) {
            return;
        }
        Log.d(logTag, "redirectConsoleLogToDocumentFolder called ");

        if (file == null) return;

        Process psProcess = null;
        // Check is alive
        try {
            // Reads the ps output, skipping the first line, and kills each process whose ninth
            // column is logcat and whose third column is 1, taking its PID from the second column.
            // Any exception here is printed, and the redirect goes on.
            psProcess = Runtime.getRuntime().exec("ps | grep logcat");
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(psProcess.getInputStream()));
            String firstLine = br.readLine();
            Log.d(logTag, "First line: " + firstLine);
            String line = "";
            while ((line = br.readLine()) != null) {
                Log.d(logTag, "found one: " + line);
                String columns[] = line.split("\\s+");
                if ("logcat".equals(columns[8])) {
                    if (Integer.parseInt(columns[2]) == 1) {
                        int pid = Integer.parseInt(columns[1]);
                        android.os.Process.killProcess(pid);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (psProcess != null) {
                // The ps process is destroyed even when reading or parsing fails.
                psProcess.destroy();

            }

        }

        // write file
        if (!file.exists()) {
            file.mkdirs();
        }

        // Each call gets its own file, named by the current time to the second, so calls made at
        // least a second apart never share a file.
        SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        String datetime = fileNameFormat.format(new Date());
        String fullName = datetime + ".txt";

        File outputFile = new File(file, fullName);
        try {
            // For a new file the logcat buffer is cleared first, so the file holds output from
            // this point on.
            if (!outputFile.exists()) {
                String cmd = "logcat -c";
                logcatProcess = Runtime.getRuntime().exec(cmd);
            }
            String cmd = "logcat -v time -f " + outputFile.getAbsolutePath();
            // logcatProcess now holds the long-running writer, which restoreLoggingToConsole or
            // the shutdown hook destroys.
            logcatProcess = Runtime.getRuntime().exec(cmd);
            // The hook ends the writer process when the runtime shuts down.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public final void run() {
                    if (logcatProcess != null) {
                        logcatProcess.destroy();
                        logcatProcess = null;
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops writing the log to a file
     */

    public static void restoreLoggingToConsole() {
        // Clearing the field lets a later redirect call start a new process.
        if (logcatProcess != null) {
            logcatProcess.destroy();
            logcatProcess = null;
        }
    }

    /**
     * 
     * Close the connection and shut down the executor, then create a new executor.
     */
    public void reset() {


        // close cancels the current task; shutdownNow then interrupts and drops any other queued
        // task, and the new executor takes later connects.
        close();

        executor.shutdownNow();

        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Runs one connect on the executor thread. It finds the target's manufacturer ID and name,
     * passes them to the device, and opens or reuses the GATT. It then polls until services are
     * found, the task is aborted or interrupted, or the timeout passes, and reports the result
     * through setConnectionState. On normal completion it frees the busy status and returns the
     * string connect.
     */
    private final class ConnectTask implements Callable {

        private BluetoothDevice device;

        private boolean reconnect = false;

        /**
         * Fixed when the task is built, at 20 ticks of 50 ms per second: the default 10 s gives
         * 200 ticks.
         */
        private int maxWaitTicks = connectTimeoutSeconds * 20;

        public ConnectTask(BluetoothDevice device) {

            this.device = device;
        }

        public ConnectTask(BluetoothDevice device,boolean reconnect) {

            this.device = device;

            // Marks the task as a reconnect, so connectDevice calls connect on the kept GATT
            // instead of creating a new one.
            this.reconnect = true;
        }

        private String connectDevice() {

            if (logEnabled) {

                Log.d(logTag, "Connect task started");
            }

            if (bluetoothAdapter == null || device.getAddress() == null) {

                Log.e(logTag, "BluetoothAdapter not initialized or unspecified address.");

            } else {

                // A new connect clears any earlier abort; from here on, a disconnect stops this
                // task.
                aborted = false;

                if (logEnabled) {
                    Log.d(logTag, "init conn begin");
                }

                // Reset before connecting, so a flag left over from an earlier link cannot end the
                // wait at once.
                servicesDiscovered = false;

                String deviceId;

                String deviceName;

                Log.i(logTag, "%%%% Update MFG ID %%%%");

                // When no user scan saw this device there is nothing to look up. A short scan
                // is then run, in which the callback records only this device.
                if (!scannedDevices.contains(bluetoothDevice)) {

                    if (logEnabled)
                        Log.d(logTag, "startLeScan for init conn");

                    // Cleared so the loop below waits for this device's entry alone.
                    scannedIds.clear();

                    scannedNames.clear();

                    bluetoothAdapter.startLeScan(leScanCallback);

                    // 100 rounds of 50 ms give the lookup scan about 5 s; an interrupt ends it
                    // early, and either way the scan is stopped.
                    int count = 100;

                    while (scannedIds.size() == 0) {

                        try {

                            Thread.sleep(50);

                        } catch (InterruptedException e) {

                            e.printStackTrace();

                            bluetoothAdapter.stopLeScan(leScanCallback);

                            break;
                        }

                        if (count == 0) {

                            bluetoothAdapter.stopLeScan(leScanCallback);

                            break;
                        }

                        count--;
                    }

                    if (logEnabled) {
                        Log.d(logTag, "out of loop");
                    }

                    // Outside a scan only the target device is recorded, so the first
                    // entry is used.
                    if (scannedIds.size() != 0) {

                        deviceId = scannedIds.get(0);

                        deviceName = scannedNames.get(0);

                    } else {

                        // With no scan hit, the ID and name fall back to FFFFFFFF, which matches
                        // neither bond-state case below.
                        deviceId = "FFFFFFFF";

                        deviceName = "FFFFFFFF";
                    }

                }else {

                    if (logEnabled) {
                        Log.d(logTag, "scannedDevice size bigger than 0");
                    }

                    // The first index of the device in scannedDevices selects its ID and name,
                    // since the three lists were filled together.
                    deviceId = scannedIds.get(scannedDevices.indexOf(bluetoothDevice));

                    deviceName = scannedNames.get(scannedDevices.indexOf(bluetoothDevice));

                    if (logEnabled) {
                        Log.d(logTag, "ID: " + deviceId + " Name: " + deviceName);
                    }
                }

                if (logEnabled) {

                    Log.d(logTag, "Set device name and ID");

                }

                TGBleManager.this.device.setAdvName(deviceName);

                TGBleManager.this.device.setMfgId(deviceId);

                // The first digit of the ID selects the device state.
                if(deviceId.startsWith("0")){
                    // An ID starting with 0 gives bond state 0 and one starting with 8 gives 1;
                    // any other first character leaves the device's bond state as it was.
                    TGBleManager.this.device.setBondState(0);
                } else if (deviceId.startsWith("8")) {
                    TGBleManager.this.device.setBondState(1);
                }

                // The lists are emptied, so a later connect without a new user scan runs its own
                // lookup scan.
                scannedIds.clear();

                scannedNames.clear();

                scannedDevices.clear();

                if (logEnabled)
                {
                    Log.d(logTag, "init conn end");
                }

                // If disconnect ran during the lookup, no connection is started and the wait loop
                // below exits at once.
                if (!aborted) {

                    busyStatus = TGBusyStatus.BUSY_STATUS_CONNECT;

                    setConnectionState(STATE_CONNECTING);

                    Log.i(logTag, "%%%% Connection Begin %%%% is reconnect:" + reconnect);

                    if (reconnect) {
                        // A reconnect reuses the GATT and its callback; the boolean from connect
                        // is only logged.
                        if (bluetoothGatt != null) {
                            Log.d(logTag, "BluetoothGatt.connect called: " + bluetoothGatt.connect());
                        } else {
                            Log.e(logTag, "reConnect, but BluetoothGatt is null ! ");
                        }
                    } else {
                        // A GATT left from a previous link is closed before a new one is made, so
                        // only one is open at a time.
                        if (bluetoothGatt != null) {

                            Log.i(logTag, "candidateConnect() resource not free - Clean up");

                            bluetoothGatt.close();

                            bluetoothGatt = null;
                        }

                        // autoConnect false asks for a direct connection; progress then arrives in
                        // gattCallback.
                        bluetoothGatt = device.connectGatt(context, false, gattCallback);

                        if (logEnabled) {
                            Log.d(logTag, "BluetoothDevice.connectGatt called");
                        }
                    }
                }

                int waitTicks = 0;

                if (logEnabled) {
                    Log.d(logTag, "waiting for reply...");
                }

                // Polls every 50 ms. Because the check runs before the counter grows, 200 ticks
                // give up after about 10 s.
                while (!aborted && !servicesDiscovered) {

                    try {

                        Thread.sleep(50);

                    } catch (InterruptedException e) {

                        // An interrupt from cancelTask or a lost connection ends the wait; the
                        // outcome is judged below.
                        break;
                    }

                    if (waitTicks > maxWaitTicks) {

                        if (logEnabled) {

                            Log.d(logTag, "timeOut ... ");
                        }

                        break;
                    }

                    waitTicks = waitTicks + 1;

                }

                if (logEnabled) {

                    Log.d(logTag, "Service discovered: " + servicesDiscovered);
                }

                // Success needs both discovery and no abort; the device's onConnected runs before
                // STATE_CONNECT_SUCCESS is posted, so listeners see a ready device.
                if (servicesDiscovered && !aborted) {

                    TGBleManager.this.device.onConnected();

                    setConnectionState(STATE_CONNECT_SUCCESS);

                } else {

                    if (!aborted) {

                        // A timeout is split by how far the link got: not connected gives
                        // STATE_CONNECTING_TIMEOUT, and connected without services gives
                        // STATE_DISCOVER_SERIVCE_TIMEOUT. A drop during the wait leaves
                        // STATE_CONNECTION_LOST, which STATE_CONNECTING_TIMEOUT then follows.
                        if (connectionState != STATE_CONNECTED) {

                            setConnectionState(STATE_CONNECTING_TIMEOUT);

                        } else {

                            if (!servicesDiscovered) {
                                setConnectionState(STATE_DISCOVER_SERIVCE_TIMEOUT);
                            } else {
                                Log.e(logTag, "Connect Timeout - state: " + connectionState);
                            }

                        }

                    } else {

                        if (logEnabled) {
                            Log.d(logTag, "Connect : disconnect()  called during connect process");
                        }
                    }

                }

            }

            if (logEnabled) {
                Log.d(logTag, "Connect task end");
            }

            // Freed on every path that reaches here, including an abort and a failed adapter
            // check.
            busyStatus = TGBusyStatus.BUSY_STATUS_FREE;

            return "connect";
        }


        @Override
        public Object call() {

            // Runs on the executor thread; an interrupt from cancel(true) shows up as an
            // InterruptedException in connectDevice's sleeps.
            return connectDevice();
        }
    }

}
