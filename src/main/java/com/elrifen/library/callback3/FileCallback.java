package com.elrifen.library.callback3;

import com.elrifen.library.convert.FileConverter;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

/**
 * Saves the body to a file. Subclasses cannot change how the body is saved to disk.
 */
public abstract class FileCallback extends AbstractCallback<File> {

    public FileConverter converter;

    public FileCallback(String destDir, String fileName) {
        converter = new FileConverter(destDir, fileName);
        // Wiring this callback back lets the converter deliver downloadProgress during the write.
        converter.setCallback(this);
    }

    @Override
    public final File convertResponse(Response response) throws IOException {
        File file = converter.convertResponse(response);
        response.close();
        return file;
    }
}
