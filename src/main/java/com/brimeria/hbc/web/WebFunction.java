/*
 * Gives a web page's JavaScript access to native features: each public method either starts
 * another activity with Bundle extras, forwards the call to the hosting PublicWeb screen, or
 * delegates to a helper class and returns a small string or number to the script. Calls arrive on
 * the WebView's bridge thread rather than the main thread, so the methods that change views post
 * their work through runOnUiThread. Several methods share static state in MainApplication (level,
 * Url, MiniAppId, MiniAppLocalList, isPlayer) with the rest of the app. Many take one string
 * packed as "prefix#value" and use only the part after the first '#'.
 */
package com.brimeria.hbc.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.brimeria.hbc.MainActivity;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.miniApp.MiniAppMainActivity;
import com.brimeria.hbc.tool.AliPayUtil;
import com.brimeria.hbc.tool.CameraUtils;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.OcrUtil;
import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.tool.WXShareUtils;
import com.brimeria.hbc.tool.WebUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native functions exposed to the page's JavaScript.
 */

public class WebFunction {
    /**
     * Used to start activities and passed to every helper; the methods that cast it require it to
     * be a PublicWeb, or an Activity for ScanQRCode.
     */
    private Context context;
    /**
     * Only used as the anchor for the loading dialog in ShowLoading.
     */
    private View view;
    /**
     * Used only to post work to the main thread.
     */
    private Activity activity;

    public WebFunction(Context context, Activity activity, View view) {
        this.context = context;
        this.view = view;
        this.activity = activity;
    }

