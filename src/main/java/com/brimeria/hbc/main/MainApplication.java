/*
 * Holds app-wide settings and the state that screens share through static fields. onCreate only
 * initialises MMKV. All other members are constants or static fields read and written directly by
 * other classes, so the data is shared by every screen in the process and reset when the process
 * restarts. The private maps are reachable only through the getters, which return the live maps
 * rather than copies, so callers' changes are visible everywhere.
 */
package com.brimeria.hbc.main;

import android.app.Application;

import com.tencent.mmkv.MMKV;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The Application of the hybrid shell: settings and the state the pages share, all static.
 */
public class MainApplication extends Application {

    // ----------------------------------------------------------------- 设置
    /** 服务器地址（以 "/" 结尾，后接 "Api/..."） */
    public static final String ServerUrl = "http://127.0.0.1:8090/";
    /** 小程序服务器地址（以 "/" 结尾，后接 "api/v1/..."） */
    public static final String MiniAppServerUrl = "http://127.0.0.1:8090/miniapp/";
    /** 接口签名密钥（Function.dataSign） */
    public static final String signKey = "hbc-sign-key";
    /** Api/SystemSet/AppCheck 的 salt */
    public static final String salt = "hbc-salt";
    /** "海滨城" 存储中记录本地资源已拷贝的键，值为 IsCopyCheck；不同时清空该存储 */
    public static final String copyKey = "IsCopy";
    /**
     * Stored under copyKey once resources are copied. Any other stored value, or none, means the
     * copy has not been done.
     */
    public static final String IsCopyCheck = "1";
    /** "海滨城" 存储中记录上次拷贝资源时的版本名的键 */
    public static final String VERSIONAME = "VersionName";
    /** PageSDK 的 Url 中服务器端的前缀，本地 Web/ 目录里没有这一层 */
    public static final String appSkinPath = "hybrid/";
    /** 抽屉页面模板版本号的键前缀（后接 DataId） */
    public static final String DRAWER_MODULE_VERSION = "DrawerModuleVersion";
    /** 小程序数据的存储名（Token、tokenTime、VerNo、VerNum） */
    public static final String MiniAppName = "MiniApp";
    /** 设备标识（GetAliyunDeviceId） */
    public static final String DeveiceID = "hbc-device";

    // ----------------------------------------------------------------- SystemSet
    public static int IsLeftSide = 0;
    public static String LeftSideUrl = "";
    public static String StartAdPhoto = "";
    public static String StartAdUrl = "";
    /** 标签页加载出错时显示的 HTML */
    public static String ConnectErrUrl = "";
    public static String PageSDKZip = "";
    /**
     * Both arrays start empty rather than null, so callers can read length() before any settings
     * have loaded.
     */
    public static JSONArray afterStartPhotos = new JSONArray();
    public static JSONArray bottomData = new JSONArray();

    // ----------------------------------------------------------------- 页面状态
    /** 当前标签页的页面地址 */
    public static String Url = "";
    public static List<String> mainUrlList = new ArrayList<>();
    public static Map<String, String> mainStatusBg = new HashMap<>();
    public static Map<String, String> mainStatusStyle = new HashMap<>();
    public static int Index = -1;
    public static boolean isFirst = true;
    public static boolean isPlayer = false;
    /** 打开的 PublicWeb 层数 */
    public static int level = 0;
    public static String publicWebUrl = "";
    /** 拍照的原图 */
    public static File imageFile;
    public static int photoWidth = 0;
    public static int photoHeight = 0;
    public static float photoQuality = 0.8f;

    // ----------------------------------------------------------------- 小程序
    public static String MiniAppId = "";
    public static List<String> MiniAppLocalList = new ArrayList<>();
    public static List<String> MiniUrl = new ArrayList<>();
    public static int miniAppLevel = 0;
    public static int miniAppOpenCount = 0;
    public static int tabIndex = 0;
    public static String htmlUrl = "";
    /** 小程序页面的 WebView：第一层按页面地址，其余按层数；与 getMiniAppWeb() 是同一个 */
    public static Map<String, WebView> miniAppWebViews = new HashMap<>();

    /** 页面地址 + level → WebView */
    private static final Map<String, Object> web = new HashMap<>();
    /** 页面地址 + level → 是否已加载 */
    private static final Map<String, Boolean> webloads = new HashMap<>();
    /** SchemeActivity 收到的链接参数 */
    private static final Map<String, Object> scheme = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Utils 的各个存储都在 MMKV 里
        MMKV.initialize(this);
    }

    /**
     * Returns the shared map itself. Adding or removing an entry here changes what every other
     * caller sees.
     */
    public static Map<String, Object> getweb() {
        return web;
    }

    public static Map<String, Boolean> getwebloads() {
        return webloads;
    }

    public static Map<String, Object> getscheme() {
        return scheme;
    }

    /**
     * Returns the miniAppWebViews field itself, so both routes read and change the same map.
     */
    public static Map<String, WebView> getMiniAppWeb() {
        return miniAppWebViews;
    }
}
