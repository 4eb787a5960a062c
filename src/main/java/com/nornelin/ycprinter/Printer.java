/*
 * Exposes JavaScript-callable methods that drive a Bluetooth printer through a shared
 * BluetoothService: register connects to a MAC address, search opens DeviceListActivity to pick
 * one, and printText, printQrcode and printImage send data once the service is not in state 0. The
 * service and the pending JavaScript context are static, so every module instance shares them.
 * Connection progress arrives asynchronously in mHandler, which answers the context stored by
 * register, while the device picked in search comes back through onActivityResult. JavaScript is
 * expected to call search (or supply a saved MAC), then register, before printing.
 */
package com.nornelin.ycprinter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.zj.btsdk.BluetoothService;
import com.zj.btsdk.PrintPic;

import org.json.JSONException;
import org.json.JSONObject;

public class Printer extends UZModule {
	/**
	 * Single slot for the one JavaScript context still awaiting an asynchronous reply, shared by
	 * register and search; a later call overwrites an unanswered earlier one, which then never
	 * gets a reply.
	 */
	private static UZModuleContext mJsCallback;
	
	private static final int REQUEST_CONNECT_DEVICE = 1;// 请求连接一个设备
    private static final int REQUEST_ENABLE_BT = 2;// 请求打开蓝牙
    
