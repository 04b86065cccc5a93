/*
 * A lock event record is either parsed from a byte frame or built empty. It holds a primary and a
 * secondary (type, index) credential pair and an optional name, and turns them into localized
 * action text. 255 marks an unset type or index. showAction picks wording from the record type and
 * the first pair's type byte, and calls showDescription, which describes one pair or combines
 * both. compareTo breaks ties from the base comparison by type, then by index.
 */
package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.R;
import com.elrifen.library.core.model.DeviceRecord;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.model.RecordType;
import com.elrifen.library.util.CommonUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.TimeZone;

public class KdsLockRecord extends DeviceRecord {

	private static final long serialVersionUID = 6399790400470586052L;
    
    @SerializedName("type")
	private int type;

	@SerializedName("index")
	private int index;

	@SerializedName("name")
	private String name;

	/**
	 * The JSON key type1 carries the second pair's type; the first pair uses the plain keys type
	 * and index.
	 */
	@SerializedName("type1")
	private int type2;

	@SerializedName("index1")
	private int index2;

	/**
	 * 255 in all four slots marks no credential; isIllegaType returns false for 255.
	 */
	public KdsLockRecord() {
		super();
		type = 255;
		index = 255;
		type2 = 255;
		index2 = 255;
	}
	
	/**
	 * Frame layout: byte 0 is the event id, bytes 1 and 2 the first type and index, bytes 3 and 4
	 * the second pair, and the timestamp is read from offset 5. Every byte is read unsigned as 0
	 * to 255.
	 */
	public KdsLockRecord(byte[] data) {
		super(CommonUtils.toUnsignedByte(data[0]), LockFrameUtils.readTimestamp(data, 5));
		type = CommonUtils.toUnsignedByte(data[1]);
		index = CommonUtils.toUnsignedByte(data[2]);
		type2 = CommonUtils.toUnsignedByte(data[3]);
		index2 = CommonUtils.toUnsignedByte(data[4]);
	}
	
	public KdsLockRecord(long eventID) {
		super(eventID);
		type = 255;
		index = 255;
		type2 = 255;
		index2 = 255;
	}

	/**
	 * True only when the type is in 0 to 254 and the index in 0 to 255.
	 */
	public static boolean isIllegaIndex(int type, int index) {
		return isIllegaType(type) && (index >= 0 && index <= 255);
	}

	/**
	 * False for the 255 default and for any negative value.
	 */
	public static boolean isIllegaType(int type) {
		return type >= 0 && type < 255;
	}

	/**
	 * For credential types 0, 7, 3 and 4, a second pair that yields a description is merged in.
	 * Without a name, both descriptions fill the safe_mode_1 template; with a name, the fixed
	 * safe_mode_2 text replaces them. An unset second type of 255 casts to byte -1, hits the
	 * default branch and yields "", so only the first description is kept.
	 */
	private String showDescription() {
		String desc = showDescription(type, index, name);
		byte t = (byte) type;
		if (t == 0
	            || t == 7
	            || t == 3
	            || t == 4) {
			String desc2 = showDescription(type2, index2, name);
			if (!TextUtils.isEmpty(desc2)) {
				if (TextUtils.isEmpty(name)) {
					desc = CommonUtils.getFormattedResourceString(R.string.device_records_action_open_lock_safe_mode_1, desc, desc2);
				} else {
					desc = CommonUtils.getResourceString(R.string.device_records_action_open_lock_safe_mode_2);
				}
			}
		}
		return desc;
	}

	/**
	 * Unknown types return an empty string, which the two-pair merge treats as no second
	 * credential.
	 */
	private String showDescription(int type, int index, String name) {
		int resId;
		switch ((byte) type) {
		case 0:
			// 编号按字节比较：0xFF 全部、0xFA 临时、0xFC 一次性、0xFE 管理员
			switch ((byte) index) {
			case -1:
				resId = R.string.lock_pin_keys_all;
				break;
			case -6:
				resId = R.string.temporary_key;
				break;
			case -4:
				resId = R.string.lock_pin_key_disposable;
				break;
			case -2:
				resId = R.string.lock_pin_key_administrator;
				break;
			default:
				return CommonUtils.getFormattedResourceString(R.string.lock_pin_key_tmpl, index);
			}
			break;
		
		// Non-keypad indexes are compared as ints, so only exactly 255 means all.
		case 4:
			if (index == 255) {
				resId = R.string.lock_fingerprints_all;
			} else {
				return CommonUtils.getFormattedResourceString(R.string.lock_fingerprint_tmpl, index);
			}
			break;
		
		case 3:
			if (index == 255) {
				resId = R.string.lock_access_cards_all;
			} else {
				return CommonUtils.getFormattedResourceString(R.string.lock_access_card_tmpl, index);
			}
			break;
		
        case 7:
            if (index == 255) {
                resId = R.string.lock_face_ids_all;
            } else {
                return CommonUtils.getFormattedResourceString(R.string.lock_face_id_tmpl, index);
            }
            break;
        
		case 100:
		case 2:
			resId = R.string.lock_manual_operation;
			break;

		case 105:
			resId = R.string.lock_zwave;
			break;

		case 104:
			resId = R.string.lock_auto_unlock;
			break;

		case 103:
		    // Type 103 reads as an app key when no name is set and as a shared key otherwise.
		    resId = TextUtils.isEmpty(name) ? R.string.lock_app_key : R.string.shared_key;
			break;
			
		default:
			return "";
		}
		return CommonUtils.getResourceString(resId);
	}

