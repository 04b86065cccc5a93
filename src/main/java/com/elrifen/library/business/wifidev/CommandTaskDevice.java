/*
 * Tracks outgoing requests in a static, synchronized pendingTasks list shared by all instances,
 * and matches replies back to them by command string. sendTask records a RequestTask, then sends
 * it over the TCP socket, over UDP when the socket is down, or through the ssh client's request
 * queue. Socket and UDP replies arrive at onSocketResponse and onUdpResponse, and ssh outcomes at
 * onSshSuccess and onSshFailure; each matched task is passed to the subclass and removed.
 * timeoutChecker resends timed-out tasks over UDP up to three times, then reports REQUEST_TIMEOUT.
 * Every pass over the list holds its lock, so iteration and removal don't race with other threads.
 */
package com.elrifen.library.business.wifidev;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.elrifen.library.business.wifidev.model.APConfigResponseBean;
import com.elrifen.library.jni.JNIUtils;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.Channel;
import com.elrifen.library.util.CommonUtils;
import com.elrifen.library.util.SshClientWrapper;
import com.elrifen.library.util.SshManager;
import com.elrifen.library.util.TcpChannel;
import com.elrifen.library.util.TcpManager;
import com.elrifen.library.util.UdpFramedChannel;
import com.elrifen.library.util.UdpManager;
import com.elrifen.library.util.UdpTerminatedChannel;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Subclasses supply onResponse and onRequestFailed, which receive every matched reply and every
 * failure found here.
 */
public abstract class CommandTaskDevice extends BaseAPDeviceBinder {

    /**
     * This executor is static and stopResultChecker shuts it down, so stopping it from one
     * instance affects every instance.
     */
    public static ScheduledExecutorService resultChecker;

    /**
     * synchronizedList locks single calls such as add and clear, while each iteration is wrapped
     * in a synchronized (pendingTasks) block.
     */
    public static final List<RequestTask> pendingTasks =
            Collections.synchronizedList(new LinkedList<>());

    /**
     * Scans pending tasks for ones that have timed out. In one scan at most one task is resent or
     * failed for empty content, because those branches break out of the loop. Tasks whose resends
     * are used up are failed and removed without ending the scan.
     */
    public Runnable timeoutChecker = new Runnable() {
        @Override
        public final void run() {
            synchronized (pendingTasks) {
                verbose("### Checking timeout task ...");

                if (pendingTasks.isEmpty()) {
                    verbose("### Task queue is empty");

                    return;
                }

                Iterator<RequestTask> iterator = pendingTasks.iterator();
                while (iterator.hasNext()) {
                    RequestTask task = iterator.next();
                    if (!task.isTimedOut()) {
                        continue;
                    }

                    // Tasks with no content, such as the wait task from waitForRegister, are never
                    // sent, so timing out is their only end and they fail with REQUEST_TIMEOUT.
                    if (TextUtils.isEmpty(task.content)) {
                        warn("### Task with an illegal message content, we will not send it!");

                        onRequestFailed(task.command, AlfredError.REQUEST_TIMEOUT);

                        iterator.remove();

                        break;
                    }

                    // Example for an 8000 ms task sent over TCP: once 8 s pass with sendCount 0,
                    // timeout grows to 24000 ms and the first UDP send sets sendCount to 1. Each
                    // later check that finds 5 s since the last send resends, up to sendCount 3.
                    // The next timeout raises sendCount to 4 and falls through to fail the task.
                    if (task.sendCount < 3) {
                        if (task.sendCount == 0) {
                            LOGCache("Task%d {command: %s} request " +
                                    "via TCP timeout, retry via UDP ...",
                                    task.taskId, task.command);

                            // Increase the timeout duration for sending via UDP.
                            task.timeout += 16000L;
                        }

                        task.sendUdp();

                        break;
                    } else if (task.sendCount == 3) {
                        task.sendCount++;
                    }

                    onRequestFailed(task.command, AlfredError.REQUEST_TIMEOUT);

                    iterator.remove();
                }
            }
        }
    };

    /**
     * Represents one outstanding request. Replies are matched on its command string, and
     * lastSendTime, sendCount and timeout drive the resend schedule.
     */
    public final class RequestTask {

        public int taskId;

        public String command;

        public long lastSendTime;
        public int sendCount;

        public long timeout;

        public String content;

        public RequestTask(int taskId, String command,
                           String content, long timeout) {
            this.taskId = taskId;
            this.command = command;

            this.content = content;
            this.timeout = timeout;

            // The clock starts at creation, before any send is tried, so a task that was never
            // sent still times out.
            lastSendTime = SystemClock.elapsedRealtime();
            sendCount = 0;
        }

