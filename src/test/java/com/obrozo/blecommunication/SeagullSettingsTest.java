/*
 * Checks SeagullDevice's bond handling, battery read, profile, goal, alarm and vibration settings,
 * band commands and device information, going through the manager against the band object from the
 * test base. Helpers connect or bond the device, poll the shared messages list and look up posted
 * bond events. Tests compare the posted values and events with what the band recorded in its
 * written characteristics and command packets. The profile test also resets SeagullDevice's
 * non-final static primitive fields by reflection and then inits again, so the getters must find
 * the settings kept somewhere other than those fields.
 */
package com.obrozo.blecommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.obrozo.blecommunication.base.DeviceType;
import com.obrozo.blecommunication.base.SeagullEnumInfo.TGBleExceptionEvent;
import com.obrozo.blecommunication.base.SeagullEnumInfo.TGbondResult;
import com.obrozo.blecommunication.base.SeagullEnumInfo.TGsendResult;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obrozo.blecommunication.eventbus.BondEvent;
import com.obrozo.blecommunication.eventbus.ExceptionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.StandInBand;

/** Seagull's bond, battery, settings and band commands, run through the manager against the stand-in band. */
public class SeagullSettingsTest extends BandTestBase {

    private SeagullDevice device() {
        return (SeagullDevice) manager.getDevice();
    }

