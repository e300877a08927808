package com.branovel.branovel.net.model;

/**
 * An answer whose code is not the success code.
 */
public class ResultException extends RuntimeException {

    /**
     * The server's answer code is kept so callers can branch on more than the message.
     */
    private final int code;

    public ResultException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
