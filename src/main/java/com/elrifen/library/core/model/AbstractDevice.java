/*
 * Base model for a device that tracks a connection status, a shared flag, visibility and how far
 * fetching its details has got, on top of TaskBase. Subclasses decide how details are fetched,
 * with or without a result callback, and how fetched details are applied. All four state fields
 * carry @Expose with serialize and deserialize false, so Gson set to honour Expose leaves them
 * out.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.callback2.ResultCallback;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.model.CloudError;
import com.google.gson.annotations.Expose;

public abstract class AbstractDevice<DEVICE> extends TaskBase {

    /**
     * STATUS_ values, 1 to 5, are what status holds; setStatus does not check the range.
     */
    public static final int STATUS_OFFLINE = 0x01;

    public static final int STATUS_ONLINE = 0x02;

    public static final int STATUS_FACTORY = 0x03;

    public static final int STATUS_UPDATING = 0x04;

    public static final int STATUS_END = 0x05;

    /**
     * DETAIL_ values track detail fetching in detailFlag, which starts at DETAIL_INIT.
     */
    public static final int DETAIL_INIT = 0x00;

    public static final int DETAIL_FETCHING = 0x01;

    public static final int DETAIL_NORMAL = 0x02;

    public static final int DETAIL_ABNORMAL = 0x03;

    @Expose(serialize = false, deserialize = false)
    private int status;

    @Expose(serialize = false, deserialize = false)
    private boolean shared;

    @Expose(serialize = false, deserialize = false)
    private boolean visible;

    @Expose(serialize = false, deserialize = false)
    private int detailFlag = DETAIL_INIT;

    /**
     * A new device is always visible and starts with detailFlag at DETAIL_INIT.
     */
    public AbstractDevice(int status, boolean shared) {
        this.status = status;
        this.shared = shared;
        this.visible = true;
    }

    public int getDetailFlag() {
        return detailFlag;
    }

    public int getStatus() {
        return status;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isVisible() {
        return visible;
    }

    public abstract void fetchDetails();

    public abstract void fetchDetails(ResultCallback<DEVICE, CloudError> callback);

    public abstract void setDetails(DEVICE details);

    public void setDetailFlag(int detailFlag) {
        this.detailFlag = detailFlag;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
