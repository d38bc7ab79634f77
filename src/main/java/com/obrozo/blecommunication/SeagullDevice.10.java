package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.eventbus.ExceptionEvent;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;

public class SeagullDevice extends Device {

	final static String 									TAG 					= SeagullDevice.class.getSimpleName();
	boolean 												debugEnabled 			= false;

	TGBleManager											bleManager	 			= null;
	private BluetoothGatt 									gatt					= null;
	private BluetoothDevice 								bluetoothDevice			= null;
	private EventBus										eventBus				= null;
	private DeviceSettings settings;

	Handler													handler					= null;
	SeagullEnumInfo.TGBleExceptionEvent						exceptionEvent;

	/**
	 * This is the standard Bluetooth Battery Level characteristic.
	 */
	private UUID 											batteryLevelUuid    = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
	private UUID 											flashUuid;
	private UUID 											auxUuid;
	private UUID 											firmwareUuid;

	private BluetoothGattCharacteristic 					writeCharacteristic,
															notifyCharacteristic,
															flashHeaderCharacteristic;

	private long 											dayStartTime;
	private long											lastFatBurnTime;

	/**
	 * These alarm and goal fields are static, so all SeagullDevice instances share them.
	 */
	private static boolean 									alarmChanged;
	private boolean											goalPending;

	private static int										goalDurationHour;
	private static int										durationMinute;
	private static int										goalDurationSecond;
	private static int										goalSteps;
	private static int										alarmHour;
	private static int										alarmMinute;
	private static int										alarmMask;

	private long											fwStartTime;
	private int												fwChunkSize;
	private int												calorieCount;
	private int												distanceCount;
	private int												fwChecksum;
	private int												fwRetries;

	private long											lastEcgRecordTime;

	int														status;

	private byte[]											commandBytes;

	private boolean 										ackReceived;
	private byte[] 											responseBuffer;
	private int 											batchIndex;
	private int												batchSize;
	private int												errorCount;
	private int												packetCount;
	private int												counterA;
	private int 											counterB;
	private int												diagBytes;
	private int												ackCount;
	private int												receivedSleepSize;
	private int												blankRecordCount;
	private volatile boolean 								dataPending2;
	private boolean 										flashPending;
	private boolean 										dirty;

	ArrayList												pendingCommands;

	private boolean											alarmDirty;

	SeagullEnumInfo.TGecgResult ecgResult;
	private SeagullEnumInfo.TGsyncResult syncResult;


	/**
	 * This task builds the 8-byte goal and alarm record, writes it, and waits for an ack.
	 */
	private final class GoalWriteTask implements Callable {

		private BluetoothGattCharacteristic					characteristic	= null;
		private SeagullEnumInfo.TGsendResult				result			= SeagullEnumInfo.TGsendResult.TGSendUnexpectedEvent;


		public GoalWriteTask(BluetoothGattCharacteristic characteristic) {
			this.characteristic = characteristic;
		}



