/*
 * Shows the user's devices in a pull-to-refresh list and keeps the list, a local-device count bar,
 * a network bar and an empty-state panel in step with broadcasts from the device layer. onCreate
 * registers one receiver for a set of actions, asks for device states, starts a local search and
 * then binds the views. Tapping a row stores it in contact, shows a loading dialog and asks
 * P2PManager to check the password. The reply comes back as a broadcast whose branch either opens
 * the control screen or shows an error. friendsStateReceived is shared between that receiver on
 * the main thread and RefreshTask's background wait loop.
 */
package com.selbenix.moudle.n62biz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jwkj.activity.LocalDeviceListActivity;
import com.jwkj.activity.MainControlActivity;
import com.jwkj.activity.RadarAddFirstActivity;
import com.jwkj.state.ActivityState;
import com.util.LogUtil;
import com.util.ThreadUtils;
import com.util.ToastUtil;
import com.jwkj.data.Contact;
import com.jwkj.data.DataManager;
import com.jwkj.global.DeviceManager;
import com.jwkj.global.NpcCommon;
import com.jwkj.widget.LoadingDialog;
import com.lib.pullToRefresh.PullToRefreshBase;
import com.lib.pullToRefresh.PullToRefreshListView;
import com.p2p.core.P2PManager;
import com.selbenix.smarthome.R;

import java.util.List;

/**
 * 设备监控列表
 */
public class MonitorListActivity extends Activity {

    /**
     * Not found by id; setupViews takes it from refreshListView.getRefreshableView, so it is null
     * until then.
     */
    private ListView listView;//List列表
    private PullToRefreshListView refreshListView;//下拉式List列表
    private LinearLayout netStatusBar;//网络状态提示条
    private RelativeLayout localDeviceBar;//本地设备提示条
    private TextView localDeviceCountText;//本地设备提示文本
    private ImageView backImage;//返回图标
    private Context context;//上下文
    /**
     * Created in onCreate and released in onDestroy.
     */
    private ResourceHelper resourceHelper;//资源辅助工具
    /**
     * Row last tapped, set by the item click handler. The password-reply branch reads it to build
     * the control-screen intent and ignores replies while it is null.
     */
    private Contact contact;
    private DeviceListAdapter deviceAdapter;//列表适配器
    private RelativeLayout noDeviceLayout;//无设备显示
    private Button addNoDeviceButton;//无设备时的添加按钮

    /**
     * Set once registration has run, and checked in onDestroy before unregistering.
     */
    private boolean isReceiverRegistered = false;//广播接收器是否启用

    /**
     * Set true on the main thread by the friends-state branch, then reset and polled by
     * RefreshTask on a background thread; volatile makes the main-thread write visible to the
     * polling loop.
     */
    volatile boolean friendsStateReceived = false;
    /**
     * An instance field starting true, so every new instance of this screen runs the startup
     * request block in onCreate once.
     */
    boolean firstLaunch = true;
    /**
     * Lets onResume skip the refresh on the resume that directly follows onCreate, which has
     * already started the same requests.
     */
    boolean firstResume = true;
    boolean syncPending = false;
    /**
     * While true, the password-reply branch returns without acting on the result.
     */
    boolean isCheckingPassword;
    /**
     * Set in onResume and cleared in onPause; the password-reply branch checks it.
     */
    boolean isResumed;//是否处于前台

    public static boolean firstLaunchShared = true;

    Animation scaleUpAnim;//动画
    Animation scaleDownAnim;//动画
    /**
     * Created and shown on each row tap. The password-reply branch dismisses and nulls it on a
     * final result, and leaves it showing when it resends the check.
     */
    LoadingDialog loadingDialog;//对话框

