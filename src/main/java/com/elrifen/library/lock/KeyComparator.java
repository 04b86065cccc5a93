/*
 * Orders lock keys by type, then by index within a type, both ascending; e.g. type 1 index 9 sorts
 * before type 2 index 0.
 */
package com.elrifen.library.lock;

import com.elrifen.library.business.model.KdsLockKey;

import java.util.Comparator;

public final class KeyComparator implements Comparator<KdsLockKey> {

    @Override
    public int compare(KdsLockKey o1, KdsLockKey o2) {
        int order = Integer.compare(o1.getType(), o2.getType());
        if (order == 0) {
            order = Integer.compare(o1.getIndex(), o2.getIndex());
        }
        return order;
    }
}
