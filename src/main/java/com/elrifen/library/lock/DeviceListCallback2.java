package com.elrifen.library.lock;

import com.elrifen.library.business.model.AlfredLockModel;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.device.LockKeyScanner;
import com.elrifen.library.model.AlfredError;

import java.util.List;

/**
 * 获取设备列表回调。<br>
 */
public final class DeviceListCallback2 implements LockKeyScanner.ProgressCallback {

    /*
     * Callback
     */

    @Override
    public final void onProgress(int progress, int max) {
        // Do nothing
    }

    @Override
    public final void onFail(AlfredError error) {
        // Inform failure
        AlfredError err = (AlfredError) error;
        // Failure goes straight to the manager. No further task is posted.
        owner.manager.fail(err);
    }

    @Override
    public final void onSucc(List<KdsLockKey> result) {
        // Update cache
        List keys = (List) result;
        // The cache is replaced rather than merged: it is cleared, then filled with the scanned
        // keys. ML2 devices go on to syncKeysTask, and all others to checkKeySchedulesTask.
        owner.manager.newKeys.clear();
        owner.manager.newKeys.addAll(keys);

        // Go forward
        if (AlfredLockModel.isDeviceML2(owner.manager.deviceName))
            TaskBase.postTask(owner.manager.syncKeysTask, args);
        else
            TaskBase.postTask(owner.manager.checkKeySchedulesTask, args);
    }

    /*
     * Fields
     */

    public final KdsLockManager.SessionListOwner owner;
    /**
     * Passed unchanged to whichever task is posted next, carrying the first caller's arguments
     * along the chain.
     */
    public final Integer[] args;

    /*
     * Constructor
     */

    /**
     * Constructor with parameter to save synchronous caller.<br>
     * The args will be passed from the very original caller.
     *
     * @param instance 调用者引用
     * @param args     参数列表
     */
    public DeviceListCallback2(KdsLockManager.SessionListOwner instance, Integer[] args) {
        super();
        this.owner = instance;
        this.args = args;
    }

}
