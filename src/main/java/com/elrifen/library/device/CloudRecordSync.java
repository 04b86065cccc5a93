/*
 * Wraps the lock record sync with a cloud step on each end. startSync first asks the cloud for its
 * logs, so that CloudRecordCallback can set the cutoff time. The inherited rounds then read the
 * lock, and syncRecords uploads what was collected. The static kdsLock supplies the device
 * identifiers and must be set before startSync. The caller is told of success whether or not the
 * upload succeeds.
 */
package com.elrifen.library.device;

import com.elrifen.library.core.model.DeviceRecordSet;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.AlfredLockRecordSet;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.Services;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockRecord;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

import java.util.List;

public final class CloudRecordSync extends RecordSyncTask {
    public static volatile CloudRecordSync instance2;
    public static KdsLock kdsLock;

    @Override
    public final void startSync(AlfredCallback<List<AlfredLockRecord>, AlfredError> callback) {
        // A non-null resultCallback marks a sync in progress, so a second caller is refused at
        // once without disturbing the running one.
        if (resultCallback != null) {
            callback.onFail(AlfredError.REQUEST_FAILED);
            return;
        }
        resultCallback = callback;
        reset();

        trace("# Fetching cloud records ...");
        // Uses DeviceRecordSet.CLOUD_INQUIRY_LIMIT in the query; the lock is not asked for
        // anything until CloudRecordCallback handles this reply.
        Services.kdsLockApi.fetchLogs(kdsLock.getDid(), kdsLock.getDeviceID(), DeviceRecordSet.CLOUD_INQUIRY_LIMIT, 1, new CloudRecordCallback(this));
    }

    @Override
    public final void syncRecords() {
        int lSize;

        trace("Now, we have %d local records", localRecords.size());

        AlfredLockRecordSet recordSet = new AlfredLockRecordSet().addRecords(localRecords);
        syncedRecords.addAll(recordSet);

        lSize = syncedRecords.size();
        trace("We got %d additional records", lSize);

        // With nothing collected, the upload is skipped and the caller gets success with an empty
        // list.
        if (lSize == 0) {
            // Notify the caller via a posted task
            postNotify();
            return;
        }

        // Upload records
        Services.kdsLockApi.postLogs(kdsLock.getDid(), kdsLock.getDeviceID(), syncedRecords, new ApiCallback<JsonObject>() {

            // An upload failure is not passed on; the caller still receives the collected records
            // as a success.
            @Override
            public void onFail(CloudError error) {
                // Notify anyway
                postNotify();
            }

            @Override
            public void onSucc(JsonObject data) {
                // Notify the caller via a posted task
                postNotify();
            }
        });
    }
}
