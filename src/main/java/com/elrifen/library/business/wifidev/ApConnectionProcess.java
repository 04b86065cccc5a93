package com.elrifen.library.business.wifidev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.text.TextUtils;

import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.Channel;
import com.elrifen.library.util.CommonUtils;
import com.elrifen.library.util.WifiUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connects to a device over its own access point, one step at a time on the main looper: join its
 * Wi-Fi, log in over SSH, silence its log, find the ports of its network manager (netmgr) in
 * netstat, else upload, kill and restart netmgr and look again, then open the TCP link to netmgr.
 * currentStep is -1 while no connection runs. Each step has STEP_TIMEOUT; a failed attempt starts
 * over, 3 attempts in all, then the error goes to the listener.
 *
 * The netmgr contract with the device (the shell commands below and the netstat lines they print)
 * is fixed here.
 */
public abstract class ApConnectionProcess extends CommandTaskDevice {

    public static final String TAG_DISABLE_LOG = "ssh-disable-log";
    public static final String TAG_CHECK_NETSTAT = "ssh-check-netstat";
    public static final String TAG_UPLOAD_NETMGR = "ssh-upload-netmgr";
    public static final String TAG_KILL_NETMGR = "ssh-kill-netmgr";
    public static final String TAG_RESTART_NETMGR = "ssh-restart-netmgr";

    public static final String CMD_DISABLE_LOG = "/etc/init.d/log stop";
    public static final String CMD_CHECK_NETSTAT = "netstat -anp";
    /** The local netmgr file goes to the command's input. */
    public static final String CMD_UPLOAD_NETMGR = "cat > /tmp/netmgr && chmod +x /tmp/netmgr";
    /** Succeeds also when no netmgr runs. */
    public static final String CMD_KILL_NETMGR = "killall netmgr || true";
    public static final String CMD_RESTART_NETMGR = "/tmp/netmgr -d";
    /**
     * netmgr's lines in netstat: "tcp 0 0 0.0.0.0:PORT 0.0.0.0:* LISTEN PID/netmgr" and
     * "udp 0 0 0.0.0.0:PORT 0.0.0.0:* PID/netmgr".
     */
    public static final Pattern NETSTAT_LINE =
            Pattern.compile("^(tcp|udp)\\s+\\d+\\s+\\d+\\s+\\S*:(\\d+)\\s.*/netmgr\\s*$", Pattern.MULTILINE);

    public static final int STEP_JOIN_WIFI = 0;
    public static final int STEP_SSH_LOGIN = 1;
    public static final int STEP_DISABLE_LOG = 2;
    public static final int STEP_CHECK_NETSTAT = 3;
    public static final int STEP_UPLOAD_NETMGR = 4;
    public static final int STEP_KILL_NETMGR = 5;
    public static final int STEP_RESTART_NETMGR = 6;
    public static final int STEP_SOCKET_CONNECT = 7;

    public static final long STEP_TIMEOUT = 30000L;
    public static final long SSH_REQUEST_TIMEOUT = 10000L;

    public String ssid;
    public String host;
    public String sshUser;
    public String sshPassword;
    public int sshPort;
    public int socketPort;
    public int udpPort;

    public int currentStep = -1;
    public int retryCount;
    public long stepStartTime;
    /** Whether netmgr was restarted in this attempt, so a second miss in netstat fails it. */
    public boolean netmgrRestarted;

