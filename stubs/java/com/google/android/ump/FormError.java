// Stand-in for Google UMP's com.google.android.ump.FormError (not served here). The stand-in never fails,
// so nothing creates one; it exists for the app's listener signatures.
package com.google.android.ump;

public final class FormError {
    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
