package com.zalbebex.model;

/**
 * Error passed to callbacks and observers: a readable message and one of the AppConstants codes,
 * or a raw GATT or scan status.
 */
public class NCError {

    private String message;
    private int code;

    /**
     * The code is stored without checks, so a raw status such as 133 keeps its own value and is
     * not mapped to an AppConstants code.
     */
    public NCError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
