/*
 * Handles the cloud reply of a key sync for a KdsLockController. On success it applies the
 * controller's pending key changes to the lock's stored keys and then continues with
 * syncKeySchedules. On failure it fails the controller with REQUEST_FAILED. The JSON body itself
 * is not read.
 */
package com.elrifen.library.lock;

import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

import java.util.Iterator;

public final class KeySyncCallback extends ApiCallback<JsonObject> {

    public final KdsLockController.SyncLockKeysTask owner;
    public final Integer[] codeTypes;

    public KeySyncCallback(KdsLockController.SyncLockKeysTask owner, Integer[] codeTypes) {
        this.owner = owner;
        this.codeTypes = codeTypes;
    }

    @Override
    public void onSucc(JsonObject object) {
        KdsLockController manager = owner.controller;
        // The key style comes from codeTypes[0] only, so the array must hold at least one entry.
        int keyStyle = KdsLockKey.getSourceType(codeTypes[0]);
        // ML2 locks have the keys of that style replaced wholesale. Other locks get increasedKeys
        // appended and every equal entry of decreasedKeys removed, then the list is re-sorted.
        if (manager.lock.isDeviceML2()) {
            manager.replaceKeysAt(keyStyle);
        } else {
            for (KdsLockKey key : manager.increasedKeys)
                manager.lock.getExt().getKeys().add(key);
            for (KdsLockKey key : manager.decreasedKeys) {
                Iterator<KdsLockKey> it = manager.lock.getExt().getKeys().iterator();
                while (it.hasNext())
                    if (it.next().equals(key))
                        it.remove();
            }
            manager.lock.getExt().sortKeys();
        }
        owner.controller.syncKeySchedules();
    }

    @Override
    public void onFail(CloudError error) {
        owner.controller.fail(AlfredError.REQUEST_FAILED);
    }
}
