/*
 * Shows one page of a locally stored mini-app in a Tencent X5 WebView under a title bar whose
 * text, colors and style come from the fragment's arguments. onCreateView reads those arguments,
 * splits the comma-separated color lists and sets the status bar font, then calls initView and
 * initTitle in that order. initView configures the WebView, exposes MiniAppFunction to page
 * script, registers the WebView in MainApplication's shared map and loads the HTML file. Shared
 * state in MainApplication drives both the page path and the back icon: miniAppLevel, MiniAppId
 * and htmlUrl. With navBarStype "2", the bar background fades in as the page scrolls.
 */
package com.brimeria.hbc.miniApp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.ColorUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gyf.immersionbar.ImmersionBar;
import com.brimeria.hbc.R;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.main.tools.BaseImmersionFragment;
import com.brimeria.hbc.tool.ActivityCollector;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MiniAppFragment extends BaseImmersionFragment {

    private View rootView;

    String Url = null;
    String preferredStatusBarStyle = null; // 状态栏字体颜色

    String title = null;
    String navBarStype = null;
    String navBackColor = null;
    /**
     * Comma-split navBackColor; index 0 is the starting background for style "2", and index 1 is
     * the style "1" background and the fully scrolled style "2" background.
     */
    String[] TnavBackColr = null;
    String titleColor = null;
    /**
     * Comma-split titleColor; index 0 is the title color, and index 1 is used for the back icon
     * and, in style "2", for the title once scrolled past 600.
     */
    String[] TtitleColor = null;

    public int tabbar_index;

    private int mBannerHeight;

    public static MiniAppFragment newInstance() {

        return new MiniAppFragment();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.mini_local_fragment;
    }

    @BindView(R.id.title_bar)
    TitleBar titleBar;

    @BindView(R.id.webview2)
    WebView webView;


    private boolean isError = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mini_local_fragment, container, false);
        ButterKnife.bind(this, rootView);

        // Defaults apply before the arguments are read, so a page without color arguments gets a
        // black title on white.
        titleBar.setTitle("").setTitleSize(20).setTitleColor(Color.BLACK);
        titleBar.setBackgroundColor(Color.WHITE);
        ImmersionBar.with(getActivity()).statusBarDarkFont(true).init();

        Bundle bundleData = getArguments();
        if (bundleData != null) {
            Url = bundleData.getString("Url");
            preferredStatusBarStyle = bundleData.getString("preferredStatusBarStyle");
            title = bundleData.getString("title");
            navBarStype = bundleData.getString("navBarStype");
            navBackColor = bundleData.getString("navBackColor");
            titleColor = bundleData.getString("titleColor");

            // Level 1 is the mini-app's root page, which has nothing to go back to.
            if (1 == MainApplication.miniAppLevel) {
                titleBar.setLeftIcon(null); // 小程序主页面不显示返回
            } else {
                titleBar.setLeftIcon(R.drawable.icon_back); // 小程序下面几层页面显示返回
            }

            // Splitting happens only for a non-empty string, so an empty color argument leaves the
            // array null, which initTitle and the scroll listener test for. Java drops trailing
            // empties, so "FF0000," gives one entry.
            if (!"".equals(navBackColor)) {
                TnavBackColr = navBackColor.split(",");
            }
            if (!"".equals(titleColor)) {
                TtitleColor = titleColor.split(",");
            }
        }

        // 状态栏
        if (getActivity() != null) {
            // Only the exact value "lightContent" gives a light font; null or any other value
            // keeps the dark font.
            if ("lightContent".equals(preferredStatusBarStyle)) {   // lightContent 使用浅色字体，其余使用深色字体
                ImmersionBar.with(getActivity()).statusBarDarkFont(false).init();
            } else {
                ImmersionBar.with(getActivity()).statusBarDarkFont(true).init();
            }
        }

        // initTitle runs after the arrays above are filled, and its style "2" scroll listener
        // needs the WebView bound here.
        initView();
        initTitle();

        return rootView;
    }

    @Override
    public void initView()  {

        // webview gone scroll default
        webView.setVerticalScrollBarEnabled(false);
        // -1 is the WebSettings default cache mode.
        webView.getSettings().setCacheMode(-1);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true); //支持js
        webView.getSettings().setGeolocationEnabled(true); // 支持定位
        webView.getSettings().setDomStorageEnabled(true); // 开启 DOM storage API 功能
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false); // 播放中的音频时是否需要用户手势
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true); //设置可以访问文件
        webView.getSettings().setAllowFileAccessFromFileURLs(false); //不允许js直接访问其他目录的文件

        // 注入js方法
        MiniAppFunction getDataJsFunction = new MiniAppFunction(getActivity(), webView);
        // Page script reaches MiniAppFunction through the global name "Func".
        webView.addJavascriptInterface(getDataJsFunction, "Func");
        // The root page is keyed by its Url and also appended to MiniUrl; deeper pages are keyed
        // by their level number, so a new page at the same level replaces the earlier entry.
        if (1 == MainApplication.miniAppLevel) {
            MainApplication.getMiniAppWeb().put(Url,webView);
            MainApplication.MiniUrl.add(Url);
        } else {
            MainApplication.getMiniAppWeb().put(String.valueOf(MainApplication.miniAppLevel),webView);
        }


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        loadPage();
    }

    private void initTitle() {

        titleBar.setTitle(title);

        // Example: navBackColor "FFFFFF,FF0000" starts the bar white; the first scroll event then
        // replaces it with a blend toward FF0000.
        if ("2".equals(navBarStype) && TnavBackColr != null) {
            titleBar.setBackgroundColor(Color.parseColor("#" + TnavBackColr[0]));
            ScrollChange();
        } else if ("1".equals(navBarStype)) {

            if (TnavBackColr != null && TtitleColor != null) {
                // Style "1" reads index 1 of both arrays, so both lists need two entries;
                // Color.parseColor throws for text that is not a valid hex color.
                titleBar.setBackgroundColor(Color.parseColor("#" + TnavBackColr[1]));
                if (1 != MainApplication.miniAppLevel) {
                    titleBar.getLeftIcon().setColorFilter(Color.parseColor("#" + TtitleColor[1]), android.graphics.PorterDuff.Mode.SRC_ATOP); // 左侧图标颜色
                }
                // With titleColor ",000000" the split gives ["", "000000"], so the title stays
                // black and only the icon is tinted.
                if (!"".equals(TtitleColor[0])) {
                    titleBar.setTitleColor(Color.parseColor("#" + TtitleColor[0])); // 标题颜色
                    if (1 != MainApplication.miniAppLevel) {
                        titleBar.getLeftIcon().setColorFilter(Color.parseColor("#" + TtitleColor[1]), android.graphics.PorterDuff.Mode.SRC_ATOP); // 左侧图标颜色
                    }
                }
            }
        } else if ("0".equals(navBarStype)) {
            // INVISIBLE keeps the bar's space in the layout, unlike GONE.
            titleBar.setVisibility(View.INVISIBLE);
        }

        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                // Back finishes the whole hosting activity rather than popping this fragment.
                OnTitleBarListener.super.onLeftClick(titleBar);
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    private void loadPage() {
        final Context context = getActivity();
        if (context == null) {
            ActivityCollector.crashLogin();
        }
        // Example: MiniAppId "abc" and Url "index" at level 1 give <external
        // files>/MiniApp/abc/index.html.
        String baseDir = context.getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.MiniAppId;
        String pagePath;
        if (1 == MainApplication.miniAppLevel) {
            pagePath = baseDir + "/" + Url + ".html";
        } else {
            // Deeper levels take htmlUrl from MainApplication as it stands when the view is
            // created.
            pagePath = baseDir + "/" + MainApplication.htmlUrl + ".html";
        }
        // A name such as "../x" resolves outside baseDir, and then nothing is loaded.
        if (!isInsideFolder(baseDir, pagePath)) {
            return;
        }
        webView.loadUrl("file://" + pagePath);
    }

    private static boolean isInsideFolder(String baseDir, String path) {
        try {
            // Canonical paths resolve ".." and links; the trailing separator stops a sibling such
            // as "abcd" from matching base "abc". An IOException counts as outside.
            String base = new File(baseDir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        // The status bar color is not transformed, and the keyboard handling is left off.
        ImmersionBar.with(this).statusBarColorTransformEnable(false)
                .keyboardEnable(false).navigationBarColor(R.color.white)
                .init();
    }


    /**
     * 读取Json【MiniAppInfo】
     *
     * @param context
     * @return
     */
    public static String readLocalJson(Context context) {

        String JsonString = "";

        // The path is fixed and does not use MiniAppId.
        String path = context.getExternalFilesDir(null).getPath() + "/MiniApp/miniapp-demo2/MiniAppInfo.json";
        try {
            File file = new File(path);
            InputStream inputStream = new FileInputStream(file);
            // available() is taken as the file size and filled by one read call; a missing or
            // unreadable file leaves the empty string.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            JsonString = new String(buffer, StandardCharsets.UTF_8);
        } catch (Exception e) {
        }

        return JsonString;
    }

    public void ScrollChange() {

        // View.setOnScrollChangeListener exists only from API 23; on older devices the bar keeps
        // TnavBackColr[0].
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Within the first 600 px the fraction is scrollY/600, blended from
                    // transparent 0. At scrollY 300 the fraction is 0.5, so an opaque FF0000
                    // becomes about alpha 127, red 127.
                    if (scrollY <= 600) {
                        float precent = scrollY / Float.valueOf("600");
                        titleBar.setBackgroundColor(ColorUtils.blendARGB(0, Color.parseColor("#" + TnavBackColr[1]), precent));

                        // Title colors are reset only at exactly 0; between 1 and 600 they keep
                        // whatever was last set.
                        if (scrollY == 0) {
                            if (TtitleColor == null || "".equals(TtitleColor[0])) {
                                titleBar.setTitleColor(Color.BLACK); // 标题颜色
                                if (1 != MainApplication.miniAppLevel) {
                                    titleBar.getLeftIcon().setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.SRC_ATOP); // 左侧图标颜色
                                }
                            } else if (1 == TtitleColor.length) {
                                titleBar.setTitleColor(Color.parseColor("#" + TtitleColor[0])); // 标题颜色
                                if (1 != MainApplication.miniAppLevel) {
                                    titleBar.getLeftIcon().setColorFilter(Color.parseColor("#" + TtitleColor[0]), android.graphics.PorterDuff.Mode.SRC_ATOP); // 左侧图标颜色
                                }
                            } else if (2 == TtitleColor.length) {
                                titleBar.setTitleColor(Color.parseColor("#" + TtitleColor[0])); // 标题颜色
                                if (1 != MainApplication.miniAppLevel) {
                                    titleBar.getLeftIcon().setColorFilter(Color.parseColor("#" + TtitleColor[0]), android.graphics.PorterDuff.Mode.SRC_ATOP); // 左侧图标颜色
                                }
                            }
                        }
                    } else {
                        // A ratio of 1 gives the second color unchanged.
                        titleBar.setBackgroundColor(ColorUtils.blendARGB(0, Color.parseColor("#" + TnavBackColr[1]), 1));
                        // A missing or empty first title color falls back to black for both the
                        // title and the icon.
                        if (TtitleColor == null || "".equals(TtitleColor[0])) {
                            titleBar.setTitleColor(Color.BLACK); // 标题颜色
                            if (1 != MainApplication.miniAppLevel) {
                                titleBar.getLeftIcon().setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.SRC_ATOP); // 左侧图标颜色
                            }
                        } else if (1 == TtitleColor.length) {
                            titleBar.setTitleColor(Color.parseColor("#" + TtitleColor[0])); // 标题颜色
                            if (1 != MainApplication.miniAppLevel) {
                                titleBar.getLeftIcon().setColorFilter(Color.parseColor("#" + TtitleColor[0]), android.graphics.PorterDuff.Mode.SRC_ATOP); // 左侧图标颜色
                            }
                        } else if (2 == TtitleColor.length) {
                            titleBar.setTitleColor(Color.parseColor("#" + TtitleColor[1])); // 标题颜色
                            if (1 != MainApplication.miniAppLevel) {
                                titleBar.getLeftIcon().setColorFilter(Color.parseColor("#" + TtitleColor[1]), android.graphics.PorterDuff.Mode.SRC_ATOP); // 左侧图标颜色
                            }
                        }
                    }
                }
            });
        }
    }

}
