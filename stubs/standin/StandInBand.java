/*
 * Simulates a Seagull or Pelican wrist band on Robolectric's Bluetooth shadows, so the library has
 * a device to scan, connect to, bond with, sync from, erase and update. attach() registers it with
 * the adapter and offers its advertisement to every LE scan callback each 100 ms. onConnectGatt()
 * publishes its services and swaps in Tap, which records each write and passes every answer on 40
 * ms later on the band-link thread, while notifications go out on band-radio. Command writes must
 * be 20 bytes starting 0x77 with a check byte at the end; accepted ones are kept and drive the
 * band, and failures go to problems() rather than being thrown. A sync is a 0x07 header request,
 * answered with byte totals and the session id, then a 0x03 request, answered with the records in
 * section order and a closing header that carries the inverted session id.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN for a wrist band (Seagull or Pelican type), the device that the library drives and that
 * these machines lack. It is built on Robolectric's Bluetooth shadows: it advertises while a scan
 * runs, connects on connectGatt, offers the characteristics of its type, answers reads from what it
 * holds, takes every write and sends notifications. Every callback it causes reaches the library
 * later, on a band thread, as on a phone. It does a band's work with what it is given: it keeps the
 * bond token, serves its records on a sync and forgets them on erase, keeps the firmware it
 * receives and the commands written to it.
 */
public final class StandInBand {

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND = vendor("FFA0"), FIRMWARE = vendor("FFA1"), VIBRATION = vendor("FFA3"),
            PROFILE_TIME = vendor("FFD1"), GOALS = vendor("FFD3"), TOKEN = vendor("FFD4"),
            REALTIME_ECG = vendor("FFF4"), PELICAN_HISTORY = vendor("FFF5"), COUNT = vendor("FFF7"),
            SEAGULL_HEADER = vendor("FFF8"), PELICAN_HEADER = vendor("FFF9"), SEAGULL_HISTORY = vendor("FFFA"),
            BATTERY = sig("2A19"), MODEL = sig("2A24"), SERIAL = sig("2A25"), FW_REVISION = sig("2A26"),
            HW_REVISION = sig("2A27"), SW_REVISION = sig("2A28"), MANUFACTURER = sig("2A29");

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final byte[] SECTION_END = filled(0xFF, 20);

    /** An ECG recording the band holds: start (Unix s), timezone key, final heart rate, samples. */
    public static final class Recording {
        public final long start;
        public final int timezoneKey, finalHeartRate;
        public final int[] samples;

        public Recording(long start, int timezoneKey, int finalHeartRate, int... samples) {
            this.start = start;
            this.timezoneKey = timezoneKey;
            this.finalHeartRate = finalHeartRate;
            this.samples = samples;
        }
    }

    public final boolean seagull;
    public final String address, name;
    private final String idDigits;

    // What the band is given.
    public volatile int battery = 80;
    public final Map<UUID, String> info = new LinkedHashMap<>();
    public volatile byte[] manufacturingId = {0x12, 0x34, 0x56, 0x78};
    public final List<Recording> recordings = new CopyOnWriteArrayList<>();
    public final List<byte[]> pedometry = new CopyOnWriteArrayList<>(), diagnostics = new CopyOnWriteArrayList<>(),
            sleep = new CopyOnWriteArrayList<>();
    public final List<Integer> realtimeSamples = new CopyOnWriteArrayList<>();
    public volatile int steps, distance, calories, energy, mode, heartRate, activeCalories;
    /** A silent band advertises but never answers a connect. */
    public volatile boolean silent;
    /** When false the band sends no flash header on a sync request. */
    public volatile boolean sendsHeader = true;
    /** When false the band does not answer a current count request. */
    public volatile boolean sendsCount = true;

