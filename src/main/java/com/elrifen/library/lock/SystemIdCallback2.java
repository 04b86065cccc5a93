/*
 * Handles the result of reading a lock's system ID and, on success or failure alike, schedules the
 * readModelNumber task so the read chain continues. A changed ID is stored on the lock's extension
 * data and queued in pendingCodes under "systemId" in its string form; an unchanged one leaves
 * both alone.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

import java.util.Arrays;

/**
 * 读system_id完成回调<br>
 */
public final class SystemIdCallback2 implements AlfredCallback {

    /*
     * Callback
     */

    @Override
    public final void onFail(Object error) {
        AlfredError err = (AlfredError) error;
        holder.controller.error("getSystemIdTask failed!(%s)", err.toDescription());
        // Go forward
        holder.controller.scheduleTask(holder.controller.readModelNumber);
    }

    @Override
    public final void onSucc(Object result) {
        byte[] systemID = (byte[]) result;
        holder.controller.trace("We got systemID \"%s\"", CommonUtils.bytesToHex(systemID));
        // Arrays.equals treats two null arrays as equal and a null against a non-null as
        // different.
        if (!Arrays.equals(holder.controller.lock.getExt().getSystemID(), systemID)) {
            holder.controller.lock.getExt().setSystemID(systemID);
            holder.controller.pendingCodes.put("systemId", holder.controller.lock.getExt().getSystemIDString());
        }

        // Go forward
        holder.controller.scheduleTask(holder.controller.readModelNumber);
    }

    /*
     * Fields
     */

    public final KdsLockController.ReadSystemIdTask holder;

    /*
     * Constructor
     */

    public SystemIdCallback2(KdsLockController.ReadSystemIdTask instance) {
        super();
        holder = instance;
    }

}
