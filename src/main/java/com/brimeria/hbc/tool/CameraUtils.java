/*
 * Starts photo capture, album picking and QR scanning. Photo requests carry a JSON string with
 * Width, Height and Quality, which are parsed into static MainApplication fields before WebUtils
 * opens the camera or album. uploadPhoto only offers a dialog that routes to one of those two
 * paths. Scanning launches the zxing embedded scanner with CustomCaptureActivity as its screen.
 */
package com.brimeria.hbc.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.brimeria.hbc.R;
import com.brimeria.hbc.main.MainApplication;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraUtils {

    public static void uploadPhoto(final Context context, final String str){
        new AlertDialog.Builder(context)
                .setTitle("选取照片方式")
                .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canemaPhoto(context,str);
                    }
                })
                .setNeutralButton("相册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        libraryPhoto(context,str);
                    }
                }).show();
    }

    /**
     * Camera capture needs mounted external storage; otherwise only a toast is shown.
     */
    public static void canemaPhoto(Context context,String str){
        if(Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)){
            try {
                JSONObject obj = new JSONObject(str);
                // Values arrive as strings: for example, Width "800", Height "600" and Quality
                // "0.8" set 800, 600 and 0.8f. A bad or missing value jumps to the catch, which
                // leaves fields assigned before it already changed and the camera unopened.
                MainApplication.photoWidth = Integer.parseInt(obj.getString("Width"));
                MainApplication.photoHeight = Integer.parseInt(obj.getString("Height"));
                MainApplication.photoQuality = Float.parseFloat(obj.getString("Quality"));
                // Photos go to the external files dir under ckb/Img, which is created on first
                // use. Each is named from Utils.getDate() with an _IMG.jpg suffix, and the File is
                // kept in MainApplication.imageFile.
                String imagePathDir = context.getExternalFilesDir(null).getPath() + "/ckb/Img";
                File dirFile = new File(imagePathDir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                // 原图
                MainApplication.imageFile = new File(dirFile,
                        Utils.getDate() + "_IMG.jpg");

                //直接拍照实现
                WebUtils.openCamera(context, MainApplication.imageFile.getPath(), context.getString(R.string.authorities));
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            ToastUtils.show("系统检测不到SD卡!");
        }
    }

    public static void libraryPhoto(final Context context, final String str){
        // Album picking first asks for the storage permission group; nothing is parsed or opened
        // until it is granted.
        XXPermissions.with(context).permission(Permission.Group.STORAGE).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                try {
                    JSONObject obj = new JSONObject(str);
                    MainApplication.photoWidth = Integer.parseInt(obj.getString("Width"));
                    MainApplication.photoHeight = Integer.parseInt(obj.getString("Height"));
                    MainApplication.photoQuality = Float.parseFloat(obj.getString("Quality"));
                    if (obj.has("PhotoCount")) {
                        Integer.parseInt(obj.getString("PhotoCount"));
                    }
                    WebUtils.librayPhoto(context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // Ordinary denials end silently; only a permanent denial shows the toast asking
                // the user to grant permission manually.
                if (never) {
                    // 被永久拒绝时提示用户手动授权
                    ToastUtils.show("拒绝授权，请手动添加海滨城APP应用存储权限");
                }
            }
        });

    }

    public static void ScanQRCode(Activity activity) {
        IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
        // CustomCaptureActivity replaces the library's default scan screen, and the result comes
        // back to activity's onActivityResult.
        intentIntegrator.setCaptureActivity(CustomCaptureActivity.class);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        intentIntegrator.initiateScan();
    }

}
