/*
 * Shows one device's state and sends control writes for it. The device arrives as a parcelable
 * intent extra. onResume registers the listener and asks for status at once, again at 2, 4 and 7
 * seconds, with a timeout at 10 seconds. Incoming data is copied into deviceData, and an UPDATE_UI
 * message redraws the views from the Mode, MusicIdx, ColorIdx, Volume, WiFiSignal and Password
 * keys. Clicks and the seek bar write single keys through deviceControl, using the mode and index
 * fields cached from the last report to work out the next value.
 */
package com.selbenix.moudle.wm7.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

import java.util.concurrent.ConcurrentHashMap;

/**
 * One onClick switch handles every clickable view, and the seek bar reports to this same instance.
 */
public class MainControlActivity_wm7 extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private TextView remarkText, titleText, musicNameText, musicText;
	/**
	 * Last reported Mode. UPDATE_UI treats 0 as welcome, 1 as doorbell and 2 as alarm, and draws
	 * light for any other value. It stays 0 until the first report arrives.
	 */
	private int mode;
	private SeekBar volumeSeekBar;
	private CheckBox volumeCheckBox;
	private ImageButton upButton, downButton;
	private RadioButton alarmRadio, doorbellRadio, lightRadio, welcomeRadio;
	private ImageView wifiImageView, modeImageView;
	private GizWifiDevice device;
	private Dialog passwordDialog, listDialog;
	/**
	 * Last reported MusicIdx and ColorIdx. The up and down buttons wrap them within 0..31 and
	 * 0..6.
	 */
	private int musicIndex, colorIndex;
	/**
	 * Holds exactly 32 names, one per MusicIdx value, so musicNames[MusicIdx] is a direct lookup.
	 */
	private String[] musicNames = new String[32];
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_control_wm7);

		// onResume skips its setup when this is null.
		device = getIntent().getParcelableExtra("GizWifiDevice");
		// Copies the first 32 entries of the array, so arraycopy throws if music_list has fewer
		// than 32.
		System.arraycopy(getResources().getStringArray(R.array.music_list), 0, musicNames, 0, 32);

		initViews();
	}

	private void initViews() {
		ImageView backImageView = (ImageView) this.findViewById(R.id.iv_back);
		remarkText = (TextView) this.findViewById(R.id.tv_remark);
		titleText = (TextView) this.findViewById(R.id.tvTitle_name);
		ImageView settingsImageView = (ImageView) this.findViewById(R.id.iv_settings);
		LinearLayout bellLayout = (LinearLayout) this.findViewById(R.id.ll_bell);
		LinearLayout remoteLayout = (LinearLayout) this.findViewById(R.id.ll_remote);
		LinearLayout reportLayout = (LinearLayout) this.findViewById(R.id.ll_report);
		RelativeLayout musicLayout = (RelativeLayout) this.findViewById(R.id.rl_music);
		wifiImageView = (ImageView) this.findViewById(R.id.iv_wifi);
		musicText = (TextView) this.findViewById(R.id.tv_music);
		musicNameText = (TextView) this.findViewById(R.id.tv_music_name);
		volumeSeekBar = (SeekBar) this.findViewById(R.id.seekbar_musicVolume);
		volumeCheckBox = (CheckBox) this.findViewById(R.id.iv_mute);
		upButton = (ImageButton) this.findViewById(R.id.ib_up);
		downButton = (ImageButton) this.findViewById(R.id.ib_down);
		ImageButton leftButton = (ImageButton) this.findViewById(R.id.ib_left);
		ImageButton rightButton = (ImageButton) this.findViewById(R.id.ib_right);
		modeImageView = (ImageView) this.findViewById(R.id.iv_mode);
		alarmRadio = (RadioButton) this.findViewById(R.id.cb_alarm);
		doorbellRadio = (RadioButton) this.findViewById(R.id.cb_doorbell);
		lightRadio = (RadioButton) this.findViewById(R.id.cb_light);
		welcomeRadio = (RadioButton) this.findViewById(R.id.cb_welcome);

		backImageView.setOnClickListener(this);
		settingsImageView.setOnClickListener(this);
		bellLayout.setOnClickListener(this);
		remoteLayout.setOnClickListener(this);
		reportLayout.setOnClickListener(this);
		musicLayout.setOnClickListener(this);
		modeImageView.setOnClickListener(this);
		volumeCheckBox.setOnClickListener(this);
		upButton.setOnClickListener(this);
		downButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		volumeSeekBar.setOnSeekBarChangeListener(this);
		alarmRadio.setOnClickListener(this);
		doorbellRadio.setOnClickListener(this);
		welcomeRadio.setOnClickListener(this);
		lightRadio.setOnClickListener(this);

		// Created once here and reused every time onResume shows it while status is pending.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.loging));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.iv_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.putExtra("GizWifiDevice", device);
			this.startActivity(intent);
			break;
		case R.id.ll_bell:
			intent = new Intent(this, DoorBellActivity.class);
			intent.putExtra("GizWifiDevice", device);
			this.startActivity(intent);
			break;
		case R.id.rl_music:
			// The list only opens in doorbell (1) or light (3) mode; in the other modes tapping
			// the area does nothing.
			if (mode == 1) {
				listDialog = DialogUtil.createListDialog(MainControlActivity_wm7.this, getString(R.string.music_list), musicNames, musicIndex,
						new DialogUtil.ItemSelectListener() {

							@Override
							public void onItemSelected(String item) {
							}

							@Override
							public void onConfirm(String item) {
								// Writes the position of the chosen name; findMusicIndex returns 0
								// when the name is not found.
								deviceControl.write(device, "MusicIdx", findMusicIndex(item));
							}
						});
				listDialog.show();
			} else if (mode == 3) {
				listDialog = DialogUtil.createListDialog(MainControlActivity_wm7.this, getString(R.string.light_color_list), getResources()
						.getStringArray(R.array.color_list), colorIndex, new DialogUtil.ItemSelectListener() {

					@Override
					public void onItemSelected(String item) {
					}

					@Override
					public void onConfirm(String item) {
						deviceControl.write(device, "ColorIdx", findColorIndex(item));
					}
				});
				listDialog.show();
			}
			break;
		case R.id.iv_mute:
			// By the time onClick runs, the box has already toggled. Checking it writes volume 4
			// and unchecking writes 0, and the next report resyncs the box and the seek bar.
			if (volumeCheckBox.isChecked()) {
				deviceControl.write(device, "Volume", 4);
			} else {
				deviceControl.write(device, "Volume", 0);
			}
			break;
		case R.id.iv_mode:
			// Writes the current mode back unchanged.
			deviceControl.write(device, "Mode", mode);
			break;
		case R.id.ib_up:
			// Up steps to the previous index and wraps at the start. Music 5 goes to 4 and music 0
			// goes to 31; color 0 goes to 6.
			if (mode == 1) {
				if (musicIndex == 0) {
					deviceControl.write(device, "MusicIdx", musicIndex + 31);
				} else {
					deviceControl.write(device, "MusicIdx", musicIndex - 1);
				}
			} else if (mode == 3) {
				if (colorIndex == 0) {
					deviceControl.write(device, "ColorIdx", colorIndex + 6);
				} else {
					deviceControl.write(device, "ColorIdx", colorIndex - 1);
				}
			}
			break;
		case R.id.ib_down:
			// Down steps to the next index and wraps at the end. Music 31 goes to 0 and color 6
			// goes to 0.
			if (mode == 1) {
				if (musicIndex == 31) {
					deviceControl.write(device, "MusicIdx", musicIndex - 31);
				} else {
					deviceControl.write(device, "MusicIdx", musicIndex + 1);
				}
			} else if (mode == 3) {
				if (colorIndex == 6) {
					deviceControl.write(device, "ColorIdx", colorIndex - 6);
				} else {
					deviceControl.write(device, "ColorIdx", colorIndex + 1);
				}
			}
			break;
		case R.id.ib_left:
			// Left cycles the modes downward with wraparound, so 0 goes to 3 and 2 goes to 1.
			if (mode == 0) {
				deviceControl.write(device, "Mode", mode + 3);
			} else {
				deviceControl.write(device, "Mode", mode - 1);
			}
			break;
		case R.id.ib_right:
			// Right cycles the modes upward, so 3 goes back to 0.
			if (mode == 3) {
				deviceControl.write(device, "Mode", mode - 3);
			} else {
				deviceControl.write(device, "Mode", mode + 1);
			}
			break;
		case R.id.ll_remote:
			intent = new Intent(this, RemoteActivity.class);
			intent.putExtra("GizWifiDevice", device);
			this.startActivity(intent);
			break;
		case R.id.ll_report:
			intent = new Intent(this, ReportActivity.class);
			intent.putExtra("GizWifiDevice", device);
			this.startActivity(intent);
			break;
		// Each radio writes the same mode number that UPDATE_UI uses to check that radio.
		case R.id.cb_welcome:
			deviceControl.write(device, "Mode", 0);
			break;
		case R.id.cb_doorbell:
			deviceControl.write(device, "Mode", 1);
			break;
		case R.id.cb_alarm:
			deviceControl.write(device, "Mode", 2);
			break;
		case R.id.cb_light:
			deviceControl.write(device, "Mode", 3);
			break;
		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Volume is sent once when the drag ends, not on every progress step.
		deviceControl.write(device, "Volume", seekBar.getProgress());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (device != null) {
			// The listener is registered before any status request, so replies reach
			// onDeviceDataReceived.
			device.setListener(deviceListener);
			DialogUtil.showDialog(this, progressDialog);

			// The first report that carries data removes the remaining polls and the timeout. If
			// no report arrives, the 10 s message dismisses the progress dialog and shows a toast.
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
		DialogUtil.dismiss(progressDialog, passwordDialog, listDialog);
		// Drops pending polls and the timeout so they cannot fire after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		device.setSubscribe(false);
		device.setListener(null);
	}

	// Asks for the password unless the device reports the default one or the locally stored one
	protected void showPasswordDialog(final String devicePassword) {
		// An empty device password skips the check entirely.
		if (!StringUtil.isEmpty(devicePassword)) {
			final String did = device.getDid();
			// Only the first four characters of the stored password are compared, matching the
			// 4-character input the dialog takes.
			String localPassword = settingManager.getDevicePassword(did).substring(0, 4);
			// The dialog is not recreated while one is already on screen, because each report
			// calls this method again.
			if (!devicePassword.equals("1234") && !devicePassword.equals(localPassword)
					&& (passwordDialog == null || !passwordDialog.isShowing())) {
				passwordDialog = DialogUtil.createPasswordDialog(MainControlActivity_wm7.this, devicePassword, new InputCallback() {

					@Override
					public void onInput(String content, DialogInterface dialog) {
						// The entered text is saved for this did, so the next report can match it
						// against the stored password.
						settingManager.setDevicePassword(did, content);
					}
				}, 4);
				DialogUtil.showDialog(this, passwordDialog);
			}
		}
	}

	@Override
	public void onDeviceDataReceived(GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap) {
		// Ignores empty maps and data for other devices, comparing dids case-insensitively. The
		// data is copied into deviceData and the UI work is posted to the handler.
		if (!dataMap.isEmpty() && device.getDid().equalsIgnoreCase(this.device.getDid())) {
			deviceData.clear();
			deviceData.putAll(dataMap);
			handler.sendEmptyMessage(Handler_key.UPDATE_UI.ordinal());
		}
	}

	/**
	 * Ordinals are used as Message.what, and handleMessage maps them back with values()[what].
	 */
	private enum Handler_key {
		UPDATE_UI, GET_STATUE, GET_STATUE_TIMEOUT
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			Handler_key key = Handler_key.values()[msg.what];
			switch (key) {
			case UPDATE_UI:
				DialogUtil.dismiss(progressDialog);
				if (deviceData != null && deviceData.size() > 0) {
					handler.removeMessages(Handler_key.GET_STATUE_TIMEOUT.ordinal());
					handler.removeMessages(Handler_key.GET_STATUE.ordinal());
					try {
						// The raw Password bytes are hex-encoded before being compared in
						// showPasswordDialog.
						String password = BitStringUtil.bytesToHex((byte[]) deviceData.get("Password"));
						showPasswordDialog(password);

						if (StringUtil.isEmpty(device.getRemark())) {
							remarkText.setText(device.getProductName());
						} else {
							remarkText.setText(device.getRemark());
						}

						wifiImageView.setImageLevel(R.drawable.wifi_signal_wm7);
						// The drawable's level is taken from the reported WiFiSignal.
						wifiImageView.setImageLevel(Integer.parseInt(deviceData.get("WiFiSignal") + ""));
						// Values are parsed through string concatenation, so any boxed number type
						// works. A parse failure jumps to the catch and leaves the later views
						// unchanged.
						mode = Integer.parseInt(deviceData.get("Mode") + "");
						musicIndex = Integer.parseInt(deviceData.get("MusicIdx") + "");
						colorIndex = Integer.parseInt(deviceData.get("ColorIdx") + "");
						if (mode == 0) {
							modeImageView.setImageResource(R.drawable.mode_welcome_selector);
							titleText.setText(getString(R.string.mode_welcome));
							musicNameText.setText(getString(R.string.currentMusic));
							musicText.setText(getString(R.string.music_welcome));
							musicText.setEnabled(true);

							welcomeRadio.setChecked(true);
							alarmRadio.setChecked(false);
							doorbellRadio.setChecked(false);
							lightRadio.setChecked(false);

							upButton.setVisibility(View.INVISIBLE);
							downButton.setVisibility(View.INVISIBLE);
						} else if (mode == 1) {
							modeImageView.setImageResource(R.drawable.mode_bell_selector);
							titleText.setText(getString(R.string.mode_doorbell));
							musicNameText.setText(getString(R.string.currentMusic));
							// An index outside 0..31 throws here and is caught below.
							musicText.setText(musicNames[musicIndex]);
							musicText.setEnabled(true);

							welcomeRadio.setChecked(false);
							doorbellRadio.setChecked(true);
							alarmRadio.setChecked(false);
							lightRadio.setChecked(false);

							upButton.setVisibility(View.VISIBLE);
							downButton.setVisibility(View.VISIBLE);
						} else if (mode == 2) {
							modeImageView.setImageResource(R.drawable.mode_alarm_selector);
							titleText.setText(getString(R.string.mode_alarm));
							musicNameText.setText(getString(R.string.currentMusic));
							musicText.setText(getString(R.string.music_wuwuwu));
							musicText.setEnabled(true);

							welcomeRadio.setChecked(false);
							alarmRadio.setChecked(true);
							doorbellRadio.setChecked(false);
							lightRadio.setChecked(false);

							upButton.setVisibility(View.INVISIBLE);
							downButton.setVisibility(View.INVISIBLE);
						} else {
							modeImageView.setImageResource(R.drawable.light_level);
							titleText.setText(getString(R.string.mode_light));
							modeImageView.setImageLevel(colorIndex);
							musicNameText.setText(getString(R.string.currentColor));
							musicText.setText(getColorName(colorIndex));

							upButton.setVisibility(View.VISIBLE);
							downButton.setVisibility(View.VISIBLE);

							musicText.setEnabled(false);

							welcomeRadio.setChecked(false);
							alarmRadio.setChecked(false);
							doorbellRadio.setChecked(false);
							lightRadio.setChecked(true);
						}
						int volume = Integer.parseInt(deviceData.get("Volume") + "");
						volumeSeekBar.setProgress(volume);
						// The mute box shows checked whenever volume is non-zero, so checked means
						// sound on.
						volumeCheckBox.setChecked(volume != 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case GET_STATUE:
				if (device != null) {
					// The reply arrives later through onDeviceDataReceived, not as a return value.
					deviceControl.requestStatus(device);
				}
				break;
			case GET_STATUE_TIMEOUT:
				DialogUtil.dismiss(progressDialog);
				ToastUtil.show(MainControlActivity_wm7.this, R.string.no_data_response);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Looks up the name by position in color_list and throws for an index outside the array.
	 */
	private String getColorName(int i) {
		return getResources().getStringArray(R.array.color_list)[i];
	}

	/**
	 * Linear search by name. An unknown name maps to 0, and with duplicate names the first one
	 * wins.
	 */
	private int findMusicIndex(String s) {
		for (int j = 0; j < musicNames.length; j++) {
			if (s.equals(musicNames[j])) {
				return j;
			}
		}
		return 0;
	}

	/**
	 * Reloads color_list on each call and searches it the same way as findMusicIndex.
	 */
	private int findColorIndex(String s) {
		String[] colors = getResources().getStringArray(R.array.color_list);
		for (int j = 0; j < colors.length; j++) {
			if (s.equals(colors[j])) {
				return j;
			}
		}
		return 0;
	}
}
