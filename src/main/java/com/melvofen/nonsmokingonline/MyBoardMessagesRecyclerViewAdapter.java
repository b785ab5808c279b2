/*
 * Shows board messages as chat-style bubbles. Each bind styles the bubble by whether the sender is
 * the current user, the board owner or someone else, and builds a matching dialog shown on click.
 * That dialog deletes the viewer's own message, or opens the sender's profile; when the viewer
 * owns the board it can delete other users' messages too. Sender names and thumbnails come from
 * the shared user cache in DatabaseCacheHolder. Deletions go through BoardMessagesDbHelper, which
 * reports failure with a toast. The list changes only through the set, add and remove methods,
 * none of which notify the RecyclerView, so the caller must do that.
 */
package com.melvofen.nonsmokingonline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.data.BoardMessagesDbHelper;
import com.melvofen.nonsmokingonline.data.OnInsertEntryResultListener;
import com.melvofen.nonsmokingonline.data.ProfileMessageData;
import com.melvofen.nonsmokingonline.data.UserData;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a ProfileMessageData
 */
public class MyBoardMessagesRecyclerViewAdapter extends RecyclerView.Adapter<MyBoardMessagesRecyclerViewAdapter.ViewHolder> {

    /**
     * Holds whatever list the caller passed in; add and remove change that same list in place.
     */
    private List<ProfileMessageData> mValues;
    private AppCompatActivity activity;
    /**
     * The user whose board is shown; deletions are sent under this id.
     */
    private String boardOwnerUid;
    private String currentUid;

    public MyBoardMessagesRecyclerViewAdapter(List<ProfileMessageData> items, AppCompatActivity activity, String currentUid, String boardUid) {
        mValues = items;
        this.activity = activity;
        this.currentUid = currentUid;
        this.boardOwnerUid = boardUid;
    }

    /**
     * Swaps the reference only; the old list is left untouched.
     */
    public void setAdapterData(List<ProfileMessageData> boardMessageEntries) {
        mValues = boardMessageEntries;
    }

    public void addToAdapterData(List<ProfileMessageData> boardMessageEntries) {
        mValues.addAll(boardMessageEntries);
    }

    /**
     * A message is matched by entered timestamp plus message text, and only the first match is
     * removed for each entry. The break is needed because removing from the list inside its
     * for-each loop would throw ConcurrentModificationException on the next step.
     */
    public void removeFromAdapterData(List<ProfileMessageData> boardMessageEntries) {
        for (ProfileMessageData removeEntry : boardMessageEntries) {
            for (ProfileMessageData currentEntry : mValues) {
                if (currentEntry.getEnteredTimestamp() == removeEntry.getEnteredTimestamp() &&
                        currentEntry.getMessage().equals(removeEntry.getMessage())) {
                    mValues.remove(currentEntry);
                    break;
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_profile_board_item, parent, false);
        return new ViewHolder((LinearLayout) view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Declared final so the dialog and click callbacks can capture it.
        final ProfileMessageData data = mValues.get(position);
        holder.mItem = data;

        Context context = holder.mView.getContext();
        HashMap<String, UserData> allUserEntries = DatabaseCacheHolder.Instance.DatabaseCache.allUserEntries;
        // Default right margin, used as is for the current user's own messages.
        int messageMargin = 0;

        // Scale from dp to pixels: 32 * density on a 2.0 screen gives a 64 px margin.
        float density = context.getResources().getDisplayMetrics().density;

        holder.mMessageTextView.setText(data.getMessage());

        String formattedDate = formatDateText(data.getEnteredTimestamp());
        holder.mTimestampView.setText(formattedDate);

        // Customize message entry element and it's dialog based on whether the sender is the current user or not.
        AlertDialog.Builder builder = null;
        int leftMargin = 0;
        int rightMargin = messageMargin;
        int gravity = Gravity.LEFT;

        // The current user's own message goes on the right in blue with a 32 dp left margin. Its
        // dialog offers deletion, which is checked before the board-owner case, so owners viewing
        // their own board get this branch.
        if (data.getUid().equals(currentUid)) {
            gravity = Gravity.RIGHT;
            leftMargin = (int) (32 * density);
            holder.mParentView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_rectangle_blue));
            holder.mMessageTextView.setTextColor(ContextCompat.getColor(context, R.color.colorBright));

            builder = new AlertDialog.Builder(context);
            builder.setCancelable(true)
                    .setTitle(R.string.board_message_delete_dialog_title)
                    .setMessage(R.string.board_message_delete_dialog_message)
                    .setPositiveButton(R.string.board_message_delete_dialog_button_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            BoardMessagesDbHelper dbHelper = BoardMessagesDbHelper.getInstance();
                            // Success needs no action here; the list is not changed by this
                            // callback.
                            dbHelper.deleteEntry(data, boardOwnerUid, new OnInsertEntryResultListener() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(Exception e) {
                                    Toast.makeText(context, context.getResources().getString(R.string.firebase_db_read_error_toast_text), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.board_message_delete_dialog_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
        } else if (data.getUid().equals(boardOwnerUid)) {
            rightMargin = (int) (32 * density);
            holder.mParentView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_rectangle_white));
            holder.mMessageTextView.setTextColor(ContextCompat.getColor(context, R.color.colorBackground));

            holder.mParentView.setOnClickListener(null);
        } else {
            rightMargin = (int) (32 * density);
            holder.mParentView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_rectangle_gray));
            holder.mMessageTextView.setTextColor(ContextCompat.getColor(context, R.color.colorBright));

            String senderName = "";
            if (allUserEntries.containsKey(data.getUid())) {
                UserData userData = allUserEntries.get(data.getUid());
                senderName = ": " + userData.getProfileName();
            }

            builder = new AlertDialog.Builder(context);
            builder.setCancelable(true)
                    .setTitle(context.getResources().getString(R.string.board_message_other_user_dialog_title_prefix) + senderName)
                    .setMessage(R.string.board_message_other_user_dialog_message)
                    .setPositiveButton(R.string.board_message_other_user_dialog_button_board, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProfileActivity.launch(activity, holder.mParentView, data.getUid(), 1);
                        }
                    })
                    .setNegativeButton(R.string.board_message_other_user_dialog_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
        }

        // Reached only when the viewer owns the board and the sender is neither owner nor viewer,
        // so the else branch above always built the builder. setNegativeButton replaces its cancel
        // button with a delete button.
        if (currentUid.equals(boardOwnerUid) && !data.getUid().equals(boardOwnerUid)) {
            builder.setNegativeButton(R.string.board_message_other_user_dialog_button_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    BoardMessagesDbHelper dbHelper = BoardMessagesDbHelper.getInstance();

                    dbHelper.deleteEntry(data, boardOwnerUid, new OnInsertEntryResultListener() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            Toast.makeText(context, context.getResources().getString(R.string.firebase_db_read_error_toast_text), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }

        // builder stays null only for messages written by the board owner while another user views
        // the board, so there alertDialog is null and a click does nothing.
        final AlertDialog alertDialog = (builder != null) ? builder.create() : null;

        // Set on every bind so a recycled row never keeps an earlier row's dialog.
        holder.mParentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null)
                    alertDialog.show();
            }
        });

