/*
 * Holds the custom achievement entries that AchievementsCacheHolder passes to the achievements
 * creator.
 */
package com.melvofen.nonsmokingonline.caching;

import com.melvofen.nonsmokingonline.data.CustomAchievementData;

import java.util.List;

public class CustomAchievementCache {

    public List<CustomAchievementData> allCustomAchievementEntries;
}
