/*
 * Shows a page in a web view inside an XPopup popup. The constructor keeps the address and the
 * size fractions. onCreate runs after the popup layout is inflated: it sizes the web view to a
 * share of the screen, enables script and DOM storage, adds a script bridge named Func, and then
 * loads either a remote address or a stored page.
 */
package com.brimeria.hbc.tool;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.brimeria.hbc.MainActivity;
import com.brimeria.hbc.R;
import com.brimeria.hbc.web.WebFragmentFunction;
import com.brimeria.hbc.web.WebFunction;
import com.lxj.xpopup.core.BasePopupView;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * Pop-up page (PopupShow): the page Url in a web view of Width x Height (fractions of the screen),
 * centred over the mask.
 */
public class CustomPopup extends BasePopupView {
    /**
     * Width and Height are decimal strings read as fractions of the screen in onCreate; a value
     * that is not a number makes Float.parseFloat throw there.
     */
    private String Url, Width, Height;

    public CustomPopup(Context context, String Url, String ClickClose, String Width, String Height, String MaskColor) {
        super(context);
        this.Url = Url;
        this.Width = Width;
        this.Height = Height;
        // ClickClose and MaskColor are applied by XPopup.Builder (dismissOnTouchOutside, shadowBgColor)
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.custom_popup;
    }

    @Override
    protected void onCreate() {
        Context context = getContext();
        WebView popupWeb = findViewById(R.id.popup_web);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = popupWeb.getLayoutParams();
        // "0.8" on a 1080px-wide screen gives 864px, and the cast drops any fraction.
        params.width = (int) (metrics.widthPixels * Float.parseFloat(Width));
        params.height = (int) (metrics.heightPixels * Float.parseFloat(Height));
        popupWeb.setLayoutParams(params);

        // Colour 0 is fully transparent, so the mask shows behind the page.
        popupWeb.setBackgroundColor(0);
        popupWeb.setVerticalScrollBarEnabled(false);
        popupWeb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        popupWeb.getSettings().setDefaultTextEncodingName("UTF-8");
        popupWeb.getSettings().setJavaScriptEnabled(true);
        popupWeb.getSettings().setDomStorageEnabled(true);
        popupWeb.getSettings().setAllowFileAccess(true);
        // Inside MainActivity the page gets the WebFragmentFunction bridge, and anywhere else
        // WebFunction with the window's decor view; both casts need the popup's context to be an
        // Activity.
        if (context instanceof MainActivity) {
            popupWeb.addJavascriptInterface(new WebFragmentFunction(context, (Activity) context, popupWeb), "Func");
        } else {
            popupWeb.addJavascriptInterface(new WebFunction(context, (Activity) context, ((Activity) context).getWindow().getDecorView()), "Func");
        }

        // Any address starting with "http", https included, is loaded directly; anything else is
        // taken as the name of a stored page.
        if (Url.startsWith("http")) {
            popupWeb.loadUrl(Url);
        } else {
            // The stored HTML is looked up in "app_template" under "html" plus the name with each
            // '-' replaced by '1'. A missing entry reads as "", so the next test falls back to
            // getLocalPageInfo.
            String html = (String) Utils.getCookieInfo(context, "app_template", "html" + Url.replace("-", "1"), Utils.Type.String);
            if ("".equals(html)) {
                html = WebUtils.getLocalPageInfo(context, Url);
            }
            String folderPath = context.getExternalFilesDir(null).getPath() + "/Web/";
            // The base URL points into the external Web folder, so relative links in the page
            // resolve to files there.
            popupWeb.loadDataWithBaseURL("file://" + folderPath, html, "text/html", "UTF-8", "");
            // a page not cached yet comes from the park server (as in PublicWeb)
            WebUtils.UpdatePage(context, popupWeb, Url, "ModuleVersion");
        }
    }
}
