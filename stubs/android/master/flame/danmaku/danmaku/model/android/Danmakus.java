/*
 * Stand-in for master.flame.danmaku.danmaku.model.android.Danmakus of DanmakuFlameMaster (not
 * served): items kept in time order.
 */
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

public class Danmakus implements IDanmakus {

    private final List<BaseDanmaku> items = new ArrayList<>();

    @Override
    public synchronized boolean addItem(BaseDanmaku item) {
        int i = items.size();
        while (i > 0 && items.get(i - 1).getTime() > item.getTime()) {
            i--;
        }
        items.add(i, item);
        return true;
    }

    @Override
    public synchronized int size() {
        return items.size();
    }

    /**
     * Returns a copy, unlike DanmakuFlameMaster, whose getCollection hands out its live item set.
     */
    @Override
    public synchronized Collection<BaseDanmaku> getCollection() {
        return new ArrayList<>(items);
    }
}
