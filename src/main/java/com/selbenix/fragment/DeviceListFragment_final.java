/*
 * Shows the user's devices in one pull-to-refresh list and turns taps on its rows into the
 * matching screen. Cloud devices are opened, bound or unbound; devices found on the LAN go to a
 * contact-adding screen; saved contacts are monitored, called or deleted. The host MainActivity
 * supplies the cloud list through setDevices and does the binding, unbinding and opening, while
 * DeviceManager holds the contacts and local search results the adapter shows. A broadcast
 * receiver, registered in onCreateView and removed in onDestroy, redraws the list on contact and
 * search events. It also runs a password check whose reply, gated by isResume, isCancel and
 * tempContact, opens the device settings screen.
 */
package com.selbenix.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.jwkj.CallActivity;
import com.jwkj.activity.AddApDeviceActivity;
import com.jwkj.activity.AddContactNextActivity;
import com.jwkj.activity.ApMonitorActivity;
import com.jwkj.activity.MainControlActivity;
import com.jwkj.data.APContact;
import com.jwkj.data.ApContactStore;
import com.jwkj.data.Contact;
import com.jwkj.entity.LocalDevice;
import com.jwkj.global.DeviceManager;
import com.jwkj.global.NpcCommon;
import com.jwkj.state.ActivityState;
import com.jwkj.utils.ApNameChecker;
import com.jwkj.utils.FileUtils;
import com.mipc.sdk.MipcConfig;
import com.mipc.sdk.MipcLauncher;
import com.p2p.core.P2PManager;
import com.selbenix.activity.MainActivity;
import com.selbenix.adapter.DeviceListAdapter2;
import com.selbenix.moudle.g18.kr8218.LoginActivity;
import com.selbenix.moudle.g19.g19.loginActivity;
import com.selbenix.moudle.gd13.activity.DeviceControlActivity_GD13;
import com.selbenix.moudle.k5.device.MainControlActivity_K5;
import com.selbenix.moudle.k7.activity.MainControlActivity_K7;
import com.selbenix.moudle.w1.activity.control.MainControlActivity_W1;
import com.selbenix.moudle.w1.widget.RefreshableListView;
import com.selbenix.moudle.w18.activity.MainControlActivity_W18;
import com.selbenix.moudle.w19.MainControlActivity_W19;
import com.selbenix.moudle.w2.activity.W2ControlActivity;
import com.selbenix.moudle.wm522.activity.MainControlActivity_wm522;
import com.selbenix.moudle.wm7.activity.MainControlActivity_wm7;
import com.selbenix.moudle.wp6.activity.device.DeviceControlActivity_WP6;
import com.selbenix.onboarding.ConfigDevice1Activity;
import com.selbenix.smarthome.R;
import com.util.ActivityLauncher;
import com.util.DialogUtil;
import com.util.NetworkUtils;
import com.util.ToastUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class DeviceListFragment_final extends Fragment {
    private RefreshableListView deviceListView;
    private DeviceListAdapter2 deviceAdapter;
    /**
     * Device of the last tapped or long-pressed cloud row. The confirm button of netErrorDialog
     * unbinds whatever this field holds at the moment it is pressed.
     */
    private GizWifiDevice selectedDevice = null;
    private MainActivity mainActivity;
    private Handler refreshHandler;
    private Dialog contactDialog;
    /**
     * True between onResume and onPause; password-check replies that arrive while it is false are
     * ignored.
     */
    private boolean isResume;
    private ProgressDialog progressDialog;
    /**
     * Set by the progress dialog's cancel listener, so that a late password reply for a cancelled
     * check is dropped; it is reset each time a new check starts.
     */
    private boolean isCancel;
    /**
     * Contact whose password is being checked. It is set from the ENTER_DEVICE_SETTING broadcast,
     * then passed to the control screen on success or resent on retry.
     */
    private Contact tempContact;
    private Dialog netErrorDialog;
    /**
     * Records that registerAlarmReceiver ran, so onDestroy unregisters only a receiver that was
     * registered.
     */
    private boolean isSetReceiver = false;

    public DeviceListFragment_final() {
        isResume = false;
        isCancel = false;
        tempContact = null;
        this.isSetReceiver = false;
        // The no-argument Handler binds to the Looper of the thread that creates the fragment.
        // Every message, whatever its content, only redraws the adapter; deleteContact is given
        // this handler so the list can be redrawn after a removal.
        refreshHandler = new Handler() {
            public void handleMessage(Message msg) {
                deviceAdapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.activity_devicelist, null);

        // mainActivity must be set before initViews and registerAlarmReceiver, since both use it;
        // the cast requires the fragment to be hosted by MainActivity.
        this.mainActivity = (MainActivity) getActivity();
        initViews(view);
        registerAlarmReceiver();
        DeviceManager deviceManager = DeviceManager.getInstance();
        // Every view creation starts a contact reload and a local network search. The receiver's
        // contacts-refresh and search-end broadcasts redraw the adapter.
        deviceManager.refreshContacts();
        deviceManager.searchLocalDevices();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResume = true;
        // ActivityState's flag is set true here and false in onPause, mirroring isResume for code
        // outside this fragment.
        ActivityState.setActive(true);
        // Each resume asks the host to reload its device list; setDevices is the public way a
        // cloud list gets into the adapter.
        mainActivity.updateDeviceList();

    }

    @Override
    public void onPause() {
        super.onPause();
        this.isResume = false;
        ActivityState.setActive(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses all three dialogs the fragment may own, so none of them outlives the fragment.
        DialogUtil.dismiss(this.netErrorDialog, this.progressDialog, this.contactDialog);
        if (this.isSetReceiver) {
            // Unregisters on the same MainActivity the receiver was registered with in
            // registerAlarmReceiver.
            this.mainActivity.unregisterReceiver(this.alarmReceiver);
        }
    }


    private void initViews(View rootView) {
        // The add button always starts device onboarding at ConfigDevice1Activity.
        rootView.findViewById(R.id.ivAdd).setOnClickListener(new View.OnClickListener() {
                                                                                public void onClick(View v) {
                                                                                    ActivityLauncher.getInstance().launch(mainActivity, ConfigDevice1Activity.class);

                                                                                }
                                                                            }
        );
        this.deviceListView = rootView.findViewById(R.id.lvDevices);
        // One shared confirm dialog, built once. Confirming dismisses it, then shows only a toast
        // when there is no network, and otherwise asks MainActivity to unbind selectedDevice. It
        // is shown both when a bound device is long-pressed and when a tapped device is neither
        // online nor controlled.
        this.netErrorDialog = DialogUtil.createConfirmDialog(this.mainActivity,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        if (!NetworkUtils.isConnected(mainActivity)) {
                            ToastUtil.show(mainActivity, getResources().getString(R.string.wlwlj));
                            return;
                        }
                        mainActivity.unbindDevice(selectedDevice);
                    }
                });

        this.deviceAdapter = new DeviceListAdapter2(this.mainActivity);
        this.deviceListView.setAdapter(this.deviceAdapter);
        // A pull asks MainActivity for a fresh list and runs RefreshDevicesTask in the background;
        // the pull indicator stays until setDevices next runs.
        this.deviceListView.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
            public void onRefresh(RefreshableListView listView) {
                mainActivity.updateDeviceList();
                new RefreshDevicesTask().execute();
            }
        });
        this.deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are offset by one from adapter items, so position 1 maps to item
                // 0. dataType then picks the row kind: 1 rows hold a GizWifiDevice, 3 rows a
                // Contact, and -1 stands for no item.
                DeviceListAdapter2.DeviceItem deviceItem = deviceAdapter.getDeviceItem(position - 1);
                int dataType = -1;
                if (deviceItem != null)
                    dataType = deviceItem.dataType;
                if (dataType == 1) {
                    selectedDevice = (GizWifiDevice) deviceItem.data;
                    // Only bound devices offer the unbind dialog on long press; unbound ones are
                    // ignored.
                    if ((selectedDevice != null) && (selectedDevice.isBind()))
                        DialogUtil.showDialog(mainActivity, netErrorDialog);
                } else if (dataType == 3) {
                    final Contact contact = (Contact) deviceItem.data;
                    final int index = deviceAdapter.indexOfContact(contact);
                    // Long press offers deletion only for contacts whose onLineState is 1;
                    // contacts in any other state get the same delete dialog from a plain tap
                    // instead.
                    if (contact.onLineState == 1) {
                        contactDialog = DialogUtil.createConfirmDialog(mainActivity,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // index is captured when the dialog is built, so deletion
                                        // uses the position the contact had at long-press time.
                                        // refreshHandler is handed over so the adapter can be
                                        // redrawn.
                                        DeviceManager.getInstance().deleteContact(contact, index, refreshHandler);
                                        // Also deletes the contact's local folder; for example,
                                        // user "u1" and contact "123" give
                                        // /sdcard/SmartHome/u1/123.
                                        FileUtils.delete(new File("/sdcard/SmartHome/" + NpcCommon.userId + "/" + contact.contactId));
                                        dialog.dismiss();
                                    }
                                });
                        DialogUtil.showDialog(mainActivity, contactDialog);
                    }
                }
                // Returning true consumes the long press, so onItemClick does not also fire for
                // it.
                return true;
            }
        });
        this.deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                int dataType;
                DeviceListAdapter2.DeviceItem deviceItem = deviceAdapter.getDeviceItem(position - 1);
                if (deviceItem != null) {
                    // The list is disabled for two seconds after each tap, so repeated taps in
                    // that window cannot open a screen twice.
                    deviceListView.setEnabled(false);
                    deviceListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deviceListView.setEnabled(true);
                        }
                    }, 2000L);
                    dataType = deviceItem.dataType;

                    if (dataType == 1) {
                        selectedDevice = (GizWifiDevice) deviceItem.data;
                        if (selectedDevice != null) {
                            // Only devices reported online or controlled can be opened (if bound)
                            // or bound (if not). Any other net status shows the unbind dialog
                            // instead.
                            if ((GizWifiDeviceNetStatus.GizDeviceOnline == selectedDevice.getNetStatus()) || (GizWifiDeviceNetStatus.GizDeviceControlled == selectedDevice.getNetStatus()))
                                if (selectedDevice.isBind())
                                    mainActivity.openDevice(selectedDevice);
                                else
                                    mainActivity.bindDevice(selectedDevice);
                            else
                                DialogUtil.showDialog(mainActivity, netErrorDialog);
                        }

                    } else if (dataType == 2) {
                        // dataType 2 rows hold a LocalDevice from the network search. Its fields
                        // are copied into a new Contact, which the next screen receives.
                        LocalDevice localDevice = (LocalDevice) deviceItem.data;
                        Contact localContact = new Contact();
                        localContact.contactId = localDevice.contactId;
                        localContact.contactName = localDevice.contactName;
                        localContact.contactType = localDevice.contactType;
                        localContact.contactFlag = localDevice.contactFlag;
                        localContact.messageCount = 0;
                        localContact.activeUser = NpcCommon.userId;
                        localContact.rtspflag = localDevice.rtspFlag;
                        // The host address is read before the fallback branch below may replace
                        // ipadressAddress, so ipFlag always comes from the scanned address.
                        String ipString = localDevice.address.getHostAddress();
                        localContact.ipadressAddress = localDevice.address;
                        Intent intent = new Intent();
                        // The device flag picks the screen: 1 opens AddContactNextActivity without
                        // password creation, 0 opens it with password creation, and any other
                        // value goes to AddApDeviceActivity.
                        if (localDevice.getFlag() == 1) {
                            intent.setClass(mainActivity,
                                    AddContactNextActivity.class);
                            intent.putExtra("isCreatePassword", false);
                        } else if (localDevice.getFlag() == 0) {
                            intent.setClass(mainActivity,
                                    AddContactNextActivity.class);
                            intent.putExtra("isCreatePassword", true);
                        } else {
                            try {
                                localContact.ipadressAddress = InetAddress.getByName("192.168.1.1");
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            }
                            intent.setClass(mainActivity,
                                    AddApDeviceActivity.class);
                            intent.putExtra("isCreatePassword", false);
                            // isAPModeConnect is 1 only when the name passes ApNameChecker and a
                            // saved APContact with a non-empty password exists; in that case the
                            // password is copied into the contact. Every other case sends 0.
                            if (ApNameChecker.getInstance().isApName(localContact.contactName)) {
                                APContact apContact = ApContactStore.findApContact(
                                        mainActivity, NpcCommon.userId,
                                        localContact.contactId);
                                if ((apContact != null) && (apContact.Pwd != null) && (apContact.Pwd.length() > 0)) {
                                    localContact.contactPassword = apContact.Pwd;
                                    intent.putExtra("isAPModeConnect", 1);
                                } else {
                                    intent.putExtra("isAPModeConnect", 0);
                                }
                            } else {
                                intent.putExtra("isAPModeConnect", 0);
                            }
                        }
                        intent.putExtra("contact", localContact);
                        intent.putExtra("ipFlag", ipString.substring(
                                ipString.lastIndexOf(".") + 1, ipString.length()));
                        mainActivity.startActivity(intent);
                    } else if (dataType == 3) {
                        final Contact contact = (Contact) deviceItem.data;
                        final int pos = deviceAdapter.indexOfContact(contact);
                        // A contact whose onLineState is 1 is opened; a contact in any other state
                        // is offered for deletion.
                        if (contact.onLineState == 1) {
                            if (contact.isConnectApWifi) {
                                ToastUtil.show(mainActivity, R.string.change_phone_net);
                            } else {
                                // If the local search also found this contact, it goes to
                                // AddContactNextActivity with password creation, carrying only its
                                // ID and type. Otherwise handleContactClick chooses the screen.
                                LocalDevice localDevice = DeviceManager.getInstance().findLocalDevice(contact.contactId);
                                if (localDevice != null) {
                                    Contact localContact = new Contact();
                                    localContact.contactId = localDevice.contactId;
                                    localContact.contactType = localDevice.contactType;
                                    localContact.messageCount = 0;
                                    localContact.activeUser = NpcCommon.userId;
                                    Intent intent = new Intent();
                                    intent.setClass(mainActivity,
                                            AddContactNextActivity.class);
                                    intent.putExtra("isCreatePassword", true);
                                    intent.putExtra("contact", localContact);
                                    String ipString = localDevice.address.getHostAddress();
                                    intent.putExtra("ipFlag", ipString.substring(ipString.lastIndexOf(".") + 1, ipString.length()));
                                    mainActivity.startActivity(intent);
                                } else {
                                    handleContactClick(contact);
                                }
                            }
                        } else {
                            contactDialog = DialogUtil.createConfirmDialog(mainActivity,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Same delete path as the long press: DeviceManager
                                            // removes the contact at its recorded index, and its
                                            // local folder is deleted.
                                            DeviceManager.getInstance().deleteContact(contact, pos, refreshHandler);
                                            FileUtils.delete(new File("/sdcard/SmartHome/" + NpcCommon.userId + "/" + contact.contactId));
                                            dialog.dismiss();
                                        }
                                    });
                            DialogUtil.showDialog(mainActivity, contactDialog);
                        }
                    }
                }
            }
        });

        String productName = "W18";
        if (productName.equals("WP6") || productName.equals("WP7")) {
            ImageView ivMipc = rootView.findViewById(R.id.ivMIPC);
            ivMipc.setVisibility(View.VISIBLE);
            ivMipc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<PackageInfo> packInfo = mainActivity.getPackageManager().getInstalledPackages(0);
                    boolean install = false;
                    for (int i = 0; i < packInfo.size(); i++) {
                        String pn = packInfo.get(i).packageName;
                        if (pn.equals("com.mining.app.mipca")) {
                            install = true;
                            break;
                        }
                    }
                    if (install) {
                        MipcConfig mipcConfig = new MipcConfig();
                        //mipc工程包名
                        mipcConfig.packageName = "mining.mipc";
                        // mipc工程urlscheme
                        mipcConfig.urlScheme = "mipc";
                        mipcConfig.context = mainActivity;
                        //设备云id
                        mipcConfig.deviceId = "";
                        // 设备产品id
                        mipcConfig.productId = "";
                        // 设备小机的mac地址
                        mipcConfig.macAddress = "";
                        //添加设备接口
                        new MipcLauncher(mipcConfig);
                    } else {
                        ToastUtil.show(mainActivity, getString(R.string.install_app_first));
                    }
                }
            });
        }

        if ("W18".equals("W18")) {
            // The entry is made visible. Tapping it starts LoginActivity and finishes
            // MainActivity, so the device list is left behind.
            final TextView tvSMS = rootView.findViewById(R.id.tv_sms);
            tvSMS.setVisibility(View.VISIBLE);
            tvSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(mainActivity, LoginActivity.class));
                    mainActivity.finish();
                }
            });
        } else if ("W18".equals("W19") || "W18".equals("K7") || "W18".equals("K5") || "W18".equals("W2")) {
            final TextView tvSMS = rootView.findViewById(R.id.tv_sms);
            tvSMS.setVisibility(View.VISIBLE);
            tvSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(mainActivity, loginActivity.class));
                    mainActivity.finish();
                }
            });
        }
    }

    public void setDevices(List<GizWifiDevice> devices) {
        // Stops the pull indicator first if a pull started this update, then hands the new cloud
        // device list to the adapter.
        if (deviceListView.isRefreshing()) {
            deviceListView.finishRefresh();
        }
        deviceAdapter.updateDevices(devices);

    }

    /**
     * Runs on a background thread. Only doInBackground is overridden and its result is always
     * null, so the task changes no view by itself.
     */
    private class RefreshDevicesTask extends AsyncTask<Void, Void, String[]> {

        protected String[] doInBackground(Void[] params) {
            DeviceManager deviceManager = DeviceManager.getInstance();
            // A search always runs. Contacts are reloaded and their states requested only when at
            // least one contact exists, and then the thread waits one second before finishing.
            deviceManager.searchLocalDevices();
            if (deviceManager.getContactCount() != 0) {
                deviceManager.refreshContacts();
                deviceManager.requestFriendsState();
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Picks the control screen by exact product name; for example, "W10" opens the W1 screen and
     * "KR-W2-V" the W2 screen. A name that matches none of the branches leaves controlIntent null,
     * and nothing is started.
     */
    public void openDeviceControl(GizWifiDevice gizWifiDevice) {
        Intent controlIntent = null;
        if (gizWifiDevice.getProductName().equals("W1") || gizWifiDevice.getProductName().equals("W10")) {
            controlIntent = new Intent(mainActivity, MainControlActivity_W1.class);
        } else if (gizWifiDevice.getProductName().equals("KR-S72")) {
            controlIntent = new Intent(mainActivity, com.selbenix.moudle.s72.MainControlActivity.class);
        } else if (gizWifiDevice.getProductName().equals("KR-W2-V") || gizWifiDevice.getProductName().equals("W2")) {
            controlIntent = new Intent(mainActivity, W2ControlActivity.class);
        } else if (gizWifiDevice.getProductName().equals("W18")) {
            controlIntent = new Intent(mainActivity, MainControlActivity_W18.class);
        } else if (gizWifiDevice.getProductName().equals("W19")) {
            controlIntent = new Intent(mainActivity, MainControlActivity_W19.class);
        } else if (gizWifiDevice.getProductName().equals("K7")) {
            controlIntent = new Intent(mainActivity, MainControlActivity_K7.class);
        } else if (gizWifiDevice.getProductName().equals("GD13")) {
            controlIntent = new Intent(mainActivity, DeviceControlActivity_GD13.class);
        } else if (gizWifiDevice.getProductName().equals("K5")) {
            controlIntent = new Intent(mainActivity, MainControlActivity_K5.class);
        } else if (gizWifiDevice.getProductName().equals("WP6") || gizWifiDevice.getProductName().equals("WP7")) {
            controlIntent = new Intent(mainActivity, DeviceControlActivity_WP6.class);
        } else if (gizWifiDevice.getProductName().equals("WM7")) {
            controlIntent = new Intent(mainActivity, MainControlActivity_wm7.class);
        } else if (gizWifiDevice.getProductName().equals("WM522")) {
            controlIntent = new Intent(mainActivity, MainControlActivity_wm522.class);
        }
        if (controlIntent != null) {
            // The device travels to the control screen as the "GizWifiDevice" extra.
            controlIntent.putExtra("GizWifiDevice", gizWifiDevice);
            startActivity(controlIntent);
        }
    }


    private void handleContactClick(final Contact contact) {
        // Contacts of types 2, 7 and 5 are handled only when the local search did not find them;
        // if the search found them, nothing happens here.
        if (contact.contactType == 2 || contact.contactType == 7 || contact.contactType == 5) {
            LocalDevice localDevice = DeviceManager.getInstance().findLocalDevice(contact.contactId);
            if (localDevice == null) {
                // Opening ApMonitorActivity with connect type 0 needs both a non-empty ID and a
                // non-empty password. A missing ID or password shows the matching error toast
                // instead.
                if (contact.contactId != null && !contact.contactId.equals("")) {
                    if (contact.contactPassword != null && !contact.contactPassword.equals("")) {
                        Intent intent = new Intent();
                        intent.setClass(mainActivity, ApMonitorActivity.class);
                        intent.putExtra("contact", contact);
                        intent.putExtra("connectType", 0);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainActivity.startActivity(intent);
                    } else {
                        ToastUtil.show(mainActivity, R.string.password_error);
                        return;
                    }
                } else {
                    ToastUtil.show(mainActivity, R.string.username_error);
                    return;
                }

            }

        } else {
            // Type 3 contacts with a non-empty ID start an outgoing call in CallActivity with type
            // 0; an empty ID only shows the username error.
            if (contact.contactType == 3) {
                if (contact.contactId != null && !contact.contactId.equals("")) {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, CallActivity.class);
                    intent.putExtra("callId", contact.contactId);
                    intent.putExtra("contact", contact);
                    intent.putExtra("isOutCall", true);
                    intent.putExtra("type", 0);
                    mainActivity.startActivity(intent);
                    return;
                }

                ToastUtil.show(mainActivity, R.string.username_error);
                return;
            }
            // The toast does not end the method, so the monitor below may still open.
            if (contact.isConnectApWifi) {
                ToastUtil.show(mainActivity, R.string.change_phone_net);
            }
            // contactId must parse as a decimal int here. IDs below 256, such as "12", open
            // ApMonitorActivity, while larger ones, such as "300", start nothing.
            if (Integer.parseInt(contact.contactId) < 256) {
                Intent intent = new Intent();
                intent.setClass(mainActivity, ApMonitorActivity.class);
                intent.putExtra("contact", contact);
                intent.putExtra("connectType", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity.startActivity(intent);
            }


        }
    }


    /**
     * Receives the seven actions added in registerAlarmReceiver. Because it is registered on
     * MainActivity without a handler, onReceive runs on the main thread and can touch views and
     * dialogs directly.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.annke.annke_alarm.refresh.contants")) {
                // A contacts-refresh broadcast reloads contacts in DeviceManager before redrawing;
                // friends-state and search-end broadcasts only redraw.
                DeviceManager.getInstance().refreshContacts();

                deviceAdapter.refresh();

            } else if (intent
                    .getAction()
                    .equals("com.annke.annke_alarm.GET_FRIENDS_STATE")) {
                deviceAdapter.refresh();

            } else if (intent
                    .getAction()
                    .equals("com.annke.annke_alarm.LOCAL_DEVICE_SEARCH_END")) {
                deviceAdapter.refresh();
            } else if (intent
                    .getAction()
                    .equals("com.annke.annke_alarm.RET_GET_REMOTE_DEFENCE")) {
                int state = intent.getIntExtra("state", -1);
                String contactId = intent.getStringExtra("contactId");
                // Replies for contact ID "1" are ignored entirely.
                if (contactId.equals("1")) {
                    return;
                }
                // The error toasts for states 4 and 3 appear only when the contact's
                // isClickGetDefenceState flag is set. The flag is then cleared, so one request
                // shows at most one toast, and the list is redrawn in every case that passes the
                // ID check.
                Contact c = DeviceManager.getInstance().findContactById(contactId);
                if (state == 4) {
                    if (c != null && c.isClickGetDefenceState) {
                        ToastUtil.show(mainActivity, R.string.net_error);
                    }
                } else if (state == 3) {
                    if (c != null && c.isClickGetDefenceState) {
                        ToastUtil.show(mainActivity, R.string.password_error);
                    }
                }
                if (c != null && c.isClickGetDefenceState) {
                    DeviceManager.getInstance().setClickGetDefenceState(contactId, false);
                }
                deviceAdapter.notifyDataSetChanged();
            } else if (intent
                    .getAction()
                    .equals("com.annke.annke_alarm.RET_SET_REMOTE_DEFENCE")) {
                String contactId = intent.getStringExtra("contactId");
                int state = intent.getIntExtra("state", -1);
                if (state == 0) {
                    // Only a state-0 reply for contact "1" has an effect: it requests that
                    // contact's defence state again.
                    if (contactId.equals("1")) {
                        P2PManager.getInstance().getDefenceState(contactId, "0");
                        return;
                    }

                }
            } else if (intent.getAction().equals(
                    "com.annke.annke_alarm.ENTER_DEVICE_SETTING")) {
                // Stores the contact for the reply handler below, then shows a progress dialog
                // that a touch outside cannot close but Back can cancel, and sends the password
                // check.
                tempContact = (Contact) (intent.getSerializableExtra("contact"));
                progressDialog = new ProgressDialog(mainActivity, ProgressDialog.THEME_HOLO_LIGHT);
                progressDialog.setMessage(getResources().getString(
                        R.string.loading));
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                isCancel = true;
                            }
                        });
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                // isCancel is reset after the dialog is shown, so only a cancel of this check's
                // dialog can drop its reply.
                isCancel = false;
                P2PManager.getInstance().checkPassword(
                        tempContact.contactId, tempContact.contactPassword);
                // The timeout is scheduled 20 seconds after the check is sent and is not
                // rescheduled by retries.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only a check still waiting, its dialog neither closed by an answer nor
                        // cancelled, has timed out.
                        if (progressDialog.isShowing()) {
                            DialogUtil.dismiss(progressDialog);
                            ToastUtil.show(mainActivity, R.string.time_out);
                        }
                    }
                }, 20000L);
            } else if (intent.getAction().equals(
                    "com.annke.annke_alarm.ACK_RET_CHECK_PASSWORD")) {
                // Replies are handled only while the fragment is resumed and a check has been
                // started. A cancelled check's reply is dropped before its code is looked at.
                if (isResume && tempContact != null) {
                    int result = intent.getIntExtra("result", -1);
                    if (isCancel) {
                        return;
                    }
                    // result codes of the password check
                    if (result == 9997) {
                        // 9997 closes the dialog and opens MainControlActivity for tempContact
                        // with type 2.
                        DialogUtil.dismiss(progressDialog);
                        Intent controlIntent = new Intent();
                        controlIntent.setClass(mainActivity, MainControlActivity.class);
                        controlIntent.putExtra("contact", tempContact);
                        controlIntent.putExtra("type", 2);
                        mainActivity.startActivity(controlIntent);
                    } else if (result == 9999) {
                        DialogUtil.dismiss(progressDialog);
                        ToastUtil.show(mainActivity,
                                R.string.password_error);
                    } else if (result == 9998) {
                        // 9998 leaves the dialog showing and sends the same check again, so the
                        // original 20-second timeout still covers the retry. Codes not listed here
                        // also leave the dialog to that timeout.
                        if (tempContact != null) {
                            P2PManager.getInstance().checkPassword(tempContact.contactId, tempContact.contactPassword);
                        }
                    } else if (result == 9996) {
                        DialogUtil.dismiss(progressDialog);
                        ToastUtil.show(mainActivity,
                                R.string.insufficient_permissions);
                    }
                }
            }

        }
    };

    private void registerAlarmReceiver() {
        // The filter and registration are on MainActivity rather than the fragment; after
        // registration isSetReceiver is true, which onDestroy checks before unregistering.
        IntentFilter filter = new IntentFilter();
        filter
                .addAction("com.annke.annke_alarm.refresh.contants");
        filter
                .addAction("com.annke.annke_alarm.GET_FRIENDS_STATE");
        filter
                .addAction("com.annke.annke_alarm.LOCAL_DEVICE_SEARCH_END");
        filter
                .addAction("com.annke.annke_alarm.ACK_RET_CHECK_PASSWORD");
        filter
                .addAction("com.annke.annke_alarm.RET_SET_REMOTE_DEFENCE");
        filter
                .addAction("com.annke.annke_alarm.RET_GET_REMOTE_DEFENCE");
        filter
                .addAction("com.annke.annke_alarm.ENTER_DEVICE_SETTING");
        mainActivity.registerReceiver(alarmReceiver, filter);
        this.isSetReceiver = true;
    }
}
