/*
 * Shows the cached transfer entries as a list tab and lets the user delete or edit one through a
 * dialog. onCreateView inflates a view without an adapter and asks FirebaseUpdater to refresh the
 * signed-in user and the cache. On success, updateView fills the RecyclerView from a copy of the
 * cache's allTransferEntries and wires the host's add-transaction button. If no user is signed in
 * or the data fails to load, a toast is shown and the host activity finishes. The fragment passes
 * itself to the adapter as its interaction listener, and onListFragmentInteraction builds the
 * dialog; a delete goes through TransfersDbHelper and then CacheUpdater.refreshCache.
 */
package com.melvofen.nonsmokingonline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.data.OnInsertEntryResultListener;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.melvofen.nonsmokingonline.data.TransfersDbHelper;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 * The fragment handles interactions with the list items itself.
 */
public class TransferItemsFragment extends TabFragment implements OnTransferItemListInteractionListener  {

    public static final String ARG_TRANSFER_ID = "TransferId";
    private OnTransferItemListInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TransferItemsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the list only while a view exists and the fragment is attached; before onCreateView
     * or after detaching, one of the checks fails and nothing happens.
     */
    @Override
    protected void updateOnTabSelected() {
        View v = getView();
        if(v != null) {
            if(getActivity() != null) {
                updateView(v);
            }
        }
    }

    private void updateView(View v) {
        // The inflated root must itself be the RecyclerView; for any other root the list is
        // skipped, but the button listener below is still set.
        if (v instanceof RecyclerView) {
            Context context = v.getContext();
            RecyclerView recyclerView = (RecyclerView) v;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter gets its own copy of the cached list, so later cache changes only appear
            // when updateView runs again and installs a new adapter.
            ArrayList<TransferData> completeList = new ArrayList<TransferData>(DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries);
            mListener = this;
            recyclerView.setAdapter(new MyTransferItemRecyclerViewAdapter(completeList, this));
        }

        // Set the click listener of the FAB.
        MainActivity activity = (MainActivity) getActivity();
        // Each run replaces the button's click listener, so after this tab updates, the button
        // opens AddTransactionActivity for a new entry; both the activity and its button may be
        // missing and are checked first.
        if(activity != null && activity.getFloatingActionButtonAddTransaction() != null) {
            activity.getFloatingActionButtonAddTransaction().setOnClickListener(new View.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(View v) {
                                                                                        // Launched with no entry, unlike the dialog's change
                                                                                        // button, which passes the tapped item and its
                                                                                        // description.
                                                                                        AddTransactionActivity.launch((BaseActivity) getActivity(), v);
                                                                                    }
                                                                                }
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_transferitem_list, container, false);

        // Retrieve the recyclerview and set the adapter
        // The list is filled asynchronously once user and cache are updated. The view returned
        // below starts without an adapter.
        FirebaseUpdater.updateFirebaseUserAndCache(getActivity(), false, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser) {
                updateView(view);
            }

            @Override
            public void onFirebaseNoUserSignedIn() {
                // With no signed-in user or a data error, a toast is shown and the host activity
                // is closed. A fragment detached by then does nothing.
                if(getActivity() == null)
                    return;
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }

            @Override
            public void onFirebaseDataError(Exception e) {
                // Handled the same way as having no signed-in user; the exception itself is not
                // used.
                if(getActivity() == null)
                    return;
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onListFragmentInteraction(final View view, final TransferData item, final String description) {
        // Show context menu to edit or delete the item from the database
        Log.d("TransferItemsFragment", "Showing context menu for Date=" + item.transferDate);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog is cancelable, so back or an outside tap closes it without changes; delete is
        // offered for every entry, and change only for some types.
        builder.setCancelable(true)
                .setTitle(R.string.transfers_entry_dialog_title)
                .setMessage(R.string.transfers_entry_dialog_message)
                // Set up the buttons
                .setPositiveButton(R.string.transfers_entry_dialog_button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Start deleting the entry
                        Log.d("TransferItemsFragment", "Deleting Transfer entry for Date=" + item.transferDate);
                        TransfersDbHelper dbHelper = TransfersDbHelper.getInstance(getActivity());
                        // The entry to delete is identified only by its type and date.
                        dbHelper.deleteEntry(item.transferType, item.transferDate, new OnInsertEntryResultListener() {
                            @Override
                            public void onSuccess() {
                                // The refreshed cache does not update the list shown here, because
                                // the adapter holds its own copy. The toast shows the removed
                                // value, packageAmount times pricePerPackage in the default
                                // currency format: for example, 2 packages at 6.50 gives 13.00.
                                // The text after the amount gets a leading space only if it is
                                // longer than two characters, so a short ending such as a period
                                // follows the amount directly.
                                CacheUpdater.refreshCache(getActivity());
                                // Show the information as a toast
                                Toast confirmationToast = Toast.makeText(getActivity(), getResources().getString(R.string.transfers_entry_status_deleted_beforeamount) + " " + StringFormatHelper.formatCurrencyValue(item.packageAmount * item.pricePerPackage) + (getResources().getString(R.string.transfers_entry_status_deleted_afteramount).length() <= 2 ? "" : " ") + getResources().getString(R.string.transfers_entry_status_deleted_afteramount), Toast.LENGTH_LONG);
                                confirmationToast.show();
                            }

                            @Override
                            public void onError(Exception e) {
                                // Show the information as a toast
                                Toast confirmationToast = Toast.makeText(getActivity(), getResources().getString(R.string.firebase_db_read_error_toast_text), Toast.LENGTH_LONG);
                                confirmationToast.show();
                            }
                        });
                    }
                });
        // Only transferType 3 and 2 get a change button, and any other type offers delete only;
        // both branches launch the editor the same way and differ only in the log text.
        if (item.transferType == 3) {
            builder.setNeutralButton(R.string.transfers_entry_dialog_button_change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Edit the entry manually
                    Log.d("TransferItemsFragment", "Changing Transfer entry for Date=" + item.transferDate);
                    // Passes the tapped view, the item and its description so the editor opens
                    // with this entry's values.
                    AddTransactionActivity.launch((BaseActivity) getActivity(), view, item, description);
                }
            });
        } else if (item.transferType == 2) {
            builder.setNeutralButton(R.string.transfers_entry_dialog_button_change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Edit the entry manually
                    Log.d("TransferItemsFragment", "Changing additional savings entry for Date=" + item.transferDate);
                    AddTransactionActivity.launch((BaseActivity) getActivity(), view, item, description);
                }
            });
        }

        // Show the context menu
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
