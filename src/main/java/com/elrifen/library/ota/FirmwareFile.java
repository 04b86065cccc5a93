/*
 * Loads a text firmware image line by line. The first physical line is always the header. Lines
 * starting with "@APPINFO:0x" set the app info, with the last one winning, lines starting with ":"
 * append data blocks in file order, and other lines are skipped. parse succeeds only when all
 * three parts were found. printSummary dereferences header and appInfo, so it needs a successful
 * parse first.
 */
package com.elrifen.library.ota;

import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.util.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public final class FirmwareFile extends TaskBase {
    public FileHeader header = null;
    public AppInfo appInfo = null;
    public ArrayList<DataBlock> dataBlocks = new ArrayList<>();

    public int lineIndex = 0;
    public int lineCount = 0;
    public int dataOffset = 0;

    public final boolean parse(File file) {
        FileReader input = null;
        BufferedReader reader = null;
        // Clears earlier results so a second parse never mixes blocks from two files.
        header = null;
        appInfo = null;
        dataBlocks = new ArrayList<DataBlock>();
        int cursor = 0;
        try {
            input = new FileReader(file);
            reader = new BufferedReader(input);
            String line;
            while ((line = reader.readLine()) != null) {
                // cursor counts every line, so even a blank first line is parsed as the header; it
                // fails the length check and the parse returns false.
                if (cursor == 0) {
                    // Parsing File Header
                    header = new FileHeader(line);
                } else if (line.startsWith("@APPINFO:0x")) {
                    // Parsing App Info
                    appInfo = new AppInfo(line);
                } else if (line.startsWith(":")) {
                    // Adding a Data Block
                    dataBlocks.add(new DataBlock(line));
                }

                cursor++;
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // Closing the BufferedReader also closes the FileReader it wraps. If the
                // FileReader could not be opened, reader is still null and nothing is closed.
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                // IGNORE
            }
        }
        // Example: a file with a valid header and app info but no ":" lines returns false.
        return header != null && appInfo != null && dataBlocks.size() > 0;
    }

    public final void printSummary() {
        trace("# File Version       : %d", header.version);
        trace("# Silicon ID         : %s", CommonUtils.bytesToHex(header.siliconId));
        trace("# Silicon Revision   : %d", header.siliconRevision);
        trace("# CheckSum Type      : %d", header.checksumType);
        trace("# App ID             : %d", header.appId);
        trace("# Product ID         : %s", CommonUtils.bytesToHex(header.productId));
        trace("# App Start Address  : %s", CommonUtils.bytesToHex(appInfo.startAddress));
        trace("# App Length         : %d (%s)", CommonUtils.bytesToInt(appInfo.appData), CommonUtils.bytesToHex(appInfo.appData));
        trace("# Block size         : %d", dataBlocks.size());
    }
}
