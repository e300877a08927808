/*
 * Shows at most three item views at once in a linear layout, queues further keys, and removes each
 * view once its duration has passed. Keys arrive through show or enqueue. fillViews takes pending
 * keys while fewer than three children exist, gets a view from the adapter (passing a recycled
 * view or null), and plays its enter animation. A one-second timer, started by startTimer, restart
 * or resume and stopped by pause, runs checkExpired and then fillViews on the main thread. Expired
 * views exit, are recycled, and their slots refill.
 */
package com.branovel.branovel.view;

import android.animation.Animator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class GiftPlayLayout extends LinearLayout {
    public GiftPlayLayout(Context context) {
        super(context);
    }

    public GiftPlayLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GiftPlayLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The view is added before its enter animator starts. With no adapter or no animator, it
     * simply appears.
     */
    public void addAnimated(View view){
        addView(view);
        if(adapter!=null) {
            Animator enterAni = adapter.getEnterAnimator(view);
            if(enterAni!=null) {
                enterAni.start();
            }
        }
    }

    /**
     * With an exit animator, removal and recycling wait for the animation to end, and the listener
     * then refills free slots. Without one, the view is removed and recycled at once, with no
     * refill here.
     */
    public void removeAnimated(View view){
        Log.e("removeViewForAnim","removeViewForAnim");
        if(adapter!=null) {
            Animator exitAni = adapter.getExitAnimator(view);
            if(exitAni!=null) {
                exitAni.addListener(new RemoveAnimatorListener(view));
                exitAni.start();
                return;
            }
        }
        removeView(view);
        recycledViews.offer(view);
    }

    /**
     * Keys waiting for a free slot, in arrival order, and views removed from the layout that
     * createView can reuse.
     */
    Queue<Object> pendingKeys = new LinkedList<>();
    Queue<View> recycledViews = new LinkedList<>();

    public void enqueue(Object item){
        pendingKeys.offer(item);
        fillViews();
    }

    /**
     * Map each shown key to its view and to the time it was last shown. Both maps are created on
     * the first fill and kept in step.
     */
    Map<Object, View> viewsByKey;
    Map<Object,Long> timestamps;

    /**
     * A key that is already waiting is ignored. A key with a view on screen restarts its display
     * time and has the same view passed back to createView, so the view can be refreshed. Any
     * other key is queued.
     */
    public void show(Object key){
        if(pendingKeys.contains(key)){
            return;
        }
        if(viewsByKey==null||viewsByKey.get(key)==null){
            enqueue(key);
        }else {
            if(adapter!=null){
                timestamps.put(key, System.currentTimeMillis());
                adapter.createView(key, viewsByKey.get(key));
            }
        }
    }

    public void restart(){
        // Disposing the old subscription before subscribing again means only one timer ticks at a
        // time.
        if(disposable!=null&&!disposable.isDisposed()) {
            disposable.dispose();
        }
        startTimer();
    }

    /**
     * 页面回到前台：（重新）开始每秒检查过期与补位
     */
    public void resume(){
        pause();
        startTimer();
    }

    public void pause(){
        if(disposable!=null&&!disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    Disposable disposable;

    public void startTimer() {
        // Ticks at once and then every second. Ticks the main thread cannot take in time are
        // dropped, not queued, and handling runs on the main thread because it touches views.
        disposable = Flowable.interval(0L, 1L, TimeUnit.SECONDS).onBackpressureDrop().subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                checkExpired();
                fillViews();
            }
        });
    }

    public void checkExpired() {
        if(adapter==null) return;
        if(viewsByKey==null) return;
        if(timestamps==null) return;
        List<Object> removed = new ArrayList<>();
        // Expired keys are collected first and removed after the loop, since removing during
        // keySet iteration throws ConcurrentModificationException. Example: a key shown at 10,000
        // ms with a duration of 5,000 expires on the first tick after 15,000.
        for(Object key:viewsByKey.keySet()){
            int duration = adapter.getDuration(key);
            if(System.currentTimeMillis()>timestamps.get(key)+duration){
                removeAnimated(viewsByKey.get(key));
                removed.add(key);
            }
        }
        for(Object key:removed){
            viewsByKey.remove(key);
            timestamps.remove(key);
        }
    }


    public void fillViews() {
        // Free slots are three minus the current children. A view still playing its exit animation
        // is still a child, so it keeps its slot until it is removed.
        int visibleCount = 3;
        if(getChildCount()<visibleCount) {
            int freeCount = visibleCount-getChildCount();
            for (int i = 0; i <freeCount; i++) {
                if(adapter==null) return;
                Object item = pendingKeys.poll();
                if(item==null) return;
                View view = adapter.createView(item,recycledViews.poll());
                addAnimated(view);
                if(viewsByKey==null)
                    viewsByKey= new HashMap<>();
                if(timestamps==null)
                    timestamps= new HashMap<>();
                timestamps.put(item, System.currentTimeMillis());
                viewsByKey.put(item, view);
            }
        }
    }

    /**
     * createView may receive null, a recycled view, or the key's current view, and returns the
     * view to show. getDuration is in milliseconds, since it is added to currentTimeMillis.
     */
    public interface GiftAdapter {
        View createView(Object item,View recicled);
        Animator getEnterAnimator(View view);
        Animator getExitAnimator(View view);
        int getDuration(Object key);
    }

    GiftAdapter adapter;
    public GiftAdapter getAdapter() {
        return adapter;
    }
    public void setAdapter(GiftAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Only the end callback acts. Android's Animator also calls onAnimationEnd after a cancel, so
     * the view is removed either way.
     */
    class RemoveAnimatorListener implements Animator.AnimatorListener {
        View view;
        public RemoveAnimatorListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            removeView(view);
            recycledViews.offer(view);
            fillViews();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
