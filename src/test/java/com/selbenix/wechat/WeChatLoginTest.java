/*
 * Tests WeChat login end to end against a local StubServer whose JSON maps one code to one openid,
 * and that openid to a nickname and avatar. The app reaches the server through the
 * smarthome.server property. The login manager's singleton is cleared before each test so none
 * inherits another's state. Tests seed or inspect the smarthome preferences, drive the login
 * screen and WeChat's answer screen, and wait for the background calls to land in the store.
 */
package com.selbenix.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.selbenix.AppTestCase;
import com.selbenix.account.LoginActivity;
import com.selbenix.activity.MainActivity;
import com.selbenix.smarthome.R;
import com.selbenix.smarthome.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.StubServer;

public class WeChatLoginTest extends AppTestCase {

    private StubServer server;

    @Before
    public void serveWeChat() throws Exception {
        // Clearing the private static instance field by reflection makes the next getInstance
        // build a new manager.
        Field instance = WeChatLoginManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new StubServer(new JSONObject("{\"messages\":{},\"wechat\":{\"codes\":{\"code-demo\":\"openid-demo\"},"
                + "\"users\":{\"openid-demo\":{\"nickname\":\"微信用户\",\"headimgurl\":\"https://example.invalid/a.png\"}}}}"));
        System.setProperty("smarthome.server", server.url());
    }

    @After
    public void stopServer() {
        // The property is cleared so no later test reaches a stopped server.
        server.stop();
        System.clearProperty("smarthome.server");
    }

    private SharedPreferences saved() {
        return app.getSharedPreferences("smarthome", 0);
    }

    /**
     * Stores a token set whose refresh token the server does not know; the refresh expiry is one
     * day ahead (86,400,000 ms) and the access expiry is the caller's.
     */
    private void storeTokens(long accessExpires) {
        saved().edit().putString("weChatToken", "wx-token").putString("weChatOpenId", "openid-demo")
                .putString("weChatRefreshToken", "unknown-refresh")
                .putLong("weChatAccessExpires", accessExpires)
                .putLong("weChatRefreshExpires", System.currentTimeMillis() + 86400000L).commit();
    }

    @Test
    public void withNoTokensTheWeChatAppIsAskedForAndIsNotInstalled() {
        loginScreen("", "").findViewById(R.id.btn_wx_login).performClick();
        // With no stored tokens the button asks for the WeChat client, which is absent, so the
        // not-installed toast appears.
        assertEquals("您还未安装微信客户端！", toast());
    }

    @Test
    public void aValidStoredTokenLogsInWithWeChat() {
        // An access expiry two hours ahead (7,200,000 ms) lets the stored token be used without a
        // refresh; loginType 2 marks a WeChat login.
        storeTokens(System.currentTimeMillis() + 7200000L);
        loginScreen("", "").findViewById(R.id.btn_wx_login).performClick();
        idle();
        idle();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(2, saved().getInt("loginType", -1));
    }

    /** WeChat's answer reaches the app's answer screen; with no WeChat client here the SDK refuses the intent, so the test hands the answer on. */
    private static void answer(int errCode, String code) {
        // The response is packed into the intent's bundle so the entry screen starts as WeChat
        // would start it, and onResp is then called by hand.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        WXEntryActivity entry = start(WXEntryActivity.class, new Intent().putExtras(bundle));
        entry.onResp(resp);
        idle();
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatsAnswerCarriesTheCodeToLoginWhichExchangesItAndLogsIn() throws Exception {
        LoginActivity login = loginScreen("", "");
        login.findViewById(R.id.btn_wx_login).performClick();
        long before = System.currentTimeMillis();
        // A cancel comes first and must raise no error toast; only the later success with
        // code-demo leads to the exchange.
        answer(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        answer(BaseResp.ErrCode.ERR_OK, "code-demo");
        waitFor(() -> "微信用户".equals(saved().getString("weChatNickname", "")));
        assertEquals("openid-demo", store().getWeChatOpenId());
        // The access expiry must lie at least 6,900,000 ms after the click, and the refresh expiry
        // at least 2,505,600,000 ms, which is 29 days of 86,400,000 ms.
        assertTrue(store().getAccessExpiresTime() >= before + 6900000L);
        assertTrue(store().getRefreshExpiresTime() >= before + 2505600000L);
        assertEquals("https://example.invalid/a.png", saved().getString("weChatAvatar", ""));
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(2, saved().getInt("loginType", -1));
        assertFalse(ShadowToast.showedToast("授权失败！"));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshed() throws Exception {
        loginScreen("", "");
        // The login screen also takes a code from this broadcast, with no entry screen involved.
        app.sendBroadcast(new Intent("com.annke.annke_alarm.ACTION_GET_CODE_OK").putExtra("code", "code-demo"));
        waitFor(() -> !store().getRefreshToken().isEmpty());
        String first = store().getWeChatToken();
        // Setting the access expiry to now forces the next login to refresh, so the test waits for
        // a token unlike the first.
        saved().edit().putLong("weChatAccessExpires", System.currentTimeMillis()).commit();
        WeChatLoginManager.getInstance(app).login();
        waitFor(() -> !first.equals(store().getWeChatToken()));
        assertTrue(store().getAccessExpiresTime() > System.currentTimeMillis() + 6800000L);
    }

    @Test
    public void refusedOrUnansweredCallsShowTheErrorToasts() throws Exception {
        WeChatLoginManager manager = WeChatLoginManager.getInstance(app);
        // The server knows no such code, so the token request fails with its error toast.
        manager.requestToken("no-such-code");
        waitFor(() -> "授权失败！".equals(toast()));
        manager.loadUserInfo("wx-token", "openid-demo");
        waitFor(() -> "用户信息获取失败！".equals(toast()));
        // With tokens expired and the server stopped the refresh gets no answer; it shows its
        // toast but leaves the refresh expiry in the future.
        storeTokens(0);
        server.stop();
        manager.refreshToken();
        waitFor(() -> "超过30天，refresh_token失效，请重新授权！".equals(toast()));
        assertTrue(store().getRefreshExpiresTime() > System.currentTimeMillis());
    }

    @Test
    public void aRefusedRefreshTokenIsDroppedForANewAuthorization() throws Exception {
        // Here the server answers and refuses unknown-refresh, so the refresh expiry is cleared to
        // 0 and login falls back to asking for the absent WeChat client.
        storeTokens(0);
        loginScreen("", "").findViewById(R.id.btn_wx_login).performClick();
        waitFor(() -> "您还未安装微信客户端！".equals(toast()));
        assertTrue(ShadowToast.showedToast("超过30天，refresh_token失效，请重新授权！"));
        assertEquals(0, store().getRefreshExpiresTime());
    }
}
