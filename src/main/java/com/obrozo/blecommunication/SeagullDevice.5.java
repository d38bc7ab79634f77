package com.obrozo.blecommunication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import com.obrozo.blecommunication.eventbus.ExceptionEvent;

import de.greenrobot.event.EventBus;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The user profile fields are static. Every SeagullDevice instance reads and writes one shared
 * profile, and each setter mirrors the value into settings and commits it.
 */
public class SeagullDevice extends Device {
    final static String TAG = SeagullDevice.class.getSimpleName();
    boolean debugEnabled = false;
    private static boolean connecting = false;
    TGBleManager bleManager = null;
    private BluetoothGatt gatt = null;
    private EventBus eventBus = null;
    private UserSettings settings;

    Handler handler = null;
    private TGBleHandler bleHandler = null;
    private boolean bondRequested = false;

    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;

    /**
     * These are the standard Bluetooth SIG Device Information characteristics (model number,
     * serial number, firmware and hardware revision, manufacturer name) plus Battery Level, on the
     * SIG base UUID.
     */
    private UUID modelNumberUuid = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    private UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    /**
     * These are the device's own service and characteristic UUIDs, outside the SIG base range.
     */
    private UUID seagullServiceUuid = UUID.fromString("039AFFA0-2C94-11E3-9E06-0002A5D5C51B");
    private UUID notifyCharUuid = UUID.fromString("039AFFA1-2C94-11E3-9E06-0002A5D5C51B");
    private UUID configUuid = UUID.fromString("039AFFD1-2C94-11E3-9E06-0002A5D5C51B");

    private UUID characteristicUuidA;
    private UUID characteristicUuidB;
    private UUID characteristicUuidC;
    private UUID notifyUuidD;
    private UUID vibrationUuid;

    private BluetoothGattCharacteristic characteristicL;
    private BluetoothGattCharacteristic characteristicM;

    private BluetoothGattCharacteristic characteristicR;
    private BluetoothGattCharacteristic firmwareCharacteristic;

    private static boolean alarmChanged;

    private static boolean female;
    private static int age;
    private static int birthDay;
    private static int birthMonth;
    private static int birthYear;
    private static int height;
    private static int weight;
    private static boolean bandOnRight;
    private static boolean bandChanged = false;
    private static int walkingStepLength;
    private static int runningStepLength;
    private static int goalDurationHour;
    private static int durationMinute;
    private static int goalDurationSecond;
    private static int goalSteps;
    private static boolean displayImperialUnits;
    private static boolean displayTime24Hour;
    private int distanceCount2;
    int connectionState;
    private boolean bondInitPending;
    private FileOutputStream ecgFileStream;
    private FileOutputStream ecgFileStream2;
    private byte[] packetBuffer;
    ArrayList resultList;
    SeagullEnumInfo.TGecgResult ecgResult;
    private int ecgLeftRight;


