// Stand-in for the Gizwits SDK (not served by any registry): the push services a channel id is for.
package com.gizwits.gizwifisdk.enumration;

public enum GizPushType {
    GizPushBaiDu, GizPushJiGuang
}
