/*
 * Binds a list of preset achievement items to rows inflated from fragment_preset_item, puts each
 * item's image resource and title into its row, and reports a tap to the listener with the tapped
 * view and the item bound to that row.
 */
package com.melvofen.nonsmokingonline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.data.CustomAchievementPresetItem;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CustomAchievementPresetItem} and makes a
 * call to the specified {@link OnPresetItemListInteractionListener}.
 */
public class MyPresetItemsRecyclerViewAdapter extends RecyclerView.Adapter<MyPresetItemsRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, not copied: the caller's later changes show up in getItemCount and in
     * later binds, though rows already on screen change only after the adapter is notified.
     */
    private final List<CustomAchievementPresetItem> mValues;
    /**
     * May be null; a tap is then ignored.
     */
    private final OnPresetItemListInteractionListener mListener;

    public MyPresetItemsRecyclerViewAdapter(List<CustomAchievementPresetItem> items, OnPresetItemListInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing the parent
        // still lets the row root's layout params apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_preset_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Kept on the holder because holders are reused for other positions as the list scrolls;
        // the click handler reads the item bound at tap time.
        holder.mItem = mValues.get(position);
        holder.mImageView.setImageResource(holder.mItem.imageId);
        holder.mTitleView.setText(holder.mItem.title);

        // A new listener replaces the old one on every bind; it captures the holder rather than
        // the position, so a tap reports whatever item the holder shows then.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(v, holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTitleView;
        public CustomAchievementPresetItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = view.findViewById(R.id.preset_item_image);
            mTitleView = view.findViewById(R.id.preset_item_title);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }
}
