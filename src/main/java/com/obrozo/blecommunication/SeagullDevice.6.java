package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

public class SeagullDevice extends Device {
	/**
	 * These fields are static, so every SeagullDevice instance shares the same identity, profile
	 * and alarm values.
	 */
	private static String hwManufacturer;
	private static String hwVersion;
	private static String advName;
	private static String productId;
	private static String hwModel;
	private static String hwSerialNumber;
	private static String mfgId;
	private static String swVersion;
	private static String fwVersion;

	private static int batteryLevel;
	
	
	static final String TAG = SeagullDevice.class.getSimpleName();
	boolean debugEnabled = false;

	
	private static boolean female;
	private static int age;
	private static int birthYear;
	private static int weight;
	private static boolean bandOnRight;
	private static int runningStepLength;
	private static int alarmHour;
	private static boolean displayImperialUnits;
	private static int goalSteps;
	private static int alarmMask;
	private static int walkingStepLength;
	private static int height;
	private static int birthDay;
	private static int birthMonth;
	private static int goalDurationHour;
	private static int alarmMinute;
	private static int durationMinute;
	private static int goalDurationSecond;
	private static boolean alarmChanged;
	private static boolean displayTime24Hour;
	
	private boolean sportRunning;

	TGBleManager bleManager = null;
	private BluetoothGatt gatt = null;
	private BluetoothDevice bluetoothDevice = null;
	private DeviceSettings settings;
	
	
	private UUID fatBurnUuid;
	private UUID notifyUuidF;
	private UUID characteristicUuidG;
	private BluetoothGattCharacteristic characteristicL;
	private BluetoothGattCharacteristic characteristicM;
	private BluetoothGattCharacteristic characteristicR;
	private BluetoothGattCharacteristic profileCharacteristic;


	int connectionState;
	private boolean ecgRunning;
	private boolean syncFilterEnabled;
	ArrayList pendingCommands;
	private int sessionNumber;
	private int countLow;
	private int countHigh;
	private boolean fwFilterEnabled;
	SeagullEnumInfo.TGecgResult ecgResult;
	private int ecgTimeout;
	
	private static boolean connecting = false;

	SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;



	
	/**
	 * Runs sendVibrationLSQS on the manager's executor. Its only result is the fixed label string.
	 */
	private final class AlarmWriteTask implements Callable {
		private final SeagullDevice device;

		private AlarmWriteTask() {
			this.device = SeagullDevice.this;
		}

		@Override
		public final Object call() {
			this.device.sendVibrationLSQS();
			final String data = "SetVibLSQS";
			return data;
		}
	}

	/* Alarm settings */
	public void setAlarmHour(int hour) {
		// Out-of-range hours are only logged. The value is still stored, persisted and marked
		// unsynced.
		if (hour >= 0 && hour <= 23) {
			if (this.debugEnabled) {
				Log.i(TAG, "setAlarmHour: " + hour);
			}
		} else {
			Log.e(TAG, "setAlarmHour: Alarm disabled" + hour);
		}

		alarmHour = hour;
		this.settings.alarmHour = alarmHour;
		this.settings.editor.putInt("NS000-035", alarmHour);
		this.settings.editor.commit();
		// Marks settings as needing a sync with the band, and alarmChanged records that the alarm
		// itself changed.
		this.settings.setSynced(false);
		alarmChanged = true;
	}

	public void setAlarmMinute(int minute) {
		// Out-of-range minutes are only logged. The value is still stored and persisted.
		if (minute >= 0 && minute <= 59) {
			if (this.debugEnabled) {
				Log.i(TAG, "setAlarmMinute: " + minute);
			}
		} else {
			Log.e(TAG, "setAlarmMinute: Alarm disabled" + minute);
		}

		alarmMinute = minute;
		this.settings.alarmMinute = alarmMinute;
		this.settings.editor.putInt("NS000-036", alarmMinute);
		this.settings.editor.commit();
		this.settings.setSynced(false);
		alarmChanged = true;
	}

	public void setAlarmRepeat(int repeat) {
		// Only the log line applies & 0xff. The stored mask is the argument as given.
		if (repeat >= 0 && repeat <= 255) {
			if (this.debugEnabled) {
				Log.i(TAG, "setAlarmRepeat: " + repeat);
			}
		} else {
			Log.e(TAG, "setAlarmRepeat: Out of range(0,255) information discarded, was: " + repeat
					+ ", now: " + (repeat & 0xff));
		}

		alarmMask = repeat;
		this.settings.alarmRepeat = alarmMask;
		this.settings.editor.putInt("NS000-039", alarmMask);
		this.settings.editor.commit();
		this.settings.setSynced(false);
		alarmChanged = true;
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
		return settings.bondToken;
	}

