package com.branovel.branovel.view;

import android.graphics.Color;

import java.util.HashMap;

import master.flame.danmaku.danmaku.a.a;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.e;
import master.flame.danmaku.danmaku.model.d;
import master.flame.danmaku.danmaku.model.f;
import master.flame.danmaku.danmaku.model.l;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Sets up a DanmakuView and adds single lines of white text to it.
 */
public class DanmakuManager
{
    public DanmakuManager(DanmakuView danmakuView) {
        this.danmakuView = danmakuView;
    }

    DanmakuContext danmakuContext;
    DanmakuView danmakuView;

    /**
     * 初始化参数
     */
    public void setup()
    {
        // 类型1的弹幕最多16行
        final HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>(16);
        maxLinesPair.put(1, 16);
        final HashMap<Integer, Boolean> hideHashMap = new HashMap<Integer, Boolean>(16);
        // Types 1 and 5 are registered in the hide map with the value true.
        hideHashMap.put(1, true);
        hideHashMap.put(5, true);
        danmakuContext = DanmakuContext.a();
        danmakuContext.a(false)
            .c(1.2f)
            .b(1.2f)
            .a(maxLinesPair)
            .b(hideHashMap);

        final a parser = createParser();
        if (danmakuView != null) {
            // The callback restarts the view through j() when b() fires, and ignores the other
            // events.
            danmakuView.setCallback(new master.flame.danmaku.a.c.a() {
                @Override
                public void b()
                {
                    danmakuView.j();
                }

                @Override
                public void a(f fVar)
                {

                }

                @Override
                public void a()
                {

                }

                @Override
                public void a(d dVar)
                {

                }
            });
            // Preparing the view needs both the parser and the context, so setup must run before
            // addDanmaku.
            danmakuView.a(parser, danmakuContext);
            danmakuView.a(true);
        }
    }

    public static a createParser()
    {
        return new a()
        {
            @Override
            protected l a()
            {
                return new e();
            }
        };
    }

    public void addDanmaku(String content, boolean border)
    {
        // Returns early if no item is created or there is no view, so calling this before setup
        // throws instead.
        final d danmaku = danmakuContext.t.a(1);
        if (danmaku == null || danmakuView == null) {
            return;
        }
        danmaku.b = content;
        danmaku.l = 5;
        if (border) {
            // The value written to m depends only on the border flag.
            danmaku.m = 1;
        } else {
            danmaku.m = 0;
        }
        danmaku.w = true;
        // The item starts 1200 ms after the view's current time.
        danmaku.d(danmakuView.getCurrentTime() + 1200);
        danmaku.j = 40;
        danmaku.e = Color.WHITE;
        if (border) {
            // With border set, k is white; otherwise k is transparent.
            danmaku.k = Color.WHITE;
        } else {
            danmaku.k = Color.TRANSPARENT;
        }
        danmakuView.b(danmaku);
    }
}
