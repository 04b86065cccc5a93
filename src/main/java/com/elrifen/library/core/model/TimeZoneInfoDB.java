package com.elrifen.library.core.model;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * Entity row of TIME_ZONE_INFO_DB. Its bean and district lists are looked up by version, not by
 * id, so those rows follow this entity's version string.
 */
public class TimeZoneInfoDB {

    private Long id;
    private String version;

    private List<TimeZoneBeanDB> timeZoneBeans;
    private List<TimeZoneDistrictDB> timeZoneDistricts;

/** Used for active entity operations. */
    private transient TimeZoneInfoDBDao myDao;
    public TimeZoneInfoDB(Long id, String version) {
        this.id = id;
        this.version = version;
    }

    public TimeZoneInfoDB(String version) {
        this.version = version;
    }

    public TimeZoneInfoDB() {
    }

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<TimeZoneBeanDB> getTimeZoneBeans() {
        if (timeZoneBeans == null) {
            // Reads the field once into a local, so the null check and the query below use the
            // same session.
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TimeZoneBeanDBDao targetDao = daoSession.getTimeZoneBeanDBDao();
            // The query runs without the lock and is matched on the current version. A later
            // setVersion has no effect on an already loaded list until resetTimeZoneBeans is
            // called.
            List<TimeZoneBeanDB> timeZoneBeansNew = targetDao._queryTimeZoneInfoDB_TimeZoneBeans(version);
            // Two threads may both query, but only the first list stored is kept. Every caller
            // then gets that one instance.
            synchronized (this) {
                if (timeZoneBeans == null) {
                    timeZoneBeans = timeZoneBeansNew;
                }
            }
        }
        return timeZoneBeans;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTimeZoneBeans() {
        timeZoneBeans = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<TimeZoneDistrictDB> getTimeZoneDistricts() {
        if (timeZoneDistricts == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TimeZoneDistrictDBDao targetDao = daoSession.getTimeZoneDistrictDBDao();
            // Loaded the same way as the beans: matched by version, kept until
            // resetTimeZoneDistricts.
            List<TimeZoneDistrictDB> timeZoneDistrictsNew = targetDao._queryTimeZoneInfoDB_TimeZoneDistricts(version);
            synchronized (this) {
                if (timeZoneDistricts == null) {
                    timeZoneDistricts = timeZoneDistrictsNew;
                }
            }
        }
        return timeZoneDistricts;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTimeZoneDistricts() {
        timeZoneDistricts = null;
    }

    /** called by internal mechanisms, do not call yourself. */
    private transient DaoSession daoSession;

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, refresh and update throw DaoException until
        // the entity is attached again.
        myDao = daoSession != null ? daoSession.getTimeZoneInfoDBDao() : null;
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }
}
