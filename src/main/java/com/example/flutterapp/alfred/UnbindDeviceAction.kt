package com.example.flutterapp.alfred

import io.flutter.plugin.common.MethodChannel

/**
 * DeleteLockCallback stores it as manager.onDisconnectCallback while a lock is connected.
 */
class UnbindDeviceAction(
    private val manager: AlfredManager,
    private val deviceId: String,
    private val result: MethodChannel.Result
) : () -> Unit {

    override fun invoke() {
        manager.unbindDevice(deviceId, result)
    }
}
