/*
 * Turns a file saved earlier by AudioCacheSaver back into an AudioCacheMap and reports the outcome
 * by broadcast. Every reply echoes FILENAME so the receiver can match it to its request. A missing
 * file gives CANCELLED, a read failure gives ERROR, and success gives LOADED with the map in
 * AUDIO_CACHE.
 */
package com.torbevio.musikkoplo;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote into the app's file FILENAME and sends it
 * back in AUDIO_CACHE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.torbevio.musikkoplo.extra.FILENAME");
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torbevio.musikkoplo.extra.FILENAME", fileName);
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place that openFileOutput in AudioCacheSaver writes to.
        final File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            broadcastIntent.setAction("com.torbevio.musikkoplo.AudioCacheLoader.broadcast.CANCELLED");
        }
        else {
            try {
                final byte[] data = Files.readAllBytes(file.toPath());
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data, so it is rewound to
                // 0 to let createFromParcel start at the leading item count.
                parcel.setDataPosition(0);
                broadcastIntent.putExtra("com.torbevio.musikkoplo.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
                parcel.recycle();
                broadcastIntent.setAction("com.torbevio.musikkoplo.AudioCacheLoader.broadcast.LOADED");
            }
            catch (IOException e) {
                broadcastIntent.setAction("com.torbevio.musikkoplo.AudioCacheLoader.broadcast.ERROR");
            }
        }
        sendBroadcast(broadcastIntent);
    }
}
