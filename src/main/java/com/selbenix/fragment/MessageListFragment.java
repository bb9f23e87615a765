/*
 * Shows a list of alarm messages fetched over HTTP as JSON, turning each message's raw text into a
 * display record with device name, localized model label, local time and stored zone, sensor,
 * remote or user names. onCreateView sets up the list and a progress dialog, starts
 * loadAlarmRecords and posts a failure message due in 10 seconds. The Volley listeners either
 * parse the response into the shared records list or report an error; the success and error paths
 * each cancel that pending failure before posting their own result. The handler, not the
 * callbacks, then updates the dialog, the refresh layout and the adapter. formatAlarmText picks a
 * rewrite rule by device model using names kept in TokenStore, and the first message's time is
 * saved on pause.
 */
package com.selbenix.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.util.DialogUtil;
import com.util.LogUtil;
import com.util.StringUtil;
import com.selbenix.MyApplication;
import com.selbenix.adapter.AlarmRecordAdapter;
import com.selbenix.activity.MainActivity;
import com.selbenix.storage.TokenStore;
import com.selbenix.entity.AlarmRecordEntity;
import com.selbenix.moudle.w1.widget.PullToRefreshLayout;
import com.selbenix.moudle.w1.widget.PullableListView;
import com.selbenix.smarthome.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the pull-to-refresh listener so a pull triggers onRefresh; the fields used by loads
 * are set in onCreateView before the first request is queued.
 */
public class MessageListFragment extends Fragment implements PullToRefreshLayout.OnRefreshListener {
    private MainActivity activity;
    private TokenStore sessionStore;
    private PullToRefreshLayout refreshLayout;
    private ProgressDialog loadingDialog;
    private AlarmRecordAdapter adapter;
    private Dialog detailDialog;
    private Handler handler;

    private int pageLimit = 100;
    private int pageSkip = 0;
    /**
     * Built once, when the instance is created, from the two fields above, giving
     * limit=100&skip=0; changing pageLimit or pageSkip later leaves this URL as it is.
     */
    String messagesUrl = "https://api.gizwits.com/app/messages?type=2&limit=" + pageLimit + "&skip=" + pageSkip;

    /**
     * Each record's time is shifted by this zone's offset at that time, DST savings included only
     * when they are in effect then. For example, a zone of +8h with no DST gives 28,800,000 ms.
     */
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * Shared state: the parser clears and refills it on each response, the handler hands it to the
     * adapter, and the item-click listener indexes it by list position.
     */
    private ArrayList<AlarmRecordEntity> records = new ArrayList<>(pageLimit);
    /**
     * True for the load started in onCreateView and false once a pull-to-refresh has begun;
     * refresh() leaves it unchanged. It decides whether a success ends the refresh layout's state.
     */
    private boolean isInitialLoad;
    /**
     * Creation time in milliseconds of the first record of the latest response, set only when that
     * record parses; 0 until then, which onPause treats as no time.
     */
    private long lastAlarmTime;


