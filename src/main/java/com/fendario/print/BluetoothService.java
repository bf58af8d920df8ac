/*
 * Keeps one serial-profile Bluetooth link to a printer. BT_Link checks the address, closes any old
 * socket, makes a new one and hands it to ConnectThread, whose blocking connect ends in connected
 * or connectionFailed. Those two callbacks, and connectionLost fired by the disconnect broadcast,
 * check the current mSocket or state under the object's lock, so a late answer for a socket that
 * BT_Close or a newer BT_Link has replaced is dropped. BT_Send writes to the stream stored by
 * connected, BTdone flushes it, and every state change reaches the caller through mHandler.
 */
package com.fendario.print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * RFCOMM (serial port profile) link to one Bluetooth printer.
 * <p>
 * Every state change goes to mHandler as what = MESSAGE_STATE_CHANGE (1) with the state in arg1:
 * STATE_NONE 0, STATE_CONNECTING 2, STATE_CONNECTED 3, STATE_LOSS 4 (a connected printer went
 * away), and -1 when a connect attempt failed; after a failure the state is STATE_NONE again, so
 * the caller can simply try once more. (1, listening, is never used: this side only connects.)
 * <p>
 * closeReceiver watches for the printer's disconnection. It is registered on mycontext when the
 * link is made and unregistered by BT_Close. An owner that unregisters it itself before a later
 * BT_Close sets mState to 99 first, so BT_Close leaves the receiver alone.
 */
public class BluetoothService {
    // 消息类型
    public static final int MESSAGE_STATE_CHANGE = 1;
    // 连接状态
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_LOSS = 4;
    /**
     * Only ever sent as a message and never stored in mState; connectionFailed stores STATE_NONE
     * while sending this.
     */
    public static final int STATE_FAILED = -1;
    // closeReceiver already unregistered by the owner
    public static final int STATE_RELEASED = 99;

    // request code of the "turn Bluetooth on" screen, answered in the caller's onActivityResult
    private static final int REQUEST_ENABLE_BT = 2;
    // 串口服务(SPP)
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Context mycontext;
    private Handler mHandler;
    /**
     * Read and written under the object's lock by getState, setState and the synchronized
     * callbacks, because ConnectThread changes it from another thread.
     */
    private int mState = STATE_NONE;
    // 当前(正在连接或已连接)打印机地址
    private String mAddress;
    /**
     * Overwritten by each failure and never reset by a later success, so it can describe an old
     * failure.
     */
    private String errorCode = "";
    /**
     * Identifies the current attempt: ConnectThread's callbacks compare their own socket with it
     * and give up when they differ.
     */
    private BluetoothSocket mSocket;
    /**
     * Set only by connected and cleared together with the socket by closeSocket, so it is non-null
     * only while a link is up.
     */
    private OutputStream mOutStream;
    // the context closeReceiver is registered on, null when it is not registered
    private Context receiverContext;

    /**
     * Receives every ACL disconnect on the phone, so it filters on the address of the current
     * printer; connectionLost then ignores the event unless the state is STATE_CONNECTED.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && device.getAddress().equals(mAddress)) {
                connectionLost();
            }
        }
    };

    public BluetoothService(Context context, Handler handler) {
        mycontext = context;
        mHandler = handler;
    }

    /**
     * 请求打开蓝牙，结果以 requestCode 2 回到 m 的 onActivityResult
     */
    public static void BT_Open(Context m) {
        // The cast requires m to be an Activity; the result code given to its onActivityResult
        // tells whether the user turned Bluetooth on.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        ((Activity) m).startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    /**
     * 连接设备列表选中的打印机
     */
    public void BT_Link() {
        // Links to whatever address the device list last stored; an invalid value is caught by the
        // address check and reported as -1.
        BT_Link(DeviceListActivity.address);
    }

    /**
     * Starts connecting to mac; the outcome arrives as a state message. Linking again to the
     * printer already connected only reports STATE_CONNECTED again.
     *
     * @return false when there is no adapter or mac is not an address (reported as -1 too)
     */
    public synchronized boolean BT_Link(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetoothAddress accepts only the upper-case form, such as "00:11:22:AA:BB:CC"; a
        // lower-case address fails here.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            errorCode = "invalid address: " + mac;
            sendState(STATE_FAILED);
            return false;
        }
        // Linking again to the printer that is already connected keeps the socket.
        // registerCloseReceiver does nothing when the receiver is already on mycontext, so this
        // path never registers it twice.
        if (mState == STATE_CONNECTED && mac.equals(mAddress)) {
            registerCloseReceiver();
            setState(STATE_CONNECTED);
            return true;
        }
        // Closing first means a ConnectThread still running for the old socket finds socket !=
        // mSocket and drops its result.
        closeSocket();
        mAddress = mac;
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        try {
            mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            // no socket was made, so mSocket is still null
            connectionFailed(null, e.toString());
            return false;
        }
        // CONNECTING is sent before the thread starts, so the thread's connected or -1 message
        // always comes after it.
        setState(STATE_CONNECTING);
        new ConnectThread(mSocket).start();
        return true;
    }

