/*
 * Reports the result of setting the lock's automatic locking time to the owning task's controller.
 * Success is traced and finishes the controller, and failure is logged with its description and
 * passed to fail.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * 设置设备自动锁定锁门时间功能任务结果回调类
 */
public final class AutoLockCallback implements AlfredCallback {

    /** 所属设置设备自动锁定锁门时间功能任务类 */
    public final KdsLockController.SetManualLockTask owner;

    /**
     * 构造函数
     * @param owner 所属设置设备自动锁定锁门时间功能任务类
     */
    public AutoLockCallback(KdsLockController.SetManualLockTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSucc(Object result) {
        owner.controller.trace("doSetAutoLock success");

        // 返回完成
        owner.controller.finish();
    }

    @Override
    public void onFail(Object error) {
        // The error object must be an AlfredError for this cast to succeed.
        AlfredError alfredError = (AlfredError) error;
        owner.controller.error("doSetAutoLock failed!(%s)", alfredError.toDescription());

        // 返回错误
        owner.controller.fail(alfredError);
    }
}
