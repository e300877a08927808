package com.branovel.branovel.net.model;

import java.io.Serializable;

/**
 * Envelope whose success code is 0 (the config address and the IM online count).
 */
public class ResultDataZero<T> implements IResultData<T>, Serializable {

    public int code;
    public String msg;
    public T data;

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public int getSuccessCode() {
        return 0;
    }

    @Override
    public String getMessage() {
        return msg;
    }

    @Override
    public T getData() {
        return data;
    }
}
