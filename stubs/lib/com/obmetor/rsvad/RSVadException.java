// Stand-in for the vendor VAD library's RSVadException (com.obmetor.rsvad), which no registry serves.
package com.obmetor.rsvad;

public class RSVadException extends Exception {
    private final int errorCode;

    public RSVadException(int errorCode) {
        super("RSVad error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
