package com.elrifen.library.core.net.model;

import com.elrifen.library.core.model.DeviceRecord;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson wrapper whose "logs" array becomes the DeviceRecord list; the getter returns null if the
 * key was absent.
 */
public class DeviceRecordResponse {
    @SerializedName(value = "logs")
    private List<DeviceRecord> records;

    public List<DeviceRecord> getRecords() {
        return records;
    }
}
