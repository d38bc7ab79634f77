/*
 * Runs the library end to end under Robolectric against a StandInBand that holds a few records.
 * The run test inits the TGBleManager singleton with a main-looper Handler, then scans, connects,
 * bonds and syncs. Each step waits in waitFor until a handler message or a connection state
 * appears. The Handler keeps a copy of the latest message in last, and onEvent prints each posted
 * event with its public fields. Messages are delivered only when waitFor idles the main looper, so
 * the order of steps and waits in run drives the whole flow.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obrozo.blecommunication.PelicanDevice;
import com.obrozo.blecommunication.SeagullDevice;
import com.obrozo.blecommunication.TGBleManager;
import com.obrozo.blecommunication.base.DeviceType;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The library's start: under Robolectric, with a stand-in band holding a few records, it inits,
 * scans, connects, takes a bond and runs a history sync, printing all that the library reports.
 * Run it with: mvn -q test -Dtest=Example -Dband=seagull (or -Dband=pelican).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Latest handler message, copied by the handler and read by the waitFor conditions; it stays
     * null until the first message arrives.
     */
    private Message last;

    public void onEvent(Object event) {
        System.out.println("event   " + event.getClass().getSimpleName() + " " + fields(event));
    }

    @Test
    public void run() throws Exception {
        // Any band property other than exactly pelican, and no property at all, selects Seagull;
        // equals is case-sensitive, so -Dband=Pelican also runs Seagull.
        boolean seagull = !"pelican".equals(System.getProperty("band", "seagull"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInBand band = new StandInBand(seagull, "C4:7C:8D:6A:12:34", seagull ? "Seagull" : "Pelican", "1234567");
        long now = System.currentTimeMillis() / 1000;
        band.recordings.add(new StandInBand.Recording(now - 3600, 0, 72, 100, 250, -40, 600, 20, -300, 90, 0, 45, 12, 7, 3));
        if (seagull) {
            // Besides the recording, Seagull gets two pedometry records 300 seconds apart and one
            // diagnostic record; Pelican gets a second recording instead.
            band.pedometry.add(StandInBand.pedometryRecord(now - 7200, 100, 20, 80, 5, 90, 10, 0x12, 0));
            band.pedometry.add(StandInBand.pedometryRecord(now - 6900, 350, 41, 260, 12, 95, 25, 0x31, 0));
            band.diagnostics.add(StandInBand.diagnosticRecord(now - 5000, 3));
        } else {
            band.recordings.add(new StandInBand.Recording(now - 1800, 0, 80, 5, 15, 25, 35, -5));
        }
        BluetoothDevice device = band.attach(adapter);

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                System.out.println("message " + m.what + " arg1 " + m.arg1 + " arg2 " + m.arg2 + (m.obj == null ? "" : " obj " + m.obj));
                // Copied with Message.obtain(m) because the looper recycles m after handleMessage
                // returns, which would clear the what and args that the conditions read.
                last = Message.obtain(m);
            }
        };
        TGBleManager manager = TGBleManager.getInstance();
        System.out.println("init: " + manager.initTGBleManager(RuntimeEnvironment.getApplication(), adapter, handler,
                seagull ? DeviceType.DEVICE_TYPE_SEAGULL : DeviceType.DEVICE_TYPE_PELICAN));
        manager.registerToEventBus(this);
        manager.setLoggingFlag(false);
        manager.setScanPeriod(10000);
        System.out.println("startScan: " + manager.startScan());
        // waitFor does not fail on timeout: after 60 s the run goes on to candidateConnect even if
        // no candidate message came.
        waitFor(() -> last != null && last.what == TGBleManager.MSG_CANDIDATE_FOUND);
        System.out.println("candidateConnect: " + manager.candidateConnect(device));
        waitFor(() -> manager.getConnectionState() == TGBleManager.STATE_CONNECT_SUCCESS);
        if (seagull) {
            SeagullDevice band1 = (SeagullDevice) manager.getDevice();
            System.out.println("takeBond: " + band1.takeBond());
            waitFor(() -> manager.getConnectionState() == TGBleManager.STATE_INIT_BAND_SUCCESS);
            System.out.println("startSyncData: " + band1.startSyncData());
        } else {
            PelicanDevice band1 = (PelicanDevice) manager.getDevice();
            System.out.println("takeBond: " + band1.takeBond());
            waitFor(() -> manager.getConnectionState() == TGBleManager.STATE_INIT_BAND_SUCCESS);
            System.out.println("startSyncData: " + band1.startSyncData());
        }
        // Only the latest message is checked, so the match must be the last one delivered in an
        // idle pass.
        waitFor(() -> last != null && last.what == 114 && last.arg1 == 8);
        System.out.println("disconnect: " + manager.disconnect());
        manager.unregisterFromEventBus(this);
        manager.reset();
        band.close();
    }

    /**
     * Checks the condition, idles the main looper so queued messages and callbacks run on this
     * thread, then sleeps 10 ms, for at most 60 s, and returns quietly on timeout. The last idle
     * delivers work queued after the condition was met.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * getFields returns public fields only, inherited ones included, which fits the public final
     * fields of the event classes; a field that still can't be read prints as name=?.
     */
    private static String fields(Object event) {
        StringBuilder text = new StringBuilder();
        for (java.lang.reflect.Field f : event.getClass().getFields()) {
            try {
                text.append(f.getName()).append('=').append(f.get(event)).append(' ');
            } catch (IllegalAccessException e) {
                text.append(f.getName()).append("=? ");
            }
        }
        return text.toString();
    }
}
