/*
 * Stand-in for the android part of QRGen (net.glxn.qrgen:android), which no registry here serves:
 * only the members the app calls. zxing computes the QR matrix, drawn here into an android Bitmap.
 */
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QRCode {

    private final String text;
    private final Map<EncodeHintType, Object> hints = new HashMap<>();
    private int width = 125;
    private int height = 125;

    private QRCode(String text) {
        this.text = text;
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    public QRCode withCharset(String charset) {
        hints.put(EncodeHintType.CHARACTER_SET, charset);
        return this;
    }

    public QRCode withSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public Bitmap bitmap() {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // On a WriterException this stub throws a plain RuntimeException, whereas QRGen's
            // bitmap throws its own unchecked QRGenerationException, so a catch clause for that
            // type will not see this one.
            throw new RuntimeException("Failed to create QR code", e);
        }
    }
}
