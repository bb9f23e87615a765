/*
 * Drives WeChat OAuth sign-in through Volley requests and keeps the results in a TokenStore.
 * login() uses the stored expiry times to choose between reusing the access token, refreshing it
 * through refreshToken(), or asking the WeChat app for a new authorization; requestToken() turns a
 * returned code into tokens. Both token paths save tokens and expiry times, broadcast the same
 * token-ready action, then call loadUserInfo() to store the nickname and avatar URL. All results
 * arrive asynchronously, and failures are reported with a toast.
 */
package com.selbenix.wechat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.util.LogUtil;
import com.selbenix.MyApplication;
import com.selbenix.storage.TokenStore;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatLoginManager {


    private final String logTag = "TAG_login";
    /**
     * Shared instance; the context passed on the first getInstance call is kept for every later
     * call, and later context arguments are ignored.
     */
    private static WeChatLoginManager instance;
    private TokenStore tokenStore;

    private Context context;

    private WeChatLoginManager(Context context) {
        this.context = context;
        tokenStore = new TokenStore(context);
    }

    public static WeChatLoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeChatLoginManager(context);
        }
        return instance;
    }

    /**
     * Exchanges an authorization code for tokens. If any expected field is missing, as in WeChat's
     * error answer, the authorization failed: nothing is saved, broadcast or fetched.
     */
    public void requestToken(String code) {
        String getTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=&secret=&code="
                + code + "&grant_type=authorization_code";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(getTokenUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String refresh_token = response.getString("refresh_token").trim();
                            String access_token = response.getString("access_token").trim();
                            String openid = response.getString("openid").trim();
                            int expires_in = response.getInt("expires_in");
                            // One timestamp serves both expiry times. Access expiry is stored 300
                            // seconds early: expires_in 7200 gives curTime + 6,900,000 ms. The
                            // refresh expiry is a fixed 2,505,600,000 ms after now.
                            long curTime = System.currentTimeMillis();

                            //access_token和openid更新保存
                            tokenStore.saveAccessToken(access_token, openid);
                            //refresh_token更新保存
                            tokenStore.saveRefreshToken(refresh_token);
                            //access_token 过期时间点更新保存
                            tokenStore.saveAccessExpiresTime(curTime + (expires_in - 300) * 1000L);
                            //refresh_token 过期时间点更新保存
                            tokenStore.saveRefreshExpiresTime(curTime + 2505600000L);

                            // Sent before the profile is fetched, so receivers learn the tokens
                            // are stored even if loadUserInfo later fails.
                            context.sendBroadcast(new Intent("com.annke.annke_alarm.ACTION_GET_TOKEN_OK"));
                            loadUserInfo(access_token, openid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "授权失败！", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.log(logTag, "获取Token失败: "+error);
                        Toast.makeText(context, "授权失败！", Toast.LENGTH_SHORT).show();
                    }
                });
        // Queued on the application-wide Volley queue; the listeners run later, after this method
        // has returned.
        MyApplication.instance.addToRequestQueue(jsonRequest);
    }

    /**
     * 用refresh_token刷新access_token，没有保存的refresh_token时不做任何操作
     */
    public void refreshToken() {
        String refresh_token = tokenStore.getRefreshToken();
        if (TextUtils.isEmpty(refresh_token)) {
            return;
        }
        String refreshTokenUrl = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=&grant_type=refresh_token&refresh_token="
                + refresh_token;
        JsonObjectRequest jsonRequest = new JsonObjectRequest(refreshTokenUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String refresh_token = response.getString("refresh_token").trim();
                            String access_token = response.getString("access_token").trim();
                            String openid = response.getString("openid").trim();
                            // The refresh expiry is not renewed here, so the time saved by
                            // requestToken still bounds how long login() keeps choosing to
                            // refresh.
                            int expires_in = response.getInt("expires_in");

                            //access_token和openid更新保存
                            tokenStore.saveAccessToken(access_token, openid);
                            //refresh_token更新保存
                            tokenStore.saveRefreshToken(refresh_token);
                            //access_token 过期时间点更新保存
                            tokenStore.saveAccessExpiresTime(System.currentTimeMillis() + (expires_in - 300) * 1000L);

                            context.sendBroadcast(new Intent("com.annke.annke_alarm.ACTION_GET_TOKEN_OK"));
                            loadUserInfo(access_token, openid);
                        } catch (JSONException e) {
                            // WeChat refused the refresh_token: it is dropped and a new
                            // authorization is asked for.
                            e.printStackTrace();
                            Toast.makeText(context, "超过30天，refresh_token失效，请重新授权！", Toast.LENGTH_SHORT).show();
                            // An expiry of 0 makes login's curTime < refresh_ExpiresTime test
                            // fail, so the call below goes straight to the WeChat authorization
                            // branch instead of refreshing again.
                            tokenStore.saveRefreshExpiresTime(0);
                            login();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures only log and toast; stored tokens and expiry
                        // times stay as they were, so the next login() will refresh again if the
                        // refresh expiry is still ahead and the access token is near expiry.
                        LogUtil.log(logTag, "refresh_token刷新失败: "+error);
                        Toast.makeText(context, "超过30天，refresh_token失效，请重新授权！", Toast.LENGTH_SHORT).show();
                    }
                });
        MyApplication.instance.addToRequestQueue(jsonRequest);
    }

    public void loadUserInfo(String access_Token, String openid) {
        String getUserInfoUrl = "https://api.weixin.qq.com/sns/userinfo?access_token="
                + access_Token + "&openid=" + openid;

        JsonObjectRequest jsonRequest = new JsonObjectRequest(getUserInfoUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String nickname = response.getString("nickname").trim();
                            // The characters are turned back into bytes one per char with
                            // ISO-8859-1 and decoded again as UTF-8. The catch of Exception also
                            // covers the UnsupportedEncodingException these calls declare.
                            nickname = new String(nickname.getBytes("ISO-8859-1"), "UTF-8");
                            String headimgurl = response.getString("headimgurl").trim();
                            // Reached only when both fields exist; on any failure nothing about
                            // the user is saved.
                            tokenStore.saveUserInfo(nickname, headimgurl);
                            LogUtil.log(logTag,"nickname = "+ nickname);
                            LogUtil.log(logTag,"headimgurl = "+ headimgurl);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "用户信息获取失败！", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.log(logTag, "用户信息获取失败: "+error);
                        Toast.makeText(context, "用户信息获取失败！", Toast.LENGTH_SHORT).show();
                    }
                });

        MyApplication.instance.addToRequestQueue(jsonRequest);
    }

    /**
     * login with wechat
     */
    public void login() {
        // Both are absolute times in milliseconds, as saved by the token callbacks.
        long access_ExpiresTime = tokenStore.getAccessExpiresTime();
        long refresh_ExpiresTime = tokenStore.getRefreshExpiresTime();
        long curTime = System.currentTimeMillis();
        if (curTime < refresh_ExpiresTime) {
            // The access token counts as usable only while at least an hour remains before its
            // stored expiry, which already sits 300 seconds before the server's. With stored
            // expiry T: at T minus 30 minutes a refresh is requested; at T minus 2 hours the
            // broadcast is sent with no request.
            if (curTime <= (access_ExpiresTime - 60 * 60 * 1000)) {
                context.sendBroadcast(new Intent("com.annke.annke_alarm.ACTION_GET_TOKEN_OK"));
            } else {
                refreshToken();
            }
        } else {
            // Reached when the stored refresh expiry is not after now, including after a refused
            // refresh set it to 0.
            IWXAPI api = WXAPIFactory.createWXAPI(context, "", true);
            api.registerApp("");
            if (!api.isWXAppInstalled()) {
                Toast.makeText(context, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
            } else {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "app_wechat";
                // sendReq only hands the request to the WeChat app; the authorization reply does
                // not come back to this method.
                api.sendReq(req);
            }
        }
    }
}
