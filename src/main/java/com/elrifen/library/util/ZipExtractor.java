/*
 * Streams each entry of a zip archive into a file under destDir, creating folders on the way. An
 * entry whose path would land outside destDir stops the extraction with an IOException, leaving
 * the entries already written in place.
 */
package com.elrifen.library.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder, keeping the entries' paths.
 */
public final class ZipExtractor {
    public static void extract(String zipPath, String destDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buffer = new byte[8192];
            String destRoot = new File(destDir).getCanonicalPath();
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File target = new File(destDir, entry.getName());
                String targetPath = target.getCanonicalPath();
                // With destDir /data/fw, the entry "../x" resolves to /data/x and is refused; the
                // separator is appended so that /data/fw2/x does not pass as a prefix of /data/fw.
                if (!targetPath.equals(destRoot) && !targetPath.startsWith(destRoot + File.separator)) {
                    throw new IOException("Zip entry is outside the destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    for (int len; (len = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
