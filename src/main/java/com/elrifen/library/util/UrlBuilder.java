package com.elrifen.library.util;

public final class UrlBuilder {

    public static String getUpdateBaseUrl() {
        return StorageUtils.getCacheDirPath() + "/update";
    }

    public static String getUpdateUrl(String fileName) {
        return getUpdateBaseUrl() + "/" + fileName;
    }
}
