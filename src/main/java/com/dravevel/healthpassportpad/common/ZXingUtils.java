/*
 * Renders a string as a QR code bitmap of the given size. The ZXing matrix is copied pixel by
 * pixel, black for set modules and white otherwise, into an ARGB_8888 bitmap.
 */
package com.dravevel.healthpassportpad.common;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class ZXingUtils {
    /**
     * 生成二维码图片
     */
    public static Bitmap createQRImage(String content, int width, int height) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The index y * width + x is the row-major layout that createBitmap expects.
                pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
