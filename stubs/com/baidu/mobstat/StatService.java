package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for Baidu Mobile Statistics (Mtj), which no registry here serves. Analytics services are
 * not rebuilt: each call the app makes is accepted and does nothing, so nothing is tracked or sent.
 * The app only calls these when its manifest carries a non-blank BaiduMobAd_STAT_ID, which it does not.
 */
public final class StatService {
    private StatService() {}

    public static void init(Context context, String appKey, String channel) {}
    public static void enableDeviceMac(Context context, boolean enabled) {}
    public static void enableAppList(Context context, boolean enabled) {}
    public static void setOn(Context context, int flags) {}
    public static void setAuthorizedState(Context context, boolean authorized) {}
    public static void start(Context context) {}
    public static void autoTrace(Context context) {}
    public static void setOaid(Context context, String oaid) {}
    public static void onPageStart(Context context, String name) {}
    public static void onPageEnd(Context context, String name) {}
}
