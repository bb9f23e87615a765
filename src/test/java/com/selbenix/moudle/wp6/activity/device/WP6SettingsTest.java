/*
 * Tests the WP6 settings screen for device did-wp6, reached from the control screen as the app
 * reaches it. It checks how each point is shown and that each control writes only its own point or
 * bits. It also checks that an off-line device leads to a time-out toast and a reverted toggle,
 * and how the host time zone is written. Tests that change the default zone rely on restoreZone to
 * put it back.
 */
package com.selbenix.moudle.wp6.activity.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.selbenix.AppTestCase;
import com.selbenix.smarthome.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class WP6SettingsTest extends AppTestCase {

    /**
     * The default zone at construction, kept so a test's zone change is undone afterwards.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Opens the settings the way the app does, from the WP6 control screen. */
    private DeviceInfoActivity settings() {
        // Clicking the control screen's root content view starts the settings; that intent is then
        // run as a real activity and idled so the first status reply is shown.
        DeviceControlActivity_WP6 control = open(DeviceControlActivity_WP6.class, "GizWifiDevice", "did-wp6");
        ((ViewGroup) control.findViewById(android.R.id.content)).getChildAt(0).performClick();
        DeviceInfoActivity settings = start(DeviceInfoActivity.class, nextStarted());
        idle();
        return settings;
    }


    private static boolean on(Activity screen, int id) {
        return ((ToggleButton) screen.findViewById(id)).isChecked();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static Object point(String key) {
        return point("did-wp6", key);
    }

    @Test
    public void showsTheDevicesSettingsOrTimesOut() {
        DeviceInfoActivity screen = settings();
        assertEquals("WP6", text(screen, R.id.tv_deviceName));
        assertEquals("1234", text(screen, R.id.tv_password));
        assertEquals("Chinese", text(screen, R.id.tv_language));
        assertEquals("5", text(screen, R.id.tv_volume));
        assertEquals("Alarm tone 2", text(screen, R.id.tv_alarmTone));
        assertEquals("180", text(screen, R.id.tv_alarmTime));
        assertTrue(on(screen, R.id.tb_led_switch));
        // Expected states of the push toggles, paired by index with the pushes array below.
        boolean[] expected = {true, false, true, false, true, true, false, false};
        int[] pushes = {R.id.tb_app_push, R.id.tb_low_battery, R.id.tb_remote, R.id.tb_disarm, R.id.tb_arm,
                R.id.tb_ac_off, R.id.tb_ac_on, R.id.tb_infrared_push};
        for (int i = 0; i < pushes.length; i++) {
            assertEquals("push toggle " + i, expected[i], on(screen, pushes[i]));
        }
        assertTrue(on(screen, R.id.tb_infrared_switch));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_infrared).getVisibility());
        assertEquals("USB charging", text(screen, R.id.tv_power));
        assertEquals("2024/12/16 08:30:00", text(screen, R.id.tv_hostTime));
        assertEquals("V1.2", text(screen, R.id.tv_version));

        // Off line, the device answers neither status requests nor writes, though it still keeps
        // the points written to it.
        device("did-wp6").netStatus = GizWifiDeviceNetStatus.GizDeviceOffline;
        DeviceInfoActivity silent = start(DeviceInfoActivity.class,
                new Intent(app, DeviceInfoActivity.class).putExtra("currentDevice", device("did-wp6")));
        // Seven seconds let the screen give up on the missing reply and show the time-out toast.
        idleFor(7000);
        assertEquals("The device did not respond", toast());
        // Clearing the toasts makes the next check see only the toast raised by the click.
        ShadowToast.reset();
        click(silent, R.id.tb_infrared_push);
        assertEquals("The device did not respond", toast());
        // With no reply the toggle falls back to off, yet the write reached the device, so
        // PushSwitch holds the bytes sent.
        assertFalse(on(silent, R.id.tb_infrared_push));
        assertArrayEquals(new byte[]{0x15, (byte) 0xA0, 0x00}, (byte[]) point("PushSwitch"));
    }

    @Test
    public void renamesAndChangesThePasswordOnlyWithValidInput() {
        DeviceInfoActivity screen = settings();
        click(screen, R.id.rl_deviceName);
        answer("Hall-1");
        assertEquals("The device name contains invalid characters", toast());
        click(screen, R.id.rl_deviceName);
        answer("Hall");
        assertEquals("Hall", device("did-wp6").getRemark());
        assertEquals("Hall", text(screen, R.id.tv_deviceName));

        click(screen, R.id.rl_pwd);
        answer("12");
        assertEquals("The password must be 4 characters", toast());
        click(screen, R.id.rl_pwd);
        answer("4321");
        // The password text is written as two bytes whose hex digits spell it, 4321 as 0x43 0x21,
        // and is also stored for the did.
        assertArrayEquals(new byte[]{0x43, 0x21}, (byte[]) point("Password"));
        assertEquals("4321", store().getDevicePassword("did-wp6"));
    }

    @Test
    public void writesEachSettingLeavingTheOtherBitsAlone() {
        // A fixed zone makes the zone value written by the refresh below predictable.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        DeviceInfoActivity screen = settings();
        SeekBar volume = screen.findViewById(R.id.seekBar);
        volume.setProgress(7);
        // setProgress is not a finished drag, so the seek bar's listener is told of one; Volume
        // and AlarmTone go out as text.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals("7", point("Volume"));
        click(screen, R.id.rl_alarmTone);
        choose(3);
        assertEquals("3", point("AlarmTone"));
        click(screen, R.id.rl_alarmTime);
        choose(300);
        // AlarmTimer is two big-endian bytes: 300 is 0x012C, so 0x01 then 0x2C.
        assertArrayEquals(new byte[]{0x01, 0x2C}, (byte[]) point("AlarmTimer"));
        click(screen, R.id.rl_language);
        // The language choice is a popup window; tapping its English entry writes Language 1.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_english).performClick();
        assertEquals(1, point("Language"));
        click(screen, R.id.tb_led_switch);
        assertEquals(false, point("LEDSwitch"));

        // Disarm changes PushSwitch's first byte to 0x17; the other two bytes are the 0xA0 and
        // 0x00 the off-line test also reads.
        click(screen, R.id.tb_disarm);
        assertArrayEquals(new byte[]{0x17, (byte) 0xA0, 0x00}, (byte[]) point("PushSwitch"));
        // Turning the infrared switch off writes both SensorSwitch bytes as zero and hides the
        // infrared row.
        click(screen, R.id.tb_infrared_switch);
        assertArrayEquals(new byte[]{0x00, 0x00}, (byte[]) point("SensorSwitch"));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_infrared).getVisibility());

        click(screen, R.id.iv_refreshTime);
        // The refresh asks for confirmation, and only the positive button sends the zone, here 80
        // for GMT+08:00.
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(80L, point("TimeZone"));
        // The reply to the time write leaves the LED toggle as it was set.
        assertFalse(on(screen, R.id.tb_led_switch));

        // A zone of +1h whose daylight time is not in effect now.
        int month = (Calendar.getInstance().get(Calendar.MONTH) + 6) % 12;
        // The daylight rule starts and ends within one month half a year from now, so a test run
        // in March uses September.
        TimeZone.setDefault(new SimpleTimeZone(3600000, "DST later", month, 1, 0, 0, month, 2, 0, 0, 3600000));
        // A fresh settings screen is opened so it reads the new default zone.
        click(settings(), R.id.iv_refreshTime);
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With that zone the same refresh writes 52.
        assertEquals(52L, point("TimeZone"));
    }
}
