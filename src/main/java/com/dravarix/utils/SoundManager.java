/*
 * Preloads named WAV assets into a SoundPool and plays them by name, reporting load progress
 * through a MessageBridge. One instance is created by the two-argument getInstance; loadSounds
 * rebuilds the pool and starts loads, the load-complete listener records each status and calls
 * notifyProgress, and playSound plays only samples whose recorded status is 0. loadStatus uses -1
 * for a load that has not completed.
 */
package com.dravarix.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundManager
{
    /**
     * Created once and never reset here, so release leaves the same instance in place.
     */
    protected static SoundManager instance;
    protected Context context;
    protected MessageBridge callback;
    protected SoundPool soundPool;
    protected int pendingCount = 0;
    /**
     * soundIds maps requested names to sample ids; loadStatus maps sample ids to -1 while pending,
     * then to the status from the listener.
     */
    protected Map<String, Integer> soundIds = new HashMap<>();
    protected Map<Integer, Integer> loadStatus = new HashMap<>();

    public static SoundManager getInstance()
    {
        return instance;
    }

    /**
     * Context and callback are used only on the first call; later calls return the existing
     * instance unchanged.
     */
    public static SoundManager getInstance(Context context, MessageBridge callback)
    {
        if (instance == null)
        {
            instance = new SoundManager();
            instance.init(context, callback);
        }
        return instance;
    }

    public void init(Context context, MessageBridge callback)
    {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Clears both maps along with the pool so ids from an old pool cannot be played; always
     * returns false.
     */
    public boolean release()
    {
        if (soundPool != null)
        {
            soundPool.release();
            soundPool = null;
        }
        soundIds.clear();
        loadStatus.clear();
        return false;
    }

    public void loadSounds(List<String> sounds, int streamMax)
    {
        release();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            soundPool = new SoundPool.Builder().setMaxStreams(streamMax).build();
        }
        else
        {
            soundPool = new SoundPool(streamMax, AudioManager.STREAM_MUSIC, 0);
        }
        assert (soundPool != null);
        // The listener is set before any load starts; ids absent from loadStatus are ignored.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                FileHelper.logMessage("Sound load complete :" + sampleId + " s:" + status);
                if (loadStatus.containsKey(sampleId))
                {
                    loadStatus.put(sampleId, status);
                    notifyProgress();
                }
            }
        });
        // Counts the requested names whose asset opens; notifyProgress compares finished loads
        // against this total.
        pendingCount = sounds.size();
        for (String path : sounds)
            if (!loadSound(path))
                --pendingCount;
    }

    /**
     * Opens Sounds/<path>.wav from assets, e.g. "click" reads Sounds/click.wav, and returns false
     * if it cannot be opened. A duplicate name points soundIds at the newest id.
     */
    public boolean loadSound(String path)
    {
        if (soundPool == null)
        {
            FileHelper.logMessage("sound pool null");
            return false;
        }
        AssetFileDescriptor descriptor = null;
        try
        {
            descriptor = context.getAssets().openFd("Sounds/" + path + ".wav");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        if (descriptor != null)
        {
            int id = soundPool.load(descriptor, 1);
            try
            {
                descriptor.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            // Marked pending with -1 until onLoadComplete writes the real status.
            loadStatus.put(id, -1);
            soundIds.put(path, id);
            return true;
        }
        return false;
    }

    public boolean playSound(String path, float volume)
    {
        if (soundPool == null)
        {
            FileHelper.logMessage("sound pool null");
            return false;
        }
        if (soundIds.containsKey(path))
        {
            int streamId = 0;
            try
            {
                Integer soundId = soundIds.get(path);
                Integer status = loadStatus.get(soundId);
                // SoundPool reports status 0 for a successful load, so a pending or failed sample
                // is not played.
                if (soundId != null && status != null && status == 0)
                {
                    // Same volume on both channels, priority 1, no loop, normal rate; a stream id
                    // of 0 means playback did not start.
                    streamId = soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return streamId != 0;
        }
        else
        {
            FileHelper.logMessage("find null in sound map with path: " + path);
        }
        return false;
    }

    protected void notifyProgress()
    {
        int count = 0;
        // Failed loads count as finished too, since only the pending marker -1 is excluded.
        for (Integer res : loadStatus.values())
        {
            if (res != -1)
                ++count;
        }
        if (count == pendingCount)
        {
            callback.sendEvent("on_sound_finish", "");
        }
        else
        {
            // Percentage of finished loads, e.g. 3 of 8 gives 37 after truncation; it is sent as a
            // string.
            int per = (int) ((1.0f * count) / pendingCount * 100f);
            callback.sendEvent("on_sound_loaded", "" + per);
        }
    }
}
