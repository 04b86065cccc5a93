/*
 * Forwards every repository call to whatever implementation sits in the public repository field,
 * behind one lazily created shared instance. Callers get that instance from getInstance. The field
 * is assigned from outside, because the class has no setter or constructor argument. Each method
 * passes its arguments straight through and returns the delegate's result, with no caching, checks
 * or threading of its own.
 */
package com.elrifen.library.device;

import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.callback2.ResultCallback;
import com.elrifen.library.core.model.AbstractDevice;
import com.elrifen.library.core.model.DeviceListBean;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;

import java.util.List;

/**
 * Every call is forwarded unchanged to the repository. The repository must be set before the first
 * call, or that call throws a NullPointerException.
 */
public final class DeviceRepositoryProxy implements DeviceRepository {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * proxy to other threads.
     */
    public static volatile DeviceRepositoryProxy instance;
    /**
     * Public and mutable, so assigning another implementation redirects all later calls without
     * replacing the shared proxy.
     */
    public DeviceRepository repository;

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from creating two proxies.
     */
    public static DeviceRepositoryProxy getInstance() {
        if (instance == null) {
            synchronized (DeviceRepositoryProxy.class) {
                if (instance == null) {
                    instance = new DeviceRepositoryProxy();
                }
            }
        }
        return instance;
    }

    @Override
    public void refreshDevices(ResultCallback<Void, CloudError> callback) {
        repository.refreshDevices(callback);
    }

    /**
     * The caller's assignment target picks T; the proxy adds no check that the returned device
     * matches it.
     */
    @Override
    public <T extends AbstractDevice> T getDevice(DeviceType type, String did) {
        return repository.getDevice(type, did);
    }

    @Override
    public void putLock(AlfredLock lock) {
        repository.putLock(lock);
    }

    @Override
    public void putBridge(AlfredBridge bridge) {
        repository.putBridge(bridge);
    }

    @Override
    public AlfredLock getLock(String did) {
        return repository.getLock(did);
    }

    @Override
    public AlfredBridge getBridge(String did) {
        return repository.getBridge(did);
    }

    @Override
    public AlfredDevices getDevices2() {
        return repository.getDevices2();
    }

    @Override
    public List<KdsLock> getKdsLocks() {
        return repository.getKdsLocks();
    }

    @Override
    public KdsLock getKdsLock(String kdsLockId) {
        return repository.getKdsLock(kdsLockId);
    }

    @Override
    public void removeKdsLock(String kdsLockId) {
        repository.removeKdsLock(kdsLockId);
    }

    @Override
    public String getMasterId(String accessoryId) {
        return repository.getMasterId(accessoryId);
    }

    @Override
    public DeviceListBean getDeviceList() {
        return repository.getDeviceList();
    }
}
