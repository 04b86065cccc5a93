/*
 * Handles the reply to a simple key check started by LockKeyScanner. It reads a progress byte and
 * a 13-byte bitmap and turns each set bit into a KdsLockKey of the scanner's current code type.
 * The new keys are appended to scanner.keys, and simpleCallback gets progress and then success. On
 * failure only onFail is passed on. Either way simpleCallback is cleared afterwards, so each check
 * reports once.
 */
package com.elrifen.library.device;

import android.os.SystemClock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;

public final class KeyCheckCallback implements AlfredCallback<byte[], AlfredError> {
    public final LockKeyScanner scheduler;

    public KeyCheckCallback(LockKeyScanner scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onFail(AlfredError error) {
        if (scheduler.simpleCallback != null) {
            scheduler.simpleCallback.onFail(error);
            scheduler.simpleCallback = null;
        }
    }

    @Override
    public void onSucc(byte[] bytes) {
        scheduler.trace("Lock keys simply check return %s", CommonUtils.bytesToHex(bytes));
        // Takes bytes 6 through 19: the first is the progress value and the other 13 are the
        // bitmap. A reply of 6 to 19 bytes is zero-padded by copyOfRange, while one shorter than 6
        // bytes throws.
        byte[] keyIndexArray = Arrays.copyOfRange(bytes, 6, 20);
        if (scheduler.simpleCallback != null) {
            // Masking with 0xff reads the byte as unsigned, so 0xC8 gives 200 rather than -56.
            scheduler.simpleCallback.onProgress(LockKeyScanner.codeType, keyIndexArray[0] & 0xff);
        }
        ArrayList<KdsLockKey> allKeys = scheduler.keys;
        byte type = (byte) KdsLockKey.getSourceType(LockKeyScanner.codeType);
        byte[] keyBits = Arrays.copyOfRange(keyIndexArray, 1, keyIndexArray.length);
        ArrayList<KdsLockKey> found = new ArrayList<>();
        int base = 0;
        // Each set bit (most significant first) marks an existing key at that index
        for (byte bits : keyBits) {
            for (int bit = 0; bit < 8; bit++) {
                // Tests bits from the most significant down. For example, byte 0x81 at base 8
                // yields indexes 8 and 15.
                if ((128 >> bit & bits) > 0) {
                    KdsLockKey key = new KdsLockKey();
                    key.setType(type);
                    int index = base + bit;
                    // Thirteen bytes give indexes 0 to 103, so only 103, the last bit of the last
                    // byte, reaches this branch and is stored as 252.
                    if (index >= 103) {
                        index = 252;
                    }
                    key.setIndex(index);
                    found.add(key);
                }
            }
            base += 8;
        }
        // Appends to the list the scanner already holds, so keys from earlier checks remain, and
        // the count traced next covers the whole list.
        allKeys.addAll(found);
        scheduler.trace("We got %d %s keys", scheduler.keys.size(), KdsLockKey.printType((byte) KdsLockKey.getSourceType(LockKeyScanner.codeType)));
        scheduler.trace("Lock keys simply check done! [cost %d ms]", SystemClock.elapsedRealtime() - scheduler.startTime);
        LockKeyScanner scheduler = this.scheduler;
        ArrayList<KdsLockKey> keys = scheduler.keys;
        if (scheduler.simpleCallback != null) {
            scheduler.simpleCallback.onSucc(keys);
            scheduler.simpleCallback = null;
        }
    }
}