    /**
     * 断开打印机
     */
    public synchronized void BT_Close() {
        // Skipped when the owner has already unregistered the receiver (state 99), because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        if (receiverContext != null && mState != STATE_RELEASED) {
            receiverContext.unregisterReceiver(closeReceiver);
        }
        receiverContext = null;
        closeSocket();
        // Sends 0 even when no link existed, so BT_Close always produces one state message.
        setState(STATE_NONE);
    }

    /**
     * 配对
     *
     * @return true when bonded already or bonding has started
     */
    public boolean BT_Pair(String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            return true;
        }
        // createBond only starts the bonding and returns at once; true means it began, and the
        // outcome comes later through the system's bond-state broadcasts.
        return device.createBond();
    }

    public int BT_isLinked() {
        // Returns the raw state number rather than a boolean; 3 means connected.
        return getState();
    }

    /**
     * 发送数据
     */
    public boolean BT_Send(byte[] content) {
        OutputStream out;
        // The stream is taken under the lock but written outside it, so a long write does not hold
        // the lock the connect and disconnect callbacks need.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return false;
            }
            out = mOutStream;
        }
        try {
            out.write(content);
            return true;
        } catch (IOException e) {
            errorCode = e.toString();
            return false;
        }
    }

    /**
     * 发送完成：把缓冲的数据推给打印机
     */
    public void BTdone() {
        // Reads the field without the lock; when no link is up the stream is null and this does
        // nothing. A failed flush is only recorded in errorCode.
        OutputStream out = mOutStream;
        if (out == null) {
            return;
        }
        try {
            out.flush();
        } catch (IOException e) {
            errorCode = e.toString();
        }
    }

    public synchronized int getState() {
        return mState;
    }

    public String BT_GetBTAddress() {
        return mAddress;
    }

    /**
     * The reason of the last failed connect or send, "" if none yet.
     */
    public String _getErrorCode() {
        return errorCode;
    }

    private synchronized void setState(int state) {
        mState = state;
        sendState(state);
    }

    private void sendState(int state) {
        // arg2 is always -1. Without a handler, state changes are still stored but nobody is told.
        if (mHandler != null) {
            mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
    }

    /**
     * Runs on ConnectThread after connect() returned, and takes the lock that BT_Link and BT_Close
     * also use.
     */
    private synchronized void connected(BluetoothSocket socket, OutputStream out) {
        // closed or replaced while connecting
        if (socket != mSocket) {
            return;
        }
        mOutStream = out;
        registerCloseReceiver();
        setState(STATE_CONNECTED);
    }

    private synchronized void connectionFailed(BluetoothSocket socket, String reason) {
        // When called from BT_Link, both socket and mSocket are null, so this check passes there.
        if (socket != mSocket) {
            return;
        }
        closeSocket();
        errorCode = reason;
        // Set directly rather than through setState, so listeners get only the -1 message while
        // the stored state is already back to NONE for a retry.
        mState = STATE_NONE;
        sendState(STATE_FAILED);
    }

    private synchronized void connectionLost() {
        // Guards against a second disconnect broadcast, or one that arrives after BT_Close,
        // changing the state again.
        if (mState != STATE_CONNECTED) {
            return;
        }
        closeSocket();
        setState(STATE_LOSS);
    }

    /**
     * Not synchronized itself; its callers BT_Link and connected already hold the lock.
     */
    private void registerCloseReceiver() {
        if (receiverContext == mycontext) {
            return;
        }
        mycontext.registerReceiver(closeReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        receiverContext = mycontext;
    }

    /**
     * Closing a socket that is still connecting also makes the blocking connect() on ConnectThread
     * throw, which ends that thread through connectionFailed.
     */
    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mSocket = null;
        mOutStream = null;
    }

    /**
     * Connects off the calling thread, because connect() blocks until the printer answers or the
     * attempt times out.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;

        ConnectThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // 搜索会拖慢连接
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            try {
                socket.connect();
                // The output stream is fetched on this thread, before connected takes the lock and
                // checks whether this socket is still current.
                connected(socket, socket.getOutputStream());
            } catch (IOException e) {
                connectionFailed(socket, e.toString());
            }
        }
    }
}
