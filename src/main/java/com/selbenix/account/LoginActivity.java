/*
 * Signs the user in to the GizWifiSDK cloud with a typed name and password, a QQ account or a
 * WeChat account. On success it stores the credentials, binds a push channel and opens
 * MainActivity. Each path starts an SDK login. The result arrives in onLoginResult, which posts
 * LOGIN_SUCCESS or LOGIN_FAIL to messageHandler, and all dialog, toast and navigation work happens
 * in that handler. WeChat login takes two steps, each delivered by broadcast to LoginReceiver:
 * first a code, then a signal after which the stored openid and token are read from
 * settingManager. loginType records which path was taken, so the result handler knows whether to
 * save the typed name and password.
 */
package com.selbenix.account;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.android.pushservice.PushManager;
import com.util.ActivityLauncher;
import com.util.LogUtil;
import com.util.NetworkUtils;
import com.util.StringUtil;
import com.util.ToastUtil;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizPushType;
import com.gizwits.gizwifisdk.enumration.GizThirdAccountType;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.selbenix.MyApplication;
import com.selbenix.activity.BaseActivity;
import com.selbenix.activity.MainActivity;
import com.selbenix.wechat.WeChatLoginManager;
import com.selbenix.moudle.g19.g19.loginActivity;
import com.selbenix.smarthome.R;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own OnClickListener, so the single onClick switch on view id serves every button and
 * the eye checkbox.
 */
public class LoginActivity extends BaseActivity implements OnClickListener {

    private EditText etUsername, etPassword;
    private CheckBox cbEye;
    private TextView tvForgot, tvRegister;
    private Button btnLogin, btnSms;
    private Button btnQqLogin, btnWxLogin;

    /**
     * Shown while a login is pending. Each outcome in messageHandler dismisses it, and onDestroy
     * dismisses it if it is still showing.
     */
    private ProgressDialog loadingDialog;

    private LoginReceiver loginReceiver;
    /**
     * onResume runs on every return to the screen, so this flag makes it register loginReceiver
     * only once; onDestroy unregisters it and clears the flag.
     */
    private boolean receiverRegistered;

    /**
     * Created anew on each QQ button tap and null before the first tap, which is why
     * requestQqUserInfo checks it.
     */
    private Tencent tencent;
    private IUiListener qqListener;
    /**
     * 0 for name and password, 1 for QQ, 2 for WeChat. onClick sets it when a login starts, and
     * onLoginResult persists it on success.
     */
    private int loginType;

    /**
     * Messages carry these ordinals in msg.what, from LOGIN_SUCCESS as 0 to GET_WECHAT_TOKEN as 4.
     * handleMessage maps them back through values(), so a value outside 0..4 would throw
     * ArrayIndexOutOfBoundsException, and reordering the constants changes what queued messages
     * mean.
     */
    private enum handler_key {
        LOGIN_SUCCESS, LOGIN_FAIL, LOGIN_TIMEOUT, GET_WECHAT_CODE, GET_WECHAT_TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();
        bindClickListeners();

        // One listener instance serves both tencent.login and Tencent.onActivityResultData, so a
        // result delivered through either route reaches the same QqLoginListener.
        qqListener = new QqLoginListener();
    }

    private void bindClickListeners() {
        cbEye.setOnClickListener(this);

        tvForgot.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        btnSms.setOnClickListener(this);
        btnQqLogin.setOnClickListener(this);
        btnWxLogin.setOnClickListener(this);
    }

