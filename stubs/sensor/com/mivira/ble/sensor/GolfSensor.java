package com.mivira.ble.sensor;

import static com.mivira.ble.DeviceProfile.CHARACTERISTIC_ELAPSED_UUID;
import static com.mivira.ble.DeviceProfile.CHARACTERISTIC_OFFSET_UUID;
import static com.mivira.ble.DeviceProfile.CLIENT_CHARACTERISTIC_CONFIG_UUID;
import static com.mivira.ble.DeviceProfile.SERVICE_UUID;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the BLE golf sensor (a device), run under Robolectric. It advertises the sensor's
 * service, serves its GATT profile on each connection, accepts the connection when told, sends the
 * notification packets it is given once notifications are enabled, and tells what was last written
 * to it. It computes nothing for the plug-in: it only carries bytes.
 */
public class GolfSensor {
    private final BluetoothDevice device;
    public BluetoothGatt gatt;
    private final BluetoothAdapter adapter;
    private BluetoothGattCharacteristic elapsed;

    public GolfSensor(BluetoothAdapter adapter, String address, String name) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::serve);
    }

    /** Makes the next scan of the phone find this sensor: an advertisement with flags and the service UUID. */
    public void advertise() {
        ByteBuffer record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        record.putLong(SERVICE_UUID.getLeastSignificantBits()).putLong(SERVICE_UUID.getMostSignificantBits());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    private void serve(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        elapsed = new BluetoothGattCharacteristic(CHARACTERISTIC_ELAPSED_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        elapsed.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(elapsed);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC_OFFSET_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(elapsed);
    }

    public void acceptConnection() {
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Sends one notification packet, if the phone has enabled notifications. */
    public void send(byte[] packet) {
        byte[] config = elapsed.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID).getValue();
        if (Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            elapsed.setValue(packet);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, elapsed, packet);
        }
    }

    public byte[] lastWritten() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }
}
