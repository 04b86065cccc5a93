/*
 * TCP channel that wraps each queued payload in a 16-byte header carrying its length and
 * reassembles incoming packets by the same header. writeLoop takes one payload from sendQueue per
 * run, frames it with buildPacket and writes it. readLoop reads whatever the stream holds, parses
 * headers, copies bodies into payload and hands each complete body to callback. payload and offset
 * persist between runs, so a body split across reads is completed by later runs.
 */
package com.elrifen.library.util;

import java.util.Arrays;

public final class TcpClient extends TcpChannel<byte[]> {

    /**
     * One read returns at most 16384 bytes.
     */
    public final byte[] readBuffer = new byte[16 * 1024]; // 16kb
    /**
     * Body being assembled; offset counts its bytes received so far, and an offset of 0 means the
     * next bytes begin with a header.
     */
    public byte[] payload = null;
    public int offset = 0;


    public TcpClient(ResultSink<byte[]> callback) {
        super(callback);
    }

    public final byte[] buildPacket(byte[] data) {
        debug("### ========== Payload data start ==========");
        debug(ByteUtils.bytesToHex(data));
        debug("### ========== Payload data end ==========");

        // The header is 16 bytes: a fixed eight-byte prefix, six zero bytes, then the body length
        // in bytes 14 and 15.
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
            // The length is written high byte first: a 300-byte body gives 0x01 0x2C and a
            // 316-byte packet. Lengths over 65535 keep only their low 16 bits.
            byte[] a = {(byte) (data.length >> 8 & 0xff), (byte) (data.length & 0xff)};
            System.arraycopy(a, 0, b, pos, a.length);
            pos += a.length;
            System.arraycopy(data, 0, b, pos, data.length);
        }
        return b;
    }

    @Override
    public final void readLoop() throws InterruptedException {
        try {
            // 阻塞读取当前流中数据
            trace("### socketReadTask running ...");
            // Returns -1 at end of stream, which is handled as a disconnect below.
            int len = socket.getInputStream().read(readBuffer);
            trace("### socketReadTask got %dbytes data", len);
            if (len > 0) {
                byte[] data = Arrays.copyOf(readBuffer, len);

                trace("### ========== Input data start ==========");
                trace(ByteUtils.bytesToHex(data));
                trace("### ========== Input data end ==========");

                int start = 0;
                // Loops so that a read holding the end of one packet and the start of the next
                // delivers the first and begins the second.
                while (start < data.length) {
                    if (offset == 0) {
                        // The length is read high byte first, matching buildPacket; this relies on
                        // the whole header lying within this read.
                        byte[] totalLenBs = Arrays.copyOfRange(data, start + 14, start + 16);
                        int totalLen = (totalLenBs[0] & 0xff) << 8 | totalLenBs[1] & 0xff;
                        trace("### TotalLen: %d (%s)", totalLen, ByteUtils.bytesToHex(totalLenBs));
                        payload = new byte[totalLen];
                        Arrays.fill(payload, (byte) 0);
                        start += 16;
                    }

                    byte[] evenPayload = Arrays.copyOfRange(data, start, data.length);
                    debug("### ========== Payload data start ==========");
                    debug(ByteUtils.bytesToHex(evenPayload));
                    debug("### ========== Payload data end ==========");


                    // Copies no more than the body still needs, so bytes after it are left for the
                    // next pass. Example: a 300-byte body and a 216-byte read copy 200 bytes, and
                    // a following 100-byte read copies the remaining 100 and delivers.
                    int o = Math.min(evenPayload.length, payload.length - offset);
                    System.arraycopy(evenPayload, 0, payload, offset, o);
                    offset += o;
                    start += o;
                    trace("### Recived data progress [%d / %d bytes]", offset, payload.length);
                    if (offset == payload.length) {
                        // 当前数据已是完整数据包
                        trace("### Recived data is ended");
                        if (callback != null) callback.onReceive(payload);
                        // Resetting offset to 0 makes the next bytes be parsed as a new header.
                        payload = null;
                        offset = 0;
                    } else {
                        trace("### Recived data is not ended, continue to reading ...");
                    }
                }
            } else if (len == -1) {
                // 读取失败，标记断开连接
                trace("### socketReadTask reading failed!");
                onDisconnected();
            }
        } catch (Exception e) {
            // 读取过程中出现错误，判断是否是线程引发的错误
            if (Thread.interrupted()) {
                // 如果是线程引发的错误，继续抛出InterruptedException，回调中按server断开
                throw new InterruptedException();
            }
            // Any other read error, such as the socket being closed underneath the read, counts as
            // a disconnect.
            onDisconnected();
        }
    }

    @Override
    public final void writeLoop() {
        try {
            trace("### socketWriteTask running ...");

            // 阻塞取输入队列
            trace("### socketWriteTask taking output data from queue");
            // Blocks until a payload is queued or closeConnection interrupts the thread; each run
            // sends exactly one payload.
            byte[] data = sendQueue.take();

            // 构造发送的数据
            data = buildPacket(data);

            trace("### ========== Output data start ==========");
            trace(ByteUtils.bytesToHex(data));
            trace("### ========== Output data end ==========");

            // 发送数据
            trace("### socketWriteTask writing ...");
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (Exception e) {
            // Interruption while waiting and write failures both end here; onDisconnected does
            // nothing if the socket was already cleared.
            onDisconnected();
        }
    }
}
