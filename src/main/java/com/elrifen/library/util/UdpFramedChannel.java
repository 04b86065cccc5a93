/*
 * UDP channel using the same 16-byte length header as the TCP client. writeLoop sends each queued
 * payload as one datagram with buildPacket's header. readLoop treats every received datagram as
 * header plus body, takes the body length only from the first datagram of a message, and gathers
 * bodies into payload until it is full, then hands it to callback. payload and offset carry a
 * partial message across runs.
 */
package com.elrifen.library.util;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

import lombok.SneakyThrows;

public final class UdpFramedChannel extends UdpChannel {

    // Receive data buffer
    public final byte[] readBuffer = new byte[16 * 1024]; // 16kb
    public byte[] payload = null;
    public int offset = 0;

    public UdpFramedChannel(TaskCallback callback) {
        super(callback);
    }

    public final byte[] buildPacket(byte[] data) {
        debug("### ========== Payload data start ==========");
        debug(ByteUtils.bytesToHex(data));
        debug("### ========== Payload data end ==========");

        byte[] b = new byte[data == null ? 16 : 16 + data.length];
        Arrays.fill(b, (byte) 0);

        int pos = 0;
        b[pos++] = (byte) 0xac;
        b[pos++] = (byte) 0xac;
        b[pos++] = (byte) 0xae;
        b[pos++] = (byte) 0xae;
        b[pos++] = (byte) 0x00;
        b[pos++] = (byte) 0x01;
        b[pos++] = (byte) 0x01;
        b[pos++] = (byte) 0x00;
        pos += 6;
        if (data != null) {
            // The length goes through a short cast, which keeps its low 16 bits; its byte order is
            // whatever ByteUtils.shortToBytes uses, and readLoop reads it back with bytesToShort.
            System.arraycopy(ByteUtils.shortToBytes((short) data.length), 0, b, pos, 2);
            pos += 2;
            System.arraycopy(data, 0, b, pos, data.length);
        }
        return b;
    }

    @Override
    @SneakyThrows
    public final void readLoop() {
        try {
            trace("### udpReadTask waiting input data ...");
            DatagramPacket packet = new DatagramPacket(readBuffer, readBuffer.length);
            // Blocks until a datagram arrives; a datagram longer than 16384 bytes is cut to the
            // buffer size.
            socket.receive(packet);

            int len = packet.getLength();
            trace("### udpReadTask got %dbytes data", len);
            if (len > 0) {
                byte[] data = Arrays.copyOf(readBuffer, len);

                trace("### ========== Input data start ==========");
                trace(ByteUtils.bytesToHex(data));
                trace("### ========== Input data end ==========");

                if (offset == 0) {
                    byte[] totalLenBytes = Arrays.copyOfRange(data, 14, 16);
                    // Masking with 0xFFFF maps the short to 0..65535, so a field read as -1 gives
                    // 65535.
                    int totalLen = ByteUtils.bytesToShort(totalLenBytes) & 0xFFFF;
                    trace("### TotalLen: %d (%s)", totalLen, ByteUtils.bytesToHex(totalLenBytes));
                    payload = new byte[totalLen];
                    Arrays.fill(payload, (byte) 0);
                }

                // Every datagram loses its first 16 bytes, continuations included; one shorter
                // than 16 bytes makes copyOfRange throw, which closes the channel.
                byte[] evenPayload = Arrays.copyOfRange(data, 16, data.length);
                debug("### ========== Payload data start ==========");
                debug(ByteUtils.bytesToHex(evenPayload));
                debug("### ========== Payload data end ==========");

                // Example: a 20000-byte body arrives in two datagrams; the first, of 16384 bytes,
                // adds 16368, and the second, after its own 16-byte header, adds the last 3632 and
                // delivers. Bytes beyond the body are dropped.
                int o = Math.min(evenPayload.length, payload.length - offset);
                System.arraycopy(evenPayload, 0, payload, offset, o);
                offset += o;
                trace("### Recived data progress [%d / %d bytes]", offset, payload.length);
                if (offset == payload.length) {
                    trace("### Recived data is ended");
                    if (callback != null) callback.onReceive(payload);
                    payload = null;
                    offset = 0;
                } else {
                    trace("### Recived data is not ended, continue to reading ...");
                }
            }
        } catch (Exception e) {
            // Rethrown so that readTask sees it and closes the socket.
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public final void writeLoop() {
        try {
            trace("### udpWriteTask running ...");
            // The host is resolved before waiting on the queue, so a lookup failure ends the run
            // and closes the channel even when nothing is waiting to be sent.
            InetAddress addr = InetAddress.getByName(host);

            // Take input data from blocking queue
            trace("### udpWriteTask taking output data from queue ...");
            // Blocks until a payload is queued or closeSocket's shutdownNow interrupts the thread.
            byte[] data = sendQueue.take();

            data = buildPacket(data);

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
