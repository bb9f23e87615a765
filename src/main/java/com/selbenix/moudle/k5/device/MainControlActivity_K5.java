/*
 * Shows and edits the arming state and alarm timing settings of one GizWifiDevice passed in
 * through the launching intent. On each resume the screen subscribes a listener, shows a progress
 * dialog and queues repeated status requests on a Handler. onDeviceDataReceived copies the
 * matching device's data into the inherited deviceData map and posts RECEIVED, which clears the
 * pending polls and timeout, checks the device password and fills the radio buttons and text
 * fields. Clicks either write a single datapoint back through deviceControl or open a related
 * settings screen with the same device. onDestroy unsubscribes, detaches the listener and nulls
 * the handler, which requestDeviceStatus checks before polling.
 */
package com.selbenix.moudle.k5.device;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.util.BitStringUtil;
import com.util.DialogUtil;
import com.util.InputCallback;
import com.util.LogUtil;
import com.util.StatusBarUtil;
import com.util.StringUtil;
import com.util.ToastUtil;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.selbenix.activity.BaseActivity;
import com.selbenix.smarthome.R;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 布防控制页面
 */

public class MainControlActivity_K5 extends BaseActivity implements View.OnClickListener {

    private TextView titleText;
    private RadioButton armRadio;
    private RadioButton disarmRadio;
    private RadioButton stayRadio;

    private LinearLayout statusLayout;
    private LinearLayout alarmNumLayout;
    private LinearLayout outletLayout;
    private LinearLayout autoSwitchLayout;

    private LinearLayout autoArmLayout;
    private LinearLayout delayLayout;
    private LinearLayout delayAlarmLayout;
    private LinearLayout ringTimeLayout;
    private LinearLayout alarmTimeLayout;

    private TextView powerText;
    private TextView delayText;
    private TextView delayAlarmText;
    private TextView ringTimeText;
    private TextView alarmTimeText;

    private Dialog pickerDialog;
    private Dialog passwordDialog;
    private Dialog warnDialog;

    /**
     * Labels "0".."255"; because each label equals its index, armDelay or alarmDelay can be passed
     * directly as the preselected list position.
     */
    private String[] delayValues;
    /**
     * Labels "0".."20", shared by the ringer count and siren time pickers, with the same
     * index-equals-value layout.
     */
    private String[] ringValues;

    /**
     * Last values decoded from the device, kept so each picker opens on the current setting.
     */
    private int armDelay;
    private int alarmDelay;
    private int ringerNum;
    private int sirenTime;

    /**
     * Messages carry the ordinal as msg.what and are decoded with values()[msg.what], so
     * reordering these constants changes which case handles a message.
     */
    private enum handler_key {
        RECEIVED,
        GET_STATUE,
        GET_STATUE_TIMEOUT
    }

    private GizWifiDevice gizDevice;

    private ProgressDialog progressDialog;

    /**
     * Count of open zones reported by the device; a non-zero value makes arm and stay show a
     * warning first.
     */
    private int openZone;

    private final String tag = "TAG_demo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_k5);
        StatusBarUtil.apply(this);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Intent intent = getIntent();
        if (intent != null) {
            // Stays null if the extra is absent; requestDeviceStatus then returns early and the
            // navigation clicks do nothing.
            gizDevice = intent.getParcelableExtra("GizWifiDevice");
        }

        initViews();
        bindClickListeners();

        delayValues = new String[256];
        for (int i = 0; i < 256; i++) {
            delayValues[i] = i + "";
        }

