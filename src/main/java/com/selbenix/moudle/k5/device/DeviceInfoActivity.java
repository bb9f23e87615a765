/*
 * Shows and edits the settings of one device received through the "currentDevice" intent extra.
 * Startup binds the views and builds the name and password dialogs, then registers the device
 * listener and requests status, retrying at 2, 4 and 7 seconds with a failure notice at 10 seconds
 * while a progress dialog is shown. Status from onDeviceDataReceived is copied into deviceData,
 * and a RECEIVED message makes the handler fill every view on the main thread and cancel the
 * pending retries. Switches, seek bars and dialogs write single named attributes back through
 * deviceControl, while the remaining rows open sub-screens for the same device.
 */
package com.selbenix.moudle.k5.device;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.util.BitStringUtil;
import com.util.DialogUtil;
import com.util.InputCallback;
import com.util.LogUtil;
import com.util.StringUtil;
import com.util.ToastUtil;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.selbenix.activity.BaseActivity;
import com.selbenix.smarthome.R;

import java.util.concurrent.ConcurrentHashMap;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener {
	private ImageView backButton;//返回
	private Activity activity;
	private GizWifiDevice device;
	private RelativeLayout networkSetLayout,deviceNameLayout,passwordLayout,alarmSetLayout,cidSetLayout,smsSetLayout;
	private SeekBar alarmVolumeBar,voiceVolumeBar;
	private TextView deviceNameText,passwordText,alarmVolumeText,voiceVolumeText,remoteNumText,sensorNumText;
	private TextView powerText,versionText,languageText;//电量、版本号、语言
	private ToggleButton sirenSwitch,relaySwitch,smsReplySwitch,readyToArmSwitch,lockKeySwitch;//报警器开关、联动
	private Dialog deviceNameDialog,passwordDialog,cidDialog,smsDialog;
	private RelativeLayout pushSetLayout,userSetLayout,languageLayout;
	private TextView hostTimeText;
	/**
	 * Both stay "00" until status arrives, when RECEIVED replaces them with the hex of ArmSMS and
	 * ArmCID; they seed the arm-code dialogs.
	 */
	private String armSms="00",armCid="00";
	/**
	 * Kept between the name dialog and the MODIFY_SUCCESS message, which shows this value once the
	 * SDK confirms the change.
	 */
	private String pendingName;

	private ProgressDialog progressDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_k5);
		activity = this;
		Intent intent = getIntent();
		if (intent != null) {
			// device stays null when the extra is absent; initDevice and bindListeners both check
			// for that case.
			device = intent.getParcelableExtra("currentDevice");
		}
		initViews();
		initDevice();
		bindListeners();
	}

	private void initViews() {
		backButton = (ImageView) this.findViewById(R.id.iv_back);
		deviceNameLayout = (RelativeLayout) findViewById(R.id.rl_deviceName);
		deviceNameText = (TextView) findViewById(R.id.tv_deviceName);
		passwordLayout = (RelativeLayout) findViewById(R.id.rl_pwd);
		passwordText = (TextView) findViewById(R.id.tv_password);
		alarmVolumeBar = (SeekBar) findViewById(R.id.seekBar);
		voiceVolumeBar = (SeekBar) findViewById(R.id.seekBar_host);
		alarmVolumeText = (TextView) findViewById(R.id.tv_volume);
		voiceVolumeText = (TextView) findViewById(R.id.tv_volume_host);
		remoteNumText = (TextView) findViewById(R.id.tv_remoteNum);
		sensorNumText = (TextView) findViewById(R.id.tv_sensorNum);
		sirenSwitch = (ToggleButton) findViewById(R.id.tb_siren_switch);
		relaySwitch = (ToggleButton) findViewById(R.id.tb_linkble_switch);
		readyToArmSwitch = (ToggleButton) findViewById(R.id.tb_illegal_switch);
		lockKeySwitch = (ToggleButton) findViewById(R.id.tb_screenOff_switch);
		smsReplySwitch = (ToggleButton) findViewById(R.id.tb_smsReply_switch);
		networkSetLayout = (RelativeLayout) findViewById(R.id.rl_network_set);
		alarmSetLayout = (RelativeLayout) findViewById(R.id.rl_alarm_set);
		smsSetLayout = (RelativeLayout) findViewById(R.id.rl_sms_set);
		cidSetLayout = (RelativeLayout) findViewById(R.id.rl_cid_set);
		pushSetLayout = (RelativeLayout) findViewById(R.id.rl_push_set);
		userSetLayout = (RelativeLayout) findViewById(R.id.rl_user_set);
		hostTimeText = (TextView) findViewById(R.id.tv_hostTime);
		languageLayout = (RelativeLayout) findViewById(R.id.rl_language);
		languageText = (TextView) findViewById(R.id.tv_language);
		powerText = (TextView) findViewById(R.id.tv_power);
		versionText = (TextView) findViewById(R.id.tv_version);

		// Built once, before any status has arrived, so the prefilled text is whatever the name
		// label holds at this point.
		deviceNameDialog=DialogUtil.createInputDialog(this, getString(R.string.ple_device_name),
				getString(R.string.device_name), deviceNameText.getText().toString(), new InputCallback() {
					@Override
					public void onInput(String value, DialogInterface dialog) {
						pendingName=value;
						// Rejects an empty name or one containing '.', '-', '!', '(' or ')'; for
						// example "Home-1" only shows the error toast and nothing is sent.
						if ("".equals(pendingName)||pendingName.contains(".")||pendingName.contains("-")||pendingName.contains("!")||pendingName.contains("(")||pendingName.contains(")")) {
							Toast.makeText(activity, activity.getResources().getString(R.string.device_name_illegal), Toast.LENGTH_SHORT).show();
						}else {
							if(device!=null){
								// The same value goes in as both remark and alias; success or
								// failure returns later through onSetCustomInfo.
								device.setCustomInfo(pendingName, pendingName);
								LogUtil.log("TAG","设置remark="+pendingName);
							} else {
								Toast.makeText(activity,getString(R.string.operator_error),Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
		passwordDialog=DialogUtil.createPasswordDialog(this, getResources().getString(R.string.ple_device_pawd), new InputCallback() {
			@Override
			public void onInput(String value, DialogInterface dialog) {
				// Only exactly six characters pass; anything else just shows a toast.
				if (value.length()!=6) {
					Toast.makeText(activity, activity.getResources().getString(R.string.password_length_must_be_6), Toast.LENGTH_SHORT).show();
				}else {
					// device is non-null here because the row that opens this dialog gets its
					// listener only when a device exists; the value is sent to the device and also
					// saved locally under its DID.
					deviceControl.write(device, "Password", BitStringUtil.hexToBytes(value));
					settingManager.setDevicePassword(device.getDid(),value);
				}
			}
		},6);
		progressDialog=new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setMessage(getResources().getString(R.string.loging));
	}

	private void initDevice() {
		if (device == null) {
			Toast.makeText(this,getResources().getString(R.string.xpgDevice_is_null), Toast.LENGTH_SHORT).show();
		} else {
			device.setListener(deviceListener);
			deviceControl.requestStatus(device);
			// Repeats the status request in case the first reply is lost; RECEIVED cancels these
			// messages once data arrives.
			handler.sendEmptyMessageDelayed(Handler_key.GET_STATU.ordinal(), 2000);
			handler.sendEmptyMessageDelayed(Handler_key.GET_STATU.ordinal(), 4000);
			handler.sendEmptyMessageDelayed(Handler_key.GET_STATU.ordinal(), 7000);
			// If no data has been handled by 10 seconds, this hides the progress dialog and shows
			// a no-response toast.
			handler.sendEmptyMessageDelayed(Handler_key.GET_STATU_FAILED.ordinal(), 10000);
			progressDialog.show();
		}
	}

	/**
	 * With no device only the back button works; every other control stays without a listener.
	 */
	private void bindListeners() {
		backButton.setOnClickListener(this);
		if (device!=null) {
			deviceNameLayout.setOnClickListener(this);
			passwordLayout.setOnClickListener(this);
			networkSetLayout.setOnClickListener(this);
			alarmSetLayout.setOnClickListener(this);
			smsSetLayout.setOnClickListener(this);
			cidSetLayout.setOnClickListener(this);
			pushSetLayout.setOnClickListener(this);
			userSetLayout.setOnClickListener(this);
			//拖动条
			alarmVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int progress=seekBar.getProgress();
					// Writing only when the touch ends sends one command per drag rather than one
					// per step.
					deviceControl.write(device,"AlarmVol",progress);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					// Also runs when RECEIVED calls setProgress, so the label follows device
					// values too.
					alarmVolumeText.setText(progress+"");
				}
			});

			voiceVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int progress=seekBar.getProgress();
					deviceControl.write(device,"VoiceVol",progress);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					voiceVolumeText.setText(progress+"");
				}
			});


			sirenSwitch.setOnClickListener(this);
			relaySwitch.setOnClickListener(this);
			readyToArmSwitch.setOnClickListener(this);
			lockKeySwitch.setOnClickListener(this);
			smsReplySwitch.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_deviceName:
				deviceNameDialog.show();
				break;
			case R.id.rl_pwd:
				passwordDialog.show();
				break;
			case R.id.iv_back:
				finish();
				break;
			case R.id.tb_siren_switch:
				// A ToggleButton has already flipped when onClick fires, so isChecked is the new
				// state being written.
				deviceControl.write(device,"Siren",sirenSwitch.isChecked());
				break;
			case R.id.tb_linkble_switch:
				deviceControl.write(device,"Relay",relaySwitch.isChecked());
				break;
			case R.id.tb_smsReply_switch:
				deviceControl.write(device,"SMSReply",smsReplySwitch.isChecked());
				break;
			case R.id.tb_illegal_switch:
				deviceControl.write(device,"ReadyToArm",readyToArmSwitch.isChecked());
				break;
			case R.id.tb_screenOff_switch:
				deviceControl.write(device,"LockKey",lockKeySwitch.isChecked());
				break;
			case R.id.rl_sms_set:
				// Rebuilt on each click so the dialog starts from the latest armSms read from the
				// device.
				smsDialog = DialogUtil.createArmCodeDialog(activity, 1, armSms,
						new InputCallback() {
							@Override
							public void onInput(String value, DialogInterface dialog) {
								deviceControl.write(device,"ArmSMS",BitStringUtil.hexToBytes(value));
							}
						});
				smsDialog.show();
				break;
			case R.id.rl_cid_set:
				cidDialog= DialogUtil.createArmCodeDialog(activity, 2, armCid,
						new InputCallback() {
							@Override
							public void onInput(String value, DialogInterface dialog) {
								deviceControl.write(device,"ArmCID",BitStringUtil.hexToBytes(value));
							}
						});
				cidDialog.show();
				break;
			case R.id.rl_alarm_set:
				Intent intent=new Intent(activity, PowerAlarmActivity.class);
				intent.putExtra("currentDevice", device);
				startActivity(intent);
				break;

			case R.id.rl_push_set:
				Intent intent2=new Intent(activity, PushSetActivity.class);
				intent2.putExtra("currentDevice", device);
				startActivity(intent2);
				break;

			case R.id.rl_network_set:
				Intent intent3=new Intent(activity, NetSetActivity.class);
				intent3.putExtra("currentDevice", device);
				startActivity(intent3);
				break;

			case R.id.rl_user_set:
				Intent intent4=new Intent(activity, UserCtrlActivity.class);
				intent4.putExtra("currentDevice", device);
				startActivity(intent4);

			default:
				break;
		}
	}

	/**
	 * Message.what carries these ordinals, and handleMessage indexes values() with it, so a what
	 * outside 0 to 4 would throw.
	 */
	private enum Handler_key {
		GET_STATU,GET_STATU_FAILED,
		RECEIVED,MODIFY_SUCCESS,MODIFY_FAILED
	}

	/**
	 * Created with the activity on the main thread, so SDK callbacks post here instead of touching
	 * views directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Handler_key key = Handler_key.values()[msg.what];
			switch (key) {
				case GET_STATU:
					if (device != null) {
						deviceControl.requestStatus(device);
					}
					break;
				case GET_STATU_FAILED:
					DialogUtil.dismiss(progressDialog);
					ToastUtil.show(DeviceInfoActivity.this, R.string.no_data_response);
					break;
				case RECEIVED:
					DialogUtil.dismiss(progressDialog);
					// The retry and timeout messages are cancelled only when the map holds data.
					if (deviceData != null && deviceData.size() > 0) {
						// A missing key, failed cast or bad number stops the remaining views from
						// filling; views set earlier keep their new values.
						try {
							handler.removeMessages(Handler_key.GET_STATU.ordinal());
							handler.removeMessages(Handler_key.GET_STATU_FAILED.ordinal());
							// Falls back to the product name when no remark has been set.
							if (StringUtil.isEmpty(device.getRemark())) {
								deviceNameText.setText(device.getProductName());
							} else {
								deviceNameText.setText(device.getRemark());
							}
							String password=BitStringUtil.bytesToHex((byte[]) deviceData.get("Password")).trim();
							passwordText.setText(password);
							// Appending "" turns the value into text, so either a number or a
							// string stored under "Language" parses; codes 0 to 4 pick a language
							// and any other leaves the label blank.
							int language = Integer.parseInt(deviceData.get("Language") + "");
							if (language==0) {//中文
								languageText.setText(getResources().getString(R.string.chinese));
							} else if(1==language){//英文
								languageText.setText(getResources().getString(R.string.english));
							}else if(2==language){//德文
								languageText.setText(getResources().getString(R.string.german));
							}else if(3==language){//意大利语
								languageText.setText(getResources().getString(R.string.italy));
							}else if(4==language){//俄语
								languageText.setText(getResources().getString(R.string.russian));
							}else {
								languageText.setText("");
							}
							int alarmVolume = Integer.parseInt(deviceData.get("AlarmVol") + "");
							alarmVolumeBar.setProgress(alarmVolume);
							alarmVolumeText.setText(alarmVolume+"");
							int voiceVolume = Integer.parseInt(deviceData.get("VoiceVol") + "");
							voiceVolumeBar.setProgress(voiceVolume);
							voiceVolumeText.setText(voiceVolume+"");
							String remoteNum=BitStringUtil.bytesToHex((byte[]) deviceData.get("RemoteNum")).trim();
							// The bytes become hex and are read in base 16, so a hex string "0A"
							// shows 10.
							remoteNumText.setText((Integer.parseInt(remoteNum,16) + ""));
							String sensorNum=BitStringUtil.bytesToHex((byte[]) deviceData.get("SensorNum")).trim();
							sensorNumText.setText((Integer.parseInt(sensorNum,16) + ""));
							sirenSwitch.setChecked((Boolean) deviceData.get("Siren"));
							relaySwitch.setChecked((Boolean) deviceData.get("Relay"));
							readyToArmSwitch.setChecked((Boolean) deviceData.get("ReadyToArm"));
							lockKeySwitch.setChecked((Boolean) deviceData.get("LockKey"));
							smsReplySwitch.setChecked((Boolean) deviceData.get("SMSReply"));
							String batteryStr=BitStringUtil.bytesToHex((byte[]) deviceData.get("Battery")).trim();
							// Read as a hex number; for example "64" gives 100 and shows "100%".
							int battery=Integer.parseInt(batteryStr,16);
							// 128 marks USB charging instead of a battery percentage
							boolean powerPlug=battery==128;
							if(powerPlug){
								powerText.setText(getString(R.string.usb_charge));
							}else {
								powerText.setText(battery+"%");
							}
							String versionStr=BitStringUtil.bytesToHex((byte[]) deviceData.get("Version")).trim();
							// The hex version becomes decimal digits split around a dot: 5 shows
							// "V0.5", 0x0C is 12 and shows "V1.2", and three-digit values leave
							// the label unchanged.
							versionStr = Integer.parseInt(versionStr, 16)+"";
							if (versionStr.length()==1) {
								versionText.setText("V"+"0"+"."+versionStr.substring(0, 1));
							}else if (versionStr.length()==2) {
								versionText.setText("V"+versionStr.substring(0, 1)+"."+versionStr.substring(1));
							}
							// Kept for the next time the SMS or CID dialog is built.
							armSms=BitStringUtil.bytesToHex((byte[]) deviceData.get("ArmSMS")).trim();
							armCid=BitStringUtil.bytesToHex((byte[]) deviceData.get("ArmCID")).trim();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case MODIFY_SUCCESS:
					// Shows the name stored when the dialog was submitted, since the SDK callback
					// does not carry it.
					deviceNameText.setText(pendingName);
					Toast.makeText(DeviceInfoActivity.this, DeviceInfoActivity.this.getResources().getString(R.string.device_name_modify_success), Toast.LENGTH_SHORT).show();
					break;
				case MODIFY_FAILED:
					Toast.makeText(DeviceInfoActivity.this, DeviceInfoActivity.this.getResources().getString(R.string.device_name_modify_failed), Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogUtil.dismiss(progressDialog,deviceNameDialog,passwordDialog,cidDialog,smsDialog);
		// Drops pending retries and timeouts so no status request or toast fires after the screen
		// is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDeviceDataReceived(GizWifiDevice device,
							   ConcurrentHashMap<String, Object> dataMap) {
		// Ignores empty maps and data whose DID does not match this screen's device.
		if (!dataMap.isEmpty() && device.getDid().equalsIgnoreCase(this.device.getDid())) {
			// Clear then putAll replaces the whole snapshot, so keys from an older report do not
			// linger.
			deviceData.clear();
			deviceData.putAll(dataMap);
			handler.sendEmptyMessage(Handler_key.RECEIVED.ordinal());
		}
	}

	@Override
	public void onSetCustomInfo(GizWifiDevice device, GizWifiErrorCode result) {
		// Any code other than GIZ_SDK_SUCCESS is reported as a failed rename.
		handler.sendEmptyMessage(result == GizWifiErrorCode.GIZ_SDK_SUCCESS
				? Handler_key.MODIFY_SUCCESS.ordinal() : Handler_key.MODIFY_FAILED.ordinal());
	}
}
