/*
 * Parcelable gateway model that extends AlfredWifiDevice with a list of child device IDs. It is
 * built in one of two ways. From a Gateway, the children are looked up in the shared device
 * repository by this device's ID. From a Parcel, the superclass fields are read first and the
 * child list last, which matches the order in which writeToParcel writes them.
 */
package com.elrifen.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.device.DeviceRepositoryProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * 网关设备信息
 */
public class AlfredBridge extends AlfredWifiDevice
{
    private List<String> subdevices;

    public AlfredBridge(Parcel in)
    {
        super(in);

        // readStringList fills a list that already exists, so one is created before reading.
        if (subdevices == null)
            subdevices = new ArrayList<>();
        subdevices.clear();
        in.readStringList(subdevices);
    }

    public AlfredBridge(Gateway gateway)
    {
        super(gateway);

        subdevices = DeviceRepositoryProxy.getInstance().getDeviceList()
                .getSlaves(deviceID);
    }

    /**
     * 返回网关的子设备DevIDs
     */
    public List<String> getSubdevices()
    {
        return subdevices;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeStringList(subdevices);
    }

    public static final Parcelable.Creator<AlfredBridge> CREATOR = new Parcelable.Creator<AlfredBridge>()
    {
        @Override
        public AlfredBridge createFromParcel(Parcel source)
        {
            return new AlfredBridge(source);
        }

        @Override
        public AlfredBridge[] newArray(int size)
        {
            return new AlfredBridge[size];
        }
    };
}