        /**
         * Decides expiry without changing state, and a timeout of 0 disables it. While sendCount
         * is 1 to 3 (UDP attempts), 5000 ms since the last send is enough. Otherwise the time
         * since lastSendTime is compared with the task's own timeout.
         */
        public final boolean isTimedOut() {
            if (timeout == 0L) {
                verbose("### Task%d {command: %s} runs never timeout, skip!",
                        taskId, command);

                return false;
            }

            long runs = SystemClock.elapsedRealtime() - lastSendTime;

            if (sendCount > 0 && sendCount <= 3 &&
                    runs >= 5000L) {
                LOGCache("Task%d {command: %s} UDP runs timeout!" +
                                "(runs %d ms, timeout %d ms)",
                        taskId, command, runs, 5000);

                return true;
            }

            if (runs >= timeout) {
                warn("### Task%d {command: %s} runs timeout!(runs %d ms, timeout %d ms)",
                        taskId, command, runs, timeout);

                return true;
            } else {
                verbose("### Task%d {command: %s} runs %d ms (timeout %d ms) already!",
                        taskId, command, runs, timeout);

                return false;
            }
        }

        /**
         * Sends content once over UDP and counts the attempt. Both callers shown check that
         * content is non-empty first, since content.getBytes() would throw on null.
         */
        public final void sendUdp() {
            // Resetting lastSendTime restarts the 5000 ms UDP wait in isTimedOut.
            lastSendTime = SystemClock.elapsedRealtime();

            ++sendCount;

            LOGCache("Task%d {command: %s} sending UDP packet (%d/%d) ...",
                    taskId, command, sendCount, 3);

            UdpManager manager = ssdpClient;
            // udpPort is read through a cast, so this instance must be an ApConnectionProcess; the
            // cast sits outside the try block.
            int port = ((ApConnectionProcess) CommandTaskDevice.this).udpPort;

            try {
                manager.trace("========== UDP sending request start ==========");
                manager.trace(TextUtils.isEmpty(content) ? "N/A" : content);
                manager.trace("--------------------------------------------------");

                // The payload is encrypted with JNIUtils before sending, as on the TCP path.
                byte[] data = JNIUtils.encryptText(content.getBytes());
                manager.trace(CommonUtils.bytesToHex(data));

                // The channel implementation depends on the target port.
                if (port == 58602) {
                    // The channel is replaced only when its type doesn't match the port, so a
                    // matching channel is reused between sends.
                    if (!(manager.udpChannel instanceof UdpFramedChannel)) {
                        manager.udpChannel = new UdpFramedChannel(manager.receiver);
                    }
                } else if (!(manager.udpChannel instanceof UdpTerminatedChannel)) {
                    manager.udpChannel = new UdpTerminatedChannel(manager.receiver);
                }

                // Send errors are swallowed, but the attempt still counts, so timeoutChecker later
                // resends or fails the task.
                manager.udpChannel.startAndSend(port, data);

                manager.trace("========== UDP sending request end ==========");
            } catch (Exception ignored) {
            }
        }
    }

    public abstract void onResponse(String command, String response);

    public abstract void onRequestFailed(String command, AlfredError error);

    /**
     * Shuts down the static executor and drops all pending tasks without calling onRequestFailed
     * for any of them.
     */
    public final void stopResultChecker() {
        trace("### stopResultChecker ###");

        try {
            if (resultChecker != null && !resultChecker.isShutdown()) {
                resultChecker.shutdownNow();
            } else {
                warn("### resultChecker is not running! ###");
            }
        } catch (Exception ignored) {
        }

        // The list is cleared even when the executor was not running.
        pendingTasks.clear();
    }

    public CommandTaskDevice(Context context, IAPDeviceBinder.IListener listener) {
        super(context, listener);
    }