    /**
     * 监听广播接收
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        // Runs on the main thread, so it cannot run before onCreate returns, even though
        // registration comes before findViews. By then every view field it touches is set. It
        // dispatches on the action through an if-else chain.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    "com.annke.annke_alarm.refresh.contants")) {//联系人变化
                // device changes
                DeviceManager.getInstance().requestFriendsState();

                // A contacts change means the list may now have rows, so the empty panel gives way
                // to the list.
                if (noDeviceLayout.getVisibility() == View.VISIBLE) {//无设备提示显示中
                    noDeviceLayout.setVisibility(View.GONE);
                    refreshListView.setVisibility(View.VISIBLE);
                }

                deviceAdapter.notifyDataSetChanged();

                // Local bar rule: one or more known local devices show the bar with the count,
                // e.g. 3 devices gives the text "3"; zero hides the bar.
                List contactList = DeviceManager.getInstance().getLocalDevices();
                if (contactList.size() > 0) {
                    localDeviceBar.setVisibility(View.VISIBLE);
                    localDeviceCountText.setText(contactList.size() + "");
                } else {
                    localDeviceBar.setVisibility(View.GONE);
                }
            } else if (intent.getAction().equals("com.annke.annke_alarm.GET_FRIENDS_STATE")) {//获取联系人状态
                // device statuses changed
                deviceAdapter.notifyDataSetChanged();
                // Ends RefreshTask's wait loop early at its next check.
                friendsStateReceived = true;
            } else if (intent.getAction()
                    .equals("com.annke.annke_alarm.LOCAL_DEVICE_SEARCH_END")) {//扫描完成
                // Same count rule as the contacts branch, applied once the local search has
                // finished.
                List contacts = DeviceManager.getInstance().getLocalDevices();
                if (contacts.size() > 0) {
                    localDeviceBar.setVisibility(View.VISIBLE);
                    localDeviceCountText.setText("" + contacts.size());
                } else {
                    localDeviceBar.setVisibility(View.GONE);
                }
                LogUtil.log("N62 设备搜索完毕，本地设备数量：", "" + contacts.size());
            } else if (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {//网络状况修改
                // A null active network means no connection at all, so the bar shows with a plain
                // error toast. A network that exists but is not connected also puts its type name
                // in the toast.
                ConnectivityManager manager = (ConnectivityManager) MonitorListActivity.this.context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null) {
                    if (!info.isConnected()) {
                        ToastUtil.show(MonitorListActivity.this.context, getString(R.string.network_error)
                                + " " + info.getTypeName());
                        netStatusBar.setVisibility(View.VISIBLE);
                    } else {
                        netStatusBar.setVisibility(View.GONE);
                    }
                } else {
                    ToastUtil.show(MonitorListActivity.this.context, R.string.network_error);
                    netStatusBar.setVisibility(View.VISIBLE);
                }
            } else if (intent.getAction().equals(
                    "com.annke.annke_alarm.ACK_RET_CHECK_PASSWORD")) {//密码成功(防止后台进入)
                // A password reply is dropped while this screen is not in the foreground, so a
                // late reply cannot open the control screen over another activity, and before a
                // row has been tapped here, as the check was then asked for elsewhere.
                if (!isResumed || contact == null) {
                    return;
                }
                // A missing extra gives -1, which matches no branch below, so the dialog stays up.
                int result = intent.getIntExtra(
                        "result", -1);
                if (isCheckingPassword) {
                    return;
                }
                if (result == 9997) {//验证通过
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Intent monitorIntent = new Intent();
                    monitorIntent.setClass(MonitorListActivity.this.context, MainControlActivity.class);
                    monitorIntent.putExtra("contact", contact);
                    monitorIntent.putExtra("type", 2);
                    MonitorListActivity.this.context.startActivity(monitorIntent);
                } else if (result == 9999) {//密码错误
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    ToastUtil.show(MonitorListActivity.this.context, R.string.password_error);

                } else if (result == 9998) {//验证失败，重新验证
                    // Sends the same check again for the stored contact. The dialog stays open
                    // until a later reply ends it.
                    P2PManager.getInstance().checkPassword(contact.contactId, contact.contactPassword);

                } else if (result == 9996) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    ToastUtil.show(MonitorListActivity.this.context, R.string.insufficient_permissions);//权限不足
                }

            } else if (intent.getAction().equals(
                    "com.annke.annke_alarm.RET_GET_REMOTE_DEFENCE")) {//获取防区状态
                // A missing extra gives -1, which skips both toasts and only leads to the flag
                // reset and the redraw.
                int state = intent.getIntExtra(
                        "state", -1);
                String contactId = intent
                        .getStringExtra("contactId");
                DeviceManager manager = DeviceManager
                        .getInstance();
                // Null when no contact matches the id; then no toast or flag reset happens, but
                // the rows still redraw.
                Contact mContact = manager.findContactById(contactId);
                if (state == 4) {
                    // Toasts appear only when this fetch was started by a user click, so results
                    // from background fetches stay silent.
                    if (mContact != null && mContact.isClickGetDefenceState) {
                        ToastUtil.show(MonitorListActivity.this.context, R.string.net_error);
                    }
                } else if (state == 3) {
                    if (mContact != null && mContact.isClickGetDefenceState) {
                        ToastUtil.show(MonitorListActivity.this.context, R.string.password_error);
                    }
                }
                if (mContact != null && mContact.isClickGetDefenceState) {
                    // Clears the click flag so a later background result for this device shows no
                    // toast.
                    DeviceManager.getInstance().setClickGetDefenceState(contactId, false);
                }
                deviceAdapter.notifyDataSetChanged();
            } else if (intent.getAction().equals("com.annke.annke_alarm.SETTING_WIFI_SUCCESS")) {//设置Wifi成功
                DeviceManager deviceManager = DeviceManager.getInstance();
                // After Wi-Fi setup succeeds, the device list state and local presence may both
                // have changed, so both requests run again.
                deviceManager.requestFriendsState();
                deviceManager.searchLocalDevices();
            } else if (intent.getAction().equals("com.annke.annke_alarm.DIAPPEAR_ADD")) {
            } else if (intent.getAction().equals("com.annke.annke_alarm.ADD_CONTACT_SUCCESS")) {//添加联系人成功
                List contactList = DeviceManager.getInstance().getLocalDevices();
                if (contactList.size() > 0) {
                    localDeviceBar.setVisibility(View.VISIBLE);
                    localDeviceCountText.setText(contactList.size() + "");
                } else {
                    localDeviceBar.setVisibility(View.GONE);
                }
            } else if (intent.getAction().equals(
                    "com.annke.annke_alarm.DELETE_DEVICE_ALL")) { // 删除设备

            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jw_activity_monitor);
        context = this;
        resourceHelper = new ResourceHelper(context);
        registerActionReceivers();
        // Flips the flag so the block runs only once for this instance.
        if (firstLaunch) {
            firstLaunch = !firstLaunch;
            DeviceManager deviceManager = DeviceManager
                    .getInstance();
            deviceManager.requestFriendsState();
            deviceManager.searchLocalDevices();
        }
        findViews();
        setupViews();

        // Repeats the local-bar rule that setupViews has just applied, with the same result unless
        // the device list changed in between.
        List contactList = DeviceManager.getInstance().getLocalDevices();
        if (contactList.size() > 0) {
            localDeviceBar.setVisibility(View.VISIBLE);
            localDeviceCountText.setText(contactList.size() + "");
        } else {
            localDeviceBar.setVisibility(View.GONE);
        }
    }


    /**
     * 设置监听
     */
    private void setupViews() {
        addNoDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RadarAddFirstActivity.class);
                startActivity(intent);
            }
        });
        backImage.setOnClickListener(new View.OnClickListener() {//返回
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        localDeviceBar.setOnClickListener(new View.OnClickListener() {//设备列表查询
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,
                        LocalDeviceListActivity.class);
                startActivity(intent);
            }
        });

        refreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Builds the current date and time with abbreviated names, shown as the
                        // last-updated text under the pull indicator.
                        String label = DateUtils.formatDateTime(context,
                                System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        refreshView.getLoadingLayoutProxy()
                                .setLastUpdatedLabel(label);
                        // RefreshTask ends the pull animation in onPostExecute once its wait is
                        // over.
                        new RefreshTask().execute();
                    }
                });
        refreshListView.setShowIndicator(false);
        listView = refreshListView.getRefreshableView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Kept in the field because the result arrives later as a broadcast, and that
                // branch needs this contact.
                contact = deviceAdapter.getItem(position);
                // A new dialog on each tap; the reply branch dismisses whichever one the field
                // holds at that time.
                loadingDialog = new LoadingDialog(context);
                loadingDialog.show();
                P2PManager.getInstance().checkPassword(contact.contactId, contact.contactPassword);
            }
        });

        deviceAdapter = new DeviceListAdapter(context);
        listView.setAdapter(deviceAdapter);
        List contactList = DeviceManager.getInstance().getLocalDevices();
        //本地设备显示
        if (contactList.size() > 0) {
            localDeviceBar.setVisibility(View.VISIBLE);
            localDeviceCountText.setText(contactList.size() + "");
        } else {
            localDeviceBar.setVisibility(View.GONE);
        }
        // The empty state is chosen from the stored contacts of NpcCommon.userId, not from the
        // local search. Zero stored contacts shows the panel and hides the list.
        if (DataManager.findContactsByUser(context, NpcCommon.userId).size() > 0) {
            noDeviceLayout.setVisibility(View.GONE);
            refreshListView.setVisibility(View.VISIBLE);
        } else {
            noDeviceLayout.setVisibility(View.VISIBLE);
            refreshListView.setVisibility(View.GONE);
        }
        scaleUpAnim = AnimationUtils.loadAnimation(context,
                R.anim.jw_scale_amplify_ys);
        scaleDownAnim = AnimationUtils.loadAnimation(context,
                R.anim.jw_scale_narrow_ys);

    }

    /**
     * 查找控件
     */
    private void findViews() {
        netStatusBar = (LinearLayout) findViewById(R.id.net_status_bar_top);
        localDeviceBar = (RelativeLayout) findViewById(R.id.local_device_bar_top);
        localDeviceCountText = (TextView) findViewById(R.id.text_local_device_count);
        backImage = (ImageView) findViewById(R.id.iv_list_back);
        refreshListView = (PullToRefreshListView) findViewById(R.id.listView_monitor);
        noDeviceLayout = (RelativeLayout) findViewById(R.id.layout_no_device);
        addNoDeviceButton = (Button) findViewById(R.id.add_noDevice);
    }

    /**
     * 监听接收注册
     */
    public void registerActionReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.annke.annke_alarm.refresh.contants");
        filter.addAction("com.annke.annke_alarm.GET_FRIENDS_STATE");
        filter.addAction("com.annke.annke_alarm.LOCAL_DEVICE_SEARCH_END");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.annke.annke_alarm.ACK_RET_CHECK_PASSWORD");
        filter.addAction("com.annke.annke_alarm.RET_GET_REMOTE_DEFENCE");
        filter.addAction("com.annke.annke_alarm.SETTING_WIFI_SUCCESS");
        filter.addAction("com.annke.annke_alarm.DIAPPEAR_ADD");
        filter.addAction("com.annke.annke_alarm.ADD_CONTACT_SUCCESS");
        filter.addAction("com.annke.annke_alarm.DELETE_DEVICE_ALL");
        // Actions that have no branch in onReceive fall through the whole chain and do nothing.
        filter.addAction("com.annke.annke_alarm.RET_GET_BIND_ALARM_ID");
        filter.addAction("com.annke.annke_alarm.RET_SET_BIND_ALARM_ID");
        filter.addAction("com.annke.annke_alarm.ACK_RET_SET_BIND_ALARM_ID");
        filter.addAction("com.annke.annke_alarm.ACK_RET_GET_BIND_ALARM_ID");
        // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
        // from other apps do not reach it. Older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(statusReceiver, filter);
        }
        isReceiverRegistered = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the screen active in the shared ActivityState flag; onPause clears it again.
        ActivityState.setActive(true);
        isResumed = true;

        // The first resume directly follows onCreate, which has already started the requests, so
        // only later resumes (returning from another screen) refresh.
        if (!firstResume) {
            new RefreshTask().execute();
        }
        firstResume = false;
    }

    @Override
    public void onPause() {
        ActivityState.setActive(false);
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resourceHelper.release();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag guards the call.
        if (isReceiverRegistered) {
            context.unregisterReceiver(statusReceiver);
        }
    }

    /**
     * 刷新设备
     */
    private class RefreshTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {

            // Runs on a background thread and starts a local search each time. With no contacts it
            // returns at once, without waiting for states.
            DeviceManager deviceManager = DeviceManager.getInstance();
            deviceManager.searchLocalDevices();
            if (deviceManager.getContactCount() != 0) {
                // Cleared before the request so that a true left over from an earlier reply cannot
                // end the wait early.
                friendsStateReceived = false;
                deviceManager.requestFriendsState();
                // wait until the friends state broadcast arrives, at most 10 seconds
                for (int i = 0; i < 10 && !friendsStateReceived; i++) {
                    // Polls once a second, at most ten times. For example, a reply after 2.5 s is
                    // seen at the third check, about 3 s in, while no reply ends the loop after
                    // about 10 s.
                    ThreadUtils.sleep(1000);
                }

            }
            // The result is not used; onPostExecute only ends the pull animation.
            return null;
        }

        @Override
        protected void onPostExecute(String[] array) {
            // Runs on the main thread after the wait and stops the pull-to-refresh spinner,
            // whether or not the states arrived.
            refreshListView.onRefreshComplete();
            super.onPostExecute(array);
        }
    }

}
