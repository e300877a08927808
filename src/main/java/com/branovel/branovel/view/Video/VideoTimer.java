/*
 * Measures how long videos are watched. The static startRecording and stopRecording calls time one
 * span from a wall-clock stamp and, for a logged-in user, add its whole seconds to a total kept in
 * preferences. An instance timer ticks every second and reports the milliseconds elapsed in the
 * current span to a listener. savedWatchTime is shared by both paths, and 0 means no span is being
 * recorded.
 */
package com.branovel.branovel.view.Video;

import com.branovel.branovel.model.Const;
import com.branovel.branovel.util.UserSession.PrefsHelper;
import com.branovel.branovel.util.UserSession.UserManager;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class VideoTimer{

    Disposable timerDisposable;
    OnTimeListener timeListener;
    // call when you start watching
    private static long savedWatchTime = 0;

    /**
     * Records only when no span is open, so repeated start calls keep the earliest stamp.
     */
    public static synchronized void startRecording() {
        if (VideoTimer.savedWatchTime == 0) {
            VideoTimer.savedWatchTime = System.currentTimeMillis();
        }
    }

    // call when you finish watching and save the new watched time
    public static synchronized void stopRecording() {
        if (VideoTimer.savedWatchTime == 0) {
            return;
        }
        // Whole seconds only: a span from 10000 ms to 12999 ms gives 2999 / 1000 = 2.
        int watchedTimeSec = (int) ((System.currentTimeMillis() - savedWatchTime) / 1000);
        VideoTimer.saveWatchTime(watchedTimeSec);
        // Cleared even when saveWatchTime stores nothing for a logged-out user, so that span is
        // dropped.
        VideoTimer.savedWatchTime = 0;
    }

    // save the new watched time in seconds
    public static void saveWatchTime(int watchedTimeSec) {
        if (UserManager.isLoggedIn()) {
            // The stored total is read, the new seconds added, and the sum written back with
            // apply().
            final int totalWatchedTimeSec = VideoTimer.getSavedWatchTime() + watchedTimeSec;
            PrefsHelper.getInstance().putInt(Const.SP_VIDEO_TIME, totalWatchedTimeSec).apply();
        }
    }

    // get the watched time in seconds
    public static int getSavedWatchTime() {
        return PrefsHelper.getInstance().getInt(Const.SP_VIDEO_TIME, 0);
    }

    // reset the saved watched time
    public static void resetWatchTime() {
        PrefsHelper.getInstance().putInt(Const.SP_VIDEO_TIME, 0).apply();
    }


//------------- Timer -------------

    public void startTimer(){
       // Emits at once and then every second, dropping ticks the main thread cannot take. No
       // listener call is made while no span is open.
       timerDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {

                        if(timeListener != null){
                            if(savedWatchTime == 0){
                                return;
                            }
                            timeListener.onTime(System.currentTimeMillis() - savedWatchTime);
                        }
                    }
                });
    }

    /**
     * No effect if startTimer was never called.
     */
    public void stopTimer(){
        if(timerDisposable != null) {
            timerDisposable.dispose();
        }
    }

    public void setOnTimeListener(OnTimeListener timeListener) {
        this.timeListener = timeListener;
    }

    public interface OnTimeListener {
        void onTime(long time);
    }
}
