/*
 * Holds one RxJava scheduler for subclasses to read; the no-argument constructor leaves it null.
 */
package app.dao;

import rx.Scheduler;

class SchedulerHolder {
    protected final Scheduler scheduler;

    SchedulerHolder() {
        this.scheduler = null;
    }

    SchedulerHolder(Scheduler scheduler) {
        this.scheduler = scheduler;
    }
}
