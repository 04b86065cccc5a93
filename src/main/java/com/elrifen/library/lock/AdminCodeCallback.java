/*
 * Handles the result of checking the admin code. Success does not finish the controller but
 * schedules its setMasterCode task, so the new master code is set only after the check passes.
 * Failure is logged and passed to fail.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * 检查管理员密码功能操作结果回调类
 */
public final class AdminCodeCallback implements AlfredCallback {

    /** 所属检查管理员密码功能任务类 */
    public final KdsLockController.ChangeMasterCodeTask owner;

    /**
     * 构造函数
     * @param owner 所属检查管理员密码功能任务类
     */
    public AdminCodeCallback(KdsLockController.ChangeMasterCodeTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSucc(Object result) {
        owner.controller.trace("doCheckAdminCode success");

        // 重新设置任务中传递的管理员密码
        owner.controller.scheduleTask(owner.controller.setMasterCode);
    }

    @Override
    public void onFail(Object error) {
        // Only an AlfredError can reach this cast without it throwing.
        AlfredError alfredError = (AlfredError) error;
        owner.controller.error("doCheckAdminCode failed!(%s)", alfredError.toDescription());

        // 返回错误
        owner.controller.fail(alfredError);
    }
}
