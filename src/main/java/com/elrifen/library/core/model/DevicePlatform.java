/*
 * Maps two platform constants to integer codes and lets them travel in an Android Parcel as that
 * code. fromCode returns the code-2 constant for 2, and the code-1 constant for 1 or any other
 * code, so CREATOR always yields a value.
 */
package com.elrifen.library.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public enum DevicePlatform implements Parcelable {
	TI(1), Cypress(2);

    DevicePlatform(int code) {
        this.code = code;
    }

    public static DevicePlatform fromCode(int code) {
        switch (code) {
            case 2:
				return Cypress;

			case 1:
			default:
				return TI;
		}
	}

	@Override
	public int describeContents() {
        return 0;
    }

    public int toCode() {
        return code;
    }

    /**
     * Only the code is written, and createFromParcel reads it back through fromCode.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
    }

	private int code;

	public static final Creator<DevicePlatform> CREATOR = new Creator<DevicePlatform>() {
		public DevicePlatform createFromParcel(Parcel in) {
			return DevicePlatform.fromCode(in.readInt());
		}
		public DevicePlatform[] newArray(int size) {
			return new DevicePlatform[size]; 
		}
	};
	
}
