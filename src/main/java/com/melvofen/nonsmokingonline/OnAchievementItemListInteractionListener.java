/*
 * Callback for a tap on an achievement list row, passing the tapped view and its achievement.
 */
package com.melvofen.nonsmokingonline;

import android.view.View;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;

public interface OnAchievementItemListInteractionListener {
    void onListFragmentInteraction(View view, AchievementBase achievement);
}