    public MessageListFragment() {
        // A Handler built without a Looper binds to the thread that constructs the fragment, so
        // handleMessage runs there while the Volley callbacks only post messages to it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message codes are enum ordinals mapped back through values(), so
                // GET_DATA_SUCCESS is 0 and GET_DATA_FAILED is 1; any other what value would throw
                // here.
                Handler_key what = Handler_key.values()[msg.what];
                switch (what) {
                    case GET_DATA_SUCCESS:
                        DialogUtil.dismiss(loadingDialog);

                        // Only a pull-to-refresh load ends the refresh state here, with code 0;
                        // the first load has only the progress dialog to close.
                        if (!isInitialLoad) {
                            refreshLayout.refreshFinish(0);
                        }
                        // The list is passed after parsing has finished, so the adapter gets the
                        // fully rebuilt set of records.
                        adapter.setRecords(records);

                        break;

                    case GET_DATA_FAILED:
                        DialogUtil.dismiss(loadingDialog);
                        // Unlike success, failure ends the refresh state with code 1 on every
                        // load, including the first, and shows a short toast.
                        refreshLayout.refreshFinish(1);
                        Toast.makeText(activity, getString(R.string.load_fail), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm_record, null);
        // activity and sessionStore are set here, before the first load, because the request
        // headers, the parser's string lookups and formatAlarmText all read them.
        activity = (MainActivity) getActivity();
        sessionStore = new TokenStore(activity);

        refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresh_view);
        PullableListView listView = view.findViewById(R.id.content_view);
        // Pull-up is turned off on the list, and onLoadMore does nothing.
        listView.setPullUpEnabled(false);
        adapter = new AlarmRecordAdapter(activity);
        listView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The detail text joins the two strings the parser built for the record: the
                // formatted alarm message, then the model line with its local time; position is
                // used directly as an index into records.
                detailDialog = DialogUtil.createMessageDialog(activity, null, records.get(position).getAlarmWholeMsg() + "\n" + records.get(position).getAlarmWholeModule(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                detailDialog.show();
            }
        });

