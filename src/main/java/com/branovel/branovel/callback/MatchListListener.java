/*
 * Callbacks through which Tab2Fragment gives each schedule category page its share of the loaded
 * matches, along with the pull-refresh, loading and error states.
 */
package com.branovel.branovel.callback;

import com.branovel.branovel.model.MatchInfo;

import java.util.List;

/**
 * 赛程各分类页接收 Tab2Fragment 分好类的比赛
 */
public interface MatchListListener {

    /**
     * 下拉刷新开始，清除上次的错误
     */
    void onPullRefresh();

    /**
     * 新的请求开始前
     */
    void onLoadStateChanged();

    void onError(String message);

    /**
     * 本页的比赛，还没有加载时为 null
     */
    void onResult(List<MatchInfo> matches);
}
