/*
 * Stand-in for master.flame.danmaku.danmaku.model.BaseDanmaku of DanmakuFlameMaster (not served):
 * one item, with the fields the app sets.
 */
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {

    /** Scrolls from right to left. */
    public static final int TYPE_SCROLL_RL = 1;
    /** Fixed at the top. */
    public static final int TYPE_FIX_TOP = 5;

    public CharSequence text;
    public int textColor;
    /** Text size in px. */
    public float textSize;
    /** 0 = no border. */
    public int borderColor;
    public int padding;
    /** 1 = never filtered out. */
    public byte priority;
    public boolean isLive;

    private final int type;
    private long time;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** When the item enters the screen, on the view's clock (ms). */
    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
