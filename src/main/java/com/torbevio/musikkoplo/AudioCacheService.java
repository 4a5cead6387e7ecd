/*
 * Keeps an in-memory store of audio items keyed by source URI and exposes it to clients through
 * the CacheStore interface, forwarding each call to the current store. Downloading, saving and
 * loading are handed to other services started by intent (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader). Their results come back as broadcasts, which three inner receivers turn into
 * store updates and re-broadcasts under the AudioCache action names. Save and load share state: a
 * load asked for while a save runs waits in pendingLoadFileName until the save ends, and a
 * completed load replaces the store object. Status changes the store reports to mCacheListener
 * become STATUS_CHANGE broadcasts and are passed on to a client listener. Receivers are registered
 * in onCreate; onDestroy unregisters them, asks for a save of the last loaded file, then drops the
 * store.
 */
package com.torbevio.musikkoplo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method below delegates to cacheStore. When onDestroy has set the store to null,
 * each returns a neutral default instead: false, Status.NONE, an empty string or
 * CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Turns FileDownloader broadcasts into store updates and AudioCache broadcasts. Every branch
     * ignores a URI that is null, empty or not present in the current store.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torbevio.musikkoplo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.torbevio.musikkoplo.extra.FROM_URI");
                // Checking hasItem first means a URI missing from the current store gets no new
                // state, for example after a load has replaced the store during a download.
                if (fromUri != null && fromUri.length() > 0 && cacheStore.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.torbevio.musikkoplo.extra.TO_PATH");
                    cacheStore.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.torbevio.musikkoplo.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.torbevio.musikkoplo.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.torbevio.musikkoplo.extra.TO_PATH", toPath);
                    sendBroadcast(broadcastIntent);
                }
            }
            // Not chained to the DOWNLOADING test by else, but an intent carries a single action,
            // so at most one branch still runs.
            if("com.torbevio.musikkoplo.FileDownloader.broadcast.DOWNLOADED".equals(action))  {
                final String fromUri = intent.getStringExtra("com.torbevio.musikkoplo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheStore.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.torbevio.musikkoplo.extra.TO_PATH");
                    // The flag is set before the status, so anything reacting to the DOWNLOADED
                    // status change already finds the flag set.
                    cacheStore.setItemFlag(fromUri, true);
                    cacheStore.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // AUTOPLAY arrives from the downloader, which got it from startDownload's
                    // intent; it is passed back so the requester can decide whether to play. It
                    // defaults to false.
                    boolean autoPlay = intent.getBooleanExtra("com.torbevio.musikkoplo.extra.AUTOPLAY", false);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.torbevio.musikkoplo.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.torbevio.musikkoplo.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.torbevio.musikkoplo.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.torbevio.musikkoplo.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.torbevio.musikkoplo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.torbevio.musikkoplo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheStore.hasItem(fromUri)) {
                    // Apart from the status change, a cancelled download sends no AudioCache
                    // broadcast.
                    cacheStore.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            }
            else if ("com.torbevio.musikkoplo.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.torbevio.musikkoplo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheStore.hasItem(fromUri)) {
                    cacheStore.setItemStatus(fromUri, CacheItem.Status.ERROR);
                    // A message from the downloader travels in the FILE extra of the AudioCache
                    // ERROR broadcast; without one, broadcastError sends the same action with FILE
                    // empty.
                    final String errorMessage = intent.getStringExtra("com.torbevio.musikkoplo.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.torbevio.musikkoplo.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.torbevio.musikkoplo.extra.FILE", errorMessage);
                        sendBroadcast(broadcastIntent);
                    }
                    else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Ends a save started by saveCache. SAVED, CANCELLED and ERROR are each accepted only for the
     * name in savingFileName. Each then clears the saving state and starts any load that loadCache
     * deferred during the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torbevio.musikkoplo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.torbevio.musikkoplo.extra.FILENAME");
                // savingFileName holds one name, so a result for an earlier save whose name has
                // since been replaced is ignored.
                if (fileName != null && fileName.equals(savingFileName))
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.torbevio.musikkoplo.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.torbevio.musikkoplo.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    // isSaving must be false before loadCache runs below, because loadCache defers
                    // again while a save is marked running.
                    isSaving = false;
                    savingFileName = "";
                    // Process if pending has a filename
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // Example: a LOAD_CACHE for "b.dat" arriving during a save of "a.dat" sets
                        // pendingLoadFileName to "b.dat"; SAVED for "a.dat" then starts the load
                        // of "b.dat" here.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.torbevio.musikkoplo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.torbevio.musikkoplo.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    isSaving = false;
                    savingFileName = "";
                    // Process if pending has a filename
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.torbevio.musikkoplo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.torbevio.musikkoplo.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    isSaving = false;
                    savingFileName = "";
                    // Process if pending has a filename
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Ends a load started by loadCache, accepting only results for loadingFileName. On LOADED the
     * store is replaced by the map carried in the broadcast, and loadedFileName records the file
     * so onDestroy saves back to it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torbevio.musikkoplo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.torbevio.musikkoplo.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The loaded map becomes the store every delegating method and receiver uses
                    // from now on.
                    cacheStore = (AudioCacheMap) intent.getParcelableExtra("com.torbevio.musikkoplo.extra.AUDIO_CACHE");
                    // A queued load for the same file is dropped, since this result already
                    // satisfies it.
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // Observe cache
                    cacheStore.setListener(mCacheListener);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.torbevio.musikkoplo.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.torbevio.musikkoplo.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    isLoading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.torbevio.musikkoplo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.torbevio.musikkoplo.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // On cancel or error the current store stays as it was; only the loading state
                    // is reset.
                    broadcastCancelled(fileName);
                    isLoading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.torbevio.musikkoplo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.torbevio.musikkoplo.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Last file loaded successfully. It stays empty until a LOADED arrives, and saveCache ignores
     * empty names, so onDestroy saves nothing if no load has completed.
     */
    String loadedFileName = "";
    /**
     * Load requested while a save was running; empty when none. Only one is held, so a later
     * request replaces an earlier one.
     */
    String pendingLoadFileName = "";
    /**
     * Client callback, may be null; mCacheListener forwards status changes to it.
     */
    private CacheStore.CacheListener listener;
    /**
     * Replaced on each LOADED and set to null in onDestroy, which is why every use checks it
     * first.
     */
    CacheStore cacheStore;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean isSaving;
    /**
     * Name of the save in progress, empty when none. saveCache skips a second save of this name,
     * and the saver receiver matches results against it.
     */
    private String savingFileName;
    private boolean isLoading;
    private String loadingFileName;
    private final Handler mainHandler = new Handler();
    
    /**
     * Creating a store here lets the delegating methods work before onCreate; onCreate replaces it
     * only when it is null or the shared EMPTY instance.
     */
    public AudioCacheService() {
        cacheStore = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // EMPTY is compared by identity, so only that exact shared instance gets replaced.
        if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
            cacheStore = new AudioCacheMap();
        }
        // Listen for cache Status change
        cacheStore.setListener(mCacheListener);

        // Listen for FileDownloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbevio.musikkoplo.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.torbevio.musikkoplo.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.torbevio.musikkoplo.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.torbevio.musikkoplo.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, intentFilter);
        }
        
        // Listen for CacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbevio.musikkoplo.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.torbevio.musikkoplo.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.torbevio.musikkoplo.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, intentFilter);
            isSaving = false;
            savingFileName = "";
        }

        // Listen for CacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbevio.musikkoplo.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.torbevio.musikkoplo.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.torbevio.musikkoplo.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, intentFilter);
            isLoading = false;
            loadingFileName = "";
        }
    }

    /**
     * Android 13 (TIRAMISU) added the exported flag for runtime receivers; RECEIVER_NOT_EXPORTED
     * keeps broadcasts from other apps out. Older versions take no flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public final void setListener(CacheStore.CacheListener listener){
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so the result of the final save below is never received.
        // Because savingFileName is reset to empty here, saveCache does not skip that save as a
        // duplicate.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        // Save cache
        saveCache(loadedFileName);
        if (cacheStore != null) {
            cacheStore.setListener(null);
        }
        cacheStore = null;
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM only make sure the service is running.
     * SAVE_CACHE and LOAD_CACHE fall back to a default file name, and the results of DOWNLOAD and
     * DELETE are not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.torbevio.musikkoplo.AudioCache.action.START")) {
            // Nothing to do here
        }
        else if (action.equals("com.torbevio.musikkoplo.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.torbevio.musikkoplo.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE share this default, so a save and a load without a
                // name refer to the same file.
                fileName = "com.torbevio.musikkoplo_cache.dat";
            }
            saveCache(fileName);
        }
        else if (action.equals("com.torbevio.musikkoplo.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.torbevio.musikkoplo.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.torbevio.musikkoplo_cache.dat";
            }
            loadCache(fileName);
        }
        else if (action.equals("com.torbevio.musikkoplo.AudioCache.action.SET_ITEM")) {
            // Nothing to do here
        }
        else if (action.equals("com.torbevio.musikkoplo.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.torbevio.musikkoplo.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.torbevio.musikkoplo.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.torbevio.musikkoplo.extra.AUTOPLAY", false);
            // The boolean result is discarded, so a download refused for an empty URI or missing
            // network sends no broadcast from here.
            startDownload(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.torbevio.musikkoplo.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.torbevio.musikkoplo.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless a
        // new start intent arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again after all have unbound.
        return true;
    }

    final void broadcastStatusChange(String fromUri, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.torbevio.musikkoplo.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so a receiver can turn it back with Status.valueOf.
        intent.putExtra("com.torbevio.musikkoplo.extra.STATUS", status.name());
        intent.putExtra("com.torbevio.musikkoplo.extra.FILE", fromUri);
        sendBroadcast(intent);
    }
    
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.torbevio.musikkoplo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty here, unlike the downloader's ERROR re-broadcast, which puts the message
        // in FILE.
        intent.putExtra("com.torbevio.musikkoplo.extra.FILE", "");
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheStore != null)
            return cacheStore.hasItem(key);
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheStore != null)
            return cacheStore.isCached(key);
        return false;
    }

    @Override
    public final CacheItem.Status getItemStatus(String key) {
        if (cacheStore != null)
            return cacheStore.getItemStatus(key);
        return CacheItem.Status.NONE;
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheStore != null)
            cacheStore.setItemStatus(key, status);
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cacheStore != null)
            cacheStore.setItemFlag(key, flag);
    }

    @Override
    public final String getItemPath(String key) {
        if (cacheStore != null)
            return cacheStore.getItemPath(key);
        return "";
    }

    @Override
    public final String getItemFileName(String key) {
        if (cacheStore != null)
            return cacheStore.getItemFileName(key);
        return "";
    }

    @Override
    public final String getItemTempPath(String key) {
        if (cacheStore != null)
            return cacheStore.getItemTempPath(key);
        return "";
    }

    @Override
    public final void setItemPath(String key, String path) {
        if (cacheStore != null)
            cacheStore.setItemPath(key, path);
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheStore != null)
            return cacheStore.getCacheDirectory();
        return "";
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (cacheStore != null)
            cacheStore.setItemProgress(key, progress);
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cacheStore != null)
            return cacheStore.getItem(key);
        // With no store, a placeholder item from CacheItem.empty() is returned instead of null.
        return CacheItem.empty();
    }
    
    @Override
    public final void setItemStatusAndProgress(String key, int progress, CacheItem.Status status) {
        if (cacheStore != null)
            cacheStore.setItemStatusAndProgress(key, progress, status);
    }

    /**
     * Skips an empty name and a second save of the name already being saved. A save with a
     * different name while one runs replaces savingFileName, so results for the first are then
     * ignored. The store goes to the saver as a parcelable extra, cast to AudioCacheMap.
     */
    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheStore != null) {
                if (fileName.equals(savingFileName))
                    return;
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.torbevio.musikkoplo.extra.AUDIO_CACHE", (AudioCacheMap)cacheStore);
                intent.putExtra("com.torbevio.musikkoplo.extra.FILENAME", fileName);
                isSaving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    /**
     * A second load of the file already loading is ignored, and a load asked for during a save waits
     * in pendingLoadFileName until the save ends. The store is swapped only when LOADED arrives.
     * Does nothing once cacheStore is null.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheStore != null) {
                // The save check comes before the duplicate check, so any load asked for during a
                // save is deferred, even one for the file already loading.
                if (isSaving) {
                    pendingLoadFileName = fileName;
                    return;
                }
                if (fileName.equals(loadingFileName))
                    return;
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.torbevio.musikkoplo.extra.FILENAME", fileName);
                isLoading = true;
                loadingFileName = fileName;
                startService(intent);
                // Clears the queued name when this call is the deferred load starting.
                if (fileName.equals(pendingLoadFileName))
                    pendingLoadFileName = "";
            }
        }
    }

    /**
     * Returns true when the item is already cached with its file present (broadcasting
     * ALREADY_IN_CACHE) or when the download is handed to FileDownloader. Returns false with no
     * store, an empty URI or no network. A cached item whose file is missing falls through to a
     * new download.
     */
    public final boolean startDownload(final String fromUri, final boolean forceOverwrite, boolean autoplay) {
        if (cacheStore == null)
            return false;

        if (fromUri == null || fromUri.length() == 0)
            return false;
            
        // forceOverwrite skips this shortcut and always downloads again.
        if (!forceOverwrite && cacheStore.isCached(fromUri))
        {
            final String path = cacheStore.getItemPath(fromUri);
            if (new File(path).exists()) {
                cacheStore.setItemStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.torbevio.musikkoplo.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.torbevio.musikkoplo.extra.FROM_URI", fromUri);
                intent.putExtra("com.torbevio.musikkoplo.extra.TO_PATH", path);
                intent.putExtra("com.torbevio.musikkoplo.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        
        if (NetworkUtils.isNetworkAvailable()) {
            // QUEUED is set before the downloader starts; its broadcasts then move the item on to
            // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR through FileDownloaderReceiver.
            cacheStore.setItemStatus(fromUri, CacheItem.Status.QUEUED);
            // Create cache folder if it doesn't exists
            new File(cacheStore.getCacheDirectory()).mkdirs();
            // The item's path is set to its temp path and then read back for TO_PATH, so the store
            // and the downloader agree on the target file.
            final String toPath = cacheStore.getItemTempPath(fromUri);
            cacheStore.setItemPath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.torbevio.musikkoplo.extra.FROM_URI", fromUri);
            intent.putExtra("com.torbevio.musikkoplo.extra.TO_PATH", cacheStore.getItemPath(fromUri));
            intent.putExtra("com.torbevio.musikkoplo.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.torbevio.musikkoplo.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.torbevio.musikkoplo.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.torbevio.musikkoplo.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            return true;
        }

        return false;
    }

    /**
     * Returns true for a cached item even when its path is empty or its file is gone; returns
     * false with no store, an empty URI, no network or an uncached item. An existing file is
     * removed by FileDeleteTask, and its result is reported later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String fromUri)
    {
        if (cacheStore == null)
            return false;

        if (fromUri == null || fromUri.length() == 0)
            return false;

        if (NetworkUtils.isNetworkAvailable()) {
            if (cacheStore.isCached(fromUri))
            {
                final String filePath = cacheStore.getItemPath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    final File file = new File(filePath);
                    if (file.exists()) {
                        // File delete task
                        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                if (result) {
                                    // onDestroy may have dropped the store while the task ran
                                    if (cacheStore != null) {
                                        cacheStore.setItemFlag(fromUri, false);
                                        // After a delete, the item keeps its entry with the flag
                                        // cleared and the status READY.
                                        cacheStore.setItemStatus(fromUri, CacheItem.Status.READY);
                                    }
                                    Intent intent = new Intent();
                                    intent.setAction("com.torbevio.musikkoplo.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.torbevio.musikkoplo.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.torbevio.musikkoplo.extra.TO_PATH", filePath);
                                    sendBroadcast(intent);
                                }
                                else {
                                    // This ERROR broadcast carries ERROR_MESSAGE plus the URI in
                                    // FILE, a different layout from the other ERROR broadcasts.
                                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                    Intent intent = new Intent();
                                    intent.setAction("com.torbevio.musikkoplo.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.torbevio.musikkoplo.extra.ERROR_MESSAGE", errorMessage);
                                    intent.putExtra("com.torbevio.musikkoplo.extra.FILE", fromUri);
                                    sendBroadcast(intent);
                                }
                            }
                        });

                        deleteTask.execute(filePath);
                    }
                    else {
                        // When the file is already gone, the store is updated at once and no
                        // DELETED broadcast is sent.
                        cacheStore.setItemFlag(fromUri, false);
                        cacheStore.setItemStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Shared by the saver and loader receivers; FILENAME names the cache file whose save or load
     * was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.torbevio.musikkoplo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbevio.musikkoplo.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Attached to the store in onCreate and again after each load. It turns store status changes
     * into STATUS_CHANGE broadcasts first, then calls the client listener if one is set.
     */
    private final CacheStore.CacheListener mCacheListener = new CacheStore.CacheListener() {
        @Override
        public void onStatusChanged(final String id, final CacheItem.Status status) {
            broadcastStatusChange(id, status);
            if (listener != null)
                listener.onStatusChanged(id, status);
        }
    };
}
