/*
 * Maps numeric event IDs from device records to named constants, each paired with an Android
 * string resource used as its display text. Callers decode an ID with valueFrom, which scans the
 * constants in declaration order and falls back to UNKNOWN. They then show it with
 * printDescription or read the raw code back with toEventID.
 */
package com.elrifen.library.model;

import com.elrifen.library.R;
import com.elrifen.library.util.CommonUtils;

public enum RecordType {

    /**
     * Constants given only an ID, such as UNLOCK_OBLIQUE, DELETE_CODES, ADD_CODES and KEY_CHANGED,
     * go through the one-argument constructor and so print the common_blank resource.
     */
    LOCK_OBLIQUE(3, R.string.device_records_action_close_lock),   // Lock the door obliquely
    UNLOCK_OBLIQUE(4),   // Unlock the door obliquely
    MAGNETIC_DETECTION_OFF(5, R.string.device_records_action_magnetic_detection_off),   // Magnetic detection off
    MAGNETIC_DETECTION_ON(6, R.string.device_records_action_magnetic_detection_on),   // Magnetic detection on
    INSIDE_LOCK_ON(7, R.string.device_records_action_inside_lock_on),   // Inside keylock on
    INSIDE_LOCK_OFF(8, R.string.device_records_action_inside_lock_off),   // Inside keylock off
    AWAY_MODE_ON(9, R.string.device_records_action_away_mode_on),   // Away mode on
    AWAY_MODE_OFF(10, R.string.device_records_action_away_mode_off),   // Away mode off
    SAFE_MODE_OFF(11, R.string.device_records_action_safe_mode_off),   // Safe mode off
    SAFE_MODE_ON(12, R.string.device_records_action_safe_mode_on),   // Safe mode on
    DELETE_CODES(13),   // Code list delete
    ADD_CODES(14),   // Code list add
    MANUAL_LOCK(15, R.string.device_records_action_manual_lock),   // Manual lock
    AUTO_LOCK(16, R.string.device_records_action_auto_lock),   // Auto lock
    RESET(17, R.string.device_records_action_reset),   // device reset
    MASTER_CODES_CHANGED(18, R.string.device_records_action_master_codes_changed),
    POWER_SAVE_OFF(19, R.string.device_records_action_powersave_off),   // Energy saving closure
    POWER_SAVE_ON(20, R.string.device_records_action_powersave_on),   // Energy saving opening
    SET_VOICE(21, R.string.device_records_action_set_voice),   // Set voice prompts
    SET_LANGUAGE(22, R.string.device_records_action_set_language),   // Set language prompts
    TRIGGER_DOORBELL_BUTTON(23, R.string.device_records_action_trigger_doorbell_button),   // Trigger doorbell button
    KEY_CHANGED(24),   // key change

    INFRARED_OFF(25, R.string.device_records_action_infrared_off),   // Infrared controller switch off
    INFRARED_ON(26, R.string.device_records_action_infrared_on),   // Infrared controller open

    EXIT_MASTER_MODE(27, R.string.device_records_action_exit_master_mode), // Exit the master mode
    ENTER_MASTER_MODE(28, R.string.device_records_action_enter_master_mode), // Enter the master mode

    /**
     * IDs 29 and 30 are declared again by the vibration constants below; since valueFrom returns
     * the first match in declaration order, valueFrom(29) yields CORRIDOR_MODE_ON and
     * valueFrom(30) yields CORRIDOR_MODE_OFF.
     */
    CORRIDOR_MODE_ON(29, R.string.device_records_action_corridor_mode_on),
    CORRIDOR_MODE_OFF(30, R.string.device_records_action_corridor_mode_off),


    /**
     * Because of the shared IDs, valueFrom does not return this constant or VIBRATION_MODE_ON,
     * though toEventID still reports 30 and 29 for them.
     */
    VIBRATION_MODE_OFF(30, R.string.device_records_action_vibration_mode_off),   // 振动模式 关
    VIBRATION_MODE_ON(29, R.string.device_records_action_vibration_mode_on),


