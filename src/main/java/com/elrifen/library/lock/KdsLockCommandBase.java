package com.elrifen.library.lock;

import com.elrifen.library.INetCallback;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.callback2.ResultCallback;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.wifidev.task.TaskCallback;

import java.util.Arrays;

public abstract class KdsLockCommandBase extends TransparentCommandSender {

    /**
     * 构造函数
     * @param gateway 网关信息
     * @param lock 锁信息
     */
    public KdsLockCommandBase(Gateway gateway, KdsLock lock) {
        super(gateway, lock);
    }

    /**
     * 发送参数指令
     * @param operate 操作
     * @param nwkIdHex nwkId
     * @param ieeeIdHex IEEE_id
     * @param params 参数
     * @param callback 回调
     */
    public final void sendParamCommand(byte operate, byte nwkIdHex, byte ieeeIdHex, byte[] params, INetCallback<AlfredLock> callback) {
        // The command body is always 16 bytes, zero-filled so that unused bytes stay 0.
        byte[] cmdContent = new byte[16];
        Arrays.fill(cmdContent, (byte) 0);
        cmdContent[0] = operate;
        cmdContent[1] = nwkIdHex;
        cmdContent[2] = ieeeIdHex;
        if (params != null) {
            // params may hold at most 12 bytes; they are copied into bytes 4 on, and byte 3
            // records the length, for example 12 for 12 bytes.
            cmdContent[3] = (byte) params.length;
            System.arraycopy(params, 0, cmdContent, 4, params.length);
        }
        sendCommand((byte) 3, cmdContent, new FetchLockTask(callback));
    }

    /**
     * 发送数据指令
     * @param operate 操作
     * @param params 参数
     * @param callback 回调
     */
    public final void sendDataCommand(byte operate, byte[] params, INetCallback<AlfredLock> callback) {
        byte[] cmdContent = new byte[16];
        Arrays.fill(cmdContent, (byte) 0);
        cmdContent[0] = operate;
        // params must be non-null and at most 14 bytes, because they fill from byte 2 on. For
        // example, 5 bytes put length 5 in byte 1 and data in bytes 2 to 6.
        cmdContent[1] = (byte) params.length;
        System.arraycopy(params, 0, cmdContent, 2, params.length);
        sendCommand((byte) 6, cmdContent, new FetchLockTask(callback));
    }

    /**
     * 获取锁详细信息任务
     */
    public final class FetchLockTask extends TaskCallback {

        /** 回调对象 */
        public INetCallback<AlfredLock> callback;

        /**
         * 构造函数
         * @param callback 回调
         */
        public FetchLockTask(INetCallback<AlfredLock> callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess() {
            // 获取锁详情，无论成败都回调成功
            lock.fetchDetails(new ResultCallback() {

                @Override
                public void onSucc(Object result) {
                    if (callback != null) {
                        callback.onSuccess(findLock());
                    }
                }

                @Override
                public void onFail(Object error) {
                    if (callback != null) {
                        callback.onSuccess(findLock());
                    }
                }
            });
        }

        @Override
        public void onError(CloudError error) {
            if (callback != null) {
                callback.onError(error.getCode(), error.getMsg());
            }
        }
    }

}
