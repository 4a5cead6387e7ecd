/*
 * Keeps per-URI cache state in a HashMap and converts it to and from a Parcel so it can travel in
 * intents and be stored by AudioCacheSaver and AudioCacheLoader. Writes go through item(), which
 * creates an entry for an unknown key. Reads go through getItem(), which returns a fresh empty
 * CacheItem without storing it, so reading never makes hasItem true. Only setItemStatus and
 * setItemStatusAndProgress notify the listener; changes to path, flag and progress are silent.
 */
package com.torbevio.musikkoplo;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache store: items by URI. Setters create the item of a new URI, getters of an unknown URI
 * give the empty item's values. Only the items are parcelled, not the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * A shared instance that starts with no items; anything set on it is seen by every holder of
     * EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheStore.CacheListener listener;

    /**
     * Get-or-create. A new key gets a CacheItem with its defaults (empty path, NONE, progress 0,
     * not cached), and it is stored before being returned so the caller's writes land in the map.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    @Override
    public void setListener(CacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).isCached();
    }

    @Override
    public CacheItem.Status getItemStatus(String key) {
        return getItem(key).getStatus();
    }

    @Override
    public void setItemStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        notifyStatus(key, status);
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        item(key).cached = flag;
    }

    @Override
    public String getItemPath(String key) {
        return getItem(key).getPath();
    }

    @Override
    public String getItemFileName(String key) {
        final String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    public String getItemTempPath(String key) {
        return new File(getCacheDirectory(), getItemFileName(key)).getPath();
    }

    @Override
    public void setItemPath(String key, String path) {
        item(key).path = path;
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.torbevio.musikkoplo/cache").getPath();
    }

    @Override
    public void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    @Override
    public CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setItemStatusAndProgress(String key, int progress, CacheItem.Status status) {
        // Progress is stored before the status change so that a listener calling getItem from
        // onStatusChanged already sees the new progress.
        item(key).progress = progress;
        setItemStatus(key, status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.item(in.readString());
                item.path = in.readString();
                // valueOf throws IllegalArgumentException for a name that is not in
                // CacheItem.Status, so renaming a constant stops parcels holding the old name from
                // being read.
                item.status = CacheItem.Status.valueOf(in.readString());
                item.progress = in.readInt();
                item.cached = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
