/*
 * Relays the result of setting the lock's prompt sound to the owning task's controller. The
 * controller finishes on success and fails with the logged AlfredError on failure.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * 设置锁提示音功能任务结果回调类
 */
public final class SetVoiceCallback implements AlfredCallback {

    /** 所属设置锁提示音功能任务类 */
    public final KdsLockController.SetVoiceTask owner;

    /**
     * 构造函数
     * @param owner 所属设置锁提示音功能任务类
     */
    public SetVoiceCallback(KdsLockController.SetVoiceTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSucc(Object result) {
        owner.controller.trace("doSetVoice success");

        // 返回完成
        owner.controller.finish();
    }

    @Override
    public void onFail(Object error) {
        // Only an AlfredError can be passed here without the cast throwing.
        AlfredError alfredError = (AlfredError) error;
        owner.controller.error("doSetVoice failed!(%s)", alfredError.toDescription());

        // 返回错误
        owner.controller.fail(alfredError);
    }
}
