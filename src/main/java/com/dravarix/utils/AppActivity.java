/*
 * Hosts the Unity player and routes its calls and activity events to a NativeCallHandler. onCreate
 * builds a main-thread Handler and the handler object, then replays the launch Intent; later
 * Intents and activity results reach the same object. Until onCreate has run, both entry points
 * return the caller's default.
 */
package com.dravarix.utils;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class AppActivity extends UnityPlayerActivity implements Finishable
{
    protected Handler mainHandler;
    protected NativeCallHandler bridge;

    public int CommC2PInt(String eventName, int intValue, String strValue)
    {
        if (bridge != null)
            return bridge.handleCommand(eventName, intValue, strValue);
        return intValue;
    }
    public String CommC2PStr(String eventName, String defStr, String strValue)
    {
        if (bridge != null)
            return bridge.queryValue(eventName, defStr, strValue);
        return defStr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FileHelper.initLogLevel(this);
        Log.d("GSDKs", "System SDK Version:" + Build.VERSION.SDK_INT);
        // 创建 Handler
        mainHandler = new Handler();
        // 初始化桥接对象
        bridge = new NativeCallHandler(this, mainHandler, this);
        // Runs only after bridge is assigned, so a data URI in the launch Intent can be reported
        // at once.
        bridge.handleNewIntent(getIntent()); // 处理启动信息
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // 保存最新的 Intent
        setIntent(intent);
        // Reads back through getIntent, which now returns the Intent saved just above.
        if (bridge != null)
            bridge.handleNewIntent(getIntent());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (bridge != null)
            bridge.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty, so the fini call that closeApp makes before finishing or exiting has no effect here.
     */
    @Override
    public void fini()
    {

    }
}
