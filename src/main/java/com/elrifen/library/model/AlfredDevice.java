package com.elrifen.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device of the account as the SDK hands it out: id, type and model. Subclasses write their own
 * fields after these and give their own CREATOR.
 */
public abstract class AlfredDevice implements Parcelable
{
    protected String deviceID;
    protected DeviceType type;
    protected String model;

    public AlfredDevice(String deviceID, DeviceType type, String model)
    {
        this.deviceID = deviceID;
        this.type = type;
        this.model = model;
    }

    public AlfredDevice(Parcel in)
    {
        deviceID = in.readString();
        type = DeviceType.valueFrom(in.readInt());
        model = in.readString();
    }

    public String getDeviceID()
    {
        return deviceID;
    }

    public DeviceType getType()
    {
        return type;
    }

    public String getModel()
    {
        return model;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(deviceID);
        dest.writeInt(type == null ? 0 : type.toValue());
        dest.writeString(model);
    }
}
