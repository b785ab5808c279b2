/*
 * Defines a count-threshold achievement tagged RegularCountSaved; the count is stored as the
 * threshold count while the money threshold stays 0.
 */
package com.melvofen.nonsmokingonline.achievements;

public class AchievementRegularCount extends AchievementBase
{
    public static AchievementRegularCount create(AchievementLevel level,
                                                   int thresholdRegularCount,
                                                   int titleStringId,
                                                   int messageStringId)
    {
        // Supplies -1 for both image ids, so these achievements have no drawables unless a
        // subclass passes them.
        return new AchievementRegularCount(level, thresholdRegularCount, titleStringId, messageStringId,
                -1, -1);
    }
   protected AchievementRegularCount(AchievementLevel level,
                                     int thresholdRegularCount, int titleStringId, int messageStringId,
                                     int imageDrawableId, int imageBigDrawableId)
    {
        super(0, thresholdRegularCount, AchievementType.RegularCountSaved, level, 0,
                titleStringId, messageStringId, imageDrawableId, imageBigDrawableId);
    }
}
