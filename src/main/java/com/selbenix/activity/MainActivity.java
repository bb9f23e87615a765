/*
 * Shows the screen after login: a device-list fragment at first, a messages fragment made the
 * first time its tab is chosen, and a button that opens the camera list. It sets the camera code's
 * user id from the stored uid. Cloud replies come through this screen's own SDK listener, set in
 * onResume. Found devices go to the device fragment, and each bind or unbind result calls
 * updateDeviceList, whose reply comes back as another discovery. Switching tabs shows one fragment
 * and hides the other in the same container.
 */
package com.selbenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.jwkj.global.NpcCommon;
import com.selbenix.customView.MyNotifyRadioButton;
import com.selbenix.fragment.DeviceListFragment_final;
import com.selbenix.fragment.MessageListFragment;
import com.selbenix.moudle.n62biz.MonitorListActivity;
import com.selbenix.smarthome.R;

import java.util.List;

/**
 * The screen after login: the device list and the alarm messages as two tabs, and the way to the
 * camera list.
 */
public class MainActivity extends BaseActivity {

    private DeviceListFragment_final deviceListFragment;
    private MessageListFragment messageListFragment;

    /**
     * Set in onResume in place of the login listener from BaseActivity, so while this screen is in
     * front it gets device results rather than login results.
     */
    private final GizWifiSDKListener cloudListener = new GizWifiSDKListener() {
        @Override
        public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> devices) {
            // The device list is handed on whatever the result code is.
            deviceListFragment.setDevices(devices);
        }

        @Override
        public void didBindDevice(GizWifiErrorCode result, String did) {
            // Bind and unbind results are not checked; in either case the list is asked for again.
            updateDeviceList();
        }

        @Override
        public void didUnbindDevice(GizWifiErrorCode result, String did) {
            updateDeviceList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The camera code reads NpcCommon.userId, so setting it here makes that code use this
        // account's stored cameras.
        NpcCommon.userId = settingManager.getUid();
        deviceListFragment = new DeviceListFragment_final();
        // Only the device fragment is added now; the messages fragment is added the first time its
        // tab is chosen.
        getSupportFragmentManager().beginTransaction().add(R.id.fl_content, deviceListFragment).commit();

        final MyNotifyRadioButton messagesTab = (MyNotifyRadioButton) findViewById(R.id.rb_messages);
        ((RadioGroup) findViewById(R.id.rg_tabs)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_messages) {
                    // Choosing the messages tab clears its notification mark.
                    messagesTab.setShowNotify(false);
                    // The fragment is made and added on the first visit; later visits call refresh
                    // on the same fragment.
                    if (messageListFragment == null) {
                        messageListFragment = new MessageListFragment();
                        getSupportFragmentManager().beginTransaction().add(R.id.fl_content, messageListFragment).commit();
                    } else {
                        messageListFragment.refresh();
                    }
                    showTab(messageListFragment, deviceListFragment);
                } else {
                    showTab(deviceListFragment, messageListFragment);
                }
            }
        });
        findViewById(R.id.tv_cameras).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MonitorListActivity.class));
            }
        });
    }

    private void showTab(Fragment shown, Fragment hidden) {
        // Showing one fragment and hiding the other happen in one transaction, so they take effect
        // together.
        getSupportFragmentManager().beginTransaction().show(shown).hide(hidden).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume, so it replaces the login listener that BaseActivity set there.
        userManager.setListener(cloudListener);
    }

    /** Asks the cloud for the account's devices; the reply goes to the device list. */
    public void updateDeviceList() {
        userManager.getBoundDevices(settingManager.getUid(), settingManager.getToken());
    }

    public void openDevice(GizWifiDevice device) {
        // The device is subscribed before it is handed to the fragment's control screen.
        device.setSubscribe(true);
        deviceListFragment.openDeviceControl(device);
    }

    public void bindDevice(GizWifiDevice device) {
        // The result comes back in didBindDevice, which reloads the device list.
        userManager.bindDevice(settingManager.getUid(), settingManager.getToken(), device.getDid());
    }

    public void unbindDevice(GizWifiDevice device) {
        userManager.unbindDevice(settingManager.getUid(), settingManager.getToken(), device.getDid());
    }
}
