/*
 * Static helpers the native screens call. HttpGetFun, postBody and HttpPostFun all pass through
 * request, which returns the response body as UTF-8 text, or "" for any failure, so callers test
 * for an empty string instead of catching exceptions. encrypt turns a request payload into hex
 * that callers place in a JSON body or a query value, and createSig hashes a sorted query together
 * with the partner code. Login data lives in the private "cookie" SharedPreferences and is read
 * and written through GetCookie and WriteCookie. CutImage and getBitmapFromAndroidUrl share the
 * same steps: a bounds-only decode, a subsampled decode, a centre crop and a JPEG write.
 */
package com.brimeria.hbc.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.brimeria.hbc.LoginActivity;
import com.brimeria.hbc.R;
import com.brimeria.hbc.data.HBCData;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the native screens: HTTP to the park servers, the request cipher, the partner
 * signature, the login prompt, saved login data and image cutting.
 */
public class Function {

    /** Key of the request cipher; the server decrypts with the same key. */
    private static final String DES_KEY = "Hbc@2016";
    /**
     * Used for both the connect timeout and the read timeout, so a silent server can hold one
     * request for about 10 s to connect plus up to 10 s for each stalled read.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Name of the SharedPreferences file for login data; GetCookie and WriteCookie both open it in
     * private mode, so they always work on the same map.
     */
    private static final String COOKIE_FILE = "cookie";

    public Function() {
    }

    /** GET url; the body, or "" when the request fails or the status is not 200. */
    public static String HttpGetFun(String url, Context context) {
        // A null body makes request keep the GET default and send nothing.
        return request(url, null, null);
    }

    /** POST jsonBody as application/json; the body, or "" on failure. */
    public static String postBody(String url, String jsonBody, Context context) {
        // The JSON text is sent as UTF-8 bytes exactly as the caller built it; nothing here checks
        // it.
        return request(url, "application/json; charset=utf-8",
                jsonBody.getBytes(StandardCharsets.UTF_8));
    }

    /** POST params form-urlencoded (UTF-8); the body, or "" on failure. */
    public static String HttpPostFun(List<NameValuePair> params, String url, Context context) {
        // Builds name=value pairs joined by '&'; for example, [("a","x y"),("b","1")] gives
        // "a=x+y&b=1", because URLEncoder writes a space as '+'.
        StringBuilder form = new StringBuilder();
        try {
            for (NameValuePair pair : params) {
                // The separator goes before every pair except the first, so there is no leading or
                // trailing '&', and an empty list posts an empty body.
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            // Only URLEncoder's charset lookup raises this checked exception here; it is rethrown
            // unchecked rather than turned into an empty result.
            throw new IllegalStateException(e);
        }
        return request(url, "application/x-www-form-urlencoded; charset=utf-8",
                form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Shared by all three public HTTP helpers: a non-null body means a POST with contentType, and
     * a null body means a GET. Every failure ends as "": a connect or read error, a timeout, or
     * any status other than 200 (201 and 204 included). The empty string is therefore the only
     * error signal callers get.
     */
    private static String request(String url, String contentType, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // The body has to be written before the status is asked for, because
                // getResponseCode sends the request, and after that the output stream can no
                // longer be opened.
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // The body of a non-200 answer is never read, so any server error text is dropped
            // along with the status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Reads in 4 KB chunks until the end of the stream. The whole body is held in memory
            // before decoding, so a multi-byte character split across two chunks is still decoded
            // correctly.
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // disconnect runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * DES/ECB/PKCS5Padding of the UTF-8 bytes of str with the key "Hbc@2016", as upper-case hex
     * (safe raw in a query string and inside a JSON string).
     */
    public static String encrypt(String str) {
        byte[] cipherText;
        try {
            // ECB with PKCS5 padding always outputs whole 8-byte blocks. For example, 5 input
            // bytes give 8 cipher bytes (16 hex digits), and exactly 8 input bytes give 16 cipher
            // bytes (32 digits), because a full padding block is added.
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // DES needs an 8-byte key; the key text is 8 ASCII characters, so its UTF-8 bytes have
            // exactly that length.
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8), "DES"));
            cipherText = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // Callers cannot handle algorithm or key errors, so these surface as an unchecked
            // exception rather than as an empty string.
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder(cipherText.length * 2);
        for (byte b : cipherText) {
            // Masking with 0xFF turns a negative byte into 0..255, so each byte prints as exactly
            // two digits; for example, -1 gives "FF".
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * _sig of a ticket-partner request: md5 (lower-case hex) of the sorted query string, without
     * _sig and with raw values, followed by the partner code HBCData.testCode.
     */
    public static String createSig(String sortedQuery) {
        // The partner code is appended straight after the query with no separator, e.g. "a=1&b=2"
        // followed by the code. The caller must already have sorted the query and left _sig out.
        return md5(sortedQuery + HBCData.testCode);
    }

    public static String md5(String string) {
        // Delegates to md5 in the com.brimeria.hbc.tool package, whose class has the same simple
        // name as this one. The fully qualified name keeps the call from resolving to this method
        // and recursing.
        return com.brimeria.hbc.tool.Function.md5(string);
    }

    /** The toast for a request that gave nothing back. */
    public static void showToast(Context context) {
        // The same text as AccountTest's FAILED constant, which the tests wait for to detect a
        // failed request.
        Toast.makeText(context, "网络请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
    }

    /** Asks the user to log in; confirming opens LoginActivity. */
    public static void toLoginDialog(final Context context) {
        // The ContextThemeWrapper gives the dialog the AlertDialogCustom style without changing
        // the theme of context itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertDialogCustom));
        // Cancel is on the neutral button and confirm is on the negative one, so anything that
        // confirms must press BUTTON_NEGATIVE. Cancel has no listener and only dismisses the
        // dialog.
        builder.setTitle("您还未登录，是否现在登录？")
                .setNeutralButton("取消", null)
                .setNegativeButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, LoginActivity.class));
                    }
                });
        builder.create().show();
    }

