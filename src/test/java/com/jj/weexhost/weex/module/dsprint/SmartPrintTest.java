package com.jj.weexhost.weex.module.dsprint;

import static com.jj.weexhost.AppTestSupport.waitFor;
import static com.jj.weexhost.weex.module.dsprint.DSBlueToothActivityTest.ADDRESS;
import static com.jj.weexhost.weex.module.dsprint.DSBlueToothActivityTest.SPP;
import static com.jj.weexhost.weex.module.dsprint.DSBlueToothActivityTest.Z64;
import static com.jj.weexhost.weex.module.dsprint.DSBlueToothActivityTest.drain;
import static com.jj.weexhost.weex.module.dsprint.DSBlueToothActivityTest.expectedDots;
import static com.jj.weexhost.weex.module.dsprint.DSBlueToothActivityTest.z64Dots;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.fendario.print.BluetoothService;
import com.fendario.print.PicPrint;
import com.fendario.print.SmartPrint;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** SmartPrint and PicPrint over the Bluetooth, USB and Wi-Fi transports. */
@RunWith(RobolectricTestRunner.class)
public class SmartPrintTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /** The link states the transports report (message what 1, state in arg1). */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> states.add(msg.arg1));

    /** A black frame, 2 dots thick, with a black square and a yellow one (light) inside, on white. */
    private static Bitmap picture(int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean frame = x < 2 || y < 2 || x >= width - 2 || y >= height - 2;
                boolean square = x >= 6 && x < 12 && y >= 6 && y < 12;
                boolean yellow = x >= 14 && x < 20 && y >= 6 && y < 12;
                pixels[y * width + x] = frame || square ? Color.BLACK : yellow ? Color.YELLOW : Color.WHITE;
            }
        }
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.setPixels(pixels, 0, width, 0, 0, width, height);
        return picture;
    }

    /**
     * The dots of ESC * 39 bit images (24 dots high, 3 bytes a column, top dot in the high bit),
     * one band under the other, as rows of booleans.
     */
    private static boolean[][] bandDots(byte[] sent, int width, int height) {
        boolean[][] dots = new boolean[height][width];
        int band = 0;
        for (int i = 0; i + 4 < sent.length; i++) {
            if (sent[i] != 0x1b || sent[i + 1] != 0x2a || sent[i + 2] != 39 || (sent[i + 3] & 0xff) + 256 * sent[i + 4] != width) {
                continue;
            }
            for (int x = 0; x < width; x++) {
                for (int bit = 0; bit < 24; bit++) {
                    int y = band * 24 + bit;
                    if (y < height) dots[y][x] = (sent[i + 5 + x * 3 + bit / 8] & (0x80 >> (bit % 8))) != 0;
                }
            }
            band++;
            i += 4 + width * 3;
        }
        assertEquals((height + 23) / 24, band);
        return dots;
    }

    private static boolean[][] darkDots(Bitmap picture) {
        boolean[][] dots = new boolean[picture.getHeight()][picture.getWidth()];
        for (int y = 0; y < dots.length; y++) {
            for (int x = 0; x < dots[y].length; x++) dots[y][x] = picture.getPixel(x, y) == Color.BLACK;
        }
        return dots;
    }

    @Test
    public void bluetoothOpensLinksPrintsAPictureAndCloses() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        SmartPrint sp = new SmartPrint(screen, handler, 1);
        sp.DSOpenBT(screen);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        assertTrue(sp.DSLinkBT(ADDRESS));
        waitFor("the link", () -> states.equals(Arrays.asList(BluetoothService.STATE_CONNECTING, BluetoothService.STATE_CONNECTED)));
        assertEquals(ADDRESS, sp.DSGetBTAddress());
        assertNull(sp.DSGetFirmwareVersion()); // none over Bluetooth
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SPP);
        ByteArrayOutputStream sent = drain(shadowOf(socket).getOutputStreamSink());

        Bitmap label = picture(40, 30);
        new PicPrint().pic2print(sp, label, 0.5, 0);
        // ESC @, then for each of the 2 bands: ESC $ 30 0, the bit image, ESC J 24
        int length = 2 + 2 * (4 + 5 + 40 * 3 + 3);
        waitFor("the picture", () -> sent.size() == length);
        byte[] bytes = sent.toByteArray();
        assertArrayEquals(new byte[]{0x1b, 0x40, 0x1b, 0x24, 30, 0}, Arrays.copyOf(bytes, 6));
        assertTrue(Arrays.deepEquals(darkDots(label), bandDots(bytes, 40, 30)));

        sp.DSCloseBT();
        assertFalse(socket.isConnected());
        assertEquals(BluetoothService.STATE_NONE, sp.DSGetState());
        assertFalse(sp.Send_BT(new byte[]{1}));
    }

    @Test
    public void usbFindsThePrinterOpensItPrintsALabelAndCloses() throws Exception {
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "label", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "DS", "DL-210",
                "1.0", new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);

        SmartPrint sp = new SmartPrint(app, null, 0);
        assertTrue(sp.DSScanUsb());
        assertTrue(sp.DSHasPermission());
        assertTrue(sp.DSOpenUsb());
        UsbDeviceConnection connection = ReflectionHelpers.getField(ReflectionHelpers.getField(sp, "mUsb"), "mConnection");
        ByteArrayOutputStream sent = drain(shadowOf(connection).getOutgoingDataStream());

        Bitmap label = picture(40, 30);
        assertTrue(sp.DSZPLLabelStart());
        assertTrue(sp.DSZPLPrintImage(0.1, 0.1, label, 4.3));
        assertTrue(sp.DSZPLLabelEnd());
        waitFor("the label", () -> Z64.matcher(sent.toString()).find());
        assertArrayEquals(expectedDots(label), z64Dots(sent));

        // a width that is not a multiple of 8: rows padded to 5 bytes, the counts sent before the block match it
        sent.reset();
        sp.setCharSet("US-ASCII");
        Bitmap narrow = picture(37, 30);
        assertTrue(sp.DSZPLPrintImage(0.1, 0.1, narrow, 4.3));
        waitFor("the narrow label", () -> Z64.matcher(sent.toString()).find());
        byte[] dots = z64Dots(sent);
        assertArrayEquals(expectedDots(narrow), dots);
        assertEquals((byte) 0xC0, dots[5 * 15]); // the frame's left edge, a middle row
        assertEquals((byte) 0x18, dots[5 * 15 + 4]); // its right edge, dots 35 and 36
        assertTrue(sent.toString().startsWith(dots.length + "," + dots.length / 30 + ",:Z64:"));

        sp.DSCloseUsb();
        assertFalse(sp.Print_Send(new byte[]{1}));
    }

    /** A network printer on this machine, linked over Wi-Fi; what it receives is collected. */
    private ByteArrayOutputStream linkWifi(SmartPrint sp, ServerSocket printer) throws Exception {
        sp.DSOpenWifi();
        assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        sp.DSLinkWifi("127.0.0.1:" + printer.getLocalPort());
        Socket link = printer.accept();
        waitFor("the link", () -> states.contains(BluetoothService.STATE_CONNECTED));
        assertTrue(sp.DSWifiState());
        return drain(link.getInputStream());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture is scaled on a canvas
    public void wifiLinksPrintsAQrCodeThatReadsBackAndCloses() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SmartPrint sp = new SmartPrint(app, handler, 2);
            ByteArrayOutputStream sent = linkWifi(sp, printer);

            assertTrue(sp.DSPrintQRcode(0.5, 0, 0.5, "A-1001"));
            int length = 4 * (4 + 5 + 90 * 3 + 3); // a 90-dot code in 4 bands of 24
            waitFor("the code", () -> sent.size() == length);
            boolean[][] dots = bandDots(sent.toByteArray(), 90, 90);
            int[] pixels = new int[90 * 90];
            for (int i = 0; i < pixels.length; i++) pixels[i] = dots[i / 90][i % 90] ? 0xff000000 : 0xffffffff;
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(90, 90, pixels)));
            assertEquals("A-1001", new QRCodeReader().decode(image).getText());

            // scaled to half an inch: 80 dots wide
            sent.reset();
            Bitmap blank = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            blank.eraseColor(Color.WHITE);
            assertTrue(sp.DSDMPrintImage(blank, true, 0.5, 0));
            waitFor("the image", () -> sent.toString().startsWith("\u001b*\u0001P\u0000"));

            sp.DSCloseWifi();
            assertFalse(sp.DSWifiState());
        }
    }

    @Test
    public void code128SendsOnlyWithinItsLimits() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SmartPrint sp = new SmartPrint(app, handler, 2);
            sp.setCharSet("US-ASCII");
            ByteArrayOutputStream sent = linkWifi(sp, printer);

            assertFalse(sp.DSPrintCode128(0, 0, 1, 3, 1, "123456")); // bar width 2 to 5

            // an even count of digits is code set C; readable 2 is sent as 3
            assertTrue(sp.DSPrintCode128(0, 0, 2, 3, 2, "123456"));
            assertTrue(sp.DSPrintCode128(0, 0, 5, 9, 1, "AB-12"));
            byte[] expected = {0x1c, 0x50, 8, 2, 3, 3, 7, (byte) 0x8A, '1', '2', '3', '4', '5', '6',
                    0x1c, 0x50, 8, 5, 9, 1, 6, (byte) 0x89, 'A', 'B', '-', '1', '2'};
            waitFor("the codes", () -> sent.size() == expected.length);
            assertArrayEquals(expected, sent.toByteArray());

            // a label kept in a file keeps what comes after a logged call
            assertTrue(sp.DSZPLLabelPrintBegin());
            assertTrue(sp.DSPrintData("", false));
            assertTrue(sp.DSZPLPrintCode128Ex(5, 0, 0, 0.5, 10, 10, true, true, "A-1001"));
            assertEquals(1, sp.DSZPLLabelPrintEnd());
            waitFor("the label", () -> sent.toString().endsWith("A-1001"));
            sp.DSCloseWifi();
        }
    }
}
