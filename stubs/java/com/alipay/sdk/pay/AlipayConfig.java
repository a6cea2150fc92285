// Stand-in for AlipayConfig, the merchant settings class that goes beside Alipay's SDK in an app
// (it is not in the served alipaysdk), not the real file. This build holds no merchant account:
// partner and seller are empty, so Alipay accepts no order and every payment ends unpaid.
// privateKey is a throwaway RSA key made for this build and registered nowhere; it is there only
// so SignUtils.sign returns a signature: the callers URL-encode that signature straight away and
// would stop with a NullPointerException on a null one.
package com.alipay.sdk.pay;

/**
 * Holds merchant settings as public static fields that are not final, so any code in the process
 * can read or replace them at run time, and every reader shares the same values.
 */
public class AlipayConfig {

    /** Merchant (partner) id: none in this build. */
    public static String partner = "";

    /** Seller account: none in this build. */
    public static String seller = "";

    /** PKCS#8 RSA private key in Base64 (throwaway, registered with no one). */
    public static String privateKey = "MIIEsqROTRTCTmdgoedC0o4CGUSTJXLQQfJyatEbGnAZVdIBESpqG6R9NFuha8Qp0hjh92JrgmnW"
            + "UsHXxE94V//HLrL8phh5aSIhwUCJiOw+E5+HA/Fbh0dG9jXHP47nDQA8FClwKjrQl9Rt+DjQA2FY"
            + "Xvs+ntp8EkmMke8kf034o59ccaiYLtiagNjcqnZ2wL62ByAJU9E8syL9H2lKvUq59R+GWzPEKBOV"
            + "gYERsx0NK9NfCldBALedYYYf4mQrjGUein2Imd6O2E7srRF+/UZYNnSpMnkB5ZZSr00D67zeHKzh"
            + "Ebnz0L2OATa4eaGwinRuqpXXHzP8FfyUfbDu8ldpoFFtMWgNDwqYthOrWeopChgbrr9JTUBON0zH"
            + "mk15SQP8tc6F++q1AxbdnNMUIZBqGZP4k5uou3v+ceU+BB7dB/Rces279Ciy9mv+I6Vuf+nglPeN"
            + "4YL+FVVNECC3Eqo7zN8Tt0PkhJP8P3I0R8vZWvXR1mrULdzuKXWc+kZJRS4ScjBw63siFZs5RJbK"
            + "Q+XiBdRcqZulq+dzB6I1ybF+wkjo07AdMcjJKMWt9yM37FmaUfBEEE6kbT4Pyg2mI1+CM2BNQUlY"
            + "wLMQKT56zhtsIRpsk4YBE4TClRYqii9Ejmbe2UMbGz6RukyiaWq5znHHzmRIUGZGXLAu1vFJ59rB"
            + "dn9jqKoLNcfVXX/u93uUPgLWJ8BemWdDrTso4w/jWdyV3C/f53e1uRTKsgtLbVwcj9wzgMZivwNJ"
            + "AOkg8V6D302JSBZ5+rfPidaGyrj4B3+SXGE4WGDSk40PiDDWQnca2SPc/qPfR3h4KeDxkrPV6Dn1"
            + "48I444WVBuw=";
}