 // 打印机服务
    static BluetoothService mService = null;
    BluetoothDevice con_dev = null;
	public Printer(UZWebView webView) {
		super(webView);
	}
	public void jsmethod_register(UZModuleContext moduleContext){
		String mac = moduleContext.optString("mac");
		// Created once and reused, so the handler of the first instance that builds it receives
		// all later state messages.
		if (mService == null) {
			Log.d("蓝牙调试", "创建新的蓝牙服务");
			mService = new BluetoothService(getContext(), mHandler);
		} 
		
		
		if( !mService.isAvailable() ){  
			Log.d("蓝牙调试", "Bluetooth is not available");
			JSONObject ret = new JSONObject();
			try {
		        ret.put("success", false);
		        ret.put("msg", "蓝牙不可用");
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		    moduleContext.success(ret, true);
		} else {
			if( !mService.isBTopen() ){  
				JSONObject ret = new JSONObject();
				try {
			        ret.put("success", false);
			        ret.put("msg", "未打开蓝牙，请在打开蓝牙后重试");
			    } catch (JSONException e) {
			        e.printStackTrace();
			    }
			    // The failure reply goes out before the enable prompt, and the REQUEST_ENABLE_BT
			    // branch in onActivityResult only logs, so JavaScript must call register again
			    // after Bluetooth is turned on.
			    moduleContext.success(ret, true);
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}else{
				Log.d("注册",mac);
				// 3: 已连接
				if (mService.getState() != 3) {
					// Any exception from the MAC lookup, for example an empty or malformed "mac",
					// ends the call here, before mJsCallback is set.
					try {
						con_dev = mService.getDevByMac(mac);
					} catch (Exception e) {
						JSONObject ret = new JSONObject();
						try {
					        ret.put("success", false);
					        ret.put("msg", "未能连接到蓝牙打印机，请到设置界面重新设置");
					    } catch (JSONException e2) {
					        e2.printStackTrace();
					    }
					    moduleContext.success(ret, true);
						return;
					} 

					// Stored before connect so that the state-change message from the service can
					// answer this context; register itself returns with no reply on this path.
					mJsCallback = moduleContext;
					mService.connect(con_dev);
				}else{
					JSONObject ret = new JSONObject();
					try {
				        ret.put("success", true);
				        ret.put("status", "connected");
				    } catch (JSONException e) {
				        e.printStackTrace();
				    }
				    moduleContext.success(ret, true);
				}
			} 
		}
	}
	public void jsmethod_search(UZModuleContext moduleContext){
        // 启动DeviceListActivity来选择一个打印设备
		mJsCallback = moduleContext;
        Intent serverIntent = new Intent(getContext(), DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}
	public void jsmethod_printText(UZModuleContext moduleContext){
		String msg = moduleContext.optString("content");
		// 0: 未连接
		if (mService == null || mService.getState() == 0) {
			JSONObject ret = new JSONObject();
			try {
		        ret.put("success", false);
		        ret.put("msg", "无法连接蓝牙打印机，请到设置页面进行设置");
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		    moduleContext.success(ret, true);
			return;
		}else{
		// The success reply is sent as soon as sendMessage returns; no answer from the printer is
		// awaited.
		mService.sendMessage(msg + "\n", "GBK"); //GBK
		JSONObject ret = new JSONObject();
		try {
	        ret.put("success", true);
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    moduleContext.success(ret, true);
		}
	}
	public void jsmethod_close(UZModuleContext moduleContext){
		if (mService != null) {
			mService.stop();
		}
	}

	public void jsmethod_printImage(UZModuleContext moduleContext){
		String img_url = moduleContext.optString("img_url");
		// Like printText, only state 0 is rejected, so states 1 and 2 still reach the write.
		if (mService == null || mService.getState() == 0) {
			JSONObject ret = new JSONObject();
			try {
		        ret.put("success", false);
		        ret.put("msg", "无法连接蓝牙打印机，请到设置页面进行设置");
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		    moduleContext.success(ret, true);
			return;
		}else{
			printImage(img_url); 
			JSONObject ret = new JSONObject();
			try {
		        ret.put("success", true);
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		    moduleContext.success(ret, true);
	
		}
	}

	public void jsmethod_printQrcode(UZModuleContext moduleContext){
		String msg = moduleContext.optString("content");
		if (mService == null || mService.getState() == 0) {
			JSONObject ret = new JSONObject();
			try {
		        ret.put("success", false);
		        ret.put("msg", "无法连接蓝牙打印机，请到设置页面进行设置");
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		    moduleContext.success(ret, true);
			return;
		} else {
			// The length counts Java chars, which equals the byte count only for ASCII content; it
			// is sent as two bytes, low byte first, so 300 becomes 0x2C, 0x01, and lengths above
			// 65535 lose their high bits.
			int m_len = msg.length();
			byte[] center_cmd = { 0x1b, 0x61, 0x01 };
			mService.write(center_cmd);
			byte[] cmd = { 0x1b, 0x5A, 0x00, 0x01, 0x08,
					(byte) (m_len & 0xFF), (byte) ((m_len >> 8) & 0xFF) };
			mService.write(cmd);
			mService.sendMessage(msg, "ASCII");
			byte[] left_cmd = { 0x1b, 0x61, 0x00 };
			mService.write(left_cmd);
			JSONObject ret = new JSONObject();
			try {
		        ret.put("success", true);
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		    moduleContext.success(ret, true);
		} 
	}
	/**
	 * Draws the image at the origin of a PrintPic canvas set up with width 384, then sends the
	 * rendered bytes in a single write without checking the connection state.
	 */
	private void printImage(String img_url) { 
		PrintPic pg = new PrintPic();
		pg.initCanvas(384);
		pg.initPaint();
		pg.drawImage(0, 0, img_url);
		byte[] sendData = pg.printDraw();
		mService.write(sendData);

	}
	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * created the module; msg.what selects the event and, for event 1, arg1 carries the new state.
	 */
	private final Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case 1: // 状态改变
	            switch (msg.arg1) {
	            case 3: // 已连接
	            	Log.d("蓝牙调试", "已连接");
	                if (mJsCallback != null) {
	        			try {
	        				JSONObject ret = new JSONObject();
	        		        ret.put("success", true);
	        		        ret.put("status", "connected");
	        		        ret.put("msg","蓝牙打印机已连接");
	        		        mJsCallback.success(ret, true);
	        		    } catch (JSONException e) {
	        		        e.printStackTrace();
	        		    }
	        			// Cleared so that a later state-3 message, such as after a reconnect, does
	        			// not reply to the same context twice.
	        			mJsCallback = null;
	        		}
	                break;
	            case 2: // 正在连接
	            	Log.d("蓝牙调试", "正在连接.....");
	                break;
	            case 1:
	            case 0:
	            	Log.d("蓝牙调试", "等待连接.....");
	                break;
	            }
	            break;
	        case 5: // 连接断开
	        	// A dropped link is only logged; JavaScript is not told until its next print call
	        	// checks the state.
	        	Log.d("蓝牙调试","蓝牙已断开连接");

	            break;
	        case 6: // 无法连接
	        	Log.d("蓝牙调试","无法连接设备");
	        	// Answers the pending register call with status "lost"; the field is left set, so
	        	// a later state-3 message still replies to that same context.
	        	if (mJsCallback != null) {
        			try {
        				JSONObject ret = new JSONObject();
        		        ret.put("success", false);
        		        ret.put("status", "lost");
        		        ret.put("msg","无法连接蓝牙打印机");
        		        mJsCallback.success(ret, true);
        		    } catch (JSONException e) {
        		        e.printStackTrace();
        		    }
        		}

	            break;
	        }
	    }
	};
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles results from the two activities started above; requestCode picks which one.
		switch (requestCode) {
        case REQUEST_CONNECT_DEVICE: 
            if (resultCode == Activity.RESULT_OK) {
                // 得到设备的MAC地址
            	if(mJsCallback != null){
                String address = data.getExtras().getString(
                		DeviceListActivity.EXTRA_DEVICE_ADDRESS); 
				 try {
						JSONObject ret = new JSONObject();
						ret.put("success", true);
						ret.put("mac", address);
						mJsCallback.success(ret, true);
						mJsCallback = null;
				   } catch (JSONException e) {
					e.printStackTrace();
			    }
            	}
            } else if (mJsCallback != null) {
				try {
					JSONObject ret = new JSONObject();
					ret.put("success", false);
					mJsCallback.success(ret, true);
					mJsCallback = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
            break; 
        case REQUEST_ENABLE_BT: 
            // Only logged; the register call that opened this prompt has already received its
            // failure reply.
            if (resultCode == Activity.RESULT_OK) {
                // 蓝牙已经打开
            	Log.d("回调", "蓝牙成功打开");
            }
        }
	}
}
