/*
 * Singleton that routes lock reply frames to the ResultListener registered for each command byte.
 * dispatchResponse reads the command from byte 3 of a 20-byte frame, decrypts the 16-byte payload
 * with a key built from that command when byte 0 flags encryption, and hands the listener a
 * rebuilt frame. dispatchError turns the return code in byte 4 into an AlfredError. All three
 * methods synchronize on the dispatcher, so listeners run while its lock is held.
 */
package com.elrifen.library.lock;

import android.util.SparseArray;

import com.elrifen.library.core.model.BleLockRetCode;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * 指令发送器
 */
public final class CommandDispatcher {

    public volatile static CommandDispatcher instance = null;

    /*
     *  Static methods
     */

    public static CommandDispatcher getInstance() {
        // Double-checked locking; the volatile field makes the second check see an instance fully
        // constructed by another thread.
        if (null == instance) {
            synchronized (CommandDispatcher.class) {
                if (null == instance)
                    instance = new CommandDispatcher();
            }
        }

        return instance;
    }

    /*
     * Fields
     */

    public SparseArray<ResultListener> callbacks;

    /*
     * Constructors
     */

    public CommandDispatcher() {
        this.callbacks = new SparseArray<>();
    }

    /**
     * 判断指令是否已注册接收器
     *
     * @param command 锁指令
     * @return true if registered, false otherwise
     */
    public final synchronized boolean isRegistered(byte command) {
        // The byte key widens to an int with its sign, so command 0x90 is looked up under -112.
        return null != callbacks.get(command);
    }

    /**
     * 派发错误。
     *
     * @param command 指令
     * @param frame   锁返回指令
     * @return false if no listener registered, true otherwise
     */
    public final synchronized boolean dispatchError(byte command, byte[] frame) {
        ResultListener listener = callbacks.get(command);
        if (null == listener) {
            String error = String.format("Command request 0x%02X was not registered!", command);
            return false;
        }

        // Null frames, or frames not exactly 20 bytes long, are reported as a format error rather
        // than decoded.
        AlfredError error = AlfredError.REQUEST_ILLEGAL_FORMAT;
        if (null != frame && frame.length == 20) {
            BleLockRetCode retCode = BleLockRetCode.valueFrom(frame[4]);
            error = retCode.toError();
        }

        listener.onError(command, error);
        return true;
    }

    /**
     * Dispatching received responding frame to specified listener according to command code parsed from received frame.
     *
     * @param frame 锁返回指令
     * @return false if no listener registered, true otherwise
     */
    public final synchronized boolean dispatchResponse(byte[] frame) {
        boolean ret = false;

        // Frames that are null or not 20 bytes are dropped and reported as not dispatched.
        if (null != frame && frame.length == 20) {
            byte command = frame[3];
            ResultListener listener = callbacks.get(command);
            if (null == listener) {
                String error = String.format("Command request 0x%02X was not registered!", command);
                return false;
            }

            // Command 0x08 is passed on without decryption
            if (command != 0x08) {
                byte[] sessionKey = SessionKeys.getInstance().buildCommandPayload(frame[3]);
                String debugString = String.format(Locale.getDefault(),
                        "decryptResponseFrame(\"%s\", \"%s\")", CommonUtils.bytesToHex(frame),
                        CommonUtils.bytesToHex(sessionKey));

                // The rebuilt frame keeps header bytes 0 to 3 as received and fills bytes 4 to 19
                // with the plain or decrypted 16-byte payload.
                byte[] ret2 = new byte[20];
                Arrays.fill(ret2, (byte) 0x00);
                System.arraycopy(frame, 0, ret2, 0, 4);
                boolean isEncrypted = (0x01 == frame[0]);
                if (isEncrypted) {
                    byte[] payload = new byte[16];
                    System.arraycopy(frame, 4, payload, 0, 16);
                    payload = LockFrameUtils.decryptPayload(payload, sessionKey);
                    System.arraycopy(payload, 0, ret2, 4, 16);
                } else
                    System.arraycopy(frame, 4, ret2, 4, 16);

                CommonUtils.bytesToHex(ret2);
                // The listener gets this copy, not the received array.
                listener.onSuccess(command, ret2);
            } else
                listener.onSuccess(command, frame);

            ret = true;
        }

        return ret;
    }

}
