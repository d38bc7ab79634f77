package com.obrozo.blecommunication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Parses the 20-byte history records of the band. Results go to bleHandler when set, otherwise to
 * handler, and each value is keyed by arg1 under one message code per record type.
 */
public class SeagullDevice extends Device {
    final static String TAG = SeagullDevice.class.getSimpleName();
    boolean debugEnabled = false;
    private BluetoothGatt gatt = null;
    private DeviceSettings settings;

    Handler handler = null;
    private TGBleHandler bleHandler = null;

    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;

    //device information service 0x180A
    private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    // battery level characteristic
    private UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    private BluetoothGattCharacteristic currentCharacteristic;

    // sleep data
    private int sleepBaseTime;
    private int sleepInitialPhase;
    private boolean firstPhaseChange;
    /**
     * Milliseconds, unlike lastPedometryTime, which is in seconds.
     */
    private long lastSleepPhaseTime;
    /**
     * Milliseconds.
     */
    private long lastFatBurnTime;

    // diagnostic records
    private byte[] diagRecord;
    private byte[] diagLookupBytes;

    // pedometry state: time and counters of the last accepted record
    private long lastPedometryTime;
    private int lastSteps;
    private int lastTotalCalories;
    private int lastDistance;
    private int lastEnergy;
    private int lastActiveCalories;

    // ECG state
    private boolean ecgHeaderPending;
    private boolean ecgDebug;
    private long ecgRecordTime;
    private long lastEcgRecordTime;
    /**
     * In bytes; each ECG sample takes 2 bytes.
     */
    private long ecgExpectedLength;
    private int ecgHeartRate;
    private int ecgReceivedLength;
    private int ecgSampleRate;
    private boolean ecgActive;
    private byte[] packetBuffer;

    private int receivedPedometrySize;
    private int receivedEcgSize;
    private int receivedDiagSize;
    private int receivedSleepSize;
    /**
     * Counts consecutive all-zero records. Other padding resets it; terminal and data records
     * leave it unchanged.
     */
    private int blankRecordCount;

    ArrayList pendingCommands;

    private boolean dataCorrupt;
    SeagullEnumInfo.TGecgResult ecgResult;

