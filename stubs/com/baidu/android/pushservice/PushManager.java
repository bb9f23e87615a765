// Stand-in for Baidu's push service, which no registry serves: startWork only records the call.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    /** The api keys startWork was called with, in order. */
    public static final java.util.List<String> startedKeys = new java.util.ArrayList<>();

    public static void startWork(Context context, int loginType, String apiKey) {
        startedKeys.add(apiKey);
    }
}
