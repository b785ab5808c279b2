/*
 * Callback for a tap on a community list row, passing the view and its user data.
 */
package com.melvofen.nonsmokingonline;

import android.view.View;

import com.melvofen.nonsmokingonline.data.UserData;

public interface OnCommunityItemListInteractionListener {
    void onListFragmentInteraction(View view, UserData item);
}