    /**
     * Params 5 to 8 are zero. Commands that carry eight parameters need sendTimedCommand or a
     * direct sendPacket call.
     */
    final void sendCommand(byte command, byte param1, byte param2, byte param3, byte param4) {
        sendPacket(command, param1, param2, param3, param4, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }


    final void sendTimedCommand(byte command, long timestampStart, long timestampEnd) {
        // Each timestamp goes out as 4 big-endian bytes, and bits above the low 32 are dropped.
        // For example, 0x12345678 becomes 12 34 56 78 in params 1 to 4, and the end timestamp
        // fills params 5 to 8.
        sendPacket((byte) 0xFF,
                (byte) ((timestampStart & 0xFF000000L) >> 24),
                (byte) ((timestampStart & 0x00FF0000L) >> 16),
                (byte) ((timestampStart & 0x0000FF00L) >> 8),
                (byte) ((timestampStart & 0x000000FFL)),
                (byte) ((timestampEnd & 0xFF000000L) >> 24),
                (byte) ((timestampEnd & 0x00FF0000L) >> 16),
                (byte) ((timestampEnd & 0x0000FF00L) >> 8),
                (byte) ((timestampEnd & 0x000000FFL)));
    }

    private void sendPacket(byte command, byte param1, byte param2, byte param3, byte param4, byte param5, byte param6, byte param7, byte param8) {

        // When not connected, the packet is dropped after logging and nothing is written.
        if (!isConnected()) {
            Log.e(TAG, "try handshake but not connected");
            return;
        }

        byte[] handshakePacket = new byte[20];
        // clear out buffer to all zeros
        for (int i = 0; i < handshakePacket.length; i++) {
            handshakePacket[i] = 0;
        }
        // header byte, constant for all handshake commands
        handshakePacket[0] = 0x77;

        // Byte 1 is the number of bytes that follow it, counting the command byte: 0x1 for a bare
        // command, 0x2 with one parameter, 0x5 with four, 0x9 with eight. Byte 2 carries the
        // command itself. Parameters a command doesn't use stay zero.
        switch (command) {
            // The byte 0xFF from sendTimedCommand compares equal to -1 here, because Java bytes
            // are signed.
            case -1:
                handshakePacket[1] = 0x9;
                handshakePacket[2] = -1;
                handshakePacket[3] = param1;
                handshakePacket[4] = param2;
                handshakePacket[5] = param3;
                handshakePacket[6] = param4;
                handshakePacket[7] = param5;
                handshakePacket[8] = param6;
                handshakePacket[9] = param7;
                handshakePacket[10] = param8;
                if (debugEnabled) Log.i(TAG, "hs: boot control handshake sent");
                break;
            case 1:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 1;
                break;
            case 2:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 2;
                break;
            case 3:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 3;
                break;
            case 5:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 5;
                break;
            case 6:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 6;
                break;
            case 7:
                handshakePacket[1] = 0x2;
                handshakePacket[2] = 7;
                handshakePacket[3] = param1;
                break;
            case 8:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 8;
                break;
            case 9:
                handshakePacket[1] = 0x5;
                handshakePacket[2] = 9;
                handshakePacket[3] = param1;
                handshakePacket[4] = param2;
                handshakePacket[5] = param3;
                handshakePacket[6] = param4;
                break;
            case 10:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 10;
                break;
            case 11:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 11;
                break;
            case 12:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 12;
                break;
            case 13:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 13;
                break;
            case 14:
                handshakePacket[1] = 0x2;
                handshakePacket[2] = 14;
                handshakePacket[3] = param1;
                break;
            case 17:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 17;
                break;
            case 18:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = 18;
                break;
            case 20:
                handshakePacket[1] = 0x9;
                handshakePacket[2] = 20;
                handshakePacket[3] = param1;
                handshakePacket[4] = param2;
                handshakePacket[5] = param3;
                handshakePacket[6] = param4;
                handshakePacket[7] = param5;
                handshakePacket[8] = param6;
                handshakePacket[9] = param7;
                handshakePacket[10] = param8;
                break;
            // Unknown commands are still sent, as bare one-byte commands.
            default:
                handshakePacket[1] = 0x1;
                handshakePacket[2] = command;
                if (debugEnabled) Log.i(TAG, String.format("hs: OOPS unknown handshake sent (cmd = 0x%02x)", command));
                break;
        }

        // calc packet checksum
        int sum = 0;
        // The checksum covers bytes 1 to 18 and leaves out the 0x77 header. Java bytes are signed,
        // but only the low 8 bits are kept, so the result matches an unsigned sum mod 256. For
        // command 1, bytes 1 and 2 are 0x01 and 0x01, the sum is 2, and 2 ^ 0xFF = 0xFD goes into
        // byte 19.
        for (int i = 1; i < 19; i++) {
            sum += handshakePacket[i];
        }

        // Inverted checksum
        sum = sum ^ 0xFF;
        handshakePacket[19] = (byte) sum;

        if (debugEnabled) {
            for (int i = 0; i < 4; i++) {
                Log.i(TAG, String.format("hs data: %02x", handshakePacket[i]));
            }
        }

        // Without the handshake characteristic the packet is built but never written.
        if (firmwareCharacteristic == null) {
            Log.w(TAG, "No handshake characteristic");
        } else {
            firmwareCharacteristic.setValue(handshakePacket);
            bleManager.writeCharacteristic(firmwareCharacteristic);
            bleManager.waitForWrite(1000, 25);
        }

        // If the manager is still busy after waitForWrite, a 60 ms pause spaces out the next
        // write. An interrupt here is only logged and the method returns normally.
        if (!bleManager.isIdle()) {
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleEcgPacket(byte[] responseBuffer) {

        // This counts received ECG packets, one per call.
        connectionState++;

        if (debugEnabled) Log.i(TAG, "Receive RT ECG Packet (UP):" + Arrays.toString(responseBuffer));
        // The header messages go out only on the first packet after bondInitPending is cleared.
        // This method sets the flag but never resets it.
        if (!bondInitPending) {
            bondInitPending = true;
            byte tzOffset = currentTimezoneCode();
            TimeZone tzUtc = TimeZone.getTimeZone("GMT");
            SimpleDateFormat zFmt = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss'Z'");
            zFmt.setTimeZone(tzUtc);
            zFmt.format(new Date());
            SimpleDateFormat lFmt = (SimpleDateFormat) TimestampFormats.formatHolder.get();
            String info = lFmt.format(new Date());
            String zin = buildSessionHeader();
            String hdr = "# SR: " + distanceCount2 + "\n";
            hdr += "# ";
            hdr += "ECG Real Time Recording, sensor: BMD-101, 256Hz\n# ";
            hdr += "apparent local UTC offset: " + formatTimezoneOffset(tzOffset) + "\n# ";
            hdr += "fHR: n/a \n";
            hdr += zin + "\n";
            // Message 122 carries the ECG stream. arg1 0 is the local timestamp, 1 the sample rate
            // of 256, 2 the header text and 3 each sample. When bleHandler is set, it takes
            // precedence and handler gets nothing.
            if (bleHandler != null) {
                bleHandler.onDataReceived(122, 0, 0, info);
                bleHandler.onDataReceived(122, 1, 256, null);
                bleHandler.onDataReceived(122, 2, 0, hdr);
            } else {
                if (handler != null) {
                    handler.obtainMessage(122, 0, 0, info).sendToTarget();
                }
                if (handler != null) {
                    handler.obtainMessage(122, 1, 256).sendToTarget();
                }
                if (handler != null) {
                    handler.obtainMessage(122, 2, 0, hdr).sendToTarget();
                }
            }
        }

        int data1;
        // Each packet holds 10 big-endian 16-bit samples, so the buffer must hold at least 20
        // bytes. Reading it otherwise throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 20; i += 2) {
            data1 = ((responseBuffer[i] & 0xff) << 8) + (responseBuffer[i + 1] & 0xff);
            // This turns the unsigned 16-bit value into a signed one. For example, 0xFFFE = 65534
            // becomes 65534 - 65536 = -2.
            if (data1 > 32768) {
                data1 = data1 - 65536;
            }
            data1 = data1 * ecgLeftRight;
            if (ecgFileStream != null) {
                String line = String.valueOf(data1) + "\n";
                try {
                    ecgFileStream.write(line.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bleHandler != null) {
                bleHandler.onDataReceived(122, 3, data1, null);
            } else {
                if (handler != null) {
                    handler.obtainMessage(122, 3, data1, 0).sendToTarget();
                }
            }
        }

        // Both streams are flushed only when both are open. Only ecgFileStream is written to in
        // this method.
        if (ecgFileStream != null && ecgFileStream2 != null) {
            try {
                ecgFileStream.flush();
                ecgFileStream2.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * This returns true when every byte equals 0xFE, which is -2 as a signed byte. An empty array
     * returns true. It logs at error level on every call.
     */
    private static boolean isAllFE(byte[] src, byte want) {
        Log.e(TAG, "isTheSameByte: src" + Arrays.toString(src) + "   dest: 254");
        for (byte b : src) {
            if (b != -2) {
                return false;
            }
        }
        return true;
    }


    private void updateAge() {

        int oldage = age;

        Calendar birthDateCal = Calendar.getInstance();
        Calendar todayCal = Calendar.getInstance();

        // Calendar months are zero-based, the stored birth month is 1..12
        birthDateCal.set(birthYear, birthMonth - 1, birthDay);
        int yearDiff = todayCal.get(Calendar.YEAR) - birthDateCal.get(Calendar.YEAR);
        // Subtract a year if this year's birthday hasn't come yet. For example, born 1990-07-15
        // and today 2024-03-01 gives 34 - 1 = 33.
        if (todayCal.get(Calendar.DAY_OF_YEAR) < birthDateCal.get(Calendar.DAY_OF_YEAR)) {
            yearDiff--;
        }
        // An age outside 0..255 is stored as 0 and reported both as handler message 6 and on the
        // event bus.
        if (yearDiff >= 0 && yearDiff <= 255) {
            age = yearDiff;
        } else {
            age = 0;
            this.exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleUserBirthDateRejected_AgeOutOfRange;
            if (handler != null) {
                handler.obtainMessage(6, exceptionEvent).sendToTarget();
            }
            eventBus.post(new ExceptionEvent(exceptionEvent));
        }
        // alarmChanged is raised only when the computed age actually differs.
        if (age != oldage) {
            alarmChanged = true;
        }
    }

    public void setBirthYear(int theYear) {

        if (theYear >= 1759 && theYear <= 2269) {
            // An unchanged value is neither committed nor flagged. Out-of-range values keep the
            // previous year. The age is recomputed right away, so setting year, month and day one
            // at a time can briefly yield an out-of-range age.
            if (birthYear != theYear) {
                birthYear = theYear;
                settings.birthYear = birthYear;
                settings.editor.putInt("NS000-027", birthYear);
                settings.editor.commit();
                alarmChanged = true;
                updateAge();
            }
        } else {
            Log.e(TAG, "setBirthYear out of range: " + theYear);
        }
        if (debugEnabled) Log.i(TAG, "setBirthDate: y: " + birthYear + " m: " + birthMonth + " d: " + birthDay);
    }

    public void setBirthMonth(int theMonth) {

        if (theMonth > 0 && theMonth <= 12) {
            if (birthMonth != theMonth) {
                birthMonth = theMonth;
                settings.birthMonth = birthMonth;
                settings.editor.putInt("NS000-028", birthMonth);
                settings.editor.commit();
                alarmChanged = true;
                updateAge();
            }
        } else {
            Log.e(TAG, "setBirthMonth out of range: " + theMonth);
        }
        if (debugEnabled) Log.i(TAG, "setBirthDate: y: " + birthYear + " m: " + birthMonth + " d: " + birthDay);
    }


    public void setBirthDay(int theDay) {

        if (theDay > 0 && theDay <= 31) {
            if (birthDay != theDay) {
                birthDay = theDay;
                settings.birthDay = birthDay;
                settings.editor.putInt("NS000-029", birthDay);
                settings.editor.commit();
                alarmChanged = true;
                updateAge();
            }
        } else {
            Log.e(TAG, "setBirthDay out of range: " + theDay);
        }
        if (debugEnabled) Log.i(TAG, "setBirthDate: y: " + birthYear + " m: " + birthMonth + " d: " + birthDay);
    }


    public void setFemale(boolean female) {

        if (getFemale() != female) {
            SeagullDevice.female = female;
            settings.female = SeagullDevice.female;
            settings.editor.putBoolean("NS000-021", SeagullDevice.female);
            settings.editor.commit();
            alarmChanged = true;
        }
        if (SeagullDevice.female) {
            if (debugEnabled) Log.i(TAG, "setFemale: true");
        } else {
            if (debugEnabled) Log.i(TAG, "setFemale: false");
        }
    }

    public void setDisplayImperialUnits(boolean select) {

        if (getDisplayImperialUnits() != select) {
            displayImperialUnits = select;
            settings.displayImperialUnits = displayImperialUnits;
            settings.editor.putBoolean("NS000-032", displayImperialUnits);
            settings.editor.commit();
            alarmChanged = true;
        }
        if (displayImperialUnits) {
            if (debugEnabled) Log.i(TAG, "setDisplayImperialUnits: true");
        } else {
            if (debugEnabled) Log.i(TAG, "setDisplayImperialUnits: false");
        }
    }

    public void setDisplayTime24Hour(boolean value) {

        if (getDisplayTime24Hour() != value) {
            displayTime24Hour = value;
            settings.displayTime24Hour = displayTime24Hour;
            settings.editor.putBoolean("NS000-030", displayTime24Hour);
            settings.editor.commit();
            alarmChanged = true;
        }
        if (displayTime24Hour) {
            if (debugEnabled) Log.i(TAG, "setDisplayTime24Hour: true");
        } else {
            if (debugEnabled) Log.i(TAG, "setDisplayTime24Hour: false");
        }
    }


    public void setHeight(int lbsOrCm) {
        // Height is accepted in the range 25..250 and logged as centimetres. Values outside it are
        // ignored.
        if (lbsOrCm >= 25 && lbsOrCm <= 250) {
            if (height != lbsOrCm) {
                height = lbsOrCm;
                settings.height = height;
                settings.editor.putInt("NS000-023", height);
                settings.editor.commit();
                alarmChanged = true;
            }
        } else {
            if (debugEnabled) Log.w(TAG, "setHeight out of range(25,250) cm: " + lbsOrCm);
        }
        if (debugEnabled) Log.i(TAG, "SetHeight in cm: " + lbsOrCm);
    }

    public void setWeight(int weight) {
        // Weight is in tenths of a kilogram, so 100..13000 means 10.0 to 1300.0 kg. For example,
        // 700 is 70.0 kg.
        if (weight >= 100 && weight <= 13000) {
            if (SeagullDevice.weight != weight) {
                SeagullDevice.weight = weight;
                settings.weight = SeagullDevice.weight;
                settings.editor.putInt("NS000-022", SeagullDevice.weight);
                settings.editor.commit();
                alarmChanged = true;
            }
        } else {
            if (debugEnabled) Log.w(TAG, "setWeight (1/10 of kg): " + weight);
        }
        if (debugEnabled) Log.i(TAG, "setWeight (1/10 of kg): " + weight);
    }

    public void setBandOnRight(boolean value) {
        // This also raises bandChanged, which the other profile setters leave alone.
        if (bandOnRight != value) {
            bandOnRight = value;
            settings.saveBandOnRight(bandOnRight);
            alarmChanged = true;
            bandChanged = true;
        }

        if (value) {
            if (debugEnabled) Log.i(TAG, "setBandOnRight: True");
        } else {
            if (debugEnabled) Log.i(TAG, "setBandOnRight: False");
        }
    }

    /**
     * This behaves the same as setBandOnRight.
     */
    public void setBandLocation(boolean value) {
        if (bandOnRight != value) {
            bandOnRight = value;
            settings.saveBandOnRight(bandOnRight);
            alarmChanged = true;
            bandChanged = true;
        }
        if (value) {
            if (debugEnabled) Log.i(TAG, "setBandOnRight: True");
        } else {
            if (debugEnabled) Log.i(TAG, "setBandOnRight: False");
        }
    }

    public void setWalkingStepLength(int walkInCm) {
        // The range 0..255 fits in one unsigned byte. A walking length of 0 also zeroes the
        // running length.
        if (walkInCm >= 0 && walkInCm <= 255) {
            if (walkingStepLength != walkInCm) {
                walkingStepLength = walkInCm;
                if (walkInCm == 0) {
                    runningStepLength = 0;
                    settings.saveRunningStepLength(runningStepLength);
                }

                settings.walkingStepLength = walkingStepLength;
                settings.editor.putInt("NS000-025", walkingStepLength);
                settings.editor.commit();
                alarmChanged = true;
            }
        } else {
            Log.w(TAG, "setWalkingStepLength out of range(0,255):" + walkInCm);
        }
        if (debugEnabled) Log.i(TAG, "setWalkingStepLength" + walkInCm);
    }

    public void setRunningStepLength(int runInCm) {
        if (runInCm >= 0 && runInCm <= 255) {
            if (runningStepLength != runInCm) {
                runningStepLength = runInCm;
                // A running length of 0 also zeroes the walking length field.
                if (runInCm == 0) {
                    walkingStepLength = 0;
                    settings.saveRunningStepLength(walkingStepLength);
                }
                settings.saveRunningStepLength(runningStepLength);
                alarmChanged = true;
            }
        } else {
            Log.e(TAG, "setRunningStepLength out of range(0,255):" + runInCm);
        }
        if (debugEnabled) Log.i(TAG, "setRunningStepLength: " + runInCm);
    }

    public void setGoalDurationHour(int durationInHour) {
        if (durationInHour >= 0 && durationInHour <= 23) {
            if (debugEnabled) Log.i(TAG, "setGoalDurationHour: " + durationInHour);
        } else {
            Log.e(TAG, "setGoalDurationHour: Timer disabled " + durationInHour);
        }

        // The alarm is disabled whenever either the new value or the stored one is a valid hour.
        // The new value is stored even when it is out of range, and the log reports that as a
        // disabled timer.
        if ((durationInHour >= 0 && durationInHour <= 23) || (settings.goalDurationHour >= 0 && settings.goalDurationHour <= 23)) {
            settings.setAlarmEnabled(false);
        }
        goalDurationHour = durationInHour;
        settings.goalDurationHour = goalDurationHour;
        settings.editor.putInt("NS000-034", goalDurationHour);
        settings.editor.commit();
        alarmChanged = true;
    }

    public void setGoalDurationMinute(int durationInMin) {
        if (durationInMin >= 0 && durationInMin <= 59) {
            if (debugEnabled) Log.i(TAG, "setGoalDurationMinute: " + durationInMin);
        } else {
            Log.w(TAG, "setGoalDurationMinute: Timer disabled " + durationInMin);
        }

        // Same rule as the hour setter: out-of-range minutes are still stored and mean the timer
        // is off.
        if ((durationInMin >= 0 && durationInMin <= 59) || (settings.goalDurationMinute >= 0 && settings.goalDurationMinute <= 59)) {
            settings.setAlarmEnabled(false);
        }
        durationMinute = durationInMin;
        settings.goalDurationMinute = durationMinute;
        settings.editor.putInt("NS000-037", durationMinute);
        settings.editor.commit();
        alarmChanged = true;
    }

    public void setGoalDurationSecond(int durationInSec) {
        if (durationInSec >= 0 && durationInSec <= 59) {
            if (debugEnabled) Log.i(TAG, "setGoalDurationSecond: " + durationInSec);
        } else {
            Log.w(TAG, "setGoalDurationSecond: Timer disabled " + durationInSec);
        }

        // Same rule as the hour setter: out-of-range seconds are still stored and mean the timer
        // is off.
        if ((durationInSec >= 0 && durationInSec <= 59) || (settings.goalDurationSecond >= 0 && settings.goalDurationSecond <= 59)) {
            settings.setAlarmEnabled(false);
        }
        goalDurationSecond = durationInSec;
        settings.goalDurationSecond = goalDurationSecond;
        settings.editor.putInt("NS000-038", goalDurationSecond);
        settings.editor.commit();
        alarmChanged = true;
    }

    public void setGoalSteps(int stepGoal) {
        // The step goal must fit in 16 bits. Unlike the other setters, it commits and raises
        // alarmChanged even when the value is unchanged.
        if (stepGoal >= 0 && stepGoal <= 65535) {
            goalSteps = stepGoal;
            settings.goalSteps = goalSteps;
            settings.editor.putInt("NS000-033", goalSteps);
            settings.editor.commit();
            alarmChanged = true;
            if (debugEnabled) Log.i(TAG, "setGoalSteps: " + stepGoal);
        }
        // if out of bounds, error
        else {
            Log.e(TAG, "setGoalSteps goal out of range(0,65535) " + stepGoal);
            this.exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleStepGoalRejected_OutOfRange;
            if (handler != null) {
                handler.obtainMessage(6, exceptionEvent).sendToTarget();
            }
            eventBus.post(new ExceptionEvent(exceptionEvent));
        }
    }

    /**
     * This pushes the vibration settings of the enclosing device when run. The returned string
     * only tags the result.
     */
    private final class AlarmWriteTask implements Callable {

        private final SeagullDevice device;

        private AlarmWriteTask() {
            this.device = SeagullDevice.this;
        }

        @Override
        public final Object call() {
            SeagullDevice.sendVibrationSettings(this.device);
            return "SetVibLSQS";
        }
    }

}
