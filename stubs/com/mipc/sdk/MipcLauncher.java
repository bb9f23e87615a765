// Stand-in for the MIPC launcher SDK, which no registry serves: it records the launch asked for.
package com.mipc.sdk;

public class MipcLauncher {

    public static MipcConfig lastLaunched;

    public MipcLauncher(MipcConfig config) {
        lastLaunched = config;
    }
}
