/*
 * Connects an RFCOMM serial-port socket on the calling thread and writes bytes to it; the Handler
 * gets message 1 on each state change, and 6 or 5 before state 0 when connect or write fails.
 */
package com.zj.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

/** Stand-in for the printer SDK's BluetoothService: an RFCOMM link. Handler: 1 state in arg1 (0 none, 2 connecting, 3 connected), 5 lost, 6 failed. */
public class BluetoothService {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private final Handler mHandler;
	private BluetoothSocket mSocket;
	private int mState = 0;

	public BluetoothService(Context context, Handler handler) {
		mHandler = handler;
	}
	public boolean isAvailable() {
		return mAdapter != null;
	}
	public boolean isBTopen() {
		return mAdapter.isEnabled();
	}
	public BluetoothDevice getDevByMac(String mac) {
		return mAdapter.getRemoteDevice(mac);
	}
	public int getState() {
		return mState;
	}
	private void setState(int state) {
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}
	public void connect(BluetoothDevice device) {
		setState(2);
		try {
			mSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			mSocket.connect();
			setState(3);
		} catch (IOException e) {
			mHandler.sendEmptyMessage(6);
			setState(0);
		}
	}
	public void write(byte[] data) {
		try {
			mSocket.getOutputStream().write(data);
		} catch (IOException e) {
			mHandler.sendEmptyMessage(5);
			setState(0);
		}
	}
	public void sendMessage(String message, String charset) {
		write(message.getBytes(Charset.forName(charset)));
	}
	public void stop() {
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		setState(0);
	}
}
