/*
 * Serializes the AudioCacheMap from AUDIO_CACHE with its own writeToParcel and writes the raw
 * bytes to the private file FILENAME. It then broadcasts SAVED or ERROR, with FILENAME attached.
 * AudioCacheLoader reads back this same byte layout.
 */
package com.torbevio.musikkoplo;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the parcelled AudioCacheMap from AUDIO_CACHE into the app's file FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.torbevio.musikkoplo.extra.FILENAME");
        final AudioCacheMap audioCache = intent.getParcelableExtra("com.torbevio.musikkoplo.extra.AUDIO_CACHE");
        Parcel parcel = Parcel.obtain();
        audioCache.writeToParcel(parcel, 0);
        // The bytes are taken before recycle, because recycle returns the Parcel to the pool and
        // it must not be used after that.
        final byte[] data = parcel.marshall();
        parcel.recycle();
        String action = "com.torbevio.musikkoplo.AudioCacheSaver.broadcast.SAVED";
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            out.write(data);
        }
        catch (IOException e) {
            action = "com.torbevio.musikkoplo.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torbevio.musikkoplo.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
