package com.obrozo.blecommunication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

public class SeagullDevice extends Device {
    static final String TAG = SeagullDevice.class.getSimpleName();
    boolean debugEnabled = false;

    TGBleManager bleManager = null;

    private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");

    private BluetoothGattCharacteristic characteristicW;  // downloading, writing

    private boolean downloadReady;
    private static int fwTotal = 0;
    private static int fwSent = 0;

    private byte[] responseBuffer;
    ArrayList pendingCommands;

    /**
     * Downloads a firmware image to the device.
     */
    private final class FirmwareDownTask implements
            Callable {
        // download to device
        private String firmwareFile;
        private String firmwareSuffix;
        private boolean imageChecked = false;

        public FirmwareDownTask(String firmwareFile, String firmwareSuffix) {
            this.firmwareFile = firmwareFile;
            this.firmwareSuffix = firmwareSuffix;
        }

        private String downloadFirmware() {
            long inputFileSize;
            long remainingBytes;
            long checkSum = 0;
            int writeSize = 0;
            FileInputStream fileInput;
            byte fileByte[] = new byte[20];
            byte signature[] = new byte[8];
            boolean waitResponseAfterPacket;

            Message msg;
            File file;
            final String imageStr = "NeuroBoy";

            do {
                if (!isBond()) {
                    if (handler != null) {
                        msg = handler.obtainMessage(6, Integer.valueOf(bleManager.getConnectionState()));
                        msg.sendToTarget();
                    }

                    break;
                }
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);
                if (batteryLevel < 25) {
                    downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultBatteryTooLowForDownload;

                    if (handler != null) {
                        msg = handler.obtainMessage(126, 0, 0, downloadResult);
                        msg.sendToTarget();
                    }
                    break;
                }

                String fwSplit[] = cvtVersion(fwVersion);
                String hwSplit[] = null;
                if (!hwVersion.equals("DVT1"))
                    hwSplit = hwVersion.split("[.]");

                if (characteristicW == null) {
                    Log.i(TAG, "-----DOWNLOAD: no BLE characteristic for downloading, ignored");
                    break;
                }

                if ((characteristicW.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0 &&
                        (characteristicW.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {

                    Log.e(TAG, "-----DOWNLOAD: suppressed, characteristic IS NOT writeable");
                    break;
                }

                if (firmwareFile == null) {
                    String state = Environment.getExternalStorageState();

                    if (Environment.MEDIA_MOUNTED.equals(state)) {

                        File sdcardDir = Environment.getExternalStorageDirectory();
                        firmwareFile = sdcardDir.getAbsolutePath();
                        firmwareFile += "/nskfw.bin";
                    } else {
                        firmwareFile = "";
                        Log.e(TAG, "External Storage Mounted fail");
                    }
                } else {
                    firmwareFile += "/" + firmwareSuffix;
                }
                Log.i(TAG, "-----DOWNLOAD: connected: will attempt file: " + firmwareFile);

                Log.i(TAG, "-----DOWNLOAD: characteristicProperties: " + characteristicW.getProperties());

                file = new File(firmwareFile);
                inputFileSize = file.length();
                if (inputFileSize < 60) {
                    Log.i(TAG, "-----DOWNLOAD: size: " + inputFileSize + "Download file empty or missing.");

                    downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultNoFileFound;
                } else {
                    try {
                        fileInput = new FileInputStream(file);
                        fileInput.read(signature);
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    String img = new String(signature);

                    if (imageStr.equals(img)) {
                        if ((characteristicW.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                            waitResponseAfterPacket = false;
                            Log.i(TAG, "-----DOWNLOAD: CONFIGURE FOR NO RESPONSE: " + characteristicW.getProperties());
                            Log.i(TAG, "-----DOWNLOAD: NO readback, only 20 ms delay between writes ###################");
                        } else {
                            waitResponseAfterPacket = true;
                            Log.i(TAG, "-----DOWNLOAD: configure for RESPONSE REQUIRED: " + characteristicW.getProperties());
                        }

                        try {
                            checkSum = getCheckSum(firmwareFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        sendTimedCommand((byte) 0xFF, inputFileSize, checkSum);

                        if (handler != null) {
                            msg = handler.obtainMessage(124, 1, 0);
                            msg.sendToTarget();
                        }
                        if (handler != null) {
                            msg = handler.obtainMessage(125, 0, 0);
                            msg.sendToTarget();
                        }


                        try {
                            Log.i(TAG, String.format("%%%% Sleep 3 sec. %%%%"));
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }


                        remainingBytes = inputFileSize;
                        FileInputStream fin = null;
                        int transferPercentage = 0;

                        try {
                            fin = new FileInputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        while (remainingBytes > 0) {

                            if (!isBond()) {

                                downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultDisconnect;
                                Log.e(TAG, "-----DOWNLOAD: FAILED: DISCONNECTED");
                                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                                if (handler != null) {
                                    msg = handler.obtainMessage(124, 0, 0);
                                    msg.sendToTarget();
                                }
                                if (handler != null) {
                                    msg = handler.obtainMessage(126, 1, 0, Long.valueOf(inputFileSize));
                                    msg.sendToTarget();
                                }
                                if (handler != null) {
                                    msg = handler.obtainMessage(126, 2, 0, Long.valueOf(checkSum));
                                    msg.sendToTarget();
                                }
                                if (handler != null) {
                                    msg = handler.obtainMessage(126, 3, 0, Integer.valueOf(writeSize));
                                    msg.sendToTarget();
                                }
                                if (handler != null) {
                                    msg = handler.obtainMessage(126, 0, 0, downloadResult);
                                    msg.sendToTarget();
                                }
                                return ("firmware");
                            }

                            if (remainingBytes < 20) {
                                for (int i = 0; i < 20; i++) {
                                    fileByte[i] = 0;
                                }
                            }

                            try {
                                fin.read(fileByte);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            if ((transferPercentage < 90) || (fwTotal != 16 && fwSent != 30)) {
                                if (!imageChecked) {
                                    if (downloadReady) {
                                        imageChecked = verifyBinaryImage(fileByte, fwSplit, hwSplit);
                                    }
                                }
                            } else {
                                if (!imageChecked && downloadReady) {
                                    if (debugEnabled) {
                                        Log.i(TAG, "TGBleManager State: Invalide bin file, quit fw update.");
                                    }

                                    downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile;
                                    break;
                                }
                            }


                            // write the packet to the PERIPHERAL
                            characteristicW.setValue(fileByte);

                            if (waitResponseAfterPacket)
                                characteristicW.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            else
                                characteristicW.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                            readCharacteristic(characteristicW);

                            if (waitResponseAfterPacket) {
                                if (!bleManager.waitForAck(4000, 25)) {
                                    if (debugEnabled)
                                        Log.d(TAG, "FW down timeout, transferPercentage:" + transferPercentage);
                                    downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultWriteTimeOut;
                                    break;
                                }
                            } else {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                            }


                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                            // update progress meter
                            if (writeSize >= (inputFileSize * (transferPercentage + 1)) / 100) {
                                transferPercentage++;
                                if (handler != null) {
                                    msg = handler.obtainMessage(125, transferPercentage, 0);
                                    msg.sendToTarget();
                                }
                            }

                            if (remainingBytes < 20) {
                                writeSize = (int) (writeSize + remainingBytes);
                                remainingBytes = 0;
                            } else {
                                writeSize += 20;
                                remainingBytes -= 20;
                            }
                        }

                        if (downloadResult != SeagullEnumInfo.TGdownResult.TGdownResultWriteTimeOut
                                && downloadResult != SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile) {
                            if (handler != null) {
                                msg = handler.obtainMessage(125, 100, 0);
                                msg.sendToTarget();
                            }
                            downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultNormal;
                        }
                        sendTimedCommand((byte) 255, 0, 0x01000000);

                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        Log.i(TAG, "-----DOWNLOAD: DONE");

                    } else {
                        downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile;

                    }
                }

                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                if (handler != null) {
                    msg = handler.obtainMessage(124, 0, 0);
                    msg.sendToTarget();
                }
                if (handler != null) {
                    msg = handler.obtainMessage(126, 1, 0, Long.valueOf(inputFileSize));
                    msg.sendToTarget();
                }
                if (handler != null) {
                    msg = handler.obtainMessage(126, 2, 0, Long.valueOf(checkSum));
                    msg.sendToTarget();
                }
                if (handler != null) {
                    msg = handler.obtainMessage(126, 3, 0, Integer.valueOf(writeSize));
                    msg.sendToTarget();
                }
                if (handler != null) {
                    msg = handler.obtainMessage(126, 0, 0, downloadResult);
                    msg.sendToTarget();
                }
                return ("Firmware");
            } while (false);

            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return ("Firmware");

        }

        @Override
        public final Object call() {
            return downloadFirmware();
        }

    }

    private DeviceSettings settings;
    Handler handler = null;

    private static String hwVersion;
    private static String fwVersion;

    private static int batteryLevel;

    private BluetoothGatt gatt = null;

    SeagullEnumInfo.TGecgResult ecgResult;
    private SeagullEnumInfo.TGdownResult downloadResult;
    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;
    
    
}
