package com.branovel.branovel.net.model;

import java.io.Serializable;

/**
 * Envelope of the app's API answers: code 200 is success, any other code carries a message.
 */
public class ResultData<T> implements IResultData<T>, Serializable {

    public int code;
    public String msg;
    public T data;

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public int getSuccessCode() {
        // Callers compare getCode with this value. Subclasses override it for APIs with another
        // success code.
        return 200;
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