    /**
     * Byte 1 equal to 238 marks a data record. It holds big-endian seconds in bytes 2..5, 16-bit
     * counters in bytes 6..17, the mode in byte 18 and the sleep phase in byte 19. Any other
     * record is classified as blank, terminal or padding and not counted.
     */
    static void parsePedometryRecord(SeagullDevice device, byte[] record) {
        if ((record[1] & 0xff) == 238) {
            String line = "";
            long time = ((record[2] & 0xff) << 8 << 8 << 8) + ((record[3] & 0xff) << 8 << 8) + ((record[4] & 0xff) << 8)
                    + (record[5] & 0xff);
            String timeText = ((SimpleDateFormat) RecordTimeFormat.formatter.get()).format(new Date(time * 1000L));
            String header = device.buildLogHeader();
            new StringBuilder(String.valueOf(header))
                    .append("\n#\n#      GMT Time              Steps   TCalo    Dist   ACalo    sBPM    ener    mode  sPhase\n");
            new StringBuilder(String.valueOf(line)).append(timeText).append(": ");
            int steps = ((record[6] & 0xff) << 8) + (record[7] & 0xff);
            int totalCalories = ((record[8] & 0xff) << 8) + (record[9] & 0xff);
            int distance = ((record[10] & 0xff) << 8) + (record[11] & 0xff);
            int activeCalories = ((record[12] & 0xff) << 8) + (record[13] & 0xff);
            int sportsBpm = ((record[14] & 0xff) << 8) + (record[15] & 0xff);
            int energy = ((record[16] & 0xff) << 8) + (record[17] & 0xff);
            int mode = record[18] & 0xff;
            int sleepPhase = record[19] & 0xff;
            if (mode >= 0 && mode <= 255 || (mode & 0xff) == 254 && (sleepPhase & 0xff) == 254) {
                int walkSeconds = 0;
                int runSeconds = 0;
                if ((mode & 0xff) != 254 || (sleepPhase & 0xff) != 254) {
                    // each nibble of the mode byte holds a duration in 4-second units
                    walkSeconds = (record[18] & 0xf) << 2;
                    // The mode byte is sign-extended before the shift, and the mask keeps just the
                    // high nibble. For 0xA3, run = 10 * 4 = 40 s and walk = 3 * 4 = 12 s.
                    runSeconds = (record[18] >>> 4 & 0xf) << 2;
                }
                // A record is dropped as old when its time is not after the last accepted one. The
                // exception is a reset record (mode and sleep phase both 254) whose time equals
                // the last; it is let through so it can rebase the counters.
                if (device.lastPedometryTime != 0L && device.lastPedometryTime >= time
                        && (device.lastPedometryTime != time || (mode & 0xff) != 254 || (sleepPhase & 0xff) != 254)) {
                    if (device.debugEnabled) {
                        Log.i(TAG, "------ old data: Don't send");
                    }
                    if (device.debugEnabled) {
                        Log.i(TAG, new StringBuilder("PED recording: ").append(time).append(", last recording: ")
                                .append(device.lastPedometryTime).toString());
                    }
                } else {
                    // counters are 16 bit and may wrap around, unless this is a reset record
                    int canWrap = 1;
                    // A reset record, or a record whose steps, calories and distance are all zero,
                    // means the counters restarted. A lower value is then the new count itself
                    // rather than a wrap.
                    if ((mode & 0xff) == 254 && (sleepPhase & 0xff) == 254) {
                        canWrap = 0;
                    } else if (steps == 0 && totalCalories == 0 && distance == 0) {
                        canWrap = 0;
                    }
                    int stepsDelta;
                    if (steps > device.lastSteps) {
                        stepsDelta = steps - device.lastSteps;
                    } else if (steps == device.lastSteps) {
                        stepsDelta = 0;
                    } else if (canWrap != 0) {
                        // A 16-bit counter that went down is taken as a wrap. With last 65530 and
                        // now 10, the delta is 10 + (65535 - 65530) = 15.
                        stepsDelta = steps + (65535 - device.lastSteps);
                    } else {
                        stepsDelta = steps;
                    }
                    int totalCaloriesDelta;
                    if (totalCalories > device.lastTotalCalories) {
                        totalCaloriesDelta = totalCalories - device.lastTotalCalories;
                    } else if (totalCalories == device.lastTotalCalories) {
                        totalCaloriesDelta = 0;
                    } else if (canWrap != 0) {
                        totalCaloriesDelta = totalCalories + (65535 - device.lastTotalCalories);
                    } else {
                        totalCaloriesDelta = totalCalories;
                    }
                    int distanceDelta;
                    if (distance > device.lastDistance) {
                        distanceDelta = distance - device.lastDistance;
                    } else if (distance == device.lastDistance) {
                        distanceDelta = 0;
                    } else if (canWrap != 0) {
                        distanceDelta = distance + (65535 - device.lastDistance);
                    } else {
                        distanceDelta = distance;
                    }
                    int activeCaloriesDelta;
                    if (activeCalories > device.lastActiveCalories) {
                        activeCaloriesDelta = activeCalories - device.lastActiveCalories;
                    } else if (activeCalories == device.lastActiveCalories) {
                        activeCaloriesDelta = 0;
                    } else if (canWrap != 0) {
                        activeCaloriesDelta = activeCalories + (65535 - device.lastActiveCalories);
                    } else {
                        activeCaloriesDelta = activeCalories;
                    }
                    int energyDelta;
                    if (energy > device.lastEnergy) {
                        energyDelta = energy - device.lastEnergy;
                    } else if (energy == device.lastEnergy) {
                        energyDelta = 0;
                    } else if (canWrap != 0) {
                        energyDelta = energy + (65535 - device.lastEnergy);
                    } else {
                        energyDelta = energy;
                    }
                    // Reset records only move the time and baselines; they are never dispatched.
                    if ((mode & 0xff) != 254 || (sleepPhase & 0xff) != 254) {
                        // Active calories above total calories is treated as a firmware restart.
                        // Nothing is dispatched, but the time and baselines below still advance.
                        if (activeCaloriesDelta > totalCaloriesDelta) {
                            Log.w(TAG, "pedometryRecord - INCONSISTENT actCalorie value suppressed, suspect FW restart!");
                        } else {
                            int restSeconds;
                            int activityMode;
                            // Rest is the time since the last record minus walk and run. With last
                            // 1000, now 1060, walk 20 and run 12, rest is 28 and the mode is 7. On
                            // the first record lastPedometryTime is 0, so rest is the whole
                            // timestamp less walk and run.
                            if ((restSeconds = (int) (time - device.lastPedometryTime - walkSeconds - runSeconds)) >= walkSeconds
                                    && restSeconds >= runSeconds) {
                                activityMode = 7;
                            } else if (walkSeconds >= restSeconds && walkSeconds >= runSeconds) {
                                activityMode = 1;
                            } else {
                                activityMode = 2;
                            }
                            // The timestamp goes first with arg1 0, followed by one message per
                            // field.
                            if (device.bleHandler != null) {
                                device.bleHandler.onDataReceived(117, 0, 0, timeText);
                                device.bleHandler.onDataReceived(117, 1, stepsDelta, 0);
                                device.bleHandler.onDataReceived(117, 2, totalCaloriesDelta, 0);
                                device.bleHandler.onDataReceived(117, 3, distanceDelta, 0);
                                device.bleHandler.onDataReceived(117, 8, activeCaloriesDelta, 0);
                                device.bleHandler.onDataReceived(117, 4, sportsBpm, 0);
                                device.bleHandler.onDataReceived(117, 5, energyDelta, 0);
                                device.bleHandler.onDataReceived(117, 6, activityMode, 0);
                                device.bleHandler.onDataReceived(117, 7, sleepPhase, 0);
                                device.bleHandler.onDataReceived(117, 9, restSeconds, 0);
                                device.bleHandler.onDataReceived(117, 10, walkSeconds, 0);
                                device.bleHandler.onDataReceived(117, 11, runSeconds, 0);
                            } else if (device.handler != null) {
                                device.handler.obtainMessage(117, 0, 0, timeText).sendToTarget();
                                device.handler.obtainMessage(117, 1, stepsDelta, 0).sendToTarget();
                                device.handler.obtainMessage(117, 2, totalCaloriesDelta, 0).sendToTarget();
                                device.handler.obtainMessage(117, 3, distanceDelta, 0).sendToTarget();
                                device.handler.obtainMessage(117, 8, activeCaloriesDelta, 0).sendToTarget();
                                device.handler.obtainMessage(117, 4, sportsBpm, 0).sendToTarget();
                                device.handler.obtainMessage(117, 5, energyDelta, 0).sendToTarget();
                                device.handler.obtainMessage(117, 6, activityMode, 0).sendToTarget();
                                device.handler.obtainMessage(117, 7, sleepPhase, 0).sendToTarget();
                                device.handler.obtainMessage(117, 9, restSeconds, 0).sendToTarget();
                                device.handler.obtainMessage(117, 10, walkSeconds, 0).sendToTarget();
                                device.handler.obtainMessage(117, 11, runSeconds, 0).sendToTarget();
                            }
                        }
                    }
                    device.lastPedometryTime = time;
                }
                // The baselines advance even for dropped or suppressed records, so the next delta
                // is measured from this record's counters.
                device.lastSteps = steps;
                device.lastTotalCalories = totalCalories;
                device.lastDistance = distance;
                device.lastEnergy = energy;
                device.lastActiveCalories = activeCalories;
            }
            // Only data records add to the received size, 20 bytes each.
            device.receivedPedometrySize += 20;
            return;
        }
        // A sum of 0 means all bytes are zero, and 5100 = 20 * 255 means all bytes are 0xFF. Only
        // other padding resets the blank count; terminal records leave it as is.
        int byteSum = 0;
        for (int index = 0; index < 20; index++) {
            byteSum += record[index] & 0xff;
        }
        String message;
        if (byteSum == 0) {
            message = "BLANK record -- ignore";
            device.blankRecordCount++;
        } else if (byteSum == 5100) {
            message = "TERMINAL record -- ignore";
        } else {
            message = "padding record -- ignore";
            device.blankRecordCount = 0;
        }
        if (device.debugEnabled) {
            Log.i(TAG, new StringBuilder("PEDOMETERY padding record: ").append(Arrays.toString(record)).toString());
        }
        Log.i(TAG, new StringBuilder("PEDOMETERY message: ").append(message).toString());
    }

