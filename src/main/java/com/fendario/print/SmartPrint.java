/*
 * Drives a printer through one of three transport helpers fixed at construction: DasPrint for type
 * 0, BluetoothService for type 1 or WifiAdmin for type 2. Every command byte array goes through
 * Print_Send, which dispatches on cdevice. On top of that sit three kinds of output. One is
 * escape-sequence commands and 24-dot column bitmaps measured in 1/60, 1/144, 1/180 and 1/360
 * inch. Another is label command strings whose inch arguments become dots through mDPI. The third
 * is text tables assembled as strings and sent as text. Shared state imposes call order: direction
 * rotates every later image; DSTableBegin, then DSAddCell or DSAddMultipleCell, then DSPrintTable
 * build a table; DSDrawBegin through DSDrawEnd own an off-screen canvas; and DSZPLLabelPrintBegin,
 * the Ex methods and DSZPLLabelPrintEnd buffer label data in a file before it is sent in 16 KiB
 * chunks.
 */
package com.fendario.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.fendario.print.bean.JavaBean;
import com.fendario.print.until.BITMAPHEAD;
import com.fendario.zxing.encoding.EncodingHandler;
import com.google.zxing.WriterException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmartPrint {
    /**
     * Constructed only when the constructor receives type 0; for any other type it stays null.
     * That is why every type-0 method checks cdevice before touching it, except the four
     * DSIsRectify methods, which need a type-0 instance.
     */
    private DasPrint mUsb;
    /**
     * Constructed only for type 1 and given the caller's Handler. The Bluetooth-facing methods
     * below call it without checking cdevice, so they must only be used on an instance built with
     * type 1.
     */
    private BluetoothService bt;
    /**
     * Constructed only for type 2. DSGetFromPrinter, DSGetPrID and Print_Send reach it after
     * checking cdevice, but DSGetWifiData and the Wi-Fi control methods call it directly and need
     * a type-2 instance.
     */
    private WifiAdmin mWifiAdmin;
    /**
     * Quarter-turn count, 0 to 3, turned into direction * 90 degrees by createMatrixImage before
     * DSZPLPrintTextLine, DSPrintDrawImage and DSZPLPrintDrawImage pack pixels. It also picks the
     * centring axis in DSZPLPrintCenterTextInCell. It persists until DSSetDirection or
     * DSPrintTemplateImage changes it, so one call's rotation affects every later image.
     */
    private int direction = 0;
    /**
     * Table buffers shared by DSTableBegin, DSAddCell, DSAddMultipleCell and DSPrintTable.
     * headData holds the leading string, midData the accumulated text rows, and tailData the
     * pending trailer of the current row, which is folded into midData when a row closes.
     */
    private  String headData = "";
    private String midData = "";
    private String tailData = "";
    /**
     * Table width in cell units, set by DSTableBegin. A first cell whose cellWidth equals it is
     * treated as a complete row; a larger first cell is rejected. Each cell unit is two printed
     * byte columns in the padding arithmetic.
     */
    private int width = 0;
    /**
     * Encoding name handed to String.getBytes by cCException for every text conversion, including
     * log lines. It must be set through setCharSet before text is sent. An encoding the runtime
     * rejects makes each conversion yield a zero-length array.
     */
    private String mCharSet = "";
    /**
     * Dots per inch used to turn inch arguments into label coordinates. At the default 203, for
     * example, 1.5 inches becomes (int) 304.5 = 304 dots. setDPI changes it for all later calls.
     */
    private float mDPI = 203f;
    /**
     * File streams on printdata.txt in external storage, opened by initFile or
     * DSZPLLabelPrintBegin and written by the Ex methods. DSZPLLabelPrintEnd or closeFile close
     * them and reset them to null. pic2print declares locals of the same names, so it never
     * touches these.
     */
    OutputStream os = null;
    BufferedOutputStream bos = null;
    /**
     * One JavaBean per cell added to the current row by DSAddMultipleCell, holding the width,
     * alignment and overflow segments of that cell. The list is rebuilt empty each time a row
     * closes.
     */
    private List<JavaBean> dataBeanList = new ArrayList<JavaBean>();
    /**
     * Largest overflow line count among the cells of the current row, which is the number of
     * continuation lines emitted when the row closes. It is reset to 0 afterwards.
     */
    private int maxRow = 0;
    /**
     * True once any cell in the current row had text longer than its width, so the row-closing
     * step must build continuation lines. Cleared when the row closes.
     */
    private Boolean hasSecond = false;
    /**
     * Record for the cell currently being added; a fresh JavaBean replaces it on every
     * DSAddMultipleCell call before being appended to dataBeanList.
     */
    private JavaBean javaBean = null;
    /**
     * Scratch buffer where DSAddMultipleCell builds the continuation lines of a closing row before
     * appending them to midData and clearing it.
     */
    private String sencondData = "";
    /**
     * Overflow segments of the cell being added, i.e. every segment after the first. It is handed
     * to the JavaBean and then dropped, so each bean owns its own list.
     */
    private List<String> dataList = new ArrayList<String>();
    /**
     * Encoded byte length of the part of a cell's text printed on the row itself, used for padding
     * after wrapping has replaced content by its first segment.
     */
    private int newTextlen = 0;
    /**
     * Luminance cutoff used by DSZPLPrintImage: a pixel whose weighted gray value is below 128
     * becomes a printed dot, so mid-gray 127 prints and 128 does not.
     */
    private int picThreshold = 128;
    /**
     * Transport selector from the constructor. Dispatching methods compare it with 0, 1 and 2; any
     * other value makes Print_Send return false, so nothing is sent.
     */
    private int cdevice;

    /**
     * Builds only the helper matching type: 0 gets DasPrint, 1 gets BluetoothService with the
     * handler, 2 gets WifiAdmin with the handler. An unknown type leaves all three null, and every
     * send then fails through Print_Send's last branch.
     */
    public SmartPrint(Context context, Handler handler, int type) {
        mylog("Get a SmartPrint instance and Print type is" + type + "\r\n");
        if (type == 0) {
            mUsb = new DasPrint(context);
        } else if (type == 1) {
            bt = new BluetoothService(context, handler);
        } else if (type == 2) {
            mWifiAdmin = new WifiAdmin(context, handler);
        }
        cdevice = type;
    }

    public int getDevice() {
        return cdevice;
    }

    public String getVersion()
    {
        return "fendario1.0.0.2680";
    }

    /**
     * Sets the encoding used by cCException. The name is not checked here; a bad name only shows
     * up later as zero-length conversions.
     */
    public void setCharSet(String Charcode) {
        mCharSet = Charcode;
    }

    /**
     * Changes the inch-to-dot factor for every later label coordinate, size and page length
     * computed from mDPI; calls made before it keep their old dot values.
     */
    public void setDPI(float dpi) {
        mDPI = dpi;
    }

    /**
     * Asks the device for a reply through DSGetFromPrinter and decodes it as ASCII, trimmed of
     * surrounding whitespace. Replies of zero or one byte give null, and type 1 always gets a
     * zero-length reply, so it always gets null.
     */
    public String DSGetFirmwareVersion() {
        byte[] getversion = DSGetFromPrinter(new byte[] {});
        if (getversion.length > 1) {
            try {
                return new String(getversion, "ASCII").trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mylog("DSPrintData() returned :null with exception:" + e.toString() + "\r\n");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Converts text with mCharSet. On UnsupportedEncodingException it prints the trace and returns
     * a zero-length array rather than throwing, so callers go on and hand an empty payload to
     * Print_Send.
     */
    private byte[] cCException(String data) {
        try {
            return data.getBytes(mCharSet);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Each method in this group works only for type 0. It forwards to the DasPrint helper when
     * cdevice is 0 and otherwise returns false without touching mUsb, which is null for other
     * types.
     */
    public boolean DSScanUsb() {
        if (cdevice == 0) {
            return mUsb.DSScanUsb();
        } else {
            return false;
        }
    }

    public boolean DSOpenUsb() {
        if (cdevice == 0) {
            return mUsb.DSOpenUsb();
        } else {
            return false;
        }
    }

    public boolean DSHasPermission() {
        if (cdevice == 0) {
            return mUsb.DSHasPermission();
        } else {
            return false;
        }
    }

    /**
     * For other types nothing happens, so the call is harmless on a type-1 or type-2 instance.
     */
    public void DSCloseUsb() {
        if (cdevice == 0) {
            mUsb.DSCloseUsb();
        }
    }

    /**
     * Raw request/response exchange: type 0 uses _getFromPrint, type 2 uses readData, and type 1
     * or any other type gets a zero-length array, which DSGetFirmwareVersion treats as no reply.
     */
    public byte[] DSGetFromPrinter(byte[] Data) {
        if (cdevice == 0) {
            return mUsb._getFromPrint(Data);
        } else if (cdevice == 2) {
            return mWifiAdmin.readData(Data);
        } else {
            return new byte[0];
        }
    }

    /**
     * Calls the WifiAdmin helper directly, without the cdevice check used by DSGetFromPrinter, so
     * it needs an instance constructed with type 2.
     */
    public byte[] DSGetWifiData(byte[] Data) {
        return mWifiAdmin.readData(Data);
    }

    /**
     * Returns 0xFF when cdevice is not 0, so callers on other transports receive that byte instead
     * of a status read from the device.
     */
    public byte DSGetStatus() {
        if (cdevice == 0) {
            return mUsb.DSGetStatus();
        } else {
            return (byte) 0xFF;
        }
    }

    /**
     * Non-type-0 instances get null, so callers must check for null before indexing the status
     * array.
     */
    public byte[] DSGetDeviceStatus() {
        if (cdevice == 0) {
            return mUsb.DSGetDeviceStatus();
        } else {
            return null;
        }
    }

    public String DSGetPrinterModel() {
        if (cdevice == 0) {
            return mUsb.DSGetPrinterModel();
        } else {
            return null;
        }
    }

    public String DSGetMFG() {
        if (cdevice == 0) {
            return mUsb.DSGetMFG();
        } else {
            return null;
        }
    }

    public boolean DSClearCache() {
        if (cdevice == 0) {
            return mUsb.DSClearCache();
        } else {
            return false;
        }
    }

    /**
     * Returns -1 as a marker for non-type-0 instances.
     */
    public double DSGetPageLen() {
        if (cdevice == 0) {
            return mUsb.DSGetPageLen();
        }else {
            return -1d;
        }
    }

    public boolean DSGetPageLenCmd() {
        if (cdevice == 0) {
            return mUsb.DSGetPageLenCmd();
        }
        else{
            return false;
        }

    }

    public boolean DSGetPaperCutCmd() {
        if (cdevice == 0) {
            return mUsb.DSGetPaperCutCmd();
        }else {
            return false;
        }
    }

    public boolean DSSetUsbPortMark(String strMark) {
        if (cdevice == 0) {
            return mUsb.DSSetUsbPortMark(strMark);
        }else {
            return false;
        }

    }

    public String DSGetUsbPortMark() {
        if (cdevice == 0) {
            return mUsb.DSGetUsbPortMark();
        }else {
            return null;
        }
    }

    /**
     * The only identification query with a second route: type 2 asks WifiAdmin's _WFGetPrID, type
     * 0 asks DasPrint, and type 1 gets null.
     */
    public String DSGetPrID() {
        if (cdevice == 0) {
            return mUsb.DSGetPrID();
        } else if(cdevice == 2){
            return mWifiAdmin._WFGetPrID();
        }
        else{
            return null;
        }
    }

    public boolean DSReboot() {
        if (cdevice == 0) {
            return mUsb.DSReboot();
        }
        else{
            return false;
        }
    }

    public double[] DSGetPaperThreshold() {
        if (cdevice == 0) {
            return mUsb.DSGetPaperThreshold();
        }
        else{
            return null;
        }
    }

    public boolean DSAutoPageLoad() {
        if (cdevice == 0) {
            return mUsb.DSAutoPageLoad();
        }
        else{
            return false;
        }
    }

    public boolean DSAutoPageUnload() {
        if (cdevice == 0) {
            return mUsb.DSAutoPageUnload();
        }
        else{
            return false;
        }
    }

    /**
     * -1 marks a non-type-0 instance here and in DSGetCurrentPageNum.
     */
    public int DSGetTotalPageNum() {
        if (cdevice == 0) {
            return mUsb.DSGetTotalPageNum();
        }
        else{
            return -1;
        }
    }

    public int DSGetCurrentPageNum() {
        if (cdevice == 0) {
            return mUsb.DSGetCurrentPageNum();
        }
        else{
            return -1;
        }
    }

    /**
     * These four calibration queries skip the cdevice check and dereference mUsb directly, so they
     * need an instance constructed with type 0.
     */
    public boolean DSIsRectifyPE() {
        return mUsb.DSIsRectifyPE();
    }

    public boolean DSIsRectified() {
        return mUsb.DSIsRectified();
    }

    public boolean DSIsRectifying() {
        return mUsb.DSIsRectifying();
    }

    public boolean DSIsRectifyFail() {
        return mUsb.DSIsRectifyFail();
    }

    /**
     * Wi-Fi helper calls from here to DSReadWFPrinterStatus use mWifiAdmin without checking
     * cdevice and log entry and result through mylog, so each costs a log-file append as well as
     * the device call.
     */
    public int read_MessageLength() {
        mylog("Enter read_MessageLength()\r\n");
        int lenTemp = mWifiAdmin.readMessageLength();
        mylog("read_MessageLength() returned:" + lenTemp + "\r\n");
        return lenTemp;
    }

    public String DSReadStat() {
        mylog("Enter DSReadStat()\r\n");
        String strTempString = mWifiAdmin.ReadStat();
        mylog("DSReadStat() returned:" + strTempString + "\r\n");
        return strTempString;
    }

    public void DSOpenWifi() {
        mylog("Enter DSOpenWifi()\r\n");
        mWifiAdmin.WFOpen();
    }

    public void DSLinkWifi(String ipaString) {
        mylog("Enter DSLinkWifi() and param is:" + ipaString + "\r\n");
        mWifiAdmin.WIFILink(ipaString);
    }

    public boolean DSWifiState() {
        mylog("Enter DSWifiState()\r\n");
        boolean res = mWifiAdmin.WIFIState();
        mylog("DSWifiState() returned:" + res + "\r\n");
        return res;
    }

    public void DSCloseWifi() {
        mylog("Enter DSCloseWifi()\r\n");
        mWifiAdmin.WIFIClose();
    }

    public void DSCloseWF() {
        mylog("Enter DSCloseWF()\r\n");
        mWifiAdmin.WFClose();
    }

    public String DSReadWFPrinterStatus() {
        mylog("Enter DSReadWFPrinterStatus()\r\n");
        String string = mWifiAdmin._WFGetStatus();
        mylog("DSReadWFPrinterStatus() returned:" + string + "\r\n");
        return string;
    }

    /**
     * From here to DSGetBTAddress each method forwards to bt without checking cdevice, so the
     * instance must have been built with type 1.
     */
    public String GetBTConErrorCode()
    {
        return bt._getErrorCode();
    }

    /**
     * Static call on BluetoothService, so unlike its neighbours it does not need bt and works on
     * an instance of any type.
     */
    public void DSOpenBT(Context m) {
        BluetoothService.BT_Open(m);
    }

    public boolean DSLinkBT(String mac) {
        return bt.BT_Link(mac);
    }

    public void DSLinkBT() {
        bt.BT_Link();
    }

    public void DSCloseBT() {
        bt.BT_Close();
    }

    public boolean DSPairBT(String mac) {
        return bt.BT_Pair(mac);
    }

    public int DSIsLinkedBT() {
        return bt.BT_isLinked();
    }

    /**
     * Sends directly through the Bluetooth helper and logs the result. Unlike Print_Send it does
     * not call BT_done afterwards, so a caller that needs that step must call BT_done itself.
     */
    public boolean Send_BT(byte[] content) {
        boolean res = bt.BT_Send(content);
        mylog("\t\t$$Send_BT() return :" + res + "\r\n");
        return res;
    }

    public void BT_done() {
        bt.BTdone();
    }

    public int DSGetState() {
        return bt.getState();
    }

    public String DSGetBTAddress() {
        return bt.BT_GetBTAddress();
    }

    /**
     * QR side length in pixels is 180 * size, e.g. size 1.5 gives 270. The bitmap from
     * EncodingHandler goes to pic2print at the given start position. Any exception, including an
     * encoder failure, is printed and turned into false.
     */
    public boolean DSPrintQRcode(double startX, double startY, double size,
                                 String str) {
        int QRWidth = (int) (180 * size);
        try {
            Bitmap QR = EncodingHandler.createQRCode(str, QRWidth);
            System.out.println("QRWidth_in=" + QRWidth + "###QRSize:"
                    + QR.getWidth());
            return pic2print(QR, startX, startY);


        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.toString());
            return false;
        }

    }

    /**
     * Checks the module width range 2 to 5, height range 1 to 9 and readable flag 1 or 2, and
     * rejects null or empty content. Any failure returns false before anything is sent.
     */
    public boolean DSPrintCode128(double x, double y, int nWidth, int nHeight,
                                  int bReadable, String content) {
        if (nWidth < 2 || nWidth > 5 || nHeight < 1 || nHeight > 9 || bReadable < 1 || bReadable > 2
                || content == null || content.equals("")) {
            return false;
        }
        if (content.length() > 232 || content.length() < 1) {
            return false;
        }
        // Moves the print head to (x, y) before the barcode command so the barcode starts there.
        DSSetLocation(x, y);
        // Readable flag 2 becomes 3 in the command byte, so the caller's 1 and 2 map to command
        // values 1 and 3.
        if(bReadable == 2){
            bReadable = 3;
        }
        int type = 0x89;
        // Even-length all-digit content is sent with type byte 0x8A; anything else gets 0x89. For
        // example "123456" gets 0x8A, while "12345" and "A1" get 0x89.
        boolean szNum = content.matches("[0-9]+");
        if (szNum) {
            if (content.length() % 2 == 0) {
                type = 0x8A;
            }
        } else {
            type = 0x89;
        }
        byte[] senddata = cCException(content);
        int lenCode128 = senddata.length;
        // Header bytes are 1C 50 08, width, height, readable, then (payload length + 1) and the
        // type byte, the +1 counting the type byte itself. For "123456" the length byte is 7. The
        // content follows in a separate send.
        byte[] send2data = new byte[] { 0x1c, 0x50, (byte) 0x08,
                (byte) nWidth, (byte) nHeight, (byte) bReadable,
                (byte) (lenCode128 + 1), (byte) type };
        boolean res1 = Print_Send(send2data);
        boolean res2 = Print_Send(senddata);
        if (res1 && res2) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Reads the string two hex digits at a time after upper-casing it, so "1b40" gives {0x1B,
     * 0x40}. An odd final character is ignored because length is halved with integer division.
     * Null or empty input returns null, which Print_Send turns into false.
     */
    private byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Position of c in the upper-case hex alphabet, so 'A' gives 10; hexStringToBytes upper-cases
     * its input first so lower-case digits also resolve.
     */
    private byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Opens printdata.txt for writing from the start and stores the streams in the shared os/bos
     * fields. A failure is only printed, leaving them null for the Ex writers.
     */
    public void initFile() {
        File file = new File(Environment.getExternalStorageDirectory()
                + "/printdata.txt");
        try {
            os = new FileOutputStream(file);
            bos = new BufferedOutputStream(os);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the buffered stream before the raw one so buffered bytes are flushed into the file,
     * then clears both fields so a later initFile or DSZPLLabelPrintBegin starts fresh.
     */
    public void closeFile() {
        try {
            if (bos != null) {
                bos.close();
            }
            if (os != null) {
                os.close();
            }
            bos = null;
            os = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single send point for nearly every method. Null content returns false, which is how failed
     * builders such as setLineSpace surface. Type 0 passes the explicit length to DSPrint, type 1
     * calls BT_done after each BT_Send, type 2 uses WFSend, and any other type returns false.
     */
    public boolean Print_Send(byte[] content) {
        if (content == null) {
            return false;
        }
        if (cdevice == 0) {
            return mUsb.DSPrint(content, content.length);
        } else if (cdevice == 1) {
            boolean temp = bt.BT_Send(content);
            BT_done();
            return temp;
        }
        else if (cdevice == 2) {
            return mWifiAdmin.WFSend(content);
        } else {
            return false;
        }
    }

    /**
     * Each row is {x, y, text, scaleX, scaleY} as numeric strings in inches. The first row
     * advances to its y; later rows do a carriage return and advance only by a positive y
     * difference, so rows must be sorted by y. For example rows at y 0.5 and 0.8 advance 0.5, then
     * 0.3. An empty array throws ArrayIndexOutOfBoundsException and a non-numeric field throws
     * NumberFormatException.
     */
    public boolean DSPrintTemplate(String[][] data) {
        int num = data.length;
        boolean res = DSAdvancePosition(Double.parseDouble(data[0][1]));
        if (!res) {
            return false;
        }
        for (int i = 0; i < num; i++) {
            if (i == 0) {
                boolean res1 = DSSetHPosition(Double.parseDouble(data[i][0]));

                boolean res3 = DSScaleCharacters(
                        Double.parseDouble(data[i][3]),
                        Double.parseDouble(data[i][4]));
                boolean res4 = DSPrintData(data[i][2], false);
                if (!res1 || !res3 || !res4) {
                    return false;
                }
            } else {
                boolean res2 = true;
                double y = Double.parseDouble(data[i][1])
                        - Double.parseDouble(data[i - 1][1]);
                // A row whose y is equal to or above the previous row's stays on the current line
                // with no return or advance, and only its horizontal position changes.
                if (y > 0) {
                    DSCarriageReturn();
                    res2 = DSAdvancePosition(y);
                }
                boolean res1 = DSSetHPosition(Double.parseDouble(data[i][0]));

                boolean res3 = DSScaleCharacters(
                        Double.parseDouble(data[i][3]),
                        Double.parseDouble(data[i][4]));
                boolean res4 = DSPrintData(data[i][2], false);
                if (!res1 || !res2 || !res3 || !res4) {
                    return false;
                }
            }
        }
        return true;

    }

    /**
     * Draws template text onto a bitmap at 180 pixels per inch and prints it as a picture.
     * Direction 0 subtracts a 0.6 inch left and 0.2 inch top margin; direction 1 subtracts 0.2
     * inch on each axis of the canvas size but only on x for placement. For example 4 by 3 inches
     * at direction 0 gives a 612 by 504 pixel bitmap.
     */
    public boolean DSPrintTemplateImage(double width, double height,
                                        String[][] data, int direction) {
        // The margin reset and carriage return are sent before direction is checked, so an invalid
        // direction still sends them before returning false.
        DSSetLeftMargin(0);
        DSCarriageReturn();
        if(direction != 0 && direction != 1)
        {
            return false;
        }
        Bitmap bmp_Local = null;
        int num = data.length;
        if(direction == 0)
        {
            bmp_Local = Bitmap.createBitmap((int) ((width-0.6) * 180), (int) ((height-0.2) * 180),
                    Bitmap.Config.ARGB_8888);
        }
        else if(direction == 1)
        {
            bmp_Local = Bitmap.createBitmap((int) ((width-0.2) * 180), (int) ((height) * 180),
                    Bitmap.Config.ARGB_8888);
        }
        Canvas localCanvas = new Canvas(bmp_Local);
        Paint localPaint = new Paint();
        try {
            for (int i = 0; i < num; i++) {
                if(direction == 0)
                {
                    double x = Double.parseDouble(data[i][0]);
                    double y = Double.parseDouble(data[i][1]);
                    int size = Integer.parseInt(data[i][3]);
                    localPaint.setTextSize(size);
                    // Entries lying inside the subtracted margin are skipped rather than clipped,
                    // and the text baseline is placed one text size below y so y is the top of the
                    // text.
                    if(x < 0.6 || y<0.2)
                    {
                        continue;
                    }
                    localCanvas.drawText(data[i][2], (float) (((x-0.6)) * 180),
                            (float) (((y-0.2)) * 180) + localPaint.getTextSize(), localPaint);
                }else if(direction == 1)
                {
                    double x = Double.parseDouble(data[i][0]);
                    double y = Double.parseDouble(data[i][1]);
                    int size = Integer.parseInt(data[i][3]);
                    localPaint.setTextSize(size);
                    if(x < 0.2)
                    {
                        continue;
                    }
                    localCanvas.drawText(data[i][2], (float) (((x-0.2)) * 180),
                            (float) ((y) * 180) + localPaint.getTextSize(), localPaint);
                }

            }
            localCanvas.save();
            localCanvas.restore();
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
        // Stores the direction in the shared field because DSPrintDrawImage rotates by direction *
        // 90, e.g. 90 degrees for 1. The value stays in force for later image and text-line calls.
        switch(direction)
        {
            case 0:
                this.direction = 0;
                break;
            case 1:
                this.direction = 1;
                break;
            default:return false;
        }
        // Passes x and y of 0 so the image prints with no extra horizontal offset and no extra
        // vertical advance.
        return DSPrintDrawImage(0,0,bmp_Local);
    }

    /**
     * Type 0 hands text and the hex flag to DasPrint. Types 1 and 2 convert locally, hex through
     * hexStringToBytes and text through cCException. A null data throws NullPointerException in
     * the first log line before any branch.
     */
    public boolean DSPrintData(String data, boolean ishex) {
        mylog("Enter DSPrintData() and the paramLen=" + data.length() + ",hex=" + ishex + "\r\n");
        if (cdevice == 0) {
            boolean res = mUsb.DSPrintData(data, ishex);
            mylog("DSPrintData() returned :" + res + "\r\n");
            return res;
        } else if (cdevice == 1) {
            if (ishex) {
                byte[] senddata = hexStringToBytes(data);
                boolean res = Print_Send(senddata);
                mylog("DSPrintData() returned :" + res + "\r\n");
                return res;
            } else {
                byte[] senddata = cCException(data);
                boolean res = Print_Send(senddata);
                mylog("DSPrintData() returned :" + res + "\r\n");
                return res;
            }
        } else if (cdevice == 2) {
            if (ishex) {
                byte[] senddata = hexStringToBytes(data);
                // Hex payloads on type 2 go straight to WFSend, bypassing Print_Send's null check,
                // so an empty hex string reaches WFSend as null.
                boolean res = mWifiAdmin.WFSend(senddata);
                mylog("DSPrintData() returned :" + res + "\r\n");
                return res;
            } else {
                byte[] senddata = cCException(data);
                boolean res = Print_Send(senddata);
                mylog("DSPrintData() returned :" + res + "\r\n");
                return res;
            }
        } else {
            mylog("DSPrintData() returned :false because wrong printer type.\r\n");
            return false;
        }
    }

    /**
     * Accepts only 0, 1 or 2 and sends 1B 78 followed by that value; other values return false
     * without sending or logging a result.
     */
    public boolean DSSetSpeedMode(int Data) {

        mylog("Enter DSSetSpeedMode() and the param=" + Data + "\r\n");
        if (Data == 0 || Data == 1 || Data == 2) {
            byte[] send = new byte[] { 0x1B, 0x78, (byte) Data };
            boolean res = Print_Send(send);
            mylog("DSSetSpeedMode() returned :" + res + "\r\n");
            return res;
        } else {
            return false;
        }
    }

    /**
     * This method and the page-length and cut settings below send a fixed byte sequence through
     * Print_Send and log the outcome; the boolean only chooses which sequence goes.
     */
    public boolean DSReset() {
        mylog("Enter DSReset()\r\n");
        byte[] send = new byte[] { };
        boolean res = Print_Send(send);
        mylog("DSReset() returned :" + res + "\r\n");
        return res;
    }

    public boolean DSSetPageLenCmd(boolean isZPL) {
        mylog("Enter DSSetPageLenCmd() and the param=" + isZPL + "\r\n");
        if (isZPL) {
            byte[] send = new byte[] { };
            boolean res = Print_Send(send);
            mylog("DSSetPageLenCmd() returned :" + res + "\r\n");
            return res;
        } else {
            byte[] send = new byte[] { };
            boolean res = Print_Send(send);
            mylog("DSSetPageLenCmd() returned :" + res + "\r\n");
            return res;
        }
    }

    public boolean DSSetPageLen(double Data) {
        mylog("Enter DSSetPageLen() and the param=" + Data + "\r\n");
        int temp = (int) (Data * 360);
        byte[] send = new byte[] { };
        boolean res = Print_Send(send);
        mylog("DSSetPageLen() returned :" + res + "\r\n");
        return res;

    }

    public boolean DSSetPageLenOnce(double Data) {
        mylog("Enter DSSetPageLenOnce() and the param=" + Data + "\r\n");
        int temp = (int) (Data * 360);
        byte[] send = new byte[] {  };
        boolean res = Print_Send(send);
        mylog("DSSetPageLenOnce() returned :" + res + "\r\n");
        return res;
    }

    public boolean DSSetPaperCutCmd(boolean isZPL) {
        mylog("Enter DSSetPaperCutCmd() and the param=" + isZPL + "\r\n");
        if (isZPL) {
            byte[] send = new byte[] { };
            boolean res = Print_Send(send);
            mylog("DSSetPaperCutCmd() returned :" + res + "\r\n");
            return res;
        } else {
            byte[] send = new byte[] { };
            boolean res = Print_Send(send);
            mylog("DSSetPaperCutCmd() returned :" + res + "\r\n");
            return res;
        }

    }

    /**
     * Both thresholds must lie strictly between 0 and 3.3 and are scaled to a 0 to 1024 range:
     * 1024 * V / 3.3, so 1.65 V gives 512. The low and high bytes of each are printed to standard
     * output.
     */
    public boolean DSSetPaperThreshold(double LowValue, double HighValue) {
        if (LowValue >= 3.3 || LowValue <= 0) {
            return false;
        }
        if (HighValue >= 3.3 || HighValue <= 0) {
            return false;
        }
        int L = (int) ((1024 * LowValue) / 3.3);
        int H = (int) ((1024 * HighValue) / 3.3);
        int EX = 0xFF;
        System.out.println((int) (byte) (L & EX) + " "
                + (int) (byte) (L >> 8 & EX) + " " + (int) (byte) (H & EX)
                + " " + (int) (byte) (H >> 8 & EX));

        byte[] send = new byte[] {  };
        return Print_Send(send);
    }

    /**
     * Feed and reverse-feed calls send their fixed sequence through Print_Send and return its
     * result.
     */
    public boolean DSPaperForward(double Data) {
        int len = (int) (Data * 360);
        return Print_Send(new byte[] {  });

    }

    public boolean DSPaperBackward(double Data) {
        int len = (int) (Data * 360);
        return Print_Send(new byte[] {  });
    }

    public boolean DSPaperBacklast() {
        return Print_Send(new byte[] {  });
    }

    /**
     * temp is the spacing in 1/180 inch and pageLen in 1/360 inch. An exact 45/360 (0.125 inch)
     * takes the first branch, spacing above 255/180 inch is rejected, and anything else takes the
     * general branch. For example 1.5 inches gives temp 270 and returns false.
     */
    public boolean DSSetLineSpace(double Data) {

        mylog("Enter DSSetLineSpace() and the param=" + Data + "\r\n");
        int temp = (int) (180 * Data);
        int pageLen = (int)(360 * Data);
        if (pageLen == 45) {
            boolean res = Print_Send(new byte[] {});
            mylog("DSSetLineSpace() returned :" + res + "\r\n");
            return res;
        } else if (temp > 255) {
            mylog("DSSetLineSpace() returned :false because param too big\r\n");
            return false;
        } else {
            boolean res = Print_Send(new byte[] {  });
            mylog("DSSetLineSpace() returned :" + res + "\r\n");
            return res;
        }
    }

    /**
     * Only values above 50 are rejected; zero and negative values pass through to the send.
     */
    public boolean DSSetLeftMargin(int nData) {

        mylog("Enter DSSetLeftMargin() and the param=" + nData + "\r\n");
        if (nData > 50) {
            return false;
        }
        boolean res = Print_Send(new byte[] {  });
        mylog("DSSetLeftMargin() returned :" + res + "\r\n");
        return res;
    }

    /**
     * position * 60 up to 300, i.e. up to 5 inches, takes one send. Beyond that the first send is
     * followed by one send per whole inch past 5 and a 1B 5C relative move for the rest in 1/180
     * inch. For example 6.5 inches gives temp 270, itimes 1 and iRemaining 90.
     */
    public boolean DSSetHPosition(double position) {

        mylog("Enter DSSetHPosition() and the param=" + position + "\r\n");
        int temp = (int) (position * 60);
        if (temp <= 300) {
            boolean res = Print_Send(new byte[] {  });
            mylog("DSSetHPosition() returned :" + res + "\r\n");
            return res;
        } else {
            boolean res1 = Print_Send(new byte[] {  });
            temp = (int) (180 * (position - 5));
            int itimes = temp / 180;
            int iRemaining = temp % 180;
            for (int i = 0; i < itimes; i++) {
                if (!Print_Send(new byte[] {  })) {
                    mylog("DSSetHPosition() returned :false1\r\n");
                    return false;
                }
            }
            boolean res2 = true;
            if (iRemaining > 0) {
                // The remainder goes out as a little-endian 16-bit count: 90 becomes n1 = 0x5A, n2
                // = 0x00.
                byte n1 = (byte) ((iRemaining) & 0x00FF);
                byte n2 = (byte) (((iRemaining) & 0xFF00) >> 8);
                byte test[] = {0x1b,  0x5c, n1,
                        n2 };
                res2 = Print_Send(test);
            }
            mylog("DSSetHPosition() returned :" + (res1 && res2) + "\r\n");
            return res1 && res2 ? true : false;
        }
    }

    /**
     * Takes the spacing in millimetres, converts it to 1/180 inch and sends 1C 53 00 n. For
     * example 5 mm gives (5 / 25.4) * 180 = 35.4, truncated to 35. The 0 to 17 limit keeps n at
     * 120 or less.
     */
    public boolean DSSetCharSpace(double space) {
        if (space > 17 || space < 0) {
            return false;
        }
        int sp = (int) ((space / 25.4) * 180);
        byte[] sendata = new byte[] { 0x1C, 0x53, 0x00, (byte) sp };
        return Print_Send(sendata);

    }

    public boolean DSSetCharSpaceDefault() {
        return Print_Send(new byte[] {  });
    }

    /**
     * Both styles send fixed sequences chosen by the flag and return the send result.
     */
    public boolean DSSetFontBold(boolean isWeight) {
        if (isWeight) {
            return Print_Send(new byte[] {  });
        } else {
            return Print_Send(new byte[] {  });
        }
    }

    public boolean DSSetFontItalic(boolean isSlant) {
        if (isSlant) {
            return Print_Send(new byte[] {  });
        } else {
            return Print_Send(new byte[] {  });
        }
    }

    /**
     * Scales are multiplied by 24 and masked to a byte, e.g. 1.0 gives 24. A pair of zeros sends a
     * fixed reset sequence. Otherwise each axis must land between 8 and 96, i.e. 1/3 to 4. The
     * command 1C 65 carries the vertical value before the horizontal one.
     */
    public boolean DSScaleCharacters(double pointx, double pointy) {
        if (pointx > 4 || pointy > 4 || pointx < 0 || pointy < 0) {
            return false;
        }
        int xPoints = (int) (pointx * 24) & 0x000000ff;
        int yPoints = (int) (pointy * 24) & 0x000000ff;
        if (xPoints == 0 && yPoints == 0) {
            byte send[] = new byte[] {  };
            return Print_Send(send);
        }
        if (xPoints < 8 || xPoints > 96) {
            return false;
        }
        if (yPoints < 8 || yPoints > 96) {
            return false;
        }
        byte[] sendByte = new byte[] { 0x1C, 0x65, (byte) yPoints,
                (byte) xPoints };
        return Print_Send(sendByte);

    }

    /**
     * Negative coordinates are rejected before anything moves. Vertical advance comes first, and
     * the horizontal move is only attempted if that succeeded, so a failed advance leaves the head
     * position unchanged.
     */
    public boolean DSSetLocation(double HPosition, double VPosition) {

        mylog("Enter DSSetLocation() and the params=" + HPosition + ","
                + VPosition + "\r\n");
        if (HPosition < 0 || VPosition < 0) {
            return false;
        }

        boolean ret = DSAdvancePosition(VPosition);
        if (ret) {
            boolean ret1 = DSSetHPosition(HPosition);
            mylog("DSSetLocation() returned :" + ret1 + "\r\n");
            return ret1;
        } else {
            mylog("DSSetLocation() returned :false\r\n");
            return false;
        }

    }

    /**
     * Distance is converted to 1/180 inch. Above 255 units a fixed sequence is sent temp / 255
     * times before the final send, e.g. 2 inches gives 360 units and one extra send. A failure
     * inside the loop returns false at once.
     */
    public boolean DSAdvancePosition(double positionY) {

        mylog("Enter DSAdvancePosition() and the params=" + positionY + "\r\n");
        int temp = (int) (positionY * 180);
        if (temp > 255) {
            for (int i = 0; i < temp / 255; i++) {
                boolean a = Print_Send(new byte[] { });
                if (!a) {
                    return false;
                }
            }
        }
        return Print_Send(new byte[] { });
    }

    /**
     * Same chunking as DSAdvancePosition in the reverse direction: 1/180 inch units, one extra
     * send per 255 units beyond the first send count.
     */
    public boolean DSReversePosition(double positionY) {

        mylog("Enter DSReversePosition() and the params=" + positionY + "\r\n");
        int temp = (int) (positionY * 180);
        if (temp > 255) {
            for (int i = 0; i < temp / 255; i++) {
                boolean a = Print_Send(new byte[] { });
                if (!a) {
                    return false;
                }
            }
        }
        return Print_Send(new byte[] { });
    }

    /**
     * The form feed, carriage return and line feed methods each send one fixed sequence and log
     * the result.
     */
    public boolean DSFormFeed() {

        mylog("Enter DSFormFeed()\r\n");
        boolean res = Print_Send(new byte[] {  });
        mylog("DSFormFeed() returned :" + res + "\r\n");
        return res;
    }

    public boolean DSCarriageReturn() {

        mylog("Enter DSCarriageReturn()\r\n");
        boolean res = Print_Send(new byte[] {  });
        mylog("DSCarriageReturn() returned :" + res + "\r\n");
        return res;
    }

    public boolean DSLineFeed() {

        mylog("Enter DSLineFeed()\r\n");
        boolean res = Print_Send(new byte[] {  });
        mylog("DSLineFeed() returned :" + res + "\r\n");
        return res;
    }

    /**
     * Modes 0, 1 and 2 each send their own fixed sequence; any other mode returns false without
     * sending.
     */
    public boolean DSCutPaper(int Data) {
        switch (Data) {
            case 0:
                return Print_Send(new byte[] { });

            case 1:
                return Print_Send(new byte[] { });

            case 2:
                return Print_Send(new byte[] { });

            default:
                return false;
        }

    }

    /**
     * Rejects zero or negative quantities, then embeds iQty in a string sent through DSPrintData
     * as text. The enableAfterPrint flag selects between the two string forms.
     */
    public boolean DSZPLSetCutter(int iQty, boolean enableAfterPrint) {
        if (iQty <= 0) {
            return false;
        }
        if (enableAfterPrint) {
            return DSPrintData("" + iQty + "", false);
        } else {
            return DSPrintData("" + iQty + "", false);
        }

    }

    /**
     * Offset in inches becomes dots at mDPI, e.g. 0.1 inch at 203 dpi is 20 dots, embedded in a
     * text command. The value is not range-checked and may be negative.
     */
    public boolean DSZPLSetPaperOffset(double Offset) {
        int dots = (int) (mDPI * Offset);
        String strSend = "" + dots;
        return Print_Send(cCException(strSend));

    }

    /**
     * Renders one line of text to a bitmap len * size wide and size + 5 tall, rotates it by
     * direction, packs it into 1-bit rows and sends header, encoded rows and position as three
     * separate sends. Positions outside 0 to 32000 dots fail first. For example "AB" at size 24
     * and direction 0 gives 48 by 29 pixels, 6 bytes per row, 174 bytes.
     */
    public boolean DSZPLPrintTextLine(double horizontal, double vertical,
                                      Typeface fontface, boolean bold, int size, String content) {

        int iXPos = (int) (mDPI * horizontal);
        int iYPos = (int) (mDPI * vertical);
        if (iXPos < 0 || iXPos > 32000 || iYPos < 0 || iYPos > 32000) {
            return false;
        }
        int width = content.length() * size;
        int height = 5 + size;


        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint p = new Paint();
        p.setTextSize(size);
        // A null typeface falls back to the default so Typeface.create always has a base face to
        // style.
        if(fontface==null){
            fontface = Typeface.DEFAULT;
        }
        if (bold) {
            Typeface font = Typeface.create(fontface, Typeface.BOLD);
            p.setTypeface(font);
        } else {
            Typeface font = Typeface.create(fontface, Typeface.NORMAL);
            p.setTypeface(font);

        }
        // Draws at baseline y = size so the glyphs sit in the top size pixels and the extra 5 rows
        // leave room for descenders.
        canvas.drawText(content, 0, size, p);
        canvas.save();
        canvas.restore();
        Bitmap result = createMatrixImage(bitmap, direction * 90);
        int ImgWidth = result.getWidth();
        int ImgHeight = result.getHeight();
        // Rows are padded up to whole bytes. A 29-pixel-wide rotated image, as with "AB" at size
        // 24 and direction 1, becomes 32 columns, i.e. 4 bytes per row and 192 bytes over its 48
        // rows.
        if (ImgWidth % 8 != 0) {
            ImgWidth = (ImgWidth / 8 + 1) * 8;
        }
        byte[] dots = new byte[ImgHeight * ImgWidth / 8];
        int indexTemp = 0;
        // width of the drawn text in the rotated image; columns beyond it are padding
        int wTemp;
        if (direction == 0 || direction == 2) {
            wTemp = content.length() * size;
        } else {
            wTemp = size + 5;
        }
        // Packs each row left to right, eight pixels per byte with the leftmost pixel in bit 7;
        // any nonzero ARGB value counts as a dot.
        for (int j = 0; j < ImgHeight; j++) {
            for (int k = 0; k < ImgWidth; k += 8) {
                int dotv = 0;
                // The last byte of a row may reach into the padding. Columns at or past wTemp read
                // as 0 instead of calling getPixel, which keeps the read inside the bitmap's real
                // width.
                if (k == ImgWidth - 8) {
                    int i1 = k + 1 >= wTemp ? 0 : result.getPixel(k + 1, j) == 0 ? 0 : 1;
                    int i2 = k + 2 >= wTemp ? 0 : result.getPixel(k + 2, j) == 0 ? 0 : 1;
                    int i3 = k + 3 >= wTemp ? 0 : result.getPixel(k + 3, j) == 0 ? 0 : 1;
                    int i4 = k + 4 >= wTemp ? 0 : result.getPixel(k + 4, j) == 0 ? 0 : 1;
                    int i5 = k + 5 >= wTemp ? 0 : result.getPixel(k + 5, j) == 0 ? 0 : 1;
                    int i6 = k + 6 >= wTemp ? 0 : result.getPixel(k + 6, j) == 0 ? 0 : 1;
                    int i7 = k + 7 >= wTemp ? 0 : result.getPixel(k + 7, j) == 0 ? 0 : 1;

                    dotv = ((result.getPixel(k, j) == 0 ? 0 : 1) << 7
                            | i1 << 6 | i2 << 5 | i3 << 4 | i4 << 3 | i5 << 2
                            | i6 << 1 | i7);
                } else {
                    dotv = ((result.getPixel(k, j) == 0 ? 0 : 1) << 7
                            | (result.getPixel(k + 1, j) == 0 ? 0 : 1) << 6
                            | (result.getPixel(k + 2, j) == 0 ? 0 : 1) << 5
                            | (result.getPixel(k + 3, j) == 0 ? 0 : 1) << 4
                            | (result.getPixel(k + 4, j) == 0 ? 0 : 1) << 3
                            | (result.getPixel(k + 5, j) == 0 ? 0 : 1) << 2
                            | (result.getPixel(k + 6, j) == 0 ? 0 : 1) << 1
                            | (result.getPixel(k + 7, j) == 0 ? 0 : 1));
                }

                dots[indexTemp++] = (byte) dotv;
            }
        }

        // The header carries total byte count and bytes per row so the receiver can rebuild the
        // row layout from the encoded data.
        int iBytesAll = ImgHeight * ImgWidth / 8;
        int iBytesPerRow = ImgWidth / 8;
        String sendData1 = "" + iBytesAll + "," + iBytesPerRow
                + ",";
        String sendData2 = "" + iXPos + "," + iYPos + "";
        boolean res1 = Print_Send(cCException(sendData1));
        boolean res2;
        try {

            // An encoding failure sets res2 false, but the position string is still sent
            // afterwards and the method returns false overall.
            res2 = Print_Send(Z64coder.encode(dots, 0, dots.length));
        } catch (IOException e) {
            System.out.println(e.toString());
            res2 = false;
        }
        boolean res3 = Print_Send(cCException(sendData2));
        return res1 && res2 && res3;

    }

    /**
     * Page length becomes dots at mDPI and must be 1 to 4466. For example 4 inches at 203 dpi
     * gives 812 and is sent; 23 inches gives 4669 and is rejected.
     */
    public boolean SetPageLength(double PageLength) {
        int leng = (int) (mDPI * PageLength);
        if (leng > 4466 || leng < 1) {
            return false;
        } else {
            String senddata = "" + leng + "";
            return Print_Send(cCException(senddata));
        }

    }

    /**
     * Values 0 to 3 set the shared direction and send the matching orientation string. Any other
     * value falls back to 0, so later image rotation also returns to none.
     */
    public boolean DSSetDirection(int mdirection) {
        String left = "";
        String up = "";
        String right = "";
        String down = "";

        switch (mdirection) {
            case 0:
                direction = 0;
                return Print_Send(cCException(left));
            case 1:
                direction = 1;
                return Print_Send(cCException(up));
            case 2:
                direction = 2;
                return Print_Send(cCException(right));
            case 3:
                direction = 3;
                return Print_Send(cCException(down));
            default:
                direction = 0;
                return Print_Send(cCException(left));
        }
    }

    /**
     * Sends the caller's bytes unchanged through Print_Send; null returns false.
     */
    public boolean DSPrintHex(byte[] Data) {
        return Print_Send(Data);
    }

    /**
     * Commands 0 and 1 build the same text command; 2 and 3 open and close a label. Darkness 0 to
     * 9 is zero-padded (5 becomes "05") and 10 to 30 used as is. Positions must be 0 to 32000
     * dots, and width and height 1 to 10 become (n - 1) * 24 + 12 dots: 1 gives 12, 10 gives 228.
     */
    public boolean PrintText(int command, int darkness, double horizontal,
                             double vertical, int width, int height, String content) {
        String temp;
        boolean r;
        switch (command) {
            case 0:
                {
                    if (darkness >= 0 && darkness <= 9) {
                        temp = "0" + darkness;
                    } else if (darkness >= 10 && darkness <= 30) {
                        temp = "" + darkness;
                    } else {
                        return false;
                    }
                    if ((int) (mDPI * horizontal) < 0
                            || (int) (mDPI * horizontal) > 32000) {
                        return false;
                    }
                    if ((int) (mDPI * vertical) < 0
                            || (int) (mDPI * vertical) > 32000) {
                        return false;
                    }
                    String temp1 = "" + (int) (mDPI * horizontal);
                    String temp2 = "" + (int) (mDPI * vertical);
                    String temp3;
                    String temp4;
                    if (width >= 1 && width <= 10 && height >= 1 && height <= 10) {


                        temp3 = "" + ((width - 1) * 24 + 12);
                        temp4 = "" + ((height - 1) * 24 + 12);
                    } else {
                        return false;
                    }

                    String senddata = "" + temp + "" + temp1 + "," + temp2 + ""
                            + temp3 + "," + temp4 + "" + content + "";
                    r = Print_Send(cCException(senddata));
                    if (r) {
                        return true;
                    } else {
                        return false;
                    }
                }

            case 1:
                {
                    if (darkness >= 0 && darkness <= 9) {
                        temp = "0" + darkness;
                    } else if (darkness >= 10 && darkness <= 30) {
                        temp = "" + darkness;
                    } else {
                        // The numbers printed in this branch mark which check failed: 1 for
                        // darkness, 2 for a position out of range.
                        System.out.println(1);
                        return false;
                    }
                    if ((int) (mDPI * horizontal) < 0
                            || (int) (mDPI * horizontal) > 32000) {
                        System.out.println(2);
                        return false;
                    }
                    if ((int) (mDPI * vertical) < 0
                            || (int) (mDPI * vertical) > 32000) {
                        System.out.println(2);
                        return false;
                    }
                    String temp1 = "" + (int) (mDPI * horizontal);
                    String temp2 = "" + (int) (mDPI * vertical);
                    String temp3;
                    String temp4;
                    if (width >= 1 && width <= 10 && height >= 1 && height <= 10) {


                        temp3 = "" + ((width - 1) * 24 + 12);
                        temp4 = "" + ((height - 1) * 24 + 12);
                    } else {
                        return false;
                    }
                    String senddata = "" + temp + "" +
                            "" + temp1
                            + "," + temp2 + "" + temp3 + "," + temp4 + "" + content
                            + "";
                    r = Print_Send(cCException(senddata));
                    if (r) {
                        return true;
                    } else {
                        return false;
                    }
                }

            case 2:
                return DSZPLLabelStart();

            case 3:
                r = DSZPLLabelEnd();
                if (r) {
                    return true;
                } else {
                    return false;
                }

            default:
                return false;
        }

    }

    /**
     * Formats the ratio with "#.0" before embedding it with the narrow width, so 3 becomes "3.0",
     * 2.5 stays "2.5" and 0.5 becomes ".5". DecimalFormat rounds half-even, so 2.25 becomes "2.2".
     */
    public boolean DSSetBarcodeDefaults(int narrowBarWidth,
                                        double wideToNarrowRatio) {
        DecimalFormat fnum = new DecimalFormat("#.0");
        String temp = fnum.format(wideToNarrowRatio);
        String sendData = "" + narrowBarWidth + "," + temp + ",10";
        return Print_Send(cCException(sendData));
    }

    /**
     * Builds the barcode command without failing. Darkness outside 0 to 30 becomes "30",
     * out-of-range x or y makes both "0", and a height outside 1 to 32000 dots becomes "80". The
     * human-readable size prefix is added only when both sizes are 10 to 32000.
     */
    private byte[] generateCode128CMD(int darkness, double horizontal,
                                      double vertical, double height, int heightHumanRead,
                                      int widthHumanRead, boolean flagHumanRead, boolean posHumanRead,
                                      String content) {

        String temp;
        if (darkness >= 0 && darkness <= 9) {
            temp = "0" + darkness;
        } else if (darkness >= 10 && darkness <= 30) {
            temp = "" + darkness;
        } else {
            temp = "30";
        }
        String temp1 = "0";
        String temp2 = "0";
        if ((int) (mDPI * horizontal) >= 0
                && (int) (mDPI * horizontal) <= 32000) {
            if ((int) (mDPI * vertical) >= 0
                    && (int) (mDPI * vertical) <= 32000) {
                temp1 = "" + (int) (mDPI * horizontal);
                temp2 = "" + (int) (mDPI * vertical);
            }
        }

        String temp3 = "80";

        if ((int) (mDPI * height) >= 1 && (int) (mDPI * height) <= 32000) {
            temp3 = "" + (int) (mDPI * height);
        }

        String temp4;
        if (flagHumanRead) {
            temp4 = "";
        } else {
            temp4 = "";
        }

        String temp5 ;
        if (posHumanRead) {
            temp5 = "";
        } else {
            temp5 = "";
        }


        String senddata = "";
        // Callers that pass 0 for both sizes, as the shorter PrintCode128 does, get no size
        // prefix, leaving the receiver's current setting in force.
        if (heightHumanRead >= 10 && heightHumanRead <= 32000) {
            if (widthHumanRead >= 10 && widthHumanRead <= 32000) {
                senddata += "" + heightHumanRead + "," + widthHumanRead + "";
            }
        }
        senddata+= "" + temp + "" + temp1 + "," + temp2 + "" + temp3 + "," + temp4
                + "," + temp5 + "" + content + "";

        return cCException(senddata);
    }

    /**
     * Command 0 sends just the barcode; 1 wraps it in label start and end; 2 and 3 send only the
     * start or end. In case 1 the && chain stops at the first failure, so a failed start sends
     * neither barcode nor end.
     */
    public boolean PrintCode128(int command, int darkness, double horizontal,
                                double vertical, double height, boolean flagHumanRead,
                                boolean posHumanRead, String content) {
        switch (command) {
            case 0:

                return Print_Send(generateCode128CMD(darkness, horizontal,
                        vertical, height, 0, 0, flagHumanRead, posHumanRead,
                        content));

            case 1:
                if (DSZPLLabelStart() && Print_Send(
                        generateCode128CMD(darkness, horizontal, vertical,
                                height, 0, 0, flagHumanRead, posHumanRead,
                                content))
                        && DSZPLLabelEnd()) {
                    return true;
                } else {
                    return false;
                }
            case 2:
                return DSZPLLabelStart();
            case 3:
                return DSZPLLabelEnd();

            default:
                return false;

        }

    }

    /**
     * Same command scheme as the shorter overload, but forwards the human-readable height and
     * width so generateCode128CMD can add its size prefix.
     */
    public boolean PrintCode128(int command, int darkness, double horizontal,
                                double vertical, double height, int heightHumanRead,
                                int widthHumanRead, boolean flagHumanRead, boolean posHumanRead,
                                String content) {
        switch (command) {
            case 0:

                return Print_Send(generateCode128CMD(darkness, horizontal,
                        vertical, height, heightHumanRead, widthHumanRead,
                        flagHumanRead, posHumanRead, content));

            case 1:
                if (DSZPLLabelStart() && Print_Send(
                        generateCode128CMD(darkness, horizontal, vertical,
                                height, heightHumanRead, widthHumanRead,
                                flagHumanRead, posHumanRead, content))
                        && DSZPLLabelEnd()) {
                    return true;
                } else {
                    return false;
                }

            case 2:
                return DSZPLLabelStart();
            case 3:
                return DSZPLLabelEnd();

            default:
                return false;

        }

    }

    /**
     * Converts every inch argument to dots at mDPI, then checks position 0 to 32000 and length and
     * thickness 1 to 32000. For example 2 inches long and 0.01 inch thick at 203 dpi gives 406 and
     * 2 dots, while 0.004 inch gives 0 dots and fails.
     */
    public boolean Print_HLine(int command, double horizontal, double vertical,
                               double length, double lineWidth) {
        int dotx = (int) (mDPI * horizontal);
        int doty = (int) (mDPI * vertical);
        int dotlen = (int) (mDPI * length);
        int dotthick = (int) (mDPI * lineWidth);
        boolean r;
        switch (command) {
            case 0:
                if ((dotx >= 0) && (dotx <= 32000) && (doty >= 0)
                        && (doty <= 32000) && (dotlen >= 1) && (dotlen <= 32000)
                        && (dotthick >= 1) && (dotthick <= 32000)) {
                    // The horizontal form carries the length, then 0, then the thickness.
                    String senddata = "" + dotx + "," + doty + "" + dotlen
                            + ",0," + dotthick + "";
                    r = Print_Send(cCException(senddata));
                    if (r) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }

            case 1:
                if ((dotx >= 0) && (dotx <= 32000) && (doty >= 0)
                        && (doty <= 32000) && (dotlen >= 1) && (dotlen <= 32000)
                        && (dotthick >= 1) && (dotthick <= 32000)) {
                    String senddata = "" + dotx + "," + doty + "" + dotlen
                            + ",0," + dotthick + "";
                    boolean r1 = Print_Send(cCException(senddata));
                    if (r1) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }

            case 2:
                return DSZPLLabelStart();

            case 3:
                r = Print_Send(cCException(""));
                if (r) {
                    return true;
                } else {
                    return false;
                }

            default:
                return false;
        }

    }

    /**
     * Same dot conversion and range checks as Print_HLine. Here the command carries the length
     * followed directly by the thickness.
     */
    public boolean Print_VLine(int command, double horizontal, double vertical,
                               double length, double lineWidth) {
        int dotx = (int) (mDPI * horizontal);
        int doty = (int) (mDPI * vertical);
        int dotlen = (int) (mDPI * length);
        int dotthick = (int) (mDPI * lineWidth);
        boolean r;
        switch (command) {
            case 0:
                if ((dotx >= 0) && (dotx <= 32000) && (doty >= 0)
                        && (doty <= 32000) && (dotlen >= 1) && (dotlen <= 32000)
                        && (dotthick >= 1) && (dotthick <= 32000)) {
                    String senddata = "" + dotx + "," + doty + "" + dotlen
                            + "," + dotthick + "";
                    r = Print_Send(cCException(senddata));
                    if (r) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }

            case 1:
                if ((dotx >= 0) && (dotx <= 32000) && (doty >= 0)
                        && (doty <= 32000) && (dotlen >= 1) && (dotlen <= 32000)
                        && (dotthick >= 1) && (dotthick <= 32000)) {
                    String senddata = "" + dotx + "," + doty + "" + dotlen
                            + "," + dotthick + "";
                    boolean r1 = Print_Send(cCException(senddata));
                    if (r1) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }

            case 2:
                return DSZPLLabelStart();

            case 3:
                r = Print_Send(cCException(""));
                if (r) {
                    return true;
                } else {
                    return false;
                }

            default:
                return false;
        }

    }

    /**
     * Position must be 0 to 32000 dots, darkness 0 to 30 and level one of H, Q, M or L. Darkness
     * is embedded without the zero padding PrintText uses.
     */
    public boolean Print_QRCode(int command, int darkness, double horizontal,
                                double vertical, char level, String content) {
        int dotx = (int) (mDPI * horizontal);
        int doty = (int) (mDPI * vertical);
        boolean r;
        String temp;
        switch (command) {
            case 0:
                if ((dotx < 0) || (dotx > 32000) || (doty < 0)
                        || (doty > 32000) || (darkness < 0) || (darkness > 30)) {
                    return false;
                } else {
                    if ((level != 'H') && (level != 'Q') && (level != 'M')
                            && (level != 'L')) {
                        return false;
                    }
                }
                // Removes every '^' and '~' from the payload before it is placed inside the
                // command string, so the payload text cannot contain those characters.
                temp = content.replace("^", "").replace("~", "");
                String senddata = "" + darkness + "" + dotx + ","
                        + doty + "" + level + "" + temp + "";
                r = Print_Send(cCException(senddata));
                if (r) {
                    return true;
                } else {
                    return false;
                }

            case 1:
                if ((dotx < 0) || (dotx > 32000) || (doty < 0)
                        || (doty > 32000) || (darkness < 0) || (darkness > 30)) {
                    return false;
                } else {
                    if ((level != 'H') && (level != 'Q') && (level != 'M')
                            && (level != 'L')) {
                        return false;
                    }
                }
                temp = content.replace("^", "").replace("~", "");
                String senddata1 = "" + darkness + "" + dotx + ","
                        + doty + "" + level + "" + temp + "";
                boolean r1 = Print_Send(cCException(senddata1));
                // Case 1 also prints the assembled command and its result to standard output.
                System.out.println("" + senddata1 + "" + r1);
                if (r1) {
                    return true;
                } else {
                    return false;
                }

            case 2:
                return DSZPLLabelStart();

            case 3:
                r = Print_Send(cCException(""));

                if (r) {
                    return true;
                } else {
                    return false;
                }

            default:
                return false;
        }

    }

    /**
     * The QR bitmap side is mDPI * squareSize pixels, e.g. 1 inch at 203 dpi is 203. It prints
     * through DSZPLPrintDrawImage, so the current direction rotates it.
     */
    public boolean DSZPLPrintQRCodeEx(int command, double horizontal,
                                      double vertical, double squareSize, String content) {
        Bitmap QR;
        switch (command) {
            case 0:
                int size = (int) (mDPI * squareSize);
                try {
                    QR = EncodingHandler.createQRCode(content, size);
                    int px = (int) (mDPI * horizontal);
                    int py = (int) (mDPI * vertical);
                    return DSZPLPrintDrawImage(px, py, QR);
                } catch (WriterException e) {
                    e.printStackTrace();
                    return false;
                }
            case 1:

                int size2 = (int) (mDPI * squareSize);
                try {
                    QR = EncodingHandler.createQRCode(content, size2);
                    // All three steps run even if an earlier one fails, because their results are
                    // combined only at the return.
                    boolean res1 = DSZPLLabelStart();
                    int px = (int) (mDPI * horizontal);
                    int py = (int) (mDPI * vertical);
                    boolean res2 = DSZPLPrintDrawImage(px, py, QR);
                    boolean res3 = DSZPLLabelEnd();
                    return res1 && res2 && res3;
                } catch (WriterException e) {
                    e.printStackTrace();
                    return false;
                }

            case 2:
                return DSZPLLabelStart();

            case 3:
                return DSZPLLabelEnd();

            default:
                return false;

        }

    }

    /**
     * Converts 24-bit pixel data, three bytes per pixel and rows padded to four bytes, into 1-bit
     * rows, then emits 24-row bands. Image dimensions come from BITMAPHEAD.getbitmaphead() rather
     * than from data. The vertical lead-in sends one fixed sequence per 255 units of ydata * 180
     * before the final send.
     */
    private boolean printpic(byte[] data, double xdata, double ydata) {
        mylog("Enter printpic()\r\n");
        int temp = (int) (180 * ydata);
        if (temp > 255) {
            for (int i = 0; i < temp / 255; i++) {
                Print_Send(new byte[] { });

            }

        }
        Print_Send(new byte[] {  });

        BITMAPHEAD head = BITMAPHEAD.getbitmaphead();
        // Source row stride rounded up to four bytes: for width 100 at 24 bits, (300 + 3) / 4 * 4
        // = 300.
        long lineByte = (head.biWidth * head.biBitCount / 8 + 3) / 4 * 4l;
        if (head.biSizeImage == 0) {
            long imageSize = head.bfSize - 54;
        }

        long dwNewSizeWidth_temp = head.biWidth % 4;
        if (dwNewSizeWidth_temp > 0) {
            dwNewSizeWidth_temp = 4 - dwNewSizeWidth_temp;
        }
        long wdith_tempWidth = dwNewSizeWidth_temp + head.biWidth;

        long bittemp = head.biWidth / 8;

        long dwNewSizeWidth;
        // Destination row stride is whole bytes rounded up to a multiple of four: width 100 gives
        // 13 bytes, padded to 16.
        if (head.biWidth % 8 == 0) {
            dwNewSizeWidth = head.biWidth / 8;

        } else {
            dwNewSizeWidth = (head.biWidth / 8 + 1);

        }
        if (dwNewSizeWidth % 4 != 0) {
            dwNewSizeWidth_temp = (4 - (dwNewSizeWidth % 4));
            dwNewSizeWidth += dwNewSizeWidth_temp;
        }

        long dwNewSize = head.biHeight * dwNewSizeWidth;
        byte[] pNew;
        pNew = new byte[(int) dwNewSize];

        int[] btmpary = new int[8];
        byte bitindex = 0x00;
        int afterbtmp = 0;

        int iwidthpixelsize = (int) head.biWidth;
        int iheightpixelsize = (int) head.biHeight;

        for (int iheight = 0; iheight < iheightpixelsize; iheight++) {
            for (int iwidth = 0; iwidth < iwidthpixelsize; iwidth++) {
                // Packs up to eight pixels into bitindex. For seven of the eight it advances
                // iwidth itself so the outer loop's increment moves to the next group. It stops
                // early at the row's end, leaving the remaining bits zero.
                for (int iindex2 = 0; iindex2 < 8; iindex2++) {
                    int B = data[(int) (iheight * lineByte + iwidth * 3 + 2)];
                    int G = data[(int) (iheight * lineByte + iwidth * 3 + 1)];
                    int R = data[(int) (iheight * lineByte + iwidth * 3)];
                    int maxcolor = (R + G + B) / 3;
                    if (maxcolor >= 0) {
                        btmpary[iindex2] = 1;
                    } else {
                        btmpary[iindex2] = 0;
                    }

                    afterbtmp = bitindex | (btmpary[iindex2] << (7 - iindex2));
                    bitindex = (byte) afterbtmp;

                    if (iindex2 != 7) {
                        iwidth += 1;
                    }
                    if (iwidth >= iwidthpixelsize) {
                        break;
                    }

                }

                // iwidth has already been advanced to the group's last pixel, so (iwidth - 1) / 8
                // gives the group index: starting at 0, iwidth is 7 and the index is 0.
                int dwNewIndex = (int) (iheight * dwNewSizeWidth + (iwidth - 1) / 8);
                pNew[dwNewIndex] = bitindex;
                bitindex = 0;

                for (int idataindex1 = 0; idataindex1 < 8; idataindex1++) {
                    btmpary[idataindex1] = 0;

                }

            }
        }

        // Rewrites the shared header's size fields for the 1-bit layout; later readers of that
        // header object see the updated values.
        head.bfSize = dwNewSize + 54 + 8;
        head.bfOffBits = head.bfSize - dwNewSize;
        head.biBitCount = 1;
        head.biSizeImage = dwNewSize;
        byte[] bcommand_head = { 0x1B, 0x2A };
        byte[] bcommand_size = new byte[2];
        byte[] bcommand_tail = {   };
        int temp_x = (int) (xdata * 60);
        byte[] postionx = {  };

        int ihbytesize = (int) (pNew.length / head.biHeight);
        int ivbytesize;
        // Number of 24-row bands, rounded up: 50 rows gives 3.
        if (head.biHeight % 24 == 0) {
            ivbytesize = (byte) (head.biHeight / 24);
        } else {
            ivbytesize = (byte) (head.biHeight / 24) + 1;
        }
        System.out.println("$$$V bytes=" + ivbytesize);
        // Column count for the command header is the destination row width in bits, e.g. 16 bytes
        // gives 128 columns, sent low byte first.
        int isize = ihbytesize * 8;
        bcommand_size[0] = (byte) (isize & 0xFF);
        bcommand_size[1] = (byte) ((isize >> 8) & 0xFF);

        // Buffer holds the 5-byte bit-image header plus three bytes for each of the ihbytesize * 8
        // columns in a band, with four spare bytes.
        int icommandsize = ihbytesize * 3 * 8 + (5) + 4;

        byte[] bcommand = new byte[icommandsize];
        byte[] bcontentcol = new byte[24];

        int ifilesize = pNew.length;
        int itailindex = 0;
        byte btmp1 = 0x00;
        for (int i24 = 0; i24 < ivbytesize; i24++) {
            Print_Send(postionx);
            int iindex = 0;
            for (int i = 0; i < bcommand_head.length; i++) {
                bcommand[iindex] = bcommand_head[i];
                iindex++;
            }

            bcommand[iindex++] = 0x27;
            for (int i = 0; i < bcommand_size.length; i++) {
                bcommand[iindex++] = bcommand_size[i];

            }
            int ipinindex = 0;
            for (int iline = 0; iline < ihbytesize; iline++) {
                // Gathers the 24 row bytes that hold one 8-column slice of the band; rows past the
                // end of the data read as 0.
                for (int ipincol = 0; ipincol < 24; ipincol++) {
                    ipinindex = i24 * 24 * ihbytesize + (ipincol * ihbytesize + iline);

                    if (ipinindex >= ifilesize) {
                        bcontentcol[ipincol] = 0x00;
                    } else {
                        bcontentcol[ipincol] = pNew[ipinindex];
                    }
                }
                byte[] bdata = new byte[24];
                int isepindex = 0;

                // Transposes the slice. For column i, bit (7 - i) of each row byte is moved to bit
                // 7 and then down by the row's index within its group of eight, so each output
                // byte holds eight vertical dots with the top row in bit 7.
                for (int i = 0; i < 8; i++) {
                    isepindex = 0;
                    for (int n2 = 0; n2 < 3; n2++) {
                        for (int iinb = 0; iinb < 8; iinb++) {
                            btmp1 = (byte) (btmp1 | (((bcontentcol[iinb + (isepindex * 8)]) & (1 << (7 - i))) << i) >> iinb);
                        }
                        bdata[isepindex + i * 3] = btmp1;

                        btmp1 = 0x00;
                        isepindex++;
                    }
                    for (int n2 = 0; n2 < 3; n2++) {
                        bcommand[iindex++] = bdata[i * 3 + n2];
                    }
                }

            }
            for (itailindex = 0; itailindex < bcommand_tail.length; itailindex++) {
                bcommand[iindex++] = bcommand_tail[itailindex];
            }

            // Each band is sent as one command; a failed send stops the method and returns false,
            // leaving the remaining bands unsent.
            boolean res = Print_Send(bcommand);
            if (!res) {
                return false;
            }
        }
        return true;

    }

    /**
     * Starts a new table: clears all three buffers and records the width that first cells are
     * compared against. It does not reset DSAddMultipleCell's row state.
     */
    public void DSTableBegin(int nWidth) {
        headData = "";
        midData = "";
        tailData = "";
        this.width = nWidth;

    }

    /**
     * nPosition0 picks the kind of row: 0 resets headData and midData and builds the head, while 1
     * and 2 only append. nPosition1 0, 1 or 2 marks the first, a middle or the last cell. Text is
     * padded to cellWidth * 2 byte columns using its encoded length, so a double-byte character
     * fills two columns.
     */
    public boolean DSAddCell(int nPosition0, int nPosition1, int cellWidth,
                             int nAlignType, int nDrawType, String content) {
        int textByteLen;
        byte[] tempdata = cCException(content);
        textByteLen = tempdata.length;
        switch (nPosition0) {

            case 0:
                switch (nPosition1) {
                    case 0:
                        headData = "";
                        midData = "";
                        tailData = tailData + "";
                        for (int i = 0; i < cellWidth; i++) {
                            headData += "";
                            tailData += "";
                        }
                        // A first cell may not be wider than the table. An equal width selects the
                        // head ending for a full-width row, a narrower one the ending for a row
                        // with more cells.
                        if (cellWidth < this.width) {
                            headData += "";
                        } else if (cellWidth == this.width) {
                            headData += "";
                        } else {
                            return false;
                        }

                        switch (nAlignType) {
                            case 0:
                                midData += content;
                                // Left alignment pads after the text. For width 5 and "abc" (3
                                // bytes) that is 7 spaces. Text longer than the cell gets no
                                // padding and is not cut.
                                for (int i = 0; i < cellWidth * 2 - textByteLen; i++) {
                                    midData += " ";
                                }
                                midData += "";
                                break;
                            case 1:
                                // Centring puts the smaller half of the spare columns on the left:
                                // width 5 with 3 bytes gives 3 spaces before and 4 after.
                                int startpoint = (cellWidth * 2 - textByteLen) / 2;
                                for (int i = 0; i < startpoint; i++) {
                                    midData += " ";
                                }
                                midData += content;
                                for (int i = 0; i < cellWidth * 2 - startpoint
                                        - textByteLen; i++) {
                                    midData += " ";
                                }
                                midData += "";
                                break;
                            case 2:
                                // Right alignment puts all spare columns before the text: 7 spaces
                                // for "abc" in a width-5 cell.
                                startpoint = cellWidth * 2 - textByteLen;
                                for (int i = 0; i < startpoint; i++) {
                                    midData += " ";
                                }
                                midData += content;
                                midData += "";
                                break;
                            default:
                                return false;

                        }
                        break;
                    case 1:
                        for (int i = 0; i < cellWidth; i++) {
                            headData += "";
                            tailData += "";
                        }
                        headData += "";
                        switch (nAlignType) {
                            case 0:
                                midData += content;
                                for (int i = 0; i < cellWidth * 2 - textByteLen; i++) {
                                    midData += " ";
                                }
                                midData += "";
                                break;
                            case 1:
                                int startpoint = (cellWidth * 2 - textByteLen) / 2;
                                for (int i = 0; i < startpoint; i++) {
                                    midData += " ";
                                }
                                midData += content;
                                for (int i = 0; i < cellWidth * 2 - startpoint
                                        - textByteLen; i++) {
                                    midData += " ";
                                }
                                midData += "";
                                break;
                            case 2:
                                startpoint = cellWidth * 2 - textByteLen;
                                for (int i = 0; i < startpoint; i++) {
                                    midData += " ";
                                }
                                midData += content;
                                midData += "";
                                break;
                            default:
                                return false;

                        }
                        break;
                    case 2:
                        for (int i = 0; i < cellWidth; i++) {
                            headData += "";
                            tailData += "";
                        }
                        headData += "";
                        switch (nAlignType) {
                            case 0:
                                midData += content;
                                for (int i = 0; i < cellWidth * 2 - textByteLen; i++) {
                                    midData += " ";
                                }
                                midData += "";
                                break;
                            case 1:
                                int startpoint = (cellWidth * 2 - textByteLen) / 2;
                                for (int i = 0; i < startpoint; i++) {
                                    midData += " ";
                                }
                                midData += content;
                                for (int i = 0; i < cellWidth * 2 - startpoint
                                        - textByteLen; i++) {
                                    midData += " ";
                                }
                                midData += "";
                                break;
                            case 2:
                                startpoint = cellWidth * 2 - textByteLen;
                                for (int i = 0; i < startpoint; i++) {
                                    midData += " ";
                                }
                                midData += content;
                                midData += "";
                                break;
                            default:
                                return false;

                        }
                        break;

                    default:
                        return false;

                }

                // Draw type 0 to 3 chooses the border piece appended to the row's trailer. Any
                // other value returns false after midData has already been extended, so the table
                // should be restarted with DSTableBegin.
                switch (nDrawType) {
                    case 0:
                        tailData += "";
                        break;
                    case 1:
                        tailData += "";
                        break;
                    case 2:
                        tailData += "";
                        break;
                    case 3:
                        tailData += "";
                        break;
                    default:
                        return false;
                }
                // A row closes on its last cell, or on a first cell spanning the whole table. Both
                // text and trailer get CRLF and the trailer moves into midData, so the next row
                // starts with an empty tailData.
                if (((nPosition1 == 0) && (cellWidth == this.width))
                        || (nPosition1 == 2)) {
                    midData += "\r" + "\n";
                    tailData += "\r" + "\n";
                    midData += tailData;
                    tailData = "";
                }
                break;
            case 1:
                if (nPosition1 == 0) {
                    midData += "";
                    tailData += "";
                }
                switch (nAlignType) {
                    case 0:
                        midData += content;
                        for (int i = 0; i < cellWidth * 2 - textByteLen; i++) {
                            midData += " ";
                        }
                        midData += "";
                        break;
                    case 1:
                        int startpoint = (cellWidth * 2 - textByteLen) / 2;
                        for (int i = 0; i < startpoint; i++) {
                            midData += " ";
                        }
                        midData += content;
                        for (int i = 0; i < cellWidth * 2 - startpoint
                                - textByteLen; i++) {
                            midData += " ";
                        }
                        midData += "";
                        break;
                    case 2:
                        startpoint = cellWidth * 2 - textByteLen;
                        for (int i = 0; i < startpoint; i++) {
                            midData += " ";
                        }
                        midData += content;
                        midData += "";
                        break;
                    default:
                        return false;

                }
                for (int i = 0; i < cellWidth; i++) {
                    tailData += "";
                }
                switch (nDrawType) {
                    case 0:
                        tailData += "";
                        break;
                    case 1:
                        tailData += "";
                        break;
                    case 2:
                        tailData += "";
                        break;
                    case 3:
                        tailData += "";
                        break;
                    default:
                        return false;
                }
                if (((nPosition1 == 0) && (cellWidth == this.width))
                        || (nPosition1 == 2)) {
                    midData += "\r" + "\n";
                    tailData += "\r" + "\n";
                    midData += tailData;
                    tailData = "";
                }
                break;
            case 2:
                if (nPosition1 == 0) {
                    midData += "";
                    tailData += "";
                }
                switch (nAlignType) {
                    case 0:
                        midData += content;
                        for (int i = 0; i < cellWidth * 2 - textByteLen; i++) {
                            midData += " ";
                        }
                        midData += "";
                        break;
                    case 1:
                        int startpoint = (cellWidth * 2 - textByteLen) / 2;
                        for (int i = 0; i < startpoint; i++) {
                            midData += " ";
                        }
                        midData += content;
                        for (int i = 0; i < cellWidth * 2 - startpoint
                                - textByteLen; i++) {
                            midData += " ";
                        }
                        midData += "";
                        break;
                    case 2:
                        startpoint = cellWidth * 2 - textByteLen;
                        for (int i = 0; i < startpoint; i++) {
                            midData += " ";
                        }
                        midData += content;
                        midData += "";
                        break;
                    default:
                        return false;

                }
                for (int i = 0; i < cellWidth; i++) {
                    tailData += "";
                }
                // In this row kind the trailer is not terminated with CRLF, and a cell that does
                // not close the row appends its own trailer piece instead.
                if (((nPosition1 == 0) && (cellWidth == this.width))
                        || (nPosition1 == 2)) {
                    midData += "\r" + "\n";
                    tailData += "";
                    midData += tailData;
                    tailData = "";
                } else {
                    tailData += "";
                }
                break;
            default:
                return false;

        }
        return true;
    }

    /**
     * Characters from the CJK ideograph, CJK symbol, half/full-width form and general punctuation
     * blocks count as two columns when DSAddMultipleCell splits text; everything else counts as
     * one.
     */
    private boolean IsChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return true;
        }
        return false;
    }

    /**
     * Same layout as DSAddCell, except text longer than cellWidth * 2 encoded bytes is wrapped.
     * The row shows the first segment, the rest is kept in a JavaBean, and when the row closes
     * continuation lines are emitted in which each cell shows its next segment or blanks.
     */
    public boolean DSAddMultipleCell(int nPosition0, int nPosition1,
                                     int cellWidth, int nAlignType, int nDrawType, String content) {
        int textByteLen = 0;
        try {
            // If the encoding call throws, textByteLen stays 0 and the text is treated as fitting,
            // so no wrapping happens for this cell.
            textByteLen = content.getBytes("").length;

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        if(javaBean!=null){
            javaBean = null;
        }
        javaBean = new JavaBean();
        switch (nPosition0) {
            case 0:
                switch (nPosition1) {
                    case 0:
                        if (textByteLen > cellWidth * 2) {
                            if (!hasSecond) {
                                hasSecond = true;
                            }
                            int twoNum;
                            // Continuation line count: with 10 columns, 25 bytes gives 2 extra
                            // lines and 20 bytes gives 20 / 10 - 1 = 1, because an exact multiple
                            // needs no partial last line.
                            if (textByteLen % (cellWidth * 2) == 0) {
                                twoNum = (textByteLen / (cellWidth * 2)) - 1;
                            } else {
                                twoNum = (int) Math.floor((textByteLen / (cellWidth * 2)));
                            }
                            if (maxRow < twoNum) {
                                maxRow = twoNum;
                            }
                            int sum = 0;
                            int index = 0;
                            List<String> tempData = new ArrayList<String>();
                            // Splits by column count, not bytes. When a character would overflow,
                            // the cut is made before it and i-- reprocesses it at the start of the
                            // next segment; an exact fill cuts after it. For example
                            // "abcdefghijkl" at 10 columns gives "abcdefghij" and "kl".
                            for (int i = 0; i < content.length(); i++) {
                                if (IsChinese(content.charAt(i))) {
                                    sum = sum + 2;
                                } else {
                                    sum++;
                                }

                                if (sum > cellWidth * 2) {
                                    tempData.add(content.substring(index, i));
                                    index = i;
                                    sum = 0;
                                    i--;
                                }
                                if (sum == cellWidth * 2) {
                                    tempData.add(content.substring(index, i + 1));
                                    index = i + 1;
                                    sum = 0;
                                }
                                if (i == (content.length() - 1)) {
                                    tempData.add(content.substring(index, content.length()));
                                }
                            }
                            // Segments after the first go into a fresh list owned by this cell's
                            // bean; the shared reference is then dropped so the next cell cannot
                            // modify it.
                            dataList = new ArrayList<String>();
                            for (int j = 0; j < twoNum; j++) {
                                dataList.add(tempData.get(j + 1));
                            }
                            javaBean.setWidth(cellWidth);
                            javaBean.setAlign(nAlignType);
                            javaBean.setNum(twoNum);
                            javaBean.setTextList(dataList);
                            dataBeanList.add(javaBean);
                            dataList = null;
                            content = tempData.get(0);

                        } else {
                            // A cell that fits still gets a bean with count 0, so the row-closing
                            // step can emit the right number of blank columns for it.
                            int tempnum = 0;
                            if (dataList != null) {
                                dataList.clear();
                                tempnum = 0;
                            }
                            javaBean.setNum(tempnum);
                            javaBean.setAlign(nAlignType);
                            javaBean.setWidth(cellWidth);
                            javaBean.setTextList(dataList);
                            dataBeanList.add(javaBean);

                        }
                        headData = "";
                        midData = "";
                        tailData = tailData + "";
                        for (int i = 0; i < cellWidth; i++) {
                            headData += "";
                            tailData += "";
                        }
                        if (cellWidth < this.width) {
                            headData += "";
                        } else if (cellWidth == this.width) {
                            headData += "";
                        } else {
                            return false;
                        }

                        try {

                            // Padding uses the byte length of the segment actually shown on this
                            // row, not of the whole text.
                            newTextlen = content.getBytes("").length;

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        switch (nAlignType) {
                            case 0:
                                midData += content;
                                for (int i = 0; i < cellWidth * 2 - newTextlen; i++) {
                                    midData += " ";
                                }
                                midData += "";
                                break;
                            case 1:
                                int startpoint = (cellWidth * 2 - newTextlen) / 2;
                                for (int i = 0; i < startpoint; i++) {
                                    midData += " ";
                                }
                                midData += content;
                                for (int i = 0; i < cellWidth * 2 - startpoint
                                        - newTextlen; i++) {
                                    midData += " ";
                                }
                                midData += "";
                                break;
                            case 2:
                                startpoint = cellWidth * 2 - newTextlen;
                                for (int i = 0; i < startpoint; i++) {
                                    midData += " ";
                                }
                                midData += content;
                                midData += "";
                                break;
                            default:
                                return false;

                        }
                        break;
                    case 1:
                        for (int i = 0; i < cellWidth; i++) {
                            headData += "";
                            tailData += "";
                        }
                        headData += "";
                        if (textByteLen > cellWidth * 2) {
                            if (!hasSecond) {
                                hasSecond = true;
                            }
                            int twoNum;
                            if (textByteLen % (cellWidth * 2) == 0) {
                                twoNum = (textByteLen / (cellWidth * 2)) - 1;
                            } else {
                                twoNum = (int) Math.floor((textByteLen / (cellWidth * 2)));
                            }
                            if (maxRow < twoNum) {
                                maxRow = twoNum;
                            }
                            int sum = 0;
                            int index = 0;
                            List<String> tempData = new ArrayList<String>();
                            for (int i = 0; i < content.length(); i++) {
                                if (IsChinese(content.charAt(i))) {
                                    sum = sum + 2;
                                } else {
                                    sum++;
                                }

                                if (sum > cellWidth * 2) {
                                    tempData.add(content.substring(index, i));
                                    index = i;
                                    sum = 0;
                                    i--;
                                }
                                if (sum == cellWidth * 2) {
                                    tempData.add(content.substring(index, i + 1));
                                    index = i + 1;
                                    sum = 0;
                                }
                                if (i == (content.length() - 1)) {
                                    tempData.add(content.substring(index, content.length()));
                                }

                            }
                            dataList = new ArrayList<String>();
                            for (int j = 0; j < twoNum; j++) {
                                dataList.add(tempData.get(j + 1));
                            }
                            javaBean.setWidth(cellWidth);
                            javaBean.setAlign(nAlignType);
                            javaBean.setNum(twoNum);
                            javaBean.setTextList(dataList);
                            dataBeanList.add(javaBean);
                            dataList = null;
                            content = tempData.get(0);

                        } else {
                            int tempnum = 0;
                            if (dataList != null) {
                                dataList.clear();
                                tempnum = 0;
                            }
                            javaBean.setNum(tempnum);
                            javaBean.setAlign(nAlignType);
                            javaBean.setWidth(cellWidth);
                            javaBean.setTextList(dataList);
                            dataBeanList.add(javaBean);

                        }
                        try {
                            newTextlen = content.getBytes("").length;

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        switch (nAlignType) {
                            case 0:
                                midData += content;
                                for (int i = 0; i < cellWidth * 2 - newTextlen; i++) {
                                    midData += " ";
                                }
                                midData += "";
                                break;
                            case 1:
                                int bFCenter = (cellWidth * 2 - newTextlen) % 2;
                                int startpoint = (cellWidth * 2 - newTextlen) / 2;
                                for (int i = 0; i < startpoint; i++) {
                                    midData += " ";
                                }
                                midData += content;
                                for (int i = 0; i < cellWidth * 2 - startpoint
                                        - newTextlen; i++) {
                                    midData += " ";
                                }
                                midData += "";
                                break;
                            case 2:
                                startpoint = cellWidth * 2 - newTextlen;
                                for (int i = 0; i < startpoint; i++) {
                                    midData += " ";
                                }
                                midData += content;
                                midData += "";
                                break;
                            default:
                                return false;

                        }
                        break;
                    case 2:
                        for (int i = 0; i < cellWidth; i++) {
                            headData += "";
                            tailData += "";
                        }
                        headData += "";
                        if (textByteLen > cellWidth * 2) {
                            if (!hasSecond) {
                                hasSecond = true;
                            }
                            int twoNum;
                            if (textByteLen % (cellWidth * 2) == 0) {
                                twoNum = (textByteLen / (cellWidth * 2)) - 1;
                            } else {
                                twoNum = (int) Math.floor((textByteLen / (cellWidth * 2)));
                            }
                            if (maxRow < twoNum) {
                                maxRow = twoNum;
                            }
                            int sum = 0;
                            int index = 0;
                            List<String> tempData = new ArrayList<String>();
                            for (int i = 0; i < content.length(); i++) {
                                if (IsChinese(content.charAt(i))) {
                                    sum = sum + 2;
                                } else {
                                    sum++;
                                }

                                if (sum > cellWidth * 2) {
                                    tempData.add(content.substring(index, i));
                                    index = i;
                                    sum = 0;
                                    i--;
                                }
                                if (sum == cellWidth * 2) {
                                    tempData.add(content.substring(index, i + 1));
                                    index = i + 1;
                                    sum = 0;
                                }
                                if (i == (content.length() - 1)) {
                                    tempData.add(content.substring(index, content.length()));
                                }

                            }
                            dataList = new ArrayList<String>();
                            for (int j = 0; j < twoNum; j++) {
                                dataList.add(tempData.get(j + 1));
                            }
                            javaBean.setWidth(cellWidth);
                            javaBean.setAlign(nAlignType);
                            javaBean.setNum(twoNum);
                            javaBean.setTextList(dataList);
                            dataBeanList.add(javaBean);
                            dataList = null;
                            content = tempData.get(0);

                        } else {
                            int tempnum = 0;
                            dataList = new ArrayList<String>();
                            javaBean.setNum(tempnum);
                            javaBean.setAlign(nAlignType);
                            javaBean.setWidth(cellWidth);
                            javaBean.setTextList(dataList);
                            dataBeanList.add(javaBean);

                        }
                        try {
                            newTextlen = content.getBytes("").length;

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        switch (nAlignType) {
                            case 0:
                                midData += content;
                                for (int i = 0; i < cellWidth * 2 - newTextlen; i++) {
                                    midData += " ";
                                }
                                midData += "";
                                break;
                            case 1:
                                int startpoint = (cellWidth * 2 - newTextlen) / 2;
                                for (int i = 0; i < startpoint; i++) {
                                    midData += " ";
                                }
                                midData += content;
                                for (int i = 0; i < cellWidth * 2 - startpoint
                                        - newTextlen; i++) {
                                    midData += " ";
                                }
                                midData += "";
                                break;
                            case 2:
                                startpoint = cellWidth * 2 - newTextlen;
                                for (int i = 0; i < startpoint; i++) {
                                    midData += " ";
                                }
                                midData += content;
                                midData += "";
                                break;
                            default:
                                return false;

                        }
                        break;

                    default:
                        return false;

                }

                switch (nDrawType) {
                    case 0:
                        tailData += "";
                        break;
                    case 1:
                        tailData += "";
                        break;
                    case 2:
                        tailData += "";
                        break;
                    case 3:
                        tailData += "";
                        break;
                    default:
                        return false;
                }
                if (((nPosition1 == 0) && (cellWidth == this.width))
                        || (nPosition1 == 2)) {
                    midData += "\r" + "\n";
                    tailData += "\r" + "\n";
                    // Builds maxRow continuation lines. Each bean contributes its next segment
                    // unpadded while further segments follow, its last segment aligned and padded,
                    // and cellWidth * 2 spaces for a cell with no segment for that line.
                    if (hasSecond) {
                        for (int i = 0; i < maxRow; i++) {
                            sencondData += "";
                            for (int j = 0; j < dataBeanList.size(); j++) {
                                int num = dataBeanList.get(j).getNum();
                                int secAlign = dataBeanList.get(j).getAlign();
                                int secWidth = dataBeanList.get(j).getWidth();
                                int nexDataLen = 0;
                                if (num == 0) {
                                    for (int k = 0; k < secWidth * 2; k++) {
                                        sencondData += " ";
                                    }
                                    sencondData += "";
                                } else {
                                    // Segments before a cell's last one filled the whole cell when
                                    // split, so they are appended without padding.
                                    if ((i + 1) < num) {
                                        String nexData = dataBeanList.get(j).getTextList().get(i);
                                        sencondData += nexData + "";
                                    } else if ((i + 1) == num) {
                                        String nexData = dataBeanList.get(j).getTextList().get(i);
                                        try {
                                            nexDataLen = nexData.getBytes("").length;

                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        switch (secAlign) {
                                            case 0:
                                                sencondData += nexData;
                                                for (int s = 0; s < secWidth
                                                        * 2 - nexDataLen; s++) {
                                                    sencondData += " ";
                                                }
                                                sencondData += "";
                                                break;
                                            case 1:
                                                int n = (secWidth * 2 - nexDataLen) / 2;
                                                for (int t = 0; t < n; t++) {
                                                    sencondData += " ";
                                                }
                                                sencondData += nexData;
                                                for (int s = 0; s < secWidth
                                                        * 2 - n - nexDataLen; s++) {
                                                    sencondData += " ";
                                                }
                                                sencondData += "";
                                                break;
                                            case 2:
                                                n = secWidth * 2 - nexDataLen;
                                                for (int s = 0; s < n; s++) {
                                                    sencondData += " ";
                                                }
                                                sencondData += nexData;
                                                sencondData += "";
                                                break;
                                        }
                                    } else {
                                        for (int k = 0; k < secWidth * 2; k++) {
                                            sencondData += " ";
                                        }
                                        sencondData += "";
                                    }
                                }


                            }
                            sencondData += "\r" + "\n";


                        }
                        // Row-level wrap state is cleared so the next row starts without
                        // continuation lines.
                        maxRow = 0;
                        midData += sencondData;
                        sencondData = "";
                        hasSecond = false;
                    }
                    // A fresh list replaces the old one so beans from the finished row do not
                    // reappear in the next row's continuation lines.
                    dataBeanList = null;
                    dataBeanList = new ArrayList<JavaBean>();
                    midData += tailData;
                    tailData = "";

                }
                break;
            case 1:
                if (nPosition1 == 0) {
                    midData += "";
                    tailData += "";
                }

                // Same wrapping as the first row kind: oversize text is split into segments, the
                // first stays on this row and the rest wait for the row to close.
                if (textByteLen > cellWidth * 2) {
                    if (!hasSecond) {
                        hasSecond = true;
                    }
                    int twoNum;
                    if (textByteLen % (cellWidth * 2) == 0) {
                        twoNum = (textByteLen / (cellWidth * 2)) - 1;
                    } else {
                        twoNum = (int) Math.floor((textByteLen / (cellWidth * 2)));
                    }
                    if (maxRow < twoNum) {
                        maxRow = twoNum;
                    }
                    int sum = 0;
                    int index = 0;
                    List<String> tempData = new ArrayList<String>();
                    for (int i = 0; i < content.length(); i++) {
                        if (IsChinese(content.charAt(i))) {
                            sum = sum + 2;
                        } else {
                            sum++;
                        }

                        if (sum > cellWidth * 2) {
                            tempData.add(content.substring(index, i));
                            index = i;
                            sum = 0;
                            i--;
                        }
                        if (sum == cellWidth * 2) {
                            tempData.add(content.substring(index, i + 1));
                            index = i + 1;
                            sum = 0;
                        }
                        if (i == (content.length() - 1)) {
                            tempData.add(content.substring(index, content.length()));
                        }

                    }
                    dataList = new ArrayList<String>();
                    for (int j = 0; j < twoNum; j++) {
                        dataList.add(tempData.get(j + 1));
                    }
                    javaBean.setWidth(cellWidth);
                    javaBean.setAlign(nAlignType);
                    javaBean.setNum(twoNum);
                    javaBean.setTextList(dataList);
                    dataBeanList.add(javaBean);
                    dataList = null;
                    content = tempData.get(0);

                } else {
                    int tempnum = 0;
                    dataList = new ArrayList<String>();
                    javaBean.setNum(tempnum);
                    javaBean.setAlign(nAlignType);
                    javaBean.setWidth(cellWidth);
                    javaBean.setTextList(dataList);
                    dataBeanList.add(javaBean);

                }
                try {
                    newTextlen = content.getBytes("").length;

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                switch (nAlignType) {
                    case 0:
                        midData += content;
                        for (int i = 0; i < cellWidth * 2 - newTextlen; i++) {
                            midData += " ";
                        }
                        midData += "";
                        break;
                    case 1:
                        int startpoint = (cellWidth * 2 - newTextlen) / 2;
                        for (int i = 0; i < startpoint; i++) {
                            midData += " ";
                        }
                        midData += content;
                        for (int i = 0; i < cellWidth * 2 - startpoint
                                - newTextlen; i++) {
                            midData += " ";
                        }
                        midData += "";
                        break;
                    case 2:
                        startpoint = cellWidth * 2 - newTextlen;
                        for (int i = 0; i < startpoint; i++) {
                            midData += " ";
                        }
                        midData += content;
                        midData += "";
                        break;
                    default:
                        return false;

                }
                for (int i = 0; i < cellWidth; i++) {
                    tailData += "";
                }
                switch (nDrawType) {
                    case 0:
                        tailData += "";
                        break;
                    case 1:
                        tailData += "";
                        break;
                    case 2:
                        tailData += "";
                        break;
                    case 3:
                        tailData += "";
                        break;
                    default:
                        return false;
                }
                if (((nPosition1 == 0) && (cellWidth == this.width))
                        || (nPosition1 == 2)) {
                    midData += "\r" + "\n";
                    tailData += "\r" + "\n";
                    if (hasSecond) {
                        for (int i = 0; i < maxRow; i++) {
                            sencondData += "";
                            for (int j = 0; j < dataBeanList.size(); j++) {
                                int num = dataBeanList.get(j).getNum();
                                int secAlign = dataBeanList.get(j).getAlign();
                                int secWidth = dataBeanList.get(j).getWidth();
                                int nexDataLen = 0;
                                if (num == 0) {
                                    for (int k = 0; k < secWidth * 2; k++) {
                                        sencondData += " ";
                                    }
                                    sencondData += "";
                                } else {
                                    if ((i + 1) < num) {
                                        String nexData = dataBeanList.get(j).getTextList().get(i);
                                        sencondData += nexData + "";
                                    } else if ((i + 1) == num) {
                                        String nexData = dataBeanList.get(j).getTextList().get(i);
                                        try {
                                            nexDataLen = nexData.getBytes("").length;

                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        switch (secAlign) {
                                            case 0:
                                                sencondData += nexData;
                                                for (int s = 0; s < secWidth
                                                        * 2 - nexDataLen; s++) {
                                                    sencondData += " ";
                                                }
                                                sencondData += "";
                                                break;
                                            case 1:
                                                int n = (secWidth * 2 - nexDataLen) / 2;
                                                for (int t = 0; t < n; t++) {
                                                    sencondData += " ";
                                                }
                                                sencondData += nexData;
                                                for (int s = 0; s < secWidth
                                                        * 2 - n - nexDataLen; s++) {
                                                    sencondData += " ";
                                                }
                                                sencondData += "";
                                                break;
                                            case 2:
                                                n = secWidth * 2 - nexDataLen;
                                                for (int s = 0; s < n; s++) {
                                                    sencondData += " ";
                                                }
                                                sencondData += nexData;
                                                sencondData += "";
                                                break;
                                        }
                                    } else {
                                        for (int k = 0; k < secWidth * 2; k++) {
                                            sencondData += " ";
                                        }
                                        sencondData += "";
                                    }
                                }


                            }
                            sencondData += "\r" + "\n";


                        }
                        maxRow = 0;
                        midData += sencondData;
                        sencondData = "";
                        hasSecond = false;
                    }
                    dataBeanList = null;
                    dataBeanList = new ArrayList<JavaBean>();
                    midData += tailData;
                    tailData = "";

                }
                break;
            case 2:
                if (nPosition1 == 0) {
                    midData += "";
                    tailData += "";
                }
                // Wrapping for the third row kind follows the same steps; only the trailer
                // handling at the row's end differs.
                if (textByteLen > cellWidth * 2) {
                    if (!hasSecond) {
                        hasSecond = true;
                    }
                    int twoNum;
                    if (textByteLen % (cellWidth * 2) == 0) {
                        twoNum = (textByteLen / (cellWidth * 2)) - 1;
                    } else {
                        twoNum = (int) Math.floor((textByteLen / (cellWidth * 2)));
                    }
                    if (maxRow < twoNum) {
                        maxRow = twoNum;
                    }
                    int sum = 0;
                    int index = 0;
                    List<String> tempData = new ArrayList<String>();
                    for (int i = 0; i < content.length(); i++) {
                        if (IsChinese(content.charAt(i))) {
                            sum = sum + 2;
                        } else {
                            sum++;
                        }

                        if (sum > cellWidth * 2) {
                            tempData.add(content.substring(index, i));
                            index = i;
                            sum = 0;
                            i--;
                        }
                        if (sum == cellWidth * 2) {
                            tempData.add(content.substring(index, i + 1));
                            index = i + 1;
                            sum = 0;
                        }
                        if (i == (content.length() - 1)) {
                            tempData.add(content.substring(index, content.length()));
                        }

                    }
                    dataList = new ArrayList<String>();
                    for (int j = 0; j < twoNum; j++) {
                        dataList.add(tempData.get(j + 1));
                    }
                    javaBean.setWidth(cellWidth);
                    javaBean.setAlign(nAlignType);
                    javaBean.setNum(twoNum);
                    javaBean.setTextList(dataList);
                    dataBeanList.add(javaBean);
                    dataList = null;
                    content = tempData.get(0);

                } else {
                    int tempnum = 0;
                    dataList = new ArrayList<String>();
                    javaBean.setNum(tempnum);
                    javaBean.setAlign(nAlignType);
                    javaBean.setWidth(cellWidth);
                    javaBean.setTextList(dataList);
                    dataBeanList.add(javaBean);

                }
                try {
                    newTextlen = content.getBytes("").length;

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                switch (nAlignType) {
                    case 0:
                        midData += content;
                        for (int i = 0; i < cellWidth * 2 - newTextlen; i++) {
                            midData += " ";
                        }
                        midData += "";
                        break;
                    case 1:
                        int startpoint = (cellWidth * 2 - newTextlen) / 2;
                        for (int i = 0; i < startpoint; i++) {
                            midData += " ";
                        }
                        midData += content;
                        for (int i = 0; i < cellWidth * 2 - startpoint
                                - newTextlen; i++) {
                            midData += " ";
                        }
                        midData += "";
                        break;
                    case 2:
                        startpoint = cellWidth * 2 - newTextlen;
                        for (int i = 0; i < startpoint; i++) {
                            midData += " ";
                        }
                        midData += content;
                        midData += "";
                        break;
                    default:
                        return false;

                }
                for (int i = 0; i < cellWidth; i++) {
                    tailData += "";
                }
                if (((nPosition1 == 0) && (cellWidth == this.width))
                        || (nPosition1 == 2)) {

                    midData += "\r" + "\n";
                    tailData += "";
                    if (hasSecond) {
                        for (int i = 0; i < maxRow; i++) {
                            sencondData += "";
                            for (int j = 0; j < dataBeanList.size(); j++) {
                                int num = dataBeanList.get(j).getNum();
                                int secAlign = dataBeanList.get(j).getAlign();
                                int secWidth = dataBeanList.get(j).getWidth();
                                int nexDataLen = 0;
                                if (num == 0) {
                                    for (int k = 0; k < secWidth * 2; k++) {
                                        sencondData += " ";
                                    }
                                    sencondData += "";
                                } else {
                                    if ((i + 1) < num) {
                                        String nexData = dataBeanList.get(j).getTextList().get(i);
                                        sencondData += nexData + "";
                                    } else if ((i + 1) == num) {
                                        String nexData = dataBeanList.get(j).getTextList().get(i);
                                        try {
                                            nexDataLen = nexData.getBytes("").length;

                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        switch (secAlign) {
                                            case 0:
                                                sencondData += nexData;
                                                for (int s = 0; s < secWidth
                                                        * 2 - nexDataLen; s++) {
                                                    sencondData += " ";
                                                }
                                                sencondData += "";
                                                break;
                                            case 1:
                                                int n = (secWidth * 2 - nexDataLen) / 2;
                                                for (int t = 0; t < n; t++) {
                                                    sencondData += " ";
                                                }
                                                sencondData += nexData;
                                                for (int s = 0; s < secWidth
                                                        * 2 - n - nexDataLen; s++) {
                                                    sencondData += " ";
                                                }
                                                sencondData += "";
                                                break;
                                            case 2:
                                                n = secWidth * 2 - nexDataLen;
                                                for (int s = 0; s < n; s++) {
                                                    sencondData += " ";
                                                }
                                                sencondData += nexData;
                                                sencondData += "";
                                                break;
                                        }
                                    } else {
                                        for (int k = 0; k < secWidth * 2; k++) {
                                            sencondData += " ";
                                        }
                                        sencondData += "";
                                    }
                                }


                            }
                            sencondData += "\r" + "\n";


                        }
                        maxRow = 0;
                        midData += sencondData;
                        sencondData = "";
                        hasSecond = false;
                    }
                    dataBeanList = null;
                    dataBeanList = new ArrayList<JavaBean>();
                    midData += tailData;
                    tailData = "";

                } else {
                    tailData += "";
                }
                break;
            default:
                return false;

        }
        return true;
    }

    /**
     * Sends headData, then midData, as text through DSPrintData. A trailer from a row that never
     * closed stays in tailData and is not printed. Both sends are attempted even if the first
     * fails.
     */
    public boolean DSPrintTable() {

        boolean res1 = DSPrintData(headData, false);
        boolean res2 = DSPrintData(midData, false);

        return res1&&res2;

    }

    /**
     * Returns a copy of image rotated by degrees through a Matrix, without filtering. Callers pass
     * direction * 90, so width and height swap for 90 and 270 degrees.
     */
    private Bitmap createMatrixImage(Bitmap image, int degrees) {
        Matrix localMatrix = new Matrix();
        localMatrix.postRotate(degrees);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(),
                image.getHeight(), localMatrix, false);
    }

    /**
     * Prints a bitmap as 24-dot bands and mirrors every byte sent into picdata.txt on external
     * storage, replacing any earlier copy. Nonzero ARGB pixels are dots. The vertical lead-in
     * sends a fixed sequence (int)(10 * ydata) times, e.g. 5 times for 0.5.
     */
    public boolean pic2print(Bitmap bm, double xdata, double ydata) {
        mylog("");
        boolean res = false;

        OutputStream os = null;
        BufferedOutputStream bos = null;
        System.out.println("@@@@@@@@@@@@@@start" + System.currentTimeMillis()/100);
        File file = new File(Environment.getExternalStorageDirectory()
                + "/picdata.txt");
        if(file.exists())
        {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            os = new FileOutputStream(file);
            bos = new BufferedOutputStream(os);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        byte[] yindex = {  };
        int i;
        int j;
        int k;
        int WIDTH;
        int HEIGTH;

        int size;
        byte[] dots;
        byte[] yResult;

        for (int index = 0; index < (int) (10 * ydata); index++) {
            res = Print_Send(yindex);

            // A failed lead-in send closes the buffered copy and returns false before any image
            // data goes out.
            if (!res) {
                mylog("");
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
            try {
                bos.write(yindex);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        WIDTH = bm.getWidth();

        HEIGTH = bm.getHeight();

        // Height is padded up to whole 24-row bands: 50 rows gives (50 + 24) / 24 * 24 = 72, and
        // the padding rows stay zero in dots.
        if (HEIGTH % 24 != 0) {
            HEIGTH = (((HEIGTH) + 24) / 24) * 24;
        }

        int solution = WIDTH * HEIGTH;
        int solution_bytes = solution / 8;
        dots = new byte[solution];

        yResult = new byte[solution_bytes];
        size = WIDTH;
        int Y_BYTES = HEIGTH / 8;

        for (int y = 0; y < bm.getHeight(); y++) {
            for (int x = 0; x < WIDTH; x++) {
                dots[x + y * WIDTH] = (byte) ((bm.getPixel(x, y) == 0) ? 0
                        : 1);
            }
        }

        int index_dots_bytes = 0;
        // Regroups dots column by column: for each x, Y_BYTES bytes run top to bottom, each
        // holding eight vertical pixels with the top one in bit 7. This is the order one band
        // needs.
        for (int x = 0; x < WIDTH; x++) {
            for (int y = 0; y < HEIGTH; y += 8) {
                int tmpByte = 0;
                if (((HEIGTH - y) / 8) != 0) {
                    for (int n = 0; n < 8; n++) {
                        tmpByte |= dots[(WIDTH * y + x) + WIDTH * n] << (7 - n);
                    }

                    yResult[index_dots_bytes] = (byte) (tmpByte);
                    index_dots_bytes++;
                }
            }
        }

        // Each band command is 5 header bytes (1B 2A 27 and the column count, low byte first) plus
        // three bytes per column, e.g. 300 columns gives 905 bytes.
        int chunk_size = size * 3 + 5;
        k = 0;
        i = 0;
        j = 0;
        byte[] chunk = new byte[chunk_size];
        byte[] cmd_ready = new byte[4];
        byte[] feedline = new byte[3];
        while (k < Y_BYTES) {
            chunk[i++] = (byte) 27;
            chunk[i++] = (byte) 42;
            chunk[i++] = (byte) 39;
            chunk[i++] = (byte) (size % 256);
            chunk[i++] = (byte) (size / 256);
            for (int h = 0; h < size; h++) {
                for (int n = 0; n < 3; n++) {
                    // Band j of column h sits at Y_BYTES * h + 3 * j, so the three bytes are that
                    // column's 24 dots for the band.
                    chunk[i++] = (yResult[n + j * 3 + Y_BYTES * h]);
                }
            }



            // 1B 24 sets the horizontal start as xdata * 60 split into low and high bytes: 1 inch
            // gives 60 and 0, 5 inches gives 44 and 1.
            cmd_ready[0] = (byte) 27;
            cmd_ready[1] = (byte) 36;
            cmd_ready[2] = (byte) ((int) (xdata * 60) % 256);
            cmd_ready[3] = (byte) ((int) (xdata * 60) / 256);

            Print_Send(cmd_ready);
            Print_Send(chunk);

            k += 3;
            i = 0;
            j++;



            // 1B 4A 18 feeds 24 units after each band so the next band starts below it. A failed
            // feed ends the loop and its false becomes the return value.
            feedline[0] = (byte) 0x1B;
            feedline[1] = (byte) 0x4A;
            feedline[2] = (byte) 0x18;
            res = Print_Send(feedline);
            if (!res) {
                mylog("");
                break;
            }
            try {
                bos.write(cmd_ready);
                bos.write(chunk);
                bos.write(feedline);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        try {
            if (bos != null) {
                bos.close();

            }
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("@@@@@@@@@@@@@@end" + System.currentTimeMillis()/100);

        mylog("" + res + "\r\n");
        return res;

    }


    /**
     * Writes the bitmap to external storage as PNG, deleting any existing file first. The quality
     * argument 90 does not affect PNG output. Failures are only printed.
     */
    private void saveBitmap(Bitmap bm) {
        File f = new File(Environment.getExternalStorageDirectory().toString()
                + "/", "");
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the file at Path; BitmapFactory returns null when the file cannot be decoded, and a
     * null path also gives null.
     */
    public Bitmap getPicture(String Path) {
        if (null != Path) {

            return BitmapFactory.decodeFile(Path);
        } else {
            return null;
        }
    }

    /**
     * Command 0 prints just the image; 1 sends an opening string, the image, then a closing
     * string; 2 and 3 send only one string each. In case 1 the image is skipped when the opening
     * send fails.
     */
    public boolean DSZPLPrintImage(int command, double horizontal,
                                   double vertical, Bitmap bitmap, double width) {


        boolean res2;
        boolean res3;
        boolean r;
        switch (command) {
            case 0:
                return _ZPLPrintImage(horizontal, vertical, bitmap, width);

            case 1:
                r = Print_Send(cCException(""));
                if (r) {
                    res2 = _ZPLPrintImage(horizontal, vertical, bitmap, width);
                    res3 = Print_Send(cCException(""));
                    return res2 && res3;
                } else {
                    return false;
                }

            case 2:
                return Print_Send(cCException(""));

            case 3:
                return Print_Send(cCException(""));

            default:
                return false;

        }

    }

    /**
     * The call resolves to the four-argument DSZPLPrintImage(double, double, Bitmap, double)
     * below, not back to the five-argument command form.
     */
    private boolean _ZPLPrintImage(double horizontal, double vertical,
                                   Bitmap bitmap, double width) {
        return DSZPLPrintImage(horizontal, vertical, bitmap, width);
    }

    /**
     * Scales to newWidth while keeping the aspect ratio, drawn over white so transparent areas
     * come out white. For example 900 by 600 at 450 gives wScale 2.0 and a 450 by 300 result.
     */
    public static Bitmap compressPic(Bitmap startBitmap, int newWidth) {
        Bitmap endBitmap;
        int width = startBitmap.getWidth();
        int height = startBitmap.getHeight();
        double wScale = (double) width / newWidth;
        int newHeight = (int) (height / wScale);
        Log.d("aaaa","width:"+width+" newWidth:"+newWidth+" wScale:"+wScale+" height:"+height+" newHeight:"+newHeight);
        endBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(endBitmap);

        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(startBitmap,new Rect(0,0,width,height),new Rect(0,0,newWidth,newHeight),null);
        return endBitmap;
    }

    /**
     * Threshold must be 0 to 255 and the image non-null. With scaling on, printInch 0 caps the
     * width at 450 pixels and 0 < printInch <= 3 sets it to printInch * 160, e.g. 2.0 gives 320.
     * Any other printInch returns false.
     */
    public boolean DSDMPrintImage(Bitmap image,boolean needScale,double printInch,int threshold) {

        if(threshold < 0 || threshold > 255){
            return false;
        }
        Bitmap bitmap;
        if(image==null){
            return false;
        }
        if(needScale){
            if(printInch==0){
                if(image.getWidth()>450){
                    bitmap = compressPic(image,450);
                }else{
                    bitmap  = image;
                }
            }else{
                if(printInch>0&&printInch<=3.0){
                    bitmap = compressPic(image,(int)(printInch*160));
                }else{
                    return false;
                }
            }
        }else{
            bitmap = image;
        }
        Print_Send(new byte[]{});

        byte[] HandleBit = {   };
        // Band header 1B 2A 01 followed by the column count, low byte first, e.g. 320 columns
        // gives 64 and 1.
        byte[] CMDS = {0x1b, '*','\001',(byte) (bitmap.getWidth() % 256),(byte)(bitmap.getWidth()/256)};
        byte[] imageByte1 = new byte[bitmap.getWidth()];
        byte[] imageByte2 = new byte[bitmap.getWidth()];


        // Bands are 16 rows, rounded up: 40 rows gives 3 bands, and anything under 16 rows gives
        // 1.
        int zhen = 16;
        int recycle = 0;
        if ((bitmap.getHeight() % zhen) == 0) {
            recycle = bitmap.getHeight() / zhen;
        } else if(bitmap.getHeight()<zhen){
            recycle = 1;
        }else {
            recycle = (bitmap.getHeight() / zhen) + 1;
        }
        Log.d("aaaa","recycle"+recycle);
        for (int i = 0; i < recycle; i++) {
            for (int tmp = 0; tmp < bitmap.getWidth(); tmp++) {
                imageByte1[tmp] = 0x00;
                imageByte2[tmp] = 0x00;
            }

            for (int j = 0; j < zhen; j++) {
                if ((zhen * i) + j < bitmap.getHeight()) {
                    for (int k = 0; k < bitmap.getWidth(); k++) {

                        int col = bitmap.getPixel(k, zhen * i + j);
                        int red = (col & 0x00ff0000) >> 16;
                        int green = (col & 0x0000ff00) >> 8;
                        int blue = col & 0x000000ff;
                        // Gray uses integer weights 299/587/114 per thousand; a pixel at or below
                        // threshold is printed. Opaque white gives 255 and never prints unless
                        // threshold is 255.
                        int gray = (red * 299 + green * 587
                                + blue * 114) / 1000;

                        if (gray <= threshold) {
                            // Even rows of the band go into the first pass and odd rows into the
                            // second. Rows 2m and 2m + 1 both use HandleBit entry m, so two
                            // interleaved 8-dot passes cover the 16 rows.
                            if(j%2==0){
                                imageByte1[k] = (byte) (imageByte1[k] | HandleBit[j % 2 == 0 ? j/2 :(j-1)/2]);
                            }else{
                                imageByte2[k] = (byte) (imageByte2[k] | HandleBit[j % 2 == 0 ? j/2 :(j-1)/2]);
                            }

                        }
                    }
                }
            }
            // Each band sends header and first pass, a fixed separator, header and second pass,
            // then another fixed sequence. The return value reflects only the final send after all
            // bands.
            Print_Send(CMDS);
            Print_Send(imageByte1);
            Print_Send(  new byte[]{});
            Print_Send(CMDS);
            Print_Send(imageByte2);
            Print_Send( new byte[]{  });
        }
        return Print_Send( new byte[]{ });
    }

    /**
     * Applies the same validation and scaling as DSDMPrintImage but sends 8-row bands with header
     * 1B 4C and the column count. Each column slot holds a gray byte rather than dot bits, and
     * every row in a band writes the same slot. Returns the result of the last data send.
     */
    public boolean DSDMPrintImageForTest(Bitmap image,boolean needScale,double printInch,int threshold) {

        if(threshold < 0 || threshold > 255){
            return false;
        }
        Bitmap bitmap;
        if(image==null){
            return false;
        }
        if(needScale){
            if(printInch==0){
                if(image.getWidth()>450){
                    bitmap = compressPic(image,450);
                }else{
                    bitmap  = image;
                }
            }else{
                if(printInch>0&&printInch<=3.0){
                    bitmap = compressPic(image,(int)(printInch*160));
                }else{
                    return false;
                }
            }
        }else{
            bitmap = image;
        }

        byte[] HandleBit = { };
        byte[] CMDS = {0x1b, 'L',(byte) (bitmap.getWidth() % 256),(byte)(bitmap.getWidth()/256)};
        byte[] imageByte = new byte[bitmap.getWidth()];


        int zhen = 8;
        int recycle = 0;
        boolean res = false;
        if ((bitmap.getHeight() % zhen) == 0) {
            recycle = bitmap.getHeight() / zhen;
        } else if(bitmap.getHeight()<zhen){
            recycle = 1;
        }else {
            recycle = (bitmap.getHeight() / zhen) + 1;
        }

        for (int i = 0; i < recycle; i++) {
            for (int tmp = 0; tmp < bitmap.getWidth(); tmp++) {
                imageByte[tmp] = 0x00;
            }

            for (int j = 0; j < zhen; j++) {
                if ((zhen * i) + j < bitmap.getHeight()) {
                    for (int k = 0; k < bitmap.getWidth(); k++) {

                        int col = bitmap.getPixel(k, zhen * i + j);
                        int red = (col & 0x00ff0000) >> 16;
                        int green = (col & 0x0000ff00) >> 8;
                        int blue = col & 0x000000ff;
                        int gray = (red * 299 + green * 587
                                + blue * 114) / 1000;
                        imageByte[k] = (byte) (gray);
                    }
                }
            }
            Print_Send(CMDS);
            res=Print_Send(imageByte);
        }

        return res;
    }

    /**
     * Spacing above 1.77 inches is rejected here. setLineSpace converts to 1/144 inch, so 1.77
     * gives 254 and 0.5 gives 1B 33 48.
     */
    public boolean DSDMSetLineSpacing(double inchSpacing){
        if(inchSpacing>1.77){
            return false;
        }
        return Print_Send(setLineSpace(inchSpacing));
    }

    /**
     * Rejects values above 2. setAlign sends 0D, then 1B 61 with the mode, so the carriage return
     * comes before the alignment change.
     */
    public boolean DSDMSetAlignment(int iModeAlign){
        if(iModeAlign>2){
            return false;
        }
        return Print_Send(setAlign(iModeAlign));
    }

    /**
     * Sends one fixed line advance per requested line, stopping at the first failure. Zero or
     * negative counts send nothing and return true.
     */
    public boolean DSDMAdvanceLine(int iLine){
        for(int i=0;i<iLine;i++){
            boolean res = Print_Send(advanceOneLine());
            if(!res){
                return false;
            }
        }
        return true;
    }

    /**
     * Distance is counted in 1/144 inch: whole inches go as fixed one-inch sends and the rest as
     * 1B 4A n. For example 2.5 inches gives 360 units, two inch sends and n = 72. A whole number
     * of inches still sends 1B 4A 00.
     */
    public boolean DSDMAdvancePosition(double inch){
        int total = (int)(inch*144);
        int nInch = total/144;
        int smallInch = total%144;
        for(int i=0;i<nInch;i++){
            boolean res = Print_Send(advanceInch());
            if(!res){
                return false;
            }
        }
        return Print_Send(advanceSmallInch(smallInch));
    }

    public boolean DSDMEnableCutter(boolean isCut){
        return Print_Send(setCutter(isCut));
    }

    /**
     * Mode 0 sends 1B 6D and mode 1 sends 1B 69; other modes are rejected before halfCut is
     * called.
     */
    public boolean DSDMCutPaper(int cutMode){
        if(cutMode<0||cutMode>1){
            return false;
        }
        return Print_Send(halfCut(cutMode));
    }

    public boolean DSDMSetFontStyle(boolean w,boolean h){
        return Print_Send(HVdouble(w,h));
    }

    public boolean DSDMEnableBlackMark(boolean enableBlack){
        return Print_Send(enableBlack(enableBlack));
    }

    /**
     * Mode must be 1 or 2 and offset 0 to 299. Setoffset repeats both checks and returns null
     * otherwise, which Print_Send would turn into false.
     */
    public boolean DSDMSetBlackMarkOffset(int offsetMode, double offset){
        if(offsetMode>2||offsetMode<1){
            return false;
        }
        if(offset>299||offset<0){
            return false;
        }
        return Print_Send(Setoffset(offsetMode,offset));
    }

    public boolean DSDMFeedBlackMarkPosition(){
        return Print_Send(feedPos(2));
    }

    public boolean DSDMFeedPrintPosition(){
        return Print_Send(feedPos(1));
    }

    /**
     * Accepts only 1 to 32, then sends a fixed sequence.
     */
    public boolean DSDMSetHPosition(int N){
        if(N<1||N>32){
            return false;
        }
        return Print_Send( new byte[] { });
    }

    /**
     * Converts inches to 1/144 inch and builds 1B 33 n. Above 255 it returns null so Print_Send
     * reports false instead of sending a wrapped byte.
     */
    private byte[] setLineSpace(double lineSpace) {
        int iSpacing = (int) (144 * lineSpace);
        if (iSpacing <= 255) {
            byte[] CMDS = { 0x1B, 0x33,(byte) iSpacing };
            return CMDS;
        } else {
            return null;
        }
    }

    /**
     * Returns null for modes above 2.
     */
    private byte[] setAlign(int alignmode) {
        if (alignmode <= 2) {
            byte[] CMDS = { 0x0D, 0x1B, 0x61,(byte) alignmode };
            return CMDS;
        } else {
            return null;
        }

    }

    private byte[] advanceOneLine() {
        byte[] CMDS = {   };
        return CMDS;
    }

    private byte[] advanceInch() {
        byte[] CMDS = {   };
        return CMDS;
    }
    /**
     * Feeds dots units with 1B 4A; the count is cast to a byte, so callers keep it below 144 as
     * DSDMAdvancePosition does.
     */
    private byte[] advanceSmallInch(int dots) {
        byte[] CMDS = {0x1b, 0x4a,(byte)dots };
        return CMDS;
    }
    private byte[] setCutter(boolean iscut) {
        byte[] CMDS = {};
        return CMDS;
    }
    private byte[] halfCut(int mode) {
        byte[] CMDS = new byte[2];
        CMDS[0] = 0x1b;
        if(mode==0) {
            CMDS[1] = 0x6d;
        } else{
            CMDS[1] = 0x69;
        }
        return CMDS;
    }
    /**
     * Builds 1C 26, then 1B 21 n, then 1C 21 m. Width sets 0x20 in n and 0x04 in m, height adds
     * 0x10 and 0x08, so both give n = 0x30 and m = 0x0C and neither leaves both zero.
     */
    private byte[] HVdouble(boolean width,boolean height){
        byte[] CMDS = new byte[8];
        CMDS[0] = 0x1c;
        CMDS[1] = 0x26;
        CMDS[2] = 0x1b;
        CMDS[3] = 0x21;
        if(width){
            CMDS[4] = 0x20;
            CMDS[7] = 0x04;
        }
        if(height){
            CMDS[4] = (byte)(CMDS[4]|0x10);
            CMDS[7] = (byte)(CMDS[7]|0x08);
        }

        CMDS[5] = 0x1c;
        CMDS[6] = 0x21;
        return CMDS;
    }private byte[] enableBlack(boolean black){
        byte[] CMDS = { };
        return CMDS;
    }
    /**
     * Converts the offset at 0.176 per unit and splits it into low and high bytes: 10 gives 56
     * units (56, 0) and 299 gives 1698 (162, 6). The 9-byte command is 1D 28 46 04 00, the mode,
     * 00, nL and nH.
     */
    private byte[] Setoffset(int offsetMode, double offset){
        if(offsetMode>2||offsetMode<1){
            return null;
        }
        if(offset>299||offset<0){
            return null;
        }
        int offsend = (int) (offset/0.176);
        int nL = offsend%256;
        int nH = offsend/256;
        byte[] CMDS = {0x1d, 0x28,0x46,0x04,0x00,(byte)offsetMode,0x00,(byte)nL,(byte)nH};
        return CMDS;
    }private byte[] feedPos(int mode){
        if(mode==1){
            byte[] CMDS = {0x1d, 0x0c};
            return CMDS;
        }else if(mode==2){
            byte[] CMDS = { };
            return CMDS;
        }
        return null;
    }

    /**
     * Label start and end each send one fixed string through Print_Send. PrintText, PrintCode128
     * and the QR methods use them to bracket one label.
     */
    public boolean DSZPLLabelStart() {
        return Print_Send(cCException(""));

    }

    public boolean DSZPLLabelEnd() {
        return Print_Send(cCException(""));

    }

    /**
     * Drawing session state: DSDrawBegin creates all three objects, the draw methods render into
     * them, and DSDrawEnd hands the bitmap out and clears them. font persists across sessions as
     * the last style chosen.
     */
    Bitmap bitmap = null;
    Canvas canvas = null;
    Paint paint = null;
    Typeface font = null;

    /**
     * Starts a fresh transparent ARGB canvas of the given pixel size and discards any unfinished
     * one. The draw methods return false or throw until this has been called.
     */
    public boolean DSDrawBegin(int nWidth, int nHeight) {
        bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paint = new Paint();


        return true;
    }

    /**
     * Width estimate only: one fontSize per character plus 5 pixels on each side, e.g. 4
     * characters at 24 give 106. Glyphs are not measured.
     */
    public int DSGetDrawTextWidth(int fontSize,String content) {
        int size = 5;

        return content.length()*fontSize+size*2;
    }

    /**
     * Picks one of four default-family styles from the two flags and applies it with the size to
     * the shared Paint. Fails without a session from DSDrawBegin.
     */
    public boolean DSSetDrawTextStyle(int size, boolean isWeight,boolean isSlant) {
        if(bitmap==null||canvas==null||paint==null){
            return false;
        }
        if(isWeight==false&&isSlant==false){
            font= Typeface.create(Typeface.DEFAULT,Typeface.NORMAL);
        }
        else if(isWeight==true&&isSlant==false){
            font= Typeface.create(Typeface.DEFAULT,Typeface.BOLD);
        }
        else if(isWeight==false){
            font= Typeface.create(Typeface.DEFAULT,Typeface.ITALIC);
        }
        else {
            font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        }
        paint.setTextSize(size);
        paint.setTypeface(font);

        return true;
    }

    public boolean DSDrawText(int x, int y, String content) {
        if(bitmap==null||canvas==null||paint==null){
            return false;
        }
        // y is treated as the top of the text; the baseline goes one text size lower so glyphs
        // start at y.
        canvas.drawText(content,x,y+paint.getTextSize(),paint);

        return true;

    }

    public boolean DSDrawLine(int xStart, int yStart, int xEnd, int yEnd,
                              int nWidth) {

        if(bitmap==null||canvas==null||paint==null){
            return false;
        }
        // The stroke width stays on the shared Paint, so it also applies to later lines drawn in
        // the same session.
        paint.setStrokeWidth(nWidth);
        canvas.drawLine(xStart,yStart,xEnd,yEnd,paint);

        return true;
    }

    /**
     * Binarizes a mutable copy before drawing it, so the caller's image is not changed. Gray 0.3R
     * + 0.59G + 0.11B at or below 150 becomes opaque black and anything lighter fully transparent.
     * The image packers read alpha or nonzero pixels, so only the black parts print.
     */
    public boolean DSDrawImage(int x, int y, Bitmap image) {

        if(bitmap==null||canvas==null||paint==null){
            return false;
        }
        int w = image.getWidth(), h = image.getHeight();
        Bitmap binarymap = image.copy(Bitmap.Config.ARGB_8888, true);

        for(int i=0;i<w;i++)
        {
            for(int j=0;j<h;j++)
            {
                int col = binarymap.getPixel(i, j);
                int red = (col & 0x00ff0000) >> 16;
                int green = (col & 0x0000ff00) >> 8;
                int blue = col & 0x000000ff;
                int gray =  (int)(0.3*red+0.59*green+0.11*blue);
                if(gray<=150){
                    gray = 0xff000000;
                }else{
                    gray = 0x00000000;
                }
                binarymap.setPixel(i, j, gray);
            }
        }
        canvas.drawBitmap(binarymap,x,y,paint);
        return true;
    }

    /**
     * Draws the barcode from EncodingHandler at the given pixel position. Unlike the other draw
     * methods it does not check for an open session, so it needs DSDrawBegin first.
     */
    public boolean DSDrawCode128(int nXpos, int nYpos, int nWidth, int nHeight,
                                 String content) {

        Bitmap barcode = EncodingHandler.createCode128(nWidth, nHeight, content);
        if(barcode==null){
            return false;
        }
        canvas.drawBitmap(barcode, nXpos, nYpos, paint);
        return true;

    }

    /**
     * Draws a square QR code of nSize pixels; an encoder WriterException returns false, and like
     * DSDrawCode128 it needs an open session.
     */
    public boolean DSDrawQRCode(int nXpos, int nYpos, int nSize, String content) {

        try {

            Bitmap QR = EncodingHandler.createQRCode(content, nSize);

            canvas.drawBitmap(QR, nXpos, nYpos, paint);
        } catch (WriterException e) {
            e.printStackTrace();
            return false;
        }

        return true;

    }

    /**
     * Returns the finished bitmap and clears the session fields, so later draw calls fail until
     * DSDrawBegin is called again. Without a session it returns null.
     */
    public Bitmap DSDrawEnd() {
        if(bitmap==null||canvas==null||paint==null){
            return null;
        }
        canvas.save();
        canvas.restore();
        Bitmap _bitmap = bitmap;
        bitmap = null;
        canvas = null;
        paint = null;
        return _bitmap;
    }

    /**
     * Prints a bitmap as 24-dot bands after rotating it by the shared direction. The lead-in sends
     * a fixed sequence (int)(10 * ydata) times. For each band only the span from the first to the
     * last column with dots is sent; empty bands just get the feed.
     */
    public boolean DSPrintDrawImage(double xdata, double ydata, Bitmap bmp) {

        bmp = createMatrixImage(bmp, direction * 90);

        byte[] yindex = { };
        int i , j, k;
        int[] piexs;
        int WIDTH;
        int HEIGTH;
        byte[] solution_bytes;
        byte[] feedline = {   };
        byte[] xpos_ready = { 0x0d, 0x1B, 0x24, (byte) ((int) (xdata * 60) % 256),
                (byte) ((int) (60 * xdata) / 256) };
        solution_bytes = new byte[bmp.getWidth()*3];

        for (int index = 0; index < (int) (10 * ydata); index++) {
            if(!Print_Send(yindex)){

                return false;
            }

        }
        WIDTH = bmp.getWidth();
        HEIGTH = bmp.getHeight();
        // Height is padded to a multiple of 24. piexs is sized for the padded height while
        // getPixels fills only the real rows, so padding rows stay 0 and print blank.
        if (HEIGTH % 24 != 0) {
            HEIGTH = (((HEIGTH) +24) / 24) * 24;
        }

        int solution_line=HEIGTH/24;
        byte[] picPos = new byte[4];
        picPos[0] = 0x1B;
        picPos[1] = 0x5C;
        piexs = new int[WIDTH*HEIGTH];
        bmp.getPixels(piexs, 0, WIDTH, 0, 0, WIDTH, bmp.getHeight());
        for( i=0;i<solution_line;i++){
            int index1=0;
            boolean hasDots=false;
            int posIndex=0;
            for (j = 0; j < WIDTH; j++) {
                // Each of the 24 rows contributes the bit of its alpha byte at its own position,
                // rows 0 to 7 in the first byte with row 0 in bit 7. Fully opaque pixels become
                // dots and fully transparent ones blank.
                solution_bytes[index1++] = (byte) (
                        (piexs[i*24*WIDTH+(WIDTH)*0+j]>>24&(0x80))|
                        (piexs[i*24*WIDTH+(WIDTH)*1+j]>>24&(0x40))|
                        (piexs[i*24*WIDTH+(WIDTH)*2+j]>>24&(0x20))|
                        (piexs[i*24*WIDTH+(WIDTH)*3+j]>>24&(0x10))|
                        (piexs[i*24*WIDTH+(WIDTH)*4+j]>>24&(0x08))|
                        (piexs[i*24*WIDTH+(WIDTH)*5+j]>>24&(0x04))|
                        (piexs[i*24*WIDTH+(WIDTH)*6+j]>>24&(0x02))|
                        (piexs[i*24*WIDTH+(WIDTH)*7+j]>>24&(0x01)));
                solution_bytes[index1++] = (byte) (
                        (piexs[i*24*WIDTH+(WIDTH)*8+j]>>24&(0x80))|
                        (piexs[i*24*WIDTH+(WIDTH)*9+j]>>24&(0x40))|
                        (piexs[i*24*WIDTH+(WIDTH)*10+j]>>24&(0x20))|
                        (piexs[i*24*WIDTH+(WIDTH)*11+j]>>24&(0x10))|
                        (piexs[i*24*WIDTH+(WIDTH)*12+j]>>24&(0x08))|
                        (piexs[i*24*WIDTH+(WIDTH)*13+j]>>24&(0x04))|
                        (piexs[i*24*WIDTH+(WIDTH)*14+j]>>24&(0x02))|
                        (piexs[i*24*WIDTH+(WIDTH)*15+j]>>24&(0x01)));
                solution_bytes[index1++] = (byte) (
                        (piexs[i*24*WIDTH+(WIDTH)*16+j]>>24&(0x80))|
                        (piexs[i*24*WIDTH+(WIDTH)*17+j]>>24&(0x40))|
                        (piexs[i*24*WIDTH+(WIDTH)*18+j]>>24&(0x20))|
                        (piexs[i*24*WIDTH+(WIDTH)*19+j]>>24&(0x10))|
                        (piexs[i*24*WIDTH+(WIDTH)*20+j]>>24&(0x08))|
                        (piexs[i*24*WIDTH+(WIDTH)*21+j]>>24&(0x04))|
                        (piexs[i*24*WIDTH+(WIDTH)*22+j]>>24&(0x02))|
                        (piexs[i*24*WIDTH+(WIDTH)*23+j]>>24&(0x01)));
                // posIndex records the byte position just after the first column that has any dot,
                // so posIndex / 3 - 1 is that column's index.
                if(!hasDots){
                    if(solution_bytes[index1-1]!=0||solution_bytes[index1-2]!=0||solution_bytes[index1-3]!=0){
                        hasDots=true;
                        posIndex=index1;
                    }
                }
            }
            if(hasDots){
                // Sends 0D and 1B 24 with xdata * 60 to return to the base position, then 1B 5C
                // moves right past the empty leading columns.
                Print_Send(xpos_ready);
                // Skips longer than 900 columns are sent as two moves: first 0x84 0x03, i.e.
                // 0x0384 = 900, then the rest. For example a skip of 1000 becomes 900, then 100.
                if(posIndex/3-1>900){
                    picPos[2] = (byte)-124;
                    picPos[3] = 0x3;
                    Print_Send(picPos);
                    picPos[2] = (byte)((posIndex/3-1-900)%256);
                    picPos[3] = (byte)((posIndex/3-1-900)/256);
                    Print_Send(picPos);
                }else{
                    picPos[2] = (byte)((posIndex/3-1)%256);
                    picPos[3] = (byte)((posIndex/3-1)/256);
                    Print_Send(picPos);
                }
                int posIndex2=0;
                // Scans back from the end for the last nonzero byte; posIndex2 / 3 is the last
                // column with dots.
                for(k=WIDTH*3-1;k>0;k--){
                    if(solution_bytes[k]!=0x00){
                        posIndex2=k;
                        break;
                    }
                }
                // A single column with dots goes out as a one-column bit image built from its
                // three bytes.
                if(posIndex2/3+1==posIndex/3){
                    Print_Send( new byte[] {0x1B, 0x2A, 0x27,  1, 0, solution_bytes[posIndex-3], solution_bytes[posIndex-2], solution_bytes[posIndex-1]});
                }else{
                    // Column count of the span, first to last inclusive. With dots in columns 10
                    // to 19, posIndex is 33 and posIndex2 / 3 is 19, so w = 20 - 11 + 1 = 10 and
                    // the copy starts at byte 30.
                    int w = posIndex2/3+1-posIndex/3+1;
                    byte[] sendData =new byte[w*3+5];
                    sendData[0]=0x1B;
                    sendData[1]=0x2A;
                    sendData[2] = 0x27;
                    sendData[3] = (byte)(w%256);
                    sendData[4] = (byte)(w/256);
                    System.arraycopy(solution_bytes, posIndex-3, sendData, 5, w * 3);
                    if(!Print_Send(sendData)){
                        return false;
                    }
                }
            }
            // The feed is sent for every band, empty or not, so vertical spacing stays the same; a
            // failed feed returns false.
            if(!Print_Send(feedline)){
                return false;
            }
        }
        return true;
    }
    /**
     * Rotates by the shared direction, packs the image into 1-bit rows from alpha bits and sends
     * header, encoded rows and position as three separate sends. Pixels are read with a stride of
     * the padded width, so padding columns stay zero. For example a 30-pixel-wide image gives 4
     * bytes per row.
     */
    public boolean DSZPLPrintDrawImage(int px, int py, Bitmap bm) {

        bm = createMatrixImage(bm, direction * 90);
        int ImgWidth = bm.getWidth();
        int ImgHeight = bm.getHeight();
        if (ImgWidth % 8 != 0) {
            ImgWidth = (ImgWidth / 8 + 1) * 8;
        }
        byte[] dots = new byte[ImgHeight * ImgWidth / 8];
        int indexTemp = 0;
        System.out.println("");
        int[] piexs = new int[ImgWidth * ImgHeight];
        bm.getPixels(piexs, 0, ImgWidth, 0, 0, bm.getWidth(), ImgHeight);
        System.out.println();
        for (int j = 0; j < ImgHeight; j++) {
            for (int k = 0; k < bm.getWidth(); k += 8) {
                // Each byte takes bit 7 down to bit 0 from the alpha bytes of eight neighbouring
                // pixels, so opaque pixels become dots and transparent ones blank.
                dots[indexTemp++] = (byte) ((piexs[j * ImgWidth + k] >> 24 & (0x80))
                        | (piexs[j * ImgWidth + k + 1] >> 24 & (0x40))
                        | (piexs[j * ImgWidth + k + 2] >> 24 & (0x20))
                        | (piexs[j * ImgWidth + k + 3] >> 24 & (0x10))
                        | (piexs[j * ImgWidth + k + 4] >> 24 & (0x8))
                        | (piexs[j * ImgWidth + k + 5] >> 24 & (0x4))
                        | (piexs[j * ImgWidth + k + 6] >> 24 & (0x2))
                        | (piexs[j * ImgWidth + k + 7] >> 24 & (0x1)));

            }
        }
        System.out.println("");

        int iBytesAll = ImgHeight * ImgWidth / 8;
        int iBytesPerRow = ImgWidth / 8;
        String sendData1 = "" + iBytesAll + "," + iBytesPerRow
                + ",";
        String sendData2 = "" + px + "," + py
                + "";


        boolean res1 = Print_Send(cCException(sendData1));

        boolean res2 = false;
        try {
            // Only the first encoding is sent. The two further encodings are made for the size and
            // ratio printed to standard output, so each call encodes the image three times.
            res2 = Print_Send(Z64coder.encode(dots, 0, dots.length));
            System.out.println("压缩前字节数:" + dots.length + ";压缩后字节数:"
                    + Z64coder.encode(dots, 0, dots.length).length);
            System.out.println(""
                    + (Z64coder.encode(dots, 0, dots.length).length / (dots.length * 1.0)));
        } catch (IOException e) {
            System.out.println(e.toString());
            res2 = false;
        }
        boolean res3 = Print_Send(cCException(sendData2));

        return res1 && res2 && res3;

    }

    /**
     * Appends a timestamped line, with "###" between time and text, to logdata.txt on external
     * storage. The file is opened and closed on every call, and once it exceeds 1048576 bytes it
     * is deleted and recreated before writing. Text is encoded through cCException, so an
     * unsupported charset writes nothing. Returns false only when opening or writing throws.
     */
    public boolean mylog(String item) {
        boolean res = false;
        File file = new File(Environment.getExternalStorageDirectory()
                .toString() + "/logdata.txt");

        try {
            if (file.exists()) {
                if (file.length() > 1048576) {
                    file.delete();
                    file.createNewFile();
                    System.out.println(">1M delete");
                }
            } else {
                file.createNewFile();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        try {
            OutputStream os = new FileOutputStream(file, true);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "");
            String str = simpleDateFormat.format(date);
            bos.write(cCException(str + "###" + item));

            bos.close();
            os.close();
            return true;
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return false;
    }

    /**
     * Starts a buffered label job: deletes any earlier printdata.txt, creates it and opens the
     * shared os/bos streams. The Ex methods write into those streams and DSZPLLabelPrintEnd sends
     * the file.
     */
    public boolean DSZPLLabelPrintBegin() {
        File file = new File(Environment.getExternalStorageDirectory()
                + "/printdata.txt");
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
            os = new FileOutputStream(file);
            bos = new BufferedOutputStream(os);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Packs the bitmap into 1-bit rows exactly as DSZPLPrintDrawImage does, but without rotation,
     * and writes header, encoded rows and position into the buffered file. Without
     * DSZPLLabelPrintBegin bos is null and the NullPointerException is caught here as false.
     */
    public boolean DSZPLPrintDrawImageEx(int px, int py, Bitmap bm) {

        int ImgWidth = bm.getWidth();
        int ImgHeight = bm.getHeight();
        if (ImgWidth % 8 != 0) {
            ImgWidth = (ImgWidth / 8 + 1) * 8;
        }
        byte[] dots = new byte[ImgHeight * ImgWidth / 8];
        int indexTemp = 0;
        System.out.println("图片解析开始");
        int[] piexs = new int[ImgWidth * ImgHeight];
        bm.getPixels(piexs, 0, ImgWidth, 0, 0, bm.getWidth(), ImgHeight);
        System.out.println();
        for (int j = 0; j < ImgHeight; j++) {
            for (int k = 0; k < bm.getWidth(); k += 8) {
                dots[indexTemp++] = (byte) ((piexs[j * ImgWidth + k] >> 24 & (0x80))
                        | (piexs[j * ImgWidth + k + 1] >> 24 & (0x40))
                        | (piexs[j * ImgWidth + k + 2] >> 24 & (0x20))
                        | (piexs[j * ImgWidth + k + 3] >> 24 & (0x10))
                        | (piexs[j * ImgWidth + k + 4] >> 24 & (0x8))
                        | (piexs[j * ImgWidth + k + 5] >> 24 & (0x4))
                        | (piexs[j * ImgWidth + k + 6] >> 24 & (0x2))
                        | (piexs[j * ImgWidth + k + 7] >> 24 & (0x1)));

            }
        }
        System.out.println("图片解析完成");
        int iBytesAll = ImgHeight * ImgWidth / 8;
        int iBytesPerRow = ImgWidth / 8;
        String sendData1 = "" + iBytesAll + "," + iBytesPerRow
                + ",";
        String sendData2 = "" + px + "," + py
                + "";
        try {
            bos.write(cCException(sendData1));
            bos.write(Z64coder.encode(dots, 0, dots.length));
            bos.write(cCException(sendData2));
        } catch (Exception e) {

            return false;
        }

        return true;
    }

    /**
     * Write one fixed string into the buffered file. Only IOException is caught, so calling them
     * before DSZPLLabelPrintBegin throws NullPointerException to the caller.
     */
    public boolean DSZPLLabelStartEx() {
        try {
            bos.write(cCException(""));

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean DSZPLLabelEndEx() {
        try {
            bos.write(cCException(""));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stricter than generateCode128CMD: an out-of-range darkness, position or height returns false
     * instead of a default, and both human-readable sizes must be 10 to 32000. The command is
     * written to the buffered file, not sent.
     */
    public boolean DSZPLPrintCode128Ex(int darkness, double horizontal,
                                       double vertical, double height, int heightHumanRead,
                                       int widthHumanRead, boolean flagHumanRead, boolean posHumanRead,
                                       String content) {
        String temp;
        if (darkness >= 0 && darkness <= 9) {
            temp = "0" + darkness;
        } else if (darkness >= 10 && darkness <= 30) {
            temp = "" + darkness;
        } else {
            return false;
        }
        if ((int) (mDPI * horizontal) < 0 || (int) (mDPI * horizontal) > 32000) {
            return false;
        }
        if ((int) (mDPI * vertical) < 0 || (int) (mDPI * vertical) > 32000) {
            return false;
        }
        String temp1 = "" + (int) (mDPI * horizontal);
        String temp2 = "" + (int) (mDPI * vertical);

        if (heightHumanRead >= 10 && heightHumanRead <= 32000
                && widthHumanRead >= 10 && widthHumanRead <= 32000) {
            String temp5 = "" + heightHumanRead;
            String temp6 = "" + widthHumanRead;
            String temp7;
            if ((int) (mDPI * height) >= 1 && (int) (mDPI * height) <= 32000) {

                temp7 = "" + (int) (mDPI * height);

            } else {
                return false;
            }

            String temp3;
            if (flagHumanRead) {
                temp3 = "";
            } else {
                temp3 = "";
            }

            String temp4;
            if (posHumanRead) {
                temp4 = "";
            } else {
                temp4 = "";
            }
            String senddata = "" + temp + "" + temp1 + ","
                    + temp2 + "" + temp5 + "," + temp6 + "" + temp7 + ","
                    + temp3 + "," + temp4 + "" + content + "";
            try {
                bos.write(cCException(senddata));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Closes the buffered streams, reads the whole file and sends it in 16 KiB chunks plus a final
     * remainder. For example 40000 bytes gives two 16384-byte sends, then 7232. Returns 1 on
     * success, 0 on a short read or failed send, -1 if the file is missing, -2 if too large, -3 on
     * an exception.
     */
    public int DSZPLLabelPrintEnd() {
        try {
            bos.close();
            os.close();
            bos = null;
            os = null;

        } catch (IOException e) {
            e.printStackTrace();
        }

        File file = new File(Environment.getExternalStorageDirectory()
                + "/printdata.txt");
        if (!file.exists()) {
            return -1;
        }
        long fileSize = file.length();
        if (fileSize > Integer.MAX_VALUE) {
            return -2;
        }
        FileInputStream fi;
        try {
            fi = new FileInputStream(file);
            byte[] buffer = new byte[(int) fileSize];
            int offset = 0;
            int numRead = 0;
            while (offset < buffer.length
                    && (numRead = fi.read(buffer, offset, buffer.length - offset)) >= 0) {
                offset += numRead;
            }
            try {
                fi.close();
            } catch (Exception e2) {
                System.out.println("关闭发生异常");
            }
            // A short read returns 0 before anything is sent, leaving the file in place.
            if (offset != buffer.length) {
                System.out.println("");
                return 0;
            }

            int fenduan = buffer.length / (1024 * 16);
            int remainder = buffer.length % (1024 * 16);
            byte[] bufSend = new byte[1024 * 16];

            byte[] bufSend2 = new byte[remainder];

            int indexTack = 0;
            boolean res;
            for (int i = 0; i < fenduan; i++) {
                System.arraycopy(buffer, indexTack, bufSend, 0, bufSend.length);
                indexTack += bufSend.length;
                res = Print_Send(bufSend);
                if (!res) {
                    return 0;
                }
            }
            System.arraycopy(buffer, indexTack, bufSend2, 0, remainder);
            // When the file size is an exact multiple of 16 KiB the remainder send carries a
            // zero-length array.
            res = Print_Send(bufSend2);
            if (!res) {
                return 0;
            }

            // The file is deleted only after every chunk was sent, so a failed send leaves it for
            // inspection or another attempt.
            if (file.exists()) {
                file.delete();
            }
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }

    }

    /**
     * Converts the Base64 text to bytes with mCharSet and hands it to the byte-array overload.
     */
    public boolean DSZPLPrintBase64(double horizontal, double vertical,
                                    String content, double width) {
        return DSZPLPrintBase64(horizontal, vertical, cCException(content), width);
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
     * returns null for undecodable data; DSZPLPrintImage then throws on the null bitmap.
     */
    public boolean DSZPLPrintBase64(double horizontal, double vertical,
                                    byte[] data, double width) {
        byte[] imageBytes;
        Bitmap bitmap;
        imageBytes = Base64.decode(data, Base64.DEFAULT);
        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
                imageBytes.length);
        return DSZPLPrintImage(horizontal, vertical, bitmap, width);
    }

    /**
     * Scales the image down to fit mDPI * paperWidth pixels, flattens it onto white and thresholds
     * luma against picThreshold into 1-bit rows. Header, encoded rows and position go as three
     * sends. Narrower images are not enlarged. For example 800 pixels on 2 inches at 203 dpi
     * scales by 406/800.
     */
    public boolean DSZPLPrintImage(double horizontal, double vertical,
                                   Bitmap bitmap, double paperWidth) {
        int xpos = (int) (mDPI * horizontal);
        int ypos = (int) (mDPI * vertical);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double paperW = mDPI * paperWidth;
        System.out.println("width=" + width + ";paperW=" + paperW);
        if (width > paperW) {
            float scale = (float) (paperW / width);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
                    true);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        // Drawing over white makes transparent areas white, so they fall above the threshold and
        // print blank instead of being read as black.
        Bitmap outB = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(outB);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);

        int[] piexs = new int[width * height];
        byte[] dots;
        // Splits each row into whole bytes plus a partial one. Width 406 gives remainder 6 and
        // bdWidth 400, so 50 full bytes and one partial: 51 bytes per row, i.e. ImgWidth 408.
        int remainder = width % 8;
        int bdWidth = width - remainder;
        int ImgWidth = width;
        if (remainder != 0) {
            ImgWidth = (width / 8 + 1) * 8;
        }
        dots = new byte[ImgWidth * height / 8];
        int pixcolor1, pixcolor2, pixcolor3, pixcolor4, pixcolor5, pixcolor6, pixcolor7, pixcolor8;
        int indexTack = 0;

        outB.getPixels(piexs, 0, outB.getWidth(), 0, 0, outB.getWidth(),
                height);
        System.out.println();
        for (int row = 0; row < height; row++) {
            for (int clu = 0; clu < bdWidth; clu += 8) {
                pixcolor1 = piexs[row * width + clu + 0];
                pixcolor2 = piexs[row * width + clu + 1];
                pixcolor3 = piexs[row * width + clu + 2];
                pixcolor4 = piexs[row * width + clu + 3];
                pixcolor5 = piexs[row * width + clu + 4];
                pixcolor6 = piexs[row * width + clu + 5];
                pixcolor7 = piexs[row * width + clu + 6];
                pixcolor8 = piexs[row * width + clu + 7];

                double y1 = ((pixcolor1 >> 16) & 0xFF) * 0.3 + ((pixcolor1 >> 8) & 0xFF) * 0.59 + (pixcolor1 & 0xFF) * 0.11;
                double y2 = ((pixcolor2 >> 16) & 0xFF) * 0.3 + ((pixcolor2 >> 8) & 0xFF) * 0.59 + (pixcolor2 & 0xFF) * 0.11;
                double y3 = ((pixcolor3 >> 16) & 0xFF) * 0.3 + ((pixcolor3 >> 8) & 0xFF) * 0.59 + (pixcolor3 & 0xFF) * 0.11;
                double y4 = ((pixcolor4 >> 16) & 0xFF) * 0.3 + ((pixcolor4 >> 8) & 0xFF) * 0.59 + (pixcolor4 & 0xFF) * 0.11;
                double y5 = ((pixcolor5 >> 16) & 0xFF) * 0.3 + ((pixcolor5 >> 8) & 0xFF) * 0.59 + (pixcolor5 & 0xFF) * 0.11;
                double y6 = ((pixcolor6 >> 16) & 0xFF) * 0.3 + ((pixcolor6 >> 8) & 0xFF) * 0.59 + (pixcolor6 & 0xFF) * 0.11;
                double y7 = ((pixcolor7 >> 16) & 0xFF) * 0.3 + ((pixcolor7 >> 8) & 0xFF) * 0.59 + (pixcolor7 & 0xFF) * 0.11;
                double y8 = ((pixcolor8 >> 16) & 0xFF) * 0.3 + ((pixcolor8 >> 8) & 0xFF) * 0.59 + (pixcolor8 & 0xFF) * 0.11;

                dots[indexTack++] = (byte) ((y1 < picThreshold ? 0x80 : 0)
                        | (y2 < picThreshold ? 0x40 : 0)
                        | (y3 < picThreshold ? 0x20 : 0)
                        | (y4 < picThreshold ? 0x10 : 0)
                        | (y5 < picThreshold ? 0x8 : 0)
                        | (y6 < picThreshold ? 0x4 : 0)
                        | (y7 < picThreshold ? 0x2 : 0)
                        | (y8 < picThreshold ? 0x1 : 0));

            }

            // Fills the partial byte from bit 7 downward and leaves the unused low bits zero, so
            // the padding prints blank.
            if (remainder != 0) {
                int lsh = 7;
                dots[indexTack] = 0x00;

                for (int i = 0; i < remainder; i++) {
                    pixcolor1 = piexs[row * width + bdWidth + i];
                    double y1 = ((pixcolor1 >> 16) & 0xFF) * 0.3 + ((pixcolor1 >> 8) & 0xFF) * 0.59 + (pixcolor1 & 0xFF) * 0.11;
                    int bit = y1 < picThreshold ? 0x01 : 0;
                    dots[indexTack] = (byte) (bit << lsh | dots[indexTack]);
                    lsh--;
                }
                indexTack++;

            }

        }
        System.out.println("");
        int iBytesAll = height * ImgWidth / 8;
        int iBytesPerRow = ImgWidth / 8;
        String sendData1 = "" + iBytesAll + "," + iBytesPerRow + ",";
        String sendData2 = "" + xpos + "," + ypos + "";
        boolean res1 = Print_Send(cCException(sendData1));
        boolean res2 = false;
        try {
            res2 = Print_Send(Z64coder.encode(dots, 0, dots.length));
        } catch (IOException e) {
            System.out.println(e.toString());
        }
        boolean res3 = Print_Send(cCException(sendData2));
        return res1 && res2 && res3;
    }

    /**
     * Splits content into rows of inumPerRow characters, renders them on a bitmap inumPerRow *
     * fontsize wide and rows * fontsize + 5 tall, and sends it as lowercase hex. For example 10
     * characters, 4 per row, size 20 gives 3 rows and 65 pixels. Returns the height in inches,
     * length / mDPI (65 / 203 ≈ 0.32), or 0 on failure.
     */
    public double DSZPLPrintTextMultiLine(double horizontal, double vertical,
                                          int inumPerRow, Typeface fontface, int fontsize, int alignmode,
                                          String content) {
        int iXPos = (int) (mDPI * horizontal);
        int iYPos = (int) (mDPI * vertical);
        if (iXPos < 0 || iXPos > 32000 || iYPos < 0 || iYPos > 32000) {
            return 0;
        }
        int width = inumPerRow * fontsize;
        int rows;
        int length;
        // inumPerRow of 0 throws ArithmeticException here. Empty content gives 0 rows and a blank
        // 5-pixel-tall image that is still sent.
        if (content.length() % inumPerRow == 0) {
            length = (content.length() / inumPerRow) * fontsize + 5;
            rows = content.length() / inumPerRow;
        } else {
            length = (content.length() / inumPerRow + 1) * fontsize + 5;
            rows = content.length() / inumPerRow + 1;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, length,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint();
        p.setTextSize(fontsize);
        if (fontface == null) {
            p.setTypeface(Typeface.DEFAULT);
        } else {
            p.setTypeface(fontface);
        }
        for (int i = 0; i < rows; i++) {
            if (i == rows - 1) {
                String strtemp = content
                        .substring(i * inumPerRow, content.length());
                if (alignmode == 0) {
                    canvas.drawText(strtemp, 0, fontsize + i * fontsize, p);
                } else {
                    // A non-zero alignmode centres a short last row by the number of missing
                    // characters times fontsize, adding half a character when that number is odd.
                    // For example "ij" in a 4-wide row starts at 20 pixels with size 20.
                    if (strtemp.length() == inumPerRow) {
                        canvas.drawText(strtemp, 0, fontsize + i * fontsize, p);
                    } else {
                        int xpos;
                        int yushu = inumPerRow - strtemp.length();
                        if (yushu % 2 == 0) {
                            xpos = yushu / 2 * fontsize;
                        } else {
                            xpos = yushu / 2 * fontsize + fontsize / 2;
                        }
                        canvas.drawText(strtemp, xpos, fontsize + i * fontsize,
                                p);
                    }

                }
            } else {
                String strtemp = content.substring(i * inumPerRow, i
                        * inumPerRow + inumPerRow);
                canvas.drawText(strtemp, 0, fontsize + i * fontsize, p);
            }
        }


        canvas.save();
        canvas.restore();
        boolean res = false;
        int ImgWidth = width;
        int ImgHeight = length;
        if (ImgWidth % 8 != 0) {
            ImgWidth = (ImgWidth / 8 + 1) * 8;
        }
        StringBuilder result = new StringBuilder();

        int chgint;
        for (int row = 0; row < ImgHeight; row++) {
            for (int clu = 0; clu < ImgWidth; clu += 8) {
                // In the last byte of a row, columns at or past the text width read as 0, which
                // keeps getPixel inside the bitmap's real width.
                if (clu == ImgWidth - 8) {
                    int i1 = clu + 1 >= inumPerRow * fontsize ? 0
                            : bitmap.getPixel(clu + 1, row) == 0 ? 0 : 1;
                    int i2 = clu + 2 >= inumPerRow * fontsize ? 0
                            : bitmap.getPixel(clu + 2, row) == 0 ? 0 : 1;
                    int i3 = clu + 3 >= inumPerRow * fontsize ? 0
                            : bitmap.getPixel(clu + 3, row) == 0 ? 0 : 1;
                    int i4 = clu + 4 >= inumPerRow * fontsize ? 0
                            : bitmap.getPixel(clu + 4, row) == 0 ? 0 : 1;
                    int i5 = clu + 5 >= inumPerRow * fontsize ? 0
                            : bitmap.getPixel(clu + 5, row) == 0 ? 0 : 1;
                    int i6 = clu + 6 >= inumPerRow * fontsize ? 0
                            : bitmap.getPixel(clu + 6, row) == 0 ? 0 : 1;
                    int i7 = clu + 7 >= inumPerRow * fontsize ? 0
                            : bitmap.getPixel(clu + 7, row) == 0 ? 0 : 1;

                    chgint = ((bitmap.getPixel(clu, row) == 0 ? 0
                            : 1) << 7
                            | i1 << 6
                            | i2 << 5
                            | i3 << 4
                            | i4 << 3
                            | i5 << 2
                            | i6 << 1 | i7);
                } else {
                    chgint = ((bitmap.getPixel(clu, row) == 0 ? 0 : 1) << 7
                            | (bitmap.getPixel(clu + 1, row) == 0 ? 0
                            : 1) << 6
                            | (bitmap.getPixel(clu + 2, row) == 0 ? 0
                            : 1) << 5
                            | (bitmap.getPixel(clu + 3, row) == 0 ? 0
                            : 1) << 4
                            | (bitmap.getPixel(clu + 4, row) == 0 ? 0
                            : 1) << 3
                            | (bitmap.getPixel(clu + 5, row) == 0 ? 0
                            : 1) << 2
                            | (bitmap.getPixel(clu + 6, row) == 0 ? 0
                            : 1) << 1
                            | (bitmap.getPixel(clu + 7, row) == 0 ? 0
                            : 1));
                }
                // Pads values below 16 with a leading zero so every byte is exactly two hex digits
                // and the receiver can split the string evenly.
                if (chgint < 16) {
                    result.append("0");
                    result.append(Integer.toHexString(chgint));
                } else {
                    result.append(Integer.toHexString(chgint));
                }
            }

        }

        int iBytesAll = ImgHeight * ImgWidth / 8;
        int iBytesPerRow = ImgWidth / 8;

        String sendData = "" + iBytesAll + "," + iBytesPerRow + ","
                + result + "" + iXPos + ","
                + iYPos + "";
        res = Print_Send(cCException(sendData));
        if (res) {
            return length / mDPI;
        }
        return 0;
    }

    /**
     * Estimates text width at 2 mm per character, (2 * length) / 25.4 inches, e.g. 5 characters
     * give about 0.394. Directions 0 and 2 centre it across CellWidth on x, 1 and 3 on y, with
     * 0.01 inch added on the other axis. Command 1 brackets the line with PrintText label start
     * and end; 2 and 3 send one string each.
     */
    public boolean DSZPLPrintCenterTextInCell(int command, double cellHorizontal,
                                              double vertical, double CellWidth, Typeface fontface, boolean bold,
                                              int fontsize, String content) {
        double fontWidth = (2 * content.length()) / 25.4;

        switch (command) {
            case 0:
                double xpos;
                double ypos;
                if (direction == 0 || direction == 2) {
                    xpos = cellHorizontal + (CellWidth - fontWidth) / 2;
                    ypos = vertical + 0.01;
                } else {
                    xpos = cellHorizontal + 0.01;
                    ypos = vertical + (CellWidth - fontWidth) / 2;
                }

                if ((int) (mDPI * xpos) < 0 || (int) (mDPI * xpos) > 32000) {

                    System.out.println(2);
                    return false;
                }

                if ((int) (mDPI * ypos) < 0 || (int) (mDPI * ypos) > 32000) {

                    System.out.println(2);
                    return false;
                }

                boolean r = DSZPLPrintTextLine(xpos, ypos, fontface, bold,
                        fontsize, content);
                if (r) {
                    return true;
                } else {

                    return false;
                }

            case 1:
                double xpos1;
                double ypos1;
                if (direction == 0 || direction == 2) {
                    xpos1 = cellHorizontal + (CellWidth - fontWidth) / 2;
                    ypos1 = vertical + 0.01;
                } else {
                    xpos1 = cellHorizontal + 0.01;
                    ypos1 = vertical + (CellWidth - fontWidth) / 2;
                }

                if ((int) (mDPI * xpos1) < 0 || (int) (mDPI * xpos1) > 32000) {

                    System.out.println(2);
                    return false;
                }

                if ((int) (mDPI * ypos1) < 0 || (int) (mDPI * ypos1) > 32000) {

                    System.out.println(2);
                    return false;
                }
                // Uses PrintText's commands 2 and 3 only for label start and end; the darkness,
                // position and size arguments are not used on those paths.
                boolean r1 = PrintText(2, 30, 0, 0, 1, 1, "");
                boolean r2 = DSZPLPrintTextLine(xpos1, ypos1, fontface, bold,
                        fontsize, content);
                boolean r3 = PrintText(3, 30, 0, 0, 1, 1, "");
                if (r1 && r2 && r3) {
                    return true;
                } else {

                    return false;
                }

            case 2:
                boolean r4;
                try {
                    r4 = Print_Send(cCException(""));
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                if (r4) {
                    return true;
                } else {
                    return false;
                }

            case 3:
                boolean r5;
                try {
                    r5 = Print_Send(cCException(""));
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                if (r5) {
                    return true;
                } else {
                    return false;
                }

            default:
                return false;
        }


    }

    /**
     * Converts the wrap width to dots at mDPI, e.g. 2 inches at 203 dpi gives 406, and sends it
     * with the row count. Neither value is range-checked.
     */
    public boolean DSSetTextWrap(double width, int rows) {
        int dots = (int) (mDPI * width);
        String sendData = "" + dots + "," + rows;
        try {
            return Print_Send(cCException(sendData));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * The flag selects one of two fixed orientation strings; unlike DSSetDirection it does not
     * change the shared direction used for image rotation.
     */
    public boolean DSSetUpsideDown(boolean upsideDown) {
        if (upsideDown) {
            return Print_Send(cCException(""));
        } else {
            return Print_Send(cCException(""));
        }
    }

}
