/*
 * Turns text into QR or Code 128 images with ZXing. The writer gives a BitMatrix of modules scaled
 * to the requested size, and toBitmap copies it pixel by pixel into an ARGB_8888 bitmap.
 */
package com.fendario.zxing.encoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

/**
 * Barcode bitmaps for the printer SDK. A dark module is opaque black, everything else is 0
 * (transparent), because the SDK's dot conversions treat a pixel value of 0 as blank.
 */
public class EncodingHandler {

    /**
     * 生成二维码(正方形，边长 widthAndHeight 像素)
     */
    public static Bitmap createQRCode(String str, int widthAndHeight) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // UTF-8 lets text outside ASCII be encoded. The QR path has no catch, so a WriterException
        // reaches the caller.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE,
                widthAndHeight, widthAndHeight, hints);
        return toBitmap(matrix);
    }

    /**
     * 生成 Code128 条码，内容无法编码时返回 null
     */
    public static Bitmap createCode128(int width, int height, String content) {
        try {
            // Content that Code 128 cannot carry makes the writer throw, and the catch turns that
            // into null.
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128,
                    width, height);
            return toBitmap(matrix);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        // The size is taken from the matrix rather than the request, because ZXing may make a 1D
        // code wider than asked when it needs more modules.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Java zero-fills the array, so light modules stay 0 (fully transparent) without being
        // written.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
