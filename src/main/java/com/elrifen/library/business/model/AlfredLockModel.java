/*
 * Lists the lock models by their text alias and converts between aliases, ordinals and constants.
 * Unknown is the fallback, and its alias is a string resource read when the enum class is first
 * initialized.
 */
package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.R;
import com.elrifen.library.util.CommonUtils;

public enum AlfredLockModel {

    Model_DB1("DB1"),
    Model_DB2("DB2"),
    Model_DK3("DK3"),
    Model_ML2("ML2"),
    Model_DB1S("DB1S"),
    Model_DB2S("DB2S"),
    /**
     * This alias comes from CommonUtils.getResourceString during class initialization, so it is
     * not a fixed literal like the other aliases.
     */
    Unknown(CommonUtils.getResourceString(R.string.binding_lock_scanning_model_illegal));

    private String alias;

    AlfredLockModel(String string) {
        alias = string;
    }

    public static boolean isDeviceDB1S(AlfredLockModel model) {
        return Model_DB1S == model;
    }

    public static boolean isDeviceDB1S(String model) {
        return TextUtils.equals(Model_DB1S.alias, model);
    }

    public static boolean isDeviceDB2S(AlfredLockModel model) {
        return Model_DB2S == model;
    }

    public static boolean isDeviceDB2S(String model) {
        return TextUtils.equals(Model_DB2S.alias, model);
    }

    /**
     * Treats DB2S as an ML2 as well, so both ML2 and DB2S constants return true; the String
     * overload matches both aliases the same way.
     */
    public static boolean isDeviceML2(AlfredLockModel model) {
        return Model_ML2 == model || Model_DB2S == model;
    }

    public static boolean isDeviceML2(String model) {
        return TextUtils.equals(Model_ML2.alias, model) || TextUtils.equals(Model_DB2S.alias, model);
    }

    /**
     * Depends on declaration order: valueFrom(3) is Model_ML2. Negative ordinals, and those at or
     * beyond the count of constants, return Unknown, so reordering the constants changes the
     * results.
     */
    public static AlfredLockModel valueFrom(int ordinal) {
        AlfredLockModel[] values = values();
        if (ordinal < 0 || ordinal >= values.length) {
            return Unknown;
        }

        return values[ordinal];
    }

    /**
     * Compares the name against each alias in declaration order and returns the first match, or
     * Unknown when nothing matches.
     */
    public static AlfredLockModel valueFrom(String name) {

        AlfredLockModel[] values = values();
        for (AlfredLockModel model : values) {
            if (TextUtils.equals(model.toAlias(), name)) {
                return model;
            }
        }

        return Unknown;
    }

    /**
     * Overloads Object.equals instead of overriding it, so it is used only when the argument's
     * static type is String.
     */
    public boolean equals(String model) {
        return TextUtils.equals(alias, model);
    }

    public String toAlias() {
        return alias;
    }
}
