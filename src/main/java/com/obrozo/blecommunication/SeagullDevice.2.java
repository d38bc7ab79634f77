package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.eventbus.ExceptionEvent;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Device driven over a GATT connection. The constructor loads or seeds the persisted settings,
 * applies them, and starts a worker thread that acts only while the device is bonded.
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
	SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;
	
	/**
	 * The first seven UUIDs use the Bluetooth base UUID with a 16-bit assigned value. The rest
	 * share one vendor base and differ only in the first group.
	 */
	private UUID modelNumberUuid = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");// Model Number String
	private UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB"); // Serial Number String
	private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB"); // Firmware Revision String
	private UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB"); 
	private UUID softwareRevisionUuid = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");// Software Revision String
	private UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
	private UUID batteryLevelUuid   = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
	private UUID seagullCommandUuid = UUID.fromString("039AFFA0-2C94-11E3-9E06-0002A5D5C51B");		
	private UUID notifyCharUuid  = UUID.fromString("039AFFA1-2C94-11E3-9E06-0002A5D5C51B");		
	private UUID configUuid = UUID.fromString("039AFFD1-2C94-11E3-9E06-0002A5D5C51B");		
	private UUID characteristicUuidB = UUID.fromString("039AFFD3-2C94-11E3-9E06-0002A5D5C51B");
	private UUID characteristicUuidC = UUID.fromString("039AFFD4-2C94-11E3-9E06-0002A5D5C51B");
	private UUID notifyUuidD = UUID.fromString("039AFFF4-2C94-11E3-9E06-0002A5D5C51B");
 	private UUID fatBurnUuid = UUID.fromString("039AFFF5-2C94-11E3-9E06-0002A5D5C51B");		
 	private UUID notifyUuidF = UUID.fromString("039AFFF6-2C94-11E3-9E06-0002A5D5C51B");
	private UUID characteristicUuidG = UUID.fromString("039AFFF7-2C94-11E3-9E06-0002A5D5C51B");
	private UUID firmwareUuid = UUID.fromString("039AFFF8-2C94-11E3-9E06-0002A5D5C51B");
	private UUID auxUuid = UUID.fromString("039AFFF9-2C94-11E3-9E06-0002A5D5C51B");
	private UUID flashUuid = UUID.fromString("039AFFFA-2C94-11E3-9E06-0002A5D5C51B");
	/**
	 * Same string as fatBurnUuid, so both fields name one characteristic.
	 */
	private UUID fatBurnAliasUuid = UUID.fromString("039AFFF5-2C94-11E3-9E06-0002A5D5C51B");
	private UUID vibrationUuid = UUID.fromString("039AFFA3-2C94-11E3-9E06-0002A5D5C51B");
	
	private BluetoothGattCharacteristic characteristicL;
	private BluetoothGattCharacteristic characteristicM;
	private BluetoothGattCharacteristic characteristicN;
	private BluetoothGattCharacteristic characteristicO;
	private BluetoothGattCharacteristic characteristicP;
	private BluetoothGattCharacteristic characteristicQ;
	private BluetoothGattCharacteristic characteristicR;
	private BluetoothGattCharacteristic profileCharacteristic;
	private BluetoothGattCharacteristic characteristicZ;

	private static	String advName;	
	private static 	String defaultDeviceName;
	private static  String hwVersion;	
	private static	String fwVersion;	
	private static  String swVersion;	
	private static  String bondCode;		
	private static	String bondName;	
	private static 	String batteryText;
	private static  int batteryLevel;
	/**
	 * Static, like the alarm and goal-duration fields, so every SeagullDevice and its worker
	 * thread share one counter. The constructor does not reset it.
	 */
	private static int     tickCounter;
	private byte buffer[] = new byte[20];		
	private byte diagLookupBytes[] = new byte[]{0x01, 0x10, 0x11, 0x12, 0x13, 0x20, 0x21, 0x30, 0x31, 0x40, 0x41, 0x42, 0x50, 0x51, 0x52, 0x53, 0x54, 0x60, 0x61, 0x70, 0x71, (byte) 0x80, (byte) 0x90, (byte) 0xa0, (byte) 0xa1, (byte) 0xa2, (byte) 0xa3, (byte) 0xa4};	
	private static boolean alarmChanged;
	private boolean goalPending;
	private static int goalDurationHour;
	private static int durationMinute;
	private static int goalDurationSecond;
	private int distanceCount2;
	int connectionState;
	private boolean isBondCode1Set = false;
	private boolean bondInitPending;
	private boolean ecgDataExpected = true;
	private byte commandBytes[] = new byte[]{(byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08, (byte) 0x09, (byte) 0xff, (byte) 0x0a};	
	private int bondMode = 2;
	private byte responseBuffer[] = new byte[20];
	private boolean connectedFlag;
	/**
	 * 43236 is only the initial capacity. The list starts empty but allocates that many slots up
	 * front.
	 */
	ArrayList pendingCommands = new ArrayList(43236); 		
	private int commandRetry = 0;
	/**
	 * The loop never exits. InterruptedException is printed and ignored, so interrupting this
	 * thread does not stop it.
	 */
	private Thread workerThread = new Thread() {
	@Override 
	public void run() {
		for (;;) {
			// Skips the 2 s sleep once tickCounter reaches 60, so the periodic command goes out on
			// this pass without waiting. The counter advances only on passes where the device is
			// bonded and the manager is free, so 60 ticks take at least 120 s of such passes.
			if (tickCounter != 60) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Passes that are not bonded skip everything, including the tick increment, so
			// counting resumes from where it stood once bonding returns.
			if (!isBond()) {
				continue;
			}

			// Everything below runs only while the manager reports BUSY_STATUS_FREE. A pass that
			// finds it busy does nothing and does not advance tickCounter.
			if (bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_FREE) {

				if (tickCounter == 60) {
					// commandBytes[4] is 0x06. Resetting the counter to 0 lets the battery check
					// below fire on this same pass, since 0 % 10 == 0, and the increment then
					// leaves the counter at 1.
					sendSimpleCommand(commandBytes[4]);
					tickCounter = 0;
				}

				if (!alarmChanged) {
				} else {

					// Holds PROFILE for the whole profile-and-goal sequence and puts FREE back at
					// the end, so this loop starts nothing else until both writes are queued.
					bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_PROFILE);

					// goalPending is set only when the alarm is off and a goal duration field is
					// outside hour 0..23, minute 0..59 or second 0..59. For example, an hour of 24
					// or a second of -1 triggers it.
					if (!settings.alarmEnabled &&
							(goalDurationHour < 0 || goalDurationHour > 23 ||
							durationMinute < 0 || durationMinute > 59 ||
							goalDurationSecond < 0 || goalDurationSecond > 59)) {
						goalPending = true;
					}

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (debugEnabled) {
						Log.i(TAG, "Requare for user profile update.");
					}

					ProfileUpdateTask profileTask = new ProfileUpdateTask(profileCharacteristic, 0);
					bleManager.submitTask(profileTask);

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (debugEnabled) {
						Log.i(TAG, "Requare for user goal setup.");
					}

					GoalWriteTask goalTask = new GoalWriteTask(characteristicZ);
					bleManager.submitTask(goalTask);

					if (goalPending) {
						// Blocks this thread in 50 ms steps until goalPending is cleared. The busy
						// status stays at PROFILE for the whole wait.
						while (goalPending) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						// When bit 0 of settings.flags is set, the stale-alarm report is not sent.
						// Otherwise it goes both to handler as message 6 and to the event bus.
						if ((settings.flags & 0x01) == 0x01) {

						} else {

							if (handler != null) {
								handler.obtainMessage(6,
										SeagullEnumInfo.TGBleExceptionEvent.TGBleNonRepeatingAlarmMayBeStaleCheckAlarmConfiguration).sendToTarget();
							}

							eventBus.post(new ExceptionEvent(SeagullEnumInfo.TGBleExceptionEvent.TGBleNonRepeatingAlarmMayBeStaleCheckAlarmConfiguration));
						}

						settings.setNotificationsEnabled(false);

						goalTask = new GoalWriteTask(characteristicZ);
						bleManager.submitTask(goalTask);
					}

					bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
				}

				// With the 2 s sleep, every tenth counted pass queues a battery read, roughly
				// every 20 s. The status is left at BATTERY, so later passes stay idle until
				// something sets it back to FREE.
				if (tickCounter % 10 == 0) {
					
					bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
					
					BatteryReadTask batteryTask = new BatteryReadTask();
					bleManager.submitTask(batteryTask);
					
				} 
				
				tickCounter = tickCounter + 1;
			}
		}	
	}
};	

	private boolean downloadReady = true;
	SeagullEnumInfo.TGecgResult ecgResult;
	private int ecgTimeout = 6;
	private int ecgLeftRight = 1;
	
	/**
	 * Calls setVibrationLevel and returns a fixed string, not a result of that call.
	 */
	private final class AlarmWriteTask implements Callable {

		private AlarmWriteTask() {
		}
		
		@Override
		public final Object call() {	
			
			SeagullDevice.this.setVibrationLevel();  
			
			return "SetVibLSQS";
		}
		
	}

	SeagullDevice(TGBleManager deviceManager, Handler mHandler) {
		
		// parsed but not stored
		UUID.fromString("039AFFD2-2C94-11E3-9E06-0002A5D5C51B");

		bleManager = deviceManager;  				        
		connectedFlag = true;	
		// These fields are static, so building any SeagullDevice resets them for every instance.
		advName     = "";	
		defaultDeviceName = "Seagull";
		hwVersion   = "";
        fwVersion   = "";	
        swVersion   = "";	
        bondCode 	= "";	
		bondName 	= "";
		batteryText	 = "";	
		batteryLevel = 0;
		
		// Without a context, settings stays null and no stored profile is loaded or applied.
		if (SeagullDevice.this.bleManager.getContext() != null) {
			SeagullDevice.this.settings  = new DeviceSettings(bleManager.getContext());
			SeagullDevice.this.settings.deviceName = null;  
			SeagullDevice.this.settings.firmwareVersion = null;
			SeagullDevice.this.settings.pairingDone = false;
			SeagullDevice.this.settings.deviceAddress = null;
			SeagullDevice.this.settings.lastConnectTime = 0;
			SeagullDevice.this.settings.lastDisconnectTime = 0;
			SeagullDevice.this.settings.goalSteps = 0;
			SeagullDevice.this.settings.goalSleep = 0;
			SeagullDevice.this.settings.alarmHour = 0;
			SeagullDevice.this.settings.alarmMinute = 0;
			SeagullDevice.this.settings.vibrationLevel = 0;
			SeagullDevice.this.settings.alarmCount = 0;
			SeagullDevice.this.settings.sleepStartTime = 0;
			SeagullDevice.this.settings.totalSteps = 0;
			SeagullDevice.this.settings.sleepEndTime = 0;
			SeagullDevice.this.settings.dataReady = false;
			SeagullDevice.this.settings.screenBrightness = 168;
			SeagullDevice.this.settings.unitSystem = 600;
			SeagullDevice.this.settings.autoSync = true;
			SeagullDevice.this.settings.timeZoneOffset = 0;				
			SeagullDevice.this.settings.userWeight = 0; 
			SeagullDevice.this.settings.userHeight = 1987;	
			SeagullDevice.this.settings.userAge = 1;						    		    
			SeagullDevice.this.settings.userGender = 1;					    
			SeagullDevice.this.settings.metricUnits = false;					    
			SeagullDevice.this.settings.clockMode24h = true;				 			    
			SeagullDevice.this.settings.stepLength = 0;				 
			SeagullDevice.this.settings.sleepSensitivity = -2;			       
			SeagullDevice.this.settings.batteryLevel = -2;			       
			SeagullDevice.this.settings.firmwareBuild = -2;				    
			SeagullDevice.this.settings.hardwareBuild = -2;				    
			SeagullDevice.this.settings.syncCount = -2;	
			SeagullDevice.this.settings.flags = 0;				
			SeagullDevice.this.settings.notificationsEnabled = false;
			SeagullDevice.this.settings.lastSyncTime = 0;
			SeagullDevice.this.settings.alarmEnabled = false;
			SeagullDevice.this.settings.heartRateZone = 0xfe;				
			SeagullDevice.this.settings.calorieGoal = 0xfe;
			SeagullDevice.this.settings.distanceGoal = 0xfe;
			SeagullDevice.this.settings.activeMinutesGoal = 0xfe; 
			SeagullDevice.this.settings.reminderInterval = 3000;					
			SeagullDevice.this.settings.displayMode = 2000;		
			
			// Each key below follows one pattern: a stored value replaces the default set above,
			// and an absent key gets that default written to the editor, so the first run seeds
			// the preferences. Nothing is persisted until the single commit() after the last key.
			if (SeagullDevice.this.settings.prefs.contains("NS000-040")) {
				SeagullDevice.this.settings.deviceName = SeagullDevice.this.settings.prefs.getString("NS000-040", "");
			} else {
				// deviceName is null at this point, and SharedPreferences treats putting a null
				// string as a removal. This key therefore stays absent until a real name is
				// stored. The same holds for the firmware version and device address keys.
				SeagullDevice.this.settings.editor.putString("NS000-040", SeagullDevice.this.settings.deviceName);
			} 

			if (SeagullDevice.this.settings.prefs.contains("NS000-041")) {
				String firmwareVersion = SeagullDevice.this.settings.prefs.getString("NS000-041", "");
				if(firmwareVersion != ""){
					SeagullDevice.this.settings.firmwareVersion = firmwareVersion;
				}

			} else {
				SeagullDevice.this.settings.editor.putString("NS000-041", SeagullDevice.this.settings.firmwareVersion);

			} 	
			if (SeagullDevice.this.settings.prefs.contains("NS000-047")) {
				SeagullDevice.this.settings.pairingDone = SeagullDevice.this.settings.prefs.getBoolean("NS000-047", false);
	
			} else {
			      SeagullDevice.this.settings.editor.putBoolean("NS000-047", SeagullDevice.this.settings.pairingDone);
		
			}     
			if (SeagullDevice.this.settings.prefs.contains("NS000-042")) {
				SeagullDevice.this.settings.deviceAddress = SeagullDevice.this.settings.prefs.getString("NS000-042", "");
		
			} else {
				SeagullDevice.this.settings.editor.putString("NS000-042", SeagullDevice.this.settings.deviceAddress);
			
			} 
			if (SeagullDevice.this.settings.prefs.contains("NS000-043")) {
				SeagullDevice.this.settings.lastConnectTime = SeagullDevice.this.settings.prefs.getLong("NS000-043", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putLong("NS000-043", SeagullDevice.this.settings.lastConnectTime);
			
			} 
			if (SeagullDevice.this.settings.prefs.contains("NS000-044")) {
				SeagullDevice.this.settings.lastDisconnectTime = SeagullDevice.this.settings.prefs.getLong("NS000-044", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putLong("NS000-044", SeagullDevice.this.settings.lastDisconnectTime);
			
			}	
			if (SeagullDevice.this.settings.prefs.contains("NS000-050")) {
				SeagullDevice.this.settings.goalSteps = SeagullDevice.this.settings.prefs.getInt("NS000-050", 0);
		
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-050", SeagullDevice.this.settings.goalSteps);
			} 	
			if (SeagullDevice.this.settings.prefs.contains("NS000-051")) {
				SeagullDevice.this.settings.goalSleep = SeagullDevice.this.settings.prefs.getInt("NS000-051", 0);

			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-051", SeagullDevice.this.settings.goalSleep);
		
			} 	
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-052")) {
				SeagullDevice.this.settings.alarmHour = SeagullDevice.this.settings.prefs.getInt("NS000-052", 0);

			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-052", SeagullDevice.this.settings.alarmHour);
		
			} 	
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-053")) {
				SeagullDevice.this.settings.alarmMinute = SeagullDevice.this.settings.prefs.getInt("NS000-053", 0);

			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-053", SeagullDevice.this.settings.alarmMinute);
		
			}
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-054")) {
				SeagullDevice.this.settings.vibrationLevel = SeagullDevice.this.settings.prefs.getInt("NS000-054", 0);

			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-054", SeagullDevice.this.settings.vibrationLevel);
		
			}     
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-055")) {
				SeagullDevice.this.settings.alarmCount = SeagullDevice.this.settings.prefs.getInt("NS000-055", 0);

			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-055", SeagullDevice.this.settings.alarmCount);
		
			}
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-045")) {
				SeagullDevice.this.settings.sleepStartTime = SeagullDevice.this.settings.prefs.getLong("NS000-045", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putLong("NS000-045", SeagullDevice.this.settings.sleepStartTime);
			
			} 	
			if (SeagullDevice.this.settings.prefs.contains("NS000-048")) {
				SeagullDevice.this.settings.totalSteps = SeagullDevice.this.settings.prefs.getLong("NS000-048", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putLong("NS000-048", SeagullDevice.this.settings.totalSteps);
			
			}       	
			if (SeagullDevice.this.settings.prefs.contains("NS000-049")) {
				SeagullDevice.this.settings.sleepEndTime = SeagullDevice.this.settings.prefs.getLong("NS000-049", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putLong("NS000-049", SeagullDevice.this.settings.sleepEndTime);			
			} 	
			if (SeagullDevice.this.settings.prefs.contains("NS000-021")) {
				SeagullDevice.this.settings.dataReady = SeagullDevice.this.settings.prefs.getBoolean("NS000-021", false);
	
			} else {
				SeagullDevice.this.settings.editor.putBoolean("NS000-021", SeagullDevice.this.settings.dataReady);
			
			} 	
			if (SeagullDevice.this.settings.prefs.contains("NS000-023")) {  
				SeagullDevice.this.settings.screenBrightness = SeagullDevice.this.settings.prefs.getInt("NS000-023", 0);
			
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-023", SeagullDevice.this.settings.screenBrightness);
			
			} 

			if (SeagullDevice.this.settings.prefs.contains("NS000-022")) {
				SeagullDevice.this.settings.unitSystem = SeagullDevice.this.settings.prefs.getInt("NS000-022", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-022", SeagullDevice.this.settings.unitSystem);
			
			} 

			if (SeagullDevice.this.settings.prefs.contains("NS000-024")) {
				SeagullDevice.this.settings.autoSync = SeagullDevice.this.settings.prefs.getBoolean("NS000-024", false);
	
			} else {
				SeagullDevice.this.settings.editor.putBoolean("NS000-024", SeagullDevice.this.settings.autoSync);
	
			} 

			if (SeagullDevice.this.settings.prefs.contains("NS000-025")) {
				SeagullDevice.this.settings.timeZoneOffset = SeagullDevice.this.settings.prefs.getInt("NS000-025", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-025", SeagullDevice.this.settings.timeZoneOffset);
			
			} 	
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-026")) {
				SeagullDevice.this.settings.userWeight = SeagullDevice.this.settings.prefs.getInt("NS000-026", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-026", SeagullDevice.this.settings.userWeight);
			
			} 		
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-027")) {
				SeagullDevice.this.settings.userHeight = SeagullDevice.this.settings.prefs.getInt("NS000-027", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-027", SeagullDevice.this.settings.userHeight);
			
			} 	
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-028")) {
				SeagullDevice.this.settings.userAge = SeagullDevice.this.settings.prefs.getInt("NS000-028", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-028", SeagullDevice.this.settings.userAge);
			
			} 
			
			if (SeagullDevice.this.settings.prefs.contains("NS000-029")) {
				SeagullDevice.this.settings.userGender = SeagullDevice.this.settings.prefs.getInt("NS000-029", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-029", SeagullDevice.this.settings.userGender);
			
			} 

			if (SeagullDevice.this.settings.prefs.contains("NS000-030")) {
				SeagullDevice.this.settings.metricUnits = SeagullDevice.this.settings.prefs.getBoolean("NS000-030", false);
	
			} else {
				SeagullDevice.this.settings.editor.putBoolean("NS000-030", SeagullDevice.this.settings.metricUnits);
	
			} 

			if (SeagullDevice.this.settings.prefs.contains("NS000-032")) {
				SeagullDevice.this.settings.clockMode24h = SeagullDevice.this.settings.prefs.getBoolean("NS000-032", false);
	
			} else {
				SeagullDevice.this.settings.editor.putBoolean("NS000-032", SeagullDevice.this.settings.clockMode24h);
	
			} 			 
			if (SeagullDevice.this.settings.prefs.contains("NS000-033")) {
				SeagullDevice.this.settings.stepLength = SeagullDevice.this.settings.prefs.getInt("NS000-033", 0);
	
			} else {
				SeagullDevice.this.settings.editor.putInt("NS000-033", SeagullDevice.this.settings.stepLength);
			
			}			 
			 		
			 if (SeagullDevice.this.settings.prefs.contains("NS000-034")) {
				 SeagullDevice.this.settings.sleepSensitivity = SeagullDevice.this.settings.prefs.getInt("NS000-034", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-034", SeagullDevice.this.settings.sleepSensitivity);

			 } 			 

			 if (SeagullDevice.this.settings.prefs.contains("NS000-037")) {
				 SeagullDevice.this.settings.batteryLevel = SeagullDevice.this.settings.prefs.getInt("NS000-037", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-037", SeagullDevice.this.settings.batteryLevel);

			 } 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-038")) {
				 SeagullDevice.this.settings.firmwareBuild = SeagullDevice.this.settings.prefs.getInt("NS000-038", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-038", SeagullDevice.this.settings.firmwareBuild);

			 }
			 if (SeagullDevice.this.settings.prefs.contains("NS000-035")) {
				 SeagullDevice.this.settings.hardwareBuild = SeagullDevice.this.settings.prefs.getInt("NS000-035", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-036", SeagullDevice.this.settings.hardwareBuild);

			 }
			 if (SeagullDevice.this.settings.prefs.contains("NS000-036")) {
				 SeagullDevice.this.settings.syncCount = SeagullDevice.this.settings.prefs.getInt("NS000-036", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-035", SeagullDevice.this.settings.syncCount);

			 }
			 if (SeagullDevice.this.settings.prefs.contains("NS000-039")) {
				 SeagullDevice.this.settings.flags = SeagullDevice.this.settings.prefs.getInt("NS000-039", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-039", SeagullDevice.this.settings.flags);

			 }

			 if (SeagullDevice.this.settings.prefs.contains("NS000-03A")) {
				 SeagullDevice.this.settings.alarmEnabled = SeagullDevice.this.settings.prefs.getBoolean("NS000-03A", false);

			 } else {
				 SeagullDevice.this.settings.editor.putBoolean("NS000-03A", SeagullDevice.this.settings.alarmEnabled);

			 }

			 if (SeagullDevice.this.settings.prefs.contains("NS000-03B")) {
			      SeagullDevice.this.settings.notificationsEnabled = SeagullDevice.this.settings.prefs.getBoolean("NS000-03B", false);

			        } else {
			      SeagullDevice.this.settings.editor.putBoolean("NS000-03B", SeagullDevice.this.settings.notificationsEnabled);

			  } 
			 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-03C")) {
				 SeagullDevice.this.settings.lastSyncTime = SeagullDevice.this.settings.prefs.getLong("NS000-03C", 0);

			 } else {
				 SeagullDevice.this.settings.editor.putLong("NS000-03C", SeagullDevice.this.settings.lastSyncTime);

			 } 
			 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-056")) {
				 SeagullDevice.this.settings.heartRateZone = SeagullDevice.this.settings.prefs.getInt("NS000-056", 0xfe);

			 } else {
				 // For an absent key the literal is stored rather than the field. 0xfe here, and
				 // 3000 and 0x07d0 (2000) below, equal the values assigned to these fields above.
				 SeagullDevice.this.settings.editor.putInt("NS000-056", 0xfe);

			 } 
			 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-057")) {
				 SeagullDevice.this.settings.calorieGoal = SeagullDevice.this.settings.prefs.getInt("NS000-057", 0xfe);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-057", 0xfe);

			 } 
			 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-058")) {
				 SeagullDevice.this.settings.distanceGoal = SeagullDevice.this.settings.prefs.getInt("NS000-058", 0xfe);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-058", 0xfe);

			 }
			 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-059")) {
				 SeagullDevice.this.settings.activeMinutesGoal = SeagullDevice.this.settings.prefs.getInt("NS000-059", 0xfe);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-059", 0xfe);

			 }
			 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-060")) {
				 SeagullDevice.this.settings.reminderInterval = SeagullDevice.this.settings.prefs.getInt("NS000-060", 3000);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-060", 3000);

			 }
			 
			 if (SeagullDevice.this.settings.prefs.contains("NS000-061")) {
				 SeagullDevice.this.settings.displayMode = SeagullDevice.this.settings.prefs.getInt("NS000-061", 0x07d0);

			 } else {
				 SeagullDevice.this.settings.editor.putInt("NS000-061", 0x07d0);

			 }			 
			  
			 // commit() writes synchronously on the calling thread, and its boolean result is
			 // ignored.
			 SeagullDevice.this.settings.editor.commit();
			 
			 // These two flags are captured before the setters run and written back afterwards, so
			 // they end with their stored values whatever the setters change.
			 boolean savedNotifications = SeagullDevice.this.settings.notificationsEnabled;
    		 boolean savedAlarm = SeagullDevice.this.settings.alarmEnabled;

    		 // apply the saved user profile
    		 
    		 try {
				// One try covers every setter. The first one that throws skips the rest, and the
				// two flags are still restored below.
				SeagullDevice.this.setFemale(SeagullDevice.this.settings.dataReady); 
				SeagullDevice.this.setHeight(SeagullDevice.this.settings.screenBrightness); 
				Log.d(TAG,"savedCfg.height: " + SeagullDevice.this.settings.screenBrightness);
				SeagullDevice.this.setWeight(SeagullDevice.this.settings.unitSystem); 
				SeagullDevice.this.setWalkingStepLength(SeagullDevice.this.settings.timeZoneOffset); 
				SeagullDevice.this.setRunningStepLength(SeagullDevice.this.settings.userWeight); 
				SeagullDevice.this.setBirthYear(SeagullDevice.this.settings.userHeight); 
				SeagullDevice.this.setBirthMonth(SeagullDevice.this.settings.userAge); 
				SeagullDevice.this.setBirthDay(SeagullDevice.this.settings.userGender); 
				SeagullDevice.this.setDisplayTime24Hour(SeagullDevice.this.settings.metricUnits); 
				SeagullDevice.this.setDisplayImperialUnits(SeagullDevice.this.settings.clockMode24h); 
				SeagullDevice.this.setGoalSteps(SeagullDevice.this.settings.stepLength);
				SeagullDevice.this.setGoalDurationHour(SeagullDevice.this.settings.sleepSensitivity);
				SeagullDevice.this.setGoalDurationMinute(SeagullDevice.this.settings.batteryLevel);
				SeagullDevice.this.setGoalDurationSecond(SeagullDevice.this.settings.firmwareBuild);
				SeagullDevice.this.setAlarmHour(SeagullDevice.this.settings.hardwareBuild); 
				SeagullDevice.this.setAlarmMinute(SeagullDevice.this.settings.syncCount);
				SeagullDevice.this.setAlarmRepeat(SeagullDevice.this.settings.flags); 
			} catch (Exception e) {
				e.printStackTrace();
			}
    		 
    		 SeagullDevice.this.settings.setNotificationsEnabled(savedNotifications);
    		 SeagullDevice.this.settings.setAlarmEnabled(savedAlarm);

		} 
		else{
			Log.e(TAG, "SeagullDevice context is null");
		}
		// setting flags			

		SeagullDevice.this.distanceCount2 = 0x100;
		SeagullDevice.this.exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleUnexpectedEvent;
		SeagullDevice.this.bondInitPending = false;
		
		// start the worker thread that polls the Seagull
		
		if (!SeagullDevice.this.workerThread.isAlive()) {
			// The worker loop reads handler and eventBus, but they are assigned only after this
			// start, so the loop can see handler as null; that is why it checks handler before
			// posting. Each instance holds its own unstarted thread here, and start() on a thread
			// that was already started throws IllegalThreadStateException.
			SeagullDevice.this.workerThread.start();				
		}	
 
		SeagullDevice.this.timer = new Timer();
		
		SeagullDevice.this.handler = mHandler;	
		
		// Assigned last, after the worker thread is already running.
		SeagullDevice.this.eventBus = deviceManager.getEventBus();

	}
	
	@Override
	public boolean isConnected() {
		
		// States 5, 12 and 13 count as connected. isBond accepts only 12 and 13, so every bonded
		// state is also connected, while state 5 is connected but not bonded and keeps the worker
		// loop idle.
		if (SeagullDevice.this.bleManager != null && (SeagullDevice.this.bleManager.getConnectionState() == 5 ||
				SeagullDevice.this.bleManager.getConnectionState() == 12 ||
				SeagullDevice.this.bleManager.getConnectionState() == 13)) {
			return true;
		} else {
		    return false;
		}

	}
	
	/**
	 * True only for states 12 and 13. The worker loop does nothing while this is false.
	 */
	public boolean isBond() {
		
		if (SeagullDevice.this.bleManager != null && (
				SeagullDevice.this.bleManager.getConnectionState() == 12 ||
				SeagullDevice.this.bleManager.getConnectionState() == 13)) {
			return true;
		} else {
		    return false;
		}

	}

	/**
	 * Kept apart from the Android handler set by setHandler. The worker loop does not use it.
	 */
	public void setTGBleHandler(TGBleHandler handler) {
		SeagullDevice.this.bleHandler = handler;
	}

	@Override
	final void setHandler(Handler handler) {
		
		SeagullDevice.this.handler = handler;
			
	}
	
}
