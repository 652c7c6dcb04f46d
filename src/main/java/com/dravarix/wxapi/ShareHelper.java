/*
 * Connects the app to WeChat through its open SDK to share images and web pages. register must run
 * first: it stores the context, builds the IWXAPI from the static appId and listens for a refresh
 * broadcast that registers that appId again, while unregister drops the listener. The share
 * methods build a WXMediaMessage with a JPEG thumbnail from BitmapCompressor and send it to a chat
 * or the timeline. onResponse turns the send result into a toast on the stored context.
 */
package com.dravarix.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

// 此类负责与微信接入
public class ShareHelper {
    /**
     * Read by register and by each refresh broadcast, so it must be set before register is called.
     */
    public static String appId = "";
    public static String appSecret = "";
    protected static String logTag = "MicroMsg.WX";
    protected Context context;
    protected BroadcastReceiver receiver;
    protected IWXAPI wxApi;

    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void register(Context context) {
        unregister();
        this.context = context;
        wxApi = WXAPIFactory.createWXAPI(context, appId, true);
        wxApi.registerApp(appId);

        // A later register call drops the receiver from the earlier context and registers a new
        // one with this context.
        if (receiver == null) {
            // 接收信号以更新微信接口AppId
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Uses whatever appId holds when the broadcast arrives, so a changed static
                    // value is picked up here.
                    wxApi.registerApp(appId);
                }
            };
            context.registerReceiver(receiver,
                    new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        }
    }

    public void onResponse(BaseResp resp) {
        // Other response types are ignored, and the toast uses the context last given to register.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            Toast toast;
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    toast = Toast.makeText(context, "分享完成", Toast.LENGTH_SHORT);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    toast = Toast.makeText(context, "分享取消", Toast.LENGTH_SHORT);
                    break;
                default:
                    toast = Toast.makeText(context, "分享错误:" + resp.errCode, Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }

    public void shareImage(String path, String title, String description, String type) {
        Bitmap imageBitmap = null;
        try {
            // A missing file, a decode failure or a thrown exception all leave imageBitmap null
            // and end the call with nothing sent.
            if (new File(path).exists()) {
                imageBitmap = BitmapFactory.decodeFile(path);
            }
        } catch (Exception ignored) {
        }

        if (imageBitmap == null) {
            return;
        }

        WXImageObject imageObject = new WXImageObject(imageBitmap);
        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.title = title;
        mediaMessage.description = description;
        mediaMessage.mediaObject = imageObject;

        // The full image is squeezed to 150x150 without keeping its aspect ratio, and the
        // compressor then frees this thumbnail.
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(imageBitmap, 150, 150, true);
        // createScaledBitmap can return the source itself, and recycling it in that case would
        // also destroy the thumbnail.
        if (thumbBitmap != imageBitmap) {
            imageBitmap.recycle();
        }
        mediaMessage.thumbData = BitmapCompressor.compressToLimit(thumbBitmap, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "";
        req.message = mediaMessage;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // Only the exact string WXSceneTimeline picks the timeline, and any other value shares to
        // a chat.
        if (type.compareTo("WXSceneTimeline") == 0) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        wxApi.sendReq(req);

    }

    public void shareWebpage(String url, String title, String description, String type, Bitmap thumbBitmap) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);
        mediaMessage.title = title;
        mediaMessage.description = description;
        if (thumbBitmap != null) {
            // The caller's bitmap is recycled here and must not be used after this call.
            mediaMessage.thumbData = BitmapCompressor.compressToLimit(thumbBitmap, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "";
        req.message = mediaMessage;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        if (type.compareTo("WXSceneTimeline") == 0) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        wxApi.sendReq(req);
    }
}
