package com.elrifen.library.lock;

/**
 * 标记接口
 */
public interface LockEventMarker {}
