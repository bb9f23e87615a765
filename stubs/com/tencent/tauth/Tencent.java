// Stand-in for QQ's sign-in SDK, which no registry serves. There is no QQ client here, so a
// sign-in reports an error; a session set from a completed answer is kept until it expires.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Tencent {

    public static final int ERROR_NO_CLIENT = -1;

    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(ERROR_NO_CLIENT, "QQ is not installed"));
    }

    /** With no QQ client no result ever comes back to hand on. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void setAccessToken(String accessToken, String expiresInSeconds) {
        token.accessToken = accessToken;
        token.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000;
    }

    public void setOpenId(String openId) {
        token.openId = openId;
    }

    public boolean isSessionValid() {
        return token.accessToken != null && token.openId != null && System.currentTimeMillis() < token.expiresAt;
    }

    public QQToken getQQToken() {
        return token;
    }
}
