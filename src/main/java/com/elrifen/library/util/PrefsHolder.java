/*
 * Keeps one SharedPreferences reference in a static field for process-wide use.
 */
package com.elrifen.library.util;

import android.content.SharedPreferences;

public final class PrefsHolder {

    public static SharedPreferences prefs;
}
