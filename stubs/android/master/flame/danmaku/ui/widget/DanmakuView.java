/*
 * Stand-in for master.flame.danmaku.ui.widget.DanmakuView of DanmakuFlameMaster, which no registry
 * serves. It keeps the items added and draws, right to left across the view, those whose time has
 * come on its clock (ms since start()); each stays on screen 3800 ms times the scroll speed factor.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View {

    private static final long DURATION = 3800;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DanmakuTimer timer = new DanmakuTimer();
    private final Set<BaseDanmaku> shown = new HashSet<>();
    private DrawHandler.Callback callback;
    private DanmakuContext context;
    private IDanmakus danmakus = new Danmakus();
    private boolean drawingCache;
    private long startTime = -1;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    /**
     * The context's overlap and duplicate-merging settings are never read here, though
     * DanmakuFlameMaster applies them when it lays items out.
     */
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        this.context = config;
        IDanmakus parsed = parser.getDanmakus();
        this.danmakus = parsed != null ? parsed : new Danmakus();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    /**
     * Only stores the flag, which nothing here reads; DanmakuFlameMaster uses it to turn its
     * drawing cache on or off.
     */
    public void enableDanmakuDrawingCache(boolean enable) {
        this.drawingCache = enable;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    public long getCurrentTime() {
        return startTime < 0 ? 0 : SystemClock.uptimeMillis() - startTime;
    }

    public void addDanmaku(BaseDanmaku item) {
        danmakus.addItem(item);
        postInvalidateOnAnimation();
    }

    private long duration() {
        return (long) (DURATION * (context != null ? context.getScrollSpeedFactor() : 1f));
    }

    /** The items on screen now. */
    public IDanmakus getCurrentVisibleDanmakus() {
        Danmakus visible = new Danmakus();
        if (startTime < 0) {
            return visible;
        }
        long now = getCurrentTime();
        for (BaseDanmaku item : danmakus.getCollection()) {
            if (item.getTime() <= now && now < item.getTime() + duration()) {
                visible.addItem(item);
            }
        }
        return visible;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startTime < 0) {
            return;
        }
        long now = getCurrentTime();
        timer.update(now);
        float scale = context != null ? context.getScaleTextSize() : 1f;
        int line = 0;
        for (BaseDanmaku item : getCurrentVisibleDanmakus().getCollection()) {
            int lines = context != null ? context.getMaximumLines(item.getType()) : Integer.MAX_VALUE;
            paint.setTextSize(item.textSize * scale);
            String text = String.valueOf(item.text);
            float textWidth = paint.measureText(text);
            float lineHeight = paint.getFontSpacing() + 2 * item.padding;
            // Every item scrolls right to left, fixed-top ones too, where DanmakuFlameMaster holds
            // those still and centred at the top.
            float x = getWidth() - (now - item.getTime()) * (getWidth() + textWidth) / duration();
            // The maximum line count wraps rows back to the top here, where DanmakuFlameMaster
            // caps the rows and leaves further items out.
            float top = (line++ % Math.max(1, lines)) * lineHeight;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(item.textColor);
            canvas.drawText(text, x + item.padding, top + item.padding - paint.ascent(), paint);
            if (item.borderColor != 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(item.borderColor);
                canvas.drawRect(x, top, x + textWidth + 2 * item.padding, top + lineHeight, paint);
            }
            if (shown.add(item) && callback != null) {
                callback.danmakuShown(item);
            }
        }
        if (callback != null) {
            callback.updateTimer(timer);
        }
        if (danmakus.size() > shown.size() || line > 0) {
            postInvalidateOnAnimation();
        } else if (callback != null) {
            callback.drawingFinished();
        }
    }
}