    /**
     * Opens http(s) links in WebActivity, local pages in PublicWeb.
     */
    @JavascriptInterface
    public void GotoUrl(String Url, int Jump) {

        // The Bundle is filled before putExtras, so every key set below reaches the started
        // activity.
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        // The prefix test also covers "https", so any absolute web address goes to WebActivity and
        // Jump is dropped. Any other string, such as a relative page name, opens PublicWeb with
        // Jump and raises the shared MainApplication.level counter by one.
        if (Url.startsWith("http")) {
            intent.setClass(context, WebActivity.class);
        } else {

            intent.setClass(context, PublicWeb.class);
            bundle.putInt("Jump", Jump);
            MainApplication.level++;
        }
        bundle.putString("Url", Url);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void GotoUrlByBrowse(String data) {
        // Uses the generic VIEW action, so the system picks the handler (usually a browser) for
        // whatever URI the page passes.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(data);
        intent.setData(content_url);
        context.startActivity(intent);
    }

    /**
     * Argument has the form "prefix#target"; the part after '#' is used.
     */
    @JavascriptInterface
    public void GoBack(String data) {
        // The argument must contain a '#'. For "a#b#c" the split gives ["a","b","c"] and only "b"
        // is passed on; any later parts are ignored.
        String[] spData = data.split("#");
        WebUtils.goBack(spData[1]);
    }

    @JavascriptInterface
    public void ShareAppMessage(String data) {
        String[] spData = data.split("#");
    }

    @JavascriptInterface
    public void Share(String data) {
    }

    @JavascriptInterface
    public void ShareTimeline(String data) {
    }

    @JavascriptInterface
    public void ShareTimelineImage(String data) {

        // The same helper as ShareAppMessageImage, with 1 here where that method passes 0.
        WXShareUtils.shareAppMessageImage(context, 1, data);
    }

    @JavascriptInterface
    public void ShareAppMessageImage(String data) {

        WXShareUtils.shareAppMessageImage(context, 0, data);
    }

    @JavascriptInterface
    public void Base64ImageShareWechatSession(String base64Logo) {

        // Both Base64 share methods call the same helper and differ only in passing 0 (session) or
        // 1 (timeline).
        WXShareUtils.Base64ImageShareWechatSession(context, 0, base64Logo);
    }

    @JavascriptInterface
    public void Base64ImageShareWechatTimeline(String base64Logo) {

        WXShareUtils.Base64ImageShareWechatSession(context, 1, base64Logo);
    }

    @JavascriptInterface
    public void CanemaPhoto(String string) {
        // Like GoBack, the text between the first and second '#' is the value passed to the camera
        // helper; this also holds for LibraryPhoto and UploadPhoto.
        String[] spData = string.split("#");

        CameraUtils.canemaPhoto(context, spData[1]);
    }

    @JavascriptInterface
    public void LibraryPhoto(String string) {
        String[] spData = string.split("#");

        CameraUtils.libraryPhoto(context, spData[1]);
    }

    @JavascriptInterface
    public void UploadPhoto(String string) {
        String[] spData = string.split("#");

        CameraUtils.uploadPhoto(context, spData[1]);
    }

    @JavascriptInterface
    public void ShowMsg(String content, String Type) {
        ((PublicWeb) context).showMsg(content, Type);
    }

    @JavascriptInterface
    public void ShowDialog(String method, String title, String content, String confirm, String cancel) {
        ((PublicWeb) context).showDialog(method, title, content, confirm, cancel);

    }

    @JavascriptInterface
    public void ShowLoading() {
        // Pairs with HideLoading, which dismisses through Utils.dismissDialog without needing the
        // view.
        Utils.showLoadingDialog(context, view);
    }

    @JavascriptInterface
    public void HideLoading() {
        Utils.dismissDialog();
    }

    @JavascriptInterface
    public void GetLocation(String Key) {
        ((PublicWeb) context).GetLocation(Key);
    }
    @JavascriptInterface
    public void PlayVideo(String url, String position) {

    }

    @JavascriptInterface
    public void PhoneCall(String phone) {
        WebUtils.PhoneCall(context, phone);
    }

    @JavascriptInterface
    public void AdAlert(final String String, final String PictureUrl, final String Url) {
        // AdAlert changes the UI, so it is posted to the main thread rather than run on the bridge
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((PublicWeb) context).AdAlert(String, PictureUrl, Url);
            }
        });
    }

    @JavascriptInterface
    public void putCookieInfo(String Key, String Value) {
        // Reads and writes go through the same "user_data" store, so values stored here are what
        // getCookieInfo returns for the same key.
        Utils.putCookieInfo(context, "user_data", Key, Value);
    }


    @JavascriptInterface
    public String getCookieInfo(String id) {

        // The Utils.Type.String argument selects a string read, and the result is cast to String
        // for the script.
        return (String) Utils.getCookieInfo(context, "user_data", id, Utils.Type.String);
    }


    @JavascriptInterface
    public void WeChatLoginBack() {

    }

    @JavascriptInterface
    public void QQLoginBack() {

    }

    @JavascriptInterface
    public void Alipay(String data) {
        AliPayUtil.aliPay(context,data);
    }

    @JavascriptInterface
    public void WechatPay(String data) {

        try {
            // A missing partnerId, prepayId, nonceStr, timeStamp or sign key throws JSONException
            // before sendReq, so no payment request is sent and the error is only printed.
            JSONObject jsonObject = new JSONObject(data);

            IWXAPI wxapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
            // The app id is registered before sendReq, and the same id is set on the request.
            wxapi.registerApp("YOUR_WECHAT_APP_ID");

            PayReq request = new PayReq();;
            request.appId = "YOUR_WECHAT_APP_ID";
            request.partnerId = jsonObject.getString("partnerId");
            request.prepayId = jsonObject.getString("prepayId");
            // The package value is fixed; only the other signed fields come from the page.
            request.packageValue = "Sign=WXPay";
            request.nonceStr = jsonObject.getString("nonceStr");
            request.timeStamp = jsonObject.getString("timeStamp");
            request.sign = jsonObject.getString("sign");
            wxapi.sendReq(request);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ScanQRCode() {
        // Requires the context to be an Activity, since the scan helper is given an Activity.
        CameraUtils.ScanQRCode((Activity) context);
    }

    @JavascriptInterface
    public void GotoMain() {
        Intent mainIntent = new Intent();
        mainIntent.setClass(context, MainActivity.class);
        context.startActivity(mainIntent);
    }

    @JavascriptInterface
    public void SetStatusBarStyle(final String StatusBarStyle, final int IsStatusBar) {

        // Status bar changes must run on the main thread, so both status bar methods post their
        // work rather than calling WebUtils directly.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebUtils.SetStatusBarStyle(context, StatusBarStyle, IsStatusBar);

            }
        });
    }

    @JavascriptInterface
    public void SetStatusBarBgColor(final String StatusBarBgColor) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebUtils.SetStatusBarBgColor(context, StatusBarBgColor);

            }
        });
    }

    @JavascriptInterface
    public void ClearAppCache(){
        WebUtils.ClearAppCache(context);
    }

    @JavascriptInterface
    public String CacheSize(){
        return WebUtils.CacheSize(context);
    }

    @JavascriptInterface
    public String GetAliyunDeviceId(){
        // Returns the static value exactly as MainApplication holds it.
        return MainApplication.DeveiceID;
    }

    @JavascriptInterface
    public void SaveToSd(String data){
        WebUtils.SaveToSd(context,data);
    }

    @JavascriptInterface
    public void UploadVideo(){

    }

    @JavascriptInterface
    public void UploadVoice(){

    }

    @JavascriptInterface
    public String GetAppVersion(){
        return Function.getVersionName(context);
    }

    /**
     * Returns "1" when a network connection is available, otherwise "0".
     */
    @JavascriptInterface
    public String IsNet(){
        // The page receives the strings "1" or "0" rather than a boolean.
        if (Function.isNetConnected(context)){
            return "1";
        } else {
            return "0";
        }
    }

    @JavascriptInterface
    public String CachePicture(String Url){

        return WebUtils.CachePicture(context,Url);
    }

    @JavascriptInterface
    public void SetTitle(String Title){

        ((PublicWeb)context).SetTitle(Title);
    }

    @JavascriptInterface
    public int getStatusBarHeight(){

        return WebUtils.getStatusBarHeight(context);
    }

    @JavascriptInterface
    public void OCRIdCard(String intMode){

        OcrUtil.orcIDCard(context,intMode);
    }

    @JavascriptInterface
    public void OCRBankCard(){

        OcrUtil.orcBankCard(context);
    }

    @JavascriptInterface
    public void OnlineService(){

        WebUtils.meiQiaService(context);
    }

    @JavascriptInterface
    public void PhotoBrowser(String position,String imagesArray){

        WebUtils.imagePreview(context,position,imagesArray);
    }

    @JavascriptInterface
    public void OpenGyro(String key){

        ((PublicWeb)context).OpenGyro(key);
    }

    @JavascriptInterface
    public void CloseGyro(){

        ((PublicWeb)context).unregister();
    }

    /**
     * @param ACT_PKG
     */
    @JavascriptInterface
    public void OpenOtherApp(String ACT_PKG){

        // The shared MainApplication.Url is passed along with the package argument.
        WebUtils.OpenOtherApp(context,ACT_PKG,MainApplication.Url);
    }

    /**
     * @param userName
     * @param Url
     */
    @JavascriptInterface
    public void gotoWeChatMini(String userName, String Url){

        WebUtils.OpenWechatMiniProgram(context,userName,Url,MainApplication.Url);
    }

    /**
     * Base64 ----> Bitmap ----> file
     */
    @JavascriptInterface
    public void SaveBase64ImageToSd(String base64){
        // The Base64 text is converted to a Bitmap before saving. An IOException from saveFile is
        // only printed, and nothing tells the page whether the save failed.
        Bitmap bitmap = WebUtils.stringToBitmap(base64);
        try {
            WebUtils.saveFile(context,bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void PlayMusic(){
        // Only sets the shared flag; no playback starts here.
        MainApplication.isPlayer = true;
    }

    /**
     * {Url,ClickClose,WidthProportional,Duration,MaskColor}; missing optional keys keep their defaults.
     */
    @JavascriptInterface
    public void Drawer(final String json){
        // The cast requires a PublicWeb host, and the whole parse runs inside the posted Runnable
        // on the main thread.
        PublicWeb publicWeb = (PublicWeb) context;
        publicWeb.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Defaults apply unless the matching key is read successfully. For
                // {"Url":"a","Duration":"300"} the drawer gets Url "a", ClickClose "0",
                // WidthProportional "0.8", Duration "300" and the default mask colour.
                String Url = "";
                String ClickClose = "0";
                String WidthProportional = "0.8";
                String Duration = "600";
                String MaskColor = "80000000";

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // If "Url" is absent, getString throws, the remaining keys are never read, and
                    // the drawer still opens with an empty Url and all defaults.
                    Url = jsonObject.getString("Url");

                    // contains checks the raw JSON text, not the keys, so the name appearing
                    // anywhere in the string triggers a getString call.
                    if (json.contains("ClickClose"))
                    ClickClose = jsonObject.getString("ClickClose");

                    if (json.contains("WidthProportional"))
                    WidthProportional = jsonObject.getString("WidthProportional");

                    if (json.contains("Duration"))
                    Duration = jsonObject.getString("Duration");

                    if (json.contains("MaskColor"))
                    MaskColor = jsonObject.getString("MaskColor");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                 // Runs even after a JSONException, using whatever values were set before the
                 // failure.
                 publicWeb.Drawer(Url, ClickClose, WidthProportional, Duration, MaskColor);
            }
        });
    }

    @JavascriptInterface
    public void DrawerBack(){
        PublicWeb publicWeb = (PublicWeb) context;
        // The method reference runs DrawerBack on the main thread.
        publicWeb.runOnUiThread(publicWeb::DrawerBack);
    }


    @JavascriptInterface
    public String QRCodeBase64(String content){

        return Utils.QRCodeBase64(content);
    }

    @JavascriptInterface
    public String getClipboardContent(){
        return Utils.getClipboardContent(context);
    }

    @JavascriptInterface
    public void clearClipboard(){
        Utils.clearClipboard(context);
    }

    /**
     * {Url,ClickClose,Width,Height,MaskColor}
     */
    @JavascriptInterface
    public void PopupShow(final String json){

        // Unlike Drawer, a parse failure here skips ShowPop entirely. This method also calls
        // ShowPop on the bridge thread without posting it to the UI thread.
        try {
            JSONObject jsonObject = new JSONObject(json);
            String Url = jsonObject.getString("Url");
            String ClickClose = "0";
            String Width = "1";
            String Height = "1";
            String MaskColor = "80000000";

            if (json.contains("ClickClose"))
                ClickClose = jsonObject.getString("ClickClose");

            // As in Drawer, presence is tested on the raw text; a missing Width or Height stays
            // "1".
            if (json.contains("Width"))
                Width = jsonObject.getString("Width");

            if (json.contains("Height"))
                Height = jsonObject.getString("Height");

            if (json.contains("MaskColor"))
                MaskColor = jsonObject.getString("MaskColor");

            ((PublicWeb)context).ShowPop(Url,ClickClose,Width,Height,MaskColor);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void DestroyActivity(){
        ((PublicWeb)context).DestroyActivity();
    }

    @JavascriptInterface
    public void GoToVideo(String Url, String VdieoUrl){
        // The video address goes under the extra key "VdieoUrl" exactly as spelled, so the
        // receiving activity must read the same key.
        Intent intent = new Intent();
        intent.setClass(context, PublicVideoWeb.class);
        Bundle bundle = new Bundle();
        bundle.putString("Url",Url);
        bundle.putString("VdieoUrl",VdieoUrl);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void GoToMap(String Url){
        // Only the page Url is passed; PublicMapWeb receives no other extras.
        Intent intent = new Intent();
        intent.setClass(context, PublicMapWeb.class);
        Bundle bundle = new Bundle();
        bundle.putString("Url",Url);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * The id may arrive wrapped in double quotes; they are stripped.
     */
    @JavascriptInterface
    public void JumpMiniApp(String MiniAppId){
        // Removes every double quote, not only the outer ones: "\"abc\"" becomes abc. The id is
        // appended to the shared list on every call, so repeated jumps add duplicates.
        MainApplication.MiniAppId = MiniAppId.replace("\"","");
        MainApplication.MiniAppLocalList.add(MiniAppId.replace("\"",""));
        Intent intent = new Intent(context,MiniAppMainActivity.class);
        // NEW_TASK lets the start succeed even when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Distinct mini app ids in insertion order, comma separated.
     */
    @JavascriptInterface
    public String  MiniAppLocalList(){
        // Duplicates in the shared list are removed here, and each id keeps the position of its
        // first occurrence. For [a, b, a] the page gets "a,b". A null or empty list yields an
        // empty string.
        if (MainApplication.MiniAppLocalList != null) {
        List<String> MiniAppList = new ArrayList<String>(new LinkedHashSet(MainApplication.MiniAppLocalList));
            return TextUtils.join(",",MiniAppList);
        }
        return "";
    }

    @JavascriptInterface
    public void MiniAppDelete(){
        // Deletion is delegated entirely to WebUtils, and this method does not clear
        // MainApplication.MiniAppLocalList itself.
        WebUtils.MiniAppDelete(context);
    }
}
