package com.elrifen.library.model;

import android.os.Parcel;

import com.elrifen.library.business.model.Gateway;

/**
 * A device that reaches the cloud over Wi-Fi, such as the bridge.
 */
public abstract class AlfredWifiDevice extends AlfredDevice
{
    public AlfredWifiDevice(Gateway gateway)
    {
        super(gateway.getDeviceID(), gateway.getType(), gateway.getModel());
    }

    public AlfredWifiDevice(Parcel in)
    {
        super(in);
    }
}
