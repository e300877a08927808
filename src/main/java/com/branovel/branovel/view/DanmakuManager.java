/*
 * Wraps a DanmakuFlameMaster view so the app can show live scrolling comments. setup() builds the
 * drawing context and hands the view an empty parser, so the view starts with no comments and
 * plays as soon as it is prepared. addDanmaku() then pushes each comment in on the fly. setup()
 * must run before addDanmaku(), which reads the context that setup() creates.
 */
package com.branovel.branovel.view;

import android.graphics.Color;

import java.util.HashMap;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

public class DanmakuManager
{
    public DanmakuManager(DanmakuView danmakuView) {
        this.danmakuView = danmakuView;
    }

    /**
     * Created by setup() and null until then.
     */
    DanmakuContext danmakuContext;
    /**
     * May be null, in which case setup() skips all view work and addDanmaku() returns without
     * adding anything.
     */
    DanmakuView danmakuView;

    /**
     * 初始化参数
     */
    public void setup()
    {
        // 类型1的弹幕最多16行
        final HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>(16);
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 16);
        final HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>(16);
        // Types 1 and 5 may not overlap.
        overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, true);
        overlappingEnablePair.put(BaseDanmaku.TYPE_FIX_TOP, true);
        danmakuContext = DanmakuContext.create();
        // With merging off, repeated identical texts each show on their own; the speed and
        // text-size factors both scale the library defaults by 1.2.
        danmakuContext.setDuplicateMergingEnabled(false)
            .setScrollSpeedFactor(1.2f)
            .setScaleTextSize(1.2f)
            .setMaximumLines(maxLinesPair)
            .preventOverlapping(overlappingEnablePair);

        final BaseDanmakuParser parser = createParser();
        if (danmakuView != null) {
            // The callback starts the view once it is prepared, and ignores the other events.
            danmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void prepared()
                {
                    // Playback starts only after prepare() has finished, so start() never runs on
                    // an unprepared view.
                    danmakuView.start();
                }

                @Override
                public void updateTimer(DanmakuTimer timer)
                {

                }

                @Override
                public void drawingFinished()
                {

                }

                @Override
                public void danmakuShown(BaseDanmaku danmaku)
                {

                }
            });
            danmakuView.prepare(parser, danmakuContext);
            danmakuView.enableDanmakuDrawingCache(true);
        }
    }

    /**
     * The parse() of the returned parser yields an empty list and it has no data source, so every
     * comment must arrive through addDanmaku().
     */
    public static BaseDanmakuParser createParser()
    {
        return new BaseDanmakuParser()
        {
            @Override
            protected IDanmakus parse()
            {
                return new Danmakus();
            }
        };
    }

    public void addDanmaku(String content, boolean border)
    {
        final BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        // A null from the factory or a missing view drops the comment silently.
        if (danmaku == null || danmakuView == null) {
            return;
        }
        danmaku.text = content;
        danmaku.padding = 5;
        if (border) {
            // Own messages are never filtered out.
            danmaku.priority = 1;
        } else {
            danmaku.priority = 0;
        }
        // Marks the comment as added during play rather than loaded by the parser.
        danmaku.isLive = true;
        // The comment is due 1200 ms after the view's current time, slightly ahead of the
        // playhead; at time 5000 it is due at 6200.
        danmaku.setTime(danmakuView.getCurrentTime() + 1200);
        danmaku.textSize = 40;
        danmaku.textColor = Color.WHITE;
        if (border) {
            // Own messages get a white border; others none.
            danmaku.borderColor = Color.WHITE;
        } else {
            danmaku.borderColor = Color.TRANSPARENT;
        }
        danmakuView.addDanmaku(danmaku);
    }
}
