/*
 * Finishes the cloud bind step of pairing. It swaps the lock's temporary device ID for the one the
 * cloud assigned, copies the paired lock's identity and passwords onto the BLE device that is
 * connected now, and rebuilds its key store while keeping the session key in use. Both outcomes
 * hand control back to the pairing flow: success moves it to its next step and failure posts an
 * error.
 */
package com.elrifen.library.lock;

import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

public final class BindCallback extends ApiCallback<JsonObject> {

    public final PairingFlow.BindStep owner;
    /**
     * Carries the device ID the cloud assigned.
     */
    public final KdsLockBean bean;

    public BindCallback(PairingFlow.BindStep owner, KdsLockBean bean) {
        this.owner = owner;
        this.bean = bean;
    }

    @Override
    public void onSucc(JsonObject data) {
        // 添加成功，马上使用新的deviceID替换掉原有的临时deviceID
        owner.flow.deviceManager.repository.removeKdsLock(owner.flow.lock.getDid());
        // The old entry is removed by the temporary ID before it is replaced; the other order
        // would search the repository for the new ID and leave the stale entry behind.
        owner.flow.lock.setDid(bean.getDid());
        owner.flow.deviceManager.repository.getKdsLocks().add(owner.flow.lock);
        // Copy the paired lock's info onto the currently connected lock
        BleConnectionManager connection = owner.flow.manager;
        LockDevice bleLock = owner.flow.lock.getBleLock();
        // A lock that is not connected, or whose MAC address differs, is only logged, and pairing
        // still moves on through nextStep below.
        if (!connection.isConnected()) {
            connection.error("Lock is not connected, skip!");
        } else if (connection.transport.connection.mac.equalsIgnoreCase(bleLock.mac)) {
            LockDevice device = connection.transport.connection;
            device.did = bleLock.did;
            device.deviceId = bleLock.deviceId;
            device.platform = bleLock.platform;
            device.timeZone = bleLock.timeZone;
            device.systemId = bleLock.systemId;
            device.password1 = bleLock.password1;
            device.password2 = bleLock.password2;
            device.reportApi = bleLock.reportApi;
            SessionKeys session = connection.keyStore;
            // Read before clear() so the key in use can be put back afterwards.
            byte[] savedKey = session.sessionKey;
            // The key store is reset so that only the paired lock's passwords are used from here
            // on.
            session.clear();
            connection.keyStore.setKeyA(bleLock.password1);
            byte[] secondaryKey = bleLock.password2;
            // Key B is set only when the second password is present and not empty; otherwise
            // whatever clear() left stays in place.
            if (secondaryKey != null && secondaryKey.length > 0) {
                connection.keyStore.setKeyB(secondaryKey);
            }
            // Restore the session key that was active before the reset
            if (savedKey != null) {
                SessionKeys current = connection.keyStore;
                // A saved key of length zero is not restored, so the session key stays as clear()
                // left it. A longer key is copied into a new array of the same length.
                if (savedKey.length != 0) {
                    current.sessionKey = new byte[savedKey.length];
                    System.arraycopy(savedKey, 0, current.sessionKey, 0, savedKey.length);
                }
            }
        } else {
            connection.error("MacAddress is missmatch, skip!");
        }
        // Called on every path of a successful bind, whether or not the connected device was
        // updated.
        owner.flow.nextStep();
    }

    @Override
    public void onFail(final CloudError error) {
        // The cloud's own error code and message are dropped, and the flow always gets
        // REQUEST_FAILED.
        owner.flow.postError(AlfredError.REQUEST_FAILED);
    }
}
