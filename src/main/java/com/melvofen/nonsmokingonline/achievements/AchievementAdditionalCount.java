/*
 * Defines a count-threshold achievement tagged AdditionalCountSaved, with no money threshold and a
 * reached date of zero until setReachedDate is called.
 */
package com.melvofen.nonsmokingonline.achievements;

public class AchievementAdditionalCount extends AchievementBase
{
    public static AchievementAdditionalCount create(AchievementLevel level,
                                                    int thresholdAdditionalCount,
                                                    int titleStringId,
                                                    int messageStringId)
    {
        // The public factory passes -1 for both image ids, so achievements built here carry no
        // drawables; only a subclass can supply real ones through the protected constructor.
        return new AchievementAdditionalCount(level, thresholdAdditionalCount, titleStringId, messageStringId,
                -1, -1);
    }

    protected AchievementAdditionalCount(AchievementLevel level,
                                         int thresholdAdditionalCount, int titleStringId, int messageStringId,
                                         int imageDrawableId, int imageBigDrawableId)
    {
        super(0, thresholdAdditionalCount, AchievementType.AdditionalCountSaved, level, 0,
                titleStringId, messageStringId, imageDrawableId, imageBigDrawableId);
    }
}
