/*
 * Builds an Android list of three sections (online, unbound, offline) from cloud SDK devices,
 * locally discovered devices and contact devices. Each section has a header row followed either by
 * its devices or by a single empty placeholder row. updateDevices sorts the incoming GizWifiDevice
 * list by net status, bind state and LAN flag into four buckets. It then reloads local devices and
 * contacts from DeviceManager, rebuilds the flat row list and notifies the view. getView inflates
 * one of three layouts by view type and reuses it through a holder stored in the view tag.
 * bindItem chooses the icon, colors and status label from the row's data type and, for SDK
 * devices, from product name and connection state.
 */
package com.selbenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.util.StringUtil;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.jwkj.data.Contact;
import com.jwkj.entity.LocalDevice;
import com.jwkj.global.DeviceManager;
import com.selbenix.smarthome.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter2 extends BaseAdapter {
	private Context context;

	/**
	 * updateDevices clears and refills these four buckets, and each SDK device passed to it lands
	 * in exactly one of them.
	 */
	List<GizWifiDevice> lanDevices;// 局域网(在线)
	List<GizWifiDevice> remoteDevices;// 已绑定(在线)
	List<GizWifiDevice> offlineDevices;// 不在线
	List<GizWifiDevice> unboundDevices;// 未绑定
	/**
	 * Replaced with DeviceManager's list on every update instead of being cleared; buildItems
	 * lists every entry under the unbound header.
	 */
	private List<LocalDevice> localDevices;

	/**
	 * Holds DeviceManager's full contact list; indexOfContact searches this list, not the online
	 * or offline split.
	 */
	private List<Contact> contacts;// 全部联系人设备
	private List<Contact> onlineContacts;// 在线设备
	private List<Contact> offlineContacts;// 离线设备

	/**
	 * Flat rows in display order, so a list position is used directly as an index here.
	 */
	private List<ListItem> items;

	public DeviceListAdapter2(Context context) {
		this.context = context;
		lanDevices = new ArrayList<GizWifiDevice>();
		remoteDevices = new ArrayList<GizWifiDevice>();
		offlineDevices = new ArrayList<GizWifiDevice>();
		unboundDevices = new ArrayList<GizWifiDevice>();

		/** 初始化本地设备 */
		localDevices = DeviceManager.getInstance().getLocalDevices();

		contacts = new ArrayList<Contact>();
		onlineContacts = new ArrayList<Contact>();
		offlineContacts = new ArrayList<Contact>();

		// Runs the full sort and build once with no SDK devices, so headers, placeholders, local
		// devices and contacts are in place before any SDK list arrives.
		updateDevices(new ArrayList<GizWifiDevice>());
	}

	/***
	 * 更新本地设备
	 */
	public void refresh() {
		// Copies the buckets into a new list first, because updateDevices clears them before
		// reading its argument; passing a bucket directly would empty it and lose those devices.
		List<GizWifiDevice> devices = new ArrayList<GizWifiDevice>(lanDevices);
		devices.addAll(remoteDevices);
		devices.addAll(unboundDevices);
		devices.addAll(offlineDevices);
		updateDevices(devices);
	}

	/**
	 * Every section always gets its header (view type 4), then either its rows or one EmptyItem of
	 * type 5. Example: two LAN devices and nothing else gives header, 2 device rows, header,
	 * empty, header, empty, which is 7 rows.
	 */
	private List<ListItem> buildItems() {
		List<ListItem> items = new ArrayList<ListItem>();

		items.add(new HeaderItem(context.getString(R.string.device_online)));
		if (lanDevices.size() > 0 || remoteDevices.size() > 0
				|| onlineContacts.size() > 0) {
			for (GizWifiDevice device : lanDevices) {
				// View types are 0 for LAN, 1 for remote or online contact, 3 for unbound and 2
				// for offline; data types are 1 for SDK device, 2 for local device and 3 for
				// contact. Types 0 to 3 all use the same item layout.
				items.add(new DeviceItem(0, device, 1));
			}
			for (GizWifiDevice device : remoteDevices) {
				items.add(new DeviceItem(1, device, 1));
			}
			for (Contact device : onlineContacts) {
				items.add(new DeviceItem(1, device, 3));
			}
		} else {
			items.add(new EmptyItem(5));
		}

		items.add(new HeaderItem(context.getString(R.string.device_no_bind)));
		if (unboundDevices.size() > 0 || localDevices.size() > 0) {
			for (GizWifiDevice device : unboundDevices) {
				items.add(new DeviceItem(3, device, 1));
			}

			for (LocalDevice device : localDevices) {
				items.add(new DeviceItem(3, device, 2));
			}

		} else {
			items.add(new EmptyItem(5));
		}

		items.add(new HeaderItem(context.getString(R.string.device_no_online)));
		if (offlineDevices.size() > 0 || offlineContacts.size() > 0) {
			for (GizWifiDevice device : offlineDevices) {
				items.add(new DeviceItem(2, device, 1));
			}

			for (Contact device : offlineContacts) {
				items.add(new DeviceItem(2, device, 3));
			}

		} else {
			items.add(new EmptyItem(5));
		}

		return items;
	}

	/**
	 * Online and controlled both count as online. Within that, the bind check comes before the LAN
	 * check, so an unbound LAN device goes to unboundDevices. Any other status goes to offline
	 * whatever its bind state. getDeviceKind mode 1 makes the same decision.
	 */
	public void updateDevices(List<GizWifiDevice> devices) {
		lanDevices.clear();
		remoteDevices.clear();
		unboundDevices.clear();
		offlineDevices.clear();
		onlineContacts.clear();
		offlineContacts.clear();

		for (GizWifiDevice device : devices) {
			if (device.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceOnline
					|| device.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled) {
				if (device.isBind()) {
					if (device.isLAN()) {
						lanDevices.add(device);
					} else {
						remoteDevices.add(device);
					}
				} else {
					unboundDevices.add(device);
				}
			} else {
				offlineDevices.add(device);
			}
		}

		/** 刷新本地设备列表 */
		localDevices = DeviceManager.getInstance().getLocalDevices();

		/** 刷新联系人设备列表 */
		contacts = DeviceManager.getInstance().getContacts();
		for (Contact contact : contacts) {
			// Only onLineState 1 counts as online; any other value puts the contact in the offline
			// section.
			if (contact.onLineState == 1) {
				onlineContacts.add(contact);
			} else {
				offlineContacts.add(contact);
			}
		}

		// Must run after every bucket is filled; notifyDataSetChanged makes the list view query
		// getCount and getView again.
		this.items = buildItems();
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// A null row falls back to BaseAdapter's default type, which is 0.
		return items.get(position) != null ? items.get(position).viewType
				: super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		// Must exceed the largest value getItemViewType returns (5), since the list view keeps a
		// recycle pool per type.
		return 6;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for an out-of-range position instead of throwing.
		return items != null && position >= 0 && position < items.size() ? items
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns null for header (4) and empty (5) rows, so callers must check for null. An
	 * out-of-range position still throws from items.get.
	 */
	public DeviceItem getDeviceItem(int position) {
		return items.get(position).viewType != 4
				&& items.get(position).viewType != 5 ? (DeviceItem) items
				.get(position) : null;
	}

	/**
	 * Linear scan comparing contactId with equals that stops at the first match; the result is an
	 * index into contacts, not an adapter position, or -1 when there is no match. A null contactId
	 * on the argument throws NullPointerException.
	 */
	public int indexOfContact(Contact contact) {
		int index = -1;
		for (int i = 0; i < contacts.size(); i++) {
			if (contact.contactId.equals(contacts.get(i).contactId)) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = items.get(position);

		ViewHolder viewHolder;
		// Inflates only when nothing is recycled. Recycled views come from the pool of the same
		// view type, so the holder in the tag matches this row's layout.
		if (convertView == null) {
			switch (getItemViewType(position)) {
			case 0:
			case 1:
			case 2:
			case 3:
				viewHolder = new ItemViewHolder(View.inflate(context,
						R.layout.device_list_item, null));
				break;
			case 4:
				viewHolder = new HeaderViewHolder(View.inflate(context,
						R.layout.device_list_item_header, null));
				break;
			case 5:
				viewHolder = new EmptyViewHolder(View.inflate(context,
						R.layout.device_list_item_empty, null));
				break;
			default:
				throw new IllegalArgumentException("invalid view type : "
						+ getItemViewType(position));
			}
			convertView = viewHolder.itemView;
			// Storing the holder in the tag lets later calls skip the findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Empty rows get no binding, because their layout has nothing to fill.
		if (viewHolder instanceof DeviceListAdapter2.HeaderViewHolder) {
			TextView label = ((HeaderViewHolder) viewHolder).label;
			String text = String.valueOf(((HeaderItem) item).text);
			// The header color is chosen by comparing the shown text with the offline string: gray
			// for offline, blue for the other two headers.
			if (text.equals(context.getString(R.string.device_no_online))) {
				label.setTextColor(context.getResources().getColor(
						R.color.text_gray_w1));
			} else {
				label.setTextColor(context.getResources().getColor(
						R.color.text_blue_w1));
			}
			label.setText(text);
		} else if (viewHolder instanceof DeviceListAdapter2.ItemViewHolder) {
			bindItem((ItemViewHolder) viewHolder, (DeviceItem) item);
		}

		return convertView;
	}

	private void bindItem(ItemViewHolder viewHolder, DeviceItem item) {
		// The title is the remark, or the product name when the remark is empty, with the MAC
		// address on a second line.
		if (item.dataType == 1) {// GizWifiDevice
			GizWifiDevice gizDevice = (GizWifiDevice) item.data;
			String mac = gizDevice.getMacAddress();
			if (StringUtil.isEmpty(gizDevice.getRemark())) {
				viewHolder.name.setText(gizDevice.getProductName() + "\n" + mac);
			} else {
				viewHolder.name.setText(gizDevice.getRemark() + "\n" + mac);
			}
			// The same helper is called twice: mode 0 picks the icon set and mode 1 picks which of
			// its three icons and which label are used.
			int deviceKind = getDeviceKind(gizDevice, 0);
			int statu = getDeviceKind(gizDevice, 1);
			if (deviceKind == 1) {
				bindStatus(statu, viewHolder, R.drawable.device_s72_wan,
						R.drawable.device_s72_on, R.drawable.device_s72_off);
			} else if (deviceKind == 2) {
				bindStatus(statu, viewHolder, R.drawable.device_w1_wan,
						R.drawable.device_w1_on, R.drawable.device_w1_off);
			} else if (deviceKind == 3) {
				bindStatus(statu, viewHolder, R.drawable.device_w2_wan,
						R.drawable.device_w2_on, R.drawable.device_w2_off);
			} else if (deviceKind == 4) {
				bindStatus(statu, viewHolder, R.drawable.device_w18_wan,
						R.drawable.device_w18_on, R.drawable.device_w18_off);
			} else if (deviceKind == 5) {
				bindStatus(statu, viewHolder, R.drawable.device_k7_wan,
						R.drawable.device_k7_on, R.drawable.device_k7_off);
			} else if (deviceKind == 6) {
				bindStatus(statu, viewHolder, R.drawable.device_gd13_wan,
						R.drawable.device_gd13_on, R.drawable.device_gd13_off);
			} else if (deviceKind == 7) {
				bindStatus(statu, viewHolder, R.drawable.device_w19_wan,
						R.drawable.device_w19_on, R.drawable.device_w19_off);
			} else if (deviceKind == 8) {
				bindStatus(statu, viewHolder, R.drawable.device_wp6_wan,
						R.drawable.device_wp6_on, R.drawable.device_wp6_off);
			} else if (deviceKind == 9) {
				bindStatus(statu, viewHolder, R.drawable.device_k5_wan,
						R.drawable.device_k5_on, R.drawable.device_k5_off);
			} else if (deviceKind == 10) {
				bindStatus(statu, viewHolder, R.drawable.device_wm7_wan,
						R.drawable.device_wm7_on, R.drawable.device_wm7_off);
			} else if (deviceKind == 11) {
				bindStatus(statu, viewHolder, R.drawable.device_wm522_wan,
						R.drawable.device_wm522_on, R.drawable.device_wm522_off);
			} else {
				// An unrecognised product name yields Integer.MAX_VALUE and lands here, using the
				// launcher icon for every state.
				bindStatus(statu, viewHolder, R.drawable.ic_launcher,
						R.drawable.ic_launcher, R.drawable.ic_launcher);
			}
		} else if (item.dataType == 3) {// Contact
			Contact contact = (Contact) item.data;
			viewHolder.name.setText(contact.getContactName() + "\n"
					+ contact.contactId);
			// Contacts bypass bindStatus. State 1 gives the on icon and a black name; any other
			// value gives the off icon and a gray name.
			if (contact.onLineState == 1) {
				viewHolder.icon.setImageResource(R.drawable.device_n62_on);
				viewHolder.name.setTextColor(context.getResources().getColor(
						R.color.text_black_w1));
				viewHolder.status.setText(context.getResources().getString(
						R.string.online_state));
			} else {
				viewHolder.icon.setImageResource(R.drawable.device_n62_off);
				viewHolder.name.setTextColor(context.getResources().getColor(
						R.color.text_gray_w1));
				viewHolder.status.setText(context.getResources().getString(
						R.string.offline_state));
			}
		} else if (item.dataType == 2) {// 本地
			LocalDevice contact = (LocalDevice) item.data;
			String name = contact.contactName;
			// A literal "null" string is treated like a missing name; for example, contactId 123
			// is shown as "Cam123".
			if (name == null || name.equals("null")) {
				name = "Cam" + contact.contactId;
			}
			viewHolder.name.setText(name + "\n" + contact.contactId);
			// Local devices always get the wan icon, a black name and the unbound label.
			viewHolder.icon.setImageResource(R.drawable.device_n62_wan);
			viewHolder.name.setTextColor(context.getResources().getColor(
					R.color.text_black_w1));
			viewHolder.status.setText(context.getResources().getString(
					R.string.no_bind));
		}
	}

	/**
	 * statu comes from getDeviceKind mode 1. Code 1 (online, unbound) uses the normal icon. Codes
	 * 2 (LAN) and 3 (remote) share the online icon but have different labels. Any other value
	 * gives the offline icon and gray text.
	 */
	private void bindStatus(int statu, ItemViewHolder viewHolder,
			int normalIconResId, int onlineIconResid, int offlineIconResId) {
		if (statu == 1) {// 在线未绑定
			viewHolder.icon.setImageResource(normalIconResId);
			viewHolder.name.setTextColor(context.getResources().getColor(
					R.color.text_black_w1));
			viewHolder.status.setTextColor(context.getResources().getColor(
					R.color.text_black_w1));
			viewHolder.status.setText(context.getResources().getString(
					R.string.no_bind));
		} else if (statu == 2) {// 局域网在线
			viewHolder.icon.setImageResource(onlineIconResid);
			viewHolder.name.setTextColor(context.getResources().getColor(
					R.color.text_black_w1));
			viewHolder.status.setTextColor(context.getResources().getColor(
					R.color.text_black_w1));
			viewHolder.status.setText(context.getResources().getString(
					R.string.lan_online));
		} else if (statu == 3) {// 远程在线
			viewHolder.icon.setImageResource(onlineIconResid);
			viewHolder.name.setTextColor(context.getResources().getColor(
					R.color.text_black_w1));
			viewHolder.status.setTextColor(context.getResources().getColor(
					R.color.text_black_w1));
			viewHolder.status.setText(context.getResources().getString(
					R.string.yanchen_online));
		} else {// 不在线
			viewHolder.icon.setImageResource(offlineIconResId);
			viewHolder.name.setTextColor(context.getResources().getColor(
					R.color.text_gray_w1));
			viewHolder.status.setTextColor(context.getResources().getColor(
					R.color.text_gray_w1));
			viewHolder.status.setText(context.getResources().getString(
					R.string.no_online));
		}
	}

	/**
	 * @param gizDevice
	 * @param mode
	 *            0设备类型，1网络状态
	 **/
	private int getDeviceKind(GizWifiDevice gizDevice, int mode) {
		// Every branch overwrites this starting value. Mode 0 maps product names to kinds 1 to 11,
		// and some names share a kind (W1/W10, KR-W2-V/W2, WP6/WP7). Any nonzero mode computes
		// status instead; for example, a bound, online, non-LAN device gives 3.
		int result = 1;
		if (mode == 0) {
			if (gizDevice.getProductName().equals("KR-S72")) {// S72
				result = 1;
			} else if (gizDevice.getProductName().equals("W1")
					|| gizDevice.getProductName().equals("W10")) {// W1
				result = 2;
			} else if (gizDevice.getProductName().equals("KR-W2-V")
					|| gizDevice.getProductName().equals("W2")) {// W2
				result = 3;
			} else if (gizDevice.getProductName().equals("W18")) {// W18
				result = 4;
			} else if (gizDevice.getProductName().equals("K7")) {// K7
				result = 5;
			} else if (gizDevice.getProductName().equals("GD13")) {// GD13
				result = 6;
			} else if (gizDevice.getProductName().equals("W19")) {// W19
				result = 7;
			} else if (gizDevice.getProductName().equals("WP6")
					|| gizDevice.getProductName().equals("WP7")) {// WP6
				result = 8;
			} else if (gizDevice.getProductName().equals("K5")) {// K5
				result = 9;
			} else if (gizDevice.getProductName().equals("WM7")) {// WM7
				result = 10;
			} else if (gizDevice.getProductName().equals("WM522")) {// WM522
				result = 11;
			} else {
				result = Integer.MAX_VALUE;
			}
		} else {
			if (gizDevice.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceOnline
					|| gizDevice.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled) {// 网络在线/被控
				if (gizDevice.isBind()) {// 已绑定
					if (gizDevice.isLAN()) {// 局域网在线
						result = 2;
					} else {// 远程在线
						result = 3;
					}
				} else {// 未绑定
					result = 1;
				}
			} else {
				result = 4;
			}
		}
		return result;
	}

	/**
	 * View type codes: 0 to 3 are device rows, 4 is a header and 5 is an empty placeholder;
	 * getView throws for any other value.
	 */
	public class ListItem {
		int viewType;

		private ListItem(int viewType) {
			this.viewType = viewType;// 0 1：online设备，2：offline设备，3:unbound设备，4：header，5：empty
		}
	}

	public class HeaderItem extends ListItem {
		String text;

		public HeaderItem(String text) {
			super(4);
			this.text = text;
		}
	}

	/**
	 * data is held as Object and cast in bindItem according to dataType, so the two values must
	 * agree or the cast fails with ClassCastException.
	 */
	public class DeviceItem extends ListItem {
		public int dataType;// 1 GizWifiDevice，3 Contact，2 LocalDevice
		public Object data;

		public DeviceItem(int viewType, Object data, int dataType) {
			super(viewType);
			this.data = data;
			this.dataType = dataType;
		}
	}

	/**
	 * Takes its view type from the caller; buildItems always passes 5 so getView inflates the
	 * empty layout.
	 */
	public class EmptyItem extends ListItem {
		public EmptyItem(int viewType) {
			super(viewType);
		}
	}

	class ViewHolder {
		View itemView;

		public ViewHolder(View itemView) {
			// Rejects a null view at construction, so getView never stores a holder without a view
			// in a row tag.
			if (itemView == null) {
				throw new IllegalArgumentException(
						"itemView can not be null!");
			}
			this.itemView = itemView;
		}
	}

	class EmptyViewHolder extends ViewHolder {
		public EmptyViewHolder(View itemView) {
			super(itemView);
		}
	}

	class HeaderViewHolder extends ViewHolder {
		TextView label;

		public HeaderViewHolder(View itemView) {
			super(itemView);

			label = (TextView) itemView.findViewById(R.id.label);
		}
	}

	class ItemViewHolder extends ViewHolder {
		LinearLayout background;
		ImageView icon;
		TextView name, status;

		public ItemViewHolder(View itemView) {
			super(itemView);

			background = (LinearLayout) itemView.findViewById(R.id.bg);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			name = (TextView) itemView.findViewById(R.id.name);
			// The status text view is looked up by the id statue as it stands in the layout.
			status = (TextView) itemView.findViewById(R.id.statue);
		}
	}
}
