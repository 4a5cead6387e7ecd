package com.torbevio.musikkoplo;

/**
 * One cached file's state: where it is, its status, its download progress and whether it is cached.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    String path = "";
    Status status = Status.NONE;
    int progress;
    boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getPath() {
        return path;
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isCached() {
        return cached;
    }
}
