// Stand-in for the Gizwits SDK's device (the SDK is served by no registry). One object a device:
// it keeps the data points written to it and answers status requests with them, through its
// listener on the main thread. A parcel carries only the did and reads back the same object.
package com.gizwits.gizwifisdk.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class GizWifiDevice implements Parcelable {

    private final String did;
    private final String macAddress;
    private final String productName;
    private String remark;
    boolean bound;
    private final boolean lan;
    /** Public so that a run can turn the device on or off line. */
    public GizWifiDeviceNetStatus netStatus;
    private boolean subscribed;
    private final ConcurrentHashMap<String, Object> dataPoints = new ConcurrentHashMap<>();
    private GizWifiDeviceListener listener;

    /** Data point values are numbers, booleans, text, or bytes written as "hex:" and hex digits. */
    GizWifiDevice(JSONObject json) throws JSONException {
        did = json.getString("did");
        macAddress = json.getString("mac");
        productName = json.getString("productName");
        remark = json.optString("remark");
        bound = json.getBoolean("bound");
        lan = json.getBoolean("lan");
        netStatus = GizWifiDeviceNetStatus.valueOf(json.getString("netStatus"));
        JSONObject data = json.getJSONObject("data");
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = data.get(key);
            if (value instanceof String && ((String) value).startsWith("hex:")) {
                String hex = ((String) value).substring(4);
                byte[] bytes = new byte[hex.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                value = bytes;
            }
            dataPoints.put(key, value);
        }
    }

    public String getDid() {
        return did;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getProductName() {
        return productName;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isBind() {
        return bound;
    }

    public boolean isLAN() {
        return lan;
    }

    public GizWifiDeviceNetStatus getNetStatus() {
        return netStatus;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /** What the device holds now, as a copy. */
    public ConcurrentHashMap<String, Object> getDataPoints() {
        return new ConcurrentHashMap<>(dataPoints);
    }

    public void setListener(GizWifiDeviceListener listener) {
        this.listener = listener;
    }

    public void setSubscribe(boolean subscribe) {
        subscribed = subscribe;
    }

    public void setCustomInfo(String remark, String alias) {
        this.remark = remark;
        final GizWifiDeviceListener target = listener;
        GizWifiSDK.sharedInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.didSetCustomInfo(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiDevice.this);
                }
            }
        });
    }

    /** Keeps the data points sent and reports the device's whole state, as the device does. */
    public void write(ConcurrentHashMap<String, Object> data, int sn) {
        dataPoints.putAll(data);
        report(sn);
    }

    public void getDeviceStatus() {
        report(0);
    }

    /** An off-line device does not answer. */
    private void report(final int sn) {
        if (netStatus == GizWifiDeviceNetStatus.GizDeviceOffline) {
            return;
        }
        final ConcurrentHashMap<String, Object> state = getDataPoints();
        GizWifiSDK.sharedInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didReceiveData(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiDevice.this, state, sn);
                }
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(did);
    }

    public static final Creator<GizWifiDevice> CREATOR = new Creator<GizWifiDevice>() {
        @Override
        public GizWifiDevice createFromParcel(Parcel parcel) {
            return GizWifiSDK.sharedInstance().findDevice(parcel.readString());
        }

        @Override
        public GizWifiDevice[] newArray(int size) {
            return new GizWifiDevice[size];
        }
    };
}
