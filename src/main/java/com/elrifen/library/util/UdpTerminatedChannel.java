/*
 * UDP channel whose messages are split across datagrams and marked by a trailing terminator rather
 * than a length header. readLoop appends each datagram's data to messageBuffer, dropping the eight
 * terminator bytes from datagrams that carry them. It treats the first datagram without a
 * terminator as the end of the message and hands a copy to callback. writeLoop sends queued bytes
 * unchanged and adds no marker, so callers supply any terminators.
 */
package com.elrifen.library.util;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

import lombok.SneakyThrows;

public final class UdpTerminatedChannel extends UdpChannel {

    // Receive data buffer
    public final byte[] receiveBuffer = new byte[16 * 1024]; // 16kb

    // Message data buffer
    public final byte[] messageBuffer = new byte[64 * 1024]; // 64kb

    // End of section: 8 bytes of 170
    public static final byte[] TERMINATOR = new byte[] {
            (byte) 170, (byte) 170, (byte) 170, (byte) 170, (byte) 170,
            (byte) 170, (byte) 170, (byte) 170
    };

    // Receive data offset
    public int offset;

    public UdpTerminatedChannel(TaskCallback callback) {
        super(callback);
        Arrays.fill(receiveBuffer, (byte) 0);
        Arrays.fill(messageBuffer, (byte) 0);
        offset = 0;
    }

    @Override
    @SneakyThrows
    public final void readLoop() {
        try {
            trace("### udpReadTask waiting input data ...");
            DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            socket.receive(packet);

            int len = packet.getLength();
            trace("### udpReadTask got %dbytes data", len);
            if (len > 0) {
                // getData returns receiveBuffer itself, so only the first len bytes are copied.
                byte[] data = Arrays.copyOf(packet.getData(), len);

                trace("### ========== Input data start ==========");
                trace(ByteUtils.bytesToHex(data));
                trace("### ========== Input data end ==========");

                // A packet ending with 8 bytes of 170 is followed by more data
                boolean hasTerminator = data.length >= TERMINATOR.length;
                if (hasTerminator) {
                    byte[] terminatorByte = Arrays.copyOfRange(data, data.length - TERMINATOR.length,
                            data.length);
                    hasTerminator = Arrays.equals(terminatorByte, TERMINATOR);
                }
                // A datagram shorter than eight bytes never counts as having a terminator, and one
                // that is only the terminator adds zero bytes and keeps waiting.
                int chunkLen = hasTerminator ? data.length - TERMINATOR.length : data.length;
                // Example: with offset at 60000, a 6000-byte chunk exceeds the 5536 bytes left of
                // 65536, so the partial message is thrown away and the next datagram starts a new
                // one.
                if (chunkLen > messageBuffer.length - offset) {
                    // Message does not fit into the message buffer, discard it
                    trace("### Recived data exceeds %dbytes, discarding message", messageBuffer.length);
                    offset = 0;
                    return;
                }
                if (hasTerminator) {
                    // Strip the terminator and keep reading
                    System.arraycopy(data, 0, messageBuffer, offset, data.length - TERMINATOR.length);
                    offset += data.length - TERMINATOR.length;
                    trace("### Recived data is not ended, continue to reading ...");
                } else {
                    // Last packet, the message is complete
                    System.arraycopy(data, 0, messageBuffer, offset, data.length);
                    offset += data.length;
                    trace("### Recived data is ended, total %dbytes", offset);
                    if (callback != null) {
                        // A copy is passed so that messageBuffer can be reused for the next
                        // message once offset resets.
                        data = Arrays.copyOf(messageBuffer, offset);
                        callback.onReceive(data);
                    }

                    // Reset Offset
                    offset = 0;
                }
            }
        } catch (Exception e) {
            // Rethrown so that readTask closes the socket.
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public final void writeLoop() {
        try {
            // Resolves the host set by startAndSend on every run, before blocking on the queue.
            InetAddress addr = InetAddress.getByName(host);

            // Take input data from blocking queue
            trace("### udpWriteTask taking output data from queue ...");
            // Each run sends one queued array as one datagram.
            byte[] data = sendQueue.take();

            trace("### ========== Output data start ==========");
            trace(ByteUtils.bytesToHex(data));
            trace("### ========== Output data end ==========");

            // Send data
            trace("### udpWriteTask writing ...");
            socket.send(new DatagramPacket(data, data.length, addr, port));
        } catch (Exception e) {
            throw e;
        }
    }
}
