/*
 * Shows and edits the settings of one device passed in through the launching Intent, talking to it
 * through the shared codec object and the device SDK. onCreate binds the views and builds the name
 * and password dialogs, then initData queues status requests at 0, 2 and 4 seconds, with a failure
 * notice at 7 seconds. When onDeviceDataReceived gets a non-empty map for this device's DID, it
 * copies the map into deviceStatus and posts RECEIVED, and the handler cancels the pending
 * requests and decodes the fields into the views. User edits in onClick, the seek bar and the
 * dialogs write single properties back. The push and sensor toggles rebuild whole bitfields from
 * pushBits and sensorBits, so they depend on a status having been received first.
 */
package com.selbenix.moudle.wp6.activity.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.util.BitStringUtil;
import com.util.DialogUtil;
import com.util.InputCallback;
import com.util.LogUtil;
import com.util.StatusBarUtil;
import com.util.StringUtil;
import com.util.ToastUtil;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.selbenix.activity.BaseActivity;
import com.selbenix.control.ByteCodec;
import com.selbenix.smarthome.R;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles every registered click itself through onClick, and gets device callbacks by overriding
 * onDeviceDataReceived and onSetCustomInfo.
 */
public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener {
  
    private ImageView backIcon, refreshTimeIcon;
    private TextView deviceNameText, passwordText, volumeText, alarmToneText, alarmTimeText, hostTimeText, languageText,
            powerText, versionText;
    private ToggleButton infraredSwitch, infraredPush, ledSwitch, acOn, acOff, lowBattery, arm, disarm, remote, appPush;
    private RelativeLayout deviceNameLayout, passwordLayout, alarmToneLayout, alarmTimeLayout, languageLayout,
            hostTimeLayout;
    private LinearLayout infraredLayout;
    private SeekBar volumeSeekBar;

    /**
     * The name and password dialogs are built once in initViews; the host-time and picker dialogs
     * are rebuilt on each click, so these fields hold only the most recent one for onDestroy to
     * dismiss.
     */
    private Dialog deviceNameDialog, passwordDialog, hostTimeDialog, pickerDialog;
    private PopupWindow languagePopup;
    private ProgressDialog loadingDialog;

    private Context context;

    private GizWifiDevice device;
    private String[] toneNames;
    /**
     * Filled in initData with the strings "0" to "300", so each entry's index equals its value and
     * alarmTimer can be passed straight to the picker as the selected position.
     */
    private String[] timerOptions = new String[301];// 报警时间可选项
    /**
     * Counts status requests for the log only; being a byte it wraps past 127, and onStop resets
     * it to zero.
     */
    private byte statusQueryCount;
    /**
     * Binary digit strings decoded from the last PushSwitch and SensorSwitch bytes; the handler
     * rebuilds them on each status, and the toggles in onClick edit them in place before writing
     * them back.
     */
    private StringBuilder pushBits, sensorBits;
    /**
     * Last alarm tone and timer read from the device, used as the preselected item when the picker
     * dialogs open; both stay 0 until a status arrives.
     */
    private int alarmTone, alarmTimer;
    /**
     * Held between the name dialog and the MODIFY_SUCCESS message, since onSetCustomInfo only
     * carries the result code.
     */
    private String newDeviceName;
    /**
     * Message codes are sent as ordinal() and decoded with values()[msg.what], so every sender and
     * the switch stay in step; a what value outside this range would throw.
     */
    private enum Handler_key {
        GET_STATU, GET_STATU_FAILED, RECEIVED, MODIFY_SUCCESS, MODIFY_FAILED
    }
    /**
     * Snapshot of the latest data map; cleared and refilled by onDeviceDataReceived, then read by
     * the RECEIVED branch of the handler.
     */
    private ConcurrentHashMap<String, Object> deviceStatus = new ConcurrentHashMap<String, Object>();
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity, the main thread; device callbacks reach the views only through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (Handler_key.values()[msg.what]) {
            case RECEIVED:
                DialogUtil.dismiss(loadingDialog);
                try {
                    if (deviceStatus != null && deviceStatus.size() > 0) {
                        // Data has arrived, so the pending retries at 2 and 4 seconds and the
                        // 7-second failure notice are cancelled.
                        handler.removeMessages(Handler_key.GET_STATU_FAILED.ordinal());
                        handler.removeMessages(Handler_key.GET_STATU.ordinal());
                        // An empty remark falls back to the product name.
                        if(StringUtil.isEmpty(device.getRemark())){
                            deviceNameText.setText(device.getProductName());
                        }else{
                            deviceNameText.setText(device.getRemark());
                        }
                        
                        //密码
                        String psw=BitStringUtil.bytesToHex((byte[]) deviceStatus.get("Password"));
                        passwordText.setText(psw);
                        //语言
                        int language=Integer.parseInt(deviceStatus.get("Language")+"");
                        if(language==0){
                            languageText.setText(getResources().getString(R.string.chinese));
                        }else{
                            languageText.setText(getResources().getString(R.string.english));
                        }
                        //音量
                        int volume=Integer.parseInt(deviceStatus.get("Volume")+"");
                        volumeSeekBar.setProgress(volume);
                        volumeText.setText(volume+"");
                        //报警铃声
                        alarmTone=Integer.parseInt(deviceStatus.get("AlarmTone")+"");
                        // Values 0 to 3 pick tones 1 to 4; anything else shows tone 5, matching
                        // getToneIndex, which maps unknown names to 4.
                        if(alarmTone==0){
                            alarmToneText.setText(getString(R.string.alarm_tone_1));
                        }else if(alarmTone==1){
                            alarmToneText.setText(getString(R.string.alarm_tone_2));
                        }else if(alarmTone==2){
                            alarmToneText.setText(getString(R.string.alarm_tone_3));
                        }else if(alarmTone==3){
                            alarmToneText.setText(getString(R.string.alarm_tone_4));
                        }else{
                            alarmToneText.setText(getString(R.string.alarm_tone_5));
                        }
                        //报警时间
                        alarmTimer = Integer.parseInt(BitStringUtil.bytesToHex((byte[]) deviceStatus.get("AlarmTimer")),16);
                        alarmTimeText.setText(alarmTimer+"");
                        //LED开关
                        ledSwitch.setChecked((Boolean) deviceStatus.get("LEDSwitch"));
                        //推送开关
                        String[] pushArray=BitStringUtil.bytesToHexString((byte[]) deviceStatus.get("PushSwitch")).split(" ");
                        pushBits.delete(0,pushBits.length());
                        for (int i = 0; i < pushArray.length; i++) {
                            pushBits.append(BitStringUtil.hexToBinary(pushArray[i]));
                        }
                        // Positions count from the left of the joined string: indexes 3 to 7 fall
                        // in the first byte and 8 to 11 in the second, and onClick edits the same
                        // positions.
                        infraredPush.setChecked(pushBits.charAt(11)=='1');
                        acOn.setChecked(pushBits.charAt(9)=='1');
                        acOff.setChecked(pushBits.charAt(8)=='1');
                        arm.setChecked(pushBits.charAt(7)=='1');
                        disarm.setChecked(pushBits.charAt(6)=='1');
                        remote.setChecked(pushBits.charAt(5)=='1');
                        lowBattery.setChecked(pushBits.charAt(4)=='1');
                        appPush.setChecked(pushBits.charAt(3)=='1');
                        //传感器开关
                        String[] sensorArray=BitStringUtil.bytesToHexString((byte[]) deviceStatus.get("SensorSwitch")).split(" ");
                        sensorBits.delete(0, sensorBits.length());
                        for (int i = 0; i < sensorArray.length; i++) {
                            sensorBits.append(BitStringUtil.hexToBinary(sensorArray[i]));
                        }
                        // Digit 3 of the sensor bits drives both the infrared switch and whether
                        // its push options are shown.
                        if(sensorBits.charAt(3)=='1'){
                            infraredSwitch.setChecked(true);
                            infraredLayout.setVisibility(View.VISIBLE);
                        }else{
                            infraredSwitch.setChecked(false);
                            infraredLayout.setVisibility(View.GONE);
                        }
                        //电池电量
                        int power=Integer.parseInt(BitStringUtil.bytesToHex((byte[]) deviceStatus.get("BattertVol")),16);
                        boolean usb = (power == 128);// 128表示USB充电
                        if (usb) {
                            powerText.setText(getString(R.string.usb_charge));
                        } else {
                            powerText.setText(power+"%");
                        }
                        //实时时间
                        byte[] date = ((byte[]) deviceStatus.get("Realtime"));
                        // The bytes are read as year within the century, month, day, hour, minute
                        // and second, in that order.
                        int year = date[0];
                        // A year byte below 10 gets "200" prepended and others "20", so both come
                        // out as four digits; the fields below get a leading zero under 10, so 3
                        // becomes "03".
                        String yearStr = year < 10 ? "200" + year : "20" + year;
                        String monthStr = date[1] < 10 ? "0" + date[1] : date[1] + "";
                        String dateStr = date[2] < 10 ? "0" + date[2] : date[2] + "";
                        String hourStr = date[3] < 10 ? "0" + date[3] : date[3] + "";
                        String minuteStr = date[4] < 10 ? "0" + date[4] : date[4] + "";
                        String secondStr = date[5] < 10 ? "0" + date[5] : date[5] + "";
                        hostTimeText.setText(yearStr + "/" + monthStr + "/" + dateStr + " " + hourStr + ":" + minuteStr+ ":" + secondStr);
                        //固件版本
                        String hexString = BitStringUtil.bytesToHex((byte[]) deviceStatus.get("Version"));
                        // The version bytes are read as hex and printed in decimal: 12 becomes
                        // "V1.2" and 5 becomes "V0.5"; three or more decimal digits match neither
                        // branch and the text is left as it was.
                        String versionNumber = String.valueOf(Integer.parseInt(hexString,16));
                        if (versionNumber.length() == 1) {
                            versionText.setText("V0." + versionNumber.substring(0, 1));
                        } else if (versionNumber.length() == 2) {
                            versionText.setText("V" + versionNumber.substring(0, 1) + "." + versionNumber.substring(1));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Queued at 0, 2 and 4 seconds by initData; each one asks the codec for a fresh
            // status, which comes back through onDeviceDataReceived.
            case GET_STATU:
                if (device != null) {
                    statusQueryCount++;
                    Log.i("dev_wp6设备属性", "获取数据次数" + statusQueryCount);
                    deviceControl.requestStatus(device);
                }
                break;
            // Runs unless a RECEIVED message has cancelled it first.
            case GET_STATU_FAILED:// 7秒后未收到回应
                DialogUtil.dismiss(loadingDialog);
                ToastUtil.show(DeviceInfoActivity.this, R.string.no_data_response);
                break;
            // Posted by onSetCustomInfo on success; the label takes the name kept in
            // newDeviceName.
            case MODIFY_SUCCESS:
                deviceNameText.setText(newDeviceName);
                Toast.makeText(DeviceInfoActivity.this, getResources().getString(R.string.device_name_modify_success),
                        Toast.LENGTH_SHORT).show();
                break;
            case MODIFY_FAILED:
                Toast.makeText(DeviceInfoActivity.this, getResources().getString(R.string.device_name_modify_failed),
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    };
    /**
     * Field initializers run before the constructor body, so timeZone is already set when the
     * constructor reads it.
     */
    private TimeZone timeZone = TimeZone.getDefault();
    private long timeZoneOffset ;
    
    /**
     * The offset is computed once, when the activity is constructed. The DST savings are added
     * only while daylight time is in effect.
     */
    public DeviceInfoActivity() { 
        // Example: a zone at UTC+8 with no daylight time gives 28,800,000 ms.
        int zoneOffset = timeZone.getRawOffset();  
        int dstOffset = timeZone.inDaylightTime(new Date()) ? timeZone.getDSTSavings() : 0;  
        timeZoneOffset = zoneOffset + dstOffset;  
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_wp6);
        StatusBarUtil.apply(this);
        context = this;
        // Set before initData and the listeners, which both write through it.
        deviceControl=ByteCodec.getInstance(getApplicationContext());
        Intent intent = getIntent();
        if (intent != null) {
            // device stays null without an Intent or this extra, and initData then returns early.
            device = intent.getParcelableExtra("currentDevice");
        }
        // Created before initData so that the handler and onClick always find a builder, even an
        // empty one; the length check in onClick relies on this.
        pushBits=new StringBuilder(); 
        sensorBits=new StringBuilder(); 
        // initViews must run first: initData shows loadingDialog and initListeners attaches to
        // views, and both are created there.
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backIcon = (ImageView) findViewById(R.id.iv_back);
        refreshTimeIcon = (ImageView) findViewById(R.id.iv_refreshTime);
        passwordLayout = (RelativeLayout) findViewById(R.id.rl_pwd);
        deviceNameLayout = (RelativeLayout) findViewById(R.id.rl_deviceName);
        deviceNameText = (TextView) findViewById(R.id.tv_deviceName);
        passwordText = (TextView) findViewById(R.id.tv_password);
        volumeSeekBar = (SeekBar) findViewById(R.id.seekBar);
        volumeText = (TextView) findViewById(R.id.tv_volume);
        alarmToneLayout = (RelativeLayout) findViewById(R.id.rl_alarmTone);
        alarmToneText = (TextView) findViewById(R.id.tv_alarmTone);
        alarmTimeLayout = (RelativeLayout) findViewById(R.id.rl_alarmTime);
        alarmTimeText = (TextView) findViewById(R.id.tv_alarmTime);
        infraredSwitch = (ToggleButton) findViewById(R.id.tb_infrared_switch);
        infraredPush = (ToggleButton) findViewById(R.id.tb_infrared_push);
        infraredLayout = (LinearLayout) findViewById(R.id.ll_infrared);
        ledSwitch = (ToggleButton) findViewById(R.id.tb_led_switch);
        acOn = (ToggleButton) findViewById(R.id.tb_ac_on);
        acOff = (ToggleButton) findViewById(R.id.tb_ac_off);
        lowBattery = (ToggleButton) findViewById(R.id.tb_low_battery);
        arm = (ToggleButton) findViewById(R.id.tb_arm);
        disarm = (ToggleButton) findViewById(R.id.tb_disarm);
        remote = (ToggleButton) findViewById(R.id.tb_remote);
        appPush = (ToggleButton) findViewById(R.id.tb_app_push);
        hostTimeLayout = (RelativeLayout) findViewById(R.id.rl_hostTime);
        hostTimeText = (TextView) findViewById(R.id.tv_hostTime);
        languageLayout = (RelativeLayout) findViewById(R.id.rl_language);
        languageText = (TextView) findViewById(R.id.tv_language);
        powerText = (TextView) findViewById(R.id.tv_power);
        versionText = (TextView) findViewById(R.id.tv_version);

        // 设置设备名称弹框
        deviceNameDialog = DialogUtil.createInputDialog(this, getString(R.string.ple_device_name),
                getString(R.string.device_name), deviceNameText.getText().toString(), new InputCallback() {
                    @Override
                    public void onInput(String newMark, DialogInterface dialog) {
                        newDeviceName = newMark;
                        // Rejects an empty name or one containing any of . - ! ( ); e.g. "Hall-1"
                        // is refused with a toast and nothing is sent.
                        if ("".equals(newDeviceName) || newDeviceName.contains(".")
                                || newDeviceName.contains("-") || newDeviceName.contains("!")
                                || newDeviceName.contains("(") || newDeviceName.contains(")")) {
                            Toast.makeText(context, context.getResources().getString(R.string.device_name_illegal),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if(device!=null){
                                // The same string is passed as both custom values; the outcome
                                // arrives later through onSetCustomInfo, which posts
                                // MODIFY_SUCCESS or MODIFY_FAILED.
                                device.setCustomInfo(newDeviceName, newDeviceName);
                                LogUtil.log("TAG", "设置remark=" + newDeviceName);
                            }else {
                                Toast.makeText(context, getString(R.string.operator_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
        // 修改密碼弹框
        passwordDialog = DialogUtil.createPasswordDialog(this, getResources().getString(R.string.ple_device_pawd), new InputCallback() {
            @Override
            public void onInput(String value, DialogInterface dialog) {
                // Only exactly four characters are accepted; the text is then converted with
                // hexToBytes for the device and also stored through settingManager under the
                // device's DID.
                if (value.length() != 4) {
                    Toast.makeText(context, context.getResources().getString(R.string.password_length_must_be_4),
                            Toast.LENGTH_SHORT).show();
                } else {
                    deviceControl.write(device, "Password",BitStringUtil.hexToBytes(value));
                    settingManager.setDevicePassword(device.getDid(), value);
                }
            }
        }, 4);
        
        // Shown by initData while the status requests are pending, and dismissed by the RECEIVED
        // or GET_STATU_FAILED branch.
        loadingDialog = new ProgressDialog(this,AlertDialog.THEME_HOLO_LIGHT);
        loadingDialog.setMessage(getResources().getString(R.string.loging));
    }

    private void initData() {
        // Without a device no request is queued, so the loading dialog never appears and the views
        // keep their layout defaults.
        if (device == null) {
            Toast.makeText(this, getResources().getString(R.string.xpgDevice_is_null), Toast.LENGTH_SHORT).show();
            return;
        }
        // The order matches the indexes decoded in the handler and returned by getToneIndex.
        toneNames = new String[] { getString(R.string.alarm_tone_1), getString(R.string.alarm_tone_2),
                getString(R.string.alarm_tone_3), getString(R.string.alarm_tone_4), getString(R.string.alarm_tone_5) };
        int length = timerOptions.length;
        for (int i = 0; i < length; i++) {
            timerOptions[i] = "" + i;
        }
        device.setListener(deviceListener);
        // Three requests at 0, 2 and 4 seconds and a failure notice at 7 seconds; the first
        // RECEIVED cancels whichever are still pending.
        handler.sendEmptyMessage(Handler_key.GET_STATU.ordinal());
        handler.sendEmptyMessageDelayed(Handler_key.GET_STATU.ordinal(), 2 * 1000);
        handler.sendEmptyMessageDelayed(Handler_key.GET_STATU.ordinal(), 4 * 1000);
        handler.sendEmptyMessageDelayed(Handler_key.GET_STATU_FAILED.ordinal(), 7 * 1000);// 7秒后未收到回应，提示操作失败
        loadingDialog.show();
    }

    private void initListeners() {
        backIcon.setOnClickListener(this);
        deviceNameLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        alarmToneLayout.setOnClickListener(this);
        alarmTimeLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        hostTimeLayout.setOnClickListener(this);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // The volume is sent only when the user lets go of the bar, as a decimal string of
                // the progress.
                deviceControl.write(device, "Volume", progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        infraredSwitch.setOnClickListener(this);
        infraredPush.setOnClickListener(this);
        ledSwitch.setOnClickListener(this);
        acOn.setOnClickListener(this);
        acOff.setOnClickListener(this);
        lowBattery.setOnClickListener(this);
        arm.setOnClickListener(this);
        disarm.setOnClickListener(this);
        remote.setOnClickListener(this);
        appPush.setOnClickListener(this);
        // Both the time text and the refresh icon lead to the same confirm dialog in onClick.
        hostTimeText.setOnClickListener(this);
        refreshTimeIcon.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // The sensor and push toggles rewrite the bits of the last status; with none received
        // the toggle is put back and nothing is sent.
        if (view instanceof ToggleButton && view != ledSwitch
                && (view == infraredSwitch ? sensorBits.length() < 16 : pushBits.length() < 24)) {
            ((ToggleButton) view).toggle();
            ToastUtil.show(this, R.string.no_data_response);
            return;
        }
        // Toggle buttons arrive here already flipped by the framework, so isChecked() below is the
        // new state the user asked for.
        switch (view.getId()) {
            case R.id.iv_back:// 返回
                finish();
                break;
            case R.id.rl_deviceName:// 设备名称
                deviceNameDialog.show();
                break;
            case R.id.rl_pwd:// 设备密码
                passwordDialog.show();
                break;
            case R.id.rl_language:// 语言
                showLanguagePopup();
                break;
            case R.id.tv_hostTime:// 主机时间
            case R.id.iv_refreshTime:// 刷新主机时间
                // A new dialog is built on every click and replaces the previous one in
                // hostTimeDialog.
                hostTimeDialog = DialogUtil.createConfirmDialog(this, getString(R.string.tip), getString(R.string.resert_host_time),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The offset in 15-minute steps, shifted up by 48: UTC+8 gives
                                // 28,800,000 / 900,000 = 32, sent as 80; UTC-5 gives -20, sent as
                                // 28.
                                long value=timeZoneOffset / (15*60*1000) + 48 ;// 时区偏移，以15分钟为单位
                                deviceControl.write(device, "TimeZone",value);
                                dialog.dismiss();
                            }
                        });
                hostTimeDialog.show();
                break;
            case R.id.rl_alarmTone:// 报警铃声
                pickerDialog = DialogUtil.createListDialog(this, null, toneNames, alarmTone,
                        new DialogUtil.ItemSelectListener() {
                            @Override
                            public void onItemSelected(String value) {
                                // The chosen name is mapped back to its index and sent as a
                                // decimal string.
                                deviceControl.write(device, "AlarmTone", getToneIndex(value) + "");
                            }
                        });
                pickerDialog.show();
                break;
            case R.id.rl_alarmTime:// 报警时间
                pickerDialog = DialogUtil.createListDialog(this, null, timerOptions, alarmTimer,
                        new DialogUtil.ItemSelectListener() {
                            @Override
                            public void onItemSelected(String value) {
                                // The number is written as four hex digits padded with zeros on
                                // the left: "300" becomes "12c", then "012c", which is converted
                                // with hexToBytes.
                                String hexString = Integer.toHexString(Integer.parseInt(value));
                                int length = hexString.length();
                                int diff=4-length;
                                for (int i = 0; i <diff ; i++) {
                                    hexString="0"+hexString;
                                } 
                                deviceControl.write(device, "AlarmTimer", BitStringUtil.hexToBytes(hexString));
                            }
                        });
                pickerDialog.show();
                break;
            case R.id.tb_infrared_switch:// 红外传感器开关
                if (infraredSwitch.isChecked()) {
                    infraredLayout.setVisibility(View.VISIBLE);
                } else {
                    infraredLayout.setVisibility(View.GONE);
                }
                // StringBuilder.replace edits sensorBits in place, so later toggles build on this
                // change until the next status rewrites it. The check above makes sure a status
                // has filled the builder with at least 16 characters (2 bytes).
                String sensorTemp= sensorBits.replace(3, 4, infraredSwitch.isChecked()?"1":"0").toString();
                // Each 8-digit slice is turned back to hex and the pieces joined, so both sensor
                // bytes are written whole, with all other bits unchanged from the last status.
                String sensorHex= BitStringUtil.binaryToHex(sensorTemp.substring(0, 8))
                        +BitStringUtil.binaryToHex(sensorTemp.substring(8, 16));
                deviceControl.write(device, "SensorSwitch", BitStringUtil.hexToBytes(sensorHex));
                break;
            case R.id.tb_infrared_push:// 红外传感器推送
                // All push toggles follow this pattern: flip one digit of pushBits in place,
                // re-encode the three 8-digit slices as hex, and write all three bytes, so the
                // other flags keep their last known values.
                String infraredTemp= pushBits.replace(11, 12, infraredPush.isChecked()?"1":"0").toString();
                String infraredHex= BitStringUtil.binaryToHex(infraredTemp.substring(0, 8))
                    +BitStringUtil.binaryToHex(infraredTemp.substring(8, 16))
                    +BitStringUtil.binaryToHex(infraredTemp.substring(16, 24));
                deviceControl.write(device, "PushSwitch", BitStringUtil.hexToBytes(infraredHex));
                break;
            case R.id.tb_led_switch:// LED开关
                // The LED switch is written as a plain boolean, which is why the guard at the top
                // of onClick leaves it out.
                deviceControl.write(device, "LEDSwitch", ledSwitch.isChecked());
                break;
            case R.id.tb_ac_on:// 交流電恢复
                String acOnTemp= pushBits.replace(9, 10, acOn.isChecked()?"1":"0").toString();
                String acOnHex= BitStringUtil.binaryToHex(acOnTemp.substring(0, 8))
                    +BitStringUtil.binaryToHex(acOnTemp.substring(8, 16))
                    +BitStringUtil.binaryToHex(acOnTemp.substring(16, 24));
                deviceControl.write(device, "PushSwitch", BitStringUtil.hexToBytes(acOnHex));
                break;
            case R.id.tb_ac_off:// 交流電关闭
                String acOffTemp= pushBits.replace(8, 9, acOff.isChecked()?"1":"0").toString();
                String acOffHex= BitStringUtil.binaryToHex(acOffTemp.substring(0, 8))
                    +BitStringUtil.binaryToHex(acOffTemp.substring(8, 16))
                    +BitStringUtil.binaryToHex(acOffTemp.substring(16, 24));
                deviceControl.write(device, "PushSwitch", BitStringUtil.hexToBytes(acOffHex));
                break;
            case R.id.tb_low_battery:// 低电报警
                String lowTemp= pushBits.replace(4, 5, lowBattery.isChecked()?"1":"0").toString();
                String lowHex= BitStringUtil.binaryToHex(lowTemp.substring(0, 8))
                    +BitStringUtil.binaryToHex(lowTemp.substring(8, 16))
                    +BitStringUtil.binaryToHex(lowTemp.substring(16, 24));
                deviceControl.write(device, "PushSwitch", BitStringUtil.hexToBytes(lowHex));
                break;
            case R.id.tb_arm:// 布防
                String armTemp= pushBits.replace(7, 8, arm.isChecked()?"1":"0").toString();
                String armHex= BitStringUtil.binaryToHex(armTemp.substring(0, 8))
                    +BitStringUtil.binaryToHex(armTemp.substring(8, 16))
                    +BitStringUtil.binaryToHex(armTemp.substring(16, 24));
                deviceControl.write(device, "PushSwitch", BitStringUtil.hexToBytes(armHex));
                break;
            case R.id.tb_disarm:// 撤防
                String disarmTemp= pushBits.replace(6, 7, disarm.isChecked()?"1":"0").toString();
                String disarmHex= BitStringUtil.binaryToHex(disarmTemp.substring(0, 8))
                    +BitStringUtil.binaryToHex(disarmTemp.substring(8, 16))
                    +BitStringUtil.binaryToHex(disarmTemp.substring(16, 24));
                deviceControl.write(device, "PushSwitch", BitStringUtil.hexToBytes(disarmHex));
                break;
            case R.id.tb_remote:// 遥控器
                String remoteTemp= pushBits.replace(5, 6, remote.isChecked()?"1":"0").toString();
                String remoteHex= BitStringUtil.binaryToHex(remoteTemp.substring(0, 8))
                    +BitStringUtil.binaryToHex(remoteTemp.substring(8, 16))
                    +BitStringUtil.binaryToHex(remoteTemp.substring(16, 24));
                deviceControl.write(device, "PushSwitch", BitStringUtil.hexToBytes(remoteHex));
                break;
            case R.id.tb_app_push:// APP推送开关
                String appTemp= pushBits.replace(3, 4, appPush.isChecked()?"1":"0").toString();
                String appHex= BitStringUtil.binaryToHex(appTemp.substring(0, 8))
                    +BitStringUtil.binaryToHex(appTemp.substring(8, 16))
                    +BitStringUtil.binaryToHex(appTemp.substring(16, 24));
                deviceControl.write(device, "PushSwitch", BitStringUtil.hexToBytes(appHex));
                break;
            // These two ids belong to the language popup's items, which showLanguagePopup binds to
            // this listener; 1 selects English and 0 Chinese, matching the decoding in the
            // handler.
            case R.id.tv_english:
                languagePopup.dismiss();
                deviceControl.write(device, "Language", 1);
                break;
            case R.id.tv_chinese:
                languagePopup.dismiss();
                deviceControl.write(device, "Language", 0);
                break;
        }
    }

    private void showLanguagePopup() {
        // Any popup still open is closed first, so only one is shown at a time.
        if (languagePopup != null && languagePopup.isShowing()) {
            languagePopup.dismiss();
            languagePopup = null;
        }
        View popupView = View.inflate(context, R.layout.popup_language_wp6, null);
        languagePopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        languagePopup.setOutsideTouchable(true);
        languagePopup.setBackgroundDrawable(new ColorDrawable(0x004BB19A));
        // Offset left by the label's width plus 150 px and up by its height plus 30 px from the
        // label's anchor position.
        languagePopup.showAsDropDown(languageText, -languageText.getMeasuredWidth() - 150,
                -languageText.getMeasuredHeight() - 30);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the popup's content closes it; returning false leaves the event
                // unconsumed.
                if (languagePopup != null && languagePopup.isShowing()) {
                    languagePopup.dismiss();
                    languagePopup = null;
                }
                return false;
            }
        });
        TextView chineseText = (TextView) popupView.findViewById(R.id.tv_chinese);
        TextView englishText = (TextView) popupView.findViewById(R.id.tv_english);
        // The items route back to onClick, which writes the language.
        chineseText.setOnClickListener(this);
        englishText.setOnClickListener(this);
    }

    /**
     * Matches by comparing with the localized tone names; any name other than the first four, tone
     * 5 included, returns 4.
     */
    private int getToneIndex(String value) {
        if (value.equals(getString(R.string.alarm_tone_1)))
            return 0;
        else if (value.equals(getString(R.string.alarm_tone_2)))
            return 1;
        else if (value.equals(getString(R.string.alarm_tone_3)))
            return 2;
        else if (value.equals(getString(R.string.alarm_tone_4)))
            return 3;
        else
            return 4;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the log counter is reset; queued messages stay pending until onDestroy.
        statusQueryCount=0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadingDialog is set to null here, so the call below receives null for it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        DialogUtil.dismiss(loadingDialog,deviceNameDialog, passwordDialog,pickerDialog,hostTimeDialog);
        // Drops any queued retries or result messages, so the handler no longer touches the views
        // after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDeviceDataReceived(GizWifiDevice device,ConcurrentHashMap<String, Object> dataMap) {
        // Empty maps and data for a different DID are ignored; this.device must be set for the
        // comparison.
        if (!dataMap.isEmpty()&&device.getDid().equalsIgnoreCase(this.device.getDid())) {
            // The entries are copied into the activity's own map, and decoding is left to the
            // handler so it runs on the main thread.
            deviceStatus.clear();
            deviceStatus.putAll(dataMap);
            handler.sendEmptyMessage(Handler_key.RECEIVED.ordinal());
        }
    }

    @Override
    public void onSetCustomInfo(GizWifiDevice device,GizWifiErrorCode result) {
        // Only the success code counts as success; any other result shows the failure toast.
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            handler.sendEmptyMessage(Handler_key.MODIFY_SUCCESS.ordinal());
        } else {
            handler.sendEmptyMessage(Handler_key.MODIFY_FAILED.ordinal());
        }
    }

}
