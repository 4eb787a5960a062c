/*
 * Lists the bonded Bluetooth devices one row each and, on a tap, finishes with RESULT_OK and the
 * address cut from the end of that row.
 */
package com.nornelin.ycprinter;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** 列出已配对的蓝牙设备，点击一行返回它的MAC地址 */
public class DeviceListActivity extends ListActivity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayAdapter<String> devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			// Each row ends with the address, as in "Printer\n00:11:22:33:44:55".
			devices.add(device.getName() + "\n" + device.getAddress());
		}
		setListAdapter(devices);
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String row = (String) l.getItemAtPosition(position);
		Intent intent = new Intent();
		// An address written with colons is 17 characters, six pairs and five colons, so counting
		// from the end works whatever the name holds.
		intent.putExtra(EXTRA_DEVICE_ADDRESS, row.substring(row.length() - 17));
		// Leaving by Back never gets here, so the caller then sees RESULT_CANCELED with no intent.
		setResult(RESULT_OK, intent);
		finish();
	}
}
