/*
 * Streams a response body into a file, filling in a missing directory and name first, and reports
 * download progress to the attached callback through ProgressNotifier runnables posted to a
 * handler. The name is taken from Content-Disposition, then from the URL, then from a timestamp,
 * then URL-decoded and cut to its last path segment. destDir and fileName are overwritten with the
 * chosen values, so later calls on the same instance reuse them. setCallback must be called before
 * convertResponse for any progress to be reported.
 */
package com.elrifen.library.convert;

import android.os.Environment;
import android.text.TextUtils;

import com.elrifen.library.callback3.Callback;
import com.elrifen.library.core.net.okgo.model.Progress;
import com.elrifen.library.http.Executors2;
import com.elrifen.library.io.ObjectStreams;
import com.elrifen.library.strings.StringBuilders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class FileConverter implements Converter<File> {

    /**
     * With separators on both sides, appending to the storage root gives a path such as
     * <root>/download/.
     */
    public static final String DOWNLOAD_DIR = File.separator + "download" + File.separator;

    public Callback<File> callback;
    public String destDir;
    public String fileName;

    public FileConverter(String destDir, String fileName) {
        this.destDir = destDir;
        this.fileName = fileName;
    }

    public final void setCallback(Callback<File> callback) {
        this.callback = callback;
    }

    @Override
    public final File convertResponse(Response response) throws IOException {

        final String url = response.request().url().toString();
        if (TextUtils.isEmpty(destDir)) {
            destDir = Environment.getExternalStorageDirectory() + DOWNLOAD_DIR;
        }

        if (TextUtils.isEmpty(fileName)) {
            String disposition = response.header("Content-Disposition");
            if (!TextUtils.isEmpty(disposition)) {           // 有些文件名会被URLEncoded,比如 %E5%B0%8F%E5%BC%A0.txt
                String charset = "UTF-8";
                String keyWild = "filename*=";
                String key = "filename=";
                // Quotes are stripped, and the text after the key up to the next ; or the end of
                // the header is kept.
                disposition = disposition.replaceAll("\"", "");
                int index = disposition.indexOf(key);
                if (index != -1) {
                    int end = disposition.indexOf(';', index + key.length());
                    // After quotes are stripped, 'attachment; filename="a.txt"; size=3' becomes
                    // 'attachment; filename=a.txt; size=3', and the text between the key and the
                    // next ';' gives a.txt.
                    fileName = disposition.substring(index + key.length(), end != -1 ? end : disposition.length());
                } else {
                    index = disposition.indexOf(keyWild);
                    if (index != -1) {
                        int end = disposition.indexOf(';', index + keyWild.length());
                        fileName = disposition.substring(index + keyWild.length(), end != -1 ? end : disposition.length());
                        // Removes the UTF-8'' prefix of the extended form, leaving the
                        // percent-encoded name for the decode step below; any other charset prefix
                        // stays in the name.
                        if (fileName.startsWith(charset + "''")) {
                            fileName = fileName.substring((charset + "''").length(), fileName.length());
                        }
                    }
                }
            }

            // 如果从Disposition获取处理后的文件名为空
            if (TextUtils.isEmpty(fileName)) {
                String[] urlArray = url.split("/");
                /*
                 *  如果url里某一段包含 ? (如 .../file.jpg?time=123),
                 *  取第一个包含 ? 的段中 ? 之前的部分作为文件名
                 */
                boolean contains = false;
                for (String path : urlArray) {
                    if (path.contains("?")) {
                        int index = path.indexOf("?");
                        if (index != -1) {
                            fileName = path.substring(0, index);
                            contains = true;
                            break;
                        }
                    }
                }

                // 如果url里面不包含 ? (即:上面没找到) 直接用split('/')分割, 找最后一个就是文件名
                if (!contains) {
                    fileName = (urlArray.length > 0) ? urlArray[urlArray.length - 1] : null;
                }
            }

            if (TextUtils.isEmpty(fileName)) {  // 仍然没有文件名时用时间戳生成
                fileName = StringBuilders.newBuilder("unknownfile_").append(System.currentTimeMillis()).toString();
            }

            // A malformed escape such as %zz throws IllegalArgumentException, and the undecoded
            // name is kept.
            try {
                // Runs after every fallback, so names from the header and the URL are decoded
                // alike. A '+' stays a '+'.
                fileName = URLDecoder.decode(fileName.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            } catch (IllegalArgumentException ignored) {
            }

            // Decoding can bring back separators, so only the text after the last '/' or '\' is
            // kept; a result of . or .. becomes empty and is replaced by a timestamp name.
            fileName = lastPathSegment(fileName);
            if (TextUtils.isEmpty(fileName)) {
                fileName = StringBuilders.newBuilder("unknownfile_").append(System.currentTimeMillis()).toString();
            }
        }

        // If destDir exists as a regular file, that file is deleted and a directory is made in its
        // place; a failed mkdirs shows up as an exception when the output stream is opened.
        File dir = new File(destDir);
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                dir.delete();
                dir.mkdirs();
            }
        } else {
            dir.mkdirs();
        }

        File file = new File(dir, fileName);
        ObjectStreams.deleteRecursively(file);  // 删除已存在的同名文件
        byte[] buffer = new byte[8192];
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            ResponseBody body = response.body();
            // A missing body returns null, and the finally block still runs with null streams.
            if (body == null) {
                return null;
            }
            is = body.byteStream();

            final Progress progress = new Progress();
            // OkHttp reports -1 here when the length is unknown.
            progress.totalSize = body.contentLength();
            progress.fileName = fileName;
            progress.filePath = file.getAbsolutePath();
            progress.status = 2;
            progress.url = url;
            progress.tag = url;

            fos = new FileOutputStream(file);
            int len = 0;
            // Copies in 8192-byte chunks until read returns -1, writing each chunk before its
            // length goes to Progress.changeProgress.
            do {
                if ((len = is.read(buffer)) == -1) {
                    break;
                }
                fos.write(buffer, 0, len);
                if (callback != null) {
                    Progress.changeProgress(progress, len, new Progress.Action() {
                        @Override
                        public final void call(Progress progress) {
                            // The callback field is public, so it is read again when the action
                            // runs.
                            if (callback != null) {
                                ProgressNotifier notifier = new ProgressNotifier(FileConverter.this, progress);
                                // Progress is delivered by posting to the handler held by
                                // Executors2.MainThread, while the copy loop keeps running on the
                                // calling thread.
                                Executors2.MainThread.instance.handler.post(notifier);
                            }
                        }
                    });
                }
            } while (true);
            fos.flush();
        } finally {
            // Both streams are closed even when reading or writing throws, and the exception still
            // reaches the caller; the response itself is closed by FileCallback.
            ObjectStreams.closeQuietly(is);
            ObjectStreams.closeQuietly(fos);
        }
        return file;
    }

    private static String lastPathSegment(String name) {
        // With no separator, lastIndexOf gives -1, so the whole name is kept; a/b\c.txt gives
        // c.txt.
        String segment = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (".".equals(segment) || "..".equals(segment)) {
            return "";
        }
        return segment;
    }
}
