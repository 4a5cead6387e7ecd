package com.torbevio.musikkoplo;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.TreeSet;

/**
 * The start: Robolectric hosts the real AudioCacheService. Each word of -Dactions is sent through
 * onStartCommand as com.torbevio.musikkoplo.AudioCache.action.WORD (after "=": FILENAME for
 * SAVE_CACHE and LOAD_CACHE, FROM_URI otherwise), then every AudioCache broadcast is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        AudioCacheService service = createService();
        int printed = 0;
        for (String word : System.getProperty("actions", "START").trim().split("\\s+")) {
            final String[] parts = word.split("=", 2);
            Intent intent = new Intent("com.torbevio.musikkoplo.AudioCache.action." + parts[0]);
            if (parts.length > 1)
                intent.putExtra(parts[0].endsWith("_CACHE") ? "com.torbevio.musikkoplo.extra.FILENAME" : "com.torbevio.musikkoplo.extra.FROM_URI", parts[1]);
            System.out.println("> " + word);
            service.onStartCommand(intent, 0, 1);
            runStartedServices();
            printed = printBroadcasts(printed);
        }
        System.out.println("> onDestroy");
        service.onDestroy();
        runStartedServices();
        printBroadcasts(printed);
    }

    static AudioCacheService createService() {
        // AsyncTasks run at once; their results wait for the main looper as on a device
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Android's part: runs each service that startService asked for, and delivers the broadcasts
     * and AsyncTask results waiting on the main looper, until nothing is left.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        Intent next;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
                Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
            }
        } while (next != null);
    }

    private static int printBroadcasts(int from) {
        final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : sent.subList(from, sent.size())) {
            if (!intent.getAction().startsWith("com.torbevio.musikkoplo.AudioCache.broadcast."))
                continue;
            StringBuilder line = new StringBuilder(intent.getAction().substring("com.torbevio.musikkoplo.AudioCache.broadcast.".length()));
            final Bundle extras = intent.getExtras();
            for (String key : new TreeSet<>(extras.keySet()))
                line.append(' ').append(key.substring("com.torbevio.musikkoplo.extra.".length())).append('=').append(extras.get(key));
            System.out.println(line);
        }
        return sent.size();
    }
}
