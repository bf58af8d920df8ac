/*
 * Renders text as a 400-pixel square QR bitmap with an optional centred logo, writes it as a PNG
 * into a qrcode cache folder and returns the file path. If any step throws, it returns an empty
 * string.
 */
package com.jj.weexhost.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * @类说明  二维码生成工具类
 */
public class QrCodeUtils {

    /** 二维码边长(像素) */
    private static final int QR_SIZE = 400;

    /**
     * 生成二维码图片并保存为 PNG 文件(缓存目录 qrcode 下)
     * @param logo 放在中心的图标, 可为 null
     * @return 图片文件路径, 失败时返回 ""
     */
    public static String createQRImage(Context context, String content, Bitmap logo) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // High error correction keeps the code readable under the logo.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // A one-module quiet zone keeps the symbol close to the full 400 pixels while still
            // leaving a border around it.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);

            // The pixel buffer is row-major: module (x, y) goes to index y * 400 + x, set modules
            // become black and unset ones white. This matches the stride passed to setPixels.
            int[] pixels = new int[QR_SIZE * QR_SIZE];
            for (int y = 0; y < QR_SIZE; y++) {
                for (int x = 0; x < QR_SIZE; x++) {
                    pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, QR_SIZE, 0, 0, QR_SIZE, QR_SIZE);

            if (logo != null) {
                // The logo takes the middle fifth of the code.
                int logoSize = QR_SIZE / 5;
                // For 400 pixels, logoSize is 80 and left is (400 - 80) / 2 = 160, so the logo is
                // scaled into the square 160..240 on both axes. The null source rect draws the
                // whole logo.
                int left = (QR_SIZE - logoSize) / 2;
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(logo, null, new Rect(left, left, left + logoSize, left + logoSize), null);
            }

            File dir = AppFileUtils.getCacheDir(context, "qrcode");
            // The millisecond timestamp in the name keeps each call's file apart from earlier
            // ones.
            File file = AppFileUtils.createNewFile(dir, "qr_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // The finally block closes the stream even when compress throws, and that exception
            // then reaches the outer catch.
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Empty content, a full cache dir or a write error all end here.
            Log.e("QrCodeUtils", "生成二维码失败", e);
            return "";
        }
    }
}
