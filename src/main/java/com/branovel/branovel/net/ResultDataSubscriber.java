/*
 * Unwraps an IResultData response. A code equal to the wrapper's success code sends the payload to
 * onSuccess, and any other code becomes a ResultException. Every failure, whether from the server
 * or the transport, is mapped to a numeric code and a message and passed to onError(int, String),
 * which shows a toast on the host.
 */
package com.branovel.branovel.net;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.branovel.branovel.net.model.IResultData;
import com.branovel.branovel.net.model.ResultException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.HttpException;

public abstract class ResultDataSubscriber<T> extends ResultSubscriber<IResultData<T>> {


    public static final int NET_ERROR_DEFAULT_CODE = -1;
    public static final int NET_ERROR_TIME_OUT_CODE = -2;

    boolean isShowToast = true;
    boolean isShowOutLogin = false;

    public ResultDataSubscriber(NetDisposableInterface ndi, boolean isShowToast) {
        super(ndi);
        this.isShowToast = isShowToast;
    }


    @Override
    public void onNext(IResultData<T> dataIResultData) {
        // Example: if getSuccessCode() returns 200 and the body's code is 401 with a message, then
        // onError(401, message) follows and onSuccess is skipped.
        if (dataIResultData.getSuccessCode() == dataIResultData.getCode()) {
            // An exception thrown inside onSuccess, including one from a listener, is only logged
            // and never reaches onError.
            try {
                onSuccess(dataIResultData.getCode(), dataIResultData.getData());
            } catch (Exception e) {
                if (e.getMessage() != null)
                    Log.e("Exception", e.getMessage());
            }
        } else {
            onError(new ResultException(dataIResultData.getCode(), dataIResultData.getMessage()));

        }

    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        String msg = "网络异常，请检查您的网络状态！";
        // Only a timeout gets its own code, -2. Server errors keep their own code and message, and
        // every other failure uses -1 with either the generic message or the parse-error message.
        int code = NET_ERROR_DEFAULT_CODE;
        if (e instanceof JsonSyntaxException) {
            msg = "数据解析出错！";
        } else if (e instanceof ConnectException) {
            msg = "网络异常，请检查您的网络状态！";
        } else if (e instanceof SocketTimeoutException) {
            msg = "网络异常，请检查您的网络状态！";
            code = NET_ERROR_TIME_OUT_CODE;
        } else if (e instanceof HttpException) {
            msg = "网络异常，请检查您的网络状态！";
        } else if (e instanceof ResultException) {
            ResultException exception = (ResultException) e;
            msg = exception.getMessage();
            code = exception.getCode();
        }
        if (e != null && e.getMessage() != null) {
            Log.e(msg, e.getMessage());
        }
        onError(code, msg);

    }

    /**
     * 返回错误数据
     *
     * @param e
     */
    public void onError(int code, String e) {

        // The toast needs isShowToast set and isShowOutLogin clear; isShowOutLogin starts out
        // false.
        if (isShowToast && !isShowOutLogin) {
            host.get().showToast(e);
        }
    }

    /**
     * 成功后的方法回调
     *
     * @param t
     */
    public abstract void onSuccess(int code, T t);


}
