/*
 * Plain container that groups bridge models and lock models into two lists; both lists stay null
 * until their setters are called.
 */
package com.elrifen.library.model;

import java.util.List;

/**
 * 设备列表信息
 */
public class AlfredDevices
{
    private List<AlfredBridge> bridges;
    private List<AlfredLock> locks;

    public List<AlfredBridge> getBridges()
    {
        return bridges;
    }

    public List<AlfredLock> getLocks()
    {
        return locks;
    }

    public void setBridges(List<AlfredBridge> bridges)
    {
        this.bridges = bridges;
    }

    public void setLocks(List<AlfredLock> locks)
    {
        this.locks = locks;
    }
}
