/*
 * Callback for choosing an achievement during widget setup, passing the view, the achievement and
 * a pair of integer colours.
 */
package com.melvofen.nonsmokingonline;

import android.util.Pair;
import android.view.View;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;

public interface OnWidgetAchievementItemListInteractionListener {
    void onListFragmentInteraction(View view, AchievementBase achievement,
                                   Pair<Integer, Integer> colorPair);
}
