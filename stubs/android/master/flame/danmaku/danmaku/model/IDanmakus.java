/*
 * Stand-in for master.flame.danmaku.danmaku.model.IDanmakus of DanmakuFlameMaster, which no
 * registry serves: a set of danmaku items.
 */
package master.flame.danmaku.danmaku.model;

import java.util.Collection;

public interface IDanmakus {

    boolean addItem(BaseDanmaku item);

    int size();

    Collection<BaseDanmaku> getCollection();
}
