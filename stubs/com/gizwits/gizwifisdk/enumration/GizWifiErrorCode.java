// Stand-in for the Gizwits SDK (not served by any registry): the result codes its replies carry.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiErrorCode {
    GIZ_SDK_SUCCESS(0),
    GIZ_SDK_USERNAME_PASSWORD_ERROR(1),
    GIZ_SDK_TOKEN_INVALID(2),
    GIZ_SDK_DEVICE_NOT_FOUND(3);

    private final int result;

    GizWifiErrorCode(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
