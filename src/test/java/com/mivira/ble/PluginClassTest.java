package com.mivira.ble;

import static com.mivira.ble.DeviceProfile.SERVICE_UUID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import com.mivira.ble.sensor.GolfSensor;
import com.unity3d.player.UnityPlayer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

/** The plug-in's jobs as Unity calls them, against the sensor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PluginClassTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final float[] VALUES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    private Activity activity;
    private BluetoothAdapter adapter;
    private GolfSensor sensor;
    private PluginClass plugin;

    @Before
    public void setUp() throws Exception {
        // A new app process: the plug-in's static state as at class load
        for (Field field : PluginClass.class.getDeclaredFields()) {
            // Final statics are left alone; int fields go back to 0 and every other mutable static
            // to null.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == int.class ? (Object) 0 : null);
            }
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Reset per test so the plug-in reaches this test's activity, not an earlier one.
        UnityPlayer.currentActivity = activity;
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        sensor = new GolfSensor(adapter, ADDRESS, "Golf Sensor");
        plugin = new PluginClass();
    }

    private void phoneReady() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The order matters: the sensor must advertise before init() scans, and the connection only
     * completes once the sensor accepts it, after which the state reads 4.
     */
    private void connect() {
        phoneReady();
        sensor.advertise();
        plugin.init();
        sensor.acceptConnection();
    }

    private static List<String> unity() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Writes the values little-endian: the first five at offsets 23, 27, 31, 35 and 39, and the
     * rest from 48 in steps of 4. For example, the twentieth value lands at 48 + 4 * 14 = 104.
     * Bytes 43 to 47 stay zero.
     */
    private static byte[] shot(int length, float... values) {
        ByteBuffer shot = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < values.length; i++) {
            shot.putFloat(i < 5 ? 23 + 4 * i : 48 + 4 * (i - 5), values[i]);
        }
        // Fills from offset 270 with each offset's low byte, a pattern that makes a wrong 3D-data
        // slice show up in the comparison.
        for (int i = 270; i < length; i++) {
            shot.put(i, (byte) i);
        }
        return shot.array();
    }

    private void sendShot(byte[] shot) {
        // The header packet is 0x80, three zero bytes and the length big-endian: 300 = 0x012C
        // gives bytes 0x01 and 0x2C.
        sensor.send(new byte[] {(byte) 0x80, 0, 0, 0, (byte) (shot.length >> 8), (byte) shot.length});
        // Data packets are 0x90, a sequence byte of i / 18, and up to 18 payload bytes. A 300-byte
        // shot takes 17 packets, the last carrying 12 bytes. The cast wraps the sequence byte past
        // 255, as happens for the 32768-byte shot's 1821 packets.
        for (int i = 0; i < shot.length; i += 18) {
            byte[] packet = new byte[2 + Math.min(18, shot.length - i)];
            packet[0] = (byte) 0x90;
            packet[1] = (byte) (i / 18);
            System.arraycopy(shot, i, packet, 2, packet.length - 2);
            sensor.send(packet);
        }
    }

    private List<ShadowBluetoothLeScanner.ScanParams> scans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
    }

    // 1. start Bluetooth and scan

    @Test
    public void initScansForTheSensorService() {
        phoneReady();
        plugin.init();
        assertEquals(1, plugin.getBluetoothStatus());
        // The scan is filtered on the sensor's service UUID rather than on a name or address.
        assertEquals(SERVICE_UUID, scans().get(0).scanFilters().get(0).getServiceUuid().getUuid());
    }

    @Test
    public void bluetoothOffAsksToEnableItThenScansOnResult() {
        // With Bluetooth off, init() reports status 0 and starts the enable request with request
        // code 0. No scan starts until that result comes back through onActivityResult.
        plugin.init();
        assertEquals(0, plugin.getBluetoothStatus());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(0, request.requestCode);

        phoneReady();
        plugin.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals(1, scans().size());
    }

    @Test
    public void missingLocationPermissionIsRequestedAndNoScanStarts() {
        // Bluetooth is on but coarse location is not granted, so init() asks for that permission
        // and leaves the status at 0.
        shadowOf(adapter).setEnabled(true);
        plugin.init();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(scans().isEmpty());
        assertEquals(0, plugin.getBluetoothStatus());
    }

    // 2. connect to the found sensor

    @Test
    public void connectsToTheFoundSensorAndStopsScanning() {
        phoneReady();
        sensor.advertise();
        plugin.init();
        // The found address is stored in the "app_settings" preferences under "last_device".
        assertEquals(ADDRESS, activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("last_device", null));
        // State 1 holds once the device is found, before the sensor has accepted the connection.
        assertEquals(1, plugin.getStateBleconnected());
        assertEquals("Golf Sensor", plugin.getDeviceName());
        assertTrue(scans().isEmpty());

        // initializeBLE() connects again: the earlier gatt is closed and the sensor's serve()
        // receives a fresh one, which stays open.
        BluetoothGatt first = sensor.gatt;
        assertEquals(1, plugin.initializeBLE());
        assertTrue(shadowOf(first).isClosed());
        assertFalse(shadowOf(sensor.gatt).isClosed());
    }

    @Test
    public void initializeBleBeforeAnyDeviceIsFound() {
        // With no device found yet, initializeBLE() returns 3 and leaves the state at 3.
        assertEquals(3, plugin.initializeBLE());
        assertEquals(3, plugin.getStateBleconnected());
    }

    // 3. device ready

    @Test
    public void connectionEnablesNotificationsAndTellsUnity() {
        connect();
        assertEquals(4, plugin.getStateBleconnected());
        // The last write is the descriptor enabling notifications; GolfSensor.send drops every
        // packet until that write has been made.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sensor.lastWritten());
        assertTrue(unity().contains("AndroidEventHandler.onServicesDiscoveredCallback()"));
    }

    // 4. versions

    @Test
    public void versionPacketGivesHardwareAndFirmwareVersions() {
        connect();
        // Bytes 8 to 10 give the hardware version and bytes 11 to 13 the firmware version: 01 02
        // 03 reads "1.2.3" and 02 00 07 reads "2.0.7".
        sensor.send(PluginClass.hexStringToByteArray("2000000000000000010203020007"));
        assertEquals("1.2.3", plugin.getHWVersion());
        assertEquals("2.0.7", plugin.getFWVersion());
        // 0x10 at byte 10 reads as 16, so each part is printed in decimal.
        sensor.send(PluginClass.hexStringToByteArray("2000000000000000010210020007"));
        assertEquals("1.2.16", plugin.getHWVersion());
    }

    // 5. receive a shot

    @Test
    public void shotPacketsAreCollectedAndUnityIsCalled() {
        connect();
        sendShot(shot(300, VALUES));
        assertTrue(unity().contains("AndroidEventHandler.ActivateCallback(300)"));
        assertEquals(300, plugin.getNumGolfResult());
    }

    @Test
    public void shotLengthWithAByteOf0x80OrMoreCompletes() {
        connect();
        // 400 = 0x0190 has a low length byte of 0x90, and 0x8000 has a high byte of 0x80. Both are
        // negative as signed Java bytes, yet the length must still come out as 400 and 32768.
        sendShot(shot(400, VALUES));
        assertTrue(unity().contains("AndroidEventHandler.ActivateCallback(400)"));
        assertEquals(400, plugin.getNumGolfResult());
        sendShot(shot(0x8000, VALUES));
        assertTrue(unity().contains("AndroidEventHandler.ActivateCallback(32768)"));
        assertEquals(32768, plugin.getNumGolfResult());
    }

    @Test
    public void dataPacketBeforeAnyHeaderIsIgnored() {
        connect();
        // A data packet with no header before it adds nothing, so the count stays 0 and there is
        // nothing to clear.
        sensor.send(new byte[] {(byte) 0x90, 0, 1, 2, 3});
        assertEquals(0, plugin.getNumGolfResult());
        assertEquals(0, plugin.ClearGolfResult());
    }

    // 6. parse a shot

    @Test
    public void parsesTwentyValuesAndThreeDData() {
        connect();
        byte[] shot = shot(300, VALUES);
        sendShot(shot);
        plugin.parseGolfResultData();
        // The values come back comma-joined and unchanged, except the second, which was sent as 2
        // and reads 120.0.
        assertEquals("1.0,120.0,3.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0,11.0,12.0,13.0,14.0,15.0,16.0,17.0,18.0,19.0,20.0",
                plugin.tester());
        // The 30 bytes from offset 270 to the end of the 300-byte shot are returned as the 3D
        // data.
        assertArrayEquals(Arrays.copyOfRange(shot, 270, 300), plugin.getThreeDdata());
        assertEquals(30, plugin.getNumthreeDdata());
        assertEquals(30, plugin.GetGolf3DData());
        assertTrue(unity().contains("AndroidEventHandler.ActivateCallback1(TESTCHECKPOINT6)"));

        // A second parse with no new shot sends no second callback and keeps the parsed values,
        // while the received count is back at 0.
        plugin.parseGolfResultData();
        assertEquals(1, unity().stream().filter(m -> m.contains("ActivateCallback1")).count());
        assertEquals(120f, plugin.getGolfResults()[1], 0);
        assertEquals(0, plugin.getNumGolfResult());
    }

    @Test
    public void notANumberAmongTheValuesCallsTheSecondCallback() {
        connect();
        float[] values = VALUES.clone();
        // NaN as the eighth value, at offset 56, makes the parse call ActivateCallback2 in place
        // of ActivateCallback1.
        values[7] = Float.NaN;
        sendShot(shot(300, values));
        plugin.parseGolfResultData();
        assertTrue(unity().contains("AndroidEventHandler.ActivateCallback2(TESTCHECKPOINT6)"));
        assertFalse(unity().stream().anyMatch(m -> m.contains("ActivateCallback1")));
    }

    @Test
    public void parseWithoutAShotDoesNothing() {
        connect();
        plugin.parseGolfResultData();
        assertNull(plugin.getThreeDdata());
        assertFalse(unity().stream().anyMatch(m -> m.contains("ActivateCallback")));
    }

    // 7. clear

    @Test
    public void clearDropsTheShot() {
        connect();
        // ClearGolfResult returns 0 when there is nothing to clear and 1 after a parsed shot, so
        // the repeated call returns 0.
        assertEquals(0, plugin.ClearGolfResult());
        sendShot(shot(300, VALUES));
        plugin.parseGolfResultData();
        assertEquals(1, plugin.ClearGolfResult());
        assertEquals(0, plugin.ClearGolfResult());
        plugin.clearThreeDdata();
        assertNull(plugin.getThreeDdata());
        plugin.clearGolfResultBuffer();
        // After clearGolfResultBuffer, tester() has no buffer to join and throws
        // NullPointerException.
        assertThrows(NullPointerException.class, plugin::tester);
    }

    // 8. send settings

    @Test
    public void sendSettingWritesTheCommand() {
        connect();
        plugin.sendSetting(1, 5, 0.8f, 20f);
        // 0.8f appears little-endian as CDCC4C3F at bytes 2 to 5, referans 1 and measurement 5
        // follow at bytes 7 and 8, and 20f ends the command as 0000A041.
        assertEquals("1400CDCC4C3F000105000000000000A041", PluginClass.bytesToHex(sensor.lastWritten()));
    }

    @Test
    public void sendSettingDefaultsCoefficientsAndMeasurement() {
        connect();
        plugin.sendSetting(0, 20, 0, 0);
        // Zero coefficients are not sent as 00000000, and measurement 20 is sent as 0F rather than
        // 14.
        assertEquals("140048E13A3F00000F000000000000B841", PluginClass.bytesToHex(sensor.lastWritten()));
    }

    // 9. restart / standby

    @Test
    public void restartAndStandbyWriteAnEmptyValue() {
        connect();
        // Each sendSetting leaves a non-empty last write, so the empty write seen next must come
        // from the restart or standby call.
        plugin.sendSetting(0, 0, 0, 0);
        plugin.restartLE();
        assertEquals(0, sensor.lastWritten().length);
        plugin.sendSetting(0, 0, 0, 0);
        plugin.standbyLE();
        assertEquals(0, sensor.lastWritten().length);
        assertEquals(4, plugin.getStateBleconnected());
    }

    // 10. disconnect

    @Test
    public void disconnectRestartsTheSensorAndClosesTheGatt() {
        connect();
        // Disconnecting writes the empty restart value before the gatt is closed, and the state
        // then reads 0.
        plugin.disconnect();
        assertEquals(0, sensor.lastWritten().length);
        assertEquals(0, plugin.getStateBleconnected());
        assertTrue(shadowOf(sensor.gatt).isClosed());
    }

    @Test
    public void disconnectWhenNeverConnectedDoesNothing() {
        // Without a connection, disconnect() changes nothing, and the state keeps the 3 set by
        // initializeBLE().
        plugin.initializeBLE();
        plugin.disconnect();
        assertEquals(3, plugin.getStateBleconnected());
    }

    // 11. app pause

    @Test
    public void applicationBreakDisconnectsAfterTwentySeconds() throws InterruptedException {
        connect();
        // The disconnect comes 20 s after applicationBreak(), in real time: it has not happened at
        // 19 s, and polling allows up to 10 s more.
        plugin.applicationBreak();
        Thread.sleep(19000);
        assertEquals(4, plugin.getStateBleconnected());
        for (int i = 0; i < 100 && !shadowOf(sensor.gatt).isClosed(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(sensor.gatt).isClosed());
        assertEquals(0, plugin.getStateBleconnected());
    }

    @Test
    public void applicationContinueWithinTwentySecondsKeepsTheConnection() throws InterruptedException {
        connect();
        plugin.applicationBreak();
        // applicationContinue() within the 20 s cancels the pending disconnect, so the connection
        // is still open at 21 s.
        plugin.applicationContinue();
        Thread.sleep(21000);
        assertEquals(4, plugin.getStateBleconnected());
        assertFalse(shadowOf(sensor.gatt).isClosed());
    }

    // 12. conversions

    @Test
    public void conversions() {
        // Hex parsing accepts either case, while bytesToHex writes upper case in array order.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, PluginClass.hexStringToByteArray("0aFF"));
        assertEquals("3F800000", PluginClass.bytesToHex(PluginClass.float2ByteArray(1f)));
        // bytesToHexSetting writes the bytes in reverse order, giving 1f as 0000803F rather than
        // 3F800000.
        assertEquals("0000803F", PluginClass.bytesToHexSetting(PluginClass.float2ByteArray(1f)));
        assertEquals("", PluginClass.bytesToHex(null));
        assertEquals("", PluginClass.bytesToHexSetting(null));
        assertEquals("cba", PluginClass.reverseIt("abc"));
        assertEquals(2.5f, PluginClass.convertToFloat(PluginClass.float2ByteArray(2.5f)), 0);
        // -1 comes back as nine bytes, 00 followed by eight FF, while 5 comes back as the single
        // byte 05.
        assertEquals("00FFFFFFFFFFFFFFFF", PluginClass.bytesToHex(PluginClass.parseBigIntegerPositive(BigInteger.valueOf(-1))));
        assertEquals("05", PluginClass.bytesToHex(PluginClass.parseBigIntegerPositive(BigInteger.valueOf(5))));
    }
}
