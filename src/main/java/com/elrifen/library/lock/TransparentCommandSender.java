/*
 * Sends raw lock command frames to a sub-device through a gateway via a cloud service, then polls
 * for each command's outcome. sendCommand() wraps a frame in a TransparentCommand and submits it
 * to the inherited ResultChecker. send() posts the frame, and checkResult() queries its result by
 * sequence id. Each step reports back through taskSent, taskSendFailed, taskSucceeded or
 * taskFailed, keyed by that sequence.
 */
package com.elrifen.library.lock;

import com.elrifen.library.INetCallback;
import com.elrifen.library.api.ForwardingCommandResultCallback;
import com.elrifen.library.api.ForwardingJsonObjectCallbackG;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.CommandResultBean;
import com.elrifen.library.wifidev.task.ResultChecker;
import com.elrifen.library.wifidev.task.TaskCallback;
import com.elrifen.library.util.CommonUtils;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TransparentCommandSender extends ResultChecker {

	public static final int NONE = 0;

	public KdsLock lock;
	/**
	 * Both gateway and lock are read when each TransparentCommand is constructed, so a null in
	 * either one throws NullPointerException at that point.
	 */
	public Gateway gateway;

	public TransparentCommandSender(Gateway gateway, KdsLock lock) {
		this.gateway = gateway;
		this.lock = lock;
	}

	public final void sendCommand(byte command, byte[] parameters,
			TaskCallback callback) {
		// The frame is already complete here, so the frame-taking constructor stores it unchanged
		// as the payload, with a timeout of 20000.
		byte[] frame = FrameBuilder.buildFrame(command, parameters);
		submitTask(new TransparentCommand(frame, callback));
	}

	public final class TransparentCommand extends Task {

		public byte[] payload;

		/**
		 * This constructor stores the given parameters as the payload as they are, with a timeout
		 * of 3 * 15000 = 45000.
		 */
		public TransparentCommand(byte command, byte[] parameters,
				long timestamp, TaskCallback callback) {
			super(gateway.getDeviceID(),
					lock.getDeviceID(), 3 * 15000, callback);
			this.payload = parameters;
		}

		public TransparentCommand(byte[] frame, TaskCallback callback) {
			super(gateway.getDeviceID(),
					lock.getDeviceID(), 20000, callback);
			this.payload = frame;
		}

		@Override
		public final void send() {
			BaseApiClient client = Services.authEndpoints;
			ApiCallback<JsonObject> callback = new ApiCallback<JsonObject>() {

				@Override
				public void onSucc(JsonObject r) {
					// The send step only confirms that the request was delivered; the command's
					// outcome is learned later through checkResult().
					getOuter().taskSent(sequence);
				}

				@Override
				public void onFail(CloudError e) {
					getOuter().taskSendFailed(
							sequence, e);
				}
			};
			JSONObject body = new JSONObject();
			// A JSONException here is swallowed, so the request still goes out with whichever
			// fields were already set.
			try {
				body.put("deviceId", master);
				body.put("subDeviceId", slave);
				body.put("ackFlag", true);
				// The same sequence id is sent as seqId and used as the request tag, and
				// checkResult() later asks for the result under that id.
				body.put("seqId", sequence);
				body.put("data", CommonUtils.bytesToHex(payload));
			} catch (JSONException ignored) {
			}
			String url = client.resolveUrl("/v1/transparent-cmd");
			((PostRequest) ((PostRequest) new PostRequest<>(url).tag(sequence))
					.upJson(client.wrapRequest(body)))
					.execute(new ForwardingJsonObjectCallbackG(callback));
		}

		@Override
		public final void checkResult() {
			BaseApiClient client = Services.authEndpoints;
			ApiCallback<CommandResultBean> callback = new ApiCallback<CommandResultBean>() {

				@Override
				public void onSucc(
						CommandResultBean r) {
					// UNKNOWN only logs and leaves the task unresolved. Any status not listed is
					// likewise ignored.
					switch (r.getStatus()) {
					case SUCCESS:
						getOuter().taskSucceeded(
								sequence);
						break;
					case FAILED:
						// The cloud error code is passed on only as its description, with -1 as
						// the numeric code.
						getOuter().taskFailed(
								sequence,
								new CloudError(
										-1, r.getErrorCode()
												.toDescription()));
						break;
					case UNKNOWN:
						getOuter().debug(
								"Task%d checkCmd has no result, continue to check ...",
								sequence);
						break;
					default:
						break;
					}
				}

				@Override
				public void onFail(
						CloudError e) {
					// A failed status query fails the task at once rather than waiting for another
					// check.
					getOuter().taskFailed(
							sequence, e);
				}
			};
			JSONObject body = new JSONObject();
			try {
				body.put("deviceId", master);
				body.put("subDeviceId", slave);
				body.put("seqId", sequence);
			} catch (JSONException ignored) {
			}
			String url = client.resolveUrl("/v1/transparent-cmd-res");
			((PostRequest) ((PostRequest) new PostRequest<>(url).tag(sequence))
					.upJson(client.wrapRequest(body)))
					.execute(new ForwardingCommandResultCallback(callback));
		}

		/**
		 * Inside the anonymous callbacks 'this' refers to the callback, so this qualified
		 * reference is needed to reach the sender's report methods.
		 */
		private TransparentCommandSender getOuter() {
			return TransparentCommandSender.this;
		}

	}

	/**
	 * Returns true when the caller should stop. With no lock, it reports ILLEGAL_DEVICE with code
	 * -1 to the callback, if one is given. A result of false means a lock is set.
	 */
	public final <T> boolean checkDevice(INetCallback<T> callback) {
		if (lock == null) {
			if (callback != null) {
				callback.onError(-1, AlfredError.ILLEGAL_DEVICE.toDescription());
			}
			return true;
		}
		return false;
	}

	/**
	 * Looks the lock up in the shared repository by its device id; lock must not be null here.
	 */
	public final AlfredLock findLock() {
		DeviceRepositoryProxy proxy = DeviceRepositoryProxy.getInstance();
		return proxy.repository.getLock(lock.getDeviceID());
	}

}
