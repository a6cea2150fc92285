/*
 * Hosts the QR scanner screen and returns a code to the caller in one of three ways.
 * CaptureManager runs camera decoding and receives the resume, pause, destroy, state and
 * permission callbacks forwarded from this activity. The user can also pick an album image, which
 * comes back with request code 188 and is decoded on a pool thread. A code can also be typed into
 * a popup. The album and typed paths both end in finishAndResult, which sets a result intent with
 * SCAN_RESULT extras and finishes.
 */
package com.brimeria.hbc.tool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.DecodeHintType;
import com.brimeria.hbc.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CustomCaptureActivity extends Activity {
    private DecoratedBarcodeView decoratedBarcodeView;
    private CaptureManager captureManager;
    private ImageView qrPhoto, qrFlash;
    private View back;
    private View info;
    /**
     * Tracks whether the torch is on, so the flash button knows which way to toggle and which icon
     * to show.
     */
    private boolean qrTorch = false;
    /**
     * Created on the first showEditDialog call and reused afterwards.
     */
    private PopupWindow alertEditInput;
    private TextView tvEditInput;
    private EditText editText;
    private TextView negative, positive;
    /**
     * Last code taken from an album image or typed input; parsePhoto writes it from its decoding
     * thread.
     */
    private String stCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_capture);
        decoratedBarcodeView = findViewById(R.id.dbv_custom);
        back = findViewById(R.id.back);
        info = findViewById(R.id.info);
        qrPhoto = findViewById(R.id.iv_qr_photo);
        qrFlash = findViewById(R.id.iv_qr_flash);
        tvEditInput = findViewById(R.id.manual_input);
        captureManager = new CaptureManager(this, decoratedBarcodeView);
        // initializeFromIntent reads the scan options passed by the caller; decode then starts
        // camera decoding.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();

        registerListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 188: 相册选图的请求码
        if (requestCode == 188) {
            Hashtable<DecodeHintType, String> hashtable = new Hashtable<>();
            hashtable.put(DecodeHintType.CHARACTER_SET, "UTF8"); // 设置二维码内容的编码
            // Only the first selected image is decoded; an empty or null selection leaves the
            // scanner running.
            List<LocalMedia> picList = PictureSelector.obtainSelectorList(data);
            if (picList != null && picList.size() > 0) {
                String picPath = picList.get(0).getRealPath();
                parsePhoto(picPath);
            }
        }
    }


    private void registerListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        qrPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebUtils.librayPhoto(CustomCaptureActivity.this);
            }
        });

        qrFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qrTorch) {
                    qrFlash.setImageResource(R.drawable.qrcode_falsh);
                    decoratedBarcodeView.setTorchOff();
                    qrTorch = false;
                } else {
                    qrFlash.setImageResource(R.drawable.qrcode_flash_open);
                    decoratedBarcodeView.setTorchOn();
                    qrTorch = true;
                }
            }
        });

        tvEditInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showEditDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded so the camera starts and stops together with the activity.
        captureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so CaptureManager can act on the camera permission result.
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the key first; only keys it does not handle fall through to the
        // default handling.
        return decoratedBarcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the input popup shows, touches do not reach the activity's own views. The popup is
        // a separate window, so it still receives its own touches.
        if (alertEditInput != null && alertEditInput.isShowing()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 调用第三方工具类,去解析二维码图片
     * 开启了线程解析，解析完成后返回结果
     */
    public void parsePhoto(final String path) {
        // With CallerRunsPolicy, a task that cannot be queued runs on the calling thread instead
        // of being rejected.
        ExecutorService scanService
                = new ThreadPoolExecutor(2, 5,
                3, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(100),
                new ThreadPoolExecutor.CallerRunsPolicy());
        scanService.submit(new Runnable() {
            @Override
            public void run() {
                /**解析本地二维码图片
                 * 参数一:传入的图片地址
                 * */
                stCode = QRCodeDecoder.syncDecodeQRCode(path);
                finishAndResult(stCode);
            }
        });
    }

    private void finishAndResult(String string){
        // Uses the same action and extra names as a zxing scan result, so the caller reads it like
        // a camera scan. SCAN_RESULT_FORMAT carries the code text, not a format name.
        final Intent resultIntent = new Intent("com.google.zxing.client.android.SCAN");
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        resultIntent.putExtra("SCAN_RESULT", string);
        resultIntent.putExtra("SCAN_RESULT_FORMAT", string);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Builds the input popup once, then binds the positive button again on each call and shows the
     * popup centred on the window.
     */
    public void showEditDialog() {
        if (alertEditInput == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_input, (ViewGroup) getWindow().getDecorView(), false);
            editText = view.findViewById(R.id.et_input);
            negative = view.findViewById(R.id.negative);
            positive = view.findViewById(R.id.positive);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertEditInput.dismiss();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Closes the soft keyboard opened by the focused EditText.
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
            alertEditInput = new PopupWindow();
            alertEditInput.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            alertEditInput.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            alertEditInput.setContentView(view);
            alertEditInput.setAnimationStyle(R.style.windowAnim2);
            // Focusable lets the EditText take keyboard input and lets the popup handle its own
            // touches.
            alertEditInput.setFocusable(true);
        }
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the typed text as-is; an empty field returns an empty string.
                stCode = String.valueOf(editText.getText());
                finishAndResult(stCode);
            }
        });
        alertEditInput.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
