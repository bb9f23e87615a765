/*
 * Holds one shared list of the signed-in user's cameras and one of cameras found on the local
 * network, and passes P2P results to the rest of the app as broadcasts. refreshContacts reloads
 * the stored cameras, carries over by id the online and defence-click states already known, and
 * asks the P2P link for online states. onFriendStatus later writes those states into the list and
 * broadcasts GET_FRIENDS_STATE. searchLocalDevices replaces the local list with the found cameras
 * that the user does not already have. Both lists are read and swapped under the instance lock,
 * but the getters hand out the live lists.
 */
package com.jwkj.global;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.jwkj.data.Contact;
import com.jwkj.data.DataManager;
import com.jwkj.entity.LocalDevice;
import com.jwkj.utils.ApNameChecker;
import com.p2p.core.P2PManager;
import com.selbenix.MyApplication;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's cameras and those found on the local network, kept up to date through the P2P
 * link; each change and each P2P answer goes out as a com.annke.annke_alarm.* broadcast.
 */
public class DeviceManager implements P2PManager.Listener {

    /**
     * Put in front of every action name given to broadcast, so a receiver must listen for ACTION
     * plus the short name, such as GET_FRIENDS_STATE.
     */
    private static final String ACTION = "com.annke.annke_alarm.";

    private static DeviceManager instance;

    private final Context context;
    private List<Contact> contacts = new ArrayList<>();
    private List<LocalDevice> localDevices = new ArrayList<>();

    private DeviceManager(Context context) {
        this.context = context;
        // Registers this object for P2P callbacks as soon as an instance is created.
        P2PManager.getInstance().start(this);
    }

    public static synchronized DeviceManager getInstance() {
        // A new instance is made when none exists or when the application object has changed, so
        // the manager returned works with the current application object.
        if (instance == null || instance.context != MyApplication.instance) {
            instance = new DeviceManager(MyApplication.instance);
        }
        return instance;
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent.setAction(ACTION + intent.getAction()));
    }

    /** Reads the user's cameras again, keeping the states already known, and asks for their states. */
    public synchronized void refreshContacts() {
        // When Wi-Fi gives no SSID, this stays empty and isApName is false, so no camera is marked
        // as reached through its access point.
        String ssid = "";
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null && wifi.getConnectionInfo() != null && wifi.getConnectionInfo().getSSID() != null) {
            // The platform may report the SSID in double quotes, so they are removed before the
            // name is compared.
            ssid = wifi.getConnectionInfo().getSSID().replace("\"", "");
        }
        List<Contact> stored = DataManager.findContactsByUser(context, NpcCommon.userId);
        for (Contact contact : stored) {
            // contacts still holds the old list until the assignment below, so states are copied
            // from there by id.
            Contact known = findContactById(contact.contactId);
            if (known != null) {
                contact.onLineState = known.onLineState;
                contact.isClickGetDefenceState = known.isClickGetDefenceState;
            }
            // A camera is marked when the phone's Wi-Fi name has the access-point prefix and ends
            // with the camera's id, for example CAM_AP_123 for id 123.
            contact.isConnectApWifi = ApNameChecker.getInstance().isApName(ssid) && ssid.endsWith(contact.contactId);
        }
        // The whole list is replaced, so positions handed out earlier can point at different
        // cameras afterwards.
        contacts = stored;
        // This runs while the lock is still held; getContacts takes the same lock again, which
        // Java allows because the lock is reentrant.
        requestFriendsState();
    }

    public synchronized List<Contact> getContacts() {
        return contacts;
    }

    public synchronized int getContactCount() {
        return contacts.size();
    }

    public synchronized List<LocalDevice> getLocalDevices() {
        return localDevices;
    }

    public synchronized Contact findContactById(String contactId) {
        for (Contact contact : contacts) {
            if (contact.contactId.equals(contactId)) {
                return contact;
            }
        }
        return null;
    }

    public synchronized LocalDevice findLocalDevice(String contactId) {
        for (LocalDevice device : localDevices) {
            if (device.contactId.equals(contactId)) {
                return device;
            }
        }
        return null;
    }

    /** Looks for cameras on the local network that are not the user's yet. */
    public void searchLocalDevices() {
        List<LocalDevice> found = new ArrayList<>();
        for (P2PManager.LanDevice lan : P2PManager.getInstance().searchLocalDevices()) {
            // The search runs without the lock, and findContactById takes the lock for each
            // lookup. Cameras already in the user's list are left out, so the result depends on
            // refreshContacts having loaded that list.
            if (findContactById(lan.id) != null) {
                continue;
            }
            LocalDevice device = new LocalDevice();
            device.contactId = lan.id;
            device.contactName = lan.name;
            device.contactType = lan.type;
            device.contactFlag = lan.flag;
            device.rtspFlag = lan.rtsp;
            try {
                device.address = InetAddress.getByName(lan.address);
            } catch (UnknownHostException e) {
                // A device whose address cannot be resolved is dropped, so it is never stored
                // without an address.
                continue;
            }
            found.add(device);
        }
        synchronized (this) {
            // The new list is swapped in whole, so readers see either the old result or the
            // complete new one.
            localDevices = found;
        }
        // Sent even when nothing was found, to mark the end of the search.
        broadcast(new Intent("LOCAL_DEVICE_SEARCH_END"));
    }

    /** Asks the P2P link which of the user's cameras are online. */
    public void requestFriendsState() {
        List<String> ids = new ArrayList<>();
        for (Contact contact : getContacts()) {
            ids.add(contact.contactId);
        }
        // The answers arrive later in onFriendStatus. With no contacts, the call is still made
        // with an empty array.
        P2PManager.getInstance().getFriendStatus(ids.toArray(new String[0]));
    }

    public synchronized void setClickGetDefenceState(String contactId, boolean clicked) {
        Contact contact = findContactById(contactId);
        if (contact != null) {
            contact.isClickGetDefenceState = clicked;
        }
    }

    /** Removes a camera from the phone; index is its place in getContacts. */
    public void deleteContact(Contact contact, int index, Handler handler) {
        DataManager.deleteContact(context, NpcCommon.userId, contact.contactId);
        synchronized (this) {
            // The stored copy has already been removed by id. The index is only checked to be in
            // range, then that position is removed from the current list.
            if (index >= 0 && index < contacts.size()) {
                contacts.remove(index);
            }
        }
        // The handler gets message 0 only after both the store and the list have been updated, and
        // before the broadcast goes out.
        handler.sendEmptyMessage(0);
        broadcast(new Intent("refresh.contants"));
    }

    @Override
    public void onCheckPassword(String id, int result) {
        broadcast(new Intent("ACK_RET_CHECK_PASSWORD").putExtra("contactId", id).putExtra("result", result));
    }

    @Override
    public void onFriendStatus(String[] ids, int[] states) {
        synchronized (this) {
            // ids and states are paired by position; any id that is no longer in the list is
            // skipped.
            for (int i = 0; i < ids.length; i++) {
                Contact contact = findContactById(ids[i]);
                if (contact != null) {
                    contact.onLineState = states[i];
                }
            }
        }
        broadcast(new Intent("GET_FRIENDS_STATE"));
    }

    @Override
    public void onDefenceState(String id, int state) {
        broadcast(new Intent("RET_GET_REMOTE_DEFENCE").putExtra("contactId", id).putExtra("state", state));
    }
}
