/*
 * Talks to a USB printer through Android's USB host API. DSScanUsb picks the first device with a
 * printer-class interface and asks for permission when needed. DSOpenUsb opens the device, claims
 * that interface and finds its bulk endpoints, which the print and read methods then use. The
 * class requests go over the same connection. DSCloseUsb releases everything, after which the
 * methods that check mConnection return their failure values, so calls must follow the order scan,
 * permission granted, open.
 */
package com.fendario.print;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * USB printer transport: the first attached device with a printer-class interface, written to and
 * read from over that interface's bulk endpoints. Status, device ID and buffer reset use the
 * standard requests of the USB printer class.
 * <p>
 * The printer's own (vendor) queries and settings need command bytes that are not part of this
 * copy of the SDK (they are stripped, as in SmartPrint), so over USB they give the same
 * "not available" values SmartPrint returns for the other transports.
 */
public class DasPrint {
    /**
     * The permission answer is broadcast with this action, limited to this app's package.
     */
    private static final String ACTION_USB_PERMISSION = "com.fendario.print.USB_PERMISSION";
    /**
     * Milliseconds allowed for every bulk and control transfer.
     */
    private static final int TIMEOUT = 3000;
    // largest bulk transfer older Android versions accept in one call
    private static final int MAX_TRANSFER = 16384;

    // USB 打印机类请求
    private static final int REQUEST_GET_DEVICE_ID = 0;
    /**
     * Class-specific request numbers of the USB printer class, sent as bRequest in
     * controlTransfer.
     */
    private static final int REQUEST_GET_PORT_STATUS = 1;
    private static final int REQUEST_SOFT_RESET = 2;
    /**
     * bmRequestType for a class request to an interface: direction, class type and recipient 1
     * (interface); IN gives 0x80|0x20|0x01 = 0xA1, and OUT gives 0x21.
     */
    private static final int CLASS_INTERFACE_IN = UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int CLASS_INTERFACE_OUT = UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01;

    private final Context context;
    private final UsbManager mUsbManager;
    private UsbDevice mDevice;
    private UsbInterface mInterface;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mEndpointOut;
    private UsbEndpoint mEndpointIn;

