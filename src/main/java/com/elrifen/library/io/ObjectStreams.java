/*
 * Converts objects to and from Java serialization bytes, closes streams without throwing, and
 * deletes a file or directory tree. Errors are swallowed and show up only as null results or files
 * that are left in place.
 */
package com.elrifen.library.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ObjectStreams {
    public static Object deserialize(byte[] blob) {
        // A null result therefore means a null blob, data that fails to read, or a stored null.
        if (blob == null) {
            return null;
        }
        ByteArrayInputStream inStream = null;
        ObjectInputStream objStream = null;
        try {
            inStream = new ByteArrayInputStream(blob);
            objStream = new ObjectInputStream(inStream);
            return objStream.readObject();
        } catch (Exception ignored) {

        } finally {
            // The object stream is closed before the byte stream it wraps.
            closeQuietly(objStream);
            closeQuietly(inStream);
        }
        return null;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (!file.isFile() && !file.isDirectory()) {
            return;
        }
        // Children are deleted first, depth-first, because a directory can be deleted only once it
        // is empty; the return value of delete is ignored.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null on an I/O error; children are then skipped and the parent's
            // delete simply fails.
            if (files != null) {
                int count = files.length;
                for (int i = 0; i < count; i++) {
                    deleteRecursively(files[i]);
                }
            }
        }
        file.delete();
    }

    public static byte[] serialize(Object obj) {
        ByteArrayOutputStream outStream = null;
        ObjectOutputStream objStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            objStream = new ObjectOutputStream(outStream);
            objStream.writeObject(obj);
            // Flushing pushes the object stream's buffered data into outStream; without it the
            // returned bytes could be incomplete.
            objStream.flush();
            byte[] bytes = outStream.toByteArray();
            return bytes;
        } catch (IOException ignored) {

        } finally {
            closeQuietly(objStream);
            closeQuietly(outStream);
        }
        return null;
    }
}
