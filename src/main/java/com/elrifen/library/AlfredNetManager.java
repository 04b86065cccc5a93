/*
 * Gives callers lazy, shared access to the single DeviceCloudService network client through the
 * INetPost interface.
 */
package com.elrifen.library;

import com.elrifen.library.api.DeviceCloudService;

public final class AlfredNetManager {

    private AlfredNetManager() {
    }

    public static INetPost post() {
        if (DeviceCloudService.instance == null) {
            synchronized (DeviceCloudService.class) {
                // Checked again inside the class lock, so concurrent first calls create only one
                // instance.
                if (DeviceCloudService.instance == null) {
                    DeviceCloudService.instance = new DeviceCloudService();
                }
            }
        }
        return DeviceCloudService.instance;
    }
}
