/*
 * Stand-in for master.flame.danmaku.danmaku.model.android.DanmakuContext of DanmakuFlameMaster
 * (not served): the drawing settings the app sets, read by the stand-in DanmakuView.
 */
package master.flame.danmaku.danmaku.model.android;

import java.util.HashMap;
import java.util.Map;

public class DanmakuContext {

    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();

    boolean duplicateMergingEnabled = true;
    float scrollSpeedFactor = 1f;
    float scaleTextSize = 1f;
    final Map<Integer, Integer> maximumLines = new HashMap<>();
    final Map<Integer, Boolean> overlappingPrevented = new HashMap<>();

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        duplicateMergingEnabled = enabled;
        return this;
    }

    /** Greater is slower: an item stays on screen 3800 ms times this factor. */
    public DanmakuContext setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        scaleTextSize = scale;
        return this;
    }

    /** Type -> most lines on screen. */
    public DanmakuContext setMaximumLines(Map<Integer, Integer> lines) {
        maximumLines.clear();
        if (lines != null) maximumLines.putAll(lines);
        return this;
    }

    /** Type -> true when items of that type may not overlap. */
    public DanmakuContext preventOverlapping(Map<Integer, Boolean> prevent) {
        overlappingPrevented.clear();
        if (prevent != null) overlappingPrevented.putAll(prevent);
        return this;
    }

    public boolean isDuplicateMergingEnabled() {
        return duplicateMergingEnabled;
    }

    public float getScrollSpeedFactor() {
        return scrollSpeedFactor;
    }

    public float getScaleTextSize() {
        return scaleTextSize;
    }

    public int getMaximumLines(int type) {
        Integer lines = maximumLines.get(type);
        return lines == null ? Integer.MAX_VALUE : lines;
    }

    public boolean isOverlappingPrevented(int type) {
        return Boolean.TRUE.equals(overlappingPrevented.get(type));
    }
}
