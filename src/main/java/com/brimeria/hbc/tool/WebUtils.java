/*
 * Static actions behind the hybrid pages' script bridge. Page web views live in
 * MainApplication.getweb(), keyed by page address plus MainApplication.level. Scripts reach them
 * through doWebJs, and template updates replace what UpdatePage and getLocalPageInfo read. Page
 * info and version numbers share the "海滨城" store through Utils.putCookieInfo and getCookieInfo.
 * Files live under the external files directory: Web/ holds templates, ckb/Cache holds pictures
 * and MiniApp holds mini programs. Helpers that cast Context to Activity need an Activity, and the
 * camera and album results come back in that Activity's onActivityResult.
 */
package com.brimeria.hbc.tool;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.api.DBPageUpdateInfoCheck;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.web.WebActivity;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.toast.ToastUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers of the hybrid pages: running page JS, page templates, camera/album, phone,
 * pictures, cache, other apps and the status bar.
 */
public class WebUtils {

    /**
     * Application id given to WXAPIFactory when launching a mini program.
     */
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    /** 客服页面（WebActivity 打开 ServerUrl + 此地址） */
    private static final String SERVICE_PAGE = "hybrid/service.html";

    /**
     * 在页面 pageUrl 的 WebView 中执行 js。WebView 按 "页面地址 + 层数" 存在 MainApplication.getweb()，
     * 取当前层（MainApplication.level）的那一个。
     */
    public static void doWebJs(String pageUrl, final String js) {
        // Web views are keyed by page address followed by the level, so "index.html" at level 2 is
        // stored under "index.html2". With no match the script is dropped.
        final WebView webView = (WebView) MainApplication.getweb().get(pageUrl + MainApplication.level);
        if (webView == null) {
            return;
        }
        // WebView calls must run on the main thread. From another thread the call is posted to the
        // main looper; on the main thread it runs at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(js, null);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, null);
                }
            });
        }
    }

    /**
     * 页面加载完后向服务器检查模板是否有新版本：有则缓存页面信息和模板，记下版本号
     * （versionKey + DataId，存储 "海滨城"），MustUpdate 为 "1" 时用新模板重新加载 webView。
     */
    public static void UpdatePage(final Context context, final WebView webView, final String url, final String versionKey) {
        // Without a URL or a network there is nothing to check, so the page keeps its current
        // template.
        if (url == null || !Function.isNetConnected(context)) {
            return;
        }
        DBPageUpdateInfoCheck check = new DBPageUpdateInfoCheck(context);
        check.Url = url;
        check.get(new DBPageUpdateInfoCheck.Complete() {
            @Override
            public void Result(String status, String info, String data) {
                // Only status "1" carries page data; any other status leaves the stored info and
                // template untouched.
                if (!"1".equals(status)) {
                    return;
                }
                // The page info is stored whatever its version. Its key is "page" plus the URL
                // with each "-" turned into "1", the same key getLocalPageInfo reads.
                Utils.putCookieInfo(context, "海滨城", "page" + url.replace("-", "1"), data);
                try {
                    JSONObject page = new JSONObject(data);
                    String dataId = page.getString("DataId");
                    int version = Integer.parseInt(page.getString("ModuleVersion"));
                    // The stored version is keyed by versionKey plus the page's DataId, so each
                    // versionKey keeps its own version for a page.
                    int cacheVersion = (int) Utils.getCookieInfo(context, "海滨城", versionKey + dataId, Utils.Type.Int);
                    // Only a strictly newer version replaces the template; an equal or older one
                    // leaves the cache as it is.
                    if (version > cacheVersion) {
                        String content = page.getString("ModuleContent");
                        Utils.putCookieInfo(context, "海滨城", versionKey + dataId, version);
                        Utils.putCookieInfo(context, "app_template", "html" + url.replace("-", "1"), content);
                        if ("1".equals(page.optString("MustUpdate"))) {
                            // The Web folder is the base URL, so relative paths in the template
                            // resolve to files stored there.
                            String path = context.getExternalFilesDir(null).getPath() + "/Web/";
                            webView.loadDataWithBaseURL("file://" + path, content, "text/html", "UTF-8", "");
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    // Missing fields or a non-numeric ModuleVersion stop the update, but the page
                    // info has already been stored by then.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 本地的页面模板：页面信息（存储 "海滨城" 的 "page"+url，没有时取 assets/PageInfoList.txt）中
     * ModuleFileName 指向的 <外部文件目录>/Web/ 下的文件；没有该文件时用页面信息里的 ModuleContent。
     */
    public static String getLocalPageInfo(Context context, String url) {
        String info = (String) Utils.getCookieInfo(context, "海滨城", "page" + url.replace("-", "1"), Utils.Type.String);
        try {
            // An empty stored value means no page info was ever saved. The info then comes from
            // the bundled PageInfoList text, from the "data" field under "page" plus the URL.
            if ("".equals(info)) {
                info = new JSONObject(Function.GetTxtContent(context, "PageInfoList")).getJSONObject("page" + url).getString("data");
            }
            JSONObject page = new JSONObject(info);
            File file = new File(context.getExternalFilesDir(null).getPath() + "/Web/", page.optString("ModuleFileName"));
            // A template file on disk wins over the inline ModuleContent. Without ModuleFileName,
            // optString gives "", so the File is the Web folder itself, isFile is false and the
            // inline content is used.
            if (file.isFile()) {
                InputStream in = new FileInputStream(file);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int len;
                    // Reads the whole file in 4 KB chunks, then decodes it as UTF-8.
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    return new String(out.toByteArray(), "UTF-8");
                } finally {
                    in.close();
                }
            }
            return page.optString("ModuleContent");
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            // Any parse or read failure gives an empty template instead of an exception.
            return "";
        }
    }

    /** 打开拨号界面 */
    public static void PhoneCall(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // NEW_TASK lets a non-Activity context start the dialer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** 返回 n 层页面，"0" 回到首页 */
    public static void goBack(String n) {
        // The count arrives as a string; surrounding spaces are trimmed, and a non-number throws
        // NumberFormatException.
        int num = Integer.parseInt(n.trim());
        if (num == 0) {
            ActivityCollector.finishToRoot();
        } else {
            ActivityCollector.finishActivity(num);
        }
    }

    /**
     * 拍照，照片存到 path（经 FileProvider authority 交给相机）；结果回到 onActivityResult，请求码 0。
     * 没有相机权限时先申请，请求码 1（PublicWeb 得到授权后再调用本方法）。
     */
    public static void openCamera(Context context, String path, String authority) {
        // Needs an Activity, both for the permission request and for startActivityForResult.
        Activity activity = (Activity) context;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
            return;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        // The camera app writes straight to the file, so its folder must exist before the URI is
        // handed over.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // The authority must name a FileProvider whose paths cover path, otherwise getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Grants the camera app read and write access to this one URI only.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 0);
    }

    /** 从相册选一张图片；结果回到 onActivityResult，请求码 PictureConfig.CHOOSE_REQUEST（188） */
    public static void librayPhoto(Context context) {
        PictureSelector.create(context)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .forSystemResultActivity(PictureConfig.CHOOSE_REQUEST);
    }

    /** base64（可带 "data:image/...;base64," 前缀）转成图片，无法解码时为 null */
    public static Bitmap stringToBitmap(String string) {
        String base64 = string;
        // Everything up to and including "base64," is dropped, so both data URLs and bare Base64
        // decode.
        int comma = base64.indexOf("base64,");
        if (comma >= 0) {
            base64 = base64.substring(comma + "base64,".length());
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, which returns null. Valid Base64
            // that is not an image makes decodeByteArray return null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 图片存到相册（公共 Pictures/海滨城 目录，并通知媒体库） */
    public static void saveFile(Context context, Bitmap bitmap) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "海滨城");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, Utils.getDate() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality 100 keeps the JPEG at full quality. The stream is closed even if compress
            // throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } finally {
            out.close();
        }
        // The broadcast asks the media scanner to index the new file so gallery apps list it.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        ToastUtils.show("图片已保存到相册");
    }

    /**
     * 图片预览。两种参数：(位置, 图片列表)（WebFunction.PhotoBrowser）或 (图片列表, 当前图片地址)
     * （WebFragmentFunction.PhotoBrowser）；列表是 JSON 数组或逗号分隔的地址。
     */
    public static void imagePreview(final Context context, String first, String second) {
        int position;
        ArrayList<String> urls;
        // A first argument made only of digits is the position, so ("2", "[\"a\",\"b\",\"c\"]")
        // opens at "c". Otherwise the first argument is the list and the second is looked up in
        // it. An address missing from the list gives -1, which is raised to 0.
        if (first.trim().matches("\\d+")) {
            position = Integer.parseInt(first.trim());
            urls = parseUrls(second);
        } else {
            urls = parseUrls(first);
            position = Math.max(0, urls.indexOf(second));
        }
        // An empty or unparsable list opens nothing.
        if (urls.isEmpty()) {
            return;
        }
        final ArrayList<LocalMedia> medias = new ArrayList<>();
        for (String url : urls) {
            medias.add(LocalMedia.generateHttpAsLocalMedia(url));
        }
        // A position past the end is lowered to the last picture, so 5 with three pictures becomes
        // 2.
        final int index = Math.min(position, medias.size() - 1);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs inside runOnUiThread so callers on any thread can open the preview; the
                // context must be an Activity for that cast.
                PictureSelector.create(context)
                        .openPreview()
                        .setImageEngine(new GlideImageEngine())
                        .startActivityPreview(index, false, medias);
            }
        });
    }

    /**
     * Text starting with "[" is read as a JSON array, and a parse error leaves the list empty.
     * Other text is split on commas, with items trimmed and blanks dropped, so "a.jpg, ,b.jpg"
     * gives two addresses.
     */
    private static ArrayList<String> parseUrls(String text) {
        ArrayList<String> urls = new ArrayList<>();
        String value = text.trim();
        if (value.startsWith("[")) {
            try {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    urls.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            for (String url : value.split(",")) {
                if (!url.trim().isEmpty()) {
                    urls.add(url.trim());
                }
            }
        }
        return urls;
    }

    /** PictureSelector 预览用 Glide 加载图片 */
    private static class GlideImageEngine implements ImageEngine {
        @Override
        public void loadImage(Context context, String url, ImageView imageView) {
            Glide.with(context).load(url).into(imageView);
        }

        @Override
        public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
            // Only this overload bounds the loaded size, to maxWidth by maxHeight; the others load
            // at Glide's default size.
            Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView);
        }

        @Override
        public void loadAlbumCover(Context context, String url, ImageView imageView) {
            Glide.with(context).load(url).into(imageView);
        }

        @Override
        public void loadGridImage(Context context, String url, ImageView imageView) {
            Glide.with(context).load(url).into(imageView);
        }

        @Override
        public void pauseRequests(Context context) {
            Glide.with(context).pauseRequests();
        }

        @Override
        public void resumeRequests(Context context) {
            Glide.with(context).resumeRequests();
        }
    }

    /** 在线客服：没有客服 SDK，用 WebActivity 打开服务器上的客服页面 */
    public static void meiQiaService(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("Url", SERVICE_PAGE);
        context.startActivity(intent);
    }

    /**
     * 打开其他应用：target 是包名，或带 "://" 的应用链接。pageUrl 是发起的页面（未用）。
     */
    public static void OpenOtherApp(Context context, String target, String pageUrl) {
        Intent intent;
        // A target containing "://" is opened as a link by whichever app handles it; any other
        // target must be an installed package name.
        if (target.contains("://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        } else {
            // getLaunchIntentForPackage returns null for a package that is not installed or has no
            // launcher activity, which leads to the toast below.
            intent = context.getPackageManager().getLaunchIntentForPackage(target);
        }
        if (intent == null) {
            ToastUtils.show("未安装该应用");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show("未安装该应用");
        }
    }

    /** 打开微信小程序（原始 id userName，页面 path）。pageUrl 是发起的页面（未用）。 */
    public static void OpenWechatMiniProgram(Context context, String userName, String path, String pageUrl) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID);
        // Without WeChat installed the request is not sent, and the user is told instead.
        if (!api.isWXAppInstalled()) {
            ToastUtils.show("您还未安装微信客户端");
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        // Always opens the released version of the mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }

    /** 状态栏高度，单位为页面的 CSS 像素（dp） */
    public static int getStatusBarHeight(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts device pixels to dp by dividing by density, so 72 px at density 3.0 gives 24.
        return Math.round(Utils.getStatusBarHeight(context.getResources()) / density);
    }

    /**
     * 缓存图片到 <外部文件目录>/ckb/Cache/：已缓存时返回本地路径（带 "?r=时间"），
     * 否则开始下载并返回原地址。
     */
    public static String CachePicture(Context context, String url) {
        // The cache file is named after the last "/" segment, so an address ending in "/img/a.png"
        // is stored as "a.png". Any query string stays in the name.
        String[] split = url.split("/");
        String fileName = split[split.length - 1];
        File cachePath = new File(context.getExternalFilesDir(null).getPath(), "ckb/Cache/");
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }
        final File childFile = new File(cachePath, fileName);
        if (childFile.exists()) {
            // The "?r=" suffix is the current time, so the returned string differs on every call.
            return childFile.getAbsolutePath() + "?r=" + new Date().getTime();
        }
        if (Function.isNetConnected(context)) {
            // The download is asynchronous: this call returns the network address at once, and
            // only a later call sees the cached file. A failed download leaves no file, so the
            // next call tries again.
            new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        return;
                    }
                    // Data goes to a ".part" file, which is renamed only once complete, so an
                    // interrupted download never counts as cached.
                    File part = new File(childFile.getPath() + ".part");
                    InputStream is = response.body().byteStream();
                    FileOutputStream fos = new FileOutputStream(part);
                    try {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                        is.close();
                    }
                    part.renameTo(childFile);
                }
            });
        }
        return url;
    }

    /**
     * Lists the internal and external cache directories plus the picture cache and the web cache.
     * getExternalCacheDir may return null, which both callers skip.
     */
    private static File[] cacheDirs(Context context) {
        String ext = context.getExternalFilesDir(null).getPath();
        return new File[]{
                context.getCacheDir(),
                context.getExternalCacheDir(),
                new File(ext, "ckb/Cache"),
                new File(ext, "ckb/Web/Cache")
        };
    }

    /**
     * Sums file lengths recursively. A null or missing file counts as 0, and a directory that
     * cannot be listed counts as 0.
     */
    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /** 缓存大小，如 "1.25MB" */
    public static String CacheSize(Context context) {
        long size = 0;
        for (File dir : cacheDirs(context)) {
            size += sizeOf(dir);
        }
        // Shows bytes in MiB with two decimals. Locale.US keeps a dot as the decimal mark, so
        // 1310720 bytes gives "1.25MB".
        return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024.0));
    }

    /** 清除缓存目录中的文件 */
    public static void ClearAppCache(Context context) {
        // Empties each directory but keeps the directory itself; null or missing entries are
        // skipped.
        for (File dir : cacheDirs(context)) {
            if (dir == null || !dir.isDirectory()) {
                continue;
            }
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        Utils.deleteDirWihtFile(child);
                    } else {
                        child.delete();
                    }
                }
            }
        }
    }

    /** 删除已下载的小程序（<外部文件目录>/MiniApp/ 及其版本、令牌记录），下次打开时重新下载 */
    public static void MiniAppDelete(Context context) {
        // Clears the files, the records under MainApplication.MiniAppName and the in-memory
        // MiniAppLocalList together, so none of them still refers to a deleted mini program.
        Utils.deleteDirWihtFile(new File(context.getExternalFilesDir(null).getPath(), "MiniApp"));
        Utils.clearCookie(context, MainApplication.MiniAppName);
        MainApplication.MiniAppLocalList.clear();
    }

    /** 下载网络图片存到相册 */
    public static void SaveToSd(Context context, String url) {
        DonwloadSaveImg.donwloadImg(context, url);
    }

    /** 状态栏背景色，color 为不带 "#" 的十六进制颜色 */
    public static void SetStatusBarBgColor(Context context, String color) {
        // The context must be an Activity. ImmersionBar receives "#" plus the value, so "ff0000"
        // becomes "#ff0000".
        ImmersionBar.with((Activity) context).statusBarColor("#" + color).init();
    }

    /**
     * 状态栏样式：style 为 "lightContent" 时用浅色字体，否则深色字体；isStatusBar 为 0 时隐藏状态栏，
     * 否则显示。
     */
    public static void SetStatusBarStyle(Context context, String style, int isStatusBar) {
        // Any style other than exactly "lightContent", including null, selects dark text. Any
        // isStatusBar other than 0 shows the bar.
        ImmersionBar.with((Activity) context)
                .statusBarDarkFont(!"lightContent".equals(style), 0.2f)
                .hideBar(isStatusBar == 0 ? BarHide.FLAG_HIDE_STATUS_BAR : BarHide.FLAG_SHOW_BAR)
                .init();
    }
}
