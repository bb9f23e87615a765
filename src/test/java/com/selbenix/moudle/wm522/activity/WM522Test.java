/*
 * Exercises the WM522 control screen and its mute schedule against the device did-wm522, whose
 * data points the local set and point helpers seed and read. Tests click views and call idle where
 * the device's posted reply has to reach the screen. Then they assert the points written, the
 * views shown or the screen started next. Intents carry the device by did only, so an extra read
 * back compares equal to device("did-wm522").
 */
package com.selbenix.moudle.wm522.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.selbenix.AppTestCase;
import com.selbenix.smarthome.R;

import org.junit.Test;


public class WM522Test extends AppTestCase {

    /**
     * Opens the control screen with the device passed under the GizWifiDevice extra.
     */
    private MainControlActivity_wm522 control() {
        return open(MainControlActivity_wm522.class, "GizWifiDevice", "did-wm522");
    }


    /**
     * Reads and writes below all go to this one did, so every test in the class works on one
     * device.
     */
    private static Object point(String key) {
        return point("did-wm522", key);
    }

    private static void set(String key, Object value) {
        set("did-wm522", key, value);
    }

    /**
     * Returns the drawable resource an ImageView was inflated from, which tells the checked arm or
     * disarm image from the plain one.
     */
    private static int image(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void controlScreenShowsTheDevicesState() {
        set("MusicIdx", 0);
        MainControlActivity_wm522 screen = control();
        assertEquals("WM522", text(screen, R.id.tv_remark));
        // MusicIdx 0 is shown as track 32, while index 4 below shows as Music 4, so the display
        // maps 0 to the last of 32 tracks.
        assertEquals("Music 32", text(screen, R.id.tv_music));
        assertEquals(3, ((ImageView) screen.findViewById(R.id.iv_wifi)).getDrawable().getLevel());
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar_musicVolume)).getProgress());
        assertTrue(((CheckBox) screen.findViewById(R.id.iv_mute)).isChecked());
        assertEquals(R.drawable.m522_arm_checked, image(screen, R.id.iv_arm));
        assertEquals(R.drawable.m522_disarm, image(screen, R.id.iv_disarm));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_sensor).getVisibility());

        set("Door1Attr", new byte[]{0});
        set("MusicIdx", 4);
        // The screen is opened again so it reads the changed points; with Door1Attr's one byte at
        // zero the sensor row is hidden.
        screen = control();
        assertEquals("Music 4", text(screen, R.id.tv_music));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_sensor).getVisibility());
    }

    @Test
    public void controlsWriteTheDeviceWithinTheirLimits() {
        MainControlActivity_wm522 screen = control();
        // Disarm writes Status true and arm writes false, and the disarm image switches to its
        // checked drawable.
        screen.findViewById(R.id.iv_disarm).performClick();
        idle();
        assertEquals(true, point("Status"));
        assertEquals(R.drawable.m522_disarm_checked, image(screen, R.id.iv_disarm));
        screen.findViewById(R.id.iv_arm).performClick();
        idle();
        assertEquals(false, point("Status"));

        screen.findViewById(R.id.ib_up).performClick();
        screen.findViewById(R.id.ib_up).performClick();
        idle();
        // Each press is its own write; after two presses the device holds 3.
        assertEquals(3, point("Volume"));
        set("Volume", 4);
        idle();
        // With Volume at 4 a further press gives the maximum toast instead of a write, so 4 is the
        // top of the range.
        screen.findViewById(R.id.ib_up).performClick();
        assertEquals("The volume is already at maximum", toast());
        screen.findViewById(R.id.iv_mute).performClick();
        idle();
        // Mute writes Volume 0, and down from 0 gives the minimum toast instead of a write.
        assertEquals(0, point("Volume"));
        screen.findViewById(R.id.ib_down).performClick();
        assertEquals("The volume is already at minimum", toast());

        set("MusicIdx", 0);
        idle();
        // Tracks wrap: left from index 0 writes 31, and right from 31 writes 0 again.
        screen.findViewById(R.id.ib_left).performClick();
        idle();
        assertEquals(31, point("MusicIdx"));
        screen.findViewById(R.id.ib_right).performClick();
        idle();
        assertEquals(0, point("MusicIdx"));
        // The music row opens a chooser; picking 5 writes MusicIdx 5 and updates the label without
        // reopening the screen.
        screen.findViewById(R.id.rl_music).performClick();
        choose(5);
        assertEquals(5, point("MusicIdx"));
        assertEquals("Music 5", text(screen, R.id.tv_music));
        screen.findViewById(R.id.iv_mode).performClick();
        assertEquals(true, point("Play"));
    }

    @Test
    public void anUnknownDevicePasswordIsAskedForAndStored() {
        set("Password", new byte[]{0x56, 0x78});
        // The seeded Password bytes 0x56 0x78 read as the text 5678; entering it in the prompt
        // stores it for the did.
        control();
        answer("5678");
        assertEquals("5678", store().getDevicePassword("did-wm522"));
    }

    @Test
    public void rowsOpenTheirScreensAndSettingsLeadToTheMuteSchedule() {
        MainControlActivity_wm522 screen = control();
        screen.findViewById(R.id.ll_bell).performClick();
        // Each row starts its screen, and nextStarted takes the started intents in order.
        assertEquals(DoorBellActivity.class.getName(), nextStarted().getComponent().getClassName());
        screen.findViewById(R.id.ll_sensor).performClick();
        assertEquals(SensorActivity.class.getName(), nextStarted().getComponent().getClassName());
        screen.findViewById(R.id.iv_settings).performClick();
        // The settings intent is run as a real activity so its first content view can be clicked
        // to open the mute schedule.
        SettingsActivity settings = start(SettingsActivity.class, nextStarted());
        ((android.view.ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Intent mute = nextStarted();
        assertEquals(MuteActivity.class.getName(), mute.getComponent().getClassName());
        // The device goes by parcel under GizWifiDevice, and reading it back yields the same
        // device object.
        assertEquals(device("did-wm522"), mute.getParcelableExtra("GizWifiDevice"));
    }

    @Test
    public void muteScheduleShowsAndSwitchesOnlyTheFirstBit() {
        MuteActivity mute = open(MuteActivity.class, "GizWifiDevice", "did-wm522");
        // Times come from the hex digits of Mutetime's bytes: 0x22 0x00 shows 22:00 and 0x07 0x00
        // shows 07:00, while a last byte of 0xFF shows Every day.
        assertEquals("22:00", text(mute, R.id.tv_startTime));
        assertEquals("07:00", text(mute, R.id.tv_endTime));
        assertEquals("Every day", text(mute, R.id.tv_week));
        ToggleButton onOff = mute.findViewById(R.id.tb_timing_switch);
        assertFalse(onOff.isChecked());
        onOff.setPressed(true);
        onOff.performClick();
        idle();
        // Switching on writes the whole five-byte schedule with both times unchanged.
        assertArrayEquals(new byte[]{0x22, 0x00, 0x07, 0x00, (byte) 0xFF}, (byte[]) point("Mutetime"));

        set("Mutetime", new byte[]{0x08, 0x30, 0x12, 0x00, 0x03});
        mute = open(MuteActivity.class, "GizWifiDevice", "did-wm522");
        // A day byte of 0x03 sets its two lowest bits, which show as Monday and Tuesday.
        assertEquals("Monday Tuesday ", text(mute, R.id.tv_week));
        mute.findViewById(R.id.ll_disturb).performClick();
        Intent set = nextStarted();
        assertEquals(SetMuteActivity.class.getName(), set.getComponent().getClassName());
        // The schedule screen gets the five bytes as ten hex digits, 08 30 12 00 03, and the
        // device under currentDevice.
        assertEquals("0830120003", set.getStringExtra("muteTime"));
        assertEquals(device("did-wm522"), set.getParcelableExtra("currentDevice"));
    }
}