    public final Runnable stepTask = new Runnable() {
        @Override
        public final void run() {
            int step = currentStep;
            if (step < 0) {
                return;
            }
            LOGCache("Handle AP connection Step%d (attempt %d) ... [TS: %dms]",
                    step, retryCount, SystemClock.elapsedRealtime() - stepStartTime);

            startResultChecker();
            removePostTask(stepTimeoutTask);
            postTask(Math.max(0L, STEP_TIMEOUT - (SystemClock.elapsedRealtime() - stepStartTime)), stepTimeoutTask);

            switch (step) {
                case STEP_JOIN_WIFI:
                    netmgrRestarted = false;
                    if (TextUtils.equals(WifiUtils.getCurrentSsid(context), ssid)) {
                        wifiCheckTask.run();
                    } else if (WifiUtils.connectWifi(context, ssid)) {
                        postTask(1000L, wifiCheckTask);
                    } else {
                        endStep(step, -1, AlfredError.ENABLE_NETWORK_FAILED);
                    }
                    break;
                case STEP_SSH_LOGIN:
                    tcpClient.connect(host, sshPort, sshUser, sshPassword, (int) SSH_REQUEST_TIMEOUT);
                    break;
                case STEP_DISABLE_LOG:
                    sendSsh(TAG_DISABLE_LOG, CMD_DISABLE_LOG);
                    break;
                case STEP_CHECK_NETSTAT:
                    sendSsh(TAG_CHECK_NETSTAT, CMD_CHECK_NETSTAT);
                    break;
                case STEP_UPLOAD_NETMGR:
                    sendSsh(TAG_UPLOAD_NETMGR, CMD_UPLOAD_NETMGR);
                    break;
                case STEP_KILL_NETMGR:
                    sendSsh(TAG_KILL_NETMGR, CMD_KILL_NETMGR);
                    break;
                case STEP_RESTART_NETMGR:
                    netmgrRestarted = true;
                    sendSsh(TAG_RESTART_NETMGR, CMD_RESTART_NETMGR);
                    break;
                case STEP_SOCKET_CONNECT:
                    socketClient.connect(host, socketPort);
                    break;
                default:
                    break;
            }
        }
    };

