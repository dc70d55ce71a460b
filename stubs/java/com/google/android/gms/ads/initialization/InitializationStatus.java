// Stand-in for the Google Mobile Ads SDK: the state after initialising.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