	/**
	 * Returns 0 when the other object is not a KdsLockRecord. On a base tie, arguments are passed
	 * as (other, this), so a higher type and then a higher index sort first. Validity is checked
	 * on the other record's values only.
	 */
	@Override
	public int compareTo(DeviceRecord another) {
		int result = 0;
		if (another instanceof KdsLockRecord) {
			KdsLockRecord r = (KdsLockRecord) another;
			result = super.compareTo(r);
			if (result == 0 && isIllegaType(r.getType())) result = Integer.compare(r.getType(), type);
			if (result == 0 && isIllegaIndex(r.getType(), r.getIndex())) result = Integer.compare(r.getIndex(), index);
		}
		return result;
	}

	public int getIndex() {
		return index;
	}

	public int getIndex2() {
		return index2;
	}

	public String getName() {
		return name;
	}
	
	public int getType() {
		return type;
	}

	public int getType2() {
		return type2;
	}

	/**
	 * Each set bit overwrites the event id, so the last match wins: alarm 0x21 gives duress, not
	 * low power. With none of these bits set, the event id is left unchanged.
	 */
	public void setAlarmCode(int alarm) {
		if ((alarm & 0x01) > 0) {
			setEventID(RecordType.ALARM_LOW_POWER.toEventID());
		}
		if ((alarm & 0x08) > 0) {
			setEventID(RecordType.ALARM_AWAY_MODE.toEventID());
		}
		if ((alarm & 0x20) > 0) {
			setEventID(RecordType.ALARM_DURESS.toEventID());
		}
		if ((alarm & 0x80) > 0) {
			setEventID(RecordType.ALARM_VIOLENT.toEventID());
		}
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setIndex2(int index2) {
		this.index2 = index2;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setType2(int type2) {
		this.type2 = type2;
	}

	/**
	 * Add, delete and key-changed events describe only the first pair. Unknown and oblique unlocks
	 * branch on the first type byte, and every other record type uses its own description.
	 */
	@Override
	public String showAction() {
		RecordType type = getRecordType();
		String action;
		switch (type) {
			case ADD_CODES:
				action = CommonUtils.getFormattedResourceString(R.string.device_records_action_add_codes, showDescription(this.type, index, name));
				break;
			case DELETE_CODES:
				action = CommonUtils.getFormattedResourceString(R.string.device_records_action_delete_codes, showDescription(this.type, index, name));
				break;

			case KEY_CHANGED:
				action = CommonUtils.getFormattedResourceString(R.string.device_records_action_key_changed, showDescription(this.type, index, name));
				break;

			case UNKNOWN:
			case UNLOCK_OBLIQUE:
				switch ((byte) this.type) {
					case 0:
					case 4:
					case 3:
					case 7:
						// These credential types use the two-pair description, prefixed by the
						// name when one is set.
						if (TextUtils.isEmpty(name)) {
							action = CommonUtils.getFormattedResourceString(R.string.device_records_action_open_lock_1, showDescription());
						} else {
							action = CommonUtils.getFormattedResourceString(R.string.device_records_action_open_lock_2, name, showDescription());
						}
						break;

					case 100:
                    case 2:
						action = CommonUtils.getResourceString(R.string.device_records_action_open_lock_manually);
						break;
					case 105:
						action = CommonUtils.getResourceString(R.string.device_records_action_open_lock_remotely);
						break;
					case 104:
                    	// Type 104 uses the open-lock template filled with the auto-unlock label
                    	// from showDescription.
                    	action = CommonUtils.getFormattedResourceString(R.string.device_records_action_open_lock_1, showDescription(this.type, index, name));
						break;
					case 103:
                        // With no name, the admin label stands in for the user.
                        action = TextUtils.isEmpty(name)
                                ? CommonUtils.getFormattedResourceString(R.string.device_records_action_open_lock_1,
                                        CommonUtils.getResourceString(R.string.device_records_admin_name))
                                : CommonUtils.getFormattedResourceString(R.string.device_records_action_open_lock_1, name);
                        break;
					case 0x0C:
						// 0x0C	临时密码
						action = CommonUtils.getResourceString(R.string.device_records_action_open_lock_temp_password);
						break;
					case 0x0B:
						// 0x0B	镙钮开门
						action = CommonUtils.getResourceString(R.string.device_records_action_open_lock_inside_button);
						break;
					case 0x0A:
						// 0x0A	手柄开门
						action = CommonUtils.getResourceString(R.string.device_records_action_open_lock_door_handle);
						break;
					default:
						// Unrecognized type bytes return the unknown-action text at once, skipping
						// the outer break.
						return CommonUtils.getResourceString(R.string.device_records_action_unknwon);
				}
				break;
			default:
				action = type.printDescription();
		}
		return action;
	}

	@Override
	public String showHeaderTime(TimeZone timeZone) {
		// Header, lock and message times differ only in the format resource; all are rendered in
		// the given zone.
		return LockFrameUtils.formatTime(getTime(), 
				CommonUtils.getResourceString(R.string.inbox_header_time_format), 
				timeZone);
	}

	public String showLockTime(TimeZone timeZone) {
        return LockFrameUtils.formatTime(getTime(),
                CommonUtils.getResourceString(R.string.inbox_create_time_format),
                timeZone);
    }
	
	@Override
	public String showMessageTime(TimeZone timeZone) {
        return LockFrameUtils.formatTime(getTime(),
                CommonUtils.getResourceString(R.string.inbox_message_time_format),
                timeZone);
	}

	@Override
	public String toString() {
		// Labels the first pair type1 and index1, unlike the JSON keys.
		Object[] args = { getEventID(), getTime(), type, index, type2, index2 };
		return String.format(Locale.getDefault(), "{eventID: %d, time: %d, type1: %d, index1: %d, type2: %d, index2: %d}", args);
	}
}