    /** Waits for the phone to be on the device's Wi-Fi, then routes this process over it. */
    public final Runnable wifiCheckTask = new Runnable() {
        @Override
        public final void run() {
            if (currentStep != STEP_JOIN_WIFI) {
                return;
            }
            if (!TextUtils.equals(WifiUtils.getCurrentSsid(context), ssid)) {
                postTask(1000L, this);
                return;
            }
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    manager.bindProcessToNetwork(network);
                }
            }
            endStep(STEP_JOIN_WIFI, STEP_SSH_LOGIN, null);
        }
    };

    public final Runnable stepTimeoutTask = new Runnable() {
        @Override
        public final void run() {
            endStep(currentStep, -1, AlfredError.REQUEST_TIMEOUT);
        }
    };

    /** Arguments: the step that ended, the next step, the error (null when it went well). */
    public final VarargsTask<Object> stepResultTask = new VarargsTask<Object>() {
        @Override
        public final void execute(Object... args) {
            int step = (Integer) args[0];
            // A late result of a step that is no longer running is dropped.
            if (step < 0 || step != currentStep) {
                return;
            }
            removePostTask(stepTimeoutTask);
            AlfredError error = (AlfredError) args[2];
            if (error == null) {
                currentStep = (Integer) args[1];
                stepStartTime = SystemClock.elapsedRealtime();
                postTask(stepTask);
            } else if (retryCount < 3) {
                LOGCache("AP connection Step%d failed (%s), retry ...", step, error);
                closeLinks();
                ++retryCount;
                currentStep = STEP_JOIN_WIFI;
                stepStartTime = SystemClock.elapsedRealtime();
                postTask(1000L, stepTask);
            } else {
                LOGCache("AP connection Step%d failed (%s)!!!", step, error);
                disconnectAll();
                reportConnectError(ssid, error);
            }
        }
    };

    public ApConnectionProcess(Context context, IAPDeviceBinder.IListener listener) {
        super(context, listener);
    }

    public final void endStep(int step, int next, AlfredError error) {
        postTask(stepResultTask, step, next, error);
    }

    public final void sendSsh(String tag, String command) {
        sendTask(CommonUtils.nextPositiveRandomInt(), Channel.ssh, tag, command, SSH_REQUEST_TIMEOUT);
    }

    /** Starts the timeout checker of the pending requests, unless it runs. */
    public final void startResultChecker() {
        if (resultChecker == null || resultChecker.isShutdown()) {
            resultChecker = Executors.newSingleThreadScheduledExecutor();
            resultChecker.scheduleWithFixedDelay(timeoutChecker, 1, 1, TimeUnit.SECONDS);
        }
    }

    public final void onSshConnectSuccess() {
        endStep(STEP_SSH_LOGIN, STEP_DISABLE_LOG, null);
    }

    public final void onSshConnectFail(AlfredError error) {
        endStep(STEP_SSH_LOGIN, -1, error);
    }

    public final void onLogDisabled() {
        endStep(STEP_DISABLE_LOG, STEP_CHECK_NETSTAT, null);
    }

    /** Reads netmgr's TCP and UDP ports; without both, netmgr is put in place and started. */
    public final void onCheckNetstatResult(String result) {
        int tcp = 0, udp = 0;
        Matcher matcher = NETSTAT_LINE.matcher(result == null ? "" : result);
        while (matcher.find()) {
            if ("tcp".equals(matcher.group(1))) {
                tcp = Integer.parseInt(matcher.group(2));
            } else {
                udp = Integer.parseInt(matcher.group(2));
            }
        }
        if (tcp > 0 && udp > 0) {
            socketPort = tcp;
            udpPort = udp;
            endStep(STEP_CHECK_NETSTAT, STEP_SOCKET_CONNECT, null);
        } else if (result == null || netmgrRestarted) {
            endStep(STEP_CHECK_NETSTAT, -1, AlfredError.CONNECTION_CREATE_FAILED);
        } else {
            endStep(STEP_CHECK_NETSTAT, STEP_UPLOAD_NETMGR, null);
        }
    }

    public final void onUploadNetmgrResult(boolean success) {
        endStep(STEP_UPLOAD_NETMGR, STEP_KILL_NETMGR, success ? null : AlfredError.CONNECTION_CREATE_FAILED);
    }

    public final void onKillNetmgrResult(boolean success) {
        endStep(STEP_KILL_NETMGR, STEP_RESTART_NETMGR, null);
    }

    public final void onRestartNetmgrResult(boolean success) {
        endStep(STEP_RESTART_NETMGR, STEP_CHECK_NETSTAT, success ? null : AlfredError.CONNECTION_CREATE_FAILED);
    }

    public final void onSocketConnectSuccess() {
        postTask(new Runnable() {
            @Override
            public final void run() {
                if (currentStep == STEP_SOCKET_CONNECT) {
                    onConnected();
                }
            }
        });
    }

    public final void onSocketConnectFail(AlfredError error) {
        endStep(STEP_SOCKET_CONNECT, -1, error);
    }

    public final void onConnected() {
        removePostTask(stepTimeoutTask);
        currentStep = -1;
        LOGCache("AP connection to \"%s\" is ready (TCP %d, UDP %d)", ssid, socketPort, udpPort);
        postTask(connectSuccessCallback, ssid);
    }

    public final void onConnectionLost() {
        LOGCache("AP connection to \"%s\" is lost", ssid);
        postTask(disconnectCallback, ssid);
    }

    /** Leaves the device's Wi-Fi: the network is forgotten and the process no longer bound to it. */
    public final void releaseWifi(String ssid) {
        WifiUtils.forgetWifi(context, ssid);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.bindProcessToNetwork(null);
    }

    public final void closeLinks() {
        socketClient.close();
        tcpClient.disconnect();
        if (ssdpClient.udpChannel != null) {
            ssdpClient.udpChannel.closeSocket();
        }
    }

    /**
     * Closes every link and stops the request timeouts. Posted tasks of the Wi-Fi config flow stay,
     * as its bind check goes on after the device left.
     */
    public final void disconnectAll() {
        removePostTask(stepTimeoutTask);
        removePostTask(stepTask);
        closeLinks();
        stopResultChecker();
        socketPort = 0;
        udpPort = 0;
        currentStep = -1;
    }
}
