// Stand-in for the Gizwits SDK (not served by any registry): third-party accounts a user signs in with.
package com.gizwits.gizwifisdk.enumration;

public enum GizThirdAccountType {
    GizThirdQQ, GizThirdWeChat
}
