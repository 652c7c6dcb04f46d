package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for Unity's player view (the engine is not rebuilt here). A message to the game is only
 * logged under the tag "Unity".
 */
public class UnityPlayer extends FrameLayout
{
    public UnityPlayer(Context context)
    {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        // Unity delivers this to the named GameObject's method; here nothing arrives.
        Log.d("Unity", gameObject + "." + method + " " + message);
    }
}
