/*
 * Lazily opens the single greenDAO database, live.db, and keeps one session for all DAOs. It opens
 * the database with DevOpenHelper, which drops and recreates every table when the schema version
 * rises.
 */
package com.branovel.branovel.db.greendao;

import android.content.Context;

/**
 * 应用唯一的数据库会话（观看历史、比赛预约），用 session 访问各 Dao
 */
public class DaoManager {
    private static final String DB_NAME = "live.db";
    private static DaoManager instance;

    public final DaoSession session;

    private DaoManager(Context appContext) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(appContext, DB_NAME);
        session = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public static synchronized DaoManager getInstance(Context context) {
        if (instance == null) {
            instance = new DaoManager(context.getApplicationContext());
        }
        return instance;
    }
}
