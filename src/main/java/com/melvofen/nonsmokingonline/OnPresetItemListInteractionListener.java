/*
 * Callback for choosing a custom achievement preset, passing the view and the chosen preset item.
 */
package com.melvofen.nonsmokingonline;

import android.view.View;

import com.melvofen.nonsmokingonline.data.CustomAchievementPresetItem;

public interface OnPresetItemListInteractionListener {
    void onListFragmentInteraction(View v, CustomAchievementPresetItem customAchievementPresetItem);
}
