// Stand-in for WBShareCallBackActivity of the Umeng social share SDK (Weibo share callback),
// not the real library: this app only extends it (WBShareActivity). The share service is not
// rebuilt here, so it is a plain Activity that has no share result to pass on and closes.
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
