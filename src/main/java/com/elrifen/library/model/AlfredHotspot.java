/*
 * Parcelable WiFi hotspot entry holding an index, SSID, open flag, signal and channel. The Parcel
 * constructor and writeToParcel use the same field order. The natural order puts the strongest
 * signal first and breaks ties by SSID in descending order, so a sorted list starts with the
 * strongest hotspots.
 */
package com.elrifen.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WiFi热点信息
 */
public class AlfredHotspot implements Parcelable, Comparable<AlfredHotspot>
{
    private int index;
    private String ssid;
    private int open;
    private int signal;
    private int channel;

    public AlfredHotspot()
    {

    }

    public AlfredHotspot(Parcel in)
    {
        index = in.readInt();
        ssid = in.readString();
        open = in.readInt();
        signal = in.readInt();
        channel = in.readInt();
    }

    public static final Creator<AlfredHotspot> CREATOR = new Creator<AlfredHotspot>()
    {
        @Override
        public AlfredHotspot createFromParcel(Parcel in)
        {
            return new AlfredHotspot(in);
        }

        @Override
        public AlfredHotspot[] newArray(int size)
        {
            return new AlfredHotspot[size];
        }
    };

    @Override
    public int compareTo(AlfredHotspot another)
    {
        // The arguments are swapped so that a higher signal sorts first. For signals 80 (this) and
        // 60 (another), Integer.compare(60, 80) is -1, so the 80 entry goes ahead.
        int score = Integer.compare(another.getSignal(), signal);
        // Equal signals fall back to the SSID, also reversed, so "b" comes before "a". A null SSID
        // on either side throws NullPointerException.
        if (score == 0)
            return another.ssid.compareTo(ssid);
        return score;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public int getChannel()
    {
        return channel;
    }

    public int getIndex()
    {
        return index;
    }

    public String getSSID()
    {
        return ssid;
    }

    public int getSignal()
    {
        return signal;
    }

    public boolean isOpen()
    {
        // Any nonzero stored value counts as open.
        return open != 0;
    }

    public void setChannel(int channel)
    {
        this.channel = channel;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public void setOpen(int open)
    {
        this.open = open;
    }

    public void setSignal(int signal)
    {
        this.signal = signal;
    }

    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(index);
        dest.writeString(ssid);
        dest.writeInt(open);
        dest.writeInt(signal);
        dest.writeInt(channel);
    }
}
