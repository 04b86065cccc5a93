/*
 * Gives the path of the app's cache folder, taken from the library controller's context.
 */
package com.elrifen.library.util;

import com.elrifen.library.session.LibraryController;

public final class StorageUtils {
    public static String getCacheDirPath() {
        return LibraryController.getInstance().context.getCacheDir().getPath();
    }
}
