/*
 * Builds one session's DAOs for the LIVE_INFO and appointment tables and exposes them through
 * getters. The constructor clones each shared config before giving it this session's identity
 * scope, so sessions do not share scopes. It then registers each DAO under its entity class, so
 * the base session's class-based calls find it.
 */
package com.branovel.branovel.db.greendao;

import com.branovel.branovel.model.AppointmentMatchData;
import com.branovel.branovel.model.LiveInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

// Written by hand in the form of greenDAO 3.2.2 generated code.
/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig liveInfoDaoConfig;
    private final DaoConfig appointmentMatchDataDaoConfig;

    private final LiveInfoDao liveInfoDao;
    private final AppointmentMatchDataDao appointmentMatchDataDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // daoConfigMap must hold an entry for both DAO classes; a missing one makes get return
        // null and the clone call throw.
        liveInfoDaoConfig = daoConfigMap.get(LiveInfoDao.class).clone();
        liveInfoDaoConfig.initIdentityScope(type);

        appointmentMatchDataDaoConfig = daoConfigMap.get(AppointmentMatchDataDao.class).clone();
        appointmentMatchDataDaoConfig.initIdentityScope(type);

        liveInfoDao = new LiveInfoDao(liveInfoDaoConfig, this);
        appointmentMatchDataDao = new AppointmentMatchDataDao(appointmentMatchDataDaoConfig, this);

        registerDao(LiveInfo.class, liveInfoDao);
        registerDao(AppointmentMatchData.class, appointmentMatchDataDao);
    }

    public LiveInfoDao getLiveInfoDao() {
        return liveInfoDao;
    }

    public AppointmentMatchDataDao getAppointmentMatchDataDao() {
        return appointmentMatchDataDao;
    }
}
