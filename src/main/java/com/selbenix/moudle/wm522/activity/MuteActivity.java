/*
 * Shows a device's mute schedule: a start time, an end time and a week byte whose top bit switches
 * timing on. The user can toggle that switch or open SetMuteActivity to edit the rest. The
 * schedule is held as one hex string, muteTime, refreshed from the Mutetime data point and written
 * back whole on every toggle. onResume queues status requests and a timeout on the handler;
 * onDeviceDataReceived keeps only this device's reports and posts RECEIVE_DATA, which fills the
 * views and cancels what is still queued.
 */
package com.selbenix.moudle.wm522.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.util.BitStringUtil;
import com.util.DialogUtil;
import com.util.ToastUtil;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gyf.barlibrary.ImmersionBar;
import com.selbenix.activity.BaseActivity;
import com.selbenix.smarthome.R;

import java.util.concurrent.ConcurrentHashMap;

public class MuteActivity extends BaseActivity {

    private GizWifiDevice device;
    private TextView startTimeText, endTimeText, weekText;
    private ToggleButton timingSwitch;
    private ProgressDialog progressDialog;
    /**
     * Ten hex digits: start hour, start minute, end hour, end minute, then the week byte. The
     * default stays until the first report.
     */
    private String muteTime = "0000000000";//静音时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mute_wm522);
        ImmersionBar.with(this).statusBarColor(R.color.bg_wm522).fitsSystemWindows(true).init();
        ImageView back = findViewById(R.id.ivBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Intent i = getIntent();
        if (i != null) {
            device = i.getParcelableExtra("GizWifiDevice");
            // Setting the listener here routes this device's reports to onDeviceDataReceived for
            // as long as the screen exists.
            device.setListener(deviceListener);
            LinearLayout disturbLayout = findViewById(R.id.ll_disturb);
            disturbLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MuteActivity.this, SetMuteActivity.class);
                    // The editor gets the current schedule string, and the device under the key
                    // currentDevice.
                    intent.putExtra("muteTime", muteTime);
                    intent.putExtra("currentDevice", device);
                    startActivity(intent);
                }
            });
            startTimeText = findViewById(R.id.tv_startTime);
            endTimeText = findViewById(R.id.tv_endTime);
            weekText = findViewById(R.id.tv_week);
            timingSwitch = findViewById(R.id.tb_timing_switch);
            timingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // isPressed limits writes to user taps; the setChecked call in RECEIVE_DATA
                    // also fires this listener but sends nothing.
                    if (compoundButton.isPressed()) {
                        // Only the first bit of the week byte is replaced, then all five bytes are
                        // written back. For example, muteTime 0800170001 with the switch turned on
                        // gives week bits 10000001, hex 81, and writes 0800170081.
                        StringBuilder stringBuilder = new StringBuilder(BitStringUtil.hexToBinary(muteTime.substring(8)));
                        stringBuilder.replace(0, 1, isChecked ? "1" : "0");
                        muteTime = muteTime.substring(0, 8) + BitStringUtil.binaryToHex(stringBuilder.toString());
                        deviceControl.write(device, "Mutetime", BitStringUtil.hexToBytes(muteTime));
                    }
                }
            });
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.loging));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Status is requested at once and after 2 seconds, with a timeout toast at 7 seconds
        // unless a report cancels it. This also runs on return from SetMuteActivity, so edits made
        // there are shown.
        progressDialog.show();
        handler.sendEmptyMessage(Handler_key.GET_STATUS.ordinal());
        handler.sendEmptyMessageDelayed(Handler_key.GET_STATUS.ordinal(), 2000);
        handler.sendEmptyMessageDelayed(Handler_key.TIMEOUT.ordinal(), 7000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DialogUtil.dismiss(progressDialog);
        // Dropping queued messages keeps requests and the timeout from running after the screen
        // closes.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDeviceDataReceived(GizWifiDevice device, ConcurrentHashMap<String, Object> data) {
        if (data.isEmpty() || !device.getDid().equalsIgnoreCase(this.device.getDid())) return;
        deviceData.clear();
        deviceData.putAll(data);
        handler.sendEmptyMessage(Handler_key.RECEIVE_DATA.ordinal());
    }

    private enum Handler_key {
        GET_STATUS, RECEIVE_DATA, TIMEOUT
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries a Handler_key ordinal, matching how every message is sent.
            Handler_key key = Handler_key.values()[msg.what];
            switch (key) {
                case GET_STATUS:
                    if (device != null) {
                        deviceControl.requestStatus(device);
                    }
                    break;
                case TIMEOUT:
                    DialogUtil.dismiss(progressDialog);
                    ToastUtil.show(MuteActivity.this, R.string.no_data_response);
                    break;
                case RECEIVE_DATA:
                    // The dialog closes on any report, but the queued requests and timeout are
                    // cancelled only when data is present.
                    DialogUtil.dismiss(progressDialog);
                    try {
                        if (deviceData != null && deviceData.size() > 0) {
                            handler.removeMessages(Handler_key.TIMEOUT.ordinal());
                            handler.removeMessages(Handler_key.GET_STATUS.ordinal());
                            muteTime = BitStringUtil.bytesToHex((byte[]) deviceData.get("Mutetime"));
                            // The hex digits are shown as they are, so bytes 08 and 30 display as
                            // 08:30.
                            String startTime = muteTime.substring(0, 2);
                            String startTimeM = muteTime.substring(2, 4);
                            String endTime = muteTime.substring(4, 6);
                            String endTimeM = muteTime.substring(6, 8);
                            startTimeText.setText(startTime + ":" + startTimeM);
                            endTimeText.setText(endTime + ":" + endTimeM);
                            String week = muteTime.substring(8);
                            week = BitStringUtil.hexToBinary(week);
                            // Character 0 of the week bits is the timing switch; characters 7 down
                            // to 1 stand for Monday through Sunday.
                            timingSwitch.setChecked(week.charAt(0) == '1');
                            String weekTxt = "";
                            // All seven day bits set reads as every day, whatever the switch bit.
                            // Otherwise days are listed Monday first, so 10000011 lists Monday and
                            // Tuesday.
                            if (week.equals("01111111") || week.equals("11111111")) {
                                weekTxt = getString(R.string.week_all);
                            } else {
                                weekTxt = ((week.charAt(7) == '1') ? (getString(R.string.monday) + " ") : "") +
                                        ((week.charAt(6) == '1') ? (getString(R.string.tuesday) + " ") : "") +
                                        ((week.charAt(5) == '1') ? (getString(R.string.wednesday) + " ") : "") +
                                        ((week.charAt(4) == '1') ? (getString(R.string.thirsday) + " ") : "") +
                                        ((week.charAt(3) == '1') ? (getString(R.string.friday) + " ") : "") +
                                        ((week.charAt(2) == '1') ? (getString(R.string.saturday) + " ") : "") +
                                        ((week.charAt(1) == '1') ? (getString(R.string.sunday) + " ") : "");
                            }
                            weekText.setText(weekTxt);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
}
