/*
 * Polls the score endpoint and keeps the newest MatchScore for each score id in a map. The request
 * runs on the io scheduler and its result returns on the main thread, where update writes the map
 * and the next load is scheduled. The map is therefore written only on the main looper. Once
 * getInstance starts the cycle, every outcome schedules another request, and nothing in this class
 * stops it.
 */
package com.branovel.branovel.util;

import android.os.Handler;
import android.os.Looper;

import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.MatchScore;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.net.model.ResultDataERRZero;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * 比分管理：按 score_id 保存比分，首次使用时开始定时拉取 HttpApi.getMatchScore，
 * 比分变化后在 EventBus 上发送 matchScoreAction。
 */
public class MatchScoreManager {

    public static final String matchScoreAction = "matchScoreAction";
    public static final String SCORE_PATH = "v1/score.json";
    /**
     * Milliseconds from the end of one request to the start of the next.
     */
    private static final long INTERVAL = 30 * 1000;

    private static MatchScoreManager instance;

    private final HashMap<String, MatchScore> scores = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    /** 比分显示处（首页赛程条、赛程列表、直播间）第一次取比分时开始拉取 */
    public static synchronized MatchScoreManager getInstance() {
        if (instance == null) {
            instance = new MatchScoreManager();
            // Posting defers the first request to the main looper. This runs only when the single
            // instance is created.
            instance.handler.post(instance.loadTask);
        }
        return instance;
    }

    /** score_id 对应的比分，没有时为 null */
    public MatchScore getMatchScore(String scoreId) {
        // "0" counts as no score id, the same as null.
        if (scoreId == null || "0".equals(scoreId)) {
            return null;
        }
        return scores.get(scoreId);
    }

    private void load() {
        HttpManage.createApi().getMatchScore(UrlConfig.getBaseIP() + SCORE_PATH)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResultDataERRZero<ArrayList<MatchScore>>>() {
                    @Override
                    public void accept(ResultDataERRZero<ArrayList<MatchScore>> result) throws Exception {
                        // A response that fails the success check or has no data leaves the stored
                        // scores untouched.
                        if (result.getCode() == result.getSuccessCode() && result.getData() != null) {
                            update(result.getData());
                        }
                        // Rescheduling in both the success and error consumers keeps the cycle
                        // alive after failed requests.
                        handler.postDelayed(loadTask, INTERVAL);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        handler.postDelayed(loadTask, INTERVAL);
                    }
                });
    }

    private void update(List<MatchScore> list) {
        boolean changed = false;
        for (MatchScore score : list) {
            MatchScore old = scores.get(score.id);
            // For example, a stored 1 and 0 against a new 1 and 0 is no change, while a new 2 and
            // 0 replaces the entry. Scores missing from a later list stay in the map.
            if (old == null || !old.home_score.equals(score.home_score) || !old.visit_score.equals(score.visit_score)) {
                scores.put(score.id, score);
                changed = true;
            }
        }
        if (changed) {
            // There is one event per poll, however many scores changed, and the event carries null
            // data rather than the scores.
            EventBus.getDefault().post(new EvenbusMessage(matchScoreAction, null));
        }
    }
}
