/*
 * Tests the messages tab of the main screen against a local StubServer that serves alarm records
 * for the demo uid. Setup fixes the default zone to UTC and points the app at the server through
 * the smarthome.server property; teardown stops the server and restores both. Each record's
 * content is a JSON string whose own content field holds an alarm line and a model line. The tests
 * check how rows split and format these lines, and how numbers are replaced with stored names.
 * They also check the stored newest alarm time, reports of failed or silent loads, and request
 * cancelling when the fragment goes away.
 */
package com.selbenix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.selbenix.AppTestCase;
import com.selbenix.MyApplication;
import com.selbenix.activity.MainActivity;
import com.selbenix.smarthome.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Set;
import java.util.TimeZone;

import stubserver.StubServer;

public class MessageListTest extends AppTestCase {

    private StubServer server;
    /**
     * The server is built on this object, and the first test edits it afterwards, expecting the
     * next load to show the change.
     */
    private JSONObject served;
    /**
     * Captured when the test instance is created, before setup changes the default, so teardown
     * can put back the zone of the run.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void serveMessages() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = new StubServer(served = new JSONObject("{\"messages\":{\"u-demo\":["
                + "{\"content\":\"{\\\"content\\\":\\\"Alarm: User 2 disarmed!\\\\nModel K5(ACCF23000005)\\\"}\",\"created_at\":\"2026-12-16T08:30:00Z\"},"
                + "{\"content\":\"{\\\"content\\\":\\\"Alarm: Door sensor NO.1 opened!\\\\nModel WM522(ACCF23000522)\\\"}\",\"created_at\":\"2026-12-15T21:05:10Z\"}"
                + "]},\"wechat\":{\"codes\":{},\"users\":{}}}"));
        System.setProperty("smarthome.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("smarthome.server");
        TimeZone.setDefault(zone);
    }

    private static ListView messages(MainActivity main) {
        main.findViewById(R.id.rb_messages).performClick();
        idle();
        return main.findViewById(R.id.content_view);
    }

    /**
     * text1 holds the alarm line; text2 holds the model line followed by the formatted time.
     */
    private static String row(ListView list, int position) {
        android.view.View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void theTabLoadsTheAccountsMessagesAndShowsTheirDetails() throws Exception {
        MainActivity main = logIn();
        ListView list = messages(main);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The newest record comes first. 08:30:00Z shows unchanged because the default zone is
        // UTC, with the weekday between date and time.
        assertEquals("Alarm: User 2 disarmed! | Model K5(ACCF23000005)\nTime 2026-12-16 Wed 08:30:00", row(list, 0));
        assertEquals("Alarm: Door sensor NO.1 opened! | Model WM522(ACCF23000522)\nTime 2026-12-15 Tue 21:05:10", row(list, 1));

        // Position 1 is the second record; its dialog joins the alarm, model and time lines with
        // newlines.
        list.performItemClick(null, 1, 1);
        AlertDialog detail = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Alarm: Door sensor NO.1 opened!\nModel WM522(ACCF23000522)\nTime 2026-12-15 Tue 21:05:10",
                ((TextView) detail.findViewById(android.R.id.message)).getText().toString());

        main.findViewById(R.id.rb_devices).performClick();
        // Pausing the second fragment the manager holds, the messages one, stores the newest
        // record's time. 2026-12-16T08:30:00Z is 20803 days plus 8.5 hours after the epoch, which
        // is 1797409800000 ms.
        main.getSupportFragmentManager().getFragments().get(1).onPause();
        assertEquals(1797409800000L, app.getSharedPreferences("smarthome", 0).getLong("lastAlarmTime", 0));

        // A new alarm reaches the cloud; choosing the tab again shows it without a pull.
        JSONArray old = served.getJSONObject("messages").getJSONArray("u-demo");
        // The new record is placed in front of the old ones, as the server lists newest first.
        JSONArray newer = new JSONArray().put(new JSONObject().put("content", "{\"content\":\"Alarm: User 3 armed!\\nModel K5(ACCF23000005)\"}")
                .put("created_at", "2026-12-16T09:00:00Z"));
        for (int i = 0; i < old.length(); i++) {
            newer.put(old.get(i));
        }
        served.getJSONObject("messages").put("u-demo", newer);
        messages(main);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Alarm: User 3 armed! | Model K5(ACCF23000005)\nTime 2026-12-16 Wed 09:00:00", row(list, 0));
    }

