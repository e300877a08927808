/*
 * Response envelope whose errcode, errmsg and data back IResultData. An errcode of 0 counts as
 * success, since getSuccessCode returns 0.
 */
package com.branovel.branovel.net.model;

import java.io.Serializable;

public class ResultDataERRZero<T> implements IResultData<T>, Serializable {

    public int errcode;
    public String errmsg;
    public long time;
    public T data;

    @Override
    public int getCode() {
        return errcode;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public String getMessage() {
        return errmsg;
    }

    @Override
    public int getSuccessCode() {
        return 0;
    }
}
