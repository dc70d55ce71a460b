// Stand-in for the BLESSED Bluetooth LE library: what the central reports.
package com.welie.blessed;

import android.bluetooth.le.ScanResult;

public abstract class BluetoothCentralManagerCallback {
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }

    public void onConnectionFailed(BluetoothPeripheral peripheral, HciStatus status) {
    }

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, HciStatus status) {
    }

    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }

    public void onScanFailed(ScanFailure scanFailure) {
    }
}
