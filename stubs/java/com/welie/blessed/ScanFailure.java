// Stand-in for the BLESSED Bluetooth LE library: why a scan failed. The stand-in scan never fails.
package com.welie.blessed;

public enum ScanFailure {
}
