// Stand-in for the BLESSED Bluetooth LE library: what a peripheral reports.
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public abstract class BluetoothPeripheralCallback {
    public void onServicesDiscovered(BluetoothPeripheral peripheral) {
    }

    public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, GattStatus status) {
    }

    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
    }

    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
    }

    public void onDescriptorRead(BluetoothPeripheral peripheral, byte[] value, BluetoothGattDescriptor descriptor, GattStatus status) {
    }

    public void onDescriptorWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattDescriptor descriptor, GattStatus status) {
    }

    public void onMtuChanged(BluetoothPeripheral peripheral, int mtu, GattStatus status) {
    }

    public void onConnectionUpdated(BluetoothPeripheral peripheral, int interval, int latency, int timeout, GattStatus status) {
    }
}
