package com.miui.zeus.mimo.sdk;

/**
 * Stand-in for the Mimo SDK's privacy controller: the app answers what the SDK may use.
 */
public abstract class MimoCustomController {
    public abstract boolean isCanUseWifiState();

    public abstract MimoLocation getMimoLocation();

    public abstract boolean isCanUseLocation();

    public abstract boolean alist();
}
