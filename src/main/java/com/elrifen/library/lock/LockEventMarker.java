/*
 * Receives per-UUID value changes, status errors and completed sends.
 */
package com.elrifen.library.lock;

/**
 * 标记接口
 */
public interface LockEventMarker {

    void onValueChanged(String uuid, byte[] value);

    void onStatusError(String uuid, int status);

    void onSendSucc(String uuid, byte[] value);
}
