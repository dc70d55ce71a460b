// Stand-in for the Google Mobile Ads SDK: a failed load. Stand-in loads never fail.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public String getMessage() {
        return "";
    }
}
