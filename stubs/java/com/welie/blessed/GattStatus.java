// Stand-in for the BLESSED Bluetooth LE library: how a GATT operation ended.
package com.welie.blessed;

public enum GattStatus {
    SUCCESS, INVALID_ATTRIBUTE_VALUE_LENGTH
}
