/*
 * Handles the reply for the key at scanner.scheduleIndex. A key whose user type byte is not 1 has
 * its slot in scanner.keys set to null. Success and failure both advance scheduleIndex and post
 * finishTask after 500 ms, so finishTask drives the next step.
 */
package com.elrifen.library.device;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.model.AlfredError;

public final class ScheduleCheckCallback implements AlfredCallback<byte[], AlfredError> {
    public final LockKeyScanner scheduler;

    public ScheduleCheckCallback(LockKeyScanner scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onFail(AlfredError error) {
        scheduler.warn("No.%d schedule check fail(\"%s\")", scheduler.scheduleIndex, error.toDescription());
        // The index advances on failure too, so a key that fails is skipped, not retried.
        scheduler.trace("We will check No.%d schedule ...", ++scheduler.scheduleIndex);
        // Defer to next schedule
        TaskBase.postTask(500L, scheduler.finishTask);
    }

    @Override
    public void onSucc(byte[] bytes) {
        scheduler.trace("Key {type: 0x%02X, index:0x%02X} user type is 0x%02X", bytes[4], bytes[5], bytes[6]);
        // User type 1 marks a scheduled key
        if (bytes[6] != 1) {
            scheduler.warn("Not a scheduled key!");
            // Uses set rather than remove, so the positions of later keys still line up with
            // scheduleIndex.
            scheduler.keys.set(scheduler.scheduleIndex, null);
        }
        scheduler.trace("We will check No.%d schedule ...", ++scheduler.scheduleIndex);
        // Defer to next schedule
        TaskBase.postTask(500L, scheduler.finishTask);
    }
}
