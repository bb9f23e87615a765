package com.selbenix.control;

import android.content.Context;

import com.gizwits.gizwifisdk.api.GizWifiDevice;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends data points to devices and asks them for their status; the replies come through the
 * device's listener.
 */
public class ByteCodec {

    private static ByteCodec instance;
    private int sn;

    public static synchronized ByteCodec getInstance(Context context) {
        if (instance == null) {
            instance = new ByteCodec();
        }
        return instance;
    }

    /** value is an int, boolean, String, long or byte[], as the data point takes it. */
    public void write(GizWifiDevice device, String key, Object value) {
        ConcurrentHashMap<String, Object> command = new ConcurrentHashMap<>();
        command.put(key, value);
        device.write(command, ++sn);
    }

    public void requestStatus(GizWifiDevice device) {
        device.getDeviceStatus();
    }
}
