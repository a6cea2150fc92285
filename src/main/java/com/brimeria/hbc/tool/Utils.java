/*
 * Static helpers for the hybrid shell: typed reads and writes to MMKV stores by id, photo scaling
 * and JPEG compression, PNG base64 and QR code generation, one shared loading dialog, clipboard
 * access, dp and time conversions, version lookup, recursive directory deletion and a daily log
 * file. The loading dialog is the only shared state. Show and dismiss both post their work to the
 * UI thread, the only place that touches it.
 */
package com.brimeria.hbc.tool;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.brimeria.hbc.main.MainApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mmkv.MMKV;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers of the hybrid shell. The key-value stores ("海滨城", "user_data", "app_template",
 * MainApplication.MiniAppName, ...) are MMKV instances by id (WaitActivity.spToMmkv moved the old
 * SharedPreferences into them).
 */
public class Utils {

    /** 读取存储时的值类型 */
    public enum Type {
        String, Int, Boolean
    }

    /**
     * The one loading dialog: showLoadingDialog creates it and dismissDialog clears it, each only
     * from a posted UI-thread runnable.
     */
    private static Dialog loadingDialog;

    /**
     * 读取存储中的值：String 缺省为 ""（总是同一个字面量，可用 == "" 比较），Int 缺省为 0，
     * Boolean 缺省为 false。
     */
    @SuppressWarnings("unchecked")
    public static <T> T getCookieInfo(Context context, String store, String key, Type type) {
        // Opens the MMKV instance with the given id; the context argument is not used.
        MMKV kv = MMKV.mmkvWithID(store);
        Object value;
        switch (type) {
            case Int:
                value = kv.decodeInt(key, 0);
                break;
            case Boolean:
                value = kv.decodeBool(key, false);
                break;
            default:
                String text = kv.decodeString(key, "");
                // A missing key and a stored empty string both come back as the literal "".
                value = (text == null || text.isEmpty()) ? "" : text;
                break;
        }
        // Unchecked cast: the caller's T must match type, or a ClassCastException appears where
        // the result is assigned.
        return (T) value;
    }

    /** 写入存储：Integer、Boolean 按原类型保存，其余按字符串保存 */
    public static void putCookieInfo(Context context, String store, String key, Object value) {
        MMKV kv = MMKV.mmkvWithID(store);
        // Integer and Boolean keep their own MMKV types, so reads with Int or Boolean find them; a
        // Long, Float or any other object is stored as its toString text.
        if (value instanceof Integer) {
            kv.encode(key, (int) (Integer) value);
        } else if (value instanceof Boolean) {
            kv.encode(key, (boolean) (Boolean) value);
        } else {
            // A null value is passed on as a null string.
            kv.encode(key, value == null ? null : value.toString());
        }
    }

    /** 清空一个存储 */
    public static void clearCookie(Context context, String store) {
        // Removes every key in that one store only.
        MMKV.mmkvWithID(store).clearAll();
    }