		@Override
		public final Object call() {

			if (!isBond()) {
				Log.e(TAG, "Sercurity Token is not in place!");
				result = SeagullEnumInfo.TGsendResult.TGSendFailedDisconnected;
			} else {
				if (characteristic != null) {
					// Layout: [0..1] alarm hour and minute, [2..3] step goal with the high byte
					// first, [4..6] duration hours, minutes and seconds, [7] alarm mask.
					byte[] goal = new byte[8];

					alarmChanged = false;

					if (settings.notificationsEnabled) {
						goal[0] = (byte) 0xff;
						goal[1] = (byte) 0xff;
						goal[7] = (byte) alarmMask;
					} else {
						// When the alarm hour or minute is out of range, the 0xfe pair and a zero
						// mask are sent instead of BCD values.
						if(alarmHour < 0 || alarmHour > 23 || alarmMinute < 0 || alarmMinute > 59){
							goal[0] = (byte) 0xfe;
							goal[1] = (byte) 0xfe;
							goal[7] = (byte) 0x00;
						}else {
							goal[0] = ByteCodec.toBcd(alarmHour)[0];
							goal[1] = ByteCodec.toBcd(alarmMinute)[0];
							goal[7] = (byte) alarmMask;

							Calendar calSet = Calendar.getInstance();
							calSet.set(Calendar.HOUR_OF_DAY, alarmHour);
							calSet.set(Calendar.MINUTE, alarmMinute);
							Date vibDate = calSet.getTime();
							Calendar now = Calendar.getInstance();
							Date today = now.getTime();
							// Seconds and milliseconds are left at the current time. An alarm time
							// that has already passed today, including one set for the current
							// minute, moves to tomorrow.
							if(vibDate.before(today)){
								calSet.add(Calendar.DATE, 1);
								vibDate = calSet.getTime();
							}
							// Remember the next alarm time and persist it
							long vibTime = vibDate.getTime();
							settings.lastSyncTime = vibTime;
							settings.editor.putLong("NS000-03C", vibTime);
							settings.editor.commit();
						}
						// This flag is set after every write, so later calls send the 0xff alarm
						// pair until the flag is cleared again.
						settings.setNotificationsEnabled(true);
					}

					// Only 0..65535 fits in two bytes. For example, 10000 is sent as 0x27 0x10,
					// and out-of-range values are sent as zeros.
					if (goalSteps >= 0 && goalSteps <= 65535) {
						goal[2] = (byte) (goalSteps / 256);
						goal[3] = (byte) goalSteps;
					} else {
						goal[2] = (byte) 0x00;
						goal[3] = (byte) 0x00;
					}

					if (settings.alarmEnabled) {
						goal[4] = (byte) 0xff;
						goal[5] = (byte) 0xff;
						goal[6] = (byte) 0xff;
					} else {
						// When any duration field is out of range, all three bytes are set to
						// 0xfe.
						if(goalDurationHour < 0 || goalDurationHour > 23 || durationMinute < 0 || durationMinute > 59 || goalDurationSecond < 0 || goalDurationSecond > 59){
							goal[4] = (byte) 0xfe;
							goal[5] = (byte) 0xfe;
							goal[6] = (byte) 0xfe;
						}else{
							goal[4] = ByteCodec.toBcd(goalDurationHour)[0];
							goal[5] = ByteCodec.toBcd(durationMinute)[0];
							goal[6] = ByteCodec.toBcd(goalDurationSecond)[0];
						}

						settings.setAlarmEnabled(true);
					}

					if (debugEnabled) {
						Log.i(TAG, "User goal: WakeAlarm- " + Integer.toHexString(goal[0]) + " " + Integer.toHexString(goal[1]) + ", StepGoal- "
								+ Integer.toHexString(goal[2]) + " " + Integer.toHexString(goal[3]) + ", DurationTimer- " + Integer.toHexString(goal[4]) + " "
								+ Integer.toHexString(goal[5]) + " " + Integer.toHexString(goal[6]) + ", AlarmMask- " + Integer.toHexString(goal[7]));
					}

					characteristic.setValue(goal);
					readCharacteristic(characteristic);
					ackReceived = bleManager.waitForAck(6000, 25);

					if (ackReceived) {
						// While goalPending is set, an ack only clears that flag, and the result
						// stays TGSendUnexpectedEvent.
						if (goalPending) {
							goalPending = false;
						} else {
							// #success mark
							result = SeagullEnumInfo.TGsendResult.TGSendSuccess;
						}
					} else {
						// #failure mark
						Log.e(TAG, "Goal set fail!");
						result = SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;
						// alarmChanged is cleared before each attempt and set again only when no
						// ack arrives.
						alarmChanged = true;
					}
				} else {
					// Characteristic is null
					Log.w(TAG, "setUserGoals: OOPS no characteristic");
				}
			}

			if (handler != null) {
				// Code 113 is posted on every path, including when the task is not bonded or the
				// characteristic is null.
				Message message = handler.obtainMessage(113, result);
				message.sendToTarget();
			}
			return "Goal update";
		}
	}

