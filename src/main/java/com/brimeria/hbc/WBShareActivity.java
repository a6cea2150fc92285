/*
 * Inherits all behavior from the library's share callback activity, adding nothing of its own.
 */
package com.brimeria.hbc;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
