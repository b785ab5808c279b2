package com.melvofen.nonsmokingonline.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class LocaleHelper {
    /**
     * Abstraction for getting the current Phone locale. Required because of deprecation between
     * Android SDK < 24 and >= 24
     * @param context Context to refer to
     * @return Locale of current phone setting
     */
    @SuppressWarnings("deprecation") // that's the whole point of this
    public static Locale getLocaleWrapper(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getLocaleNew(context) : getLocaleLegacy(context);
    }

    private static Locale getLocaleLegacy(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * This only silences lint; the SDK check in getLocaleWrapper keeps older devices from calling
     * it.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getLocaleNew(Context context) {
        // Index 0 is the user's highest-priority locale in the list, matching what the single
        // legacy locale field reports.
        return context.getResources().getConfiguration().getLocales().get(0);
    }
}
