/*
 * Runnable that sets an OadUpdater's progress to 40 percent, sends a progress notification, then
 * schedules the owner's reconnectWaitTask through TaskBase.postTask with a delay of 2000.
 */
package com.elrifen.library.oad;

import com.elrifen.library.callback2.TaskBase;

public final class DelayedTaskRunner implements Runnable
{
    public final OadUpdater owner;

    public DelayedTaskRunner(OadUpdater owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.progressPercent = 40;
        owner.notifyProgress();
        TaskBase.postTask(2000, owner.reconnectWaitTask);
    }
}
