/*
 * Receives WeChat callback intents and lets the shared ShareHelper's wxApi decode them, with this
 * activity as the event handler. It closes itself on every path.
 */
package com.dravarix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravarix.bridge.BridgeHolder;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat answers here; the answer goes to the bridge's registered ShareHelper.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest callback when the activity is reused.
        setIntent(intent);
        handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
        ShareHelper helper = BridgeHolder.getInstance().getShareHelper();
        // With no registered api, or an intent the api does not handle, the activity finishes at
        // once so no empty screen stays up.
        if (helper.wxApi == null || !helper.wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not acted on; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        BridgeHolder.getInstance().getShareHelper().onResponse(resp);
        finish();
    }
}
