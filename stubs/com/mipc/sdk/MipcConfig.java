// Stand-in for the MIPC launcher SDK, which no registry serves: where to send the user.
package com.mipc.sdk;

import android.content.Context;

public class MipcConfig {
    public String packageName;
    public String urlScheme;
    public Context context;
    public String deviceId;
    public String productId;
    public String macAddress;
}
