// Stand-in for the BLESSED Bluetooth LE library (not served) and the air around the phone: a scan
// finds one stand-in watch, whose advertised name is the system property watch.name, and only
// when the scan asks for that name. Every callback arrives on the given Handler.
package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import java.util.Arrays;

public class BluetoothCentralManager {
    private final Context context;
    private final BluetoothCentralManagerCallback callback;
    private final Handler handler;

    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void scanForPeripheralsWithNames(String[] names) {
        String name = System.getProperty("watch.name");
        if (Arrays.asList(names).contains(name)) {
            BluetoothPeripheral watch = new BluetoothPeripheral(name, handler);
            handler.post(() -> callback.onDiscoveredPeripheral(watch, null));
        }
    }

    /** The stand-in scan ends by itself after its one result. */
    public void stopScan() {
    }

    /** The stand-in holds no receivers or scanner to release. */
    public void close() {
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(callback, peripheralCallback);
    }
}
