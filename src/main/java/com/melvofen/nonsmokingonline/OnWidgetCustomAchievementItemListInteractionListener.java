/*
 * Callback for choosing a custom achievement during widget setup, passing the view, its stored
 * data and a pair of integer colours.
 */
package com.melvofen.nonsmokingonline;

import android.util.Pair;
import android.view.View;

import com.melvofen.nonsmokingonline.data.CustomAchievementData;

public interface OnWidgetCustomAchievementItemListInteractionListener {
    void onListFragmentInteraction(View view, CustomAchievementData customAchievementData,
                                   Pair<Integer, Integer> colorPair);
}
