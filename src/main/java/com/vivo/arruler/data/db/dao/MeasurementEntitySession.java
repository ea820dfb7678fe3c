/*
 * Creates a greenDAO session that owns one MeasurementEntityDao, built from a copy of the master's
 * config with the requested identity scope. The session is handed to the DAO and registered for
 * the entity class.
 */
package com.vivo.arruler.data.db.dao;

import com.vivo.arruler.data.db.entity.MeasurementEntity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class MeasurementEntitySession extends AbstractDaoSession {

    private final DaoConfig config;
    private final MeasurementEntityDao measurementEntityDao;

    public MeasurementEntitySession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> confMap) {
        super(db);

        // Cloning keeps this session's identity scope separate from other sessions that share the
        // same map.
        config = confMap.get(MeasurementEntityDao.class).clone();
        config.initIdentityScope(type);
        
        measurementEntityDao = new MeasurementEntityDao(config, this);

        registerDao(MeasurementEntity.class, measurementEntityDao);
    }

    public MeasurementEntityDao getMeasurementEntityDao(){
        return measurementEntityDao;
    }

}
