// Stand-in for the cameras' P2P SDK, which no registry serves. The cameras (id, password, name,
// type, online state, LAN address, defence state) are read from stubs/data/p2p-cameras.json (or
// the file the system property "p2p.cameras" names) when start is called; the answers go to the
// listener given there.
package com.p2p.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class P2PManager {

    public static final int PASSWORD_RIGHT = 9997;
    public static final int PASSWORD_WRONG = 9999;
    public static final int DEFENCE_PASSWORD_WRONG = 3;
    public static final int DEFENCE_NET_ERROR = 4;

    public interface Listener {
        void onCheckPassword(String id, int result);

        void onFriendStatus(String[] ids, int[] states);

        void onDefenceState(String id, int state);
    }

    /** A camera answering on the local network. flag: 1 it has a password, 0 it has none. */
    public static class LanDevice {
        public String id, name, address;
        public int type, flag, rtsp;
    }

    private static P2PManager instance;

    /** The cameras by id; public so that a run can change one. */
    public final Map<String, JSONObject> cameras = new LinkedHashMap<>();
    private Listener listener;

    public static synchronized P2PManager getInstance() {
        if (instance == null) {
            instance = new P2PManager();
        }
        return instance;
    }

    public void start(Listener listener) {
        this.listener = listener;
        cameras.clear();
        try {
            String path = System.getProperty("p2p.cameras", "stubs/data/p2p-cameras.json");
            JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                cameras.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the cameras' data", e);
        }
    }

    private boolean isOnline(String id) {
        return cameras.containsKey(id) && cameras.get(id).optBoolean("online");
    }

    /** An off-line or unknown camera does not answer. */
    public void checkPassword(String id, String password) {
        if (isOnline(id)) {
            boolean right = cameras.get(id).optString("password").equals(password);
            listener.onCheckPassword(id, right ? PASSWORD_RIGHT : PASSWORD_WRONG);
        }
    }

    public void getFriendStatus(String[] ids) {
        int[] states = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            states[i] = isOnline(ids[i]) ? 1 : 0;
        }
        listener.onFriendStatus(ids, states);
    }

    public void getDefenceState(String id, String password) {
        if (!isOnline(id)) {
            listener.onDefenceState(id, DEFENCE_NET_ERROR);
        } else if (!cameras.get(id).optString("password").equals(password)) {
            listener.onDefenceState(id, DEFENCE_PASSWORD_WRONG);
        } else {
            listener.onDefenceState(id, cameras.get(id).optInt("defence"));
        }
    }

    public List<LanDevice> searchLocalDevices() {
        List<LanDevice> found = new ArrayList<>();
        for (JSONObject camera : cameras.values()) {
            if (camera.optBoolean("online") && camera.has("lanAddress")) {
                LanDevice device = new LanDevice();
                device.id = camera.optString("id");
                device.name = camera.optString("name");
                device.address = camera.optString("lanAddress");
                device.type = camera.optInt("type");
                device.flag = camera.optString("password").isEmpty() ? 0 : 1;
                device.rtsp = camera.optInt("rtsp");
                found.add(device);
            }
        }
        return found;
    }
}