    /**
     * The ECG history is a header record followed by data records of ten big-endian 16-bit samples
     * each. ecgHeaderPending true means the next record must be a header.
     */
    static void parseEcgHistoryRecord(SeagullDevice device, byte[] record) {
        // Eight leading 0xFF bytes mark padding, and nothing is taken from such a record.
        if ((record[0] & 0xff) == 255 && (record[1] & 0xff) == 255 && (record[2] & 0xff) == 255 && (record[3] & 0xff) == 255
                && (record[4] & 0xff) == 255 && (record[5] & 0xff) == 255 && (record[6] & 0xff) == 255 && (record[7] & 0xff) == 255) {
            if (device.debugEnabled) {
                Log.v(TAG, "ECG History padding record");
                return;
            }
        } else {
            // a header record starts with "ECGF" followed by four zero bytes
            if ((record[0] & 0xff) != 69 || (record[1] & 0xff) != 67 || (record[2] & 0xff) != 71 || (record[3] & 0xff) != 70
                    || (record[4] & 0xff) != 0 || (record[5] & 0xff) != 0 || (record[6] & 0xff) != 0 || (record[7] & 0xff) != 0) {
                // A data record is dropped while a header is awaited.
                if (device.ecgHeaderPending) {
                    Log.e(TAG, "sync error looking for ECG History header");
                    return;
                }
                for (int index = 0; index < 20; index += 2) {
                    device.ecgReceivedLength += 2;
                    int sample;
                    // Samples are big-endian two's complement, so 0xFFFE becomes -2. The test is
                    // strictly greater, so 0x8000 stays 32768.
                    if ((sample = ((record[index] & 0xff) << 8) + (record[index + 1] & 0xff)) > 32768) {
                        sample -= 65536;
                    }
                    // Samples past the expected length in the last data record are counted but
                    // neither dispatched nor added to receivedEcgSize. With 30 bytes expected, the
                    // second record yields 5 samples and drops the other 5.
                    if (device.ecgReceivedLength <= device.ecgExpectedLength) {
                        if (device.ecgActive) {
                            if (device.bleHandler != null) {
                                device.bleHandler.onDataReceived(118, 3, sample, null);
                            } else if (device.handler != null) {
                                device.handler.obtainMessage(118, 3, sample, 0).sendToTarget();
                            }
                        }
                        device.receivedEcgSize += 2;
                    }
                    // Completion is reported only when the count lands exactly on the expected
                    // length. In every case, the next record must then be a header.
                    if (device.ecgReceivedLength >= device.ecgExpectedLength) {
                        boolean debug = device.ecgDebug;
                        if (device.ecgReceivedLength == device.ecgExpectedLength) {
                            if (device.ecgActive) {
                                device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedNormally;
                                // The suppression time only moves after a complete recording, so a
                                // partly received recording is not suppressed the next time it
                                // arrives.
                                device.lastEcgRecordTime = device.ecgRecordTime;
                                if (device.bleHandler != null) {
                                    device.bleHandler.onDataReceived(118, 5, device.ecgHeartRate, null);
                                    device.bleHandler.onDataReceived(118, 4, 0, device.ecgResult);
                                } else {
                                    if (device.handler != null) {
                                        device.handler.obtainMessage(118, 5, device.ecgHeartRate).sendToTarget();
                                    }
                                    if (device.handler != null) {
                                        device.handler.obtainMessage(118, 4, 0, device.ecgResult).sendToTarget();
                                    }
                                }
                            }
                            if (device.debugEnabled) {
                                Log.i(TAG, new StringBuilder("ECG History recording complete: ").append(device.ecgExpectedLength)
                                        .append(device.ecgReceivedLength).toString());
                            }
                        }
                        device.ecgHeaderPending = true;
                    }
                }
                return;
            }
            // A header arriving while data is still expected abandons the current recording and
            // starts the new one.
            if (!device.ecgHeaderPending) {
                boolean debug = device.ecgDebug;
                Log.e(TAG, new StringBuilder("sync error, unexpected ECG History header: expect data: ")
                        .append(device.ecgExpectedLength).append(" only: ").append(device.ecgReceivedLength).toString());
                device.ecgHeaderPending = true;
            }
            if (device.ecgHeaderPending) {
                device.ecgHeaderPending = false;
                // Bytes 8..11 hold the recording time in seconds, bytes 12..15 the length in
                // bytes, byte 16 the time key and byte 17 the heart rate.
                device.ecgRecordTime = ((record[8] & 0xff) << 8 << 8 << 8) + ((record[9] & 0xff) << 8 << 8) + ((record[10] & 0xff) << 8)
                        + (record[11] & 0xff);
                device.ecgExpectedLength = ((record[12] & 0xff) << 8 << 8 << 8) + ((record[13] & 0xff) << 8 << 8) + ((record[14] & 0xff) << 8)
                        + (record[15] & 0xff);
                byte timeKey = record[16];
                device.ecgHeartRate = record[17] & 0xff;
                if (device.debugEnabled) {
                    Log.i(TAG, new StringBuilder("ECG History: timeKey: ").append(timeKey).toString());
                }
                device.ecgReceivedLength = 0;
                boolean debug = device.ecgDebug;
                SimpleDateFormat format;
                (format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss'Z'")).setTimeZone(TimeZone.getTimeZone("GMT"));
                format.format(new Date(device.ecgRecordTime * 1000L));
                String timeText = ((SimpleDateFormat) RecordTimeFormat.formatter.get())
                        .format(new Date(device.ecgRecordTime * 1000L));
                // A recording not newer than the last completed one is still consumed and counted,
                // but it sends no messages.
                if (device.lastEcgRecordTime != 0L && device.lastEcgRecordTime >= device.ecgRecordTime) {
                    Log.i(TAG, new StringBuilder("TGBleManager: ECG Hist SUPPRESSED ").append(device.ecgRecordTime).toString());
                    device.ecgActive = false;
                } else {
                    Log.i(TAG, new StringBuilder("ECG Hist recording").append(device.ecgRecordTime).toString());
                    device.ecgActive = true;
                    Log.i(TAG, new StringBuilder("ECG History recording Starting: OLD: ").append(device.lastEcgRecordTime)
                            .append(", LAST: ").append(device.ecgRecordTime).toString());
                }
                if (device.ecgActive) {
                    if (device.bleHandler != null) {
                        device.bleHandler.onDataReceived(118, 0, 0, timeText);
                    } else if (device.handler != null) {
                        device.handler.obtainMessage(118, 0, 0, timeText).sendToTarget();
                    }
                }
                String header = device.buildLogHeader();
                String sampleRateLine = new StringBuilder("# SR: ").append(device.ecgSampleRate).append("\n# ").toString();
                String sensorLine = new StringBuilder(String.valueOf(sampleRateLine))
                        .append("ECG History Recording, sensor: BMD-101, 256Hz\n# ").toString();
                String offsetLine = new StringBuilder(String.valueOf(sensorLine)).append("apparent local UTC offset: ")
                        .append(formatUtcOffset(timeKey)).append("\n# ").toString();
                String heartRateLine = new StringBuilder(String.valueOf(offsetLine)).append("fHR: ").append(device.ecgHeartRate)
                        .append("\n").toString();
                String fileHeader = new StringBuilder(String.valueOf(heartRateLine)).append(header).append("\n").toString();
                if (device.ecgActive) {
                    if (device.bleHandler != null) {
                        // The sample-rate message always carries 256, independent of ecgSampleRate
                        // used in the header text.
                        device.bleHandler.onDataReceived(118, 1, 256, null);
                        device.bleHandler.onDataReceived(118, 2, 0, fileHeader);
                    } else {
                        if (device.handler != null) {
                            device.handler.obtainMessage(118, 1, 256).sendToTarget();
                        }
                        if (device.handler != null) {
                            device.handler.obtainMessage(118, 2, 0, fileHeader).sendToTarget();
                        }
                    }
                }
                // Header records count 20 bytes toward the received ECG size.
                device.receivedEcgSize += 20;
                return;
            }
        }
    }

    /**
     * Byte 1 selects the type: 238 is a reset, 221 a phase change and 204 a fat burn record. Only
     * these three add to the received size.
     */
    static void parseSleepRecord(SeagullDevice device, byte[] record) {
        if ((record[1] & 0xff) != 238 && (record[1] & 0xff) != 221 && (record[1] & 0xff) != 204) {
            int byteSum = 0;
            for (int index = 0; index < 20; index++) {
                byteSum += record[index] & 0xff;
            }
            String message;
            if (byteSum == 0) {
                message = "BLANK record -- ignore";
                device.blankRecordCount++;
            } else if (byteSum == 5100) {
                message = "TERMINAL record -- ignore";
            } else {
                message = "padding record -- ignore";
                device.blankRecordCount = 0;
            }
            if (device.debugEnabled) {
                Log.i(TAG, new StringBuilder("SLEEP padding record: ").append(Arrays.toString(record)).append(" - ")
                        .append(message).toString());
            }
            return;
        }
        if ((record[1] & 0xff) == 238) {
            // reset record: new base time and initial phase
            device.sleepBaseTime = ((record[2] & 0xff) << 8 << 8 << 8) + ((record[3] & 0xff) << 8 << 8) + ((record[4] & 0xff) << 8)
                    + (record[5] & 0xff);
            device.sleepInitialPhase = record[6] & 0xff;
            // Valid phases are 0..4. Once set, dataCorrupt blocks phase-change and diagnostic
            // dispatch in this class.
            if (device.sleepInitialPhase < 0 || device.sleepInitialPhase > 4) {
                device.dataCorrupt = true;
            }
            if (device.debugEnabled) {
                Log.i(TAG, new StringBuilder("Sleep base time: ").append(device.sleepBaseTime).append(" ----- ")
                        .append(device.sleepBaseTime).toString());
            }
            String timeText = ((SimpleDateFormat) RecordTimeFormat.formatter.get())
                    .format(new Date(device.sleepBaseTime * 1000L));
            new StringBuilder(String.valueOf(timeText)).append(":  -----        ").append(device.sleepInitialPhase)
                    .append("  -  reset record\n");
        } else if ((record[1] & 0xff) == 221) {
            // phase change record: offset from the base time and new phase
            int offset = ((record[2] & 0xff) << 8 << 8) + ((record[3] & 0xff) << 8) + (record[4] & 0xff);
            // Offset seconds are added to the base and turned into milliseconds. Base 1000 with
            // offset 90 gives 1,090,000 ms.
            long time = (device.sleepBaseTime + offset) * 1000L;
            int phase;
            if ((phase = record[5] & 0xff) < 0 || phase > 4) {
                device.dataCorrupt = true;
            }
            if (device.debugEnabled) {
                Log.i(TAG, new StringBuilder("             ---> Sleep offset: ").append(offset).append(" ----- ").append(offset)
                        .append("------").append(phase).toString());
            }
            String timeText = ((SimpleDateFormat) RecordTimeFormat.formatter.get()).format(new Date(time));
            new StringBuilder(String.valueOf(timeText)).append(":  ").append(phase)
                    .append("        -----  -  phase change record\n");
            // A phase change goes out if it is the first, if it is newer, or if the previous
            // dispatched change was the first one. In that last case it goes out even when not
            // newer.
            if ((device.lastSleepPhaseTime == 0L || device.lastSleepPhaseTime < time || device.firstPhaseChange)
                    && !device.dataCorrupt) {
                if (device.bleHandler != null) {
                    device.bleHandler.onDataReceived(119, 0, 0, timeText);
                    device.bleHandler.onDataReceived(119, 1, phase, 0);
                    // Each change carries the initial phase from the last reset record.
                    device.bleHandler.onDataReceived(119, 2, device.sleepInitialPhase, null);
                } else if (device.handler != null) {
                    device.handler.obtainMessage(119, 0, 0, timeText).sendToTarget();
                    device.handler.obtainMessage(119, 1, phase, 0).sendToTarget();
                    device.handler.obtainMessage(119, 2, device.sleepInitialPhase, null).sendToTarget();
                }
                // firstPhaseChange is true only right after the very first dispatched change.
                if (device.lastSleepPhaseTime == 0L) {
                    device.firstPhaseChange = true;
                } else {
                    device.firstPhaseChange = false;
                }
                device.lastSleepPhaseTime = time;
            }
        } else if ((record[1] & 0xff) == 204) {
            int recordTime;
            // Big-endian seconds in bytes 2..5, converted to milliseconds.
            long time = (recordTime = ((record[2] & 0xff) << 8 << 8 << 8) + ((record[3] & 0xff) << 8 << 8)
                    + ((record[4] & 0xff) << 8) + (record[5] & 0xff)) * 1000L;
            String timeText = ((SimpleDateFormat) RecordTimeFormat.formatter.get()).format(new Date(time));
            int heartRate = record[6] & 0xff;
            int burn = record[7] & 0xff;
            int trainingZone = record[8] & 0xff;
            if (device.debugEnabled) {
                Log.i(TAG, new StringBuilder("Fat Burn Record: ").append(recordTime).append(", HR: ").append(heartRate)
                        .append(", Burn: ").append(burn).append(", TrainingZone: ").append(trainingZone).toString());
            }
            new StringBuilder(String.valueOf(timeText)).append(":      ").append(heartRate).append("       ").append(burn)
                    .append("       ").append(trainingZone);
            // Only fat burn records newer than the last one are dispatched and stored.
            if (device.lastFatBurnTime == 0L || device.lastFatBurnTime < time) {
                if (device.bleHandler != null) {
                    device.bleHandler.onDataReceived(120, 0, 0, timeText);
                    device.bleHandler.onDataReceived(120, 1, heartRate, 0);
                    device.bleHandler.onDataReceived(120, 2, burn, 0);
                    device.bleHandler.onDataReceived(120, 3, trainingZone, 0);
                } else if (device.handler != null) {
                    device.handler.obtainMessage(120, 0, 0, timeText).sendToTarget();
                    device.handler.obtainMessage(120, 1, heartRate, 0).sendToTarget();
                    device.handler.obtainMessage(120, 2, burn, 0).sendToTarget();
                    device.handler.obtainMessage(120, 3, trainingZone, 0).sendToTarget();
                }
                // The fat burn time is persisted through settings before the field moves, so
                // settings must be set before sleep records are parsed.
                device.settings.saveLastFatBurnTime(time);
                device.lastFatBurnTime = time;
            }
        }
        device.receivedSleepSize += 20;
    }

    /**
     * Byte 1 equal to 238 marks a diagnostic record. The record is copied into diagRecord, so
     * diagRecord must hold at least 20 bytes.
     */
    static void parseDiagRecord(SeagullDevice device, byte[] record) {
        if ((record[1] & 0xff) == 238) {
            for (int index = 0; index < 20; index++) {
                device.diagRecord[index] = record[index];
            }
            long time = ((record[2] & 0xff) << 8 << 8 << 8) + ((record[3] & 0xff) << 8 << 8) + ((record[4] & 0xff) << 8)
                    + (record[5] & 0xff);
            for (int index = 0; index < device.diagLookupBytes.length && device.diagLookupBytes[index] != device.diagRecord[6]; index++) {}
            String timeText = ((SimpleDateFormat) RecordTimeFormat.formatter.get()).format(new Date(time * 1000L));
            String timeLine = new StringBuilder(String.valueOf(timeText)).append(String.format(":0x%08x   ", time))
                    .toString();
            String line = new StringBuilder(String.valueOf(timeLine))
                    .append(String.format("0x%02x     hex:", device.diagRecord[6])).toString();
            for (int index = 7; index < 20; index++) {
                line = new StringBuilder(String.valueOf(line)).append(String.format(" %02x", device.diagRecord[index]))
                        .toString();
            }
            new StringBuilder(String.valueOf(line)).append("\n");
            if (!device.dataCorrupt) {
                if (device.bleHandler != null) {
                    device.bleHandler.onDataReceived(121, 0, 0, timeText);
                    // The code byte is masked so it arrives as 0..255.
                    device.bleHandler.onDataReceived(121, 1, device.diagRecord[6] & 0xff, 0);
                } else {
                    if (device.handler != null) {
                        device.handler.obtainMessage(121, 0, 0, timeText).sendToTarget();
                    }
                    if (device.handler != null) {
                        device.handler.obtainMessage(121, 1, device.diagRecord[6] & 0xff, 0).sendToTarget();
                    }
                }
            }
            device.receivedDiagSize += 20;
            return;
        }
        int byteSum = 0;
        for (int index = 0; index < 20; index++) {
            byteSum += record[index] & 0xff;
        }
        String message;
        if (byteSum == 0) {
            message = "BLANK record -- ignore";
            device.blankRecordCount++;
        } else if (byteSum == 5100) {
            message = "TERMINAL record -- ignore";
        } else {
            message = "padding record -- ignore";
            device.blankRecordCount = 0;
        }
        if (device.debugEnabled) {
            Log.i(TAG, new StringBuilder("DIAG padding record: ").append(Arrays.toString(record)).append(" - ").append(message)
                    .toString());
        }
    }
}
