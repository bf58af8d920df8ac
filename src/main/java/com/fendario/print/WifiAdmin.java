/*
 * Runs a raw TCP link to a network printer and switches the phone's Wi-Fi on or off. WIFILink
 * closes any current link, reports connecting and opens the socket on a new thread. Only on
 * success are the socket and its streams stored, and WFSend, read and readMessageLength check
 * those fields before use. All socket fields are guarded by the object's lock, and state messages
 * reuse BluetoothService's codes.
 */
package com.fendario.print;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Network printer transport: the device's Wi-Fi switched on/off, and a TCP socket to the printer
 * ("host" or "host:port", raw printing port 9100 by default) that bytes are written to and
 * answers read from.
 * <p>
 * Connection states go to the handler like BluetoothService's: what = 1, arg1 = 2 connecting,
 * 3 connected, 0 closed, -1 connect failed.
 * <p>
 * The printer's status and ID queries need command bytes that are not part of this copy of the
 * SDK (stripped, as in SmartPrint), so they give null.
 */
public class WifiAdmin {
    private static final int DEFAULT_PORT = 9100;
    /**
     * Milliseconds, used both for the connect and, through SO_TIMEOUT, for each blocking read.
     */
    private static final int TIMEOUT = 3000;

    private final WifiManager mWifiManager;
    private final Handler mHandler;
    private Socket mSocket;
    private OutputStream mOutStream;
    private InputStream mInStream;

    public WifiAdmin(Context context, Handler handler) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mHandler = handler;
    }

    /**
     * 打开 Wi-Fi
     */
    public void WFOpen() {
        mWifiManager.setWifiEnabled(true);
    }

    /**
     * 关闭 Wi-Fi
     */
    public void WFClose() {
        mWifiManager.setWifiEnabled(false);
    }

    /**
     * Connects to the printer off the calling thread; the outcome arrives as a state message.
     */
    public void WIFILink(final String ipaString) {
        // When a link was open, closing it first sends 0 before this 2 for the new attempt.
        WIFIClose();
        sendState(BluetoothService.STATE_CONNECTING);
        new Thread() {
            @Override
            public void run() {
                String host = ipaString;
                int port = DEFAULT_PORT;
                // The port is taken after the last colon; e.g. "h:9100" gives host h and port
                // 9100. With no colon, or a colon at index 0, the whole string is the host and the
                // port is 9100.
                int colon = ipaString.lastIndexOf(':');
                if (colon > 0) {
                    host = ipaString.substring(0, colon);
                    port = Integer.parseInt(ipaString.substring(colon + 1));
                }
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, port), TIMEOUT);
                    // Applies TIMEOUT to later reads, so read() gives up after 3 s instead of
                    // blocking indefinitely.
                    socket.setSoTimeout(TIMEOUT);
                    // The socket and both streams are set together under the lock, so readers
                    // never see a socket without its streams.
                    synchronized (WifiAdmin.this) {
                        mSocket = socket;
                        mOutStream = socket.getOutputStream();
                        mInStream = socket.getInputStream();
                    }
                    sendState(BluetoothService.STATE_CONNECTED);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendState(BluetoothService.STATE_FAILED);
                }
            }
        }.start();
    }

    public synchronized boolean WIFIState() {
        // True only between a successful connect and WIFIClose; it checks the socket's own flags
        // and exchanges no data with the printer.
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    /**
     * 断开打印机
     */
    public synchronized void WIFIClose() {
        if (mSocket == null) {
            return;
        }
        try {
            mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocket = null;
        mOutStream = null;
        mInStream = null;
        // Sent only when a socket was open, since the early return skips it.
        sendState(BluetoothService.STATE_NONE);
    }

    public synchronized boolean WFSend(byte[] content) {
        if (mOutStream == null) {
            return false;
        }
        try {
            mOutStream.write(content);
            // Each send is flushed at once, so content reaches the socket before this returns
            // true.
            mOutStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Bytes the printer has sent that are waiting to be read, -1 when not connected.
     */
    public synchronized int readMessageLength() {
        if (mInStream == null) {
            return -1;
        }
        try {
            return mInStream.available();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Whatever the printer sends next (waiting up to the read timeout), as text; "" if nothing.
     */
    public String ReadStat() {
        // Decoded as US-ASCII, so bytes above 0x7F become replacement characters.
        return new String(read(), StandardCharsets.US_ASCII);
    }

    /**
     * 发送数据并读取打印机的应答
     */
    public byte[] readData(byte[] Data) {
        // Nothing is read when the send fails, and the result is empty.
        if (!WFSend(Data)) {
            return new byte[0];
        }
        return read();
    }

    // 厂商查询指令，本 SDK 中没有其指令字节
    public String _WFGetStatus() {
        return null;
    }

    public String _WFGetPrID() {
        return null;
    }

    /**
     * A single read of up to 1024 bytes. Being synchronized, a read waiting up to TIMEOUT holds
     * the lock and blocks WFSend and WIFIClose meanwhile. A timeout, the end of the stream or an
     * I/O error all give an empty array.
     */
    private synchronized byte[] read() {
        if (mInStream == null) {
            return new byte[0];
        }
        byte[] buffer = new byte[1024];
        try {
            int n = mInStream.read(buffer);
            return n > 0 ? Arrays.copyOf(buffer, n) : new byte[0];
        } catch (SocketTimeoutException e) {
            return new byte[0];
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    private void sendState(int state) {
        if (mHandler != null) {
            mHandler.obtainMessage(BluetoothService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
    }
}
