/*
 * Shows and drives the main control screen for one Gizwits device taken from the launching intent:
 * arm and disarm, music track, volume and mute, Wi-Fi level, and whether any sensor is paired.
 * Buttons, the seekbar and the track list only write data points through deviceControl, and the
 * views change only when the device reports back. onResume sets the listener and queues repeated
 * status requests and a timeout on the handler. onDeviceDataReceived keeps only reports from this
 * device, copies them into deviceData and posts UPDATE_UI. UPDATE_UI redraws the views and cancels
 * the requests and timeout still queued.
 */
package com.selbenix.moudle.wm522.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.util.BitStringUtil;
import com.util.DialogUtil;
import com.util.InputCallback;
import com.util.StringUtil;
import com.util.ToastUtil;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.selbenix.activity.BaseActivity;
import com.selbenix.smarthome.R;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class MainControlActivity_wm522 extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private Dialog dialog;
    private ProgressDialog progressDialog;
    private GizWifiDevice device;
    private TextView remark;//设备备注
    private LinearLayout sensorLayout;//传感器管理
    private RelativeLayout statusLayout;
    private ImageView armImage, disarmImage;//布防撤防图片
    private ImageView wifiSignal;//wifi信号
    private SeekBar volumeSeekBar;//音量seekBar
    private CheckBox muteCheck;//静音
    private TextView musicName;//音乐名
    private Dialog musicDialog;
    /**
     * Last volume the device reported; the up and down buttons step from this value, not from the
     * seekbar, and hold it within 0 to 4.
     */
    private int volume;
    /**
     * Last MusicIdx the device reported, used to preselect the list and as the base for the
     * previous and next buttons.
     */
    private int musicIndex;
    /**
     * Track names indexed by the device's MusicIdx, filled in onCreate with a rotated copy of the
     * music_list resource.
     */
    private String[] musicList = new String[32];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the layout draws under a fully transparent status bar; on KitKat
        // only the translucent-status flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //全透状态栏
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //半透状态栏
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        setContentView(R.layout.activity_main_control_wm522);
        // The device arrives as a Parcelable under the same key this screen uses when it launches
        // the settings, doorbell and sensor screens.
        device = getIntent().getParcelableExtra("GizWifiDevice");
        // Rotates the resource list by one: resource entry 31 becomes index 0 and entries 0 to 30
        // become indices 1 to 31, so MusicIdx 1 shows resource entry 0. The resource array must
        // hold at least 32 names.
        System.arraycopy(getResources().getStringArray(R.array.music_list), 31, musicList, 0, 1);
        System.arraycopy(getResources().getStringArray(R.array.music_list), 0, musicList, 1, 31);
        initViews();
    }

    private void initViews() {
        ImageView back = findViewById(R.id.iv_back);
        remark = findViewById(R.id.tv_remark);
        ImageView settings = findViewById(R.id.iv_settings);
        LinearLayout doorbellLayout = findViewById(R.id.ll_bell);//门铃设置
        sensorLayout = findViewById(R.id.ll_sensor);//传感器设置
        RelativeLayout musicLayout = findViewById(R.id.rl_music);//音乐
        wifiSignal = findViewById(R.id.iv_wifi);
        musicName = findViewById(R.id.tv_music);
        volumeSeekBar = findViewById(R.id.seekbar_musicVolume);
        muteCheck = findViewById(R.id.iv_mute);
        ImageButton upImage = findViewById(R.id.ib_up);
        ImageButton downImage = findViewById(R.id.ib_down);
        ImageButton leftImage = findViewById(R.id.ib_left);
        ImageButton rightImage = findViewById(R.id.ib_right);
        ImageView modeImage = findViewById(R.id.iv_mode);
        statusLayout = findViewById(R.id.rl_status);
        armImage = findViewById(R.id.iv_arm);
        disarmImage = findViewById(R.id.iv_disarm);
        armImage.setOnClickListener(this);
        disarmImage.setOnClickListener(this);
        back.setOnClickListener(this);
        settings.setOnClickListener(this);
        doorbellLayout.setOnClickListener(this);
        sensorLayout.setOnClickListener(this);
        musicLayout.setOnClickListener(this);
        modeImage.setOnClickListener(this);
        muteCheck.setOnClickListener(this);
        upImage.setOnClickListener(this);
        downImage.setOnClickListener(this);
        leftImage.setOnClickListener(this);
        rightImage.setOnClickListener(this);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        // Shown from onResume while status is awaited; the first update or the timeout closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loging));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                i.putExtra("GizWifiDevice", device);
                startActivity(i);
                break;
            case R.id.iv_arm:
                // Status false means armed here, which matches UPDATE_UI selecting the arm image
                // when Status is false.
                deviceControl.write(device, "Status", false);
                break;
            case R.id.iv_disarm:
                deviceControl.write(device, "Status", true);
                break;
            case R.id.ll_bell:
                Intent intent = new Intent(this, DoorBellActivity.class);
                intent.putExtra("GizWifiDevice", device);
                startActivity(intent);
                break;
            case R.id.ll_sensor:
                intent = new Intent(this, SensorActivity.class);
                intent.putExtra("GizWifiDevice", device);
                startActivity(intent);
                break;
            case R.id.rl_music:
                // The list opens with the current track preselected; a selection writes the name's
                // index back through getMusicIndex, and a plain click writes nothing.
                musicDialog = DialogUtil.createListDialog(MainControlActivity_wm522.this, getString(R.string.music_list), musicList, musicIndex, new DialogUtil.ItemSelectListener() {
                    @Override
                    public void onItemClicked(String s) {
                    }

                    @Override
                    public void onItemSelected(String s) {
                        deviceControl.write(device, "MusicIdx", getMusicIndex(s));
                    }
                });
                musicDialog.show();
                break;
            case R.id.iv_mute:
                // The check state has already flipped when the click arrives, so becoming checked
                // restores volume 4 and becoming unchecked writes 0; the next report then resets
                // the box from the device.
                deviceControl.write(device, "Volume", muteCheck.isChecked() ? 4 : 0);
                break;
            case R.id.iv_mode://播放音乐
                deviceControl.write(device, "Play", true);
                break;
            case R.id.ib_up://增加音量
                // Volume runs from 0 to 4; at either end only a toast is shown and nothing is
                // written.
                if (volume == 4) {
                    ToastUtil.show(MainControlActivity_wm522.this, R.string.volume_max_alreadty);
                    break;
                }
                deviceControl.write(device, "Volume", volume + 1);
                break;
            case R.id.ib_down://减小音量
                if (volume == 0) {
                    ToastUtil.show(MainControlActivity_wm522.this, R.string.volume_min_alreadty);
                    break;
                }
                deviceControl.write(device, "Volume", volume - 1);
                break;
            case R.id.ib_left://前一首
                // Previous wraps from 0 to 31 and next wraps from 31 to 0, which keeps MusicIdx
                // within the 32 slots of musicList.
                if (musicIndex == 0) {
                    deviceControl.write(device, "MusicIdx", musicIndex + 31);
                    break;
                }
                deviceControl.write(device, "MusicIdx", musicIndex - 1);
                break;
            case R.id.ib_right://后一首
                if (musicIndex == 31) {
                    deviceControl.write(device, "MusicIdx", musicIndex - 31);
                    break;
                }
                deviceControl.write(device, "MusicIdx", musicIndex + 1);
                break;
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Drag positions are ignored; releasing the thumb sends a single Volume write with the final
     * progress.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        deviceControl.write(device, "Volume", seekBar.getProgress());
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a device, status is requested at once and again at 2, 4 and 7 seconds, with a
        // timeout at 10 seconds. The first UPDATE_UI that carries data removes whatever is still
        // queued.
        if (device != null) {
            device.setListener(deviceListener);
            DialogUtil.showDialog(this, progressDialog);
            handler.sendEmptyMessage(Handler_key.GET_STATUE.ordinal());
            handler.sendEmptyMessageDelayed(Handler_key.GET_STATUE.ordinal(), 2000);
            handler.sendEmptyMessageDelayed(Handler_key.GET_STATUE.ordinal(), 4000);
            handler.sendEmptyMessageDelayed(Handler_key.GET_STATUE.ordinal(), 7000);
            handler.sendEmptyMessageDelayed(Handler_key.GET_STATUE_TIMEOUT.ordinal(), 10000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DialogUtil.dismiss(progressDialog, dialog, musicDialog);
        // Removing every queued message keeps status requests and the timeout toast from running
        // after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        // Unsubscribing and clearing the listener stop device callbacks to this activity.
        device.setSubscribe(false);
        device.setListener(null);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries a Handler_key ordinal, so senders and this lookup must both use
            // ordinal().
            Handler_key key = Handler_key.values()[msg.what];
            String deviceName = "";
            switch (key) {
                case UPDATE_UI:
                    // The progress dialog closes on every update, but an empty report leaves the
                    // queued requests and the timeout in place.
                    DialogUtil.dismiss(progressDialog);
                    if (deviceData == null || deviceData.size() <= 0) {
                        break;
                    }
                    handler.removeMessages(Handler_key.GET_STATUE_TIMEOUT.ordinal());
                    handler.removeMessages(Handler_key.GET_STATUE.ordinal());
                    // Any exception, such as a missing key or a value of another type, stops the
                    // remaining view updates and is only printed.
                    try {
                        // The Password bytes are rendered as hex and checked against the stored
                        // password before the views are filled.
                        String password = BitStringUtil.bytesToHex((byte[]) deviceData.get("Password"));
                        showPasswordDialog(password);
                        // A remark, when set, is shown in place of the product name.
                        if (StringUtil.isEmpty(device.getRemark())) {
                            deviceName = device.getProductName();
                            remark.setText(deviceName);
                        } else {
                            deviceName = device.getRemark();
                            remark.setText(deviceName);
                        }

                        // Values are parsed through their string form, so any boxed numeric type
                        // the map holds works.
                        musicIndex = Integer.parseInt(deviceData.get("MusicIdx") + "");
                        musicName.setText(getMusicName(musicIndex));
                        wifiSignal.setImageLevel(R.drawable.wifi_signal_wm522);
                        wifiSignal.setImageLevel(Integer.parseInt(deviceData.get("WiFiSignal") + ""));
                        volume = Integer.parseInt(deviceData.get("Volume") + "");
                        volumeSeekBar.setProgress(volume);
                        // The box is checked whenever volume is non-zero, so checked means sound
                        // on.
                        muteCheck.setChecked(volume != 0);

                        if (!(Boolean) deviceData.get("Status")) {//布防
                            armImage.setImageResource(R.drawable.m522_arm_checked);
                            disarmImage.setImageResource(R.drawable.m522_disarm);
                        } else {//撤防
                            armImage.setImageResource(R.drawable.m522_arm);
                            disarmImage.setImageResource(R.drawable.m522_disarm_checked);
                        }
                        // Scans 16 slots in four groups of four. i 1 to 4 reads Remote1 to Remote4
                        // Attr, 5 to 8 reads PIR1 to PIR4 Attr, 9 to 12 reads Door1 to Door4 Attr
                        // and 13 to 16 reads Sensor1 to Sensor4 Attr. For example, i = 10 reads
                        // Door2Attr. The first set flag found ends the loop.
                        boolean isHaveSensor = false;
                        for (int i = 1; i < 17; i++) {
                            if (i < 5) {
                                byte[] b = (byte[]) deviceData.get(String.format(Locale.US, "Remote%dAttr", i));
                                String attr = BitStringUtil.hexToBinary(BitStringUtil.bytesToHex(b));
                                if (attr.charAt(0) == '1') {
                                    isHaveSensor = true;
                                    break;
                                }
                            } else if (i < 9) {
                                byte[] b = (byte[]) deviceData.get(String.format(Locale.US, "PIR%dAttr", i - 4));
                                String attr = BitStringUtil.hexToBinary(BitStringUtil.bytesToHex(b));
                                if (attr.charAt(0) == '1') {
                                    isHaveSensor = true;
                                    break;
                                }
                            } else if (i < 13) {
                                byte[] b = (byte[]) deviceData.get(String.format(Locale.US, "Door%dAttr", i - 8));
                                String attr = BitStringUtil.hexToBinary(BitStringUtil.bytesToHex(b));
                                if (attr.charAt(0) == '1') {
                                    isHaveSensor = true;
                                    break;
                                }
                            } else {
                                byte[] b = (byte[]) deviceData.get(String.format(Locale.US, "Sensor%dAttr", i - 12));
                                String attr = BitStringUtil.hexToBinary(BitStringUtil.bytesToHex(b));
                                // For the Sensor group the flag is character 8, the first bit of
                                // the second byte, so these attributes must be at least two bytes
                                // long.
                                if (attr.charAt(8) == '1') {
                                    isHaveSensor = true;
                                    break;
                                }
                            }
                        }
                        // With no paired sensor, the status area keeps its space but is hidden,
                        // while the sensor entry is removed from the layout.
                        statusLayout.setVisibility(isHaveSensor ? View.VISIBLE : View.INVISIBLE);
                        sensorLayout.setVisibility(isHaveSensor ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case GET_STATUE:
                    if (device != null) {
                        // Each request asks for a full status report, which arrives through
                        // onDeviceDataReceived.
                        deviceControl.requestStatus(device);
                    }
                    break;
                case GET_STATUE_TIMEOUT:
                    // Reached only when no report with data arrived within 10 seconds.
                    DialogUtil.dismiss(progressDialog);
                    ToastUtil.show(MainControlActivity_wm522.this, R.string.no_data_response);
                    break;
            }
        }
    };

    /**
     * Prompts for a password when the reported one is neither "1234" nor the first four characters
     * of the one saved for this device ID, and no prompt is already showing. The user's input is
     * saved under that device ID for the next comparison.
     */
    protected void showPasswordDialog(String password) {
        if (!StringUtil.isEmpty(password)) {
            final String did = device.getDid();
            String devicePassword = settingManager.getDevicePassword(did);
            // The saved password needs at least four characters for this cut.
            devicePassword = devicePassword.substring(0, 4);
            if (!password.equals("1234") && !password.equals(devicePassword) && (dialog == null || !dialog.isShowing())) {
                dialog = DialogUtil.createPasswordDialog(this, password, new InputCallback() {
                    @Override
                    public void onInput(String input, DialogInterface dialog) {
                        settingManager.setDevicePassword(did, input);
                    }
                }, 4);
                DialogUtil.showDialog(this, dialog);
            }
        }
    }

    @Override
    public void onDeviceDataReceived(GizWifiDevice device, ConcurrentHashMap<String, Object> data) {
        // Empty reports and reports from another device ID are dropped. An accepted report
        // replaces deviceData as a whole, and the redraw runs on the handler's thread.
        if (data.isEmpty() || !device.getDid().equalsIgnoreCase(this.device.getDid())) return;
        deviceData.clear();
        deviceData.putAll(data);
        handler.sendEmptyMessage(Handler_key.UPDATE_UI.ordinal());
    }

    private String getMusicName(int index) {
        // The index must lie between 0 and 31, the size of musicList.
        return musicList[index];
    }

    /**
     * Linear search by name; an unknown name returns 0, which picks the track at index 0, resource
     * entry 31.
     */
    private int getMusicIndex(String name) {
        for (int i = 0; i < musicList.length; i++) {
            if (name.equals(musicList[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Message codes for the handler; only their ordinals travel in msg.what.
     */
    private enum Handler_key {
        UPDATE_UI, GET_STATUE, GET_STATUE_TIMEOUT
    }
}