    // < 0x80 are action messages, 0x80 - 0x89 are alert messages
    ALARM_BASE(0x80),
    /**
     * ALARM_BASE holds 0x80 itself with a blank description, so the alert constants with text
     * occupy 0x81 to 0x89.
     */
    ALARM_LOW_POWER(0x81, R.string.device_records_alert_low_power),
    ALARM_LOCKDOWN(0x82, R.string.device_records_alert_lockdown),
    ALARM_VIOLENT(0x83, R.string.device_records_alert_violent),
    ALARM_AWAY_MODE(0x84, R.string.device_records_alert_away_mode),
    ALARM_DURESS(0x85, R.string.device_records_alert_duress),
    ALARM_MECHANICAL_KEY(0x86, R.string.device_records_alert_mechanical_key),
    ALARM_MECHANICAL_FAILURE(0x87, R.string.device_records_alert_mechanical_failure),
    ALARM_INPUT_FAILURE(0x88, R.string.device_records_alert_input_failure),
    ALARM_VIBRATION(0x89, R.string.device_records_alert_vibration),   // vibration
    // 0xd0 - 0xe5 are airer events
    AIRER_POWER_ON(0xd0, R.string.device_records_action_airer_power_on),
    AIRER_POWER_OFF(0xd1, R.string.device_records_action_airer_power_off),
    AIRER_MOTOR_RISING(0xd2, R.string.device_records_action_airer_motor_rising),
    AIRER_MOTOR_FALLING(0xd3, R.string.device_records_action_airer_motor_falling),
    AIRER_MOTOR_STOP(0xd4, R.string.device_records_action_airer_motor_stop),
    AIRER_LIGHTING_ON(0xd5, R.string.device_records_action_airer_lighting_on),
    AIRER_LIGHTING_FF(0xd6, R.string.device_records_action_airer_lighting_off),
    AIRER_DISINFECTION_ON(0xd7, R.string.device_records_action_airer_disinfection_on),
    AIRER_DISINFECTION_OFF(0xd8, R.string.device_records_action_airer_disinfection_off),
    AIRER_DISINFECTION_RESERVATION(0xd9, R.string.device_records_action_airer_disinfection_reservation),
    AIRER_DRYING_ON(0xda, R.string.device_records_action_airer_drying_on),
    AIRER_DRYING_OFF(0xdb, R.string.device_records_action_airer_drying_off),
    AIRER_DRYING_AIR_ON(0xdc, R.string.device_records_action_airer_drying_air_on),
    AIRER_DRYING_AIR_OFF(0xdd, R.string.device_records_action_airer_drying_air_off),
    AIRER_CHILD_LOCK_ON(0xde, R.string.device_records_action_airer_child_lock_on),
    AIRER_CHILD_LOCK_OFF(0xdf, R.string.device_records_action_airer_child_lock_off),
    AIRER_DRYING_SUN_ON(0xe0, R.string.device_records_action_airer_drying_sun_on),
    AIRER_DRYING_SUN_OFF(0xe1, R.string.device_records_action_airer_drying_sun_off),
    AIRER_DRYING_3D_ON(0xe2, R.string.device_records_action_airer_drying_3d_on),
    AIRER_DRYING_3D_OFF(0xe3, R.string.device_records_action_airer_drying_3d_off),
    AIRER_OVER_LOAD(0xe4, R.string.device_records_action_airer_over_load),
    AIRER_OVER_LOAD_PROTECTION(0xe5, R.string.device_records_action_airer_over_load_protection),
    /**
     * UNKNOWN is both the fallback for unmatched IDs and the match for ID 0, so valueFrom(0) and
     * valueFrom(1) both return it, the latter because no constant declares 1.
     */
    UNKNOWN(0);

    /**
     * Raw event code as carried in the record; the code does not require it to be unique across
     * constants.
     */
    private int eventID;
    /**
     * Holds a string resource id, not text; it is turned into text only when printDescription
     * runs.
     */
    private int description;

    RecordType(int eventID) {
        this.eventID = eventID;
        this.description = R.string.common_blank;
    }

    RecordType(int eventID, int description) {
        this.eventID = eventID;
        this.description = description;
    }

    /**
     * Linear scan over values() returning the first constant whose eventID equals the argument;
     * for example valueFrom(0x83) returns ALARM_VIOLENT, and an undeclared ID returns UNKNOWN,
     * never null.
     */
    public static RecordType valueFrom(int eventID) {
        for (RecordType recordType : java.util.Arrays.asList(RecordType.values())) {
            if (recordType.eventID == eventID) {
                return recordType;
            }
        }
        return UNKNOWN;
    }

    public String printDescription() {
        // The resource id is resolved on every call through CommonUtils rather than cached as
        // text.
        return CommonUtils.getResourceString(description);
    }

    /*
     * 此处返回的是事件代号，如果需要获得该代号事件之下的描述信息，需要调用
     * 	public String printDescription() 函数来获得
     */
    public int toEventID() {
        return eventID;
    }

}