    private void initViews() {
        etUsername = (EditText) findViewById(R.id.etName);
        etPassword = (EditText) findViewById(R.id.etPsw);
        cbEye = (CheckBox) findViewById(R.id.cb_eye);
        tvForgot = (TextView) findViewById(R.id.tvForgot);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnSms = (Button) findViewById(R.id.btnSms);
        tvRegister = (TextView) findViewById(R.id.btnRegister);
        btnQqLogin = (Button) findViewById(R.id.btn_qq_login);
        btnWxLogin = (Button) findViewById(R.id.btn_wx_login);

        RelativeLayout thirdLoginLayout = findViewById(R.id.rl_3login);
        // INVISIBLE keeps the row's space in the layout while hiding it; the QQ and WeChat buttons
        // still get click listeners in bindClickListeners.
        thirdLoginLayout.setVisibility(View.INVISIBLE);

        // Each test compares one constant literal with another, and the first is true, so the SMS
        // button is made visible.
        if ("W18".equals("W18") || "W18".equals("W19") || "W18".equals("K7")
                || "W18".equals("K5") || "W18".equals("W2")) {
            btnSms.setVisibility(View.VISIBLE);
        } else {
            btnSms.setVisibility(View.GONE);
        }

        // setFlags replaces the whole paint flag set with the underline flag alone.
        tvForgot.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        loadingDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        loadingDialog.setMessage(getResources().getString(R.string.dlzsh));

        // If an earlier password login saved a name, it is prefilled and focus goes to the
        // password field instead.
        if (settingManager.getUserName().equals("")) {
            etUsername.requestFocus();
        } else {
            etUsername.setText(settingManager.getUserName());
            etPassword.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            loginReceiver = new LoginReceiver();
            IntentFilter intenFilter = new IntentFilter();
            intenFilter.addAction("com.annke.annke_alarm.ACTION_GET_CODE_OK");
            intenFilter.addAction("com.annke.annke_alarm.ACTION_GET_TOKEN_OK");
            // From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so
            // other apps cannot deliver broadcasts to it; older versions use the two-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(loginReceiver, intenFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(loginReceiver, intenFilter);
            }
            receiverRegistered = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (receiverRegistered) {
            unregisterReceiver(loginReceiver);
            receiverRegistered = false;
        }
        MyApplication.instance.cancelRequests("TAG_huyu");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.cb_eye:

                // A checked box shows the password in plain text, and an unchecked box masks it
                // again.
                if (cbEye.isChecked()) {
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                etPassword.setSelection(etPassword.getText().toString().length());// 将光标移至字符串末尾

                break;
            case R.id.btnRegister:

                // Registration opens only with a network connection and then finishes this screen.
                // Without one the tap does nothing, with no toast as the login button gives.
                if (NetworkUtils.isConnected(this)) {
                    ActivityLauncher.getInstance().launch(LoginActivity.this, RegisterActivity.class);
                    finish();
                }

                break;

            case R.id.tvForgot:

                ActivityLauncher.getInstance().launch(LoginActivity.this, ForgetPswActivity.class);

                break;

            case R.id.btnLogin:

                // Checks run in order: network, then name, then password. Each failure shows a
                // toast and returns before the dialog appears or any request is sent.
                if (!NetworkUtils.isConnected(this)) {
                    ToastUtil.show(this, getResources().getString(R.string.wlwlj));
                    return;
                }

                if (StringUtil.isEmpty(etUsername.getText().toString())) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.pusename), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if (StringUtil.isEmpty(etPassword.getText().toString())) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.ppwd), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                loadingDialog.show();

                String psw = etPassword.getText().toString().trim();
                String name = etUsername.getText().toString().trim();

                // loginType and the 15000 ms (15 s) timeout are set right after the request. Only
                // this password path posts a timeout; QQ and WeChat logins do not.
                userManager.login(name, psw);

                loginType = 0;
                messageHandler.sendEmptyMessageDelayed(handler_key.LOGIN_TIMEOUT.ordinal(), 15000L);

                break;

            case R.id.btnSms:

                Intent intent = null;

                // The same literal comparison picks the g18 login screen here. An activity is
                // started, and this one finished, only when an intent was chosen.
                if ("W18".equals("W18")) {
                    intent = new Intent(this, com.selbenix.moudle.g18.kr8218.LoginActivity.class);
                } else if ("W18".equals("W19")
                        || "W18".equals("K7") || "W18".equals("K5")
                        || "W18".equals("W2")) {
                    intent = new Intent(this, loginActivity.class);
                }

