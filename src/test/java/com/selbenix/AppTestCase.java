/*
 * Base for Robolectric tests that drive the app's screens the way a user would. Work posted to the
 * main looper runs only when a helper idles it, so most helpers finish by idling. The dialog,
 * toast and started-activity helpers read what Robolectric's shadows recorded, and the device
 * helpers find, read and write devices by did through the GizWifiSDK instance.
 */
package com.selbenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.selbenix.account.LoginActivity;
import com.selbenix.activity.MainActivity;
import com.selbenix.smarthome.R;
import com.selbenix.storage.TokenStore;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Runs the app in Robolectric on the stand-ins' data from stubs/data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected final Application app = RuntimeEnvironment.getApplication();

    protected static void idle() {
        // Runs every main-looper task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the main-looper clock forward and runs the tasks due within that time, such as
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main thread run until done holds, for answers coming from other threads. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives other threads up to ten seconds of real time; the sleep lets them progress between
        // idles.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // Fails the test when done is still false at the deadline.
        assertTrue(done.getAsBoolean());
    }

    /** A finger dragged down the whole view. */
    protected static void pull(View view) {
        long now = SystemClock.uptimeMillis();
        // Drags from y 5 to the height minus 5: a 1000-pixel view gets a 990-pixel drag, well past
        // the fifth of the height the pull widgets need.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_MOVE, 10, view.getHeight() - 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 10, view.getHeight() - 5, 0));
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types into the latest dialog's field and presses OK. */
    protected static void answer(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        // Pressing OK runs the dialog's listener, then idle lets any work it posted run.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks an item of the latest list dialog and presses OK. */
    protected static void choose(int item) {
        // Tapping the item sets the choice before OK, as a user must for a list opened with
        // nothing checked.
        shadowOf(dialog()).clickOnItem(item);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected TokenStore store() {
        // A fresh object each call that reads the same preferences file the app writes.
        return new TokenStore(app);
    }

    protected Intent nextStarted() {
        // Removes and returns the oldest started intent not yet taken, or null.
        return shadowOf(app).getNextStartedActivity();
    }

    protected static GizWifiDevice device(String did) {
        return GizWifiSDK.sharedInstance().findDevice(did);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A data point as the device in the stand-in holds it. */
    protected static Object point(String did, String key) {
        return device(did).getDataPoints().get(key);
    }

    /** Changes a data point on the device itself and lets its report arrive. */
    protected static void set(String did, String key, Object value) {
        // write takes a ConcurrentHashMap of point names to values.
        ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<>();
        data.put(key, value);
        device(did).write(data, 0);
        idle();
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup creates, starts and resumes the screen before returning it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected <T extends Activity> T open(Class<T> screen, String extra, String did) {
        // The device goes in as a Parcelable extra under the given key.
        T activity = start(screen, new Intent(app, screen).putExtra(extra, device(did)));
        idle();
        return activity;
    }

    protected static LoginActivity loginScreen(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etName)).setText(user);
        ((EditText) login.findViewById(R.id.etPsw)).setText(password);
        return login;
    }

    /** Logs in as the stand-in cloud's demo user and opens the screen that login opens. */
    protected MainActivity logIn() {
        loginScreen("demo", "demo1234").findViewById(R.id.btnLogin).performClick();
        idle();
        // MainActivity is built from whatever intent login started; the class given here decides
        // which screen runs.
        MainActivity main = start(MainActivity.class, nextStarted());
        idle();
        return main;
    }
}