        ringValues = new String[21];
        for (int i = 0; i <= 20; i++) {
            ringValues[i] = i + "";
        }
    }

    private void initViews() {
        ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
        ImageView ivEdit = findViewById(R.id.tv_bianji);
        ivMenu.setOnClickListener(this);
        ivEdit.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.tvTitle_name);
        powerText = (TextView) findViewById(R.id.tv_power);
        delayText = (TextView) findViewById(R.id.tv_delay);
        ringTimeText = (TextView) findViewById(R.id.tv_ringTime);
        alarmTimeText = (TextView) findViewById(R.id.tv_alarmTime);
        delayAlarmText = (TextView) findViewById(R.id.tv_delayAlarm);

        // Reused for every status request rather than recreated; RECEIVED and the timeout both
        // dismiss it.
        progressDialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage(getResources().getString(R.string.loging));

        armRadio = (RadioButton) findViewById(R.id.rb_arm);
        disarmRadio = (RadioButton) findViewById(R.id.rb_disarm);
        stayRadio = (RadioButton) findViewById(R.id.rb_stay);

        statusLayout = (LinearLayout) findViewById(R.id.ll_status);
        alarmNumLayout = (LinearLayout) findViewById(R.id.ll_alarmNum);
        outletLayout = (LinearLayout) findViewById(R.id.ll_outlet);
        autoSwitchLayout = (LinearLayout) findViewById(R.id.ll_autoSwitch);

        autoArmLayout = (LinearLayout) findViewById(R.id.ll_autoArm);
        delayLayout = (LinearLayout) findViewById(R.id.ll_delay);
        ringTimeLayout = (LinearLayout) findViewById(R.id.ll_ringTime);
        alarmTimeLayout = (LinearLayout) findViewById(R.id.ll_alarmTime);
        delayAlarmLayout = (LinearLayout) findViewById(R.id.ll_delayAlarm);
    }

    private void bindClickListeners() {
        armRadio.setOnClickListener(this);
        disarmRadio.setOnClickListener(this);
        stayRadio.setOnClickListener(this);

        statusLayout.setOnClickListener(this);
        alarmNumLayout.setOnClickListener(this);
        outletLayout.setOnClickListener(this);
        autoSwitchLayout.setOnClickListener(this);

        autoArmLayout.setOnClickListener(this);
        delayLayout.setOnClickListener(this);
        ringTimeLayout.setOnClickListener(this);
        alarmTimeLayout.setOnClickListener(this);
        delayAlarmLayout.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a settings screen refreshes the values shown
        // here.
        requestDeviceStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DialogUtil.dismiss(progressDialog, passwordDialog, pickerDialog,warnDialog);
        // The device is dereferenced without a null check here, unlike the other entry points.
        gizDevice.setSubscribe(false);
        gizDevice.setListener(null);
        // Drops queued polls and the timeout so none fire after destruction; nulling the field
        // also makes any later requestDeviceStatus call return immediately.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }


    /**
     * Created during field initialisation on the activity's thread, so handleMessage runs there
     * and may touch views even though device data arrives through the listener.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (handler_key.values()[msg.what]) {

                case RECEIVED:
                    DialogUtil.dismiss(progressDialog);
                    // Empty data leaves the polls and timeout queued, so polling continues and the
                    // timeout toast can still appear.
                    if (deviceData ==null || deviceData.size() <= 0) {
                        return;
                    }
                    // The first valid reply cancels the remaining scheduled polls and the timeout
                    // toast.
                    handler.removeMessages(handler_key.GET_STATUE_TIMEOUT.ordinal());
                    handler.removeMessages(handler_key.GET_STATUE.ordinal());
                    try {
                        String pwd = BitStringUtil.bytesToHex((byte[]) deviceData.get("Password"));
                        // Checked before the fields below, so a password prompt can appear even if
                        // later parsing fails.
                        checkPassword(pwd);
                        // Any missing key or failed cast jumps to the catch, leaving the remaining
                        // views unchanged while earlier fields keep their new values.
                        int status = (Integer) deviceData.get("Status");

                        openZone = (Integer) deviceData.get("OpenZone");

                        // 0 means armed, 1 disarmed and any other value stay, the same codes the
                        // radio clicks write.
                        if (status == 0) {
                            armRadio.setChecked(true);
                        } else if (status == 1) {
                            disarmRadio.setChecked(true);
                        } else {
                            stayRadio.setChecked(true);
                        }

                        // The byte value is turned into a hex string and parsed in base 16, so a
                        // single byte 0x1e yields 30 and shows "30s"; zero is shown as empty text
                        // rather than "0s".
                        armDelay = Integer.parseInt(BitStringUtil.bytesToHex((byte[]) deviceData.get("ArmDelay")).trim(), 16);
                        if (armDelay == 0) {
                            delayText.setText("");
                        } else {
                            delayText.setText(armDelay + "s");
                        }

                        alarmDelay = Integer.parseInt(BitStringUtil.bytesToHex((byte[]) deviceData.get("AlarmDelay")).trim(), 16);
                        if (alarmDelay == 0) {
                            delayAlarmText.setText("");
                        } else {
                            delayAlarmText.setText(alarmDelay + "s");
                        }

                        ringerNum = Integer.parseInt(BitStringUtil.bytesToHex((byte[]) deviceData.get("RingerNum")).trim(), 16);
                        if (ringerNum == 0) {
                            ringTimeText.setText("");
                        } else {
                            ringTimeText.setText(ringerNum + "");
                        }

                        // Shown with an "M" suffix, while the ringer count has no suffix and both
                        // delays use "s".
                        sirenTime = Integer.parseInt(BitStringUtil.bytesToHex((byte[]) deviceData.get("SirenTime")).trim(), 16);
                        if (sirenTime == 0) {
                            alarmTimeText.setText("");
                        } else {
                            alarmTimeText.setText(sirenTime + "M");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case GET_STATUE:
                    if (gizDevice != null) {
                        // Each GET_STATUE asks the device to report again; replies come back
                        // through onDeviceDataReceived.
                        deviceControl.requestStatus(gizDevice);
                    }
                    break;

                case GET_STATUE_TIMEOUT:
                    DialogUtil.dismiss(progressDialog);
                    ToastUtil.show(MainControlActivity_K5.this, R.string.no_data_response);
                    break;
            }
        }
    };

    private void requestDeviceStatus() {
        // handler is null only after onDestroy.
        if (handler == null || gizDevice == null) {
            return;
        }

        if(deviceListener !=null){
            gizDevice.setListener(deviceListener);
        }
        DialogUtil.showDialog(this, progressDialog);

        // Poll the status a few times, then give up with a timeout
        handler.sendEmptyMessage(handler_key.GET_STATUE.ordinal());
        // Together with the immediate send this gives requests at 0, 2, 4 and 7 seconds and the
        // timeout at 10 seconds.
        handler.sendEmptyMessageDelayed(handler_key.GET_STATUE.ordinal(), 2000);
        handler.sendEmptyMessageDelayed(handler_key.GET_STATUE.ordinal(), 4000);
        handler.sendEmptyMessageDelayed(handler_key.GET_STATUE.ordinal(), 7000);
        handler.sendEmptyMessageDelayed(handler_key.GET_STATUE_TIMEOUT.ordinal(), 10000);

        if (gizDevice != null) {
            // The user remark takes precedence as title; the product name is used only when the
            // remark is empty.
            if (StringUtil.isEmpty(gizDevice.getRemark())) {
                titleText.setText(gizDevice.getProductName());
            } else {
                titleText.setText(gizDevice.getRemark());
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ivMenu:
                finish();
                break;
            case R.id.tv_bianji:
                intent = new Intent(this, DeviceInfoActivity.class);
                Bundle bundle = new Bundle();
                // Passed through a Bundle here, while the other screens use putExtra with the same
                // "currentDevice" key.
                bundle.putParcelable("currentDevice", gizDevice);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.rb_arm:
                // The warning only shows the open zone count; the write below runs at once,
                // regardless of how the dialog is closed.
                if (openZone != 0) {
                    warnDialog = DialogUtil.createMessageDialog(this, getString(R.string.warm),
                            String.format(getString(R.string.zone_force_arm), openZone),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    warnDialog.show();
                }
                // Writes the arm code 0; the radio's checked state is corrected again by the next
                // RECEIVED.
                deviceControl.write(gizDevice, "Status", 0);
                break;
            case R.id.rb_disarm:
                // Disarm needs no open-zone check and writes 1.
                deviceControl.write(gizDevice, "Status", 1);
                break;
            case R.id.rb_stay:
                if (openZone != 0) {
                    warnDialog = DialogUtil.createMessageDialog(this, getString(R.string.warm),
                            String.format(getString(R.string.zone_force_arm), openZone),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    warnDialog.show();
                }
                // Stay uses the same open-zone warning as arm and writes code 2.
                deviceControl.write(gizDevice, "Status", 2);
                break;
            case R.id.ll_status:
                if (gizDevice != null) {
                    intent = new Intent(this, ZoneStatusActivity.class);
                    intent.putExtra("currentDevice", gizDevice);
                    startActivity(intent);
                }
                break;
            case R.id.ll_alarmNum:
                if (gizDevice != null) {
                    intent = new Intent(this, AlarmNumActivity.class);
                    intent.putExtra("currentDevice", gizDevice);
                    startActivity(intent);
                }
                break;
            case R.id.ll_outlet:
                if (gizDevice != null) {
                    intent = new Intent(this, RelayActivity.class);
                    intent.putExtra("currentDevice", gizDevice);
                    startActivity(intent);
                }
                break;
            case R.id.ll_autoSwitch:
                if (gizDevice != null) {
                    intent = new Intent(this, TimingSwitchActivity.class);
                    intent.putExtra("currentDevice", gizDevice);
                    // timingType 0 goes with TimingSwitchActivity here, while the auto-arm entry
                    // below sends 1 to TimingBCFActivity.
                    intent.putExtra("timingType", 0);
                    startActivity(intent);
                }
                break;
            case R.id.ll_autoArm:
                if (gizDevice != null) {
                    intent = new Intent(this, TimingBCFActivity.class);
                    intent.putExtra("currentDevice", gizDevice);
                    intent.putExtra("timingType", 1);
                    startActivity(intent);
                }
                break;
            case R.id.ll_delay:
                // The current armDelay is the preselected position, valid because delayValues
                // holds its own index at each position.
                pickerDialog = DialogUtil.createListDialog(this, getString(R.string.yanshi_bufang_time), delayValues, armDelay, new DialogUtil.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String item) {
                        // The chosen decimal label is converted to hex and left-padded to two
                        // digits, so "10" becomes "a" then "0a" and "255" becomes "ff", before
                        // being turned into bytes for the datapoint.
                        String temp = Integer.toHexString(Integer.parseInt(item));
                        int length = temp.length();
                        for (int i = 0; i < (2 - length); i++) {
                            temp = "0" + temp;
                        }
                        deviceControl.write(gizDevice, "ArmDelay", BitStringUtil.hexToBytes(temp));
                    }
                });
                pickerDialog.show();
                break;
            case R.id.ll_ringTime:
                // ringerNum is used as the preselected position in a 21-entry list.
                pickerDialog = DialogUtil.createListDialog(this, getString(R.string.ring_time), ringValues, ringerNum, new DialogUtil.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String item) {
                        String temp = Integer.toHexString(Integer.parseInt(item));
                        int length = temp.length();
                        for (int i = 0; i < (2 - length); i++) {
                            temp = "0" + temp;
                        }
                        deviceControl.write(gizDevice, "RingerNum", BitStringUtil.hexToBytes(temp));
                    }
                });
                pickerDialog.show();
                break;
            case R.id.ll_alarmTime:
                // Siren time reuses the 0..20 list and the same two-digit hex padding as the other
                // pickers.
                pickerDialog = DialogUtil.createListDialog(this, getString(R.string.mingjing_time), ringValues, sirenTime, new DialogUtil.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String item) {
                        String temp = Integer.toHexString(Integer.parseInt(item));
                        int length = temp.length();
                        for (int i = 0; i < (2 - length); i++) {
                            temp = "0" + temp;
                        }
                        deviceControl.write(gizDevice, "SirenTime", BitStringUtil.hexToBytes(temp));
                    }
                });
                pickerDialog.show();
                break;
            case R.id.ll_delayAlarm:
                // Same 0..255 list and encoding as the arm delay, written to the AlarmDelay
                // datapoint.
                pickerDialog = DialogUtil.createListDialog(this, getString(R.string.yanshi_baojing_time), delayValues, alarmDelay, new DialogUtil.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String item) {
                        String temp = Integer.toHexString(Integer.parseInt(item));
                        int length = temp.length();
                        for (int i = 0; i < (2 - length); i++) {
                            temp = "0" + temp;
                        }
                        deviceControl.write(gizDevice, "AlarmDelay", BitStringUtil.hexToBytes(temp));
                    }
                });
                pickerDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Receives the device password already converted to a hex string by the RECEIVED handler.
     */
    protected void checkPassword(final String pwdOnDevice_) {
        // An empty string skips the check entirely, so no prompt appears when the device reports
        // no password bytes.
        if (StringUtil.isEmpty(pwdOnDevice_)) {
            return;
        }
        final String did = gizDevice.getDid();
        // The stored password is kept per device DID through settingManager.
        String currentPwdLocal = settingManager.getDevicePassword(did);
        // The actual passwords are masked in the log output.
        LogUtil.log("TAG", "保存密码=***;设备实时密码 = ***");
        // Ask for the password when the device uses a non-default one that is not stored locally
        if (!pwdOnDevice_.equals("1234")
                && !pwdOnDevice_.equals(currentPwdLocal)
                && (passwordDialog == null || !passwordDialog.isShowing())) {
            // The isShowing guard stops repeated RECEIVED messages from stacking dialogs; the
            // callback stores whatever was entered under this DID, so the next comparison against
            // the device password uses it.
            passwordDialog = DialogUtil.createPasswordDialog(this, pwdOnDevice_,
                    new InputCallback() {
                        @Override
                        public void onInput(String input, DialogInterface dialog) {
                            settingManager.setDevicePassword(did, input);
                        }
                    }, 6);
            DialogUtil.showDialog(this, passwordDialog);
        }
    }

    @Override
    public void onDeviceDataReceived(GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap) {
        // Ignores empty updates and updates from other devices, matching DIDs without regard to
        // case.
        if (dataMap.isEmpty() || !device.getDid().equalsIgnoreCase(gizDevice.getDid())) {
            return;
        }
        // Replaces the whole map rather than merging, so keys missing from this update disappear
        // before the handler reads them.
        deviceData.clear();
        deviceData.putAll(dataMap);
        // Hands UI work to the handler instead of touching views from the listener callback.
        handler.sendEmptyMessage(handler_key.RECEIVED.ordinal());
    }
}
