/*
 * Reports the outcome of adding an unlock PIN back to the owning task's controller. Success is
 * traced and ends the controller's run with finish, and failure is logged with its description and
 * handed to fail.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * 添加开锁密码功能结果回调类
 */
public final class AddPinCodeCallback implements AlfredCallback {

    /** 所属添加开锁密码功能任务类 */
    public final KdsLockController.SetMasterCodeTask owner;

    /**
     * 构造函数
     * @param owner 所属添加开锁密码功能任务类
     */
    public AddPinCodeCallback(KdsLockController.SetMasterCodeTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSucc(Object result) {
        owner.controller.trace("doAddLockPinCode success");

        // 返回完成
        owner.controller.finish();
    }

    @Override
    public void onFail(Object error) {
        // The error object must be an AlfredError, because this cast throws for any other type.
        AlfredError alfredError = (AlfredError) error;
        owner.controller.error("doAddLockPinCode failed!(%s)", alfredError.toDescription());

        // 返回错误
        owner.controller.fail(alfredError);
    }
}
