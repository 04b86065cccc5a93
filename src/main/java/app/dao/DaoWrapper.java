/*
 * Pairs a greenDAO AbstractDao with an optional RxJava scheduler held by the parent; the
 * one-argument constructor passes null.
 */
package app.dao;

import org.greenrobot.greendao.AbstractDao;

import rx.Scheduler;

public class DaoWrapper<T, K> extends SchedulerHolder {
    private final AbstractDao<T, K> dao;

    public DaoWrapper(AbstractDao<T, K> dao) {
        this(dao, null);
    }

    public DaoWrapper(AbstractDao<T, K> dao, Scheduler scheduler) {
        super(scheduler);
        this.dao = dao;
    }
}
