package com.example.flutterapp.alfred;

import io.flutter.plugin.common.MethodChannel;

/**
 * Every method answers through the given MethodChannel.Result, which Flutter expects to receive
 * exactly one reply. registerLock takes slotIndex as Integer, so it may be null, while addPinCode
 * takes a String.
 */
public interface IAlfredManager {

    // 查询附近网络
    void listAvailableNetworks(MethodChannel.Result result);

    // 配置WiFi
    void addWifiConfig(int security, String ssid, String password, MethodChannel.Result result);

    // 添加PIN码
    void addPinCode(String pinCode, String slot_index, MethodChannel.Result result);

    // 删除锁
    void deleteLock(String uuid, MethodChannel.Result result);

    // 连接网关
    void connectBridge(String bridgeName, MethodChannel.Result result);

    // 锁开关门
    void operateLock(String uuid, MethodChannel.Result result);

    // 注册锁
    void registerLock(String bridgeName, String lockName, String pinCode, String option, int flowerType, Integer slotIndex, MethodChannel.Result result);

    // 将锁从网关移除
    void unpairLockFromBridge(String bridgeName, String lockName, MethodChannel.Result result);

    // 将锁绑定到网关
    void pairLockToBridge(String bridgeName, String lockName, MethodChannel.Result result);

    // 设置新的 InSuiteDoor Master 锁码
    void setNewInSuiteDoorMasterPin(String lockId, String newPin, int oldSloat, MethodChannel.Result result);
}