    /** Inits for Seagull and connects to the band already made by band(true). */
    private SeagullDevice connectToBand() {
        init(DeviceType.DEVICE_TYPE_SEAGULL);
        // Connects to bandDevice from the test base and waits only for STATE_CONNECT_SUCCESS, with
        // no bond taken.
        manager.candidateConnect(bandDevice);
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_CONNECT_SUCCESS);
        return device();
    }

    /** Connects, takes the bond and waits for the first battery read (state 13). */
    private SeagullDevice bonded() {
        connect(true);
        // The takeBond result is not checked here; the wait ends only once band initialisation is
        // reported.
        device().takeBond();
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_INIT_BAND_SUCCESS);
        return device();
    }

    /**
     * Polls for up to 30 s and returns the obj of the first message with this what, so callers
     * clear messages first when an older one could still be listed.
     */
    private Object waitForObj(int what) {
        waitUntil(() -> !all(what).isEmpty(), 30000);
        return all(what).get(0).obj;
    }

    private BondEvent bondEvent(int type) {
        // Returns the first bond event of this type, or null if none has been posted yet; callers
        // that must wait poll it with waitUntil.
        for (BondEvent e : events(BondEvent.class)) {
            if (e.type == type) {
                return e;
            }
        }
        return null;
    }

    /** As after an app restart: the device's static profile fields hold their first values again. */
    private static void forgetStaticProfile() throws IllegalAccessException {
        // Only static, non-final, primitive fields are reset: booleans to false, the rest to a
        // boxed Integer 0, which Field.set widens for long, float and double fields.
        for (Field f : SeagullDevice.class.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && f.getType().isPrimitive()) {
                f.setAccessible(true);
                f.set(null, f.getType() == boolean.class ? (Object) false : (Object) 0);
            }
        }
    }

    private static int be16(byte[] b, int at) {
        // Big-endian unsigned 16-bit read: bytes 0x02 and 0xD5 give 2*256 + 213 = 725.
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    private static long be32(byte[] b, int at) {
        // Joins two 16-bit halves in a long, so a 32-bit value above 2^31 stays positive.
        return ((long) be16(b, at) << 16) | be16(b, at + 2);
    }

    @Test
    public void takeBondStoresTheTokenTheBandAccepted() {
        connect(true);
        SeagullDevice device = device();
        // No token exists before a bond.
        assertNull(device.getBondToken());

        assertEquals(TGReturnCode.SUCCESS, device.takeBond());
        // POTENTIAL_BOND messages carry the bond result at arg1 3 and the token at arg1 4; the
        // bond event of type 4 carries the same token as text.
        assertEquals(TGbondResult.TGbondResultTokenAccepted, waitFor(SeagullDevice.POTENTIAL_BOND, 3).obj);
        String token = device.getBondToken();
        assertNotNull(token);
        assertEquals(token, find(SeagullDevice.POTENTIAL_BOND, 4).obj);
        assertEquals(token, bondEvent(4).text);
        // The result event can trail the message, so it is polled.
        waitUntil(() -> bondEvent(3) != null, 30000);
        assertEquals(TGbondResult.TGbondResultTokenAccepted, bondEvent(3).result);
        assertTrue(band.isBonded());
        // Only the first five states are pinned, because later states such as the battery read may
        // follow.
        assertEquals(Arrays.asList(1, 2, 4, 5, 12), states().subList(0, 5));
    }

    @Test
    public void tryBondShowsTheCodeSerialAndNameBeforeAndAfterTheBond() {
        connect(true);
        SeagullDevice device = device();
        assertEquals(TGReturnCode.SUCCESS, device.tryBond());
        waitFor(SeagullDevice.POTENTIAL_BOND, 2);
        // tryBond posts the identify digits, serial and name as arg1 0, 1 and 2, with bond events
        // of the same types, but it does not bond: the states stop at 5.
        assertEquals(band.identifyDigits(), find(SeagullDevice.POTENTIAL_BOND, 0).obj);
        assertEquals(band.info.get(StandInBand.SERIAL), find(SeagullDevice.POTENTIAL_BOND, 1).obj);
        assertEquals(band.name, find(SeagullDevice.POTENTIAL_BOND, 2).obj);
        assertEquals(band.identifyDigits(), bondEvent(0).text);
        assertEquals(band.info.get(StandInBand.SERIAL), bondEvent(1).text);
        assertEquals(band.name, bondEvent(2).text);
        assertFalse(band.isBonded());
        assertEquals(Arrays.asList(1, 2, 4, 5), states());

        device.takeBond();
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_BOND_BONDED);
        messages.clear();
        // After the bond, tryBond still answers with the digits and serial.
        assertEquals(TGReturnCode.SUCCESS, device.tryBond());
        assertEquals(band.identifyDigits(), waitFor(SeagullDevice.POTENTIAL_BOND, 0).obj);
        assertEquals(band.info.get(StandInBand.SERIAL), find(SeagullDevice.POTENTIAL_BOND, 1).obj);
    }

    @Test
    public void adoptBondBondsWithTheGivenToken() {
        connect(true);
        // adoptBond uses the given token as it is: the stored token and the arg1 4 message both
        // equal it.
        assertEquals(TGReturnCode.SUCCESS, device().adoptBond("token-of-this-app", "key"));
        assertEquals(TGbondResult.TGbondResultTokenAccepted, waitFor(SeagullDevice.POTENTIAL_BOND, 3).obj);
        assertEquals("token-of-this-app", find(SeagullDevice.POTENTIAL_BOND, 4).obj);
        assertEquals("token-of-this-app", device().getBondToken());
        assertTrue(states().contains(TGBleManager.STATE_BOND_BONDED));
    }

    @Test
    public void releaseBondForgetsTheToken() {
        bonded();
        messages.clear();
        device().releaseBond();
        assertEquals(TGbondResult.TGbondResultTokenReleased, waitFor(SeagullDevice.POTENTIAL_BOND, 3).obj);
        // The last bond event, not the first, holds the release, since the bonding events come
        // before it.
        assertEquals(TGbondResult.TGbondResultTokenReleased, events(BondEvent.class).get(events(BondEvent.class).size() - 1).result);
        assertNull(device().getBondToken());
    }

    @Test
    public void bondIsRefusedWithoutAConnectionABadTokenOrTheTokenOfABandBondedElsewhere() {
        // The band holds another token before init, so the device starts unconnected and later
        // meets a bond it does not own.
        band(true).bondElsewhere("another phone");
        init(DeviceType.DEVICE_TYPE_SEAGULL);
        SeagullDevice device = device();
        // Without a connection, all three bond calls return ERROR_DEVICE_NOT_CONNECTED.
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_CONNECTED, device.tryBond());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_CONNECTED, device.takeBond());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_CONNECTED, device.adoptBond("token", "key"));

        device = connectToBand();
        // A null token returns PARAMETER_ERROR at once and still posts
        // TGbondResultErrorBadTokenFormat as arg1 3.
        assertEquals(TGReturnCode.PARAMETER_ERROR, device.adoptBond(null, "key"));
        assertEquals(TGbondResult.TGbondResultErrorBadTokenFormat, waitFor(SeagullDevice.POTENTIAL_BOND, 3).obj);
        assertEquals(TGbondResult.TGbondResultErrorBadTokenFormat, bondEvent(3).result);

        messages.clear();
        // Against a band bonded elsewhere, takeBond yields TGbondResultErrorBondedNoMatch; no
        // token is posted or stored, and the connection stays at STATE_CONNECT_SUCCESS.
        device.takeBond();
        assertEquals(TGbondResult.TGbondResultErrorBondedNoMatch, waitFor(SeagullDevice.POTENTIAL_BOND, 3).obj);
        assertNull(find(SeagullDevice.POTENTIAL_BOND, 4));
        assertNull(device.getBondToken());
        assertEquals(TGBleManager.STATE_CONNECT_SUCCESS, manager.getConnectionState());

        messages.clear();
        // Adopting the token the band already holds is accepted.
        assertEquals(TGReturnCode.SUCCESS, device.adoptBond("another phone", "key"));
        assertEquals(TGbondResult.TGbondResultTokenAccepted, waitFor(SeagullDevice.POTENTIAL_BOND, 3).obj);
    }

    @Test
    public void batteryLevelIsReadAfterTheBond() {
        connect(true);
        band.battery = 57;
        SeagullDevice device = device();
        // Before the bond, getBatteryLevel returns the int value of ERROR_DEVICE_NOT_BOND, so
        // callers must tell error codes apart from levels.
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND.getValue(), device.getBatteryLevel());

        device.takeBond();
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_INIT_BAND_SUCCESS);
        // The first battery message carries the level in arg1.
        assertEquals(57, all(SeagullDevice.MSG_BATTERY_LEVEL).get(0).arg1);
        List<Integer> states = states();
        // State 12 must come before state 13 in the reported sequence.
        assertTrue(states.indexOf(12) < states.indexOf(13));
        assertEquals(57, device.getBatteryLevel());
    }

    @Test
    public void profileGoalsAndAlarmAreKeptAndWrittenToTheBand() throws Exception {
        connect(true);
        SeagullDevice device = device();
        // Every setting is made while only connected; takeBond then writes them to the band's
        // profile and goals characteristics.
        device.setBirthYear(1990);
        device.setBirthMonth(1);
        device.setBirthDay(15);
        device.setFemale(true);
        device.setHeight(181);
        device.setWeight(725);
        device.setWalkingStepLength(70);
        device.setRunningStepLength(95);
        device.setDisplayImperialUnits(false);
        device.setDisplayTime24Hour(true);
        device.setBandOnRight(true);
        device.setGoalDurationHour(1);
        device.setGoalDurationMinute(30);
        device.setGoalDurationSecond(15);
        device.setGoalSteps(12345);
        device.setAlarmHour(6);
        device.setAlarmMinute(45);
        device.setAlarmRepeat(0x1F);
        long before = System.currentTimeMillis() / 1000;
        device.takeBond();

        assertEquals(TGsendResult.TGSendSuccess, waitForObj(SeagullDevice.MSG_USER_PROFILE));
        assertEquals(TGsendResult.TGSendSuccess, waitForObj(SeagullDevice.MSG_USER_GOAL));
        byte[] profile = band.lastWrite(StandInBand.PROFILE_TIME);
        // The expected age is the whole years from the birth date to today and is compared with
        // profile byte 0.
        int age = Period.between(LocalDate.of(1990, 1, 15), LocalDate.now()).getYears();
        assertEquals(age, profile[0]);
        // Height 181 fits one unsigned byte, so it is read with & 0xFF, while weight 725 needs the
        // 16-bit big-endian field at offsets 2 and 3.
        assertEquals(181, profile[1] & 0xFF);
        assertEquals(725, be16(profile, 2));
        assertEquals(70, profile[4]);
        assertEquals(95, profile[5]);
        assertEquals(1, profile[6]);
        // The band clock at offsets 10 to 13 is in Unix seconds and must fall between the second
        // before takeBond and now.
        long clock = be32(profile, 10);
        assertTrue(clock >= before && clock <= System.currentTimeMillis() / 1000);
        assertEquals(1990, be16(profile, 14));
        assertEquals(1, profile[16]);
        assertEquals(15, profile[17]);
        assertEquals(2, profile[19] & 0x07);
        // Steps 12345 go as big-endian binary 0x30 0x39, while times go as two decimal digits per
        // byte: minute 45 as 0x45, duration 1:30:15 as 0x01 0x30 0x15, and the repeat mask 0x1F as
        // it is.
        assertTrue(Arrays.equals(new byte[]{0x06, 0x45, 0x30, 0x39, 0x01, 0x30, 0x15, 0x1F},
                band.lastWrite(StandInBand.GOALS)));

        // After the static fields are wiped and init runs again, every getter must still return
        // the values set above.
        forgetStaticProfile();
        init(DeviceType.DEVICE_TYPE_SEAGULL);
        device = device();
        assertEquals(Arrays.asList(1990, 1, 15, age), Arrays.asList(device.getBirthYear(), device.getBirthMonth(),
                device.getBirthDay(), device.getAge()));
        assertTrue(device.getFemale());
        assertEquals(Arrays.asList(181, 725, 70, 95), Arrays.asList(device.getHeight(), device.getWeight(),
                device.getWalkingStepLength(), device.getRunningStepLength()));
        assertFalse(device.getDisplayImperialUnits());
        assertTrue(device.getDisplayTime24Hour());
        assertTrue(device.getBandOnRight());
        assertEquals(Arrays.asList(1, 30, 15, 12345), Arrays.asList(device.getGoalDurationHour(),
                device.getGoalDurationMinutes(), device.getGoalDurationSecond(), device.getGoalSteps()));
        assertEquals(Arrays.asList(6, 45, 0x1F), Arrays.asList(device.getAlarmHour(), device.getAlarmMinute(),
                device.getAlarmRepeat()));
    }

    @Test
    public void outOfRangeStepGoalAndBirthDateAreReported() {
        init(DeviceType.DEVICE_TYPE_SEAGULL);
        SeagullDevice device = device();
        // 4000 is accepted; 65536, one past the 16-bit range, is rejected with an exception
        // message and event, and the goal stays 4000.
        device.setGoalSteps(4000);
        device.setGoalSteps(65536);
        assertEquals(TGBleExceptionEvent.TGBleStepGoalRejected_OutOfRange, waitForObj(SeagullDevice.MSG_EXCEPTION_TYPE));
        assertEquals(TGBleExceptionEvent.TGBleStepGoalRejected_OutOfRange, events(ExceptionEvent.class).get(0).event);
        assertEquals(4000, device.getGoalSteps());

        messages.clear();
        // A birth year two years ahead is rejected for age out of range, reported as the second
        // exception event, and the age reads 0.
        device.setBirthYear(LocalDate.now().getYear() + 2);
        assertEquals(TGBleExceptionEvent.TGBleUserBirthDateRejected_AgeOutOfRange, waitForObj(SeagullDevice.MSG_EXCEPTION_TYPE));
        assertEquals(TGBleExceptionEvent.TGBleUserBirthDateRejected_AgeOutOfRange, events(ExceptionEvent.class).get(1).event);
        assertEquals(0, device.getAge());
    }

    @Test
    public void trySyncTimeAndTrySyncProfileReachTheBand() {
        connect(true);
        SeagullDevice device = device();
        // Both syncs need a bond, and the refused profile sync sends no 0x14 packet.
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.trySyncTime());
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.trySyncProfile(2041, 3, 9, 255));
        assertNull(band.lastCommand(0x14));

        device.takeBond();
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_INIT_BAND_SUCCESS);
        messages.clear();
        long before = System.currentTimeMillis() / 1000;
        assertEquals(TGReturnCode.SUCCESS, device.trySyncTime());
        assertEquals(TGsendResult.TGSendSuccess, waitForObj(SeagullDevice.MSG_USER_PROFILE));
        long clock = be32(band.lastWrite(StandInBand.PROFILE_TIME), 10);
        assertTrue(clock >= before && clock <= System.currentTimeMillis() / 1000);

        // trySyncProfile sends its four values as big-endian 16-bit fields from packet byte 3 on,
        // read back here in pairs.
        assertEquals(TGReturnCode.SUCCESS, device.trySyncProfile(2041, 3, 9, 255));
        byte[] packet = band.lastCommand(0x14);
        assertEquals(Arrays.asList(2041, 3, 9, 255), Arrays.asList(be16(packet, 3), be16(packet, 5), be16(packet, 7), be16(packet, 9)));
    }

    @Test
    public void vibrationLsqsSettingsAreKeptAndWrittenToTheBand() {
        init(DeviceType.DEVICE_TYPE_SEAGULL);
        SeagullDevice device = device();
        // Set before connecting; these values are sent only when setVibrationLSQS runs after the
        // bond.
        device.setVibrationLSQSFirstHour(7);
        device.setVibrationLSQSFirstMinute(30);
        device.setVibrationLSQSSecondHour(21);
        device.setVibrationLSQSSecondMinute(5);
        device.setVibrationLSQSFirstThreshold(1200);
        device.setVibrationLSQSSecondThreshold(4000);

        device = bonded();
        messages.clear();
        assertEquals(TGReturnCode.SUCCESS, device.setVibrationLSQS());
        assertEquals(TGsendResult.TGSendSuccess, waitForObj(SeagullDevice.MSG_SET_VIB_LSQS));
        // Hours and minutes go as two decimal digits per byte (21 as 0x21, 5 as 0x05), and
        // thresholds as big-endian binary: 1200 = 0x04B0, 4000 = 0x0FA0.
        assertTrue(Arrays.equals(new byte[]{0x07, 0x30, 0x21, 0x05, 0x04, (byte) 0xB0, 0x0F, (byte) 0xA0},
                band.lastWrite(StandInBand.VIBRATION)));
    }

    @Test
    public void vibrationLsqsNeedsABondAndSendsDefaultsForValuesOutOfRange() {
        connect(true);
        SeagullDevice device = device();
        assertEquals(TGReturnCode.ERROR_DEVICE_NOT_BOND, device.setVibrationLSQS());
        // Hour 24, minute 60 and thresholds 0 and 5001 are out of range. The band then gets 0xFE
        // in all four time bytes, including the two not set here, and default thresholds of 3000
        // (0x0BB8) and 2000 (0x07D0).
        device.setVibrationLSQSFirstHour(24);
        device.setVibrationLSQSSecondMinute(60);
        device.setVibrationLSQSFirstThreshold(0);
        device.setVibrationLSQSSecondThreshold(5001);
        device.takeBond();
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_INIT_BAND_SUCCESS);
        device.setVibrationLSQS();
        waitForObj(SeagullDevice.MSG_SET_VIB_LSQS);
        assertTrue(Arrays.equals(new byte[]{(byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, 0x0B, (byte) 0xB8, 0x07, (byte) 0xD0},
                band.lastWrite(StandInBand.VIBRATION)));
    }

    @Test
    public void bandCommandsReachTheBand() {
        connect(true);
        SeagullDevice device = device();
        // Before a bond, deviceIdentify returns null and sends no 0x09 packet.
        assertNull(device.deviceIdentify());
        assertNull(band.lastCommand(0x09));
        device.takeBond();
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_INIT_BAND_SUCCESS);

        String digits = device.deviceIdentify();
        // The identify code is four digits from 0 to 8 and must equal the band's.
        assertTrue(digits, digits.matches("[0-8]{4}"));
        assertEquals(digits, band.identifyDigits());
        device.enableVBM();
        assertNotNull(band.lastCommand(0x0C));
        device.disableVBM();
        assertNotNull(band.lastCommand(0x0D));
        // resetBand sends 0x0B and leaves the band unbonded.
        device.resetBand();
        assertNotNull(band.lastCommand(0x0B));
        assertFalse(band.isBonded());
        messages.clear();
        // setCarrierProfile puts its argument at packet byte 3, after which the connection closes;
        // the states after clearing must be 3, 0 and 14.
        device.setCarrierProfile(3);
        assertEquals(3, band.lastCommand(0x0E)[3]);
        waitFor(TGBleManager.MSG_BLE_CONNECT_REPORT, TGBleManager.STATE_CLOSED);
        assertEquals(Arrays.asList(3, 0, 14), states());
        // The band must report no problems; if it does, the list is printed as the failure
        // message.
        assertTrue(band.problems().toString(), band.problems().isEmpty());
    }

    @Test
    public void deviceInformationIsWhatTheBandOffersAndAdvertises() {
        band(true);
        band.info.put(StandInBand.MODEL, "SG-7B");
        band.info.put(StandInBand.SERIAL, "SN-0042");
        band.info.put(StandInBand.MANUFACTURER, "Gull Works");
        band.info.put(StandInBand.HW_REVISION, "4.1.0");
        band.info.put(StandInBand.FW_REVISION, "5.2.1");
        band.info.put(StandInBand.SW_REVISION, "6.0.3");
        // getMfgId renders these bytes as lowercase two-digit hex: 0x0A 0xBC 0x01 0x2F gives
        // 0abc012f.
        band.manufacturingId = new byte[]{0x0A, (byte) 0xBC, 0x01, 0x2F};
        SeagullDevice device = connectToBand();
        assertEquals("SG-7B", device.getHwModel());
        assertEquals("SN-0042", device.getHwSerialNumber());
        assertEquals("Gull Works", device.getHwManufacturer());
        assertEquals("4.1.0", device.getHwVersion());
        assertEquals("5.2.1", device.getFwVersion());
        assertEquals("6.0.3", device.getSwVersion());
        assertEquals("0abc012f", device.getMfgId());
        assertEquals(band.name, device.getAdvName());
        assertEquals("Seagull", SeagullDevice.getProductID());
        assertEquals(band.address, device.getConnectionID());
    }

    @Test
    public void aJobStartedWhileAnotherRunsIsBusy() {
        SeagullDevice device = bonded();
        assertTrue(device.isTaskExecutorFree());
        // The job takes the executor at once, so a second call returns BUSY until the vibration
        // message arrives.
        assertEquals(TGReturnCode.SUCCESS, device.setVibrationLSQS());
        assertFalse(device.isTaskExecutorFree());
        assertEquals(TGReturnCode.BUSY, device.setVibrationLSQS());
        waitForObj(SeagullDevice.MSG_SET_VIB_LSQS);
        assertTrue(device.isTaskExecutorFree());

        // isTaskExecutorFree ignores BUSY_STATUS_BATTERY but not BUSY_STATUS_SYNC, and under SYNC
        // setVibrationLSQS returns BUSY too.
        manager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
        assertTrue(device.isTaskExecutorFree());
        manager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SYNC);
        assertFalse(device.isTaskExecutorFree());
        assertEquals(TGReturnCode.BUSY, device.setVibrationLSQS());
        // Sets the status back so the manager ends the test free.
        manager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
    }
}
