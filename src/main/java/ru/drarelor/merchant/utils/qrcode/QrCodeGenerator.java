package ru.drarelor.merchant.utils.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import ru.drarelor.merchant.common.logger.Logger;

/**
 * Draws a text (the fiscal receipt link) as a QR code picture for printing.
 */
public class QrCodeGenerator {

    /**
     * Width and height in pixels of the picture.
     */
    private static final int SIZE = 300;

    /**
     * Returns null when there is no text to encode or it cannot be encoded.
     */
    public static Bitmap getQrCode(String text) {
        // Null and empty text return null before any encoding is attempted.
        if (text == null || text.length() == 0)
            return null;
        try {
            // The writer scales the modules to fill 300x300, margin included.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // get takes (column, row). The array is row-major, so the index is y * SIZE +
                    // x.
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // Opaque black and white only.
            return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            Logger.log(e);
            return null;
        }
    }
}
