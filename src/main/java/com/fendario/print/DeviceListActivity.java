/*
 * Shows a Bluetooth printer picker whose whole layout is built in code, and returns the chosen
 * address to the caller. On start it lists the bonded devices that DSBlueToothHelper.adaptDevice
 * accepts. The scan button starts discovery, and mReceiver adds each newly found accepted device
 * once, keyed by address, using pairedSet and scanSet. A row tap maps the row text back to an
 * address through DSBlueToothHelper, stores it in the static address field and finishes with
 * RESULT_OK and EXTRA_DEVICE_ADDRESS. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.fendario.print;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jj.weexhost.weex.module.dsprint.DSBlueToothHelper;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class DeviceListActivity extends Activity {
	/**
	 * Static, so other classes can read the last chosen address after the activity finishes; it is
	 * set only when a tapped row resolves to an address.
	 */
	public static String address = null;
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	/**
	 * Addresses already listed from discovery; the scan button clears it before each scan.
	 */
	private Set<String> scanSet = new HashSet<String>();
	/**
	 * Addresses of accepted bonded devices listed in onCreate, so discovery does not list them a
	 * second time.
	 */
	private Set<String> pairedSet = new HashSet<String>();
	LinearLayout device_layout = null;
	ListView paired_devices = null;
	ListView new_devices = null;

	
	Button button_scan = null;

	/**
	 * 滑动Item点击事件
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		// Both lists share this listener, so a bonded row and a discovered row are handled the
		// same way.
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// Discovery stops first, so the receiver adds no more rows after a choice is made.
			mBtAdapter.cancelDiscovery();
			String info = ((TextView) v).getText().toString();
			

			// Only the displayed text is available here, so the address is looked up from it; when
			// the helper finds none (for example for a placeholder row), the click is ignored and
			// the activity stays open.
			String address = DSBlueToothHelper.getAddressByName(info);
			if (address == null) {
				return;
			}
			DeviceListActivity.address = address;

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, DeviceListActivity.address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};
	private static final String TAG = "DeviceListActivity";

	/** 广播事件 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// 获得已经搜索到的蓝牙设备

				try {
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Any exception while reading the found device is swallowed, so one bad
					// broadcast does not end the handling of later ones.
					boolean isPrint = DSBlueToothHelper.adaptDevice(device);
					String address = device.getAddress();

				    
					if (isPrint) {
						// Example: a bonded printer A is already in pairedSet, so finding A adds
						// no row; a second ACTION_FOUND for a new printer B is stopped by scanSet.
						if (!pairedSet.contains(address)) {
							if (!scanSet.contains(address)) {

								mNewDevicesArrayAdapter.add(DSBlueToothHelper
										.getNameByAddress(address,true));
								scanSet.add(address);
							}
						}
					}

				} catch (Exception e) {
				}
				// 搜索完成
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle("重新搜索");
				// Bonded printers are added to this same list, so the placeholder appears only
				// when no bonded printer was listed and nothing new was found.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					String none = "没有搜索到新打印机";
					mNewDevicesArrayAdapter.add(none);
				}
			}
		}
	};

	/**
	 * Looks up createBond by reflection and invokes it on btDevice, returning its boolean result;
	 * lookup or invocation failures propagate to the caller as exceptions.
	 */
	public static boolean createBond(Class btClass, BluetoothDevice btDevice) throws Exception {
	       Method createBondMethod = Class.forName("android.bluetooth.BluetoothDevice").getMethod("createBond");
	       Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
	       return returnValue.booleanValue();
	 }


	@SuppressLint("ResourceType") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		device_layout = new LinearLayout(this);
		device_layout.setOrientation(LinearLayout.VERTICAL);
		// Vertical layout: the first list has weight 1, the second has weight 2, and the scan
		// button sits at the bottom.
		device_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		paired_devices = new ListView(this);
		paired_devices.setStackFromBottom(true);
		paired_devices.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		device_layout.addView(paired_devices);
		new_devices = new ListView(this);
		new_devices.setStackFromBottom(true);
		new_devices.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
		device_layout.addView(new_devices);
		button_scan = new Button(this);
		button_scan.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		button_scan.setText("搜索附近打印机");
		device_layout.addView(button_scan);

		// Must come before setContentView, which Android enforces; it enables the title-bar
		// spinner that setProgressBarIndeterminateVisibility toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(device_layout);

		// 默认返回取消结果
		setResult(Activity.RESULT_CANCELED);
		// 点击搜索按钮时事件
		button_scan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing scanSet lets devices found in an earlier scan be listed again.
				scanSet.clear();
				doDiscovery();
				// The button is hidden after its first press, so only one scan can be started from
				// it.
				v.setVisibility(View.GONE);
			}
		});

		// 初始化已配对和未配对的设备为数组
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_checked);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_checked);
		paired_devices.setAdapter(mPairedDevicesArrayAdapter);
		paired_devices.setOnItemClickListener(mDeviceClickListener);

		// 未配对的列表
		new_devices.setAdapter(mNewDevicesArrayAdapter);
		new_devices.setOnItemClickListener(mDeviceClickListener);

		// 注册广播，ACTION_FOUND广播用于搜索到蓝牙设备后发出，ACTION_DISCOVERY_FINISHED广播用于当搜索结束后发出。
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.registerReceiver(mReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// One receiver is registered under two filters; the single unregisterReceiver call in
		// onDestroy removes both.
		this.registerReceiver(mReceiver, filter);

		// 获取本地蓝牙适配器
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// 列出已配对的打印机
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				boolean isPrint = DSBlueToothHelper.adaptDevice(device);
			    if (isPrint) {
					String name = DSBlueToothHelper.getNameByAddress(device.getAddress(),true);
					
						// Accepted bonded printers go into the new-devices list, not the paired
						// list, while their addresses go into pairedSet.
						mNewDevicesArrayAdapter.add(name);
					
					pairedSet.add(device.getAddress());
				}
			}
		} else {
			// Shown only when there are no bonded devices at all; if some are bonded but none is
			// accepted, both lists stay empty until a scan runs.
			String noDevices = "没有匹配的设备";
			mPairedDevicesArrayAdapter.add(noDevices);
		}
	}

	/* 释放资源 */
	@Override
	protected void onDestroy() {
		// This check only guards the cancel call.
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		this.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/*
	 * 搜索打印机
	 */
	@SuppressLint("WrongConstant")
	private void doDiscovery() {
		Log.d(TAG, "doDiscovery()");
		setProgressBarIndeterminateVisibility(true);
		setTitle("正在搜索...");
		// A running discovery is cancelled, so startDiscovery always begins a fresh scan.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private native void addnewItem(ArrayAdapter<String> adapter, Intent intent);

	private native void addpairedItem(ArrayAdapter<String> adapter, BluetoothDevice device);

}
