/*
 * Receives whether a background file delete succeeded.
 */
package com.torbevio.musikkoplo;

public interface FileDeleteCallback {
    void onDeleteResult(boolean result);
}