	/* Device identification */
	public String getConnectionID() {
		String address;
		// Returns null when no BluetoothDevice is attached.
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
			// When not bonded, this returns an error code's int value instead of a level, so
			// callers must tell the two apart.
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

			// The busy status is set before submitting, so a second call is rejected before this
			// task starts running.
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
			// No file path or name is given to the task.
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
		// Only SPORTS is cleared here, so stopping does not overwrite the status of another
		// operation. The stop command is sent even when not bonded.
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
			// Cancels the manager's connect future with interruption before marking the executor
			// free.
			this.bleManager.getConnectFuture().cancel(true);
			this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
		} else if (this.debugEnabled) {
			Log.d(TAG, "stopRealTimeECG: real time ecg is not started yet");
		}
	}

	public void setECGTimeout(int timeout) {
		// Values outside 3-30 are ignored and the previous timeout is kept.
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
			// This only warns. The flag itself changes at once.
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
				+ ((SimpleDateFormat) ByteCodec.formatHolder.get()).format(new Date()) + " session# "
				+ this.sessionNumber + "\n# ";
		// Builds one "# "-prefixed header line per field. The header ends without a trailing
		// newline.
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
		// Offset in whole seconds, including any daylight saving in effect now. For example, +5:30
		// gives 19800 s, so code 5 and minutes 30.
		int now = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
		int code = now / 3600;
		int minutes = now % 3600 / 60;
		// Hours are clamped to -16..16 so the shifted value still fits the byte after masking with
		// 0xfc.
		if (code < -16) {
			code = -16;
		} else if (code > 16) {
			code = 16;
		}

		int quarters;
		// Minutes round to the nearest quarter hour: 8-22 gives 1, 23-37 gives 2, 38-52 gives 3,
		// and anything else gives 0.
		if (minutes > 7 && minutes <= 22) {
			quarters = 1;
		} else if (minutes > 22 && minutes <= 37) {
			quarters = 2;
		} else if (minutes > 37 && minutes <= 52) {
			quarters = 3;
		} else {
			quarters = 0;
		}

		// For +5:30 this is (5 << 2) | 2 = 0x16. For -5:00, -20 & 0xfc gives 0xEC, so the sign
		// survives in the top bit.
		return (byte) (code << 2 & 0xfc | quarters);
	}

	// Decodes a timezone code into a "+HHMM" / "-HHMM" string.
	private static String formatTimezoneOffset(int timezone) {
		byte hour = (byte) ((timezone & 0x7C) >> 2);
		int minute = (timezone & 0x03) * 15;

		String offset;
		if ((timezone & ~0x7f) == -128) {
			// 0xffffffe0 | hour sign-extends the 5-bit hour field. For example, 0xEC read as byte
			// -20 gives hour field 27, so 27 | 0xffffffe0 = -5, minute 0, and "%03d" yields "-05",
			// giving "-0500".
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
			SeagullTimerContext task = new SeagullTimerContext();
			this.bleManager.submitTask(task);
			tgReturnCode = TGReturnCode.SUCCESS;
		}

		return tgReturnCode;
	}

	public String deviceIdentify() {
		// Stays null when the device is not bonded.
		String identity = null;
		if (this.isBond()) {
			Random generator = new Random();
			// nextInt(9) yields 0-8, so the digit 9 never appears. The returned string matches the
			// digits sent with command 9.
			int firstDigit = generator.nextInt(9);
			int secondDigit = generator.nextInt(9);
			int thirdDigit = generator.nextInt(9);
			int fourthDigit = generator.nextInt(9);
			this.sendCommand((byte) 9, (byte) firstDigit, (byte) secondDigit, (byte) thirdDigit, (byte) fourthDigit);
			identity = String.format("%d%d%d%d", new Object[]{Integer.valueOf(firstDigit), Integer.valueOf(secondDigit), Integer.valueOf(thirdDigit), Integer.valueOf(fourthDigit)});
		}

		return identity;
	}

	private boolean rejectIfBusy(String caller) {
		boolean busy = true;
		TGBusyStatus status = this.bleManager.getBusyStatus();
		// BATTERY and PROFILE work does not block new commands. Keep this list in step with
		// isTaskExecutorFree, which is its exact inverse.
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

		// Local settings are reset with the current time in epoch seconds before the band is told
		// to return to shipping mode.
		this.settings.reset(System.currentTimeMillis() / 1000L);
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

		// The link is dropped right after the profile command is sent. Failures are printed, not
		// thrown.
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
			// Each value goes as a high byte (value / 255) and then a low byte (the cast keeps the
			// low 8 bits). For example, year 2000 sends 7 and then 208. Here age is the parameter,
			// which shadows the static field.
			this.sendPacket((byte)20, (byte)(year / 255), (byte)year, (byte)(month / 255), (byte)month, (byte)(day / 255), (byte)day, (byte)(age / 255), (byte)age);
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

			// This is not gated on or recorded in the busy status, so it can be queued alongside
			// other work.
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
			AlarmWriteTask task = new AlarmWriteTask();
			this.bleManager.submitTask(task);
			tgReturnCode = TGReturnCode.SUCCESS;
		}

		return tgReturnCode;
	}

	/* LSQS vibration settings */
	public void setVibrationLSQSFirstHour(int value) {
		// LSQS settings are persisted at once but, unlike the alarm setters, do not mark settings
		// unsynced.
		this.settings.lsqsFirstHour = value;
		this.settings.editor.putInt("NS000-056", value);
		this.settings.editor.commit();
	}

	public void setVibrationLSQSFirstMinute(int value) {
		this.settings.lsqsFirstMinute = value;
		this.settings.editor.putInt("NS000-057", value);
		this.settings.editor.commit();
	}

	public void setVibrationLSQSSecondHour(int value) {
		this.settings.lsqsSecondHour = value;
		this.settings.editor.putInt("NS000-058", value);
		this.settings.editor.commit();
	}

	public void setVibrationLSQSSecondMinute(int value) {
		this.settings.lsqsSecondMinute = value;
		this.settings.editor.putInt("NS000-059", value);
		this.settings.editor.commit();
	}

	public void setVibrationLSQSFirstThreshold(int value) {
		this.settings.lsqsFirstThreshold = value;
		this.settings.editor.putInt("NS000-060", value);
		this.settings.editor.commit();
	}

	public void setVibrationLSQSSecondThreshold(int value) {
		this.settings.lsqsSecondThreshold = value;
		this.settings.editor.putInt("NS000-061", value);
		this.settings.editor.commit();
	}

}
