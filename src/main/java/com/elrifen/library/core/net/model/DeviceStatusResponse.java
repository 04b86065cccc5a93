package com.elrifen.library.core.net.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper around the "value" array of device statuses. Entries stay as raw JsonObjects so
 * callers choose the target class when reading, either one entry by index or all entries at once.
 */
public class DeviceStatusResponse {
    @SerializedName(value = "value")
    private List<JsonObject> devices;

    public <T> T getDevice(int index, Class<T> clazz) {
        T tDevice = null;
        // An index outside the list, or a Gson conversion failure, leaves the result null.
        if (index >= 0 && index < devices.size()) {
            try {
                Gson gson = new Gson();
                tDevice = gson.fromJson(devices.get(index), clazz);
            } catch (Exception e) {

            }
        }
        return tDevice;
    }

    public List<JsonObject> getDevices() {
        return devices;
    }

    public <T> List<T> getDevices(Class<T> clazz) {
        // Always returns a new list: null or empty input gives an empty list, and entries that
        // fail to convert are dropped silently.
        List<T> deviceList = new ArrayList<>();
        if (devices != null && devices.size() != 0) {
            Gson gson = new Gson();
            for (JsonObject jsonObject : devices) {
                try {
                    T t = gson.fromJson(jsonObject, clazz);
                    deviceList.add(t);
                } catch (Exception e) {
                }
            }
        }
        return deviceList;
    }
}
