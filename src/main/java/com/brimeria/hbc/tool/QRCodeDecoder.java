/*
 * Decodes QR codes synchronously with ZXing, from a bitmap or an image file. A file is first
 * decoded down-sampled so its longer side is at most 800 pixels. The pixels are then read into a
 * luminance source and decoded with HybridBinarizer, then GlobalHistogramBinarizer if that fails,
 * both with the same shared hints.
 */
package com.brimeria.hbc.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 解析图片中的二维码（同步，请在子线程调用）
 */
public class QRCodeDecoder {

    /**
     * Shared decode hints: only QR codes are looked for, TRY_HARDER trades time for accuracy, and
     * text is read as UTF-8.
     */
    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        HINTS.put(DecodeHintType.CHARACTER_SET, "utf-8");
    }

    /**
     * @param picturePath 本地图片路径
     * @return 二维码内容，解析失败返回 null
     */
    public static String syncDecodeQRCode(String picturePath) {
        return syncDecodeQRCode(getDecodeAbleBitmap(picturePath));
    }

    /**
     * @return 二维码内容，解析失败返回 null
     */
    public static String syncDecodeQRCode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel: an 800×600 image needs 480,000 ints.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        MultiFormatReader reader = new MultiFormatReader();
        Result result;
        try {
            // HybridBinarizer thresholds block by block and copes with uneven lighting; after any
            // failure, the single global threshold of GlobalHistogramBinarizer is tried next.
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS);
        } catch (Exception e) {
            try {
                result = reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), HINTS);
            } catch (Exception e2) {
                // When both attempts fail, the result is null, as the method contract states.
                return null;
            }
        }
        return result.getText();
    }

    /**
     * 按比例缩小大图，较长的一边不超过 800 像素
     */
    private static Bitmap getDecodeAbleBitmap(String picturePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the size is read, and no pixels are allocated.
        BitmapFactory.decodeFile(picturePath, options);
        int sampleSize = 1;
        // Doubles the sample size until the longer side fits: 3000×2000 gives 3000, 1500, then
        // 750, so sampleSize is 4 and the result is 750×500. An unreadable file leaves both sizes
        // at -1, which ends the loop at once, and the second decode then returns null.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > 800) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(picturePath, options);
    }
}
