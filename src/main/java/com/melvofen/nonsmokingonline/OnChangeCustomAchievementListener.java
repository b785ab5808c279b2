/*
 * Callback carrying the view and the stored custom achievement data for a change interaction.
 */
package com.melvofen.nonsmokingonline;

import android.view.View;

import com.melvofen.nonsmokingonline.data.CustomAchievementData;

public interface OnChangeCustomAchievementListener {
    void onChangeCustomAchievementInteraction(View view, CustomAchievementData customAchievementData);
}
