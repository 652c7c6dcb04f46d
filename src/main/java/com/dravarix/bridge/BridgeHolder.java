/*
 * Keeps one UnityBridge in a static field, so every caller, including the WeChat callback
 * activity, reaches the same bridge and ShareHelper.
 */
package com.dravarix.bridge;

public class BridgeHolder {
    protected static UnityBridge instance;

    /**
     * The bridge is made on the first call and shared after that.
     */
    public static UnityBridge getInstance() {
        if (null == instance) {
            instance = new UnityBridge();
        }
        return instance;
    }
}
