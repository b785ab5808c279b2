/*
 * Binds a list of achievements to rows inflated from the achievement item layout. Each bind fills
 * the reached date, a star picked by the achievement's type and level, an amount, a title, a
 * message and a picture. It then attaches a click listener that passes the row view and that row's
 * achievement to the listener. Custom achievements, whose string and drawable ids are 0, fall back
 * to their own title and bitmap. The list is kept as the same reference the caller passed in, so
 * the caller's later changes show up on the next bind.
 */
package com.melvofen.nonsmokingonline;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;

import java.util.Date;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link AchievementBase} and makes a call to the
 * specified {@link OnAchievementItemListInteractionListener}.
 */
public class MyAchievementsRecyclerViewAdapter extends RecyclerView.Adapter<MyAchievementsRecyclerViewAdapter.ViewHolder> {

    /**
     * Read by position in onBindViewHolder, and its size is the item count.
     */
    private final List<AchievementBase> mValues;
    /**
     * May be null, in which case row clicks do nothing.
     */
    private final OnAchievementItemListInteractionListener listener;

    public MyAchievementsRecyclerViewAdapter(List<AchievementBase> items, OnAchievementItemListInteractionListener listener) {
        mValues = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_achievement_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder because the click listener reads holder.mItem when clicked, so a
        // recycled row reports the item it currently shows.
        holder.mItem = mValues.get(position);

        // The reached date is in seconds, and 0 or less means not reached yet; times 1000 gives
        // milliseconds for Date, e.g. 1,600,000,000 s becomes 1,600,000,000,000 ms.
        if (holder.mItem.getReachedDate() > 0) {
            String dateReached = StringFormatHelper.formatDateValue(new Date(holder.mItem.getReachedDate() * 1000));

            holder.mDateReachedText.setText(dateReached);
        } else {
            // Cleared because holders are recycled and would otherwise keep an earlier row's date.
            holder.mDateReachedText.setText("");
        }

        setStarImage(holder.mItem, holder);

        // A count wins over a money threshold: a count of 3 shows "3x", and the money value is
        // shown only when the count is 0 or less.
        if (holder.mItem.getThresholdCount() > 0) {
            holder.mAmountText.setText(holder.mItem.getThresholdCount() + "x");
        } else if (holder.mItem.getThresholdMoneyValue() > 0) {
            holder.mAmountText.setText(StringFormatHelper.formatCurrencyValue(holder.mItem.getThresholdMoneyValue()));
        } else {
            holder.mAmountText.setText("");
        }

        // A title id of 0 means there is no string resource; a custom achievement then shows the
        // localized prefix, a space and its own title.
        if (holder.mItem.getTitleStringId() != 0) {
            holder.mTitleText.setText(holder.mItem.getTitleStringId());
        } else if (holder.mItem instanceof AchievementCustom) {
            CharSequence customPrefix = holder.mView.getResources().getText(R.string.achievement_custom_prefix);

            holder.mTitleText.setText(customPrefix + " "
                    + ((AchievementCustom) holder.mItem).getTitle());
        }

        // A message id of 0 clears the text so no earlier row's message stays.
        if (holder.mItem.getMessageStringId() != 0) {
            holder.mMessageText.setText(holder.mItem.getMessageStringId());
        } else {
            holder.mMessageText.setText("");
        }

        // Built-in achievements use a drawable id, while custom ones, whose id is 0, pass their
        // bitmap, which setAchievementImage hides when null.
        if (holder.mItem.getImageDrawableId() != 0) {
            holder.setAchievementImage(holder.mItem.getImageDrawableId());
        } else if (holder.mItem instanceof AchievementCustom) {
            AchievementCustom achievementCustom = (AchievementCustom) holder.mItem;

            holder.setAchievementImage(achievementCustom.getBitmap());
        }

        // A fresh listener is set on each bind so it closes over this holder.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    listener.onListFragmentInteraction(v, holder.mItem);
                }
            }
        });
    }

    /**
     * A nested switch on type and then on level picks one of fifteen drawables (five types by
     * Bronze, Silver and Gold) for the star image.
     */
    private void setStarImage(AchievementBase data, ViewHolder holder) {
        switch(data.getType())
        {
            case TotalAmountSaved:
                switch (data.getLevel())
                {
                    case Bronze:
                        holder.mStarImage.setImageResource(R.drawable.bronze_star_savings_big);
                        break;
                    case Silver:
                        holder.mStarImage.setImageResource(R.drawable.silver_star_savings_big);
                        break;
                    case Gold:
                        holder.mStarImage.setImageResource(R.drawable.gold_star_savings_big);
                        break;
                }
                break;
            case AdditionalCountSaved:
                switch (data.getLevel())
                {
                    case Bronze:
                        holder.mStarImage.setImageResource(R.drawable.bronze_star_additional_big);
                        break;
                    case Silver:
                        holder.mStarImage.setImageResource(R.drawable.silver_star_additional_big);
                        break;
                    case Gold:
                        holder.mStarImage.setImageResource(R.drawable.gold_star_additional_big);
                        break;
                }
                break;
            case RegularCountSaved:
                switch (data.getLevel())
                {
                    case Bronze:
                        holder.mStarImage.setImageResource(R.drawable.bronze_star_regular_big);
                        break;
                    case Silver:
                        holder.mStarImage.setImageResource(R.drawable.silver_star_regular_big);
                        break;
                    case Gold:
                        holder.mStarImage.setImageResource(R.drawable.gold_star_regular_big);
                        break;
                }
                break;
            case DonationsMade:
                switch (data.getLevel())
                {
                    case Bronze:
                        holder.mStarImage.setImageResource(R.drawable.bronze_star_donate_big);
                        break;
                    case Silver:
                        holder.mStarImage.setImageResource(R.drawable.silver_star_donate_big);
                        break;
                    case Gold:
                        holder.mStarImage.setImageResource(R.drawable.gold_star_donate_big);
                        break;
                }
                break;
            case Custom:
                switch (data.getLevel())
                {
                    case Bronze:
                        holder.mStarImage.setImageResource(R.drawable.bronze_star_custom_big);
                        break;
                    case Silver:
                        holder.mStarImage.setImageResource(R.drawable.silver_star_custom_big);
                        break;
                    case Gold:
                        holder.mStarImage.setImageResource(R.drawable.gold_star_custom_big);
                        break;
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the row's child views once so binds only set their contents.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final ImageView mStarImage;
        public final TextView mAmountText;
        public final TextView mDateReachedText;
        public final TextView mTitleText;
        public final TextView mMessageText;
        private final ImageView mAchievementImage;

        /**
         * Replaced on every bind and read by the click listener.
         */
        public AchievementBase mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            mStarImage = view.findViewById(R.id.achievement_star_image);
            mAmountText = view.findViewById(R.id.achievement_amount);
            mDateReachedText = view.findViewById(R.id.achievement_date_reached);
            mTitleText = view.findViewById(R.id.achievement_title);
            mMessageText = view.findViewById(R.id.achievement_message);
            mAchievementImage = view.findViewById(R.id.achievement_image);
        }

        /**
         * A resource id above 0 shows the picture and its background view; otherwise both become
         * INVISIBLE, which hides them but keeps their space in the row's layout.
         */
        public void setAchievementImage(int resource) {
            if (resource > 0) {
                mAchievementImage.setVisibility(View.VISIBLE);
                mView.findViewById(R.id.achievement_background).setVisibility(View.VISIBLE);

                mAchievementImage.setImageResource(resource);
            } else {
                mAchievementImage.setVisibility(View.INVISIBLE);
                mView.findViewById(R.id.achievement_background).setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Same rule as the id variant, with null taking the place of a non-positive id.
         */
        public void setAchievementImage(Bitmap bitmap){
            if (bitmap != null) {
                mAchievementImage.setVisibility(View.VISIBLE);
                mView.findViewById(R.id.achievement_background).setVisibility(View.VISIBLE);

                mAchievementImage.setImageBitmap(bitmap);
            } else {
                mAchievementImage.setVisibility(View.INVISIBLE);
                mView.findViewById(R.id.achievement_background).setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Includes the current title text so a holder can be told apart when logged.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + mTitleText.getText() + "'";
        }
    }
}
