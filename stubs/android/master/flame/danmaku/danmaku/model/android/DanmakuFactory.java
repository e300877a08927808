/*
 * Stand-in for the danmaku factory of DanmakuFlameMaster's DanmakuContext (not served).
 */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {

    /** Null for a type the stand-in does not draw. */
    public BaseDanmaku createDanmaku(int type) {
        // Bottom, left-to-right and special types give null here, unlike the library, which builds
        // them.
        if (type != BaseDanmaku.TYPE_SCROLL_RL && type != BaseDanmaku.TYPE_FIX_TOP) {
            return null;
        }
        return new BaseDanmaku(type);
    }
}
