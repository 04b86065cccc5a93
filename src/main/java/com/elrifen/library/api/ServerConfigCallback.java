/*
 * Applies server configuration to the shared API clients. On success it sets each client's base
 * URL from the config, parses the Wi-Fi lock and AP server addresses into SessionState host and
 * port fields, and then signals the AlfredCallback with null; on failure it passes only the
 * CloudError's message. The Services fields must already hold clients, as
 * SdkInitializer.initialize sets them.
 */
package com.elrifen.library.api;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.Services;
import com.elrifen.library.core.net.model.SdcBean;
import com.elrifen.library.core.net.model.SdcConfig;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.session.SessionState;

public final class ServerConfigCallback extends ApiCallback
{
	public final AlfredCallback callback;

	public ServerConfigCallback(AlfredCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public final void onFail(Object obj)
	{
		CloudError err = (CloudError)obj;
		if (callback != null)
		{
			callback.onFail(err.getMsg());
		}
	}

	@Override
	public final void onSucc(Object obj)
	{
		SdcBean resp = (SdcBean)obj;
		SdcConfig config = resp.getConfig();

		// The gateway server feeds both the unbind and the device info clients; every URL is set
		// before the callback fires.
		Services.authEndpoints.setBaseUrl(config.getUacServer());
		Services.kdsLockApi.setBaseUrl(config.getDevServer());
		Services.deviceUnbindApi.setBaseUrl(config.getGatewayServer());
		Services.deviceInfoApi.setBaseUrl(config.getGatewayServer());
		Services.deviceApi.setBaseUrl(config.getUpgradeServer());
		Services.keepAliveApi.setBaseUrl(config.getLogServer());

		try
		{
			// Expects "name:number". Any other shape, including a null URL, leaves both fields as
			// they were. A non-numeric number still sets wifiLockServerHost but leaves wifiLockServerPort
			// unchanged.
			String[] strArr = config.getWifiLockURL().split(":");
			// For example, "lockhost:9000" gives host lockhost and port 9000, while "a:b:c" splits
			// into three parts and is ignored.
			if(strArr.length == 2){
				SessionState.wifiLockServerHost = strArr[0];
				SessionState.wifiLockServerPort = Integer.parseInt(strArr[1]);
			}
		}catch (Exception e){

		}
		try
		{
			// Same "name:number" rule as above, applied to the AP server fields.
			String[] strArr = config.getApServerURL().split(":");
			if(strArr.length == 2){
				SessionState.apServerHost = strArr[0];
				SessionState.apServerPort = Integer.parseInt(strArr[1]);
			}
		}catch (Exception e){

		}
		if (callback != null)
		{
			callback.onSucc(null);
		}
	}
}
