/*
 * Runs shell commands on the bridge over one SSH session. open connects the session and only then
 * starts this thread, and a Thread can be started once, so each wrapper serves a single session.
 * The worker takes requests in queue order and hands each to exec, which opens a fresh exec
 * channel, feeds the optional input file, collects the output and waits for the exit status.
 */
package com.elrifen.library.util;

import com.elrifen.library.business.wifidev.ApConnectionProcess;
import com.elrifen.library.business.wifidev.CommandTaskDevice;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One SSH session (JSch) and the worker that runs the queued shell requests on it, one at a time.
 * Each result goes back by its tag: exit status 0 to onSshSuccess with the output, anything else to
 * onSshFailure.
 */
public final class SshClientWrapper extends Thread {

    public static final class Request {
        public final String tag;
        public final String command;
        /** Sent as the command's input: the local netmgr for the upload request, else none. */
        public final File input;

        public Request(String tag, String command) {
            this.tag = tag;
            this.command = command;
            // Only the upload tag gets an input file, whose bytes become the command's standard
            // input; every other request runs with no input.
            this.input = ApConnectionProcess.TAG_UPLOAD_NETMGR.equals(tag) ? ExecutablePaths.getNetmgrFile() : null;
        }
    }

    public final LinkedBlockingQueue<Request> requestQueue = new LinkedBlockingQueue<>();
    public final SshManager manager;
    public Session session;

    public SshClientWrapper(SshManager manager) {
        this.manager = manager;
    }

    public final boolean isConnected() {
        Session session = this.session;
        return session != null && session.isConnected();
    }

    public final void open(String host, int port, String user, String password, int timeout) throws Exception {
        session = new JSch().getSession(user, host, port);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        // connect waits up to timeout milliseconds and throws on failure, so the worker is started
        // only for a connected session and its loop condition holds at first.
        session.connect(timeout);
        start();
    }

    public final void close() {
        // Interrupting wakes a worker blocked in take, which then returns; requests still queued
        // are dropped and get no reply.
        interrupt();
        requestQueue.clear();
        if (session != null) {
            session.disconnect();
        }
    }

    @Override
    public final void run() {
        while (isConnected()) {
            Request request;
            try {
                request = requestQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            // Left null when exec throws, so a thrown error and a non-zero exit both reach
            // onSshFailure.
            String output = null;
            try {
                output = exec(request);
            } catch (Exception e) {
                manager.error("### SSH request %s failed: %s", request.tag, e);
            }
            // Read per request, so results go to whatever callback the manager holds now; one that
            // is not a CommandTaskDevice gets nothing.
            ConnectionCallback callback = manager.callback;
            if (callback instanceof CommandTaskDevice) {
                if (output != null) {
                    ((CommandTaskDevice) callback).onSshSuccess(request.tag, output);
                } else {
                    ((CommandTaskDevice) callback).onSshFailure(request.tag);
                }
            }
        }
    }

    /** Runs one command; its output, or null when it exits with another status than 0. */
    public final String exec(Request request) throws Exception {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        try {
            channel.setCommand(request.command);
            channel.setInputStream(request.input == null ? null : new FileInputStream(request.input));
            InputStream in = channel.getInputStream();
            channel.connect();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
            }
            // The exit status is set only once the channel has closed, so this polls every 10 ms
            // after the output ends; exit 0 gives the UTF-8 text, exit 1 gives null.
            while (!channel.isClosed()) {
                Thread.sleep(10);
            }
            return channel.getExitStatus() == 0 ? new String(out.toByteArray(), StandardCharsets.UTF_8) : null;
        } finally {
            channel.disconnect();
        }
    }
}
