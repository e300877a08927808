/*
 * Binds an image URL to a SimpleDraweeView by building a new Fresco controller. The controller
 * either sets animation autoplay or attaches an ImageSizeListener that records the decoded size.
 */
package com.branovel.branovel.util;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Fresco 加载图片（动图可自动播放）
 */
public class FrescoLoader {

    public static void loadImage(SimpleDraweeView view, String url, boolean autoPlayAnimation) {
        // Passing the view's current controller lets Fresco reuse it instead of setting up a new
        // one on every bind.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setAutoPlayAnimations(autoPlayAnimation)
                .setOldController(view.getController())
                .build();
        view.setController(controller);
    }

    /**
     * 加载完成后记下图片尺寸（ImageSizeListener.getSize 可读），首次得知时回调
     */
    public static void loadImageWithSizeCallback(SimpleDraweeView view, String url, ImageSizeListener.ImageSizeCallback callback) {
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setControllerListener(new ImageSizeListener(url, callback))
                .setOldController(view.getController())
                .build();
        view.setController(controller);
    }
}
