/*
 * Mutable container that bundles one user's profile parts, settings, transfers, custom
 * achievements and aggregated amounts in public fields, so they can travel as one object. The
 * no-arg constructor leaves every field null or zero.
 */
package com.melvofen.nonsmokingonline.data;

import java.util.List;

public class ProfileDataHolder {

    public DynamicProfileData dynamicProfileData;
    public TransfersDbHelper.TransfersAggregatedValue aggregatedRegularAmounts;
    public TransfersDbHelper.TransfersAggregatedValue aggregatedTotalPaidAmounts;
    public float aggregatedPaidPackageAmount;
    public long firstSavingsDate;
    public FixedProfileData fixedProfile;
    public LocaleProfileData localeProfile;
    public SettingsData settings;
    public List<TransferData> transferEntries;
    public List<CustomAchievementData> customAchievements;

    public ProfileDataHolder(){}

}
