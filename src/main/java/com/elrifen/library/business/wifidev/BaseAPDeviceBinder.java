/*
 * Holds the shared state of an AP device binder and turns outcomes into listener calls. Each
 * callback task reads its payload from args and forwards it to the listener only when one is set;
 * a missing listener drops the event. The report methods post the error tasks through
 * TaskBase.postTask instead of calling the listener directly. The constructor registers this
 * object with three singleton network managers. LOGCache prefixes every log line with the account,
 * the current token and a timestamp.
 */
package com.elrifen.library.business.wifidev;

import android.content.Context;

import com.elrifen.library.business.model.AccountInfo;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.log.Logger;
import com.elrifen.library.model.AlfredBinderDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredWifiList;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.model.RequestCommand;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.util.CommonUtils;
import com.elrifen.library.util.ConnectionCallback;
import com.elrifen.library.util.EventSink;
import com.elrifen.library.util.SshManager;
import com.elrifen.library.util.StateObserver;
import com.elrifen.library.util.TcpManager;
import com.elrifen.library.util.UdpManager;

import java.util.Locale;
import java.util.TimeZone;

public abstract class BaseAPDeviceBinder extends TaskBase implements EventSink, StateObserver, ConnectionCallback {
	// Callback Tasks
	public final VarargsTask<String> accessTokenCallback = new VarargsTask<String>() {
		@Override
        public final void execute (String... args) {
			String accessToken = ((String[])args)[0];
			if (null != listener)
				listener.onResponseAccessToken(accessToken);
		}
	}, connectSuccessCallback = new VarargsTask<String>() {
		@Override
		public final void execute (String... args) {
			String deviceId = ((String[])args)[0];
			if (null != listener)
				listener.onConnectSuccess(deviceId);
		}
	};
	/**
	 * Expects args[0] to be the device id String and args[1] an AlfredError, the order
	 * reportConnectError posts them in.
	 */
	public final VarargsTask<Object> connectErrorCallback = new VarargsTask<Object>() {
		@Override
		public final void execute (Object... args) {
			if (null != listener)
				listener.onConnectError((String)args[0], (AlfredError)args[1]);
		}
	};
	public final VarargsTask<String> disconnectCallback = new VarargsTask<String>() {
		@Override
		public final void execute (String... args) {
			String deviceId = ((String[])args)[0];
			if (null != listener)
				listener.onDisconnected(deviceId);
		}
	};
	public final VarargsTask<AlfredWifiList> wifiListCallback = new VarargsTask<AlfredWifiList>() {
		@Override
		public final void execute (AlfredWifiList... args) {
			AlfredWifiList wifiList = ((AlfredWifiList[])args)[0];
			if (null != listener)
				listener.onResponseWifiList(wifiList);
		}
	};
	public final VarargsTask<AlfredBinderDevice> wifiConfigCallback = new VarargsTask<AlfredBinderDevice>() {
		@Override
		public final void execute (AlfredBinderDevice... args) {
			AlfredBinderDevice binder = ((AlfredBinderDevice[])args)[0];
			if (null != listener)
				listener.onResponseWifiConfig(binder);
		}
	};
	/**
	 * Expects args[0] to be a RequestCommand and args[1] an AlfredError, the order
	 * reportCommandError posts them in.
	 */
	public final VarargsTask<Object> errorCallback = new VarargsTask<Object>() {
		@Override
		public final void execute (Object... args) {
			if (null != listener)
				listener.onResponseError((RequestCommand)args[0], (AlfredError)args[1]);
		}
	};

	/**
	 * Shown in quotes in every LOGCache prefix.
	 */
	public String accessToken;
	public String deviceId;
	public DeviceType deviceType;
	public String remark;

	/**
	 * socketClient holds a TcpManager and tcpClient an SshManager; isConnected in subclasses
	 * checks both.
	 */
	public TcpManager socketClient;
	public SshManager tcpClient;
	public UdpManager ssdpClient;
	public Context context;
	public IAPDeviceBinder.IListener listener;

	public BaseAPDeviceBinder (Context context, IAPDeviceBinder.IListener listener) {
		super();
		this.context = context;
		this.listener = listener;
		this.accessToken = null;
		this.deviceId = null;
		this.deviceType = null;
		this.remark = null;
		// Connector to device's socket server
		socketClient = TcpManager.getInstance();
		socketClient.setListener(this);
		// SSDP client
		ssdpClient = UdpManager.getInstance();
		ssdpClient.setListener(this);
		// Tcp client
		tcpClient = SshManager.getInstance();
		tcpClient.setCallback(this);
	}

	@Override
	public final void LOGCache (String format, Object... args) {
		// Formats with the default locale, then passes the result to the single-string overload.
		this.LOGCache(String.format(Locale.getDefault(), format, args));
	}

	@Override
	public final void LOGCache (String message) {
		// If no token is set yet, the prefix reads pairing "null", for example [vendor user
		// pairing "null"][timestamp] message.
		LibraryController controller = LibraryController.getInstance();
		String accessToken = this.accessToken;
		String deviceId = this.deviceId;
		String deviceRemark = this.remark;
		AccountInfo accountInfo = controller.getAccountInfo();
		Logger.writeTagged(
				controller.TAG,
				String.format(Locale.getDefault(), "[%s %s pairing \"%s\"][%s] %s", accountInfo.getVender(), accountInfo.getUsername(),
						accessToken, CommonUtils.formatDateWithZone(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss Z", TimeZone.getDefault()),
						message),
				deviceId, DeviceType.WIFI_LOCK.name(), deviceRemark
		);
	}

	public final void reportCommandError (RequestCommand command, AlfredError error) {
		// Posting through TaskBase delivers the listener call by way of the task mechanism instead
		// of on the caller's stack.
		TaskBase.postTask(errorCallback, command, error);
	}

	public final void reportConnectError (String deviceId, AlfredError error) {
		TaskBase.postTask(connectErrorCallback, deviceId, error);
	}
}
