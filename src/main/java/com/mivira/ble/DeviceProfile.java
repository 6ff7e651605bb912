package com.mivira.ble;

import java.util.UUID;

/**
 * The golf sensor's GATT profile as the plug-in sees it. The service and characteristic UUIDs are this
 * plug-in's own choice: set them to the sensor's.
 */
public class DeviceProfile {
    public static final UUID SERVICE_UUID = UUID.fromString("48476885-67b0-43ed-b138-897799fc7469");
    // The sensor notifies its packets (versions, shot header, shot data) on this characteristic
    public static final UUID CHARACTERISTIC_ELAPSED_UUID = UUID.fromString("632bf935-9686-441a-9254-57f52c9ee6f8");
    // Settings and restart / standby commands are written to this characteristic
    public static final UUID CHARACTERISTIC_OFFSET_UUID = UUID.fromString("4bbf653d-0c18-4447-8c07-95b145ad0afe");
    // Standard client characteristic configuration descriptor (0x2902)
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Bytes, least significant first, read back as an unsigned value
    public static long unsignedIntFromBytes(byte[] bytes) {
        long value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = value << 8 | (bytes[i] & 0xFF);
        }
        return value;
    }
}