    public DasPrint(Context context) {
        this.context = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * 查找 USB 打印机；没有权限时向用户申请
     */
    public boolean DSScanUsb() {
        // Only the first printer interface of the first matching device is taken. mDevice and
        // mInterface are kept even while permission is missing, so DSHasPermission can check them
        // later.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    mDevice = device;
                    mInterface = intf;
                    if (!mUsbManager.hasPermission(device)) {
                        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                        // requestPermission shows a dialog and returns at once, so this method
                        // returns true before the user has answered.
                        mUsbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, 0));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public boolean DSHasPermission() {
        return mDevice != null && mUsbManager.hasPermission(mDevice);
    }

    /**
     * 打开打印机：占用打印机接口，取其批量输出、输入端点
     */
    public boolean DSOpenUsb() {
        if (!DSHasPermission()) {
            return false;
        }
        mConnection = mUsbManager.openDevice(mDevice);
        if (mConnection == null) {
            return false;
        }
        // force = true detaches a kernel driver that may be holding the interface.
        mConnection.claimInterface(mInterface, true);
        // When there are several bulk endpoints in one direction, the last one found wins.
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = mInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    mEndpointOut = endpoint;
                } else {
                    mEndpointIn = endpoint;
                }
            }
        }
        // Only the output endpoint is required; mEndpointIn may stay null, in which case
        // _getFromPrint returns an empty array.
        return mEndpointOut != null;
    }

    public void DSCloseUsb() {
        if (mConnection != null) {
            // Releases the interface claimed in DSOpenUsb before closing the connection.
            mConnection.releaseInterface(mInterface);
            mConnection.close();
        }
        mConnection = null;
        mEndpointOut = null;
        mEndpointIn = null;
    }

    /**
     * 发送前 len 个字节
     */
    public boolean DSPrint(byte[] data, int len) {
        if (mConnection == null) {
            return false;
        }
        int offset = 0;
        // Sends in chunks of at most 16384 bytes, advancing by what the device accepted; e.g. len
        // 40000 goes as 16384, 16384 and 7232. A negative result (error or timeout) returns false,
        // and earlier chunks stay sent.
        do {
            int sent = mConnection.bulkTransfer(mEndpointOut, data, offset, Math.min(MAX_TRANSFER, len - offset), TIMEOUT);
            if (sent < 0) {
                return false;
            }
            offset += sent;
        } while (offset < len);
        return true;
    }

    /**
     * 发送文本，ishex 时 data 是十六进制字符串
     */
    public boolean DSPrintData(String data, boolean ishex) {
        // Plain text is encoded with the platform's default charset.
        byte[] bytes = ishex ? hexToBytes(data) : data.getBytes();
        return DSPrint(bytes, bytes.length);
    }

    /**
     * Sends the command and returns the printer's answer, empty when there is none.
     */
    public byte[] _getFromPrint(byte[] command) {
        // The answer is whatever a single bulk read within TIMEOUT returns, up to 16384 bytes,
        // trimmed to the bytes actually read.
        if (mEndpointIn == null || !DSPrint(command, command.length)) {
            return new byte[0];
        }
        byte[] buffer = new byte[MAX_TRANSFER];
        int read = mConnection.bulkTransfer(mEndpointIn, buffer, buffer.length, TIMEOUT);
        if (read <= 0) {
            return new byte[0];
        }
        return Arrays.copyOf(buffer, read);
    }

    /**
     * 端口状态字节(GET_PORT_STATUS)，读不到时 0xFF
     */
    public byte DSGetStatus() {
        if (mConnection == null) {
            return (byte) 0xFF;
        }
        byte[] status = new byte[1];
        // GET_PORT_STATUS, with wIndex set to the interface number, returns one status byte.
        int read = mConnection.controlTransfer(CLASS_INTERFACE_IN, REQUEST_GET_PORT_STATUS, 0,
                mInterface.getId(), status, 1, TIMEOUT);
        // Any read other than exactly one byte gives 0xFF.
        return read == 1 ? status[0] : (byte) 0xFF;
    }

    /**
     * 清空打印机缓存(SOFT_RESET)
     */
    public boolean DSClearCache() {
        if (mConnection == null) {
            return false;
        }
        // SOFT_RESET carries no data; any non-negative transfer result counts as success.
        return mConnection.controlTransfer(CLASS_INTERFACE_OUT, REQUEST_SOFT_RESET, 0,
                mInterface.getId(), null, 0, TIMEOUT) >= 0;
    }

    /**
     * The IEEE 1284 device ID string (GET_DEVICE_ID), e.g. "MFG:...;MDL:...;CMD:...;"; null when
     * it cannot be read.
     */
    public String DSGetPrID() {
        if (mConnection == null) {
            return null;
        }
        byte[] buffer = new byte[1024];
        // For GET_DEVICE_ID, wIndex holds the interface number in the high byte and the alternate
        // setting in the low byte; e.g. interface 1 with alternate setting 0 gives 0x0100.
        int read = mConnection.controlTransfer(CLASS_INTERFACE_IN, REQUEST_GET_DEVICE_ID, 0,
                (mInterface.getId() << 8) | mInterface.getAlternateSetting(), buffer, buffer.length, TIMEOUT);
        if (read < 2) {
            return null;
        }
        // the first two bytes are the length (big-endian), themselves included
        int length = Math.min(read, ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF));
        return new String(buffer, 2, Math.max(0, length - 2), StandardCharsets.US_ASCII);
    }

    /**
     * 厂商(设备 ID 的 MFG 项)
     */
    public String DSGetMFG() {
        return deviceIdField("MFG");
    }

    /**
     * 型号(设备 ID 的 MDL 项)
     */
    public String DSGetPrinterModel() {
        return deviceIdField("MDL");
    }

    // 以下为厂商指令，本 SDK 中没有其指令字节
    public byte[] DSGetDeviceStatus() {
        // A fixed "not available" value with no transfer, like the other methods down to
        // DSIsRectifyFail.
        return null;
    }

    public double DSGetPageLen() {
        return -1d;
    }

    public boolean DSGetPageLenCmd() {
        return false;
    }

    public boolean DSGetPaperCutCmd() {
        return false;
    }

    public boolean DSSetUsbPortMark(String strMark) {
        return false;
    }

    public String DSGetUsbPortMark() {
        return null;
    }

    public boolean DSReboot() {
        return false;
    }

    public double[] DSGetPaperThreshold() {
        return null;
    }

    public boolean DSAutoPageLoad() {
        return false;
    }

    public boolean DSAutoPageUnload() {
        return false;
    }

    public int DSGetTotalPageNum() {
        return -1;
    }

    public int DSGetCurrentPageNum() {
        return -1;
    }

    public boolean DSIsRectifyPE() {
        return false;
    }

    public boolean DSIsRectified() {
        return false;
    }

    public boolean DSIsRectifying() {
        return false;
    }

    public boolean DSIsRectifyFail() {
        return false;
    }

    /**
     * Reads the device ID afresh on every call and splits it at ';'. Each key before the first ':'
     * is trimmed and compared case-sensitively; e.g. "MFG:ABC;MDL:X1;" with key MDL gives "X1". A
     * missing key or unreadable ID gives null.
     */
    private String deviceIdField(String key) {
        String id = DSGetPrID();
        if (id == null) {
            return null;
        }
        for (String field : id.split(";")) {
            int colon = field.indexOf(':');
            if (colon > 0 && field.substring(0, colon).trim().equals(key)) {
                return field.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static byte[] hexToBytes(String hex) {
        // Two hex digits per byte from the start; e.g. "1B40" gives {0x1B, 0x40}. With an odd
        // length the last digit is left out, and a pair that is not hex throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
