/*
 * Every listener shares one static map of URL to width and height, and every access to it
 * synchronizes on the map itself. Fresco calls onFinalImageSet when a load completes; the
 * instance's url and callback decide which entry is written and who is told.
 */
package com.branovel.branovel.util;

import android.graphics.drawable.Animatable;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 记下每个地址图片的原始宽高；第一次得知某地址的尺寸时回调一次
 */
public class ImageSizeListener extends BaseControllerListener<ImageInfo> {

    public interface ImageSizeCallback {
        void onSizeChanged();
    }

    /**
     * Entries are never removed, so stored sizes last for the whole process.
     */
    private static final Map<String, int[]> sizes = new HashMap<>();

    private final String url;
    private final ImageSizeCallback callback;

    public ImageSizeListener(String url, ImageSizeCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    /**
     * @return {宽, 高}，还未加载过时为 null
     */
    public static int[] getSize(String url) {
        synchronized (sizes) {
            return sizes.get(url);
        }
    }

    @Override
    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
        // Missing or non-positive sizes are ignored, so the map never holds a zero dimension.
        if (imageInfo == null || imageInfo.getWidth() <= 0 || imageInfo.getHeight() <= 0) {
            return;
        }
        boolean known;
        synchronized (sizes) {
            known = sizes.containsKey(url);
            sizes.put(url, new int[]{imageInfo.getWidth(), imageInfo.getHeight()});
        }
        // The callback runs outside the lock. A later load of the same URL still overwrites the
        // stored size but does not call back.
        if (!known && callback != null) {
            callback.onSizeChanged();
        }
    }
}
