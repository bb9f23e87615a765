// Stand-in for the Gizwits SDK (not served by any registry): the cloud's replies.
package com.gizwits.gizwifisdk.listener;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.List;

public abstract class GizWifiSDKListener {

    public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
    }

    public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> devices) {
    }

    public void didBindDevice(GizWifiErrorCode result, String did) {
    }

    public void didUnbindDevice(GizWifiErrorCode result, String did) {
    }
}
