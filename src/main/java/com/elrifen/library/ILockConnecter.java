/*
 * Connection contract that ILockManager and IGuestLockManager extend: access, disconnect and a
 * connection check, plus callbacks for connect, failure, update mode, disconnect and received
 * records.
 */
package com.elrifen.library;

import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockRecord;

public interface ILockConnecter {
    void access();

    void disconnect();

    boolean isConnected();

    interface IConnectCallback {
        void onConnectFailed(AlfredLock lock, AlfredError error);

        void onConnected(AlfredLock lock);

        void onConnectedUpdateMode(AlfredLock lock);

        void onDisconnected(AlfredLock lock);
    }

    interface INotifyCallback {
        void onRecived(AlfredLock lock, AlfredLockRecord record);
    }
}
