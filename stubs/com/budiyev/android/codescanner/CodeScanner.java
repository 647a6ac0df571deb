// Stand-in for the code scanner library's class of this name (no registry serves the library):
// only what the app calls, written from its callers. Its "camera" sees the image file named by
// system property "scanner.image" and decodes it with zxing.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CodeScanner {
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private volatile boolean previewing;

    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * Decodes the image once, off the main thread; the result goes to the decode callback on the
     * main thread, and a missing, unreadable or code-less image to the error callback. Nothing is
     * reported once releaseResources has been called.
     */
    public void startPreview() {
        previewing = true;
        new Thread(() -> {
            try {
                // ImageIO rather than BitmapFactory: Robolectric's default graphics give blank bitmaps.
                BufferedImage image = ImageIO.read(new File(System.getProperty("scanner.image", "")));
                if (image == null) {
                    throw new IOException("The camera image is not readable");
                }
                int width = image.getWidth();
                int height = image.getHeight();
                int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (previewing) {
                        previewing = false;
                        decodeCallback.onDecoded(result);
                    }
                });
            } catch (Exception e) {
                if (previewing) {
                    errorCallback.onError(e);
                }
            }
        }).start();
    }

    public void releaseResources() {
        previewing = false;
    }
}
