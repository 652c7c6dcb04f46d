package com.miui.zeus.mimo.sdk;

import android.content.Context;

/**
 * Stand-in for Xiaomi's Mimo ad SDK (the ad service is not rebuilt): init keeps the controller and
 * reports success; the personalized flag is kept as given.
 */
public class MimoSdk {
    public static boolean personalizedAdEnabled = true;
    public static MimoCustomController customController;

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static void setPersonalizedAdEnabled(boolean enabled) {
        personalizedAdEnabled = enabled;
    }

    public static void init(Context context, MimoCustomController controller, InitCallback callback) {
        customController = controller;
        callback.success();
    }
}
