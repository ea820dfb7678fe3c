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
    private final MeasurementEntityDao MeasurementEntityDao;

    public MeasurementEntitySession(Database db, IdentityScopeType org, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> confMap) {
        super(db);

        config = confMap.get(MeasurementEntityDao.class).clone();
        config.initIdentityScope(org);
        
        MeasurementEntityDao = new MeasurementEntityDao(config, this);

        registerDao(MeasurementEntity.class, MeasurementEntityDao);
    }

    public MeasurementEntityDao getMeasurementEntityDao(){
        return MeasurementEntityDao;
    }

}
