/*
 * Callback interface with a single notification that a cache was updated.
 */
package com.melvofen.nonsmokingonline.caching;

public interface OnCacheUpdateListener {
    public void onCacheUpdated();
}
