/*
 * Request bean whose command is fixed to the Wi-Fi list command, handed to the parent constructor.
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.model.RequestCommand;

public class APConfigGetWifiListBean extends APConfigRequestBean {
    public APConfigGetWifiListBean() {
        super(RequestCommand.WIFI_LIST.toCommand());
    }
}
