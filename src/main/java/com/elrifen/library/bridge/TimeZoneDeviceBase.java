/*
 * Adds a worker thread that builds the time-zone list for this gateway. It takes the cloud list
 * from SessionState when the gateway supports cloud time zones, and the pending local list
 * otherwise. When that list is empty it asks TimeZoneCache to load one, then converts each item
 * and passes the result to the callback.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.INetCallback;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.TimeZoneItem;
import com.elrifen.library.model.AlfredTimeZone;
import com.elrifen.library.session.SessionState;
import com.elrifen.library.timezone.TimeZoneCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 子设备基类
 */
public abstract class TimeZoneDeviceBase extends SubDeviceBinder {

    public TimeZoneDeviceBase(Gateway master) {
        super(master);
    }

    public final class TimeZoneTask extends Thread {
        public INetCallback<List<AlfredTimeZone>> callback;
        public TimeZoneTask(INetCallback<List<AlfredTimeZone>> callback) {
            this.callback = callback;
        }

        @Override
        public final void run() {
            List<TimeZoneItem> validTimeZones;
            List<AlfredTimeZone> alfredTimeZones = new ArrayList<AlfredTimeZone>();
            if (gateway.isSupportCloudTimeZone()) {
                trace("# We will use cloud timezone data");
                validTimeZones = SessionState.timeZoneItems;
                // On an empty list the cache is asked to fill it before the items are converted.
                if (validTimeZones.size() == 0) {
                    TimeZoneCache.getInstance().initTimeZone();
                }
            } else {
                trace("# We will use local timezone data");
                validTimeZones = SessionState.pendingTimeZones;
                if (validTimeZones.size() == 0) {
                    TimeZoneCache.getInstance().loadTimeZoneFile();
                }
            }
            for (TimeZoneItem item : validTimeZones) {
                alfredTimeZones.add(item.convert());
            }
            // When the thread is started with start(), the callback runs on this worker thread,
            // not the caller's; a null callback drops the result.
            if (callback != null) {
                callback.onSuccess(alfredTimeZones);
            }
        }
    }

}
