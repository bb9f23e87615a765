/*
 * Tests the K5 alarm panel's control and settings screens for device did-k5. Screens are opened
 * with the device id as an extra, and the device's data points are preset and read through
 * helpers. Each test clicks rows or answers dialogs. It then checks the points written to the
 * device, the stored device password, the texts shown and the screens started.
 */
package com.selbenix.moudle.k5.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.selbenix.AppTestCase;
import com.selbenix.smarthome.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class K5Test extends AppTestCase {

    /**
     * The control screen takes the device under the extra "GizWifiDevice"; the settings screen
     * takes it under "currentDevice".
     */
    private MainControlActivity_K5 control() {
        return open(MainControlActivity_K5.class, "GizWifiDevice", "did-k5");
    }

    private DeviceInfoActivity info() {
        return open(DeviceInfoActivity.class, "currentDevice", "did-k5");
    }


    private static Object point(String key) {
        return point("did-k5", key);
    }

    @Test
    public void controlScreenShowsTheDevicesStateOrTimesOut() {
        // Opening fills the title and each field from the device's current data points.
        MainControlActivity_K5 screen = control();
        assertEquals("Home", text(screen, R.id.tvTitle_name));
        assertTrue(((RadioButton) screen.findViewById(R.id.rb_disarm)).isChecked());
        assertEquals("30s", text(screen, R.id.tv_delay));
        assertEquals("10s", text(screen, R.id.tv_delayAlarm));
        assertEquals("5", text(screen, R.id.tv_ringTime));
        assertEquals("3M", text(screen, R.id.tv_alarmTime));

        // Restarted with the device offline, the screen gets no state, so after ten seconds it
        // reports no response.
        device("did-k5").netStatus = GizWifiDeviceNetStatus.GizDeviceOffline;
        start(MainControlActivity_K5.class, screen.getIntent());
        idleFor(10000);
        assertEquals("The device did not respond", toast());
    }

    @Test
    public void armDisarmStayAndPickersWriteTheDevice() {
        MainControlActivity_K5 screen = control();
        // Arming writes 0 to Status and stay writes 2. The arm button stays checked while a
        // progress dialog waits for the device.
        screen.findViewById(R.id.rb_arm).performClick();
        idle();
        assertEquals(0, point("Status"));
        assertTrue(((RadioButton) screen.findViewById(R.id.rb_arm)).isChecked());
        assertTrue(dialog() instanceof ProgressDialog);
        screen.findViewById(R.id.rb_stay).performClick();
        idle();
        assertEquals(2, point("Status"));

        screen.findViewById(R.id.ll_delay).performClick();
        // A chosen number is written as one byte of that value: 45 is 0x2D and 20 is 0x14.
        choose(45);
        assertArrayEquals(new byte[]{0x2D}, (byte[]) point("ArmDelay"));
        assertEquals("45s", text(screen, R.id.tv_delay));
        screen.findViewById(R.id.ll_alarmTime).performClick();
        choose(20);
        assertArrayEquals(new byte[]{0x14}, (byte[]) point("SirenTime"));
    }

    @Test
    public void armingWithAnOpenZoneWarnsFirst() {
        set("did-k5", "OpenZone", 3);
        MainControlActivity_K5 screen = control();
        screen.findViewById(R.id.rb_arm).performClick();
        idle();
        assertEquals("Zone 3 is open; arming anyway", shadowOf(dialog()).getMessage().toString());
        assertEquals(0, point("Status"));
    }

    @Test
    public void anUnknownDevicePasswordIsAskedForAndStored() {
        set("did-k5", "Password", new byte[]{0x65, 0x43, 0x21});
        control();
        answer("654321");
        assertEquals("654321", store().getDevicePassword("did-k5"));

        // After the reset, a second opening shows the progress dialog and no password prompt.
        ShadowAlertDialog.reset();
        control();
        assertTrue(dialog() instanceof ProgressDialog);
    }

    @Test
    public void rowsOpenTheirScreensWithTheDevice() {
        MainControlActivity_K5 screen = control();
        // Rows and screens are matched by index. Each started screen must receive the same device
        // under "currentDevice".
        int[] rows = {R.id.ll_status, R.id.ll_alarmNum, R.id.ll_outlet, R.id.ll_autoSwitch, R.id.ll_autoArm, R.id.tv_bianji};
        Class<?>[] screens = {ZoneStatusActivity.class, AlarmNumActivity.class, RelayActivity.class,
                TimingSwitchActivity.class, TimingBCFActivity.class, DeviceInfoActivity.class};
        for (int i = 0; i < rows.length; i++) {
            screen.findViewById(rows[i]).performClick();
            android.content.Intent opened = nextStarted();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(device("did-k5"), opened.getParcelableExtra("currentDevice"));
            // The two timing rows, at indexes 3 and 4, also pass timingType 0 and 1.
            if (i >= 3 && i <= 4) {
                assertEquals(i - 3, opened.getIntExtra("timingType", -1));
            }
        }
    }

    @Test
    public void settingsShowTheDevicesValues() {
        DeviceInfoActivity screen = info();
        assertEquals("Home", text(screen, R.id.tv_deviceName));
        assertEquals("1234", text(screen, R.id.tv_password));
        assertEquals("English", text(screen, R.id.tv_language));
        assertEquals("5", text(screen, R.id.tv_volume));
        assertEquals("3", text(screen, R.id.tv_volume_host));
        assertEquals("2", text(screen, R.id.tv_remoteNum));
        assertEquals("4", text(screen, R.id.tv_sensorNum));
        assertTrue(((ToggleButton) screen.findViewById(R.id.tb_siren_switch)).isChecked());
        assertFalse(((ToggleButton) screen.findViewById(R.id.tb_linkble_switch)).isChecked());
        assertEquals("80%", text(screen, R.id.tv_power));
        assertEquals("V1.2", text(screen, R.id.tv_version));
    }

    @Test
    public void settingsRenameAndChangePasswordOnlyWithValidInput() {
        DeviceInfoActivity screen = info();
        screen.findViewById(R.id.rl_deviceName).performClick();
        // "Hall (2)" is refused and the remark stays "Home"; "Hall" is then written, shown and
        // confirmed.
        answer("Hall (2)");
        assertEquals("The device name contains invalid characters", toast());
        assertEquals("Home", device("did-k5").getRemark());
        screen.findViewById(R.id.rl_deviceName).performClick();
        answer("Hall");
        assertEquals("Hall", device("did-k5").getRemark());
        assertEquals("Hall", text(screen, R.id.tv_deviceName));
        assertEquals("Device name changed", toast());

        screen.findViewById(R.id.rl_pwd).performClick();
        // A four-digit password is refused. Six digits are written two per byte, so 135790 becomes
        // 0x13, 0x57, 0x90, and the password is also stored and shown.
        answer("1234");
        assertEquals("The password must be 6 characters", toast());
        screen.findViewById(R.id.rl_pwd).performClick();
        answer("135790");
        assertArrayEquals(new byte[]{0x13, 0x57, (byte) 0x90}, (byte[]) point("Password"));
        assertEquals("135790", store().getDevicePassword("did-k5"));
        assertEquals("135790", text(screen, R.id.tv_password));
    }

    @Test
    public void settingsWriteVolumesSwitchesAndArmCodesAndOpenTheirScreens() {
        DeviceInfoActivity screen = info();
        SeekBar volume = screen.findViewById(R.id.seekBar);
        volume.setProgress(8);
        // The test calls the stop-tracking callback directly, the point at which the screen sends
        // the bar's value.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(8, point("AlarmVol"));
        screen.findViewById(R.id.tb_linkble_switch).performClick();
        assertEquals(true, point("Relay"));
        screen.findViewById(R.id.rl_sms_set).performClick();
        // The arm SMS code "11" is written the same two-digits-per-byte way, as 0x11.
        answer("11");
        assertArrayEquals(new byte[]{0x11}, (byte[]) point("ArmSMS"));

        // Each remaining settings row opens its own screen, matched by index.
        int[] rows = {R.id.rl_alarm_set, R.id.rl_push_set, R.id.rl_network_set, R.id.rl_user_set};
        Class<?>[] screens = {PowerAlarmActivity.class, PushSetActivity.class, NetSetActivity.class, UserCtrlActivity.class};
        for (int i = 0; i < rows.length; i++) {
            screen.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }
}
