/*
 * Passes the result of setting the lock's power-saving mode back to the owning task's controller.
 * Success is traced and finishes it, and failure is logged with its description and reported
 * through fail.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * 设置设备省电模式功能操作结果回调类
 */
public final class PowerSaveModeCallback implements AlfredCallback {

    /** 所属设置省电模式功能任务类 */
    public final KdsLockController.SetPowerSaveTask owner;

    /**
     * 构造函数
     * @param owner 所属设置省电模式功能任务类
     */
    public PowerSaveModeCallback(KdsLockController.SetPowerSaveTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSucc(Object result) {
        owner.controller.trace("doSetPowerSaveMode success");

        // 返回完成
        owner.controller.finish();
    }

    @Override
    public void onFail(Object error) {
        // The error must be an AlfredError, otherwise this cast throws.
        AlfredError alfredError = (AlfredError) error;
        owner.controller.error("doSetPowerSaveMode failed!(%s)", alfredError.toDescription());

        // 返回错误
        owner.controller.fail(alfredError);
    }
}
