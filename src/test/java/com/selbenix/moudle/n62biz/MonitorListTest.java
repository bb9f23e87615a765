/*
 * Tests the camera list screen reached from the main screen's cameras link. Cameras are stored for
 * the demo uid, while their online states and passwords come from P2PManager, with DeviceManager
 * as its listener. Tests tap rows, send the password-check answer broadcast, pull to refresh and
 * cut the network. They then read row texts, toasts and started screens. The answer receiver is
 * expected to act only while the screen is resumed and only after a tap.
 */
package com.selbenix.moudle.n62biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jwkj.activity.LocalDeviceListActivity;
import com.jwkj.activity.MainControlActivity;
import com.jwkj.activity.RadarAddFirstActivity;
import com.jwkj.data.Contact;
import com.jwkj.global.DeviceManager;
import com.lib.pullToRefresh.PullToRefreshListView;
import com.p2p.core.P2PManager;
import com.selbenix.AppTestCase;
import com.selbenix.activity.MainActivity;
import com.selbenix.smarthome.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MonitorListTest extends AppTestCase {

    /**
     * Only Front door's password varies, so a test can make it match or differ from the password
     * the camera reports.
     */
    private void storeCameras(String frontDoorPassword) {
        app.getSharedPreferences("cameras", 0).edit().putString("u-demo",
                "[{\"id\":\"3712001\",\"name\":\"Front door\",\"password\":\"" + frontDoorPassword + "\",\"type\":7},"
                        + "{\"id\":\"3712002\",\"name\":\"Garage\",\"password\":\"654321\",\"type\":7}]").commit();
    }

    /** Opens the camera list the way the app does, from the main screen. */
    private MonitorListActivity monitorList() {
        MainActivity main = logIn();
        main.findViewById(R.id.tv_cameras).performClick();
        // The started intent is replayed into a real activity, so the screen gets exactly the
        // intent the main screen sent.
        MonitorListActivity screen = start(MonitorListActivity.class, nextStarted());
        idle();
        return screen;
    }

    private static ListView list(MonitorListActivity screen) {
        // The pull-to-refresh wrapper holds the actual ListView.
        return ((PullToRefreshListView) screen.findViewById(R.id.listView_monitor)).getRefreshableView();
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The name text holds name and id separated by a newline; the status follows.
        return ((TextView) row.findViewById(R.id.name)).getText() + " / " + ((TextView) row.findViewById(R.id.statue)).getText();
    }

    private static void tap(MonitorListActivity screen, int position) {
        list(screen).performItemClick(null, position, 0);
        idle();
    }

    @Test
    public void listsTheCamerasAndTheLocalOnesFound() {
        storeCameras("123456");
        MonitorListActivity screen = monitorList();
        assertEquals("Front door\n3712001 / Online", row(list(screen), 0));
        assertEquals("Garage\n3712002 / Offline", row(list(screen), 1));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_no_device).getVisibility());
        // The one local camera found is counted in the bar above the list, and the bar opens the
        // local device list.
        assertEquals("1", ((TextView) screen.findViewById(R.id.text_local_device_count)).getText().toString());
        screen.findViewById(R.id.local_device_bar_top).performClick();
        assertEquals(LocalDeviceListActivity.class.getName(), nextStarted().getComponent().getClassName());
        screen.findViewById(R.id.iv_list_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withNoCamerasTheEmptyViewOffersToAddOne() {
        // No cameras are stored here, so the empty view shows and offers the add screen.
        MonitorListActivity screen = monitorList();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_no_device).getVisibility());
        screen.findViewById(R.id.add_noDevice).performClick();
        assertEquals(RadarAddFirstActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void tappingACameraChecksItsPassword() throws Exception {
        storeCameras("000000");
        MonitorListActivity screen = monitorList();
        // Front door stored with 000000 fails the check, and nothing opens.
        tap(screen, 0);
        assertEquals("Wrong password", toast());
        assertNull(nextStarted());

        Intent answer = new Intent("com.annke.annke_alarm.ACK_RET_CHECK_PASSWORD");
        // A check answer with result 9996 reports insufficient permissions.
        app.sendBroadcast(answer.putExtra("result", 9996));
        idle();
        assertEquals("Insufficient permissions", toast());

        // Once the camera's own password matches, result 9998 opens its control screen with the
        // contact and type 2.
        P2PManager.getInstance().cameras.get("3712001").put("password", "000000");
        app.sendBroadcast(answer.putExtra("result", 9998));
        idle();
        Intent control = nextStarted();
        assertEquals(MainControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("3712001", ((Contact) control.getSerializableExtra("contact")).contactId);
        assertEquals(2, control.getIntExtra("type", 0));
    }

    @Test
    public void answersArriveOnlyWhileTheScreenIsInFront() {
        storeCameras("123456");
        ActivityController<MonitorListActivity> controller = Robolectric.buildActivity(MonitorListActivity.class,
                new Intent(app, MonitorListActivity.class));
        logIn();
        MonitorListActivity screen = controller.setup().get();
        // An answer arriving before any tap opens nothing.
        app.sendBroadcast(new Intent("com.annke.annke_alarm.ACK_RET_CHECK_PASSWORD").putExtra("result", 9998));
        idle();
        assertNull(nextStarted());
        tap(screen, 0);
        assertEquals(MainControlActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Once paused, the screen must ignore a 9999 answer entirely. The toast reset means any
        // toast read afterwards would be new.
        controller.pause();
        ShadowToast.reset();
        app.sendBroadcast(new Intent("com.annke.annke_alarm.ACK_RET_CHECK_PASSWORD").putExtra("result", 9999));
        idle();
        assertNull(toast());
    }

    @Test
    public void refreshFollowsTheCamerasAndTheNetwork() throws Exception {
        storeCameras("123456");
        MonitorListActivity screen = monitorList();
        // The pull should bring Garage online and, with 3712009 now offline, hide the local-device
        // bar.
        P2PManager.getInstance().cameras.get("3712002").put("online", true);
        P2PManager.getInstance().cameras.get("3712009").put("online", false);
        pull(screen.findViewById(R.id.listView_monitor));
        waitFor(() -> row(list(screen), 1).endsWith("Online")
                && screen.findViewById(R.id.local_device_bar_top).getVisibility() == View.GONE);

        // Dropping the network and broadcasting the change must show the network warning bar.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.net_status_bar_top).getVisibility());
    }

    @Test
    public void aRefreshThatGetsNoStatesEndsAfterTenSeconds() throws Exception {
        storeCameras("123456");
        MonitorListActivity screen = monitorList();
        // A listener that ignores every callback means this pull gets no camera states back.
        P2PManager.getInstance().start(new P2PManager.Listener() {
            public void onCheckPassword(String id, int result) {
            }

            public void onFriendStatus(String[] ids, int[] states) {
            }

            public void onDefenceState(String id, int state) {
            }
        });
        View view = screen.findViewById(R.id.listView_monitor);
        pull(view);
        // A real nine-second wait leaves that refresh still pending, just under its ten seconds.
        Thread.sleep(9000);
        // DeviceManager is put back as listener and Garage is set online. Pulling repeatedly
        // passes only once a pull after the first refresh has ended gets the new states.
        P2PManager.getInstance().start(DeviceManager.getInstance());
        P2PManager.getInstance().cameras.get("3712002").put("online", true);
        waitFor(() -> {
            pull(view);
            return row(list(screen), 1).endsWith("Online");
        });
    }
}
