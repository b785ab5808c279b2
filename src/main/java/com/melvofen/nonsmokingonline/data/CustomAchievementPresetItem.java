/*
 * Holds a preset custom achievement: a title, an image resource id and a money value. The full
 * constructor sets all three; the empty constructor leaves them at their defaults.
 */
package com.melvofen.nonsmokingonline.data;

public class CustomAchievementPresetItem {
    public String title;
    public int imageId;
    public float moneyValue;

    @SuppressWarnings("unused")
    public CustomAchievementPresetItem(){};

    public CustomAchievementPresetItem(String title, int imageId, float moneyValue){
        this.title = title;
        this.imageId = imageId;
        this.moneyValue = moneyValue;
    };
}
