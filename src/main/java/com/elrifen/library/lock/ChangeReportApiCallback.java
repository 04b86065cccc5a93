/*
 * Handles the lock's reply to a pairing step that changes the report API, logging the step number
 * either way.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class ChangeReportApiCallback implements AlfredCallback<byte[], AlfredError> {

    public final PairingFlow flow;

    public ChangeReportApiCallback(PairingFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onSucc(byte[] bytes) {
        flow.trace("## Step%d. try to change lock report api successfully", flow.stepIndex);
        // The lock's ext record is updated only after the lock confirms the change, so a failed
        // write leaves the stored value as it was.
        flow.lock.getExt().setReportAPI(1);
        flow.nextStep();
    }

    @Override
    public void onFail(AlfredError error) {
        flow.warn("## Step%d. change lock report api failed!", flow.stepIndex);
        // Pairing stops here: nextStep is not called on failure.
        flow.postError(error);
    }
}
