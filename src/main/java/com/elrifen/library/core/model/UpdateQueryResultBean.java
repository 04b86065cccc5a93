/*
 * Holds an update-check result that Gson reads from the keys named in SerializedName: version
 * code, priority, firmware and memo URLs, and an MD5. It carries this result between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel must read and write the
 * same five values in the same order (string, int, string, string, string), or fields shift into
 * one another when the object is unparcelled.
 */
package com.elrifen.library.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UpdateQueryResultBean implements Parcelable
{
    @SerializedName("versionCode")
    private String lastVersion;
    @SerializedName("priority")
    private int priority;

    @SerializedName("fwurl")
    private String fwURL;
    @SerializedName("memourl")
    private String memoURL;
    @SerializedName("md5")
    private String md5;

    public UpdateQueryResultBean(Parcel in)
    {
        lastVersion = in.readString();
        priority = in.readInt();
        fwURL = in.readString();
        memoURL = in.readString();
        md5 = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild instances; it delegates to the Parcel
     * constructor.
     */
    public static final Creator<UpdateQueryResultBean> CREATOR = new Creator<UpdateQueryResultBean>()
    {

        @Override
        public UpdateQueryResultBean createFromParcel(Parcel in)
        {
            return new UpdateQueryResultBean(in);
        }

        @Override
        public UpdateQueryResultBean[] newArray(int size)
        {
            return new UpdateQueryResultBean[size];
        }
    };

    @Override
    public int describeContents()
    {
        // None of the fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(lastVersion);
        dest.writeInt(priority);
        dest.writeString(fwURL);
        dest.writeString(memoURL);
        dest.writeString(md5);
    }

    public String getLastVersion()
    {
        return lastVersion;
    }

    public int getPriority()
    {
        return priority;
    }

    public String getMemoURL()
    {
        return memoURL;
    }

    public String getMd5()
    {
        return md5;
    }

    public String getFwURL()
    {
        return fwURL;
    }
}
