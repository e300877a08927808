package com.branovel.branovel.net.model;

/**
 * Envelope whose success code is 0 (the config address and the IM online count).
 */
public class ResultDataZero<T> extends ResultData<T> {

    @Override
    public int getSuccessCode() {
        // Here 0 means success, so a code of 200 counts as failure.
        return 0;
    }
}
