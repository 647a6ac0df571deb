// Stand-in for the Epson ePOS2 SDK class of this name (no registry serves the SDK): only what the
// app calls, written from its callers.
package com.epson.epos2;

public class Epos2Exception extends Exception {
    public static final int ERR_CONNECT = 1;
    public static final int ERR_FAILURE = 2;

    private final int errorStatus;

    public Epos2Exception(int errorStatus, String message) {
        super(message);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
