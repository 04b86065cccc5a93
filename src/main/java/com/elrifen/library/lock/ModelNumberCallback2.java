/*
 * Opens the manager's device-information chain by handling the model number reply. The body is
 * turned into a printable string, which replaces kdsLock's stored model number only when the two
 * differ. Success and failure both schedule readFirmwareVersionTask, so a failed model read still
 * lets the firmware, hardware and software reads run.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

public final class ModelNumberCallback2 implements AlfredCallback {

    public final KdsLockManager.ReadModelNumberTask holder;

    public ModelNumberCallback2(KdsLockManager.ReadModelNumberTask readModelNumberTask) {
        holder = readModelNumberTask;
    }

    @Override
    public void onFail(Object arg) {
        AlfredError error = (AlfredError) arg;
        holder.outer.error("getModelNumberTask failed!(%s)", error.toDescription());

        // 完成本task执行，继续后续步骤。
        holder.outer.scheduleTask(holder.outer.readFirmwareVersionTask);
    }

    @Override
    public void onSucc(Object arg) {
        final byte[] body = (byte[]) arg;

        final String modelNumber = CommonUtils.toPrintableString(body);

        holder.outer.trace("We got modelNumber \"%s\"", modelNumber);

        // An equal value is not rewritten, so the ext keeps its existing model number when nothing
        // changed.
        if (!TextUtils.equals(holder.outer.kdsLock.getExt().getModelNumber(), modelNumber)) {
            holder.outer.kdsLock.getExt().setModelNumber(modelNumber);
        }

        // 完成本task执行，继续后续步骤。
        holder.outer.scheduleTask(holder.outer.readFirmwareVersionTask);
    }
}
