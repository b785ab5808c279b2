/*
 * Defines a count-threshold achievement for donation units spent. It is tagged with the same
 * DonationsMade type as AchievementDonationsMade, so type-based lookups in AchievementsContainer
 * return both kinds together.
 */
package com.melvofen.nonsmokingonline.achievements;

public class AchievementDonationUnitsSpent extends AchievementBase
{
    public static AchievementDonationUnitsSpent create(AchievementLevel level,
                                                       int thresholdUnitsSpent,
                                                       int titleStringId,
                                                       int messageStringId)
    {
        // As with the other count factories, both image ids are -1 and the money threshold is 0.
        return new AchievementDonationUnitsSpent(level, thresholdUnitsSpent, titleStringId, messageStringId,
                -1, -1);
    }
    protected AchievementDonationUnitsSpent(AchievementLevel level, int thresholdUnitsSpent,
                                            int titleStringId, int messageStringId,
                                            int imageDrawableId, int imageBigDrawableId)
    {
        super(0, thresholdUnitsSpent, AchievementType.DonationsMade, level, 0,
                titleStringId, messageStringId, imageDrawableId, imageBigDrawableId);
    }
}
