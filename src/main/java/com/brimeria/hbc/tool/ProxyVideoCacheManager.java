/*
 * Hands out one shared instance whose getProxyUrl returns the given video address unchanged, so
 * callers play from the original URL.
 */
package com.brimeria.hbc.tool;

import android.content.Context;

/**
 * Gives the address the player should open for a video. No cache is kept here (the video cache
 * library is not part of this build), so the address is the video's own URL.
 */
public class ProxyVideoCacheManager {

    private static ProxyVideoCacheManager sharedProxy;

    private ProxyVideoCacheManager() {
    }

    public static ProxyVideoCacheManager getProxy(Context context) {
        // The instance is created on the first call; the context argument is not used.
        if (sharedProxy == null) {
            sharedProxy = new ProxyVideoCacheManager();
        }
        return sharedProxy;
    }

    public String getProxyUrl(String url) {
        return url;
    }
}