    /**
     * 按 MainApplication.photoWidth / photoHeight（大于 0 时）等比缩小，再按 quality（0~1）压缩成
     * JPEG，存到 <外部文件目录>/ckb/Compress/name。
     */
    public static File compressQuality(Context context, String path, String name, float quality) throws IOException {
        // The image is decoded at full size; a path that cannot be decoded is reported as an
        // IOException.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        int maxWidth = MainApplication.photoWidth;
        int maxHeight = MainApplication.photoHeight;
        float scale = 1f;
        // Each limit applies only when it is above 0 and the side exceeds it, and the smaller
        // ratio wins so both sides fit: 4000×3000 with limits 1000 and 1000 gives min(0.25, 0.333)
        // = 0.25, so 1000×750.
        if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
            scale = Math.min(scale, (float) maxWidth / bitmap.getWidth());
        }
        if (maxHeight > 0 && bitmap.getHeight() > maxHeight) {
            scale = Math.min(scale, (float) maxHeight / bitmap.getHeight());
        }
        if (scale < 1f) {
            // Math.max(1, …) keeps a very thin image from rounding a side down to 0.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        File dir = new File(context.getExternalFilesDir(null).getPath(), "ckb/Compress");
        if (!dir.exists()) {
            // Creates the folder with any missing parents; a file of the same name is overwritten
            // when the stream opens it.
            dir.mkdirs();
        }
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // A quality of 0.8 becomes JPEG quality 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, Math.round(quality * 100), out);
            out.flush();
        } finally {
            // The stream is closed even when compress or flush throws.
            out.close();
        }
        return file;
    }

    /** 显示加载框（view 所在窗口的界面线程上） */
    public static void showLoadingDialog(final Context context, View view) {
        // Posting runs the dialog work on the view's UI thread, so this may be called from any
        // thread.
        view.post(new Runnable() {
            @Override
            public void run() {
                // A dialog already showing is kept, so repeated calls show only one.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    return;
                }
                loadingDialog = new Dialog(context);
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setContentView(new ProgressBar(context));
                if (loadingDialog.getWindow() != null) {
                    loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // Touches outside do not close it; the back key still can.
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
            }
        });
    }

    /** 关闭加载框 */
    public static void dismissDialog() {
        // Posting to the main looper lets any thread call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    // Clearing the field lets the next show build a fresh dialog.
                    loadingDialog = null;
                }
            }
        });
    }

    /** 剪贴板中的文字，没有时为 "" */
    public static String getClipboardContent(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null && manager.hasPrimaryClip()) {
            ClipData clip = manager.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                // coerceToText also turns a URI or intent item into text; only the first item is
                // read.
                CharSequence text = clip.getItemAt(0).coerceToText(context);
                if (text != null) {
                    return text.toString();
                }
            }
        }
        return "";
    }

    /** 清空剪贴板 */
    public static void clearClipboard(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            // An empty plain-text clip replaces whatever was there.
            manager.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }

    /** 图片转成 PNG 的 base64（不带 "data:image/png;base64," 前缀，不换行） */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** 文字生成二维码图片，返回 PNG 的 base64（同 bitmapToBase64，不带前缀）；失败时为 "" */
    public static String QRCodeBase64(String content) {
        int size = 400;
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // MARGIN 1 keeps a quiet zone one module wide around the code instead of the default.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major: pixel (x, y) is stored at y × width + x, black for set modules
                    // and white otherwise.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            return bitmapToBase64(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
            // Encoding failures return "" instead of throwing.
            return "";
        }
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 gives
        // 27.5 + 0.5, so 28px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 当前时间 yyyyMMddHHmmss（用作文件名） */
    public static String getDate() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
    }

    /** 状态栏高度（像素） */
    public static int getStatusBarHeight(Resources resources) {
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // When the system has no "status_bar_height" dimen, 0 is returned.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static String getVersionName(Context context) {
        try {
            // Looks up this app's own package; a lookup failure gives "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * time（yyyy-MM-dd HH:mm）到现在经过的时间，unit：0 天，1 小时，2 分钟；time 无法解析时为 0。
     */
    public static long dateDiff(String time, int unit) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(time);
            // Integer division truncates: a time 90 minutes ago gives 1 in hours and 90 in
            // minutes, and a future time gives a negative value.
            long millis = System.currentTimeMillis() - date.getTime();
            switch (unit) {
                case 1:
                    return millis / (60L * 60 * 1000);
                case 2:
                    return millis / (60L * 1000);
                default:
                    // Any unit other than 1 or 2 counts whole days.
                    return millis / (24L * 60 * 60 * 1000);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** 删除目录及其中所有文件 */
    public static void deleteDirWihtFile(File dir) {
        // Null, missing and non-directory arguments are ignored.
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Files are deleted and subfolders emptied first, because File.delete cannot
                // remove a folder that still has entries.
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deleteDirWihtFile(file);
                }
            }
        }
        dir.delete();
    }

    /** 记一行日志到 <外部文件目录>/ckb/Log/yyyy-MM-dd.txt */
    public static void FileLog(Context context, String tag, String msg) {
        // The message always goes to logcat at error level as well as to the file.
        Log.e(tag, msg);
        File dir = new File(context.getExternalFilesDir(null).getPath(), "ckb/Log");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Date now = new Date();
        // The file name and the line's time come from the same Date, so a line written at midnight
        // lands in the file of its own day.
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now) + ".txt");
        try {
            // true opens the file for appending, so each day's lines build up in one file.
            FileWriter writer = new FileWriter(file, true);
            try {
                writer.write(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(now) + " " + tag + ": " + msg + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // Write failures are only printed, and the caller does not hear of them.
            e.printStackTrace();
        }
    }
}
