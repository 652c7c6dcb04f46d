/*
 * Holds the context, Handler and Finishable that its subclass uses, and sends named events to the
 * Unity object "Canvas" as JSON.
 */
package com.dravarix.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class MessageBridge
{
    protected Context context;
    protected Handler handler;
    protected Finishable listener;

    public MessageBridge(Context activity, Handler handler, Finishable listener)
    {
        this.handler = handler;
        this.context = activity;
        this.listener = listener;
    }

    public void sendEvent(String eventName, String strValue)
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("name", eventName);
            // data is Base64 of strValue's default-charset bytes without line breaks, e.g. ""
            // stays ""; any exception is only printed and nothing is sent.
            String encodeStr = Base64.encodeToString(strValue.getBytes(), Base64.NO_WRAP);
            obj.put("data", encodeStr);
            UnityPlayer.UnitySendMessage("Canvas", "OnPlatEvent", obj.toString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
