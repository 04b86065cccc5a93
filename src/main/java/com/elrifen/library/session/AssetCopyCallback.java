/*
 * Runs once the server-config step of initialization finishes. On success it makes sure the time
 * zone cache's cloud and file threads are running, puts the netmgr file at its executable path by
 * copying it from assets when absent, and then hands control back to the controller's
 * onInitSuccess. On failure the response is taken as a String message and reported to the
 * controller as an INTERNAL_ERROR init failure.
 */
package com.elrifen.library.session;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.timezone.TimeZoneCache;
import com.elrifen.library.util.ExecutablePaths;
import com.elrifen.library.util.FileUtils;

import java.io.File;
import java.util.Locale;

public final class AssetCopyCallback implements AlfredCallback {

    public final LibraryController controller;

    public AssetCopyCallback(LibraryController controller) {
        this.controller = controller;
    }

    @Override
    public final void onFail(Object response) {
        String errorMessage = (String) response;
        controller.notifyInitFailed(AlfredError.INTERNAL_ERROR, errorMessage);
    }

    @Override
    public final void onSucc(Object response) {
        LibraryController controller = this.controller;

        TimeZoneCache tzCache = TimeZoneCache.getInstance();

        // A thread is replaced only when it is missing or has finished, so a repeated success
        // leaves a running worker or reader alone.
        if (tzCache.worker == null || !tzCache.worker.isAlive()) {
            tzCache.worker = tzCache.new CloudThread();
            tzCache.worker.start();
        }

        if (tzCache.reader == null || !tzCache.reader.isAlive()) {
            tzCache.reader = tzCache.new FileThread();
            tzCache.reader.start();
        }

        File netmgrFile = ExecutablePaths.getNetmgrFile();
        if (! netmgrFile.exists()) {
            // mkdir creates only the last directory level, so it returns false when a higher level
            // is missing. Init is then still reported as successful, but the copy is skipped.
            if (! netmgrFile.getParentFile().exists()) {
                boolean succ = netmgrFile.getParentFile().mkdir();
                String.format(Locale.getDefault(), "#### mkdir for \"%s\" %s ####", netmgrFile.getPath(), succ ? "success" : "failed!");
                if (! succ) {
                    controller.onInitSuccess();
                    return;
                }
            }

            // The copy result is not checked. onInitSuccess below runs whether or not the file now
            // exists.
            FileUtils.copyAssets("netmgr", netmgrFile.getPath());
            String.format(Locale.getDefault(), "#### Copy %s from assets to \"%s\" %s ####", "netmgr", netmgrFile.getPath(), netmgrFile.exists() ? "success" : "failed!");
            if (netmgrFile.exists()) {
                String.format(Locale.getDefault(), "#### Exists \"%s\" ####", netmgrFile.getPath());
            }
        } else {
            String.format(Locale.getDefault(), "#### Exists \"%s\" ####", netmgrFile.getPath());
        }

        controller.onInitSuccess();
    }
}