        // The first load shows a progress dialog and marks itself as the initial load before the
        // request is queued.
        isInitialLoad = true;
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        loadAlarmRecords();
        // This delayed failure acts as a 10-second timeout and is removed by the success and error
        // paths; if it fires first, the dialog closes and the toast shows, yet a later response
        // still fills the list.
        handler.sendEmptyMessageDelayed(Handler_key.GET_DATA_FAILED.ordinal(), 10000);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first record's time from the last successful parse, or the current time when
        // no record has set it, through TokenStore.
        sessionStore.saveLastAlarmTime(lastAlarmTime == 0 ? System.currentTimeMillis() : lastAlarmTime);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses both dialogs, drops a pending timeout so it cannot fire after the views are
        // gone, and cancels outstanding requests by the same tag loadAlarmRecords uses when
        // queuing.
        DialogUtil.dismiss(loadingDialog, detailDialog);
        handler.removeMessages(Handler_key.GET_DATA_FAILED.ordinal());
        MyApplication.instance.cancelRequests("AlarmLogActivity");
    }

    /**
     * Queues one GET of messagesUrl; a call does not cancel an earlier request, so two overlapping
     * loads each clear and refill records as their responses arrive.
     */
    private void loadAlarmRecords() {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(messagesUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                parseResponse(response);
            }

            public void parseResponse(JSONObject jsonObject) {
                try {
                    // The records are cleared before parsing. A record that cannot be parsed is
                    // skipped; if the response itself cannot be read, no message is sent and
                    // only a still-pending 10-second fallback will then report failure.
                    records.clear();
                    JSONArray array = jsonObject.getJSONArray("objects");
                    JSONObject tmp, attr;
                    String alarmDevMac, whole, came_time, time;
                    long came_millis, cst_millis;
                    for (int i = 0; i < array.length(); i++) {
                        tmp = array.getJSONObject(i);
                        try {
                            // Each element's content field is itself a JSON string, and that
                            // object's own content field holds the alarm text parsed below.
                            attr = new JSONObject(tmp.getString("content"));
                            whole = attr.getString("content");
                            AlarmRecordEntity record = new AlarmRecordEntity();
                            // The device id is the text between the last '(' and the last ')'; if
                            // either is missing, one of the substring calls throws and this record
                            // is skipped.
                            int index_blank = whole.indexOf("!");
                            int index_id = whole.lastIndexOf("(");
                            int index_id_end = whole.lastIndexOf(")");
                            alarmDevMac = whole.substring(index_id + 1, index_id_end);
                            String alarmDevType = "";
                            String alarmMsg, alarmDevName;
                            StringBuilder ansMsg = new StringBuilder("");
                            // Without '!', the text splits at its first newline: for "Door open",
                            // newline, "WP6 Host(A1)", alarmMsg is "Door open", alarmDevType is
                            // "WP6 Host(A1)" and alarmDevName is "WP6 Host". With neither '!' nor
                            // a newline, substring throws and the record is skipped.
                            if (index_blank == -1) {
                                int index_enter = whole.indexOf("\n");
                                alarmMsg = whole.substring(0, index_enter);
                                alarmDevType = whole.substring(index_enter + 1);
                                alarmDevName = whole.substring(index_enter + 1, index_id);
                            } else {
                                // With '!', alarmMsg keeps the '!' and what precedes it; the model
                                // line starts two past it, skipping one separator character, while
                                // the name runs from just after '!' to the last '('. For "Alarm!",
                                // newline, "W2 Host(A1)" the name is the newline followed by "W2
                                // Host".
                                alarmMsg = whole.substring(0, index_blank + 1);
                                if (index_blank + 1 < whole.length())
                                    alarmDevType = whole.substring(index_blank + 2);
                                alarmDevName = whole.substring(index_blank + 1, index_id);
                            }
                            // Only the first matching label form is localized, the English one
                            // checked first, and replace swaps every occurrence of it.
                            if (alarmDevType.contains("Model")) {
                                alarmDevType = alarmDevType.replace("Model", getString(R.string.alarm_log_model));
                            } else if (alarmDevType.contains("机型")) {
                                alarmDevType = alarmDevType.replace("机型", getString(R.string.alarm_log_model));
                            }
                            ansMsg.append(alarmDevType);
                            // formatAlarmText receives the device name, not the model line, so its
                            // model tests look at the text before '('.
                            record.setAlarmWholeMsg(formatAlarmText(alarmDevMac, alarmDevName, alarmMsg));
                            came_time = tmp.getString("created_at");
                            // The trailing Z is matched as literal text rather than read as a
                            // zone, so the parsed fields are taken in the formatter's default time
                            // zone.
                            came_millis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).parse(came_time).getTime();
                            cst_millis = timeZone.getOffset(came_millis) + came_millis;
                            // E prints the short English day name because the formatter uses
                            // Locale.US.
                            time = new SimpleDateFormat("yyyy-MM-dd E HH:mm:ss", Locale.US).format(cst_millis);
                            // The module line is the model text, then on a new line the localized
                            // time label and the formatted time.
                            ansMsg.append("\n").append(getString(R.string.time)).append(" ").append(time);
                            record.setAlarmWholeModule(ansMsg.toString());
                            records.add(record);
                            // lastAlarmTime comes from index 0 only, and only when that record got
                            // this far without throwing.
                            if (i == 0)
                                lastAlarmTime = came_millis;
                        } catch (Exception e) {
                            // A record in another form is left out; the others are still shown.
                            e.printStackTrace();
                        }
                    }

                    // Success is posted even when every record was skipped, giving an empty list;
                    // the timeout is removed first so it cannot follow this success.
                    handler.removeMessages(Handler_key.GET_DATA_FAILED.ordinal());
                    handler.sendEmptyMessage(Handler_key.GET_DATA_SUCCESS.ordinal());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.log("TAG", "获取报警记录失败: " + volleyError);
                // The error path also removes the pending timeout before posting, so the timeout
                // cannot add a second failure after this one.
                handler.removeMessages(Handler_key.GET_DATA_FAILED.ordinal());
                handler.sendEmptyMessage(Handler_key.GET_DATA_FAILED.ordinal());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("X-Gizwits-Application-Id", "YOUR_GIZWITS_APP_ID");
                headers.put("X-Gizwits-User-token", sessionStore.getToken());
                return headers;
            }
        };
        // The tag must match the one onDestroyView cancels, or requests would outlive the view.
        MyApplication.instance.addToRequestQueue(jsonObjectRequest, "AlarmLogActivity");
    }

    /**
     * Starts a load without the progress dialog or the 10-second timeout and without changing
     * isInitialLoad, so success ends the refresh state only if an earlier pull-to-refresh set it
     * false.
     */
    public void refresh() {
        loadAlarmRecords();
    }

    /**
     * Ordinals travel as Message.what values, so the constant order is the contract between the
     * senders and the handler.
     */
    private enum Handler_key {
        GET_DATA_SUCCESS, GET_DATA_FAILED
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Marks later successes as pull-to-refresh results so the handler ends the refresh state;
        // no timeout is scheduled for these loads.
        isInitialLoad = false;
        loadAlarmRecords();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

    }

    // Replaces zone, sensor, remote and user numbers in the alarm text with the names stored for the device.
    private String formatAlarmText(String mac, String model, String text) {
        // Returns its input unchanged when no colon is found, when no model rule matches, or when
        // any step throws; each branch assigns text once, as its last step, so a failure leaves it
        // as it came in.
        try {
            String tmp;
            // The ASCII colon is preferred and the full-width one is searched only when there is
            // none; tmp, the text from that colon on, is what every branch tests for keywords.
            int index = text.contains(":") ? text.indexOf(":") : text.indexOf("：");
            if (index != -1) {
                tmp = text.substring(index);
                // Model tests are substring checks, so their order matters: W10, W19 and W18 all
                // contain W1 and are tested before it.
                if (model.contains("W10")) {
                    StringBuilder sb = new StringBuilder(text);
                    if (tmp.contains("防区") && tmp.contains("号探测器")) {
                        int zone_index = text.lastIndexOf("防区");
                        int sensor_index = text.lastIndexOf("号探测器");
                        // Zone and detector numbers are one digit, taken from the character just
                        // before each keyword. The replaced spans are the digit plus the
                        // two-character or four-character keyword; the later detector span is
                        // replaced first so that the zone indexes still hold.
                        String zone_num_W10 = text.substring(zone_index - 1, zone_index);
                        String detector_num = text.substring(sensor_index - 1, sensor_index);
                        // Sensor names are looked up by zone and detector number together, the
                        // zone name by zone alone, both for this device id.
                        text = sb.replace(sensor_index - 1, sensor_index + 4, sessionStore.getSensorName(mac, Integer.parseInt(zone_num_W10), Integer.parseInt(detector_num))).replace(zone_index - 1, zone_index + 2, sessionStore.getZoneName(mac, Integer.parseInt(zone_num_W10))).toString();
                    } else if (tmp.contains("Zone ") && tmp.contains("Sensor ")) {
                        int zone_index = text.lastIndexOf("Zone");
                        int sensor_index = text.lastIndexOf("Sensor");
                        // "Zone " and "Sensor " are 5 and 7 characters long. The replaced spans
                        // cover the word, the space and one digit, the later sensor span first.
                        String zone_num_W10 = text.substring(zone_index + 5, zone_index + 6);
                        String detector_num = text.substring(sensor_index + 7, sensor_index + 8);
                        // For ": Zone 2 Sensor 3", the digits read are 2 and 3, and "Sensor 3"
                        // then "Zone 2" are swapped for the stored names.
                        text = sb.replace(sensor_index, sensor_index + 8, sessionStore.getSensorName(mac, Integer.parseInt(zone_num_W10), Integer.parseInt(detector_num))).replace(zone_index, zone_index + 6, sessionStore.getZoneName(mac, Integer.parseInt(zone_num_W10))).toString();
                    }
                } else if (model.contains("W2")) {
                    if (tmp.contains("Zone ")) {
                        int index_zone = text.lastIndexOf("Zone");
                        // Up to two characters after "Zone " are taken and trimmed, so "Zone 7 on"
                        // gives 7 and "Zone 12" gives 12; replace then swaps every "Zone " plus
                        // that number.
                        String zone_id = text.substring(index_zone + 5, index_zone + 7).trim();
                        text = text.replace("Zone " + zone_id, sessionStore.getW2ZoneName(mac, Integer.parseInt(zone_id)));
                    }
                } else if (model.contains("K7")) {
                    if (tmp.contains("Zone ")) {
                        int index_zone = text.lastIndexOf("Zone");
                        // Same rule as the W2 branch, with names from the K7 store.
                        String zone_id = text.substring(index_zone + 5, index_zone + 7).trim();
                        text = text.replace("Zone " + zone_id, sessionStore.getK7ZoneName(mac, Integer.parseInt(zone_id)));
                    }
                } else if (model.contains("W19")) {
                    if (tmp.contains("Zone ")) {
                        int index_zone = text.lastIndexOf("Zone");
                        // Same rule as the W2 branch, with names from the W19 store.
                        String zone_id = text.substring(index_zone + 5, index_zone + 7).trim();
                        text = text.replace("Zone " + zone_id, sessionStore.getW19ZoneName(mac, Integer.parseInt(zone_id)));
                    }
                } else if (model.contains("W18")) {
                    if (tmp.contains("Zone NO.")) {
                        int index_zone = text.lastIndexOf("Zone NO.");
                        // "Zone NO." is eight characters, so up to two characters after it are the
                        // zone number, trimmed as in the W2 branch.
                        String zone_id = text.substring(index_zone + 8, index_zone + 10).trim();
                        text = text.replace("Zone NO." + zone_id, sessionStore.getW18ZoneName(mac, Integer.parseInt(zone_id)));
                    } else if (tmp.contains("防区报警")) {
                        int zone_index = text.lastIndexOf("防区");
                        // The zone number is everything between the colon and the last 防区,
                        // trimmed: ": 12防区报警" gives 12, and "12防区" is replaced by the stored name.
                        String temp = text.substring(index + 1, zone_index).trim();
                        text = text.replace(temp + "防区", sessionStore.getW18ZoneName(mac, Integer.parseInt(temp)));
                    }
                } else if (model.contains("W1")) {
                    if (tmp.contains(" 防区")) {
                        int zone_index = text.lastIndexOf("防区");
                        // The digit sits two characters before 防区 with a space between, so "3 防区"
                        // gives 3 and "3 防区" is replaced.
                        String temp = text.substring(zone_index - 2, zone_index - 1);
                        text = text.replace(temp + " 防区", sessionStore.getZoneName(mac, Integer.parseInt(temp)));
                    } else if (tmp.contains("防区")) {
                        int zone_index = text.lastIndexOf("防区");
                        String temp = text.substring(zone_index - 1, zone_index);
                        // A 0 before 防区 is handled as "100防区", which becomes the fixed 遥控器 label
                        // instead of a stored name; other digits map to zone names.
                        text = temp.equals("0") ? text.replace("100防区", "遥控器") : text.replace(temp + "防区", sessionStore.getZoneName(mac, Integer.parseInt(temp)));
                    } else if (tmp.contains("NO.100")) {
                        text = text.replace("NO.100", "Remote Control");
                    } else if (tmp.contains("Zone NO.")) {
                        int zone_index = text.lastIndexOf(".");
                        // Only one digit after the last '.' is read, so "Zone NO.4" gives 4.
                        String zone_id = text.substring(zone_index + 1, zone_index + 2);
                        text = text.replace("Zone NO." + zone_id, sessionStore.getZoneName(mac, Integer.parseInt(zone_id)));
                    }
                } else if (model.contains("WP6")) {
                    StringBuilder sb = new StringBuilder(text);
                    // index is reset to the first ASCII colon and moved past any spaces, so index
                    // + 1 is the first character of the value.
                    index = sb.indexOf(":");
                    while (sb.charAt(index + 1) == ' ') {
                        index++;
                    }
                    if (tmp.contains("号遥控器")) {
                        // The digit right after the colon and the four characters of 号遥控器 make the
                        // five-character span replaced below.
                        int remote_no = Integer.parseInt(sb.substring(index + 1, index + 2));
                        tmp = sessionStore.getWP6RemoteName(mac, remote_no);
                        if (!StringUtil.isEmpty(tmp))
                            text = sb.replace(index + 1, index + 6, tmp).toString();
                    } else if (tmp.contains("Remote")) {
                        int dot_index = sb.lastIndexOf(".");
                        // The number follows the last '.', but the replaced span still starts
                        // after the colon and is eleven characters long, as in "Remote NO.3".
                        int remote_no = Integer.parseInt(sb.substring(dot_index + 1, dot_index + 2));
                        tmp = sessionStore.getWP6RemoteName(mac, remote_no);
                        if (!StringUtil.isEmpty(tmp))
                            text = sb.replace(index + 1, index + 12, tmp).toString();
                    } else if (tmp.contains("号探测器")) {
                        // Same five-character span as the remote case, with 号探测器 after the digit,
                        // looked up among sensor names.
                        int detector_no = Integer.parseInt(sb.substring(index + 1, index + 2));
                        tmp = sessionStore.getWP6SensorName(mac, detector_no);
                        if (!StringUtil.isEmpty(tmp))
                            text = sb.replace(index + 1, index + 6, tmp).toString();
                    } else if (tmp.contains("Sensor")) {
                        int dot_index = sb.lastIndexOf(".");
                        // Eleven characters after the colon are replaced, as for "Sensor NO.3".
                        int detector_no = Integer.parseInt(sb.substring(dot_index + 1, dot_index + 2));
                        tmp = sessionStore.getWP6SensorName(mac, detector_no);
                        if (!StringUtil.isEmpty(tmp))
                            text = sb.replace(index + 1, index + 12, tmp).toString();
                    }
                } else if (model.contains("K5")) {
                    StringBuilder sb = new StringBuilder(text);
                    index = sb.indexOf(":");
                    while (sb.charAt(index + 1) == ' ') {
                        index++;
                    }
                    if (tmp.contains("号用户")) {
                        // The digit after the colon and the three characters of 号用户 form the four
                        // replaced characters.
                        int user_id = Integer.parseInt(sb.substring(index + 1, index + 2));
                        tmp = sessionStore.getK5UserName(mac, user_id);
                        if (!StringUtil.isEmpty(tmp))
                            text = sb.replace(index + 1, index + 5, tmp).toString();
                    } else if (tmp.contains("User")) {
                        // For ": User 3", the digit is six past the colon and the six characters
                        // "User 3" are replaced.
                        int user_id = Integer.parseInt(sb.substring(index + 6, index + 7));
                        tmp = sessionStore.getK5UserName(mac, user_id);
                        if (!StringUtil.isEmpty(tmp))
                            text = sb.replace(index + 1, index + 7, tmp).toString();
                    }
                } else if (model.contains("WM7")) {
                    StringBuilder sb = new StringBuilder(text);
                    index = sb.indexOf(":");
                    while (sb.charAt(index + 1) == ' ') {
                        index++;
                    }
                    if (tmp.contains("号遥控器")) {
                        // Here the digit is read two past the value start, one character later
                        // than in WP6, and five characters from it are replaced.
                        int remote_no = Integer.parseInt(sb.substring(index + 2, index + 3));
                        tmp = sessionStore.getWM7RemoteName(mac, remote_no);
                        if (!StringUtil.isEmpty(tmp))
                            text = sb.replace(index + 2, index + 7, tmp).toString();
                    } else if (tmp.contains("Remote")) {
                        int dot_index = sb.lastIndexOf(".");
                        // The span replaced is eleven characters, from nine before the last '.' to
                        // one past the digit, which covers "Remote NO.3".
                        int remote_no = Integer.parseInt(sb.substring(dot_index + 1, dot_index + 2));
                        tmp = sessionStore.getWM7RemoteName(mac, remote_no);
                        if (!StringUtil.isEmpty(tmp))
                            text = sb.replace(dot_index - 9, dot_index + 2, tmp).toString();
                    } else if (!tmp.contains("区探测器") && !tmp.contains("区有人")) {
                        // Reached when the value has neither 区探测器 nor 区有人; "Sensor 3" (digit eight
                        // past the colon) and "Zone 3" (six past) are both looked up as WM7 zone
                        // names.
                        if (tmp.contains("Sensor")) {
                            int detector_no = Integer.parseInt(sb.substring(index + 8, index + 9));
                            tmp = sessionStore.getWM7ZoneName(mac, detector_no);
                            if (!StringUtil.isEmpty(tmp))
                                text = sb.replace(index + 1, index + 9, tmp).toString();
                        } else if (tmp.contains("Zone")) {
                            int detector_no = Integer.parseInt(sb.substring(index + 6, index + 7));
                            tmp = sessionStore.getWM7ZoneName(mac, detector_no);
                            if (!StringUtil.isEmpty(tmp))
                                text = sb.replace(index + 1, index + 7, tmp).toString();
                        }
                    } else {
                        // For the two Chinese zone forms, the digit right after the colon and the
                        // one character after it are replaced, keeping the rest of the keyword.
                        int detector_no = Integer.parseInt(sb.substring(index + 1, index + 2));
                        tmp = sessionStore.getWM7ZoneName(mac, detector_no);
                        if (!StringUtil.isEmpty(tmp))
                            text = sb.replace(index + 1, index + 3, tmp).toString();
                    }
                } else if (model.contains("WM522")) {
                    // WM522 texts are matched by keyword with the digit read just before or after
                    // it, not from the colon; order keeps longer phrases first, as Custom Zone NO.
                    // before Zone NO., and Door Sensor NO. is excluded from Sensor NO.
                    StringBuilder sb = new StringBuilder(text);
                    if (tmp.contains("号遥控器")) {
                        index = sb.lastIndexOf("号遥控器");
                        // The digit before 号遥控器 and those four characters, five in all, are
                        // replaced.
                        int remote_no = Integer.parseInt(sb.substring(index - 1, index));
                        tmp = sessionStore.getWM522RemoteName(mac, remote_no);
                        if (!StringUtil.isEmpty(tmp))
                            text = sb.replace(index - 1, index + 4, tmp).toString();
                    } else if (tmp.contains("号探测器")) {
                        index = sb.lastIndexOf("号探测器");
                        int remote_no = Integer.parseInt(sb.substring(index - 1, index));
                        tmp = sessionStore.getWM522SensorName(mac, remote_no);
                        if (!StringUtil.isEmpty(tmp))
                            text = sb.replace(index - 1, index + 4, tmp).toString();
                    } else if (!tmp.contains("自定义1区") && !tmp.contains("自定义2区")) {
                        // Custom zone texts skip this block for the final else; here each Chinese
                        // keyword replaces the digit plus a fixed count of characters, all of 号门
                        // and 区门磁 but only 区 from 区有人 and all of 区红外.
                        if (tmp.contains("号门")) {
                            index = sb.lastIndexOf("号门");
                            int remote_no = Integer.parseInt(sb.substring(index - 1, index));
                            tmp = sessionStore.getWM522DoorName(mac, remote_no);
                            if (!StringUtil.isEmpty(tmp))
                                text = sb.replace(index - 1, index + 2, tmp).toString();
                        } else if (tmp.contains("区门磁")) {
                            index = sb.lastIndexOf("区门磁");
                            int remote_no = Integer.parseInt(sb.substring(index - 1, index));
                            tmp = sessionStore.getWM522DoorName(mac, remote_no);
                            if (!StringUtil.isEmpty(tmp))
                                text = sb.replace(index - 1, index + 3, tmp).toString();
                        } else if (tmp.contains("区有人")) {
                            index = sb.lastIndexOf("区有人");
                            // Only the digit and 区 are replaced, so 有人 stays after the inserted
                            // name.
                            int remote_no = Integer.parseInt(sb.substring(index - 1, index));
                            tmp = sessionStore.getWM522ZoneName(mac, remote_no);
                            if (!StringUtil.isEmpty(tmp))
                                text = sb.replace(index - 1, index + 1, tmp).toString();
                        } else if (tmp.contains("区红外")) {
                            index = sb.lastIndexOf("区红外");
                            int remote_no = Integer.parseInt(sb.substring(index - 1, index));
                            tmp = sessionStore.getWM522ZoneName(mac, remote_no);
                            if (!StringUtil.isEmpty(tmp))
                                text = sb.replace(index - 1, index + 3, tmp).toString();
                        } else if (tmp.contains("Remote NO.")) {
                            // Each English case reads one digit after the last '.' and replaces
                            // from the start of its phrase, counted back from that dot: 9 for
                            // "Remote NO.", 14 for "Custom Zone NO.", 6 for "PIR NO.", 7 for "Zone
                            // NO." and "Door NO.".
                            index = sb.lastIndexOf(".");
                            int remote_no = Integer.parseInt(sb.substring(index + 1, index + 2));
                            tmp = sessionStore.getWM522RemoteName(mac, remote_no);
                            if (!StringUtil.isEmpty(tmp))
                                text = sb.replace(index - 9, index + 2, tmp).toString();
                        } else if (tmp.contains("Sensor NO.") && !tmp.contains("Door Sensor NO.")) {
                            index = sb.lastIndexOf(".");
                            int detector_no = Integer.parseInt(sb.substring(index + 1, index + 2));
                            tmp = sessionStore.getWM522SensorName(mac, detector_no);
                            if (!StringUtil.isEmpty(tmp))
                                text = sb.replace(index - 9, index + 2, tmp).toString();
                        } else if (tmp.contains("Custom Zone NO.")) {
                            index = sb.lastIndexOf(".");
                            int zone_no = Integer.parseInt(sb.substring(index + 1, index + 2));
                            tmp = sessionStore.getWM522CustomZoneName(mac, zone_no);
                            if (!StringUtil.isEmpty(tmp))
                                text = sb.replace(index - 14, index + 2, tmp).toString();
                        } else if (tmp.contains("PIR NO.")) {
                            index = sb.lastIndexOf(".");
                            int zone_no = Integer.parseInt(sb.substring(index + 1, index + 2));
                            tmp = sessionStore.getWM522ZoneName(mac, zone_no);
                            if (!StringUtil.isEmpty(tmp))
                                text = sb.replace(index - 6, index + 2, tmp).toString();
                        } else if (tmp.contains("Zone NO.")) {
                            index = sb.lastIndexOf(".");
                            int zone_no = Integer.parseInt(sb.substring(index + 1, index + 2));
                            tmp = sessionStore.getWM522ZoneName(mac, zone_no);
                            if (!StringUtil.isEmpty(tmp))
                                text = sb.replace(index - 7, index + 2, tmp).toString();
                        } else if (tmp.contains("Door NO.")) {
                            index = sb.lastIndexOf(".");
                            int zone_no = Integer.parseInt(sb.substring(index + 1, index + 2));
                            tmp = sessionStore.getWM522DoorName(mac, zone_no);
                            if (!StringUtil.isEmpty(tmp))
                                text = sb.replace(index - 7, index + 2, tmp).toString();
                        } else if (tmp.contains("Door sensor NO.") || tmp.contains("Door Sensor NO.")) {
                            // Both capitalizations reach here, and the span starts 14 before the
                            // dot, the length of "Door sensor NO".
                            index = sb.lastIndexOf(".");
                            int zone_no = Integer.parseInt(sb.substring(index + 1, index + 2));
                            tmp = sessionStore.getWM522DoorName(mac, zone_no);
                            if (!StringUtil.isEmpty(tmp))
                                text = sb.replace(index - 14, index + 2, tmp).toString();
                        }
                    } else {
                        // 自定义 is three characters, so the digit is at index + 3, and the five
                        // replaced characters are the keyword, the digit and 区.
                        index = sb.lastIndexOf("自定义");
                        int zone_no = Integer.parseInt(sb.substring(index + 3, index + 4));
                        tmp = sessionStore.getWM522CustomZoneName(mac, zone_no);
                        if (!StringUtil.isEmpty(tmp))
                            text = sb.replace(index, index + 5, tmp).toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }
}
