/*
 * Holds the state shared by every achievement kind: a money threshold, a count threshold, the
 * type, the level, the reached date and resource ids for texts and images. Subclasses fill it
 * through the protected constructor. Afterwards only the reached date and the money threshold can
 * change, through their setters.
 */
package com.melvofen.nonsmokingonline.achievements;

public abstract class AchievementBase
{
    private float mThresholdMoneyValue;
    /**
     * Count-based subclasses set this and leave the money threshold at 0, while money-based ones
     * do the reverse.
     */
    private int mThresholdCount;
    private AchievementType mType;
    private AchievementLevel mLevel;
    /**
     * Subclass constructors pass 0 here, except the AchievementCustom copy constructor, which
     * copies the source's value. After construction only setReachedDate changes it.
     */
    private long mReachedDate;
    private int mTitleStringId;
    private int mMessageStringId;
    private int mImageDrawableId;
    private int mImageBigDrawableId;

    protected AchievementBase(float thresholdMoneyValue, int thresholdCount,
                              AchievementType type,
                              AchievementLevel level,
                              long reachedDate,
                              int titleStringId, int messageStringId, int imageDrawableId, int imageBigDrawableId)
    {
        mThresholdMoneyValue = thresholdMoneyValue;
        mThresholdCount = thresholdCount;
        mType = type;
        mLevel = level;
        mReachedDate = reachedDate;
        mTitleStringId = titleStringId;
        mMessageStringId = messageStringId;
        mImageDrawableId = imageDrawableId;
        mImageBigDrawableId = imageBigDrawableId;
    }

    public float getThresholdMoneyValue() { return mThresholdMoneyValue; }

    public int getThresholdCount() { return mThresholdCount; }

    public AchievementType getType() { return mType; }

    public AchievementLevel getLevel() { return mLevel; }

    public long getReachedDate() { return mReachedDate; }

    public int getTitleStringId() { return mTitleStringId; }

    public int getMessageStringId() { return mMessageStringId; }

    public int getImageDrawableId() { return mImageDrawableId; }

    public int getImageBigDrawableId() { return mImageBigDrawableId; }

    /**
     * Within one level, AchievementsContainer's comparator puts larger values first, so an entry
     * still at the default 0 sorts after reached ones.
     */
    public void setReachedDate(long reachedDate) { mReachedDate = reachedDate; }

    /**
     * The level is not recomputed here, so an AchievementCustom whose amount moves across a level
     * boundary keeps the level chosen at construction.
     */
    public void setThresholdMoneyValue(float moneyValue) { mThresholdMoneyValue = moneyValue; }
}
