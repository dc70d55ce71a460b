// Stand-in for Google's User Messaging Platform (consent for ads; not served): a consent error.
// The stand-in never fails.
package com.google.android.ump;

public class FormError {
    public int getErrorCode() {
        return 0;
    }

    public String getMessage() {
        return "";
    }
}
