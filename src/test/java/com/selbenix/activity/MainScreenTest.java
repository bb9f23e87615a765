/*
 * Checks the main screen's device list, which mixes the account's cloud devices and its cameras
 * under section titles for online, unbound and offline entries. A @Before step stores two cameras
 * for the demo user. Each test then logs in and reads the rows as drawn text. It taps, long-taps,
 * pulls to refresh or sends broadcasts, and checks the started activity, device bindings, toasts
 * and the rows' new order. Rows are found by their leading text and clicked at a list position
 * shifted past the header, so rows, texts and tap depend on one another.
 */
package com.selbenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.jwkj.activity.AddContactNextActivity;
import com.jwkj.activity.ApMonitorActivity;
import com.jwkj.activity.MainControlActivity;
import com.jwkj.data.Contact;
import com.jwkj.global.DeviceManager;
import com.p2p.core.P2PManager;
import com.selbenix.AppTestCase;
import com.selbenix.moudle.k5.device.MainControlActivity_K5;
import com.selbenix.moudle.n62biz.MonitorListActivity;
import com.selbenix.moudle.w1.widget.RefreshableListView;
import com.selbenix.onboarding.ConfigDevice1Activity;
import com.selbenix.smarthome.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainScreenTest extends AppTestCase {

    /** The demo user's cameras as the phone stores them. */
    @Before
    public void storeCameras() {
        // The key is the demo account's uid. Only names and passwords are stored here; online
        // states are set by tests through P2PManager.
        app.getSharedPreferences("cameras", 0).edit().putString("u-demo",
                "[{\"id\":\"3712001\",\"name\":\"Front door\",\"password\":\"123456\",\"type\":7},"
                        + "{\"id\":\"3712002\",\"name\":\"Garage\",\"password\":\"654321\",\"type\":7}]").commit();
    }

    private static RefreshableListView list(MainActivity main) {
        return main.findViewById(R.id.lvDevices);
    }

    /** Each row's texts, as the list draws them. */
    private static List<String> rows(MainActivity main) {
        // The list's adapter wraps the data adapter with a header, so unwrapping it gives a count
        // and positions that cover only the drawn entries, section titles included.
        ListAdapter adapter = ((HeaderViewListAdapter) list(main).getAdapter()).getWrappedAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built fresh and flattened to text. Newlines inside a label become
            // spaces, so a two-line name and id read as one line.
            rows.add(texts(adapter.getView(i, null, list(main))).replace("\n", " "));
        }
        return rows;
    }

    /**
     * Returns a TextView's own text, or for a view group the non-empty texts of its children,
     * collected depth-first and joined with " / ". Any other view, or a group holding no text,
     * gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        // The type test sits in the loop condition, so a leaf that is not a TextView never enters
        // the loop and yields an empty join.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return String.join(" / ", texts);
    }

    private static void tap(MainActivity main, String rowText, boolean longTap) {
        List<String> rows = rows(main);
        int position = 0;
        // Takes the first row starting with rowText. If no row matches, rows.get throws
        // IndexOutOfBoundsException and the test fails there.
        while (!rows.get(position).startsWith(rowText)) {
            position++;
        }
        RefreshableListView list = list(main);
        if (longTap) {
            // List positions count the header before the wrapped rows, hence position + 1. The
            // long tap calls the listener directly with a null view.
            list.getOnItemLongClickListener().onItemLongClick(list, null, position + 1, 0);
        } else {
            list.setEnabled(true);
            list.performItemClick(null, position + 1, 0);
        }
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void showsTheAccountsDevicesAndCamerasInThreeSections() {
        // In this expected order, cloud devices come before cameras within each section and
        // LAN-online devices before remote ones. Camera 3712009, absent from the stored list,
        // appears as unbound.
        assertEquals(Arrays.asList(
                "Online devices",
                "Home ACCF23000005 / LAN online",
                "Front bell ACCF23000007 / LAN online",
                "WM522 ACCF23000522 / Remote online",
                "WP6 ACCF23000006 / Remote online",
                "Front door 3712001 / Online",
                "Unbound devices",
                "W1 ACCF23000001 / Not bound",
                "New camera 3712009 / Not bound",
                "Offline devices",
                "Shop ACCF23000018 / Offline",
                "Garage 3712002 / Offline"), rows(logIn()));
    }

    @Test
    public void pullToRefreshFollowsTheCloudAndTheCameras() throws Exception {
        MainActivity main = logIn();
        // Home goes offline in the cloud and the two stored cameras swap their online states
        // before the pull.
        device("did-k5").netStatus = GizWifiDeviceNetStatus.GizDeviceOffline;
        P2PManager.getInstance().cameras.get("3712001").put("online", false);
        P2PManager.getInstance().cameras.get("3712002").put("online", true);
        pull(list(main));
        // The refresh indicator must be on straight after the pull and off again once the new
        // states are drawn.
        assertTrue(list(main).isRefreshing());
        waitFor(() -> rows(main).contains("Garage 3712002 / Online") && !list(main).isRefreshing());
        // Both newly offline entries must now sit below the "Offline devices" title.
        assertTrue(rows(main).indexOf("Home ACCF23000005 / Offline") > rows(main).indexOf("Offline devices"));
        assertTrue(rows(main).indexOf("Front door 3712001 / Offline") > rows(main).indexOf("Offline devices"));
    }

    @Test
    public void tappingOpensBindsOrOffersToUnbindAndLongTapUnbinds() {
        MainActivity main = logIn();
        // Tapping an online cloud device subscribes to it and opens its control screen with the
        // device itself as the parcel extra.
        tap(main, "Home", false);
        Intent control = nextStarted();
        assertEquals(MainControlActivity_K5.class.getName(), control.getComponent().getClassName());
        assertEquals(device("did-k5"), control.getParcelableExtra("GizWifiDevice"));
        assertTrue(device("did-k5").isSubscribed());

        // Tapping an unbound device binds it. Index 3 places W1 straight after Home and Front
        // bell, among the LAN-online rows.
        tap(main, "W1", false);
        assertTrue(device("did-w1").isBind());
        assertEquals(3, rows(main).indexOf("W1 ACCF23000001 / LAN online"));

        // An offline device offers unbinding through a dialog, and confirming it unbinds the
        // device.
        tap(main, "Shop", false);
        confirm();
        assertFalse(device("did-w18").isBind());

        // A long tap asks the same for an online device. Once unbound, WP6 moves above the offline
        // title into the unbound section.
        tap(main, "WP6", true);
        confirm();
        assertFalse(device("did-wp6").isBind());
        assertTrue(rows(main).indexOf("WP6 ACCF23000006 / Not bound") < rows(main).indexOf("Offline devices"));
    }

    @Test
    public void addAndSmsLinksAndTheCameraListOpen() {
        MainActivity main = logIn();
        main.findViewById(R.id.ivAdd).performClick();
        assertEquals(ConfigDevice1Activity.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.tv_cameras).performClick();
        assertEquals(MonitorListActivity.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.tv_sms).performClick();
        assertEquals(com.selbenix.moudle.g18.kr8218.LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After all three links are clicked, the main screen is expected to be finishing.
        assertTrue(main.isFinishing());
    }

    @Test
    public void camerasOpenTheirScreensOrSayWhyNotAndCanBeDeleted() throws Exception {
        MainActivity main = logIn();
        // An unbound camera opens the add screen with its contact, a request to create a password
        // and ipFlag "9".
        tap(main, "New camera", false);
        Intent add = nextStarted();
        assertEquals(AddContactNextActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("9", add.getStringExtra("ipFlag"));
        assertTrue(add.getBooleanExtra("isCreatePassword", false));
        assertEquals("3712009", ((Contact) add.getSerializableExtra("contact")).contactId);

        // Front door is opened after a pull shows it online, and the monitor screen receives its
        // stored password.
        pull(list(main));
        waitFor(() -> rows(main).contains("Front door 3712001 / Online"));
        tap(main, "Front door", false);
        Intent monitor = nextStarted();
        assertEquals(ApMonitorActivity.class.getName(), monitor.getComponent().getClassName());
        assertEquals("123456", ((Contact) monitor.getSerializableExtra("contact")).contactPassword);

        // The phone is put on an access point whose SSID names this camera, then a refresh is
        // broadcast. The next tap must then refuse to open it. The toast reset clears earlier
        // toasts so that only this tap's message is read.
        WifiInfo onCameraAp = WifiInfo.class.getConstructor().newInstance();
        shadowOf(onCameraAp).setSSID("CAM_AP_3712001");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(onCameraAp);
        main.sendBroadcast(new Intent("com.annke.annke_alarm.refresh.contants"));
        idle();
        ShadowToast.reset();
        tap(main, "Front door", false);
        assertEquals("Please switch the phone to another network", toast());

        // A long tap and a confirm remove the camera both from the rows and from the stored JSON.
        tap(main, "Front door", true);
        confirm();
        assertFalse(rows(main).toString().contains("Front door"));
        assertFalse(app.getSharedPreferences("cameras", 0).getString("u-demo", "").contains("3712001"));
    }

    @Test
    public void aLanSearchRedrawsTheLocalCameras() throws Exception {
        MainActivity main = logIn();
        // 3712009 goes offline and an online camera with a LAN address is added, so a local search
        // must replace one unbound row with the other.
        P2PManager.getInstance().cameras.get("3712009").put("online", false);
        P2PManager.getInstance().cameras.put("3712010", new JSONObject(
                "{\"id\":\"3712010\",\"password\":\"\",\"name\":\"Porch\",\"type\":7,\"online\":true,\"lanAddress\":\"127.0.0.10\"}"));
        DeviceManager.getInstance().searchLocalDevices();
        idle();
        assertTrue(rows(main).contains("Porch 3712010 / Not bound"));
        assertFalse(rows(main).toString().contains("New camera"));
    }

    @Test
    public void aCameraSettingsCheckEndsItsTimeOutWhenAnsweredOrCancelled() throws Exception {
        MainActivity main = logIn();
        // The settings request carries the camera's contact. While the camera is online, it opens
        // the control screen straight away.
        Intent settings = new Intent("com.annke.annke_alarm.ENTER_DEVICE_SETTING")
                .putExtra("contact", DeviceManager.getInstance().findContactById("3712001"));
        main.sendBroadcast(settings);
        idle();
        assertEquals(MainControlActivity.class.getName(), nextStarted().getComponent().getClassName());

        // With the camera offline, the same request shows a dialog. Cancelling it must also end
        // the pending check, so no "Timed out" toast appears even 20 seconds later.
        P2PManager.getInstance().cameras.get("3712001").put("online", false);
        main.sendBroadcast(settings);
        idle();
        ShadowAlertDialog.getLatestDialog().cancel();
        idleFor(20000);
        assertFalse(ShadowToast.showedToast("Timed out"));
    }
}
