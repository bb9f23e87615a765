// Stand-in for JPush's Android client, which no registry serves: with no push service to register
// with, init only records the call and no registration id is ever given.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static int initCount;

    public static void init(Context context) {
        initCount++;
    }

    public static String getRegistrationID(Context context) {
        return "";
    }
}
