/*
 * Drives the login screen under Robolectric and checks what each input leads to. A good login
 * saves the account and opens the main screen. Bad input, a missing network or a silent SDK each
 * raise their own toast. The tests also cover the password eye toggle, the links to other screens,
 * closing on back, and QQ sign-in. Each test builds its screen with loginScreen, clicks views, and
 * runs queued work where replies are asynchronous. It then reads the latest toast, the next
 * started activity and the stored account.
 */
package com.selbenix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.baidu.android.pushservice.PushManager;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.selbenix.AppTestCase;
import com.selbenix.activity.MainActivity;
import com.selbenix.smarthome.R;
import com.tencent.tauth.IUiListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class LoginTest extends AppTestCase {

    @Test
    public void logsInSavesTheAccountAndOpensTheMainScreen() {
        // Clearing the recorded push keys first makes the later count of one come from this login
        // alone.
        PushManager.startedKeys.clear();
        LoginActivity login = loginScreen("demo", "demo1234");
        login.findViewById(R.id.btnLogin).performClick();
        // The login reply arrives through queued work, so the toast and the started activity are
        // only visible after idling.
        idle();
        assertEquals("Login succeeded", toast());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("demo", store().getUserName());
        assertEquals("u-demo", store().getUid());
        // The saved token must map back to the same uid in the SDK, so the stored token is one
        // issued for this account, not an empty or stale value.
        assertEquals("u-demo", GizWifiSDK.sharedInstance().uidForToken(store().getToken()));
        assertEquals(1, PushManager.startedKeys.size());

        // A second, fresh login screen shows the user name prefilled from the account saved above.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("demo", ((EditText) again.findViewById(R.id.etName)).getText().toString());
    }

    @Test
    public void refusesWrongOrMissingInputAndReportsNoNetworkAndTimeout() {
        loginScreen("demo", "wrong").findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals("Wrong user name or password(1)", toast());

        loginScreen("", "demo1234").findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals("Please enter the user name", toast());
        loginScreen("demo", "").findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals("Please enter the password", toast());
        // None of the three refused attempts may start another screen.
        assertNull(nextStarted());

        LoginActivity noReply = loginScreen("demo", "demo1234");
        noReply.findViewById(R.id.btnLogin).performClick();
        // Detaching the SDK listener right after the click means no login reply is delivered, so
        // only the 15-second wait ends the attempt, leaving the stored token empty.
        GizWifiSDK.sharedInstance().setListener(null);
        idleFor(15000);
        assertEquals("Login timed out", toast());
        assertEquals("", store().getToken());

        // With no active network the refusal is shown straight from the click, without idling.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        loginScreen("demo", "demo1234").findViewById(R.id.btnLogin).performClick();
        assertEquals("Network not connected", toast());
    }

    @Test
    public void eyeBoxShowsAndHidesThePassword() {
        LoginActivity login = loginScreen("demo", "secret");
        EditText password = login.findViewById(R.id.etPsw);
        // Each click flips the password field, first from masked to plain text and then back to
        // masked.
        login.findViewById(R.id.cb_eye).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.cb_eye).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void linksOpenRegisterForgotPasswordAndSmsLogin() {
        // Empty fields are enough here, since these links do not depend on the input.
        LoginActivity login = loginScreen("", "");
        login.findViewById(R.id.btnRegister).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
        login = loginScreen("", "");
        login.findViewById(R.id.tvForgot).performClick();
        assertEquals(ForgetPswActivity.class.getName(), nextStarted().getComponent().getClassName());
        login.findViewById(R.id.btnSms).performClick();
        assertEquals(com.selbenix.moudle.g18.kr8218.LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void backClosesTheAppsScreens() {
        // Another of the app's screens is opened first so that back on the login screen can be
        // shown to finish it too.
        RegisterActivity other = start(RegisterActivity.class, new android.content.Intent(app, RegisterActivity.class));
        LoginActivity login = loginScreen("", "");
        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void qqSignInReportsNoClientThenLogsInWithACompletedReply() throws Exception {
        LoginActivity login = loginScreen("", "");
        // Without a QQ client the button starts nothing and signs nobody in.
        login.findViewById(R.id.btn_qq_login).performClick();
        idle();
        assertNull(nextStarted());
        assertEquals("", store().getUid());

        // The reply handler is a private field, read by reflection so that a completed QQ reply
        // can be fed in directly.
        Field listener = LoginActivity.class.getDeclaredField("qqListener");
        listener.setAccessible(true);
        ((IUiListener) listener.get(login)).onComplete(new JSONObject()
                .put("access_token", "qq-token").put("expires_in", "7776000").put("openid", "qq-open"));
        idle();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(store().getUid().isEmpty());
        assertEquals("qq-open", app.getSharedPreferences("smarthome", 0).getString("qqOpenId", ""));
        long expires = app.getSharedPreferences("smarthome", 0).getLong("qqExpiresTime", 0);
        // expires_in is in seconds: 7776000 s is 90 days, so the saved expiry must lie more than
        // 88 days ahead. A value kept in seconds, or not added to the current time, fails this
        // bound.
        assertTrue(expires > System.currentTimeMillis() + 88L * 24 * 3600 * 1000);
    }
}
