package com.melvofen.nonsmokingonline;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.google.firebase.firestore.Blob;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CustomAchievementData}
 */
public class MyWidgetCustomAchievementRecyclerViewAdapter extends RecyclerView.Adapter<MyWidgetCustomAchievementRecyclerViewAdapter.ViewHolder> {
    // The achievement and the list of color items of the adapter
    private final CustomAchievementData achievement;
    private final List<Pair<Integer, Integer>> colors;

    // Settings
    private final int opacity;

    // Listener used for click events
    private final OnWidgetCustomAchievementItemListInteractionListener listener;

    /**
     * The Constructor of the adapter
     */
    public MyWidgetCustomAchievementRecyclerViewAdapter(CustomAchievementData achievement,
                                                        List<Pair<Integer, Integer>> colorItems,
                                                        int opacity,
                                                        OnWidgetCustomAchievementItemListInteractionListener listener) {
        this.achievement = achievement;
        this.colors = colorItems;
        this.opacity = opacity;
        this.listener = listener;
    }

    /**
     * This function is called by the recycler view to create a new ViewHolder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_widget_custom_achievement_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * This function is called by the recycler view to bind the data of a item to their ViewHolder when it needs to be displayed
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mColor = colors.get(position);

        // Get the description of the color item; the first two entries are transparent colors
        String colorText;
        // The first two entries are transparent variants. Later entries index the supported color
        // pairs offset by two.
        if (position < ShareActivity.TRANSPARENT_COLORS_COUNT) {
            colorText = ShareActivity.getTextForTransparentColor(holder.mView.getContext(), position);
        }
        else {
            colorText = ShareActivity.getTextForSupportedColorPairs(holder.mView.getContext(), position - ShareActivity.TRANSPARENT_COLORS_COUNT);
        }

        bindViewHolder(holder, achievement, holder.mColor, opacity, colorText, listener);
    }

    /**
     * Binds the {@link ViewHolder} with the content
     */
    public static void bindViewHolder(final ViewHolder holder, CustomAchievementData achievement, final Pair<Integer, Integer> color, int opacity, String colorText, final OnWidgetCustomAchievementItemListInteractionListener listener) {
        holder.mItem = achievement;

        // Card view
        holder.mCardView.setCardBackgroundColor(ContextCompat.getColor(holder.mView.getContext(), R.color.colorPrimaryDark));

        // Check if the background image is used
        boolean isBackgroundImage = ShareActivity.isBackgroundImage(color.second);

        // Set the background image or color with the given opacity
        if (isBackgroundImage) {
            holder.mBackgroundImage.setBackgroundColor(Color.TRANSPARENT);
            holder.mBackgroundImage.setImageResource(ShareActivity.getDrawableIdForBackgroundImage(color.second));
            holder.mBackgroundImage.setImageAlpha(opacity);
        }
        else {
            holder.mBackgroundImage.setImageResource(0);
            // The same alpha mask as the medium widget: RGB from color.second, alpha from opacity
            // ANDed with the color's alpha.
            holder.mBackgroundImage.setBackgroundColor((opacity << 24 | 0xffffff) & color.second);
        }

        // Color
        holder.mTitleText.setTextColor(color.first);
        // Title, amount, progress and time texts all use the pair's first color.
        holder.mAmountText.setTextColor(color.first);
        holder.mProgressValue.setTextColor(color.first);
        holder.mTimeText.setTextColor(color.first);

        // Set description of the color items
        holder.mColorText.setText(colorText);

        // Only fill in the achievement data if there is an achievement
        if (achievement != null)
        {
            setStarImage(achievement, holder);

            // Set the amount of the entry
            String amountString = StringFormatHelper.formatCurrencyValue(achievement.amount);
            holder.mAmountText.setText(amountString);

            // Calculate the used text size & set it
            Paint p = new Paint();
            // measureText returns pixels, and dividing by density compares the width in dp.
            float density  = holder.mView.getResources().getDisplayMetrics().density;
            int textSizeDP = 15; // start with font size 15
            float width;
            // This shrinks the amount text until it is narrower than 88 dp, starting at 15.
            // Because textSizeDP is decremented after measuring, the last size measured is
            // textSizeDP + 1: if 13 is the first size under 88 dp, the text is set to 13.
            do{
                p.setTextSize(textSizeDP * density);
                width = p.measureText(amountString);
                textSizeDP--;
            } while (width / density >= 88);
            // textSizeDP is a dp size here, matching the unit the loop measured in.
            holder.mAmountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDP + 1);

            // Achievement description
            holder.mTitleText.setText(achievement.description);

            // Set the image of the achievement
            holder.setAchievementImage(achievement.image);

            // Find achievement custom object
            AchievementCustom achievementCustom = CustomAchievementDetailsActivity.getAchievementCustomFromDatabaseId(achievement.id);

            // Calculate progress
            holder.setAchievementProgress(achievement, achievementCustom);

            // Calculate completion time
            boolean isReached = achievement.amount <= DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum;
            // With a matching custom achievement the reached date is shown, followed on a new line
            // by the remaining time while it is not reached. Without one, only the remaining time
            // is shown.
            String timeString = achievementCustom != null ? CustomAchievementDetailsActivity.getReachedDateString(holder.mView.getContext(), achievementCustom, true, isReached) + (isReached ? "" : "\n" + CustomAchievementDetailsActivity.getRemainingTimeString(holder.mView.getContext(), achievement.amount)) : CustomAchievementDetailsActivity.getRemainingTimeString(holder.mView.getContext(), achievement.amount);
            holder.mTimeText.setText(timeString);
        }
        else {
            holder.mStarImage.setImageResource(R.drawable.launcher_logo);
            holder.mTitleText.setText(holder.mView.getContext().getResources().getText(R.string.customachievements_widget_entrynotfound));
            // null hides the achievement image.
            holder.setAchievementImage(null);
            // GONE removes the amount and time from the layout for the not-found entry.
            holder.mAmountText.setVisibility(View.GONE);
            holder.mTimeText.setVisibility(View.GONE);
        }