        // Users missing from the cache get a blank sender name and no picture.
        if (allUserEntries.containsKey(data.getUid())) {
            UserData userData = allUserEntries.get(data.getUid());

            holder.mSenderView.setText(userData.getProfileName());

            byte[] byteArray = userData.getPictureThumbnail();

            // A null or empty thumbnail hides the picture with GONE, so it takes no space.
            if (byteArray != null && byteArray.length > 0) {
                Bitmap bmp = CustomAchievementActivity.getBitmapFromByteArray(byteArray);

                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mImageView.setImageBitmap(bmp);
            } else {
                holder.mImageView.setVisibility(View.GONE);
            }
        } else {
            holder.mSenderView.setText("");
            holder.mImageView.setVisibility(View.GONE);
        }

        // New layout params on each bind so gravity and margins from the row's earlier message
        // don't carry over.
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewParams.gravity = gravity;
        viewParams.leftMargin = leftMargin;
        viewParams.rightMargin = rightMargin;

        holder.mParentView.setLayoutParams(viewParams);
    }

    /**
     * The timestamp is in seconds; 0 or less gives "-". A message from today shows only its time,
     * while one from any other day shows its date. Comparing the formatted date strings decides
     * "today".
     */
    private String formatDateText(long timestamp) {
        String result = "-";

        if (timestamp <= 0)
            return result;

        Date date = new Date(timestamp * 1000);
        Date today = new Date(System.currentTimeMillis());

        result = StringFormatHelper.formatDateValue(date);

        if (result.equals(StringFormatHelper.formatDateValue(today)))
            result = StringFormatHelper.formatTimeValue(date);

        return result;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ProfileMessageData> getItems() {
        return mValues;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout mView;
        public final LinearLayout mParentView;
        public final ImageView mImageView;
        public final TextView mSenderView;
        public final TextView mTimestampView;
        public final TextView mMessageTextView;

        public ProfileMessageData mItem;

        public ViewHolder(LinearLayout view) {
            super(view);
            mView = view;
            mParentView = view.findViewById(R.id.board_message_parent);
            mImageView = view.findViewById(R.id.board_message_image);
            mSenderView = view.findViewById(R.id.board_message_sender);
            mTimestampView = view.findViewById(R.id.board_message_timestamp);
            mMessageTextView = view.findViewById(R.id.board_message_text);
        }

        /**
         * Uses mItem, which is set only once the holder has been bound.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + mItem.getUid()
                    + " / " + mItem.getEnteredTimestamp()
                    + "'";
        }
    }
}
