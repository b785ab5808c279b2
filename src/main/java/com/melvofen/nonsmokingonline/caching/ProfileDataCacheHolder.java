/*
 * Holds the signed-in user's profile parts in one process-wide instance reached through the static
 * Instance field. Startup code sets the fixed, dynamic and locale parts together with
 * updateProfileData, and the dynamic part can later be replaced on its own.
 */
package com.melvofen.nonsmokingonline.caching;

import com.melvofen.nonsmokingonline.data.DynamicProfileData;
import com.melvofen.nonsmokingonline.data.FixedProfileData;
import com.melvofen.nonsmokingonline.data.FullResolutionProfileData;
import com.melvofen.nonsmokingonline.data.LocaleProfileData;

public class ProfileDataCacheHolder {
    private FixedProfileData fixedProfileData;
    private DynamicProfileData dynamicProfileData;
    private LocaleProfileData localeProfileData;
    private FullResolutionProfileData fullResolutionProfileData;
    public static ProfileDataCacheHolder Instance = new ProfileDataCacheHolder();

    /**
     * Swaps in a new instance instead of resetting fields, so code still holding the old reference
     * keeps seeing the old data.
     */
    static void clear(){
        Instance = new ProfileDataCacheHolder();
    }

    public void updateProfileData(FixedProfileData fixedProfileData, DynamicProfileData dynamicProfileData, LocaleProfileData localeProfileData){
        this.fixedProfileData = fixedProfileData;
        this.dynamicProfileData = dynamicProfileData;
        this.localeProfileData = localeProfileData;
        // A fresh, empty full-resolution object is created on every full update, dropping whatever
        // was held before.
        this.fullResolutionProfileData = new FullResolutionProfileData();
    }

    public FixedProfileData getFixedProfileData() {
        return fixedProfileData;
    }

    public DynamicProfileData getDynamicProfileData() {
        return dynamicProfileData;
    }

    public LocaleProfileData getLocaleProfileData() {
        return localeProfileData;
    }

    public FullResolutionProfileData getFullResolutionProfileData() {
        return fullResolutionProfileData;
    }

    public void updateDynamicProfileData(DynamicProfileData dynamicProfileData) {
        this.dynamicProfileData = dynamicProfileData;
    }
}
