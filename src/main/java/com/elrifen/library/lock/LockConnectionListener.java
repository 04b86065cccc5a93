package com.elrifen.library.lock;

import com.elrifen.library.model.AlfredError;

/**
 * 连接监听类
 */
public interface LockConnectionListener {

    /**
     * 连接错误
     * @param lockDevice 锁设备
     * @param error 错误原因
     */
    void onConnectFailed(LockDevice lockDevice, AlfredError error);

    /**
     * 已连接
     * @param lockDevice 锁设备
     */
    void onConnected(LockDevice lockDevice);

    /**
     * 已连接(进入特殊模式)
     * @param lockDevice 锁设备
     */
    void onConnectedUpdateMode(LockDevice lockDevice);

    /**
     * 已断开连接
     * @param lockDevice 锁设备
     */
    void onDisconnected(LockDevice lockDevice);
}
