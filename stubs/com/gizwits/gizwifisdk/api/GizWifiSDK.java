// Stand-in for the Gizwits device-cloud SDK, which no registry serves. The cloud's accounts and
// their devices are read from stubs/data/gizwits-cloud.json (or the file the system property
// "gizwits.cloud" names) when the app starts it; replies come on the main thread like the SDK's.
package com.gizwits.gizwifisdk.api;

import android.os.Handler;
import android.os.Looper;

import com.gizwits.gizwifisdk.enumration.GizPushType;
import com.gizwits.gizwifisdk.enumration.GizThirdAccountType;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GizWifiSDK {

    private static GizWifiSDK instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Account> accountsByUser = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, GizWifiDevice> devicesByDid = new HashMap<>();
    /** Push channel ids bound to each token, as channelIDBind leaves them. */
    public final Map<String, String> boundChannels = new HashMap<>();
    private GizWifiSDKListener listener;

    private static class Account {
        String uid;
        String password;
        final List<GizWifiDevice> devices = new ArrayList<>();
    }

    public static synchronized GizWifiSDK sharedInstance() {
        if (instance == null) {
            instance = new GizWifiSDK();
        }
        return instance;
    }

    /** Loads the cloud's accounts and devices afresh. */
    public void start() {
        accountsByUser.clear();
        accountsByToken.clear();
        devicesByDid.clear();
        boundChannels.clear();
        try {
            String path = System.getProperty("gizwits.cloud", "stubs/data/gizwits-cloud.json");
            JSONArray accounts = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
                    .getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject json = accounts.getJSONObject(i);
                Account account = new Account();
                account.uid = json.getString("uid");
                account.password = json.getString("password");
                JSONArray devices = json.getJSONArray("devices");
                for (int j = 0; j < devices.length(); j++) {
                    GizWifiDevice device = new GizWifiDevice(devices.getJSONObject(j));
                    account.devices.add(device);
                    devicesByDid.put(device.getDid(), device);
                }
                accountsByUser.put(json.getString("user"), account);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the cloud's data", e);
        }
    }

    void post(Runnable reply) {
        mainHandler.post(reply);
    }

    public void setListener(GizWifiSDKListener listener) {
        this.listener = listener;
    }

    public GizWifiDevice findDevice(String did) {
        return devicesByDid.get(did);
    }

    /** The uid of the account a token was issued to, or null. */
    public String uidForToken(String token) {
        Account account = accountsByToken.get(token);
        return account == null ? null : account.uid;
    }

    public void login(String user, String password) {
        Account account = accountsByUser.get(user);
        if (account == null || !account.password.equals(password)) {
            replyLogin(GizWifiErrorCode.GIZ_SDK_USERNAME_PASSWORD_ERROR, null);
        } else {
            replyLogin(GizWifiErrorCode.GIZ_SDK_SUCCESS, account);
        }
    }

    /** Signs in with a QQ or WeChat identity; the cloud opens an account for one it hasn't seen. */
    public void loginWithThirdAccount(GizThirdAccountType type, String openId, String token) {
        // The token argument is never checked here, so any QQ or WeChat open id signs in; the real
        // SDK hands that token to the Gizwits cloud to verify.
        String user = type + ":" + openId;
        Account account = accountsByUser.get(user);
        if (account == null) {
            account = new Account();
            account.uid = UUID.randomUUID().toString();
            account.password = "";
            accountsByUser.put(user, account);
        }
        replyLogin(GizWifiErrorCode.GIZ_SDK_SUCCESS, account);
    }

    private void replyLogin(final GizWifiErrorCode result, final Account account) {
        final String token = account == null ? null : UUID.randomUUID().toString();
        if (account != null) {
            accountsByToken.put(token, account);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didUserLogin(result, account == null ? null : account.uid, token);
                }
            }
        });
    }

    public void channelIDBind(String token, String channelId, GizPushType type) {
        if (accountsByToken.containsKey(token)) {
            boundChannels.put(token, type + ":" + channelId);
        }
    }

    public void getBoundDevices(String uid, String token) {
        final Account account = accountsByToken.get(token);
        final GizWifiErrorCode result = account != null && account.uid.equals(uid)
                ? GizWifiErrorCode.GIZ_SDK_SUCCESS : GizWifiErrorCode.GIZ_SDK_TOKEN_INVALID;
        final List<GizWifiDevice> devices = result == GizWifiErrorCode.GIZ_SDK_SUCCESS
                ? new ArrayList<>(account.devices) : new ArrayList<GizWifiDevice>();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didDiscovered(result, devices);
                }
            }
        });
    }

    public void bindDevice(String uid, String token, String did) {
        setBound(token, did, true);
    }

    public void unbindDevice(String uid, String token, String did) {
        setBound(token, did, false);
    }

    /**
     * Binding here only flips the flag on a device the account already holds, and uid is ignored.
     * A device outside the account gets GIZ_SDK_DEVICE_NOT_FOUND instead of being added as the
     * real SDK's bind does. Unbinding keeps the device in the list that getBoundDevices returns.
     */
    private void setBound(String token, final String did, final boolean bound) {
        Account account = accountsByToken.get(token);
        final GizWifiDevice device = findDevice(did);
        final GizWifiErrorCode result = account == null ? GizWifiErrorCode.GIZ_SDK_TOKEN_INVALID
                : account.devices.contains(device) ? GizWifiErrorCode.GIZ_SDK_SUCCESS : GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_FOUND;
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            device.bound = bound;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (bound) {
                    listener.didBindDevice(result, did);
                } else {
                    listener.didUnbindDevice(result, did);
                }
            }
        });
    }
}
