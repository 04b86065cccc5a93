/*
 * Handles the base-info reply during the lock-state check and chooses the next step. On success it
 * stores the decoded fields in the lock, merges the codes returned by setBaseInfo into
 * pendingCodes, and logs the lock time. When the result is an AlfredLockInfo, it also records that
 * time on it. Success and failure then branch the same way. ML2 and DB1S locks move to
 * readParameterInfo. Other models call fillLockInfo on the first attempt and schedule readSystemId
 * on a later one.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockInfo;

public final class BaseInfoCallback2 implements AlfredCallback {

    public final KdsLockController.CheckLockStateTask holder;
    /**
     * Fixed at construction; it picks fillLockInfo or readSystemId for most models and is handed
     * on as-is to readParameterInfo.
     */
    public final boolean isFirstAttempt;

    public BaseInfoCallback2(KdsLockController.CheckLockStateTask checkLockStateTask, boolean isFirst) {
        holder = checkLockStateTask;
        isFirstAttempt = isFirst;
    }

    @Override
    public void onFail(Object arg) {
        AlfredError error = (AlfredError) arg;
        holder.outer.error("doGetBaseInfo failed!(%s)", error.toDescription());

        // ML2 and DB1S locks always go to readParameterInfo, which receives isFirstAttempt as its
        // parameter.
        if (holder.outer.lock.isDeviceML2() || holder.outer.lock.isDeviceDB1S()) {
            // The flag is stored in the task's params before scheduling, so the scheduled step
            // sees this attempt's value.
            holder.outer.readParameterInfo.params = new Boolean[]{ isFirstAttempt };
            // 完成本task执行，继续后续步骤。
            holder.outer.scheduleTask(holder.outer.readParameterInfo);
        } else {
            if (isFirstAttempt) {
                holder.outer.fillLockInfo();
            } else {
                // 完成本task执行，继续后续步骤。
                holder.outer.scheduleTask(holder.outer.readSystemId);
            }
        }
    }

    @Override
    public void onSucc(Object arg) {
        final byte[] body = (byte[]) arg;
        // 填充零散信息到LockInfo对象中。
        holder.outer.pendingCodes.putAll(holder.outer.lock.setBaseInfo(body));

        // The timestamp is read starting at byte offset 16 of the body, and the trace formats it
        // in the lock's own configured time zone.
        final long lockTime = LockFrameUtils.readTimestamp(body, 16);
        holder.outer.trace("# Lock time             : %s (%d)",
                LockFrameUtils.formatTime(lockTime, "yyyy-MM-dd HH:mm:ss Z", holder.outer.lock.getExt().getTimeZone()),
                lockTime);

        // Any other result type skips storing the time, but the rest of the flow continues
        // unchanged.
        if (holder.outer.getResult() instanceof AlfredLockInfo) {
            ((AlfredLockInfo) holder.outer.getResult()).setLockTime(lockTime);
        }

        if (holder.outer.lock.isDeviceML2() || holder.outer.lock.isDeviceDB1S()) {
            holder.outer.readParameterInfo.params = new Boolean[]{ isFirstAttempt };
            // 完成本task执行，继续后续步骤。
            holder.outer.scheduleTask(holder.outer.readParameterInfo);
        } else {
            if (isFirstAttempt) {
                holder.outer.fillLockInfo();
            } else {
                // 完成本task执行，继续后续步骤。
                holder.outer.scheduleTask(holder.outer.readSystemId);
            }
        }
    }
}