    /**
     * The task is queued before any send, so a request that cannot be sent still ends through a
     * reply, a timeout or an ssh result.
     */
    public final void sendTask(int taskId, Channel channel, String command,
                               String content, long timeout) {
        trace("### Insert task%d {command: %s}", taskId, command);

        RequestTask task = new RequestTask(taskId, command, content, timeout);

        pendingTasks.add(task);

        // Empty or null content is recorded but not sent; timeoutChecker later fails the task with
        // REQUEST_TIMEOUT.
        if (TextUtils.isEmpty(content)) {
            warn("### Task with an illegal message content, we will not send it!");

            return;
        }

        switch (channel) {
            case socket:
                // If the socket client is connected but its channel is not, nothing is sent; the
                // task waits for its timeout, and timeoutChecker then moves it to UDP.
                if (socketClient.isConnected()) {
                    TcpManager manager = socketClient;
                    try {
                        TcpChannel tcpChannel = manager.tcpChannel;
                        if (tcpChannel != null && tcpChannel.isConnected()) {
                            manager.trace("========== socket sending request start ==========");
                            manager.trace(TextUtils.isEmpty(content) ? "N/A" : content);
                            manager.trace("--------------------------------------------------");

                            byte[] data = JNIUtils.encryptText(content.getBytes());
                            manager.trace(CommonUtils.bytesToHex(data));

                            manager.tcpChannel.sendQueue.offer(data);

                            manager.trace("========== socket sending request end ==========");
                        } else {
                            manager.error("========== socket was disconnected ==========");
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    // Send the UDP request directly.
                    task.timeout += 15000L;
                    // sendCount restarts at 0 and sendUdp raises it to 1, so isTimedOut applies
                    // the 5000 ms UDP rule and the task gets up to three UDP sends before failing.
                    task.sendCount = 0;

                    task.sendUdp();
                }
                break;
            case ssh:
                // The ssh request carries the command as its tag, which onSshSuccess uses to find
                // the task again.
                SshManager manager = tcpClient;
                try {
                    // When ssh is down nothing is sent, and the task stays pending until it times
                    // out.
                    if (!manager.client.isConnected()) {
                        manager.error("========== ssh was disconnected ==========");
                    } else {
                        manager.trace("========== ssh sending request start ==========");
                        manager.trace("Request TAG      : %s", command);
                        manager.trace("Request Command  : %s", content);

                        manager.client.requestQueue.add(new SshClientWrapper.Request(command, content));

                        manager.trace("========== ssh sending request end ==========");
                    }
                } catch (Exception ignored) {
                }
                break;
            default:
                error("### Unsupported channel %s!!!", channel);
                break;
        }
    }

    /**
     * Delivers content to every pending task whose command equals the tag and removes each one, so
     * duplicate requests for one tag all get the same result.
     */
    public final void onSshSuccess(String command, String content) {
        synchronized (pendingTasks) {
            LOGCache("onSSHRequestSuccess(%s) result:\n%s", command, content);

            Iterator<RequestTask> iterator = pendingTasks.iterator();
            while (iterator.hasNext()) {
                RequestTask task = iterator.next();
                if (TextUtils.equals(task.command, command)) {
                    onResponse(task.command, content);

                    iterator.remove();
                }
            }
        }
    }

    /**
     * Doesn't filter by command: any pending task that isTimedOut reports as expired is failed
     * with REQUEST_FAILED and removed, and the rest stay for timeoutChecker.
     */
    public final void onSshFailure(String command) {
        synchronized (pendingTasks) {
            LOGCache("onSSHRequestFail(%s)", command);

            Iterator<RequestTask> iterator = pendingTasks.iterator();
            while (iterator.hasNext()) {
                RequestTask task = iterator.next();
                if (task.isTimedOut()) {
                    onRequestFailed(task.command, AlfredError.REQUEST_FAILED);

                    iterator.remove();
                }
            }
        }
    }

    /**
     * Decodes the reply only to read its command, then passes the raw content to onResponse once
     * for each pending task with that command and removes those tasks. A reply that matches no
     * pending command is dropped.
     */
    public final void onSocketResponse(String content) {
        synchronized (pendingTasks) {
            APConfigResponseBean response;
            try {
                Gson gson = new Gson();
                response = gson.fromJson(content, APConfigResponseBean.class);
            } catch (JsonSyntaxException e) {
                LOGCache("onSocketConnectRecive response parse from json failed!!!");

                // Discard it, it would be retry until timeout if needed.
                return;
            }

            // Gson returns null for empty input, which is dropped like malformed JSON.
            if (response == null) {
                LOGCache("onSocketConnectRecive response parse from json failed!!!");

                return;
            } else {
                LOGCache("onSocketConnectRecive(%s)", response.getCommand());
            }

            Iterator<RequestTask> iterator = pendingTasks.iterator();
            while (iterator.hasNext()) {
                RequestTask task = iterator.next();
                if (TextUtils.equals(task.command, response.getCommand())) {
                    onResponse(task.command, content);

                    iterator.remove();
                }
            }
        }
    }

    /**
     * Matches the same way as onSocketResponse but for replies arriving over UDP, so a task sent
     * on either path can be answered on either.
     */
    public final void onUdpResponse(String content) {
        synchronized (pendingTasks) {
            APConfigResponseBean response;
            try {
                Gson gson = new Gson();
                response = gson.fromJson(content, APConfigResponseBean.class);
            } catch (JsonSyntaxException e) {
                LOGCache("onUDPRecive response parse from json failed!!!");

                // Discard it, it would be retry until timeout if needed.
                return;
            }

            if (response == null) {
                LOGCache("onUDPRecive response parse from json failed!!!");

                return;
            } else {
                LOGCache("onUDPRecive(%s)", response.getCommand());
            }

            Iterator<RequestTask> iterator = pendingTasks.iterator();
            while (iterator.hasNext()) {
                RequestTask task = iterator.next();
                if (TextUtils.equals(task.command, response.getCommand())) {
                    onResponse(task.command, content);

                    iterator.remove();
                }
            }
        }
    }

}