    // What the band keeps.
    private volatile byte[] token;
    private volatile byte tokenStatus;
    private final List<byte[]> commands = new CopyOnWriteArrayList<>();
    private final Map<UUID, byte[]> lastWrites = new ConcurrentHashMap<>();
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private final List<String> problems = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream firmwareIn = new ByteArrayOutputStream();
    private volatile long firmwareSize = -1, firmwareCrc;
    private volatile byte[] firmware;
    private volatile String identifyDigits;
    private volatile int recordTimeUnits;
    private volatile ScheduledFuture<?> stream;

    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final ScheduledExecutorService link = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "band-link"));
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "band-radio"));
    private final long latencyMs = 40;
    /** A band takes a while to erase its flash before it acknowledges (Seagull: all 0xFE on the count characteristic). */
    private final long eraseMs = 500;
    private volatile BluetoothAdapter adapter;
    private volatile BluetoothDevice device;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;

    /**
     * @param idDigits the seven digits after the bond digit of the 8-character manufacturer id
     */
    public StandInBand(boolean seagull, String address, String name, String idDigits) {
        this.seagull = seagull;
        this.address = address;
        this.name = name;
        this.idDigits = idDigits;
        info.put(MODEL, seagull ? "SG-1" : "PL-1");
        info.put(SERIAL, "SN" + address.replace(":", ""));
        info.put(FW_REVISION, "1.2.3");
        info.put(HW_REVISION, "2.0.1");
        info.put(SW_REVISION, "3.1.0");
        info.put(MANUFACTURER, "Band Maker");
        BluetoothGattService deviceInfo = service(sig("180A"));
        for (UUID uuid : info.keySet()) {
            add(deviceInfo, uuid, READ);
        }
        add(service(sig("180F")), BATTERY, READ);
        BluetoothGattService vendor = service(vendor("FFF0"));
        add(vendor, COMMAND, WRITE);
        add(vendor, FIRMWARE, WRITE);
        add(vendor, PROFILE_TIME, WRITE);
        add(vendor, TOKEN, WRITE | READ);
        add(vendor, REALTIME_ECG, NOTIFY);
        if (seagull) {
            add(vendor, VIBRATION, WRITE | READ);
            add(vendor, GOALS, WRITE);
            add(vendor, COUNT, NOTIFY);
            add(vendor, SEAGULL_HEADER, NOTIFY);
            add(vendor, SEAGULL_HISTORY, NOTIFY);
        } else {
            add(vendor, PELICAN_HISTORY, NOTIFY);
            add(vendor, PELICAN_HEADER, NOTIFY);
        }
    }

    static UUID vendor(String id) {
        return UUID.fromString("039A" + id + "-2C94-11E3-9E06-0002A5D5C51B");
    }

    static UUID sig(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805F9B34FB");
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void add(BluetoothGattService service, UUID uuid, int properties) {
        int permissions = ((properties & READ) != 0 ? BluetoothGattCharacteristic.PERMISSION_READ : 0)
                | ((properties & WRITE) != 0 ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if ((properties & NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(new byte[0]);
        service.addCharacteristic(c);
        characteristics.put(uuid, c);
    }

    /** Makes the band known to the adapter and starts advertising whenever a scan runs. */
    public BluetoothDevice attach(BluetoothAdapter adapter) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        radio.scheduleWithFixedDelay(this::advertise, 100, 100, TimeUnit.MILLISECONDS);
        return device;
    }

    /** The advertisement: the name as the first AD structure, then the manufacturer id (0xFF). */
    public byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] id = ((token == null ? "0" : "8") + idDigits).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(id.length + 1);
        out.write(0xFF);
        out.write(id, 0, id.length);
        return out.toByteArray();
    }

    private void advertise() {
        try {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -55, scanRecord());
            }
        } catch (RuntimeException e) {
            problems.add("advertise: " + e);
        }
    }

    private void onConnectGatt(BluetoothGatt g) {
        if (silent) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(g);
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
        }
        for (BluetoothGattCharacteristic c : characteristics.values()) {
            if ((c.getProperties() & NOTIFY) != 0) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Tap());
        gatt = g;
        link.schedule(() -> shadow.notifyConnection(address), latencyMs, TimeUnit.MILLISECONDS);
    }

    /** Sends a notification later on the radio thread, if the library enabled it. */
    public void notify(UUID uuid, byte[] value) {
        radio.schedule(() -> deliver(uuid, value), latencyMs, TimeUnit.MILLISECONDS);
    }

    private void deliver(UUID uuid, byte[] value) {
        if (!notifying.contains(uuid)) {
            problems.add("notification on " + uuid + " dropped: not enabled");
            return;
        }
        BluetoothGattCharacteristic c = characteristics.get(uuid);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    private void later(Runnable callback) {
        link.schedule(() -> {
            try {
                callback.run();
            } catch (RuntimeException e) {
                problems.add("callback: " + e);
            }
        }, latencyMs, TimeUnit.MILLISECONDS);
    }

    /** Sees every GATT request that Robolectric answers inline, and hands the answer on later. */
    private final class Tap extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                stopStream();
            }
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
            later(() -> {
                c.setValue(readValue(c.getUuid()));
                app.onCharacteristicRead(g, c, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            try {
                written(c.getUuid(), value);
            } catch (RuntimeException e) {
                problems.add("write: " + e);
            }
            later(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            UUID uuid = d.getCharacteristic().getUuid();
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                notifying.remove(uuid);
            } else {
                notifying.add(uuid);
            }
            later(() -> app.onDescriptorWrite(g, d, status));
        }
    }

    private byte[] readValue(UUID uuid) {
        if (info.containsKey(uuid)) {
            return info.get(uuid).getBytes(StandardCharsets.UTF_8);
        } else if (BATTERY.equals(uuid)) {
            return new byte[]{(byte) battery};
        } else if (TOKEN.equals(uuid)) {
            byte[] reply = new byte[20];
            if (token != null) {
                System.arraycopy(token, 0, reply, 0, Math.min(19, token.length));
            }
            reply[19] = tokenStatus;
            return reply;
        } else if (VIBRATION.equals(uuid)) {
            return manufacturingId.clone();
        }
        return new byte[0];
    }

    private void written(UUID uuid, byte[] value) {
        lastWrites.put(uuid, value);
        if (COMMAND.equals(uuid)) {
            command(value);
        } else if (TOKEN.equals(uuid)) {
            bond(value);
        } else if (FIRMWARE.equals(uuid) && firmwareSize >= 0) {
            firmwareIn.write(value, 0, value.length);
        }
    }

    /** A bond write: 0x55 and the token. An unbonded band takes it; a bonded one checks it. */
    private void bond(byte[] value) {
        if (value.length < 17 || value[0] != 0x55) {
            tokenStatus = (byte) 0xFE;
            return;
        }
        byte[] offered = Arrays.copyOfRange(value, 1, 17);
        if (token == null) {
            token = offered;
            tokenStatus = 0x01;
        } else {
            tokenStatus = Arrays.equals(token, offered) ? (byte) 0x01 : (byte) 0xFF;
        }
    }

    private void command(byte[] packet) {
        int sum = 0;
        for (int i = 1; i < 19; i++) {
            sum += packet[i];
        }
        if (packet.length != 20 || (packet[0] & 0xFF) != 0x77 || packet[19] != (byte) (sum ^ 0xFF)) {
            problems.add("bad command packet " + Arrays.toString(packet));
            return;
        }
        commands.add(packet);
        switch (packet[2] & 0xFF) {
            case 0x01:
                if (stream == null) {
                    streamEcg();
                }
                break;
            case 0x02:
            case 0x0A:
            case 0x12:
                stopStream();
                break;
            case 0x05:
                recordings.clear();
                pedometry.clear();
                diagnostics.clear();
                sleep.clear();
                if (seagull) {
                    radio.schedule(() -> deliver(COUNT, filled(0xFE, 20)), eraseMs, TimeUnit.MILLISECONDS);
                }
                break;
            case 0x07:
                if (sendsHeader) {
                    notify(seagull ? SEAGULL_HEADER : PELICAN_HEADER, header(packet[3] & 0xFF));
                }
                break;
            case 0x03:
                serveRecords(packet);
                break;
            case 0x08:
                if (sendsCount) {
                    notify(COUNT, countPacket());
                }
                break;
            case 0x11:
                stopStream();
                stream = radio.scheduleWithFixedDelay(() -> {
                    deliver(COUNT, activityPacket());
                    deliver(COUNT, countPacket());
                }, latencyMs, 500, TimeUnit.MILLISECONDS);
                break;
            case 0x09:
                identifyDigits = "" + packet[3] + packet[4] + packet[5] + packet[6];
                break;
            case 0x13:
                recordTimeUnits = packet[6];
                break;
            case 0x0B:
                token = null;
                tokenStatus = 0;
                break;
            case 0xFF:
                bootControl(packet);
                break;
            default:
                break;
        }
    }

    private void bootControl(byte[] packet) {
        long size = be(packet, 3, 4);
        long crc = be(packet, 7, 4);
        if (size > 0) {
            firmwareIn.reset();
            firmwareSize = size;
            firmwareCrc = crc;
        } else if (firmwareSize >= 0) {
            byte[] received = Arrays.copyOf(firmwareIn.toByteArray(), (int) Math.min(firmwareSize, firmwareIn.size()));
            CRC32 check = new CRC32();
            check.update(received);
            if (received.length == firmwareSize && check.getValue() == firmwareCrc) {
                firmware = received;
            } else {
                problems.add("firmware rejected: " + received.length + " bytes, crc " + check.getValue());
            }
            firmwareSize = -1;
        }
    }

    private void streamEcg() {
        final List<Integer> samples = new ArrayList<>(realtimeSamples);
        final int[] next = {0};
        if (samples.isEmpty()) {
            return;
        }
        stream = radio.scheduleWithFixedDelay(() -> {
            if (next[0] >= samples.size()) {
                return;
            }
            byte[] packet = new byte[20];
            for (int i = 0; i < 10 && next[0] < samples.size(); i++) {
                int sample = samples.get(next[0]++);
                packet[2 * i] = (byte) (sample >> 8);
                packet[2 * i + 1] = (byte) sample;
            }
            deliver(REALTIME_ECG, packet);
        }, latencyMs, 40, TimeUnit.MILLISECONDS);
    }

    private void stopStream() {
        ScheduledFuture<?> running = stream;
        stream = null;
        if (running != null) {
            running.cancel(false);
        }
    }

    /** The flash header: the byte counts of what the band holds and the session id. */
    private byte[] header(int sessionId) {
        byte[] header = new byte[20];
        header[0] = 1;
        putBe(header, 1, 4, 20L * pedometry.size());
        putBe(header, 5, 4, ecgBytes());
        putBe(header, 9, 2, 20L * diagnostics.size());
        putBe(header, 11, 2, 20L * sleep.size());
        header[19] = (byte) sessionId;
        return header;
    }

    private long ecgBytes() {
        long bytes = 0;
        for (Recording r : recordings) {
            bytes += 20 + 2L * r.samples.length;
        }
        return bytes;
    }

    /** Streams the sections, each after a record of 0xFF, then the closing header. */
    private void serveRecords(byte[] packet) {
        int sessionId = commandSessionId();
        List<byte[]> records = new ArrayList<>();
        if (seagull) {
            records.addAll(pedometry);
        }
        records.add(SECTION_END);
        for (Recording r : recordings) {
            byte[] head = new byte[20];
            System.arraycopy(new byte[]{0x45, 0x43, 0x47, 0x46}, 0, head, 0, 4);
            putBe(head, 8, 4, r.start);
            putBe(head, 12, 4, 2L * r.samples.length);
            head[16] = (byte) r.timezoneKey;
            head[17] = (byte) r.finalHeartRate;
            records.add(head);
            for (int i = 0; i < r.samples.length; i += 10) {
                byte[] data = new byte[20];
                for (int j = 0; j < 10 && i + j < r.samples.length; j++) {
                    putBe(data, 2 * j, 2, r.samples[i + j]);
                }
                records.add(data);
            }
        }
        if (seagull) {
            records.add(SECTION_END);
            records.addAll(diagnostics);
            records.add(SECTION_END);
            records.addAll(sleep);
        }
        for (byte[] record : records) {
            notify(seagull ? SEAGULL_HISTORY : PELICAN_HISTORY, record.clone());
        }
        byte[] closing = header(~sessionId & 0xFF);
        radio.schedule(() -> deliver(seagull ? SEAGULL_HEADER : PELICAN_HEADER, closing),
                latencyMs + 300 + 25L * records.size(), TimeUnit.MILLISECONDS);
    }

    /** The session id of the last header request (command 0x07). */
    private int commandSessionId() {
        for (int i = commands.size() - 1; i >= 0; i--) {
            if ((commands.get(i)[2] & 0xFF) == 0x07) {
                return commands.get(i)[3] & 0xFF;
            }
        }
        return 0;
    }

    private byte[] countPacket() {
        byte[] p = new byte[20];
        putBe(p, 0, 2, energy);
        p[2] = (byte) 0xBB;
        p[3] = (byte) mode;
        putBe(p, 4, 2, steps);
        putBe(p, 6, 2, distance);
        putBe(p, 8, 2, calories);
        p[10] = (byte) heartRate;
        return p;
    }

    private byte[] activityPacket() {
        byte[] p = new byte[20];
        p[2] = (byte) 0xAC;
        putBe(p, 5, 2, activeCalories);
        putBe(p, 7, 2, steps);
        return p;
    }

    /** A pedometry record: Unix seconds and the band's cumulative counters. */
    public static byte[] pedometryRecord(long time, int steps, int totalCalories, int distance, int activeCalories,
                                         int bpm, int energy, int walkRunNibbles, int sleepPhase) {
        byte[] r = new byte[20];
        r[1] = (byte) 0xEE;
        putBe(r, 2, 4, time);
        putBe(r, 6, 2, steps);
        putBe(r, 8, 2, totalCalories);
        putBe(r, 10, 2, distance);
        putBe(r, 12, 2, activeCalories);
        putBe(r, 14, 2, bpm);
        putBe(r, 16, 2, energy);
        r[18] = (byte) walkRunNibbles;
        r[19] = (byte) sleepPhase;
        return r;
    }

    /** A diagnostic record: Unix seconds and its code. */
    public static byte[] diagnosticRecord(long time, int code) {
        byte[] r = new byte[20];
        r[1] = (byte) 0xEE;
        putBe(r, 2, 4, time);
        r[6] = (byte) code;
        return r;
    }

    /** A sleep record: kind 0xEE (reset: base time, phase), 0xDD (offset s, phase). */
    public static byte[] sleepRecord(int kind, long time, int phase) {
        byte[] r = new byte[20];
        r[1] = (byte) kind;
        if (kind == 0xEE) {
            putBe(r, 2, 4, time);
            r[6] = (byte) phase;
        } else {
            putBe(r, 2, 3, time);
            r[5] = (byte) phase;
        }
        return r;
    }

    static void putBe(byte[] b, int at, int length, long value) {
        for (int i = 0; i < length; i++) {
            b[at + i] = (byte) (value >> (8 * (length - 1 - i)));
        }
    }

    static long be(byte[] b, int at, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (b[at + i] & 0xFF);
        }
        return value;
    }

    private static byte[] filled(int value, int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        return b;
    }

    /** Bonds the band to a token of its own, as another phone would have. */
    public void bondElsewhere(String otherToken) {
        token = Arrays.copyOf(otherToken.getBytes(StandardCharsets.US_ASCII), 16);
        tokenStatus = 0x01;
    }

    public boolean isBonded() {
        return token != null;
    }

    /** Every valid command packet written to the band, in order. */
    public List<byte[]> commands() {
        return commands;
    }

    /** The last command packet with this command number, or null. */
    public byte[] lastCommand(int number) {
        for (int i = commands.size() - 1; i >= 0; i--) {
            if ((commands.get(i)[2] & 0xFF) == number) {
                return commands.get(i);
            }
        }
        return null;
    }

    public byte[] lastWrite(UUID uuid) {
        return lastWrites.get(uuid);
    }

    public byte[] firmware() {
        return firmware;
    }

    public String identifyDigits() {
        return identifyDigits;
    }

    public int recordTimeUnits() {
        return recordTimeUnits;
    }

    /** The clock the library set (Pelican, Unix seconds), or -1. */
    public long clock() {
        byte[] time = lastWrites.get(PROFILE_TIME);
        return time == null || time.length < 14 ? -1 : be(time, 10, 4);
    }

    public boolean notifying(UUID uuid) {
        return notifying.contains(uuid);
    }

    public List<String> problems() {
        return problems;
    }

    public void close() {
        link.shutdownNow();
        radio.shutdownNow();
    }
}
