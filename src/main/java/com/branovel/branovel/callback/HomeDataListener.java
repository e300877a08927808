/*
 * Callbacks through which Tab1Fragment feeds home data of type T to its category pages; setType
 * tells each page which category it shows.
 */
package com.branovel.branovel.callback;

/**
 * 首页各分类页接收 Tab1Fragment 推送的首页数据
 */
public interface HomeDataListener<T> {

    /**
     * 下拉刷新开始，清除上次的错误
     */
    void onPullRefresh();

    /**
     * 加载状态改变（请求前、数据到达后），按数据与错误刷新界面
     */
    void onLoadStateChanged();

    void onResult(T result);

    void onError(String message);

    /**
     * 页面的类型
     */
    void setType(String type);
}
