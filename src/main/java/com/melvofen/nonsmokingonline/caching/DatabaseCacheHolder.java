/*
 * Keeps one DatabaseCache behind the static Instance; clear swaps in a holder whose cache is new
 * and empty.
 */
package com.melvofen.nonsmokingonline.caching;

public class DatabaseCacheHolder {
    public static Object globalLocker = new Object();

    public static DatabaseCacheHolder Instance = new DatabaseCacheHolder();

    public DatabaseCache DatabaseCache;

    public DatabaseCacheHolder() {
        DatabaseCache = new DatabaseCache();
    }

    static void clear() {
        Instance = new DatabaseCacheHolder();
    }
}
