package com.example.flutterapp.alfred;

import io.flutter.plugin.common.MethodChannel;

/**
 * Every method answers through the given MethodChannel.Result, which Flutter expects to receive
 * exactly one reply. registerLock takes volume as Integer, so it may be null, while addPinCode
 * takes a String.
 */
public interface IAlfredManager {

    // 查询附近网络
    void listAvailableNetworks(MethodChannel.Result result);

    // 配置WiFi
    void addWifiConfig(int index, String ssid, String password, MethodChannel.Result result);

    // 添加PIN码
    void addPinCode(String pinCode, String deviceId, MethodChannel.Result result);

    // 删除锁
    void deleteLock(String lockId, MethodChannel.Result result);

    // 连接网关
    void connectBridge(String bridgeName, MethodChannel.Result result);

    // 锁开关门
    void operateLock(String lockId, MethodChannel.Result result);

    // 注册锁
    void registerLock(String device, String rootPin, String suitePin, String language, int masterPinIndex, Integer volume, MethodChannel.Result result);

    // 将锁从网关移除
    void unpairLockFromBridge(String bridgeId, String lockId, MethodChannel.Result result);

    // 将锁绑定到网关
    void pairLockToBridge(String bridgeId, String lockId, MethodChannel.Result result);

    // 设置新的 InSuiteDoor Master 锁码
    void setNewInSuiteDoorMasterPin(String lockId, String newPin, int masterPinIndex, MethodChannel.Result result);
}
