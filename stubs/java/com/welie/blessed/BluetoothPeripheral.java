// Stand-in for the BLESSED Bluetooth LE library's peripheral, and for the watch behind it. The
// watch holds the firmware service (control, data, and the control's notification descriptor) and
// the config characteristic, takes writes in order and answers on the control characteristic while
// its notifications are on, each answer after the write's own callback. It checks the size and the
// CRC16 (old flow) or CRC32 (new flow) it was told against the bytes it received. The MTU is
// granted up to 247; the new flow's chunk length is the system property watch.chunk.
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

public class BluetoothPeripheral {
    private static final byte SUCCESS = 0x01, FAILURE = 0x02;
    private final String name;
    private final Handler handler;
    private final Map<UUID, BluetoothGattService> services = new HashMap<>();
    private final BluetoothGattCharacteristic control, data;
    private final int chunkLength = Integer.getInteger("watch.chunk", 2048);
    private BluetoothCentralManagerCallback central;
    private BluetoothPeripheralCallback callback;
    private int mtu = 23;
    private boolean notifying;
    private boolean newFlow;
    private int size;
    private long crc;
    private int nextOffset;
    /** What the watch holds, for a look from outside. */
    public boolean connected;
    public int dataWrites;
    public byte[] config;
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();

    BluetoothPeripheral(String name, Handler handler) {
        this.name = name;
        this.handler = handler;
        control = characteristic("00001530-0000-3512-2118-0009af100700", "00001531-0000-3512-2118-0009af100700");
        control.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        data = characteristic("00001530-0000-3512-2118-0009af100700", "00001532-0000-3512-2118-0009af100700");
        characteristic("0000fee0-0000-1000-8000-00805f9b34fb", "00000003-0000-3512-2118-0009af100700");
    }

    private BluetoothGattCharacteristic characteristic(String service, String uuid) {
        BluetoothGattService gattService = services.computeIfAbsent(UUID.fromString(service),
                key -> new BluetoothGattService(key, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
        gattService.addCharacteristic(characteristic);
        return characteristic;
    }

    void connect(BluetoothCentralManagerCallback central, BluetoothPeripheralCallback callback) {
        this.central = central;
        this.callback = callback;
        handler.post(() -> {
            connected = true;
            central.onConnectedPeripheral(this);
            callback.onServicesDiscovered(this);
        });
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return "C8:0F:10:5A:00:01";
    }

    /** The stand-in keeps no services cache: its services are always the watch's own. */
    public boolean clearServicesCache() {
        return true;
    }

    public void cancelConnection() {
        handler.post(() -> {
            connected = false;
            central.onDisconnectedPeripheral(this, HciStatus.SUCCESS);
        });
    }

    public boolean requestMtu(int requested) {
        handler.post(() -> {
            mtu = Math.min(requested, 247);
            callback.onMtuChanged(this, mtu, GattStatus.SUCCESS);
        });
        return true;
    }

    public int getCurrentMtu() {
        return mtu;
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        BluetoothGattService gattService = services.get(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    public boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        handler.post(() -> {
            notifying = enable;
            callback.onNotificationStateUpdate(this, characteristic, GattStatus.SUCCESS);
        });
        return true;
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        handler.post(() -> callback.onDescriptorWrite(this, value, descriptor, GattStatus.SUCCESS));
        return true;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, WriteType writeType) {
        byte[] bytes = value.clone();
        handler.post(() -> {
            if (bytes.length > mtu - 3) {
                callback.onCharacteristicWrite(this, bytes, characteristic, GattStatus.INVALID_ATTRIBUTE_VALUE_LENGTH);
                return;
            }
            callback.onCharacteristicWrite(this, bytes, characteristic, GattStatus.SUCCESS);
            byte[] reply = null;
            if (characteristic == control) {
                reply = command(bytes);
            } else if (characteristic == data) {
                reply = receive(bytes);
            } else {
                config = bytes;
            }
            if (reply != null && notifying) {
                byte[] answer = reply;
                handler.post(() -> callback.onCharacteristicUpdate(this, answer, control, GattStatus.SUCCESS));
            }
        });
        return true;
    }

    private byte[] command(byte[] value) {
        switch (value[0]) {
            case 0x01: // init, old flow: 24-bit size, or 0x08, 32-bit size and CRC32
                newFlow = false;
                received.reset();
                size = value.length == 5 ? (int) uint(value, 1, 3) : (int) uint(value, 2, 4);
                crc = value.length == 5 ? -1 : uint(value, 6, 4);
                return answer(0x01, SUCCESS);
            case 0x00: // sync: once every byte is in, the data step is answered
                return received.size() < size ? null : answer(0x03, received.size() == size ? SUCCESS : FAILURE);
            case 0x04: // checksum: CRC16 when given, else the CRC32 of the init
                boolean match = value.length == 3 ? uint(value, 1, 2) == crc16(received.toByteArray()) : crc == crc32();
                return answer(0x04, match ? SUCCESS : FAILURE);
            case (byte) 0xD0: // request parameters: the chunk length in bytes 4 and 5
                return new byte[]{0x10, (byte) 0xD0, SUCCESS, 0, (byte) chunkLength, (byte) (chunkLength >> 8)};
            case (byte) 0xD2: // info: 32-bit size and CRC32
                newFlow = true;
                received.reset();
                size = (int) uint(value, 2, 4);
                crc = uint(value, 6, 4);
                nextOffset = 0;
                return answer(0xD2, SUCCESS);
            case (byte) 0xD3: // start transfer
                return answer(0xD3, SUCCESS);
            case (byte) 0xD5: // complete transfer
            case (byte) 0xD6: // finalize
                return answer(value[0], received.size() == size && crc == crc32() ? SUCCESS : FAILURE);
            default: // start data (0x03): the data follows
                return null;
        }
    }

    /** Takes data; in the new flow, each full chunk (or the end) is answered with the next offset. */
    private byte[] receive(byte[] value) {
        dataWrites++;
        received.write(value, 0, value.length);
        if (!newFlow || received.size() < Math.min(nextOffset + chunkLength, size)) {
            return null;
        }
        nextOffset = received.size();
        return new byte[]{0x10, (byte) 0xD4, (byte) nextOffset, (byte) (nextOffset >> 8), (byte) (nextOffset >> 16), (byte) (nextOffset >> 24)};
    }

    private static byte[] answer(int command, byte status) {
        return new byte[]{0x10, (byte) command, status};
    }

    private static long uint(byte[] value, int offset, int length) {
        long result = 0;
        for (int i = length - 1; i >= 0; i--) {
            result = (result << 8) | (value[offset + i] & 0xff);
        }
        return result;
    }

    private long crc32() {
        CRC32 crc32 = new CRC32();
        crc32.update(received.toByteArray());
        return crc32.getValue();
    }

    /** CRC-16/CCITT-FALSE, bit by bit. */
    private static int crc16(byte[] bytes) {
        int crc = 0xffff;
        for (byte b : bytes) {
            crc ^= (b & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