                if (intent != null) {
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.btn_wx_login:
                // Only starts the WeChat request. The code and token come back later as broadcasts
                // to LoginReceiver, which pass them on to messageHandler.
                WeChatLoginManager.getInstance(getApplicationContext()).login();
                loginType = 2;
                break;
            case R.id.btn_qq_login:

                // A new Tencent instance is made on every tap and logs in with the "all" scope.
                // Results reach qqListener directly or through onActivityResult.
                tencent = Tencent.createInstance("", getApplicationContext());
                tencent.login(LoginActivity.this, "all", qqListener);
                loginType = 1;

                break;

        }

    }

    /**
     * Called after QqLoginListener has set the token and openid; when there is no valid session it
     * does nothing. The profile is saved only when the response has both checked keys. A
     * JSONException is printed and ignored, and cancel or error callbacks are ignored.
     */
    private void requestQqUserInfo() {

        if (tencent != null && tencent.isSessionValid()) {
            UserInfo info = new UserInfo(getApplicationContext(), tencent.getQQToken());
            info.getUserInfo(new IUiListener() {

                @Override
                public void onCancel() {

                }

                @Override
                public void onComplete(Object response) {
                    JSONObject json = (JSONObject) response;
                    try {
                        if (json.has("figureurl") && json.has("nickname")) {
                            settingManager.setQqUserInfo(json.getString("nickname"), json.getString("figureurl_qq_2"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(UiError error) {

                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // request codes used by the QQ login flow
        if (requestCode == 11101 || requestCode == 10102) {
            // Forwards the QQ result to qqListener. super is still called for every request code
            // afterwards.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onLoginResult(GizWifiErrorCode result, String userId, String token) {

        // Removing the timeout first means a result that arrives within 15 s suppresses the
        // timeout toast. For QQ and WeChat logins nothing is queued, so the removal does nothing.
        messageHandler.removeMessages(handler_key.LOGIN_TIMEOUT.ordinal());

        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {

            // Only password login stores the typed name and password. Every successful login
            // stores uid, token and type.
            if (loginType == 0) {
                settingManager.setUserName(etUsername.getText().toString().trim());
                settingManager.setPassword(etPassword.getText().toString().trim());
            }

            settingManager.setUid(userId);
            settingManager.setToken(token);
            settingManager.setLoginType(loginType);

            // A pushEnabled of 0 selects Baidu push; any other value selects JPush. Without a
            // saved Baidu channel id, startWork is called. With one, it is bound to the token
            // saved just above, so setToken must come first.
            if (MyApplication.pushEnabled == 0) {
                if (StringUtil.isEmpty(settingManager.getBaiduChannelId())) {
                    PushManager.startWork(getApplicationContext(), 0, "");
                } else {
                    GizWifiSDK.sharedInstance().channelIDBind(settingManager.getToken(),
                            settingManager.getBaiduChannelId(), GizPushType.GizPushBaiDu);
                }
            } else {
                // A registration id fetched from JPush is stored only if none is saved yet, so an
                // id already stored is kept. If none is stored afterwards, JPush is initialised;
                // otherwise that id is bound to the account token.
                String registrationID = JPushInterface.getRegistrationID(LoginActivity.this);
                if (!StringUtil.isEmpty(registrationID) && StringUtil.isEmpty(settingManager.getJPushRegistrationId())) {
                    settingManager.setJPushRegistrationId(registrationID);
                }
                if (StringUtil.isEmpty(settingManager.getJPushRegistrationId())) {
                    JPushInterface.init(getApplicationContext());
                } else {
                    GizWifiSDK.sharedInstance().channelIDBind(settingManager.getToken(),
                            settingManager.getJPushRegistrationId(), GizPushType.GizPushJiGuang);
                }
            }
            // Success is posted rather than handled inline, so dialog dismissal and navigation
            // happen in handleMessage.
            messageHandler.sendEmptyMessage(handler_key.LOGIN_SUCCESS.ordinal());

        } else {
            Message msg = new Message();
            msg.what = handler_key.LOGIN_FAIL.ordinal();
            // The toast text is the error string followed by result.getResult() in parentheses.
            msg.obj = getResources().getString(R.string.usernamepwderror) + "(" + result.getResult()+")";
            messageHandler.sendMessage(msg);
        }

    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds it, here the main
     * thread that constructs the activity, so handleMessage may touch views.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            handler_key key = handler_key.values()[msg.what];

            switch (key) {

                case LOGIN_SUCCESS:

                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.dlcg), Toast.LENGTH_SHORT)
                            .show();
                    loadingDialog.dismiss();

                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();

                    break;

                case LOGIN_FAIL:

                    Toast.makeText(LoginActivity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
                    loadingDialog.dismiss();
                    break;

                case LOGIN_TIMEOUT:

                    // Clears any other queued timeout as well. Two login taps within 15 s post two
                    // timeouts, and the first to fire removes the second, so only one toast
                    // appears.
                    messageHandler.removeMessages(handler_key.LOGIN_TIMEOUT.ordinal());
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.dlcs), Toast.LENGTH_SHORT).show();
                    loadingDialog.dismiss();

                    break;

                case GET_WECHAT_CODE:
                    String code = (String) msg.obj;
                    // A null code, "-2" or "-4" is dropped with no toast and no dialog change; any
                    // other code is exchanged for a token.
                    if (code != null && !code.equals("-2") && !code.equals("-4")) {
                        WeChatLoginManager.getInstance(LoginActivity.this).requestToken(code);
                    }
                    break;

                case GET_WECHAT_TOKEN:
                    // The dialog shows only now, when the token step begins. The SDK login result
                    // returns to onLoginResult with loginType 2, set earlier in onClick.
                    loadingDialog.show();
                    String openId = settingManager.getWeChatOpenId();
                    String wxToken = settingManager.getWeChatToken();
                    GizWifiSDK.sharedInstance().loginWithThirdAccount(GizThirdAccountType.GizThirdWeChat, openId,
                            wxToken);
                    break;

                default:
                    break;

            }

        }

    };

    /**
     * Turns the two broadcasts into handler messages, with the code carried in msg.obj, so all
     * follow-up work runs on the handler's thread.
     */
    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("com.annke.annke_alarm.ACTION_GET_CODE_OK")) {

                String code = intent.getStringExtra("code");

                Message msg = new Message();
                msg.what = handler_key.GET_WECHAT_CODE.ordinal();
                msg.obj = code;
                messageHandler.sendMessage(msg);

            } else if (action.equals("com.annke.annke_alarm.ACTION_GET_TOKEN_OK")) {

                messageHandler.sendEmptyMessage(handler_key.GET_WECHAT_TOKEN.ordinal());

            }

        }

    }

    @Override
    public void onBackPressed() {
        // Calls exitApp without super, so the default finish on back is not done here.
        exitApp();
    }

    private class QqLoginListener implements IUiListener {

        @Override
        public void onCancel() {

        }

        @Override
        public void onComplete(Object response) {

            if (response != null) {
                // An empty JSON object counts as a failure and shows the same toast as a null
                // response.
                if (((JSONObject) response).length() == 0) {
                    ToastUtil.show(LoginActivity.this, R.string.loginfail);
                    return;
                }

                try {

                    // getString throws JSONException when a key is missing. The catch below only
                    // prints it, so no toast appears and no login starts.
                    JSONObject json = (JSONObject) response;
                    String access_token = json.getString("access_token");
                    String expires_in = json.getString("expires_in");
                    String openId = json.getString("openid");

                    if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(expires_in)
                            && !TextUtils.isEmpty(openId)) {
                        tencent.setAccessToken(access_token, expires_in);
                        tencent.setOpenId(openId);

                        settingManager.setQqTokenAndOpenId(access_token, openId);
                        // expiry time in ms, one day earlier than reported
                        settingManager.setQqExpiresTime((Long.parseLong(expires_in) - 24 * 60 * 60) * 1000 + System.currentTimeMillis());

                        requestQqUserInfo();

                        // The SDK login runs only when all three values are non-empty; its result
                        // reaches onLoginResult with loginType 1, set in onClick.
                        loadingDialog.show();
                        GizWifiSDK.sharedInstance().loginWithThirdAccount(GizThirdAccountType.GizThirdQQ, openId,
                                access_token);
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }
            } else {
                ToastUtil.show(LoginActivity.this, R.string.loginfail);
            }

        }

        @Override
        public void onError(UiError error) {
            // QQ errors are only logged. No toast is shown, and the dialog was not yet shown on
            // this path.
            LogUtil.log("TAG_qqLOGIN", "error = " + error);
        }

    }

}