	private long											alarmTime;

	private final class AlarmWriteTask implements Callable {

		private AlarmWriteTask() {
		}

		@Override
		public final Object call() {
			writeAlarm();
			return "SetVibLSQS";
		}
	}


	/**
	 * This task runs a full history sync and reports progress and results through handler codes
	 * 114, 115 and 116.
	 */
	private final class SyncDataTask implements Callable {

		public SyncDataTask() {
		}

		// -------Sync Data From Band------
		private String runSync() {
			bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SYNC);

			if (!isBond()) {

				if (handler != null) {
					// When not bonded, code 6 carries the connection state instead of a sync
					// result.
					Message message = handler.obtainMessage(6, Integer.valueOf(bleManager.getConnectionState()));
					message.sendToTarget();
				}

			} else {

				//Device abort current sync, band goes to idle
				if (debugEnabled) {
					Log.d(TAG, "sync, hand shake 0x0A abort comment");
				}
				sendSimpleCommand(commandBytes[9]);
				syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultError;

				if (debugEnabled) {
					Log.d(TAG, "sync, hand init sync");
				}
				resetState();

				if (debugEnabled) {
					Log.i(TAG, "%%%% start sync process %%%%");
				}

				if (handler != null) {
					// Code 116 with arg1 1 marks the start of a sync. Every exit path sends 116
					// with 0 together with a 114 result.
					Message message = handler.obtainMessage(116, 1, 0);

					message.sendToTarget();
				}

				if (handler != null) {
					Message message = handler.obtainMessage(115, 0, 0);
					message.sendToTarget();
				}

				setNotification(notifyCharacteristic, true);

				try {
					// An interrupted sleep ends the sync only if the manager reports an abort.
					// Otherwise the sync continues.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					if (bleManager.isAborted()) {
						bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

						if (handler != null) {
							Message message = handler.obtainMessage(116, 0, 0);
							message.sendToTarget();
						}

						if (handler != null) {
							Message message = handler.obtainMessage(114, 8, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultAbort);
							message.sendToTarget();
						}

						return "sync";
					}
				}

				// The vibration level works as a rolling counter that always fits in one byte and
				// is never 0: 254 becomes 255, and 255 wraps to 1.
				int vibLevel = settings.vibrationLevel + 1;
				if (vibLevel <= 255) {
					settings.setVibrationLevel(vibLevel);
				} else {
					vibLevel = 1;
					settings.setVibrationLevel(vibLevel);
				}

				sendCommand(commandBytes[5], (byte) vibLevel, (byte) 0, (byte) 0, (byte) 0);

				int b2 = 0;
				// This polls every 100 ms until alarmDirty is set or the manager aborts. The
				// timeout is checked before the counter is incremented, so it fires after 82
				// sleeps, about 8.2 s. The bond is checked on every poll.
				while (!alarmDirty && !bleManager.isAborted()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}

					if (b2 > 80) {
						Log.w(TAG, "sync out of time");

						sendSimpleCommand(commandBytes[9]);

						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}

						bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

						if (handler != null) {
							Message message = handler.obtainMessage(116, 0, 0);
							message.sendToTarget();
						}

						if (handler != null) {
							Message message = handler.obtainMessage(114, 8, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultErrorTimeOut);
							message.sendToTarget();
						}

