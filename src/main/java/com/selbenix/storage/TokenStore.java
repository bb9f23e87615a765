/*
 * Wraps one private SharedPreferences file with typed getters and setters. Strings go through get
 * and put, times through putTime and getLong, and per-device names through name, which builds a
 * key from a kind, a MAC and a number. Each setter applies its own edit, so values saved in pairs
 * are written as two separate edits.
 */
package com.selbenix.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one store, kept in SharedPreferences: the account and its tokens, push ids, WeChat
 * and QQ sign-in data, device passwords by did and the names given to each device's zones,
 * sensors, remotes, doors and users by MAC.
 */
public class TokenStore {

    /** A device's password until another is stored for it. */
    public static final String FACTORY_PASSWORD = "1234";

    /**
     * Every TokenStore built in the same app shares this data, since the file name is fixed.
     */
    private final SharedPreferences preferences;

    public TokenStore(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        preferences = context.getSharedPreferences("smarthome", Context.MODE_PRIVATE);
    }

    private String get(String key) {
        // Unset strings come back empty rather than null, unlike name and getDevicePassword.
        return preferences.getString(key, "");
    }

    private void put(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after a put already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    private void putTime(String key, long time) {
        preferences.edit().putLong(key, time).apply();
    }

    /** The name stored for a numbered part of the device with this MAC, or null when none is. */
    private String name(String part, String mac, int number) {
        // Keys have the shape part_mac_number, so getZoneName with zone 3 reads zone_<mac>_3;
        // every name getter below builds on this.
        return preferences.getString(part + "_" + mac + "_" + number, null);
    }

    public String getUserName() {
        return get("userName");
    }

    public void setUserName(String userName) {
        put("userName", userName);
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public String getUid() {
        return get("uid");
    }

    public void setUid(String uid) {
        put("uid", uid);
    }

    public String getToken() {
        return get("token");
    }

    public void setToken(String token) {
        put("token", token);
    }

    public void setLoginType(int loginType) {
        // Kept as an int, not as a string like the other account values.
        preferences.edit().putInt("loginType", loginType).apply();
    }

    public String getBaiduChannelId() {
        return get("baiduChannelId");
    }

    public String getJPushRegistrationId() {
        return get("jpushRegistrationId");
    }

    public void setJPushRegistrationId(String registrationId) {
        put("jpushRegistrationId", registrationId);
    }

    public void setQqUserInfo(String nickname, String avatarUrl) {
        put("qqNickname", nickname);
        put("qqAvatar", avatarUrl);
    }

    public void setQqTokenAndOpenId(String token, String openId) {
        put("qqToken", token);
        put("qqOpenId", openId);
    }

    public void setQqExpiresTime(long time) {
        putTime("qqExpiresTime", time);
    }

    public void saveAccessToken(String token, String openId) {
        put("weChatToken", token);
        put("weChatOpenId", openId);
    }

    public String getWeChatToken() {
        return get("weChatToken");
    }

    public String getWeChatOpenId() {
        return get("weChatOpenId");
    }

    public void saveRefreshToken(String refreshToken) {
        put("weChatRefreshToken", refreshToken);
    }

    public String getRefreshToken() {
        return get("weChatRefreshToken");
    }

    public void saveAccessExpiresTime(long time) {
        putTime("weChatAccessExpires", time);
    }

    public long getAccessExpiresTime() {
        // 0 when no expiry was ever saved, which is earlier than any real time.
        return preferences.getLong("weChatAccessExpires", 0);
    }

    public void saveRefreshExpiresTime(long time) {
        putTime("weChatRefreshExpires", time);
    }

    public long getRefreshExpiresTime() {
        return preferences.getLong("weChatRefreshExpires", 0);
    }

    public void saveUserInfo(String nickname, String avatarUrl) {
        put("weChatNickname", nickname);
        put("weChatAvatar", avatarUrl);
    }

    public void saveLastAlarmTime(long time) {
        putTime("lastAlarmTime", time);
    }

    public String getDevicePassword(String did) {
        // Falls back to FACTORY_PASSWORD for each did until setDevicePassword stores one under
        // devicePassword_ plus that did.
        return preferences.getString("devicePassword_" + did, FACTORY_PASSWORD);
    }

    public void setDevicePassword(String did, String password) {
        put("devicePassword_" + did, password);
    }

    public String getZoneName(String mac, int zone) {
        return name("zone", mac, zone);
    }

    public String getSensorName(String mac, int zone, int sensor) {
        // The zone is folded into the kind, so each zone numbers its sensors separately: zone 2,
        // sensor 5 reads sensor2_<mac>_5.
        return name("sensor" + zone, mac, sensor);
    }

    public String getW2ZoneName(String mac, int zone) {
        // Each model has its own prefix, so the same MAC and number under different models do not
        // share a key.
        return name("w2Zone", mac, zone);
    }

    public String getK7ZoneName(String mac, int zone) {
        return name("k7Zone", mac, zone);
    }

    public String getW19ZoneName(String mac, int zone) {
        return name("w19Zone", mac, zone);
    }

    public String getW18ZoneName(String mac, int zone) {
        return name("w18Zone", mac, zone);
    }

    public String getWP6RemoteName(String mac, int remote) {
        return name("wp6Remote", mac, remote);
    }

    public String getWP6SensorName(String mac, int sensor) {
        return name("wp6Sensor", mac, sensor);
    }

    public String getK5UserName(String mac, int user) {
        return name("k5User", mac, user);
    }

    public String getWM7RemoteName(String mac, int remote) {
        return name("wm7Remote", mac, remote);
    }

    public String getWM7ZoneName(String mac, int zone) {
        return name("wm7Zone", mac, zone);
    }

    public String getWM522RemoteName(String mac, int remote) {
        return name("wm522Remote", mac, remote);
    }

    public String getWM522SensorName(String mac, int sensor) {
        return name("wm522Sensor", mac, sensor);
    }

    public String getWM522DoorName(String mac, int door) {
        return name("wm522Door", mac, door);
    }

    public String getWM522ZoneName(String mac, int zone) {
        return name("wm522Zone", mac, zone);
    }

    public String getWM522CustomZoneName(String mac, int zone) {
        return name("wm522CustomZone", mac, zone);
    }
}
