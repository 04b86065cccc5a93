/*
 * Base model for a device, holding identity fields mapped to JSON names and three detail beans for
 * network, time and new-version data that are filled separately. A device is built either empty or
 * from a DeviceBean plus an optional DeviceGeneralBean, and both paths start with the same three
 * detail scopes. buildDetailRequest packs the id, type, model, sharing flag and those scopes into
 * a DeviceDetailRequest. setDetails then copies identity fields from another instance and, in its
 * two-argument form, the detail beans from a DeviceDetailsBean. Devices sort by alias and then id,
 * and the print methods turn state into display text with fallbacks when network details are
 * missing.
 */
package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.R;
import com.elrifen.library.core.model.AbstractDevice;
import com.elrifen.library.core.model.DeviceBean;
import com.elrifen.library.core.model.DeviceGeneralBean;
import com.elrifen.library.core.model.NewVersionBean;
import com.elrifen.library.core.model.TimeConfigBean;
import com.elrifen.library.core.net.model.DeviceDetailRequest;
import com.elrifen.library.util.CommonUtils;
import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonDevice<DEVICE extends CommonDevice<DEVICE>> extends AbstractDevice<DEVICE>
        implements Comparable<CommonDevice<DEVICE>> {
    @SerializedName("deviceId")
    public String deviceID; // command channel of device id
    /**
     * Mutable scope list read by buildDetailRequest; Gson skips it because of these Expose flags
     * only when the Gson instance is built to honour Expose annotations.
     */
    @Expose(serialize = false, deserialize = false)
    public List<String> detailScopes;
    /**
     * compareTo sorts on this first when both aliases are non-empty.
     */
    @SerializedName("aliasName")
    public String alias;
    /**
     * Raw integer code; getType converts it through DeviceType.valueFrom on every call rather than
     * caching an enum.
     */
    @SerializedName("deviceType")
    public int type;
    @SerializedName("deviceMode")
    public String model;
    @SerializedName("vendorCode")
    public String vendor;
    /**
     * isOnline treats only the value 2 as online, so every other value, including the default 0,
     * reads as offline.
     */
    @SerializedName("onlineStatus")
    public int onlineStatus;
    @SerializedName("fwVersion")
    public String firmwareVer;
    @SerializedName("hardVersion")
    public String hardwareVer;

    // device detail
    @Expose(serialize = false, deserialize = false)
    public NetworkConfigBean networkConfigBean;
    /**
     * These detail beans stay null until the two-argument setDetails assigns them, so getters and
     * print methods must cope with null.
     */
    @Expose(serialize = false, deserialize = false)
    public TimeConfigBean timeConfig;
    @Expose(serialize = false, deserialize = false)
    public NewVersionBean newVersion;

    /**
     * For Gson and for devices built from a scan: offline, not shared, the basic scopes.
     */
    public CommonDevice() {
        super(1, false);
        // Entries here become the scope array in buildDetailRequest, in this order; subclasses can
        // append further scopes before the request is built.
        detailScopes = new ArrayList<>();
        detailScopes.add("base");
        detailScopes.add("timeConfig");
        detailScopes.add("new-fwversion");
    }

    /**
     * deviceBean must not be null because it is dereferenced directly, while a null
     * deviceGeneralBean yields model "", type 0 and vendor "".
     */
    public CommonDevice(int onlineStatus, boolean shared, DeviceBean deviceBean, DeviceGeneralBean deviceGeneralBean) {
        super(1, shared);

        deviceID = deviceBean.getDeviceID();
        alias = deviceBean.getAlias();
        model = deviceGeneralBean == null ? "" : deviceGeneralBean.getModel();
        type = deviceGeneralBean == null ? 0 : deviceGeneralBean.getTypeValue();
        vendor = deviceGeneralBean == null ? "" : deviceGeneralBean.getVendor();
        this.onlineStatus = onlineStatus;
        // Versions stay null until setDetails copies them from a fetched instance.
        firmwareVer = null;
        hardwareVer = null;

        detailScopes = new ArrayList<>(); // basic scope
        detailScopes.add("base");
        detailScopes.add("timeConfig");
        detailScopes.add("new-fwversion");

        networkConfigBean = null;
        timeConfig = null;
        newVersion = null;
    }

    /**
     * The list is copied into a new array, so later changes to detailScopes do not alter a request
     * that has already been built.
     */
    public DeviceDetailRequest buildDetailRequest() {
        return new DeviceDetailRequest(
                getDeviceID(),
                getType(),
                model,
                isShared(),
                detailScopes.toArray(new String[detailScopes.size()])
        );
    }

    /**
     * Aliases decide first; if they are equal, or either is null or empty, the device ids decide,
     * and if an id is also missing the result is 0. For example, "Door" versus "Gate" gives a
     * negative result, while two empty aliases with ids "a1" and "b2" fall through to the id
     * comparison.
     */
    @Override
    public int compareTo(CommonDevice<DEVICE> device) {
        int result = 0;
        if (!TextUtils.isEmpty(getAlias()) && !TextUtils.isEmpty(device.getAlias()))
            result = getAlias().compareTo(device.getAlias());

        if (result == 0
                && !TextUtils.isEmpty(getDeviceID())
                && !TextUtils.isEmpty(device.getDeviceID()))
            result = getDeviceID().compareTo(device.getDeviceID());
        return result;
    }

    /* ------------------------------------------------------------------------------------- *
     * get methods for command channel
     * ------------------------------------------------------------------------------------- */

    /**
     * 获取设备名称
     *
     * @return GatewayName
     */
    public String getAlias() {
        return alias;
    }

    /**
     * 获取设备指令频道标识
     *
     * @return DeviceID
     */
    public String getDeviceID() {
        return deviceID;
    }

    /**
     * 获取设备固件版本
     *
     * @return Firmware Version
     */
    public String getFirmwareVer() {
        return firmwareVer;
    }

    /**
     * 获取设备硬件版本
     *
     * @return Hardware Version
     */
    public String getHardwareVer() {
        return hardwareVer;
    }

    /**
     * 获取设备型号
     *
     * @return Model
     */
    public String getModel() {
        return model;
    }

    /**
     * 获取设备时间配置信息
     *
     * @return Time Configuration
     */
    public TimeConfigBean getTimeConfig() {
        return timeConfig;
    }

    /**
     * 获取设备网络配置信息
     *
     * @return Network Configuration
     */
    public NetworkConfigBean getNetworkConfig() {
        return networkConfigBean;
    }

    /**
     * 获取设备升级版本信息
     *
     * @return New Version
     */
    public NewVersionBean getNewVersion() {
        return newVersion;
    }

    /**
     * 获取设备状态
     *
     * @return Status
     */
    @Override
    public int getStatus() {
        return onlineStatus;
    }

    /**
     * 获取设备类型
     *
     * @return Type
     */
    public DeviceType getType() {
        return DeviceType.valueFrom(type);
    }

    /**
     * 获取设备厂商
     *
     * @return Vendor
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * 获取Wi-Fi信号强度
     *
     * @return Wi-Fi Signal
     */
    public int getWifiSignal() {
        // Returns 0 when network details have not been loaded.
        return networkConfigBean == null ? 0 : networkConfigBean.getWifiSignal();
    }

    /**
     * 当前设备是否在线
     */
    public boolean isOnline() {
        // printStatus relies on this to choose the online or offline string resource.
        return onlineStatus == 2;
    }

    /* ------------------------------------------------------------------------------------- *
     * set methods
     * ------------------------------------------------------------------------------------- */

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /* ------------------------------------------------------------------------------------- *
     * print methods to display
     * ------------------------------------------------------------------------------------- */

    /**
     * 打印设备热点SSID
     *
     * @return AP SSID
     */
    public String printHotspot() {
        // Returns null rather than an empty string when network details are absent, so callers
        // must check for null.
        return networkConfigBean == null ? null : networkConfigBean.getSsid();
    }

    /**
     * 打印设备当前的状态
     *
     * @return Status
     */
    public String printStatus() {
        return CommonUtils.getResourceString(
                isOnline() ? R.string.gateway_status_online : R.string.gateway_status_offline
        );
    }

    /**
     * 打印设备当前的Wi-Fi信号强度
     *
     * @return Wi-Fi Signal
     */
    public String printWifiSignal() {
        // Falls back to the literal "N/A" when network details are absent, unlike getWifiSignal,
        // which falls back to 0.
        return networkConfigBean == null ? "N/A" : networkConfigBean.printWifiSignal();
    }

    /* ------------------------------------------------------------------------------------- *
     * implements 'AbstractDevice' abstract methods
     * ------------------------------------------------------------------------------------- */

    @Override
    public void setDetails(DEVICE device) {
        // Copies only identity and status fields; the detail beans are left untouched, so the
        // one-argument form never clears loaded network, time or version data.
        setDetailFlag(2);
        this.deviceID = device.deviceID;
        this.alias = device.alias;
        this.model = device.model;
        this.type = device.type;
        this.vendor = device.vendor;
        this.onlineStatus = device.onlineStatus;
        this.firmwareVer = device.firmwareVer;
        this.hardwareVer = device.hardwareVer;
    }

    /**
     * details must be non-null, and each bean is replaced by whatever it holds, including null, so
     * a response without a section clears that section here.
     */
    public void setDetails(DEVICE device, DeviceDetailsBean details) {
        setDetails(device);
        networkConfigBean = details.getNetworkConfig();
        timeConfig = details.getTimeConfig();
        newVersion = details.getNewVersion();
    }

    @Override
    public void setStatus(int newStatus) {
        // isOnline and printStatus read this value directly, so the new status takes effect on the
        // next call.
        onlineStatus = newStatus;
    }
}
