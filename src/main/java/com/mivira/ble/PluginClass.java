/*
 * Connects a Unity app to a BLE sensor and turns its notifications into golf shot results. init
 * starts a scan filtered on the service UUID; the first result triggers a connect and stops
 * scanning, and once services are discovered notifications are enabled on the elapsed
 * characteristic. Each notification passes through getData, which reads a 0x20 packet as version
 * numbers, a 0x80 packet as the length of a coming result and 0x90 packets as result bytes
 * appended to a static buffer. When the announced length is reached Unity is called back, then
 * calls parseGolfResultData to decode 20 floats and getGolfResults to take them.
 */
package com.mivira.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import static com.mivira.ble.DeviceProfile.CHARACTERISTIC_ELAPSED_UUID;
import static com.mivira.ble.DeviceProfile.CHARACTERISTIC_OFFSET_UUID;
import static com.mivira.ble.DeviceProfile.SERVICE_UUID;
import static com.unity3d.player.UnityPlayer.UnitySendMessage;
import static com.unity3d.player.UnityPlayer.currentActivity;

/**
 * Nearly all state is static, so ret, the result buffer, chk and the GATT handle are shared by
 * every instance and are written from BLE callback threads as well as from Unity calls.
 */
public class PluginClass {
    public static final String BLEUnityMessageName_OnBleDidCompletePeripheralScan = "OnBleDidCompletePeripheralScan";
    /**
     * Values of ret: initializeBLE sets 0, 1 or 3, the GATT callback sets 4 on connect and 0 on
     * disconnect, and getStateBleconnected reports whichever was set last.
     */
    private static final int DEVICE_IS_READY = 4;
    private static final int STATE_BLEIS_NOT_ON = 3;
    private static final int STATE_BLECONNECTED = 1;
    private static int STATE_BLEFAILED = 0;
    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult matches it to restart the
     * scan.
     */
    private static final int REQUEST_ENABLE_BT = 0;
    /**
     * Request code passed with the coarse-location permission request.
     */
    private static final int REQUEST_ACCESS_COARSE = 2;
    private static final String TAG = "ClientActivity";
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Scanned devices keyed by BluetoothDevice.hashCode, so a device reported again replaces its
     * own entry instead of adding one.
     */
    private SparseArray<BluetoothDevice> mDevices;
    /**
     * Most recent scan result; initializeBLE treats null as nothing found yet and then reassigns
     * it while walking mDevices.
     */
    private BluetoothDevice mDevice;
    /**
     * Characteristic from the latest notification, stored by onCharacteristicChanged just before
     * getData reads its value.
     */
    private BluetoothGattCharacteristic charac;
    /**
     * Shared GATT connection used by every write; replaced, with the old one closed, each time
     * initializeBLE connects.
     */
    private static BluetoothGatt mConnectedGatt;

    public static String mDeviceName = "";
    public static int ret;
    public static int[] threeDdata3;

    /**
     * Counts 0x90 data packets as they arrive.
     */
    private static int errorChecker;
    /**
     * 1 when startScan got as far as starting a scan, 0 when it stopped at a permission or adapter
     * check.
     */
    private static int bluetoothStatus;
    private static Timer t;
    private static Date startTime;

    /**
     * Twenty decoded result values in fixed order, filled by parseGolfResultData; null before the
     * first parse and after clearGolfResultBuffer.
     */
    private static float[] golfResultArray;
    /**
     * Result length in bytes announced by the last 0x80 packet; getGolfResults sets it to 0, which
     * makes parseGolfResultData do nothing until the next header.
     */
    private static int numOfGolfResult;
    /**
     * Same announced length, used as the reassembly target; unlike numOfGolfResult it is not
     * zeroed by getGolfResults.
     */
    private static int numOfGolfResult1;
    /**
     * Reassembly buffer for 0x90 payloads; GolfResultCounter is the next write index into it.
     */
    public static byte[] GolfResult;
    public static byte[] threeDdata;
    private static int numThreeDdata;
    public static int GolfResultCounter;
    /**
     * Final buffer size for the current result: the announced length rounded down to a multiple of
     * 20 plus 40, e.g. 305 bytes gives (15 + 2) * 20 = 340.
     */
    private static int golfResultCapacity;
    private byte bp_init;
    /**
     * Gate for the Unity callback in parseGolfResultData: 0 lets a callback through, 1 after a
     * valid shot blocks further ones until getGolfResults resets it.
     */
    private static int chk;
    private byte cp_init;

