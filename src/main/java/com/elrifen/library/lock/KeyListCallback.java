package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.model.AlfredError;

import java.util.Arrays;
import java.util.List;

/**
 * 获取设备key列表回调。
 */
public final class KeyListCallback implements AlfredCallback {

    /*
     * Callback
     */

    @Override
    public final void onFail(Object error) {
        AlfredError err = (AlfredError) error;
        owner.manager.fail(err);
    }

    @Override
    public final void onSucc(Object result) {
        List lockKeyList = (List) result;
        KdsLockKey[] keys = new KdsLockKey[lockKeyList.size()];
        Arrays.fill(keys, null);
        // Every element must be a KdsLockKey, or toArray throws ArrayStoreException.
        keys = (KdsLockKey[]) lockKeyList.toArray(keys);

        // Only a full table of 5 keys is kept; slots with index 255 stay empty
        if (null != keys && keys.length == 5) {
            // A list of any other size sets localKeys to null rather than keeping a partial table,
            // so later steps must accept null.
            KdsLockKey[] validKeys = new KdsLockKey[keys.length];
            Arrays.fill(validKeys, null);
            for (int i = 0; i < keys.length; i++) {
                // Slots stay aligned with positions: a dropped key leaves null in its own slot
                // instead of shifting later keys forward.
                if (null != keys[i] && keys[i].getIndex() != 255)
                    validKeys[i] = keys[i];
            }
            owner.manager.localKeys = validKeys;
        } else
            owner.manager.localKeys = null;

        owner.manager.trace("## %s", LockFrameUtils.describeKeys(owner.manager.localKeys, owner.manager.timeZone));

        // Key sync always follows, whether or not a table was kept.
        TaskBase.postTask(owner.manager.syncKeysTask, args);
    }

    /*
     * Fields
     */

    public final KdsLockManager.SessionKeyOwner owner;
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
    public KeyListCallback(KdsLockManager.SessionKeyOwner instance, Integer[] args) {
        super();
        this.owner = instance;
        this.args = args;
    }

}
