package com.branovel.branovel.net.model;

/**
 * Common view over response wrappers so callers can compare the code against the success code.
 */
public interface IResultData<T> {
    //Code 接口返回的错误码
    int getCode();

    //正常返回时的code
    int getSuccessCode();

    //提示信息
    String getMessage();

    //泛型具体数据
    T getData();
}
