/*
 * Defines a count-threshold achievement for the number of donations made, tagged DonationsMade,
 * with a money threshold of 0 and a reached date of 0.
 */
package com.melvofen.nonsmokingonline.achievements;

public class AchievementDonationsMade extends AchievementBase
{
    public static AchievementDonationsMade create(AchievementLevel level,
                                                int thresholdDonationsMade,
                                                int titleStringId,
                                                int messageStringId)
    {
        // Both image ids are set to -1 here; only a subclass calling the protected constructor can
        // attach drawables.
        return new AchievementDonationsMade(level, thresholdDonationsMade, titleStringId, messageStringId, -1, -1);
    }

    protected AchievementDonationsMade(AchievementLevel level, int thresholdDonationsMade,
                                     int titleStringId, int messageStringId,
                                     int imageDrawableId, int imageBigDrawableId)
    {
        super(0, thresholdDonationsMade, AchievementType.DonationsMade, level, 0,
                titleStringId, messageStringId, imageDrawableId, imageBigDrawableId);
    }
}
