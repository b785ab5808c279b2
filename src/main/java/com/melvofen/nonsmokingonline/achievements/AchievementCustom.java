/*
 * Models a user-defined money goal stored under a database id, with its own title and bitmap
 * instead of resource ids. Its level comes from the threshold through calculateLevel at
 * construction. It also carries a projected reach date and a highest paid amount, both set from
 * outside.
 */
package com.melvofen.nonsmokingonline.achievements;

import android.graphics.Bitmap;

import com.melvofen.nonsmokingonline.data.CustomAchievementData;

import java.util.Comparator;

public class AchievementCustom extends AchievementBase {

    public static final float THRESHOLD_SILVER = 1000;
    public static final float THRESHOLD_GOLD = 5000;

    private String databaseId;
    private String title;
    private Bitmap bitmap;
    private long futureReachDate;
    private float highestPaidAmount;

    public static AchievementCustom create(String databaseId, float thresholdMoneyValue, String title, Bitmap image) {
        return new AchievementCustom(databaseId, thresholdMoneyValue, title, image);
    }

    /**
     * Copies the base fields, including the reached date, plus the id, the bitmap reference and
     * the title; futureReachDate and highestPaidAmount are not copied and start at zero.
     */
    public AchievementCustom(AchievementCustom source) {
        super(source.getThresholdMoneyValue(), source.getThresholdCount(),
                source.getType(), source.getLevel(), source.getReachedDate(),
                source.getTitleStringId(), source.getMessageStringId(), source.getImageDrawableId(),
                source.getImageBigDrawableId());
        this.databaseId = source.getDatabaseId();
        this.bitmap = source.getBitmap();
        this.title = source.getTitle();
    }

    protected AchievementCustom(String databaseId, float thresholdMoneyValue, String title, Bitmap image) {
        // Passes 0 for the count threshold, the reached date and every resource id, so every
        // resource-id getter returns 0 for this kind.
        super(thresholdMoneyValue, 0 , AchievementType.Custom, calculateLevel(thresholdMoneyValue),
                0, 0, 0, 0, 0);
        this.databaseId = databaseId;
        this.bitmap = image;
        this.title = title;
    }

    /**
     * Lower bounds are inclusive: 999 gives Bronze, 1000 gives Silver, 4999 gives Silver and 5000
     * gives Gold; any amount below 1000, negatives included, is Bronze.
     */
    public static AchievementLevel calculateLevel(float amount) {
        if (amount < THRESHOLD_SILVER) {
            return AchievementLevel.Bronze;
        } else if (amount < THRESHOLD_GOLD) {
            return AchievementLevel.Silver;
        }
        return AchievementLevel.Gold;
    }

    /**
     * Sorts CustomAchievementData by amount in ascending order, using Float.compare so that equal
     * amounts compare as 0.
     */
    public static class ByAmountComparator implements Comparator<CustomAchievementData> {
        @Override
        public int compare(CustomAchievementData o1, CustomAchievementData o2) {
            return Float.compare(o1.amount, o2.amount);
        }
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getTitle() { return title; }

    public long getFutureReachDate() { return futureReachDate; }

    public void setFutureReachDate(long reachDate) { futureReachDate = reachDate; }

    public void setHighestPaidAmount(float amount) {
        highestPaidAmount = amount;
    }

    public float getHighestPaidAmount() {
        return highestPaidAmount;
    }
}
