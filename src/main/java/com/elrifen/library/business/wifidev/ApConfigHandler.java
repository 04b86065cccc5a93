/*
 * Runs Wi-Fi configuration of a device in three steps: send the Wi-Fi settings over the socket,
 * wait for the register result while polling a check-bind endpoint, then finish. Request outcomes
 * arrive through onResponse and onRequestFailed, which compare stepIndex with configStepIndex and
 * registerStepIndex to decide whether to advance, retry or interrupt. onSocketDisconnected handles
 * socket loss in the same step-aware way. The run's state lives in hotspot, password,
 * configRetryCount, registerError and checkBindCount, and both interruptListener and finishConfig
 * clear it and remove posted tasks. Replies to the ssh command tags are passed to their result
 * handlers.
 */
package com.elrifen.library.business.wifidev;

import android.content.Context;
import android.os.SystemClock;

import com.elrifen.library.api.ForwardingTripartiteBindCheckCallback;
import com.elrifen.library.wifidev.task.BindCheckCallback;
import com.elrifen.library.business.gateway.model.GatewayConfigSetWifiConfigBean;
import com.elrifen.library.business.wifidev.model.APConfigWifiResponseBean;
import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.log.Logger;
import com.elrifen.library.model.AlfredBinderDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredHotspot;
import com.elrifen.library.model.AlfredWifiList;
import com.elrifen.library.model.Channel;
import com.elrifen.library.model.RequestCommand;
import com.elrifen.library.util.CommonUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives Wi-Fi configuration as an ordered list of steps run one at a time by configStepTask. stepIndex
 * selects the step, and the response and failure callbacks decide whether to advance, retry or
 * interrupt.
 */
public abstract class ApConfigHandler extends ApConnectionProcess {

    /**
     * When run, it interrupts the configuration with REQUEST_TIMEOUT through interruptListener.
     */
    public final Runnable requestTimeoutTask = new Runnable() {
        @Override
        public final void run() {
            postInterrupt(AlfredError.REQUEST_TIMEOUT);
        }
    };

    /**
     * Posted 2 s after the socket drops during the register step, so a late register reply can set
     * registerError first. A null registerError means nothing has failed, and only the Wi-Fi is
     * released; otherwise the stored error interrupts the run.
     */
    public final Runnable disconnectTask = new Runnable() {
        @Override
        public final void run() {
            if (registerError == null) {
                LOGCache("Socket was disconnected, but it is expected to happen");

                releaseWifi(ssid);
            } else {
                LOGCache("Socket was disconnected, it is unexpected to happen!!! (%s)", registerError);

                postInterrupt(registerError);
            }
        }
    };

    /**
     * Runs whichever step stepIndex selects when it executes, so retryConfig reruns the current
     * step and advanceStep runs the next one. Any exception becomes INTERNAL_ERROR, including an
     * out-of-range index such as -1 after an interrupt.
     */
    public final Runnable configStepTask = new Runnable() {
        @Override
        public final void run() {
            int step = stepIndex;

            LOGCache("Handle Wi-Fi config Step%d task ... [TS: %dms]",
                    step, SystemClock.elapsedRealtime() - configStepStartTime);

            try {
                steps.get(step).run();
            } catch (Exception e) {
                postInterrupt(AlfredError.INTERNAL_ERROR);
            }
        }
    };

    /**
     * Handles every failure the same way: it logs the step and elapsed time, resets all run state,
     * cancels posted tasks so no retry or check-bind poll fires later, and reports the error under
     * WIFI_CONFIG.
     */
    public final VarargsTask<AlfredError> interruptListener = new VarargsTask<AlfredError>() {
        @Override
        public final void execute(AlfredError... errors) {
            int step = stepIndex;
            // Only the first error is read; a call with none would throw.
            AlfredError error = errors[0];

            LOGCache("Handle Wi-Fi config interrupt " +
                    "(%s) in Step%d task ... [TS: %dms]",
                    error, step, SystemClock.elapsedRealtime() - configStepStartTime);

            // With -1, later WIFI_CONFIG replies and failures match neither configStepIndex nor
            // registerStepIndex, so they change nothing.
            stepIndex = -1;
            configRetryCount = 0;
            configStepStartTime = 0L;
            hotspot = null;
            password = null;
            registerError = null;

            checkBindCount = 0;

            removePostTasks();

            reportCommandError(RequestCommand.WIFI_CONFIG, error);
        }
    };

    /**
     * The delay before the first check-bind poll is 5000 ms; trace divides it by 1000 to print
     * seconds.
     */
    private static final int CHECK_BIND_TASK_DELAY = 5 * 1000;