						return "sync";
					} else if (!isBond()) {
						Log.w(TAG, "disconnect");
						bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

						if (handler != null) {
							Message message = handler.obtainMessage(116, 0, 0);
							message.sendToTarget();
						}

						if (handler != null) {
							Message message = handler.obtainMessage(114, 8, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultDisconnect);
							message.sendToTarget();
						}

						return "sync";
					}
					b2++;
				}

				if (bleManager.isAborted()) {
					bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

					if (handler != null) {
						Message message = handler.obtainMessage(116, 0, 0);
						message.sendToTarget();
					}

					if (handler != null) {
						Message message = handler.obtainMessage(114, 8, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultAbort);
						message.sendToTarget();
					}

					return "sync";
				}

				if (debugEnabled) {
					Log.i(TAG, "%%%% Flash header received %%%%");
				}

				// The packet processor starts on its own thread before flash header notifications
				// are enabled.
				PacketProcessor process = new PacketProcessor();

				Thread streamThread = new Thread(process);
				streamThread.start();

				setNotification (flashHeaderCharacteristic, true);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					if (bleManager.isAborted()) {
						setNotification(flashHeaderCharacteristic, false);
						if (dataPending2) {
							setNotificationEnabled(false);
						}
						bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

						if (handler != null) {
							Message message = handler.obtainMessage(116, 0, 0);
							message.sendToTarget();
						}

						if (handler != null) {
							Message message = handler.obtainMessage(114, 8, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultAbort);
							message.sendToTarget();
						}

						return "sync";
					}
				}

				// When dirty is set, packet download is skipped and the sync goes straight to
				// saving values and comparing counts.
				if (!dirty) {

					sendSimpleCommand (commandBytes[2]);


					float progress = 0;
					int inProgressCount = 0;
					int stallCount = 0;
					int lastReadCount = 0;
					while (true) {
						lastReadCount = inProgressCount;
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Progress is an integer percent of batchIndex, so batchIndex must not be
						// zero here. For example, 250 received of 1000 gives 25, and any value of
						// 100 or more is reported as exactly 100.
						inProgressCount = errorCount + counterA + diagBytes + receivedSleepSize;
						if (progress != inProgressCount * 100 / batchIndex) {
							progress = inProgressCount * 100 / batchIndex;
							if ((int) progress < 100) {
								if (handler != null) {
									Message message = handler.obtainMessage(115, (int) progress, 0);
									message.sendToTarget();
								}
							} else {
								if (handler != null) {
									Message message = handler.obtainMessage(115, 100, 0);
									message.sendToTarget();
								}
							}
						}

						// A poll whose received total is unchanged counts as a stall. Sixty such
						// 50 ms polls in a row (about 3 s) end the loop, as do both pending flags
						// clearing, 100 blank records, or an abort.
						if (inProgressCount == lastReadCount) {
							stallCount++;
						} else {
							stallCount = 0;
						}
						if (!(dataPending2 || flashPending) || blankRecordCount >= 100 || stallCount >= 60 || bleManager.isAborted()) {
							break;
						}
					}


					if (bleManager.isAborted()) {
						setNotification (flashHeaderCharacteristic, false);
						setNotificationEnabled (false);

						sendSimpleCommand (commandBytes[9]);
						bleManager.setBusyStatus (TGBusyStatus.BUSY_STATUS_FREE);

						if (handler != null) {
							Message message = handler.obtainMessage(116, 0, 0);
							message.sendToTarget();
						}

						if (handler != null) {
							Message message = handler.obtainMessage(114, 8, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultAbort);
							message.sendToTarget();

						}
						return "sync";
					}

					if (dataPending2) {

						if (blankRecordCount >= 100) {
							syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultErrorBlankData;
							Log.w(TAG, "Sync Failed, too many blank records received");
						} else if (lastReadCount >= inProgressCount) {
							if (debugEnabled) {
								Log.e(TAG, "last read count:" + lastReadCount + "  this read count: " + inProgressCount);
							}
							syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultErrorTimeOut;
							Log.w(TAG, "Sync data count doesn't increase in several seconds");
						}
					}

				} else {
					syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultError;
					Log.w(TAG, "Sync Start Failed, no flash header received");
				}

				// A nonzero fwStartTime gates storing all six values together. Zero is treated as
				// not received.
				if (fwStartTime != 0) {
					settings.setLastDisconnectTime(fwStartTime);
					settings.setGoalSteps(fwChunkSize);
					settings.setGoalSleep(calorieCount);
					settings.setAlarmHour(distanceCount);
					settings.setAlarmMinute(fwChecksum);
					settings.setAlarmCount(fwRetries);
				}
				if (lastEcgRecordTime != 0) {
					settings.setLastConnectTime(lastEcgRecordTime);
				}
				if (dayStartTime != 0) {
					settings.setSleepStartTime(dayStartTime);
				}
				if (lastFatBurnTime != 0) {
					settings.setSleepEndTime(lastFatBurnTime);
				}
				if (alarmTime != 0) {
					settings.setTotalSteps(alarmTime);
				}


				// Notifications are switched off and the abort command is sent before the counts
				// are compared.
				setNotificationEnabled(false);

				sendSimpleCommand (commandBytes[9]);

				// Each expected count is paired with its received count: batchSize with
				// errorCount, packetCount with counterA, counterB with diagBytes, and ackCount
				// with receivedSleepSize. Any shortfall marks the sync as lost data.
				if (batchSize > errorCount || packetCount > counterA || counterB > diagBytes || ackCount > receivedSleepSize) {
					syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultErrorDataLost;
				} else {
					syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultNormal;
				}

				// Counters and the final result are reported only when both pending flags are
				// clear. Otherwise control falls through to the end, which frees the manager
				// without sending 114 or 116.
				if (!dataPending2 && !flashPending) {

					if (syncResult == SeagullEnumInfo.TGsyncResult.TGsyncResultNormal) {
						if (handler != null) {
							Message message = handler.obtainMessage(115, 100, 0);
							message.sendToTarget();
						}
					}

					if (handler != null) {
						Message message = handler.obtainMessage(116, 0, 0);
						message.sendToTarget();

					}

					if (handler != null) {
						// arg1 values 0 to 7 carry the eight counters in arg2, and arg1 8 carries
						// the final result object.
						Message message = handler.obtainMessage(114, 0, batchSize);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(114, 1, errorCount);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(114, 2, packetCount);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(114, 3, counterA);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(114, 4, counterB);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(114, 5, diagBytes);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(114, 6, ackCount);
						message.sendToTarget();

					}
					if (handler != null) {
						Message message = handler.obtainMessage(114, 7, receivedSleepSize);
						message.sendToTarget();

					}
					// These checks compare batchIndex with the sum of the expected counts and then
					// with the sum of the received counts. They only log.
					if (batchIndex == batchSize + packetCount + counterB + ackCount) {

						if (batchIndex == errorCount + counterA + diagBytes + receivedSleepSize) {
							if (debugEnabled) {
								Log.i(TAG, " --- SYNC: sync counts matched: ERASE can be allowed");
							}
						} else {
							Log.w(TAG, " --- OOPS SYNC: bytes received didn't match sent count, ERASE will DESTROY data");
						}

					}

					// Any expected count outside 0..1,000,000 is reported as corrupted history,
					// both through handler code 6 and on the event bus.
					if (batchSize < 0 || batchSize > 1000000 || packetCount < 0 || packetCount > 1000000 || counterB < 0 || counterB > 1000000 || ackCount < 0
							|| ackCount > 1000000) {
						Log.w(TAG, " --- OOPS --- band memory has been corrupted, FORCE ERASE to clean up");
						exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleHistoryCorruptErased;
						if (handler != null) {
							Message message = handler.obtainMessage(6, exceptionEvent);
							message.sendToTarget();
						}
						eventBus.post(new ExceptionEvent(exceptionEvent));
					}
					setNotification(notifyCharacteristic, false);
					setNotification(flashHeaderCharacteristic, false);
					bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

					if (handler != null) {

						Message message = handler.obtainMessage(114, 8, 0, syncResult);
						message.sendToTarget();

					}
					return "sync";
				}
			}
			// This is reached when not bonded, or when data or flash reception is still pending.
			bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
			return "sync";
		}

		@Override
		public final Object call() {
			return runSync();
		}
	}

}
