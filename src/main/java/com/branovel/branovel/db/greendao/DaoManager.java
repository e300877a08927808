package com.branovel.branovel.db.greendao;

import android.content.Context;

/**
 * 应用唯一的数据库会话（观看历史、比赛预约），用 session 访问各 Dao
 */
public class DaoManager {
    private static final String DB_NAME = "branovel.db";
    private static DaoManager instance;

    public final DaoSession session;
    private final Context appContext;

    private DaoManager(Context appContext) {
        this.appContext = appContext;
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(appContext, DB_NAME);
        session = new DaoMaster(helper.getWritableDb()).newSession();
    }

    /**
     * 每个应用（Application）一个实例
     */
    public static synchronized DaoManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new DaoManager(appContext);
        }
        return instance;
    }
}