    /**
     * Counts check-bind polls since the last scheduleCheckBind; each run of checkBindTask
     * increments it before logging.
     */
    public int checkBindCount;
    /**
     * Posts {"bindToken": accessToken} to /v1/check-bind on authEndpoints. The reply goes through
     * the forwarding wrapper to a BindCheckCallback built with this handler.
     */
    public final Runnable checkBindTask = new Runnable() {
        @Override
        public final void run() {
            int count = ++checkBindCount;

            LOGCache("[No.%d] Request check bind start ...", count);

            BaseApiClient apiClient = Services.authEndpoints;
            String bindToken = accessToken;
            BindCheckCallback callback = new BindCheckCallback(ApConfigHandler.this);

            JSONObject object = new JSONObject();
            // If put fails, the body goes out without bindToken and the poll is not aborted.
            try {
                object.put("bindToken", bindToken);
            } catch (JSONException ignored) {
            }

            // The request is tagged with apiClient, and its body is the output of wrapRequest, not
            // the raw object.
            String url = apiClient.resolveUrl("/v1/check-bind");
            ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(apiClient))
                    .upJson(apiClient.wrapRequest(object)))
                    .execute(new ForwardingTripartiteBindCheckCallback(callback));
        }
    };

    /**
     * Holds the target network for the run; sendWifiConfig reads its index and SSID, and both
     * resets set it to null.
     */
    public AlfredHotspot hotspot;
    public String password;

    /**
     * Counts runs of the current step: advanceStep sets 1 and each retryConfig adds one.
     * sendWifiConfig entered that way therefore sends at counts 1, 2 and 3, and at count 4 it
     * interrupts with REQUEST_FAILED. waitForRegister has no such limit.
     */
    public int configRetryCount;

    /**
     * Holds the index into steps of the step in progress, or -1 when idle.
     */
    public int stepIndex;
    public ArrayList<ConfigStep> steps;
    public long configStepStartTime;

    /**
     * Holds an error from the device or a request during the register step; disconnectTask uses it
     * to tell an expected socket drop from a failed register.
     */
    public AlfredError registerError;

    /**
     * addStep assigns these positions: 0 for sending the config and 1 for waiting for register,
     * since registerSteps runs right after initSteps.
     */
    public int configStepIndex;
    public int registerStepIndex;

    public ApConfigHandler(Context context, IAPDeviceBinder.IListener listener) {
        super(context, listener);

        // initSteps must run first: it creates the list and sets stepIndex to -1 so addStep
        // numbers steps from 0.
        initSteps();

        // Afterwards stepIndex is left at 2, the finish step's index, because addStep advances it
        // once per step.
        registerSteps();
    }

    public final void registerSteps() {
        // Send Wi-Fi config to the device connected network.
        configStepIndex = addStep(new ConfigStep() {
            @Override
            public final void run() {
                sendWifiConfig();
            }
        });

        // Wait for result of device register.
        registerStepIndex = addStep(new ConfigStep() {
            @Override
            public final void run() {
                waitForRegister();
            }
        });

        // Finish Wi-Fi config.
        addStep(new ConfigStep() {
            @Override
            public final void run() {
                finishConfig();
            }
        });
    }

    public final void initSteps() {
        stepIndex = -1;
        steps = new ArrayList<>();
    }

    /**
     * Appends the step and returns its index, using stepIndex as the counter. The index matches
     * the list position only while nothing else changes stepIndex between initSteps and the last
     * addStep.
     */
    public final int addStep(ConfigStep step) {
        steps.add(step);
        return ++stepIndex;
    }

    public final void postInterrupt(AlfredError error) {
        postTask(interruptListener, error);
    }

    /**
     * Reruns the current step after 1 s. sendWifiConfig gives up once configRetryCount passes 3.
     */
    public final void retryConfig() {
        configRetryCount++;

        // Reruns whatever step is current, so a retry during the register step reruns
        // waitForRegister.
        postTask(1000L, configStepTask);
    }

    public final void scheduleCheckBind() {
        // Resets the poll counter so each schedule numbers its polls from 1.
        checkBindCount = 0;

        trace("Check bind result after %d seconds ...",
                CHECK_BIND_TASK_DELAY / 1000);

        postTask(CHECK_BIND_TASK_DELAY, checkBindTask);
    }

    public final void sendWifiConfig() {
        if (configRetryCount > 3) {
            LOGCache("Retry to set Wi-Fi config too much times!!!");
            postInterrupt(AlfredError.REQUEST_FAILED);
            return;
        }

        RequestCommand command = RequestCommand.WIFI_CONFIG;

        Gson gson = new Gson();
        // hotspot must be set before this step. A null hotspot throws here, and configStepTask turns
        // that into INTERNAL_ERROR.
        String content = gson.toJson(
                new GatewayConfigSetWifiConfigBean
                        (hotspot.getIndex(), hotspot.getSSID(), password, accessToken));

        // Each attempt uses a new random positive task id, and replies are matched by command. The
        // 8000 ms timeout lets the task fall back to UDP resends when no reply comes.
        sendTask(CommonUtils.nextPositiveRandomInt(), Channel.socket, command.toCommand(), content, 8000L);
    }

    public final void waitForRegister() {
        LOGCache("Waiting device report the result of registering ...");

        // Cleared so that a disconnect in this step counts as expected unless a new failure is
        // recorded.
        registerError = null;

        // Creates a pending WIFI_CONFIG task with no content. sendTask stores it without sending,
        // so it only waits for the device's next WIFI_CONFIG message; after 15000 ms without one
        // it reports REQUEST_TIMEOUT through onRequestFailed.
        sendTask(CommonUtils.nextPositiveRandomInt(), Channel.socket, RequestCommand.WIFI_CONFIG.toCommand(), null, 15000L);

        // The first check-bind poll fires 5 s later while the pending task keeps waiting.
        scheduleCheckBind();
    }

    /**
     * Does the same reset as interruptListener, then reports success instead of an error.
     */
    public final void finishConfig() {
        stepIndex = -1;
        configRetryCount = 0;
        configStepStartTime = 0L;
        hotspot = null;
        password = null;
        registerError = null;

        checkBindCount = 0;

        removePostTasks();

        AlfredBinderDevice device = new AlfredBinderDevice(deviceId, deviceType);

        // Reports the configured device, built from deviceId and deviceType, through
        // wifiConfigCallback.
        postTask(wifiConfigCallback, device);

        Logger.startReadThread();
    }

    /**
     * Moves to the next list entry and runs it through configStepTask. Advancing past the finish
     * step (index 2) makes steps.get throw, which interrupts with INTERNAL_ERROR.
     */
    public final void advanceStep() {
        stepIndex++;
        // The next step starts with configRetryCount at 1 rather than 0.
        configRetryCount = 1;

        postTask(configStepTask);
    }

    /**
     * Treats a dropped socket differently per step: in the config step it is accepted, in the
     * register step its handling is deferred, and otherwise the connection state is reset.
     */
    public final void onSocketDisconnected() {
        int step = stepIndex;

        if (step == configStepIndex) {
            warn("Socket is disconnected by unexpected, but we think it is OK ...");

            releaseWifi(ssid);

            // Jumps to the register step without running waitForRegister, so the result can then
            // come only from check-bind polls, not from a pending device task.
            stepIndex = registerStepIndex;

            // Check bind result for finding out device register result.
            scheduleCheckBind();
        } else if (step == registerStepIndex) {
            // A disconnect already waiting to be handled is not scheduled twice.
            if (hasPostTask(disconnectTask)) {
                return;
            }

            warn("Socket is disconnected, but we are waiting for response of register, " +
                    "handle it later ...");

            // The 2000 ms delay lets a register reply arrive and set registerError before
            // disconnectTask decides.
            postTask(2000L, disconnectTask);
        } else {
            LOGCache("onSocketDisconnected");

            // Both ports are zeroed; sendUdp reads udpPort, so UDP resends would target port 0
            // until it is set again.
            socketPort = 0;
            udpPort = 0;

            // Connection loss is reported only when the ssh client is also disconnected.
            if (!tcpClient.client.isConnected()) {
                onConnectionLost();
            }
        }
    }

    /**
     * Subclasses turn the raw WIFI_LIST reply into a list; any exception thrown is reported as
     * INTERNAL_ERROR.
     */
    public abstract AlfredWifiList parseWifiList(String response);

    @Override
    public final void onResponse(String command, String response) {
        switch (RequestCommand.fromCommand(command)) {
            case WIFI_LIST:
                try {
                    AlfredWifiList list = parseWifiList(response);

                    postTask(wifiListCallback, list);
                } catch (Exception e) {
                    LOGCache("APConfig response parse from json for \"%s\" failed!!!",
                            RequestCommand.WIFI_LIST);

                    reportCommandError(RequestCommand.WIFI_LIST, AlfredError.INTERNAL_ERROR);
                }
                break;
            case WIFI_CONFIG:
                try {
                    Gson gson = new Gson();

                    APConfigWifiResponseBean bean = gson.fromJson(response, APConfigWifiResponseBean.class);

                    // Gson returns null for empty input, which is handled like a parse failure and
                    // retried.
                    if (bean == null) {
                        LOGCache("APConfig response parse from json for \"%s\" failed!!!",
                                RequestCommand.WIFI_CONFIG);

                        retryConfig();

                        return;
                    }

                    // In the config step, SUCCESS and REGISTER_OK both count as accepted; any
                    // other code reruns sendWifiConfig until its retry limit.
                    if (stepIndex == configStepIndex) {
                        if (bean.getCode() == APConfigWifiResponseBean.Code.SUCCESS ||
                                bean.getCode() == APConfigWifiResponseBean.Code.REGISTER_OK) {
                            LOGCache("Request Wi-Fi config success");

                            advanceStep();

                            return;
                        } else {
                            LOGCache("Request Wi-Fi config failed with error%d", bean.getCode().toValue());

                            retryConfig();
                        }
                    }

                    // In the register step, REGISTER_OK only clears registerError and does not
                    // advance the step. Any other code is stored and interrupts the run.
                    if (stepIndex == registerStepIndex) {
                        if (bean.getCode() == APConfigWifiResponseBean.Code.REGISTER_OK) {
                            LOGCache("Device register success");

                            registerError = null;
                        } else {
                            LOGCache("Request waiting device register failed with error%d",
                                    bean.getCode().toValue());

                            AlfredError error = bean.getCode().toError();
                            registerError = error;

                            postInterrupt(error);
                        }
                    }
                } catch (Exception e) {
                    LOGCache("APConfig response parse from json for \"%s\" failed!!!",
                            RequestCommand.WIFI_CONFIG);

                    // A reply that throws during parsing or handling reruns the current step, even
                    // when that is the register step.
                    retryConfig();
                }
                break;
            default:
                // Replies to ssh commands are matched by their raw tag; each handler gets true, or
                // the output in the case of ssh-check-netstat.
                switch (command) {
                    case "ssh-upload-netmgr":
                        onUploadNetmgrResult(true);
                        break;
                    case "ssh-kill-netmgr":
                        onKillNetmgrResult(true);
                        break;
                    case "ssh-check-netstat":
                        onCheckNetstatResult(response);
                        break;
                    case "ssh-restart-netmgr":
                        onRestartNetmgrResult(true);
                        break;
                    case "ssh-disable-log":
                        onLogDisabled();
                        break;
                    default:
                        error("Unknown command \"%s\" response!!!", command);
                        break;
                }
                break;
        }
    }

    @Override
    public final void onRequestFailed(String command, AlfredError error) {
        switch (RequestCommand.fromCommand(command)) {
            case WIFI_CONFIG:
                if (stepIndex == configStepIndex) {
                    LOGCache("Request Wi-Fi config failed with error %s", error);

                    // A timeout in the config step is not treated as a failure: all connections
                    // are dropped and no interrupt is posted.
                    if (error == AlfredError.REQUEST_TIMEOUT) {
                        warn("Request Wi-Fi config timeout, but we think it is OK ...");

                        disconnectAll();

                        return;
                    } else {
                        // stepIndex does not change until the posted interrupt runs, so the
                        // register-step check below does not also match.
                        postInterrupt(error);
                    }
                }

                if (stepIndex == registerStepIndex) {
                    LOGCache("Waiting device register failed with error %s", error);

                    // In the register step, a timeout such as the 15000 ms task from
                    // waitForRegister expiring also just drops connections. Other errors are
                    // stored in registerError and interrupt the run.
                    if (error == AlfredError.REQUEST_TIMEOUT) {
                        warn("Waiting register result timeout, but we think it is OK ...");

                        disconnectAll();
                    } else {
                        registerError = error;

                        postInterrupt(error);
                    }
                }
                break;
            case WIFI_LIST:
                reportCommandError(RequestCommand.WIFI_LIST, error);
                break;
            default:
                switch (command) {
                    case "ssh-upload-netmgr":
                        onUploadNetmgrResult(false);
                        break;
                    case "ssh-kill-netmgr":
                        onKillNetmgrResult(false);
                        break;
                    case "ssh-check-netstat":
                        onCheckNetstatResult(null);
                        break;
                    case "ssh-restart-netmgr":
                        onRestartNetmgrResult(false);
                        break;
                    // onLogDisabled is called whether ssh-disable-log succeeded or failed.
                    case "ssh-disable-log":
                        onLogDisabled();
                        break;
                    default:
                        // Unknown commands are reported under whatever RequestCommand fromCommand
                        // maps them to.
                        reportCommandError(RequestCommand.fromCommand(command), error);
                        break;
                }
                break;
        }
    }

    /**
     * Represents one unit of the configuration sequence; steps holds them in order, and
     * configStepTask runs the one at stepIndex.
     */
    public interface ConfigStep {

        void run();

    }

}
