/*
 * Shows the message board of one profile in a list and lets the signed-in user post to it. The
 * board is the signed-in user's own one, unless the host is a ProfileActivity, which supplies
 * another uid. The list is filled either straight from the cached entries or from a database read.
 * Only the database-read path then registers a change listener that adds or removes adapter items.
 * Added entries that arrive before a recycler view is set are parked in a queue, which the cached
 * path merges in later. While the fragment is resumed on the own board, received messages are
 * marked as read.
 */
package com.melvofen.nonsmokingonline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.data.BoardMessagesDbHelper;
import com.melvofen.nonsmokingonline.data.OnInsertEntryResultListener;
import com.melvofen.nonsmokingonline.data.OnProfileMessageDataResultListener;
import com.melvofen.nonsmokingonline.data.ProfileMessageData;
import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.notifications.NotificationPoster;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing the board messages of a profile as a list. Each entry is shown as a separate list item
 * which is accessed via a separate {@link ProfileMessageData} class.
 *
 */
public class ProfileBoardFragment extends TabFragment {

    public static final String TAG = "ProfileBoardFragment";
    /**
     * Handle of the change listener. At most one is kept, because registerMessagesChangedListener
     * removes the previous one first, and onDestroy removes it too.
     */
    private ListenerRegistration boardMessageListener;
    /**
     * Set by initRecyclerViewWithEntries. While it is null, the listener queues added entries and
     * drops removed ones instead of touching an adapter.
     */
    private RecyclerView initializedRecyclerView = null;
    /**
     * Added entries received before a recycler view existed. Null means nothing is queued;
     * initializeRecyclerView sets it back to null after merging.
     */
    private List<ProfileMessageData> queuedReceivedMessages;
    /**
     * True from onResume until onPause. The listener only marks new messages as read while this is
     * true.
     */
    private boolean fragmentActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The listener is removed before the fragment goes away, so the database no longer
        // delivers callbacks into a destroyed fragment and its stale recycler view.
        removeBoardSnapshotListener();
        super.onDestroy();
    }

    /**
     * Does nothing when no listener is registered. Nulling the field makes a repeated call, such
     * as the one before each new registration, a no-op.
     */
    private void removeBoardSnapshotListener() {
        if (boardMessageListener != null) {
            boardMessageListener.remove();
            boardMessageListener = null;
        }
    }

    @Override
    public void onResume() {
        // Set before the asynchronous refresh, so added messages delivered from now on are treated
        // as seen on the own board.
        fragmentActive = true;
        super.onResume();
        FragmentActivity activity = getActivity();
        // Refreshes the user and the cache. On success on the own board, it marks messages read
        // and clears posted notifications. With no user or a data error, it shows a toast and
        // closes the activity captured above.
        FirebaseUpdater.updateFirebaseUserAndCache(activity, false, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser) {
                // Once the user has left, no board is shown and getUidFromActivity would give the own uid
                if (getActivity() == null) return;
                // getUidFromActivity returns the ProfileActivity's uid, or the own uid elsewhere,
                // so only another profile's board counts as different.
                boolean viewDifferentBoard = !getUidFromActivity().equals(RootDbHelper.getCurrentUser().getUid());
                if(!viewDifferentBoard) {
                    //entering board of current user - mark all messages as seen
                    BoardMessagesDbHelper.getInstance().markReceivedMessagesAsRead();
                    NotificationPoster.removeNotifications(activity);
                }
            }
            @Override
            public void onFirebaseNoUserSignedIn() {
                CustomAchievementsFragment.showDatabaseErrorToast(activity);
                activity.finish();
            }
            @Override
            public void onFirebaseDataError(Exception ex) {
                CustomAchievementsFragment.showDatabaseErrorToast(activity);
                activity.finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentActive = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_profile_board, container, false);

        // The same setup runs on every creation and every tab selection, so the list and the send
        // handler are rebuilt each time.
        updateView(view);

        return view;
    }

    @Override
    protected void updateOnTabSelected() {
        View view = getView();
        if(view == null || getActivity() == null) {
            return;
        }

        updateView(view);
    }

    /**
     * Sets a fresh layout manager, fills the list, and replaces the send button's click listener.
     * Repeated calls therefore leave only one active handler.
     */
    private void updateView(final View view) {
        RecyclerView recyclerView = view.findViewById(R.id.profile_board_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        initializeRecyclerView(recyclerView);

        EditText enteredMessageEditText = view.findViewById(R.id.profile_board_message_entered);
        View button = view.findViewById(R.id.profile_board_button_send);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The timestamp is in whole seconds, for example 12_345 ms becomes 12. The author
                // is always the signed-in user, whichever board is shown.
                ProfileMessageData message = new ProfileMessageData(System.currentTimeMillis() / 1000, RootDbHelper.getCurrentUser().getUid(), enteredMessageEditText.getText().toString());
                // The field stays disabled while the write runs, so the same text can't be sent
                // twice. Only writeBoardMessageIntoDb's success, abort or cancel paths enable it
                // again.
                enteredMessageEditText.setEnabled(false);
                writeBoardMessageIntoDb(message, enteredMessageEditText);
            }
        });
    }

    private void initializeRecyclerView(RecyclerView recyclerView) {
        String boardForUid = getUidFromActivity();

        List<ProfileMessageData> allBoardEntries = DatabaseCacheHolder.Instance.DatabaseCache.allBoardEntries;
        // The cache shortcut needs all three conditions: a MainActivity host, the own board and a
        // loaded cache. In that case no change listener is registered here.
        if (getActivity() instanceof MainActivity && boardForUid.equals(RootDbHelper.getCurrentUser().getUid()) && allBoardEntries != null) {
            //Viewing the own board and data is already cached - no need to request a reload
            if(queuedReceivedMessages != null) {
                // Only queued entries missing from the cache are appended. The cached list is
                // changed in place, so the shared cache holds them from now on.
                List<ProfileMessageData> newMessages = filterNewMessages(queuedReceivedMessages, allBoardEntries);
                allBoardEntries.addAll(newMessages);
                queuedReceivedMessages = null;
            }
            initRecyclerViewWithEntries(allBoardEntries, boardForUid, recyclerView, false);
            return;
        }

        // The second argument tells the helper whether the board being read is the signed-in
        // user's own one.
        BoardMessagesDbHelper.getInstance().readAllEntries(boardForUid, boardForUid.equals(RootDbHelper.getCurrentUser().getUid()), new OnProfileMessageDataResultListener() {
            @Override
            public void onAdded(List<ProfileMessageData> boardEntries) {
                initRecyclerViewWithEntries(boardEntries, boardForUid, recyclerView, true);
            }
            @Override
            public void onRemoved(List<ProfileMessageData> boardEntries) {
            }
            @Override
            public void onError(Exception e) {
                // The dialog can't be cancelled, so the user must choose. Retry reruns the whole
                // initialization; abort closes the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.firebase_db_read_error_header)
                        .setMessage(R.string.firebase_db_read_error_text)
                        .setIcon(R.mipmap.ic_launcher_adaptive_round)
                        .setCancelable(false)
                        .setPositiveButton(R.string.firebase_db_write_question_try_again_button_repeat, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                initializeRecyclerView(recyclerView);
                            }
                        })
                        .setNegativeButton(R.string.firebase_db_write_question_try_again_button_abort, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getActivity().finish();
                            }
                        });
                builder.create().show();
            }
        });
    }

    private void initRecyclerViewWithEntries(List<ProfileMessageData> boardEntries, String boardForUid, RecyclerView recyclerView, boolean registerEntriesChangedListener) {
        // Logs the uid and the entry count before the adapter is built.
        Log.d(TAG, "Init recycler view for UID=" + boardForUid + ", messageEntries.Count=" + boardEntries.size());

        //the adapter works on a copy of the passed entries
        List<ProfileMessageData> boardEntriesCopy = new ArrayList<>(boardEntries);

        // The adapter gets the viewer's uid and the board's uid as separate values, since they
        // differ on another user's board.
        MyBoardMessagesRecyclerViewAdapter adapter = new MyBoardMessagesRecyclerViewAdapter(boardEntriesCopy, (AppCompatActivity) getActivity(), RootDbHelper.getCurrentUser().getUid(), boardForUid);
        recyclerView.setAdapter(adapter);
        // Scrolls to the newest entry at the end; for example, 5 entries scroll to position 4.
        recyclerView.scrollToPosition(boardEntries.size() - 1); //scroll to last element

        // Stored before the listener is registered, so its first onAdded updates this adapter
        // instead of queueing.
        this.initializedRecyclerView = recyclerView;

        // Only the database-read path passes true. The cached path relies on an existing listener
        // or none.
        if (registerEntriesChangedListener) {
            registerMessagesChangedListener(boardForUid);

        }
    }

    public void registerMessagesChangedListener(final String boardForUid) {
        //removing old listener
        removeBoardSnapshotListener();

        // The returned registration is kept so a later call or onDestroy can detach it.
        boardMessageListener = BoardMessagesDbHelper.getInstance().registerActivityScopedEntriesChangedListener(boardForUid, new OnProfileMessageDataResultListener() {
            @Override
            public void onAdded(List<ProfileMessageData> updatedEntries) {
                Log.d(TAG, "React on added board messages for UID=" + boardForUid + ", initializedRecyclerViewAvailable=" + (initializedRecyclerView != null) + ", updatedEntries.Count=" + updatedEntries.size());
                if(initializedRecyclerView == null) {
                    //queue the callback until the recycler view is available
                    queuedReceivedMessages = filterNewMessages(updatedEntries, queuedReceivedMessages);
                    return;
                }

                MyBoardMessagesRecyclerViewAdapter adapter = (MyBoardMessagesRecyclerViewAdapter) initializedRecyclerView.getAdapter();
                // Deliveries can repeat messages the adapter already shows. Only unseen ones are
                // added, for example 3 delivered with 2 shown gives 1.
                List<ProfileMessageData> updatedViewList = filterNewMessages(updatedEntries, adapter.getItems());
                // The result is null only when updatedEntries itself was null, which
                // filterNewMessages passes through on an empty adapter.
                if(updatedViewList == null || updatedViewList.isEmpty()) {
                    //nothing to refresh - return
                    return;
                }
                adapter.addToAdapterData(updatedViewList);
                adapter.notifyDataSetChanged();
                initializedRecyclerView.scrollToPosition(adapter.getItemCount() - 1); //scroll to last element

                //if messages were visited on the own board, mark these received messages as seen.
                boolean viewDifferentBoard = !boardForUid.equals(RootDbHelper.getCurrentUser().getUid());
                // Marking happens only when the user is actually looking at the own board, not in
                // the background or on someone else's board.
                if(fragmentActive && !viewDifferentBoard) {
                    BoardMessagesDbHelper.getInstance().markReceivedMessagesAsRead();
                }
            }

            @Override
            public void onRemoved(List<ProfileMessageData> updatedEntries) {
                Log.d(TAG, "React on removed board messages for UID=" + boardForUid  + ", initializedRecyclerViewAvailable=" + (initializedRecyclerView != null) + ", removedEntries.Count=" + updatedEntries.size());

                // Removals arriving before a recycler view exists are dropped; nothing is queued
                // for them.
                if(initializedRecyclerView == null) {
                    return;
                }

                MyBoardMessagesRecyclerViewAdapter adapter = (MyBoardMessagesRecyclerViewAdapter) initializedRecyclerView.getAdapter();
                adapter.removeFromAdapterData(updatedEntries);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e) {
                //Do nothing
            }
        });
    }

    /**
     * Two messages count as the same when their entered timestamp and text match; the author is
     * not compared. Existing [(10,"hi")] and new [(10,"hi"),(11,"hi")] give [(11,"hi")]. With a
     * null or empty existing list, the new list object itself is returned, not a copy. The nested
     * loops cost new times existing comparisons.
     */
    public List<ProfileMessageData> filterNewMessages(List<ProfileMessageData> newMessages, List<ProfileMessageData> existingMessages) {
        if(existingMessages == null || existingMessages.isEmpty()) {
            return newMessages;
        }
        List<ProfileMessageData> updatedEntries = new ArrayList<>();
        for (ProfileMessageData message : newMessages) {
            boolean alreadyExists = false;
            for(ProfileMessageData existingEntry : existingMessages) {
                if (existingEntry.getEnteredTimestamp() == message.getEnteredTimestamp() &&
                        existingEntry.getMessage().equals(message.getMessage())) {
                    alreadyExists = true;
                    break;
                }
            }
            Log.d(TAG, "Process message: \"" + message.getMessage() + "\", alreadyExists=" + alreadyExists);
            if(!alreadyExists) {
                //new message - add to updated list
                updatedEntries.add(message);
            }
        }
        return updatedEntries;
    }

    private void writeBoardMessageIntoDb(ProfileMessageData message, EditText enteredMessageEditText) {
        String boardForUid = getUidFromActivity();

        boolean writeOnOwnBoard = boardForUid.equals(RootDbHelper.getCurrentUser().getUid());
        // On the own board, the received time equals the entered time, so the user's own post
        // never counts as unread.
        if(writeOnOwnBoard) {
            //posting on own board - mark the message as read.
            message.setReceivedTimestamp(message.getEnteredTimestamp());
        }

        Log.d(TAG, "Post message to board profile with UID: " + boardForUid);
        // Success clears and enables the input. A failure offers a retry that resends the same
        // message object, with any received timestamp it already carries.
        BoardMessagesDbHelper.getInstance().insertEntry(message, boardForUid, new OnInsertEntryResultListener() {
            @Override
            public void onSuccess() {
                enteredMessageEditText.setText("");
                enteredMessageEditText.setEnabled(true);
            }

            @Override
            public void onError(Exception e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.firebase_db_write_profile_data_header)
                        .setMessage(R.string.firebase_db_write_profile_data_text)
                        .setIcon(R.drawable.baseline_person_white_24)
                        .setPositiveButton(R.string.firebase_db_write_question_try_again_button_repeat, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                writeBoardMessageIntoDb(message, enteredMessageEditText);
                            }
                        })
                        .setNegativeButton(R.string.firebase_db_write_question_try_again_button_abort, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                enteredMessageEditText.setEnabled(true);
                            }
                        })
                        // Dismissing the dialog with back or a tap outside aborts as well
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                enteredMessageEditText.setEnabled(true);
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Defaults to the signed-in user's uid. It also returns that uid when no activity is attached,
     * since getActivity() is then not a ProfileActivity.
     */
    private String getUidFromActivity() {
        String boardForUid = RootDbHelper.getCurrentUser().getUid();
        if (getActivity() instanceof ProfileActivity) {
            boardForUid = ((ProfileActivity) getActivity()).getUid();
        }
        return boardForUid;
    }
}
