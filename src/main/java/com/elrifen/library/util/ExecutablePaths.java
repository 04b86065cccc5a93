package com.elrifen.library.util;

import com.elrifen.library.session.LibraryController;

import java.io.File;

public final class ExecutablePaths {
    /**
     * Where the bridge's network manager is kept before it is uploaded.
     */
    public static File getNetmgrFile() {
        return new File(LibraryController.getInstance().context.getFilesDir(), "bin/netmgr");
    }
}
