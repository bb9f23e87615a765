package com.jwkj.utils;

/** Tells the Wi-Fi names that a camera's own access point uses: "CAM_AP_" and its id. */
public class ApNameChecker {

    public static final String AP_PREFIX = "CAM_AP_";

    private static final ApNameChecker instance = new ApNameChecker();

    public static ApNameChecker getInstance() {
        return instance;
    }

    public boolean isApName(String name) {
        return name != null && name.startsWith(AP_PREFIX);
    }
}
