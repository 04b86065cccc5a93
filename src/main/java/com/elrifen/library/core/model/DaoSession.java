/*
 * Builds a greenDAO session over one Database that owns three DAOs for the time-zone bean,
 * district and info entities. The constructor copies each DAO's config from the supplied map,
 * gives each copy an identity scope of the requested type, builds the DAO on that copy and
 * registers it under its entity class. The base session's generic entity operations find the DAO
 * through that registration. clear() empties the three identity scopes, and the getters return the
 * DAOs built once here.
 */
package com.elrifen.library.core.model;

import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoSession extends AbstractDaoSession {

	private final DaoConfig timeZoneBeanDBDaoConfig;
	private final DaoConfig timeZoneDistrictDBDaoConfig;
	private final DaoConfig timeZoneInfoDBDaoConfig;

	private final TimeZoneBeanDBDao timeZoneBeanDBDao;
	private final TimeZoneDistrictDBDao timeZoneDistrictDBDao;
	private final TimeZoneInfoDBDao timeZoneInfoDBDao;

	/**
	 * The map must hold an entry for each of the three DAO classes; a missing one makes get return
	 * null and the clone call throw.
	 */
	public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);

		// Cloning first means initIdentityScope below changes this session's own copy rather than
		// the config object held in the shared map.
		timeZoneBeanDBDaoConfig = daoConfigMap.get(TimeZoneBeanDBDao.class).clone();
		timeZoneBeanDBDaoConfig.initIdentityScope(type);

		timeZoneDistrictDBDaoConfig = daoConfigMap.get(TimeZoneDistrictDBDao.class).clone();
		timeZoneDistrictDBDaoConfig.initIdentityScope(type);

		timeZoneInfoDBDaoConfig = daoConfigMap.get(TimeZoneInfoDBDao.class).clone();
		timeZoneInfoDBDaoConfig.initIdentityScope(type);

		// DAOs are built only after their configs have identity scopes, since each DAO takes its
		// config at construction.
		timeZoneBeanDBDao = new TimeZoneBeanDBDao(timeZoneBeanDBDaoConfig, this);
		timeZoneDistrictDBDao = new TimeZoneDistrictDBDao(timeZoneDistrictDBDaoConfig, this);
		timeZoneInfoDBDao = new TimeZoneInfoDBDao(timeZoneInfoDBDaoConfig, this);

		registerDao(TimeZoneBeanDB.class, timeZoneBeanDBDao);
		registerDao(TimeZoneDistrictDB.class, timeZoneDistrictDBDao);
		registerDao(TimeZoneInfoDB.class, timeZoneInfoDBDao);
	}
    
    /**
     * Empties the identity scopes of all three configs; the DAOs and the database stay as they
     * are.
     */
    public void clear() {
	    timeZoneBeanDBDaoConfig.clearIdentityScope();
	    timeZoneDistrictDBDaoConfig.clearIdentityScope();
	    timeZoneInfoDBDaoConfig.clearIdentityScope();
    }

    public TimeZoneBeanDBDao getTimeZoneBeanDBDao() {
        return timeZoneBeanDBDao;
    }

    public TimeZoneDistrictDBDao getTimeZoneDistrictDBDao() {
        return timeZoneDistrictDBDao;
    }

    public TimeZoneInfoDBDao getTimeZoneInfoDBDao() {
        return timeZoneInfoDBDao;
    }

}
