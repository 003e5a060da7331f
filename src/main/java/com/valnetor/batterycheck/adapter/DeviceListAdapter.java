/*
 * List adapter that shows each found monitor as a one-line text row, backed by the list the caller
 * passes in. Rows are looked up by index, and the item id is just the position, so ids change when
 * the list is cleared or reordered.
 */
package com.valnetor.batterycheck.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnetor.batterycheck.model.DeviceRecord;

import java.util.List;

/**
 * Rows of the monitors found by a search, one DeviceRecord each; the enabled row is the selected
 * one and is highlighted.
 */
public class DeviceListAdapter extends BaseAdapter {

	private final Context context;
	private final List<DeviceRecord> devices;

	public DeviceListAdapter(Context context, List<DeviceRecord> devices) {
		this.context = context;
		this.devices = devices;
	}

	/**
	 * Does not call notifyDataSetChanged, unlike clear; the caller must notify after adding, or
	 * the list view keeps its old rows.
	 */
	public void addDevice(DeviceRecord device) {
		devices.add(device);
	}

	public DeviceRecord getDevice(int position) {
		return devices.get(position);
	}

	public void clear() {
		devices.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they come, so both background and text colour are set on
		// every call; otherwise a reused row would keep another device's highlight.
		TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
				.inflate(android.R.layout.simple_list_item_1, parent, false));
		DeviceRecord device = devices.get(position);
		row.setText(device.getName());
		// A null from isEnabled counts as not selected.
		boolean selected = Boolean.TRUE.equals(device.isEnabled());
		row.setBackgroundColor(selected ? Color.rgb(0x1E, 0x88, 0xE5) : Color.TRANSPARENT);
		row.setTextColor(selected ? Color.WHITE : Color.BLACK);
		return row;
	}
}
