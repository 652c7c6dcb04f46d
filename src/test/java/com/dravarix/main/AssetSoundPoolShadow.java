/*
 * Lets Robolectric sound tests load assets by routing descriptor loads through the path load that
 * the shadow tracks.
 */
package com.dravarix.main;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Stands in for the device's audio: an asset load acts as a path load that completes on the main
 * looper, as the device reports it later.
 */
@Implements(SoundPool.class)
public class AssetSoundPoolShadow extends ShadowSoundPool {
    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
        // The path is built from the descriptor's start offset, so notifyPathLoaded later names
        // the same load.
        final String path = "asset@" + afd.getStartOffset();
        int id = load(path, priority);
        // Because completion is posted, it arrives only when the test idles the main looper.
        new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(path, true));
        return id;
    }
}
