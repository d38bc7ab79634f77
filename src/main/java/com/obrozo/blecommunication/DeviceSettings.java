/*
 * Keeps device and user settings in public fields and persists some of them to the app's default
 * SharedPreferences. Each setter assigns its field, puts the value under a fixed key through one
 * shared editor, and commits at once, so every call is a separate synchronous write. The
 * constructor does not read stored values back, so fields hold Java defaults until assigned. reset
 * zeroes the session, goal, alarm and sleep values through those setters and may also turn
 * notifications off.
 */
package com.obrozo.blecommunication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class DeviceSettings 
{
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	public String deviceName;
	public String firmwareVersion;
	public String deviceAddress;
	public boolean pairingDone;
	public long lastConnectTime;
	public long lastDisconnectTime;
	public int goalSteps;
	public int goalSleep;
	public int alarmHour;
	public int alarmMinute;
	public int vibrationLevel;
	public int alarmCount;
	public long sleepStartTime;
	public long sleepEndTime;
	public boolean autoSync;
	public int userWeight;
	public int userHeight;
	public int userAge;
	public int userGender;
	public boolean metricUnits;
	public int stepLength;
	public int sleepSensitivity;
	public boolean alarmEnabled;
	public boolean notificationsEnabled;
	public int screenBrightness;
	public boolean clockMode24h;

	public DeviceSettings(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// One editor is reused for the object's lifetime; every setter commits right after its
		// put, so no edits stay pending between calls.
		this.editor = this.prefs.edit();
	}

	/**
	 * Runs eleven setters, each committing on its own, before the notification check; device name,
	 * address, firmware version and userWeight are not touched.
	 */
	public final void reset(long l) {
		setLastConnectTime(0L);
		setLastDisconnectTime(0L);
		setGoalSteps(0);
		setGoalSleep(0);
		setAlarmHour(0);
		setAlarmMinute(0);
		setVibrationLevel(0);
		setAlarmCount(0);
		setSleepStartTime(0L);
		setTotalSteps(0L);
		setSleepEndTime(0L);
		// Notifications are switched off when bit 0 of flags is set or l is newer than
		// lastSyncTime; with flags 0 and lastSyncTime 100, l = 150 disables them while l = 100
		// leaves them as they are. Neither flags nor lastSyncTime is persisted here.
		if ((this.flags & 1) == 1 || l > this.lastSyncTime) {
			setNotificationsEnabled(false);
		}
	}

	public final void setDeviceName(String s) {
		this.deviceName = s;
		// The key string is what ties this value to storage; changing it leaves values already
		// saved under the old key behind.
		this.editor.putString("NS000-040", this.deviceName);
		this.editor.commit();
	}

	public final void setFirmwareVersion(String s) {
		this.firmwareVersion = s;
		this.editor.putString("NS000-041", this.firmwareVersion);
		this.editor.commit();
	}

	public final void setDeviceAddress(String s) {
		this.deviceAddress = s;
		this.editor.putString("NS000-042", this.deviceAddress);
		this.editor.commit();
	}

	public final void setLastConnectTime(long l) {
		this.lastConnectTime = l;
		this.editor.putLong("NS000-043", this.lastConnectTime);
		this.editor.commit();
	}

	public final void setLastDisconnectTime(long l) {
		this.lastDisconnectTime = l;
		this.editor.putLong("NS000-044", this.lastDisconnectTime);
		this.editor.commit();
	}

	public final void setGoalSteps(int i) {
		this.goalSteps = i;
		this.editor.putInt("NS000-050", this.goalSteps);
		this.editor.commit();
	}

	public final void setGoalSleep(int i) {
		this.goalSleep = i;
		this.editor.putInt("NS000-051", this.goalSleep);
		this.editor.commit();
	}

	public final void setAlarmHour(int i) {
		this.alarmHour = i;
		this.editor.putInt("NS000-052", this.alarmHour);
		this.editor.commit();
	}

	public final void setAlarmMinute(int i) {
		this.alarmMinute = i;
		this.editor.putInt("NS000-053", this.alarmMinute);
		this.editor.commit();
	}

	public final void setVibrationLevel(int i) {
		this.vibrationLevel = i;
		this.editor.putInt("NS000-054", this.vibrationLevel);
		this.editor.commit();
	}

	public final void setAlarmCount(int i) {
		this.alarmCount = i;
		this.editor.putInt("NS000-055", this.alarmCount);
		this.editor.commit();
	}

	public final void setSleepStartTime(long l) {
		this.sleepStartTime = l;
		this.editor.putLong("NS000-045",this.sleepStartTime);
		this.editor.commit();
	}

	public final void setTotalSteps(long l) {
		this.totalSteps = l;
		this.editor.putLong("NS000-048", this.totalSteps);
		this.editor.commit();
	}

	public final void setSleepEndTime(long l) {
		this.sleepEndTime = l;
		this.editor.putLong("NS000-049", this.sleepEndTime);
		this.editor.commit();
	}

	public final void setAutoSync(boolean z) {
		this.autoSync = z;
		this.editor.putBoolean("NS000-024", this.autoSync);
		this.editor.commit();
	}

	public final void setUserWeight(int i) {
		this.userWeight = i;
		this.editor.putInt("NS000-026", this.userWeight);
		this.editor.commit();
	}

	public final void setAlarmEnabled(boolean z) {
		this.alarmEnabled = z;
		this.editor.putBoolean("NS000-03A", this.alarmEnabled);
		this.editor.commit();
	}

	public final void setNotificationsEnabled(boolean z) {
		this.notificationsEnabled = z;
		this.editor.putBoolean("NS000-03B", this.notificationsEnabled);
		this.editor.commit();
	}
	/**
	 * Of the fields declared from here on, only totalSteps has a setter in this class; reset reads
	 * flags and lastSyncTime, so whoever assigns them decides whether reset disables
	 * notifications.
	 */
	public long totalSteps;
	public int flags;
	public int hardwareBuild;
	public int firmwareBuild;
	public int batteryLevel;
	public long lastSyncTime;
	public int unitSystem;
	public int timeZoneOffset;
	public int alarmSound;
	public int fitnessLevel;
	public int reminderInterval;
	public int heartRateZone;
	public int activeMinutesGoal;
	public int calorieGoal;
	public int distanceGoal;
	public boolean dataReady;
	public int syncCount;
	public int displayMode;
}
