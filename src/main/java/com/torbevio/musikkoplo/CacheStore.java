/*
 * Declares the operations on per-item cache state, keyed by download URI, plus a listener hook for
 * status changes; AudioCacheMap implements it.
 */
package com.torbevio.musikkoplo;

/**
 * The audio cache's items, keyed by the URI they are downloaded from.
 */
public interface CacheStore {

    interface CacheListener {
        /**
         * In AudioCacheMap this receives the key given to setItemStatus as id, together with the
         * new status.
         */
        void onStatusChanged(String id, CacheItem.Status status);
    }

    void setListener(CacheListener listener);

    boolean hasItem(String key);

    boolean isCached(String key);

    CacheItem.Status getItemStatus(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getItemTempPath(String key);

    void setItemPath(String key, String path);

    String getCacheDirectory();

    void setItemProgress(String key, int progress);

    CacheItem getItem(String key);

    void setItemStatusAndProgress(String key, int progress, CacheItem.Status status);
}
