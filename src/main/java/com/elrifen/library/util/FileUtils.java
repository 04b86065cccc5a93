package com.elrifen.library.util;

import com.elrifen.library.business.model.TimeZoneInfoJson;
import com.elrifen.library.reserved.ReservedMarker;
import com.elrifen.library.session.LibraryController;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.security.MessageDigest;

public final class FileUtils {
    public static String getBaseDir() {
        return LibraryController.getInstance().context.getFilesDir().getPath();
    }

    /**
     * Copies an asset to destPath; false when it is missing or cannot be written.
     */
    public static boolean copyAssets(String asset, String destPath) {
        try (InputStream in = LibraryController.getInstance().context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The bundled time-zone list (asset timezones.json); null when it cannot be read.
     */
    public static Object readTimeZoneJson() {
        try (InputStream in = LibraryController.getInstance().context.getAssets().open("timezones.json")) {
            return new Gson().fromJson(new InputStreamReader(in, "UTF-8"), TimeZoneInfoJson.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * MD5 of the file's bytes as hex; null when it cannot be read.
     */
    public static String computeMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int len; (len = in.read(buffer)) != -1; ) {
                md5.update(buffer, 0, len);
            }
            return CommonUtils.bytesToHex(md5.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A firmware package's info.json; null when it is missing or empty.
     */
    public static Object readJsonFile(File file) {
        try (Reader in = new FileReader(file)) {
            return new Gson().fromJson(in, ReservedMarker.class);
        } catch (Exception e) {
            return null;
        }
    }
}
