/*
 * Handles the reply to the cloud log query that begins a cloud-backed sync. On success it stores
 * the newest cloud record time on the owning CloudRecordSync and schedules the lock inquiry
 * rounds. On any failure it ends the sync through the owner's failure notice.
 */
package com.elrifen.library.device;

import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockRecordBean;
import com.elrifen.library.model.CloudError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class CloudRecordCallback extends ApiCallback<JsonObject> {
    public final CloudRecordSync owner;

    public CloudRecordCallback(CloudRecordSync owner) {
        this.owner = owner;
    }

    @Override
    public void onFail(CloudError error) {
        owner.error("# Cloud records return error!!!(%d, %s)", error.getCode(), error.getMsg());
        owner.notifyFailure(AlfredError.REQUEST_FAILED);
    }

    @Override
    public void onSucc(JsonObject data) {
        AlfredLockRecordBean bean;

        try {
            // Gson maps the reply onto AlfredLockRecordBean; malformed JSON and a null result both
            // end the sync with RESPONSE_ILLEGAL_FORMAT instead of starting the lock rounds.
            bean = new Gson().fromJson(data, AlfredLockRecordBean.class);
        } catch (JsonSyntaxException e) {
            owner.error("# Cloud records json data is prased failed!!!");
            owner.notifyFailure(AlfredError.RESPONSE_ILLEGAL_FORMAT);
            return;
        }

        if (bean != null) {
            // cloudTime has to be stored before scheduleNextRound, because the inquiry callbacks
            // stop reading once a lock record is at or before cloudTime - 60.
            owner.cloudTime = bean.getLastTime();

            owner.trace("# Cloud records latest time: %s", LockFrameUtils.formatTime(owner.cloudTime, "yyyy-MM-dd HH:mm:ss Z", CloudRecordSync.kdsLock.getExt().getTimeZone()));

            owner.scheduleNextRound();
        } else {
            owner.error("# Cloud records json data is null!!!");
            owner.notifyFailure(AlfredError.RESPONSE_ILLEGAL_FORMAT);
        }
    }
}
