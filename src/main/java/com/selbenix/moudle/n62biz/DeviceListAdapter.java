/*
 * Shows the DeviceManager's contact list directly, with no copy of its own, so the count and the
 * rows follow whatever list the manager holds when they are asked for. Each row shows an online or
 * offline icon and text, and the camera's name over its id; the name falls back to the id when
 * none is set.
 */
package com.selbenix.moudle.n62biz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jwkj.data.Contact;
import com.jwkj.global.DeviceManager;
import com.selbenix.smarthome.R;

/** The user's cameras: name and id, and whether each is online. */
public class DeviceListAdapter extends BaseAdapter {

    private final Context context;

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Count and rows are read from the manager on each call; the adapter keeps no list, so the
        // screen only redraws after notifyDataSetChanged.
        return DeviceManager.getInstance().getContactCount();
    }

    @Override
    public Contact getItem(int position) {
        return DeviceManager.getInstance().getContacts().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.device_list_item, null);
        }
        Contact contact = getItem(position);
        // Only state 1 counts as online. Any other value shows offline, including the 0 that a
        // contact has before a status reply arrives.
        boolean online = contact.onLineState == 1;
        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(online ? R.drawable.device_n62_on : R.drawable.device_n62_off);
        ((TextView) convertView.findViewById(R.id.name)).setText(contact.getContactName() + "\n" + contact.contactId);
        ((TextView) convertView.findViewById(R.id.statue)).setText(online ? R.string.online_state : R.string.offline_state);
        return convertView;
    }
}
