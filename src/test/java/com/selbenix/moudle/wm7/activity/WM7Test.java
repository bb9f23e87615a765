/*
 * Checks the WM7 control screen for device did-wm7, whose mode decides the title, the row's label
 * and text, and which arrows are shown. Tests seed or read points through the local set and point
 * helpers. They click through a helper that runs idle after each click, so the device's reply
 * reaches the screen before any assertion.
 */
package com.selbenix.moudle.wm7.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.selbenix.AppTestCase;
import com.selbenix.smarthome.R;

import org.junit.Test;


public class WM7Test extends AppTestCase {

    private MainControlActivity_wm7 control() {
        return open(MainControlActivity_wm7.class, "GizWifiDevice", "did-wm7");
    }


    private static Object point(String key) {
        return point("did-wm7", key);
    }

    private static void set(String key, Object value) {
        set("did-wm7", key, value);
    }

    /**
     * Clicks then idles, so each assertion sees the screen after the device has answered.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    @Test
    public void controlScreenShowsEachModesLines() {
        MainControlActivity_wm7 screen = control();
        assertEquals("Front bell", text(screen, R.id.tv_remark));
        assertEquals(2, ((ImageView) screen.findViewById(R.id.iv_wifi)).getDrawable().getLevel());
        // The seeded mode is doorbell, so the title reads Doorbell and the row shows the music
        // track.
        assertEquals("Doorbell", text(screen, R.id.tvTitle_name));
        assertEquals("Music 6", text(screen, R.id.tv_music));
        assertTrue(((RadioButton) screen.findViewById(R.id.cb_doorbell)).isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ib_up).getVisibility());
        assertEquals(3, ((SeekBar) screen.findViewById(R.id.seekbar_musicVolume)).getProgress());
        assertTrue(((CheckBox) screen.findViewById(R.id.iv_mute)).isChecked());

        set("Mode", 3);
        // The screen is not reopened and follows the changed Mode on its own. In mode 3, light,
        // the row becomes a colour, its text is disabled and the mode image turns to the light
        // drawable.
        assertEquals("Light", text(screen, R.id.tvTitle_name));
        assertEquals("Current color", text(screen, R.id.tv_music_name));
        assertEquals("Yellow", text(screen, R.id.tv_music));
        assertFalse(screen.findViewById(R.id.tv_music).isEnabled());
        assertEquals(R.drawable.light_level, shadowOf(((ImageView) screen.findViewById(R.id.iv_mode)).getDrawable()).getCreatedFromResId());
        set("Mode", 0);
        assertEquals("Welcome", text(screen, R.id.tvTitle_name));
        assertEquals("Welcome music", text(screen, R.id.tv_music));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ib_down).getVisibility());
    }

    @Test
    public void controlsWriteModeMusicColourAndVolume() {
        MainControlActivity_wm7 screen = control();
        // A mode button writes Mode at once; alarm is 2.
        click(screen, R.id.cb_alarm);
        assertEquals(2, point("Mode"));
        assertEquals("Alarm", text(screen, R.id.tvTitle_name));
        click(screen, R.id.cb_welcome);
        // Side arrows step the mode and wrap over 0 to 3: left from welcome (0) writes 3, and
        // right from 3 writes 0.
        click(screen, R.id.ib_left);
        assertEquals(3, point("Mode"));
        click(screen, R.id.ib_right);
        assertEquals(0, point("Mode"));

        click(screen, R.id.cb_doorbell);
        set("MusicIdx", 0);
        // In doorbell mode the up arrow steps MusicIdx backwards and wraps, 0 to 31, and down
        // brings it back to 0.
        click(screen, R.id.ib_up);
        assertEquals(31, point("MusicIdx"));
        click(screen, R.id.ib_down);
        assertEquals(0, point("MusicIdx"));
        click(screen, R.id.rl_music);
        choose(9);
        assertEquals(9, point("MusicIdx"));

        click(screen, R.id.cb_light);
        set("ColorIdx", 6);
        // In light mode ColorIdx wraps over 0 to 6: down from 6 writes 0, and up from 0 writes 6.
        click(screen, R.id.ib_down);
        assertEquals(0, point("ColorIdx"));
        click(screen, R.id.ib_up);
        assertEquals(6, point("ColorIdx"));
        click(screen, R.id.rl_music);
        choose(1);
        assertEquals(1, point("ColorIdx"));

        // Mute writes Volume 0.
        click(screen, R.id.iv_mute);
        assertEquals(0, point("Volume"));
        SeekBar volume = screen.findViewById(R.id.seekbar_musicVolume);
        // setProgress alone is not a finished drag, so the screen's own stop-tracking callback is
        // called to send the new level.
        volume.setProgress(2);
        screen.onStopTrackingTouch(volume);
        assertEquals(2, point("Volume"));
    }

    @Test
    public void anUnknownDevicePasswordIsAskedForAndStored() {
        set("Password", new byte[]{0x24, 0x68});
        // The seeded Password bytes 0x24 0x68 read as the text 2468, which the prompt accepts and
        // stores for the did.
        control();
        answer("2468");
        assertEquals("2468", store().getDevicePassword("did-wm7"));
    }

    @Test
    public void rowsOpenTheirScreensWithTheDevice() {
        MainControlActivity_wm7 screen = control();
        // The two arrays pair by index: each row must start its own screen with the device under
        // GizWifiDevice.
        int[] rows = {R.id.iv_settings, R.id.ll_bell, R.id.ll_remote, R.id.ll_report};
        Class<?>[] screens = {SettingsActivity.class, DoorBellActivity.class, RemoteActivity.class, ReportActivity.class};
        for (int i = 0; i < rows.length; i++) {
            screen.findViewById(rows[i]).performClick();
            android.content.Intent opened = nextStarted();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(device("did-wm7"), opened.getParcelableExtra("GizWifiDevice"));
        }
    }
}