    /**
     * Appends a record dated 2026-12-14, older than both served ones, so it is listed after them
     * in the order added.
     */
    private void serve(String text) throws Exception {
        served.getJSONObject("messages").getJSONArray("u-demo").put(new JSONObject()
                .put("content", new JSONObject().put("content", text).toString()).put("created_at", "2026-12-14T10:00:00Z"));
    }

    @Test
    public void storedNamesReplaceTheNumbersInAlarmTextsAndOddRecordsAreLeftOut() throws Exception {
        // Each name is keyed by a prefix, the device id and the number that appears in the alarm
        // text.
        app.getSharedPreferences("smarthome", 0).edit().putString("k5User_ACCF23000005_2", "Mum")
                .putString("wm522Door_ACCF23000522_1", "Back door").putString("zone_ACCF23000010_1", "Hall")
                .putString("sensor1_ACCF23000010_2", "Window").commit();
        // Five records are served but only four rows are expected: "Low battery" has no model line
        // and is left out.
        serve("Low battery");
        serve("Alarm: Zone 1 Sensor 2 triggered!\nModel W10(ACCF23000010)");
        serve("Alarm: Door Sensor NO.1 opened!\nModel WM522(ACCF23000522)");
        ListView list = messages(logIn());
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertTrue(row(list, 0).startsWith("Alarm: Mum disarmed! |"));
        assertTrue(row(list, 1).startsWith("Alarm: Back door opened! |"));
        // The zone and its sensor are named by separate keys, so "Zone 1 Sensor 2" becomes "Hall
        // Window".
        assertTrue(row(list, 2).startsWith("Alarm: Hall Window triggered! |"));
        // The door name applies to "Door Sensor" with a capital S as well as to "Door sensor".
        assertTrue(row(list, 3).startsWith("Alarm: Back door opened! |"));
    }

    @Test
    public void timesFollowTheZonesDaylightSavingOfTheirDate() throws Exception {
        // In December Berlin is on standard time, one hour ahead of UTC, so 08:30:00Z shows as
        // 09:30:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        ListView list = messages(logIn());
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(row(list, 0).endsWith("Time 2026-12-16 Wed 09:30:00"));
    }

    @Test
    public void aFailedOrSilentServerShowsLoadFail() throws Exception {
        MainActivity main = logIn();
        ListView list = messages(main);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // With the server stopped, the pull's request fails and the toast appears.
        server.stop();
        pull(main.findViewById(R.id.refresh_view));
        waitFor(() -> "Loading failed".equals(toast()));

        // The socket is bound but never accepts, so the connection gets no reply. Only the
        // request's own time limit, within 10 seconds here, ends the load.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("smarthome.server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort());
            MainActivity again = logIn();
            messages(again);
            idleFor(10000);
            assertEquals("Loading failed", toast());
            again.finish();
        }
    }

    @Test
    public void leavingTheScreenCancelsItsRequests() throws Exception {
        // The silent server keeps the load in flight, so its request is still current when the
        // fragment is removed.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("smarthome.server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort());
            MainActivity main = logIn();
            messages(main);
            // The app's Volley queue and its set of current requests are private, so reflection
            // reads them to reach the one pending request.
            Field queueField = MyApplication.class.getDeclaredField("requestQueue");
            queueField.setAccessible(true);
            Object queue = queueField.get(MyApplication.instance);
            Field current = queue.getClass().getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Request<?> request = (Request<?>) ((Set<?>) current.get(queue)).iterator().next();
            assertEquals("AlarmLogActivity", request.getTag());
            // Removing the messages fragment at once must mark that request cancelled.
            main.getSupportFragmentManager().beginTransaction()
                    .remove(main.getSupportFragmentManager().getFragments().get(1)).commitNow();
            assertTrue(request.isCanceled());
        }
    }
}