    public static String GetCookie(String key, Context context) {
        // A missing key reads as "", never null, so callers compare with "" to test for saved
        // data.
        return context.getSharedPreferences(COOKIE_FILE, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void WriteCookie(String key, String value, Context context) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(COOKIE_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // GetCookie right afterwards already sees the new value.
        editor.apply();
    }

    /** Base URL of the venue of channelId ("1".."7"); the platform for "8" and anything else. */
    public static String getHostByChannel(String channelId, Context context) {
        // channels and hosts are parallel arrays: the i-th channel id string selects the i-th host
        // URL, so both arrays must be extended together.
        int[] channels = {R.string.channelId1, R.string.channelId2, R.string.channelId3,
                R.string.channelId4, R.string.channelId5, R.string.channelId6, R.string.channelId7};
        int[] hosts = {R.string.service_aquarium_url, R.string.service_cinema_url,
                R.string.service_skatingrink_url, R.string.service_flyingclub_url,
                R.string.service_dinosaur_url, R.string.service_magic_url,
                R.string.service_fastercar_url};
        for (int i = 0; i < channels.length; i++) {
            // The comparison uses equals on the resource text, so a null channelId matches nothing
            // and falls through to the platform URL.
            if (context.getString(channels[i]).equals(channelId)) {
                return context.getString(hosts[i]);
            }
        }
        return context.getString(R.string.service_platform_url);
    }

    /** Cuts the image file src to w x h (centre crop) and saves it to dst as JPEG. */
    public static void CutImage(String src, String dst, float w, float h)
            throws FileNotFoundException {
        // First pass: with inJustDecodeBounds set, decodeFile allocates no pixels and only fills
        // in outWidth and outHeight, which is all sampleSize needs.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        options.inSampleSize = sampleSize(options, w, h);
        options.inJustDecodeBounds = false;
        // Second pass decodes at the chosen sample size. A null result means the file was missing
        // or not an image; then nothing is written and no exception is thrown.
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap != null) {
            saveJpeg(cut(bitmap, w, h), dst);
        }
    }

    /**
     * The image picked by data (a content or file Uri), cut to w x h and saved as JPEG in the
     * app's cache folder; its path, or "" when it cannot be read.
     */
    public String getBitmapFromAndroidUrl(Context context, Intent data, int w, int h) {
        Uri uri = data.getData();
        if (uri == null) {
            return "";
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream is opened twice because the bounds pass consumes it; if the Uri cannot be
            // opened, the call ends in the IOException branch and returns "".
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = sampleSize(options, w, h);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return "";
            }
            // The file name in the cache folder is always the same, so each call overwrites the
            // image from the previous call.
            String path = new File(context.getCacheDir(), "head.jpg").getPath();
            saveJpeg(cut(bitmap, w, h), path);
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Largest power of two that keeps the decoded image at least w x h. */
    private static int sampleSize(BitmapFactory.Options bounds, float w, float h) {
        int sample = 1;
        // Doubles the sample size while both halved dimensions still reach the target. For
        // example, 4000 x 3000 with w = h = 200 goes 1, 2, 4, 8 and stops there, because 4000/16 =
        // 250 but 3000/16 = 187 < 200; the image therefore decodes at about 500 x 375.
        while (bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap cut(Bitmap bitmap, float w, float h) {
        // The target size is rounded and kept at least 1 pixel, because createBitmap rejects a
        // zero width or height.
        int width = Math.max(1, Math.round(w));
        int height = Math.max(1, Math.round(h));
        // Taking the larger of the two ratios makes the crop cover the target in both directions.
        // For example, 500 x 375 to 200 x 200 gives scale max(0.4, 0.533) = 0.533, so the crop is
        // 375 x 375, taken from x = 62, y = 0, and then scaled down to 200 x 200.
        float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        // Capped at the bitmap's size in case rounding overshoots it by a pixel.
        int cropW = Math.min(bitmap.getWidth(), Math.max(1, Math.round(width / scale)));
        int cropH = Math.min(bitmap.getHeight(), Math.max(1, Math.round(height / scale)));
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cropW) / 2,
                (bitmap.getHeight() - cropH) / 2, cropW, cropH);
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }

    private static void saveJpeg(Bitmap bitmap, String path) throws FileNotFoundException {
        // A FileNotFoundException here (a missing folder, or no write permission) reaches the
        // caller of CutImage; getBitmapFromAndroidUrl catches it as an IOException.
        FileOutputStream out = new FileOutputStream(path);
        try {
            // JPEG drops any transparency in the source image; quality 90 trades some detail for
            // size.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            try {
                // The stream is closed even if compress throws; a failure to close is only logged.
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
