/*
 * Stand-in for master.flame.danmaku.danmaku.model.DanmakuTimer of DanmakuFlameMaster (not
 * served): the view's clock.
 */
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {

    public long currMillisecond;

    public long update(long curr) {
        long elapsed = curr - currMillisecond;
        currMillisecond = curr;
        return elapsed;
    }
}
