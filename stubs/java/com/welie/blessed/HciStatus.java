// Stand-in for the BLESSED Bluetooth LE library: how a connection ended.
package com.welie.blessed;

public enum HciStatus {
    SUCCESS
}