    private static String FWVersion;
    private static String HWVersion;


    /**
     * Uppercase digits, so hex strings from bytesToHex compare against uppercase literals such as
     * "EE".
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static final String APP_SETTINGS = "app_settings";
    private static final String LAST_DEVICE = "last_device";

    private static final BigInteger TWO_COMPL_REF = BigInteger.ONE.shiftLeft(64); // 2^64 for 2s compl

    /**
     * Must run before any other call: it takes the adapter from the current Unity activity and
     * starts a scan, which may instead raise the enable-Bluetooth prompt or a permission request
     * and return without scanning.
     */
    public void init() {
        mBluetoothManager = (BluetoothManager) currentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();


        mDevices = new SparseArray<BluetoothDevice>();

        startScan();


    }

    /**
     * ret changes asynchronously, so polling this sees 1 after connectGatt is issued, 4 once the
     * link is up and 0 after a disconnect.
     */
    public int getStateBleconnected() {
        return ret;
    }

    /**
     * The empty write happens before disconnect because restartLE needs the service on a live
     * connection; the GATT itself is closed later in onConnectionStateChange.
     */
    public void disconnect() {
        if (mConnectedGatt != null) {
            restartLE();
            mConnectedGatt.disconnect();
            ret = STATE_BLEFAILED;
        }
    }

    /**
     * Connects to scanned devices only when mDevice is set, otherwise returns 3. It walks every
     * entry in mDevices, and because each connect closes the previous GATT, only the last entry
     * stays connected and its name, or its address when the name is null, becomes mDeviceName.
     * Returns 1 once a connect has been issued; the link is not up yet at that point.
     */
    public int initializeBLE() {
        UnitySendMessage("AndroidEventHandler", "Logger", mDevice == null ? "mDevice NULL" : String.valueOf(mDevices.size()));
        // Start from 0 so an empty device map still reports failure.
        ret = STATE_BLEFAILED;
        String deviceName;
        if (mDevice != null) {
            for (int i = 0; i < mDevices.size(); i++) {
                mDevice = mDevices.valueAt(i);

                if (mDevice != null) {
                    deviceName = "DeviceName:" + mDevice.getAddress();
                    UnitySendMessage("AndroidEventHandler", "FirebaseLogger", deviceName);
                } else {
                    deviceName = "mDevice Null";
                    UnitySendMessage("AndroidEventHandler", "FirebaseLogger", deviceName);
                }

                if (mDevice.getAddress() != null) {
                    // Close the earlier connection so its GATT client is released before the
                    // handle is overwritten.
                    if (mConnectedGatt != null) mConnectedGatt.close();
                    mConnectedGatt = mDevice.connectGatt(currentActivity, false, mGattCallback);
                    mDeviceName = mDevice.getName() != null ? mDevice.getName() : mDevice.getAddress();
                    ret = STATE_BLECONNECTED;
                }
            }
        } else {
            ret = STATE_BLEIS_NOT_ON;

        }
        return ret;
    }

