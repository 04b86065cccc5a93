/*
 * Builds the update directory path below the cache directory and file paths inside it.
 */
package com.elrifen.library.util;

public final class UrlBuilder {

    public static String getUpdateDirPath() {
        return StorageUtils.getCacheDirPath() + "/update";
    }

    public static String getUpdateFilePath(String fileName) {
        return getUpdateDirPath() + "/" + fileName;
    }
}
