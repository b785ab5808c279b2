/*
 * Callback for a tap on a transfer list row, passing the view, the transfer data and a description
 * string.
 */
package com.melvofen.nonsmokingonline;

import android.view.View;

import com.melvofen.nonsmokingonline.data.TransferData;

public interface OnTransferItemListInteractionListener {
    void onListFragmentInteraction(View view, TransferData transferData, String description);
}
