/*
 * Gives each screen shared pieces made in onCreate: a TokenStore, the GizWifiSDK singleton and the
 * ByteCodec singleton. It also offers a device listener that passes successful data, and every
 * custom-info result, to hooks that subclasses can override. On each resume the screen sets the
 * login listener on the SDK, so login results go to onLoginResult of the screen resumed last. A
 * static list holds each screen from onCreate to onDestroy, so that exitApp can finish all of
 * them.
 */
package com.selbenix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.selbenix.control.ByteCodec;
import com.selbenix.storage.TokenStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the app's screens: the store, the cloud account, the device control object, and the
 * device listener whose replies reach onDeviceDataReceived and onSetCustomInfo.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Static, so it covers every screen; each activity stays referenced here until its onDestroy
     * runs.
     */
    private static final List<Activity> openActivities = new ArrayList<>();

    protected TokenStore settingManager;
    protected GizWifiSDK userManager;
    protected ByteCodec deviceControl;
    protected ConcurrentHashMap<String, Object> deviceData = new ConcurrentHashMap<>();

    protected GizWifiDeviceListener deviceListener = new GizWifiDeviceListener() {
        @Override
        public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
            // Failed results and missing maps stop here, so onDeviceDataReceived only ever gets
            // successful data.
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS && dataMap != null) {
                onDeviceDataReceived(device, dataMap);
            }
        }

        @Override
        public void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice device) {
            // Unlike device data, custom-info results are passed on whether or not they succeeded.
            onSetCustomInfo(device, result);
        }
    };

    private final GizWifiSDKListener loginListener = new GizWifiSDKListener() {
        @Override
        public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
            onLoginResult(result, uid, token);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openActivities.add(this);
        settingManager = new TokenStore(this);
        userManager = GizWifiSDK.sharedInstance();
        deviceControl = ByteCodec.getInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A subclass that sets another SDK listener after calling super.onResume, as MainActivity
        // does, takes over from this one.
        userManager.setListener(loginListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        openActivities.remove(this);
    }

    protected void onLoginResult(GizWifiErrorCode result, String uid, String token) {
    }

    public void onDeviceDataReceived(GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap) {
    }

    public void onSetCustomInfo(GizWifiDevice device, GizWifiErrorCode result) {
    }

    /** Closes every screen of the app that is open. */
    protected void exitApp() {
        // Loops over a copy, because finishing a screen can remove it from the list through
        // onDestroy.
        for (Activity activity : new ArrayList<>(openActivities)) {
            activity.finish();
        }
    }
}
