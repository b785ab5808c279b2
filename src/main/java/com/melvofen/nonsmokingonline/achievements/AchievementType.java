/*
 * Categories used to group achievements; AchievementsContainer filters by them.
 */
package com.melvofen.nonsmokingonline.achievements;

public enum AchievementType {
    TotalAmountSaved,
    RegularCountSaved,
    AdditionalCountSaved,
    DonationsMade,
    Custom
}
