package com.elrifen.library.util;

import com.elrifen.library.business.model.TimeZoneInfoJson;
import com.elrifen.library.session.LibraryController;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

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
}