    /**
     * Only a RESULT_OK answer to the enable prompt restarts the scan; a refusal leaves scanning
     * off.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            startScan();
        }
    }

    /**
     * Has side effects: a disabled or missing adapter raises the enable prompt, and a missing
     * location permission raises the permission request; either way it returns false without
     * waiting for the answer.
     */
    private boolean hasPermissions() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            requestBluetoothEnable();
            return false;
        } else if (!hasLocationPermissions()) {
            requestLocationPermission();
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestBluetoothEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        currentActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * checkSelfPermission exists from API 23, so this call needs that level at runtime.
     */
    private boolean hasLocationPermissions() {
        return currentActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermission() {
        currentActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE);
    }

    /**
     * Scans only for advertisers of SERVICE_UUID in balanced mode, with results going to
     * mScanCallback; bluetoothStatus records whether the scan was started.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScan() {
        if (!hasPermissions() || mBluetoothAdapter == null) {
            bluetoothStatus = 0;
            UnitySendMessage("AndroidEventHandler", "Logger", mBluetoothManager == null ? "izin yok yada mBluetoothAdapter NULL" : "IZIN VAR");
            return;
        }
        bluetoothStatus = 1;

        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(DeviceProfile.SERVICE_UUID)).build();
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(scanFilter);

        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

        mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mScanCallback);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScan() {
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
    }

    /**
     * Routes single and batched results alike through processResult; a failed scan is ignored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback mScanCallback = new ScanCallback() {


        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            processResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                processResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {

        }

        // Remembers the device, stores its address under last_device in the app_settings
        // preferences, connects and stops the scan, so the first matching advertisement ends
        // scanning. In a batch every result repeats these steps.
        private void processResult(ScanResult result) {


            mDevice = result.getDevice();
            result.getScanRecord();
            mDevices.put(mDevice.hashCode(), mDevice);
            currentActivity.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)
                    .edit().putString(LAST_DEVICE, mDevice.getAddress())
                    .apply();


            initializeBLE();
            stopScan();
        }


    };


    /**
     * Builds a settings command as a hex string and writes it to the offset characteristic.
     * Layout: 14 00, coef1 as four little-endian float bytes (0.73 when 0), a zero byte, referans,
     * measurement, four zero bytes, coef2 (23 when 0), 17 bytes in all. Needs a connected GATT
     * with services discovered, or getService returns null.
     */
    public void sendSetting(int referans, int measurement, float coef1, float coef2) {
        String cmd = "";
        cmd += "1400";
        byte[] ballInterval = {0x01};


        if (coef1 != 0) {
            byte[] rintData = float2ByteArray(coef1);
            // bytesToHexSetting reverses the big-endian bytes of float2ByteArray, so the device
            // receives the float little-endian: 1.0f (3F 80 00 00) is sent as 00 00 80 3F.
            cmd += bytesToHexSetting(rintData);

        } else if (coef1 == 0) {
            byte[] rintData = float2ByteArray(0.73f);
            cmd += bytesToHexSetting(rintData);
        }

        // ballInterval is reused as a one-byte scratch array for each following field.
        ballInterval[0] = 0;
        cmd += bytesToHexSetting(ballInterval);

        // Only 0 and 1 are written; any other referans appends nothing and shifts every later
        // field one byte earlier.
        if (referans == 0) {
            ballInterval[0] = 0;
            cmd += bytesToHexSetting(ballInterval);
        } else if (referans == 1) {
            ballInterval[0] = 1;
            cmd += bytesToHexSetting(ballInterval);
        }


        // 0 through 14 are sent as given; any other value, negative ones included, is sent as 15.
        if (measurement == 0) {
            ballInterval[0] = 0;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 1) {
            ballInterval[0] = 1;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 2) {
            ballInterval[0] = 2;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 3) {
            ballInterval[0] = 3;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 4) {
            ballInterval[0] = 4;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 5) {
            ballInterval[0] = 5;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 6) {
            ballInterval[0] = 6;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 7) {
            ballInterval[0] = 7;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 8) {
            ballInterval[0] = 8;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 9) {
            ballInterval[0] = 9;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 10) {
            ballInterval[0] = 10;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 11) {
            ballInterval[0] = 11;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 12) {
            ballInterval[0] = 12;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 13) {
            ballInterval[0] = 13;
            cmd += bytesToHexSetting(ballInterval);
        } else if (measurement == 14) {
            ballInterval[0] = 14;
            cmd += bytesToHexSetting(ballInterval);
        } else {
            ballInterval[0] = 15;
            cmd += bytesToHexSetting(ballInterval);
        }


        byte[] swing = {0x00};
        cmd += bytesToHexSetting(swing);

        cmd += bytesToHexSetting(swing);

        cmd += bytesToHexSetting(swing);
        cmd += bytesToHexSetting(swing);

        if (coef2 != 0) {
            byte[] rintData = float2ByteArray(coef2);
            cmd += bytesToHexSetting(rintData);

        } else if (coef2 == 0) {
            byte[] rintData = float2ByteArray(23f);
            cmd += bytesToHexSetting(rintData);
        }


        byte[] data = hexStringToByteArray(cmd);

        BluetoothGattCharacteristic charac = mConnectedGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_OFFSET_UUID);
        charac.setValue(data);


        // writeCharacteristic only reports whether the write was queued; that boolean is what gets
        // logged to Unity.
        UnitySendMessage("AndroidEventHandler", "Logger", String.valueOf(mConnectedGatt.writeCharacteristic(charac)));

    }

    /**
     * Parses two hex digits per byte, e.g. "1400" gives {0x14, 0x00}; an odd-length string throws
     * on the missing last digit.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * ByteBuffer defaults to big-endian, so 1.0f gives 3F 80 00 00.
     */
    public static byte[] float2ByteArray(float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }


    // Hex string of the bytes in reversed byte order
    public static String bytesToHexSetting(byte[] bytes) {
        if (bytes != null) {
            // Each byte is written low nibble first and the whole string is then reversed, which
            // restores each byte's digits and reverses the byte order: {0x12, 0xAB} gives "21BA",
            // reversed to "AB12". Null gives "".
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v & 0x0F];
                hexChars[j * 2 + 1] = hexArray[v >>> 4];

            }
            String str = new String(hexChars);
            return reverseIt(str);
        } else
            return "";
    }

    /**
     * Uppercase big-endian hex, e.g. {0x20, 0x0A} gives "200A"; getData dispatches on the first
     * two characters of this string.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes != null) {
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];

            }
            return new String(hexChars);
        } else
            return "";
    }

    /**
     * Reverses character by character, not byte by byte.
     */
    public static String reverseIt(String source) {
        final int len = source.length();
        final StringBuilder dest = new StringBuilder(len);

        for (int i = (len - 1); i >= 0; i--)
            dest.append(source.charAt(i));

        return dest.toString();
    }

    /**
     * Writes an empty value to the offset characteristic; disconnect relies on this while the
     * connection is still open.
     */
    public void restartLE() {
        BluetoothGattCharacteristic charac = mConnectedGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_OFFSET_UUID);
        charac.setValue(new byte[0]);
        mConnectedGatt.writeCharacteristic(charac);
    }

    /**
     * Sends the same empty write to the offset characteristic as restartLE.
     */
    public void standbyLE() {
        BluetoothGattCharacteristic charac = mConnectedGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_OFFSET_UUID);
        charac.setValue(new byte[0]);
        mConnectedGatt.writeCharacteristic(charac);
    }

    /**
     * Decodes the buffer filled by getData once numOfGolfResult is positive; fields are four-byte
     * little-endian floats at fixed offsets from 23 to 107, with single bytes at 22 and 43 and
     * bytes 44 to 47 skipped. Requires GolfResult to hold numOfGolfResult bytes and
     * numOfGolfResult to be at least 270.
     */
    public void parseGolfResultData() {
        if (numOfGolfResult > 0) {
            Log.d(" ParseGolfResultData", " start");
            byte[] float3tempInt = new byte[4];
            golfResultArray = new float[20];

            // Bytes 0-3 hold the shot id and bytes 18-21 g_eT, neither of which is reported
            bp_init = GolfResult[22];

            // ballspeed_initial
            float3tempInt[0] = GolfResult[23];
            float3tempInt[1] = GolfResult[24];
            float3tempInt[2] = GolfResult[25];
            float3tempInt[3] = GolfResult[26];
            float objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[0] = objTrack;

            // ballspin
            float3tempInt[0] = GolfResult[27];
            float3tempInt[1] = GolfResult[28];
            float3tempInt[2] = GolfResult[29];
            float3tempInt[3] = GolfResult[30];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            // The sign is dropped and the value scaled by 60, e.g. a raw -50.0 becomes 3000.0.
            golfResultArray[1] = Math.abs(objTrack * 60);

            // ballfly
            float3tempInt[0] = GolfResult[31];
            float3tempInt[1] = GolfResult[32];
            float3tempInt[2] = GolfResult[33];
            float3tempInt[3] = GolfResult[34];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[2] = objTrack;

            // basline
            float3tempInt[0] = GolfResult[35];
            float3tempInt[1] = GolfResult[36];
            float3tempInt[2] = GolfResult[37];
            float3tempInt[3] = GolfResult[38];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[3] = objTrack;

            // jitter
            float3tempInt[0] = GolfResult[39];
            float3tempInt[1] = GolfResult[40];
            float3tempInt[2] = GolfResult[41];
            float3tempInt[3] = GolfResult[42];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[4] = objTrack;

            //cp_init
            this.cp_init = GolfResult[43];

            // club_speed
            float3tempInt[0] = GolfResult[48];
            float3tempInt[1] = GolfResult[49];
            float3tempInt[2] = GolfResult[50];
            float3tempInt[3] = GolfResult[51];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[5] = objTrack;

            // club_delta
            float3tempInt[0] = GolfResult[52];
            float3tempInt[1] = GolfResult[53];
            float3tempInt[2] = GolfResult[54];
            float3tempInt[3] = GolfResult[55];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[6] = objTrack;

            // club_launch
            float3tempInt[0] = GolfResult[56];
            float3tempInt[1] = GolfResult[57];
            float3tempInt[2] = GolfResult[58];
            float3tempInt[3] = GolfResult[59];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[7] = objTrack;

            // c_spin
            float3tempInt[0] = GolfResult[60];
            float3tempInt[1] = GolfResult[61];
            float3tempInt[2] = GolfResult[62];
            float3tempInt[3] = GolfResult[63];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[8] = objTrack;

            // axis
            float3tempInt[0] = GolfResult[64];
            float3tempInt[1] = GolfResult[65];
            float3tempInt[2] = GolfResult[66];
            float3tempInt[3] = GolfResult[67];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[9] = objTrack;

            // carry
            float3tempInt[0] = GolfResult[68];
            float3tempInt[1] = GolfResult[69];
            float3tempInt[2] = GolfResult[70];
            float3tempInt[3] = GolfResult[71];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[10] = objTrack;

            // ap_status
            float3tempInt[0] = GolfResult[72];
            float3tempInt[1] = GolfResult[73];
            float3tempInt[2] = GolfResult[74];
            float3tempInt[3] = GolfResult[75];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[11] = objTrack;

            // ap_lat
            float3tempInt[0] = GolfResult[76];
            float3tempInt[1] = GolfResult[77];
            float3tempInt[2] = GolfResult[78];
            float3tempInt[3] = GolfResult[79];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[12] = objTrack;

            // ap_lon
            float3tempInt[0] = GolfResult[80];
            float3tempInt[1] = GolfResult[81];
            float3tempInt[2] = GolfResult[82];
            float3tempInt[3] = GolfResult[83];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[13] = objTrack;

            // ap_alt
            float3tempInt[0] = GolfResult[84];
            float3tempInt[1] = GolfResult[85];
            float3tempInt[2] = GolfResult[86];
            float3tempInt[3] = GolfResult[87];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[14] = objTrack;

            // ap_temp
            float3tempInt[0] = GolfResult[88];
            float3tempInt[1] = GolfResult[89];
            float3tempInt[2] = GolfResult[90];
            float3tempInt[3] = GolfResult[91];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[15] = objTrack;

            // ap_rh
            float3tempInt[0] = GolfResult[92];
            float3tempInt[1] = GolfResult[93];
            float3tempInt[2] = GolfResult[94];
            float3tempInt[3] = GolfResult[95];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[16] = objTrack;

            // ap_dew
            float3tempInt[0] = GolfResult[96];
            float3tempInt[1] = GolfResult[97];
            float3tempInt[2] = GolfResult[98];
            float3tempInt[3] = GolfResult[99];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[17] = objTrack;

            // ap_pressure
            float3tempInt[0] = GolfResult[100];
            float3tempInt[1] = GolfResult[101];
            float3tempInt[2] = GolfResult[102];
            float3tempInt[3] = GolfResult[103];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[18] = objTrack;

            // ap_density
            float3tempInt[0] = GolfResult[104];
            float3tempInt[1] = GolfResult[105];
            float3tempInt[2] = GolfResult[106];
            float3tempInt[3] = GolfResult[107];
            objTrack = ByteBuffer.wrap(float3tempInt).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            golfResultArray[19] = objTrack;

            // Everything after the first 270 bytes is 3D data
            numThreeDdata = numOfGolfResult - 270;
            int j = 0;
            threeDdata = new byte[numThreeDdata];
            for (int i = 270; i < numOfGolfResult && j < numThreeDdata; i++, j++) {
                threeDdata[j] = GolfResult[i];
            }

            // Notifies Unity only while chk is 0: a shot with no NaN sends ActivateCallback1 and
            // sets chk so later parses stay silent until getGolfResults; a NaN sends
            // ActivateCallback2 and leaves chk at 0 so a later parse can still report.
            if (chk == 0) {
                if (IsShotsValid()) {
                    chk++;
                    UnitySendMessage("AndroidEventHandler", "Logger", "ACTIVATECALLBACK");
                    UnitySendMessage("AndroidEventHandler", "ActivateCallback1", "TESTCHECKPOINT6");
                } else {
                    UnitySendMessage("AndroidEventHandler", "Logger", "ShotValidDegil");
                    UnitySendMessage("AndroidEventHandler", "ActivateCallback2", "TESTCHECKPOINT6");

                }
            }

        }

    }

    /**
     * Checks only for NaN; infinities and out-of-range values pass.
     */
    private boolean IsShotsValid() {
        for (int i = 0; i < 20; i++) {

            if (Float.isNaN(golfResultArray[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a negative 64-bit value to its unsigned equivalent by adding 2^64, e.g. -1 becomes 2^64
     * - 1, whose byte array is nine bytes, a leading 00 then eight FF. Values below -2^64 stay
     * negative.
     */
    public static byte[] parseBigIntegerPositive(BigInteger b) {
        if (b.compareTo(BigInteger.ZERO) < 0) {
            b = b.add(TWO_COMPL_REF);
        }
        return b.toByteArray();
    }

    public void clearGolfResultBuffer() {
        golfResultArray = null;
    }

    public void clearThreeDdata() {
        threeDdata = null;
    }

    public int getNumGolfResult() {
        return numOfGolfResult;
    }

    public int getNumthreeDdata() {
        return numThreeDdata;
    }


    /**
     * Hands Unity the array parseGolfResultData built, by reference, and resets numOfGolfResult
     * and chk so the next shot can be parsed and reported. Throws if no parse has run or the
     * buffer was cleared.
     */
    public float[] getGolfResults() {
        String resultStr = "";
        numOfGolfResult = 0;
        for (int i = 0; i < 20; i++) {
            resultStr += String.valueOf(golfResultArray[i]);
            if (i < 20 - 1) {
                resultStr += ",";
            }
        }
        chk = 0;

        return golfResultArray;
    }

    /**
     * Joins the 20 values with commas, e.g. "1.0,2.5,...", for logging; needs a parsed result.
     */
    public String tester() {
        String resultStr = "";
        for (int i = 0; i < 20; i++) {
            resultStr += String.valueOf(golfResultArray[i]);
            if (i < 20 - 1) {
                resultStr += ",";
            }
        }
        return resultStr;
    }

    public byte[] getThreeDdata() {
        return threeDdata;
    }

    public int[] getThreeDdata3() {
        return threeDdata3;
    }

    /**
     * Returns the 3D byte count, the same value as getNumthreeDdata.
     */
    public int GetGolf3DData() {
        return numThreeDdata;
    }

    public String getHWVersion() {
        return HWVersion;
    }

    public String getFWVersion() {
        return FWVersion;
    }


    /**
     * Runs on a Bluetooth callback thread, so getData and the static state it writes are touched
     * off the Unity thread.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // ret becomes 4 before discovery finishes, so writes such as sendSetting can still
                // fail until onServicesDiscovered has run.
                gatt.discoverServices();
                ret = DEVICE_IS_READY;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing here releases the client; mConnectedGatt still points at the closed
                // object until the next initializeBLE.
                gatt.close();
                ret = STATE_BLEFAILED;
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);

            // Both steps are needed: setCharacteristicNotification only enables local delivery,
            // while writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor tells
            // the device to send. Unity is told once per matching service.
            for (BluetoothGattService svc : mConnectedGatt.getServices()) {
                if (SERVICE_UUID.equals(svc.getUuid())) {
                    BluetoothGattCharacteristic characteristic = svc.getCharacteristic(CHARACTERISTIC_ELAPSED_UUID);
                    mConnectedGatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DeviceProfile.CLIENT_CHARACTERISTIC_CONFIG_UUID);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mConnectedGatt.writeDescriptor(descriptor);
                    UnitySendMessage("AndroidEventHandler", "onServicesDiscoveredCallback", "");
                }
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // The decoded value is discarded; only the log message reaches Unity.
            DeviceProfile.unsignedIntFromBytes(characteristic.getValue());
            UnitySendMessage("AndroidEventHandler", "Logger", "KARAKTERISTIK KAYIT");
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // getData reads this field rather than a parameter, so it must be set first.
            charac = characteristic;
            getData();

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Integer str = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            hex = String.format("", str);
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

        }
    };

    /**
     * new Handler() binds to the Looper of the thread that constructs this object, and throws if
     * that thread has none.
     */
    private Handler mHandler = new Handler();

    public String hex = "";

    /**
     * Dispatches each notification on its first byte as hex; only 0x20, 0x80 and 0x90 are handled
     * and any other value is ignored.
     */
    public void getData() {


        byte[] b = charac.getValue();

        String valString = bytesToHex(b);
        // Version packet: bytes 8 to 10 are the hardware version and 11 to 13 the firmware
        // version, each byte printed as an unsigned decimal, e.g. 01 02 0A gives "1.2.10". The
        // packet needs at least 14 bytes.
        if (valString.startsWith("20")) {
            byte[] R = {b[8]};
            HWVersion = "";
            FWVersion = "";

            HWVersion += Integer.parseInt(bytesToHex(R), 16);
            HWVersion += ".";
            byte[] C = {b[9]};
            HWVersion += Integer.parseInt(bytesToHex(C), 16);
            HWVersion += ".";
            byte[] T = {b[10]};
            HWVersion += Integer.parseInt(bytesToHex(T), 16);


            byte[] R1 = {b[11]};
            FWVersion += Integer.parseInt(bytesToHex(R1), 16);
            FWVersion += ".";
            byte[] C1 = {b[12]};
            FWVersion += Integer.parseInt(bytesToHex(C1), 16);
            FWVersion += ".";
            byte[] T1 = {b[13]};
            FWVersion += Integer.parseInt(bytesToHex(T1), 16);
        }


        if (valString.startsWith("80")) {

            // Header: bytes 2 to 5 hold the result length big-endian, e.g. 00 00 01 0E gives 270.
            // Java bytes are signed, so any of bytes 3 to 5 at 0x80 or above sign-extends and
            // turns the combined value negative.
            numOfGolfResult = (charac.getValue()[2]) << 24 | (charac.getValue()[3]) << 16 | (charac.getValue()[4]) << 8 | (charac.getValue()[5]);
            numOfGolfResult1 = (charac.getValue()[2]) << 24 | (charac.getValue()[3]) << 16 | (charac.getValue()[4]) << 8 | (charac.getValue()[5]);
            int a = (charac.getValue()[2]) << 24;
            int b1 = (charac.getValue()[3]) << 16;
            int c = (charac.getValue()[4]) << 8;
            int d = (charac.getValue()[5]);
            UnitySendMessage("AndroidEventHandler", "Logger", "" + String.valueOf(a));
            UnitySendMessage("AndroidEventHandler", "Logger", "" + String.valueOf(b1));
            UnitySendMessage("AndroidEventHandler", "Logger", "" + String.valueOf(c));
            UnitySendMessage("AndroidEventHandler", "Logger", "" + String.valueOf(d));
            // Masking the lower three parts undoes that sign extension: 00 00 00 C8 first yields
            // -56, then 200. The top byte is not masked.
            if (numOfGolfResult1 < 0) {
                numOfGolfResult = a | b1 & 0xFF0000 | c & 0xFF00 | d & 0xFF;
                numOfGolfResult1 = numOfGolfResult;
            }

            golfResultCapacity = ((int) (numOfGolfResult1 / 20.0F) + 2) * 20;
            // The buffer starts empty and grows as data arrives; a 0x90 packet before any header
            // finds GolfResult null.
            GolfResult = new byte[0];
            GolfResultCounter = 0;
        }
        // Data packet: payload starts at byte 2 and is appended until the announced length is
        // reached; bytes beyond it are dropped.
        if (valString.startsWith("90")) {
            int i = 2;
            while (i < charac.getValue().length) {

                if (GolfResultCounter >= numOfGolfResult1) {
                    break;
                }
                // Growth doubles from the current length but stops at golfResultCapacity: for 300
                // announced bytes the buffer goes 1, 2, 4 up to 256, then 340.
                if (GolfResultCounter >= GolfResult.length) {
                    growGolfResult(GolfResultCounter + 1);
                }
                GolfResult[GolfResultCounter++] = charac.getValue()[i++];
            }


            errorChecker++;

            // Once complete, the buffer is zero-padded to golfResultCapacity and Unity gets
            // ActivateCallback with the byte count; the numOfGolfResult1 > 0 test keeps a
            // zero-length header from firing it.
            if (GolfResultCounter >= numOfGolfResult1 && numOfGolfResult1 > 0) {
                if (golfResultCapacity > GolfResult.length) {
                    growGolfResult(golfResultCapacity);
                }

                if (numOfGolfResult < 0) {
                    UnitySendMessage("AndroidEventHandler", "Logger", "HATALI VURUS");
                    if (valString.substring(2, 4).equals("EE")) {
                        UnitySendMessage("AndroidEventHandler", "ActivateCallback2", "TESTCHECKPOINT6");
                    }
                    return;
                }
                UnitySendMessage("AndroidEventHandler", "ActivateCallback", String.valueOf(numOfGolfResult));
            }

        }

    }

    /**
     * Grows to at least minLength, normally by doubling; past Integer.MAX_VALUE / 2 it uses
     * MAX_VALUE - 8 so the doubling cannot overflow. The size is capped at golfResultCapacity only
     * when that capacity already covers minLength, and the array never shrinks.
     */
    private static void growGolfResult(int minLength) {
        int length = Math.max(minLength, GolfResult.length > Integer.MAX_VALUE / 2 ? Integer.MAX_VALUE - 8 : GolfResult.length * 2);
        if (golfResultCapacity >= minLength) {
            length = Math.min(length, golfResultCapacity);
        }
        if (length > GolfResult.length) {
            GolfResult = Arrays.copyOf(GolfResult, length);
        }
    }

    /**
     * Reads big-endian, unlike the little-endian fields in parseGolfResultData; fewer than four
     * bytes throws BufferUnderflowException.
     */
    public static float convertToFloat(byte[] array) {
        ByteBuffer buffer = ByteBuffer.wrap(array);
        return buffer.getFloat();
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Starts a 20-second grace period on pause: any previous timer is cancelled, and if
     * applicationContinue has not cleared startTime when the timer fires, the connection is
     * dropped through disconnect. The task runs on the timer's own thread.
     */
    public void applicationBreak() {
        startTime = new Date();
        UnitySendMessage("AndroidEventHandler", "Logger", startTime + "");
        if (t != null) t.cancel();
        t = new java.util.Timer();
        t.schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        if (startTime != null) {
                            disconnect();
                        }
                        // Cancelling after the single run ends the timer's thread.
                        t.cancel();
                    }
                },
                20000
        );

    }

    /**
     * Must follow applicationBreak, or startTime and t are null. Seconds are truncated, e.g. 19900
     * ms counts as 19 and still cancels; at 20 s or more nothing is done, since the timer has
     * fired or is about to.
     */
    public void applicationContinue() {
        Date start = startTime;
        Date end = new Date();
        long diff = end.getTime() - start.getTime();
        long seconds = diff / 1000;
        if (seconds < 20) {
            //stop timer
            t.cancel();
            startTime = null;
            UnitySendMessage("AndroidEventHandler", "Logger", seconds + "");
        }
    }

    /**
     * Goes through hasPermissions, so asking for status can itself raise the enable prompt or the
     * permission request.
     */
    public int getBluetoothStatus() {
        if (!hasPermissions() || mBluetoothAdapter == null) return 0;
        return 1;

    }


    /**
     * Returns 1 when a buffer was dropped and 0 when none existed; until the next 0x80 header
     * arrives, a data packet would find GolfResult null.
     */
    public int ClearGolfResult() {
        if (GolfResult != null) {
            GolfResult = null;

            return 1;
        }
        return 0;
    }


}