        // Assign the listener to the current view
        holder.mView.setOnClickListener(new View.OnClickListener() {
            // The color reported is the one passed to this bind, captured here, while the item is
            // read from the holder at click time.
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Notify the active callbacks interface that an item has been selected.
                    listener.onListFragmentInteraction(v, holder.mItem, color);
                }
            }
        });
    }

    /**
     * Set the star image based on the achievement data
     */
    private static void setStarImage(CustomAchievementData data, ViewHolder holder)
    {
        // Thresholds are in the units of amount: below 1000 is bronze, 1000 to 4999 is silver,
        // 5000 and above is gold.
        if (data.amount < AchievementCustom.THRESHOLD_SILVER) {
            holder.mStarImage.setImageResource(R.drawable.bronze_star_custom_big);
        }
        else if (data.amount < AchievementCustom.THRESHOLD_GOLD) {
            holder.mStarImage.setImageResource(R.drawable.silver_star_custom_big);
        }
        else {
            holder.mStarImage.setImageResource(R.drawable.gold_star_custom_big);
        }
    }

    /**
     * Gets the total number of items that are in the list
     */
    @Override
    public int getItemCount() {
        return colors.size();
    }

    /**
     * The view holder holds the view of the items in the adapter
     *
     * mView is the view of this ViewHolder, mItem its item and mTitleText the TextView of the title.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Gui Elements
        public final View mView;
        public final CardView mCardView;
        public final TextView mColorText;
        public final ImageView mBackgroundImage;
        public final  ImageView mStarImage;
        public final TextView mAmountText;
        public final TextView mTitleText;
        private final ImageView mAchievementImage;
        public final TextView mTimeText;
        public final ProgressBar mProgressBar;
        public final TextView mProgressValue;

        // Variable data items
        public CustomAchievementData mItem;

        public Pair<Integer, Integer> mColor;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mCardView = view.findViewById(R.id.widget_custom_achievement_card);
            mColorText =  view.findViewById(R.id.widget_custom_achievement_color_text);
            mBackgroundImage = view.findViewById(R.id.widget_custom_achievement_background);
            mStarImage =  view.findViewById(R.id.widget_custom_achievement_star_image);
            mAmountText = view.findViewById(R.id.widget_custom_achievement_amount);
            mTitleText = view.findViewById(R.id.widget_custom_achievement_title);
            mAchievementImage = view.findViewById(R.id.widget_custom_achievement_image);
            mTimeText = view.findViewById(R.id.widget_custom_achievement_time);
            // itemView is the same view passed to super, so these lookups match the ones above.
            mProgressBar = itemView.findViewById(R.id.widget_custom_achievement_progress_bar);
            mProgressValue = itemView.findViewById(R.id.widget_custom_achievement_progress_value);
        }

        /**
         * This function sets the image of the item
         */
        public void setAchievementImage(Blob blob)
        {
            // A null or empty blob hides the image; otherwise the bytes are decoded on every bind.
            // BitmapFactory returns null for data it cannot decode, which leaves the view visible
            // but empty.
            if (blob != null && blob.toBytes().length > 0) {
                mAchievementImage.setVisibility(View.VISIBLE);
                mAchievementImage.setImageBitmap(BitmapFactory.decodeByteArray(blob.toBytes(), 0, blob.toBytes().length));
            }
            else {
                mAchievementImage.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * This function sets the progress of a achievement
         */
        public void setAchievementProgress(CustomAchievementData customAchievementData, AchievementCustom achievementCustom)
        {
            // Get the progress and a copy of it limited to values in between 0 and 100
            float progress =  DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum * 100.0f / customAchievementData.amount;
            // The bar and the shown percent are limited to 0..100, while the unclamped value still
            // drives the multiplier.
            float clampedProgress = Math.max(0.0f, Math.min(progress, 100.0f));

            // Get the best achievement progress and how often the achievement was reached with it
            float bestProgress =  achievementCustom != null ? achievementCustom.getHighestPaidAmount() * 100.0f / customAchievementData.amount : 0.0f;
            // This counts the whole times the best paid amount covered the target, e.g. 320 on an
            // amount of 100 gives 3.
            int pastProgressMultiplier = (int)(bestProgress / 100.0f);

            // Set the values to the UI elements and calculate the best values
            mProgressBar.setMax(100);
            // The cast truncates, so 99.9 shows as 99.
            mProgressBar.setProgress((int)clampedProgress);
            mProgressBar.setIndeterminate(false);

            // Build the progress text based on the best progress reached in the past
            boolean hidePastProgress = achievementCustom == null || CustomAchievementDetailsActivity.shouldPastProgressBeHidden(customAchievementData.amount, achievementCustom);
            // The "100% / " prefix for past progress appears only with a custom achievement whose
            // past progress is not hidden. The [Nx] marker appears only from 2x upward.
            String progressText = hidePastProgress ? "" : "100%" + (pastProgressMultiplier > 1 ? String.format(" [%dx]", pastProgressMultiplier) : "") + " / ";
            int progressMultiplier = (int)(progress / 100.0f);
            // One decimal place in the default locale; e.g. progress 250 gives "100.0% [2x]" and
            // progress 37.5 gives "37.5%". Exactly 1x gets no marker.
            progressText += (progressMultiplier > 1 ? String.format("%.01f%% [%dx]", clampedProgress, progressMultiplier) : String.format("%.01f%%", clampedProgress));
            mProgressValue.setText(progressText);
        }

        /**
         * Creates a string out of the title.
         */
        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + mTitleText.getText() + "'";
        }
    }
}
