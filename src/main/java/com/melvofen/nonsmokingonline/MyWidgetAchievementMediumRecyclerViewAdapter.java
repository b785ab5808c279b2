package com.melvofen.nonsmokingonline;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays an achievement in a list of color variants.
 */
public class MyWidgetAchievementMediumRecyclerViewAdapter extends RecyclerView.Adapter<MyWidgetAchievementMediumRecyclerViewAdapter.ViewHolder> {
    // Contains the list of items of the adapter
    private final List<Pair<Integer, Integer>> colors;

    private final AchievementBase achievement;

    // Settings
    private final int opacity;

    // Listener used for click events
    private final OnWidgetAchievementItemListInteractionListener listener;

    /**
     * The Constructor of the adapter
     */
    public MyWidgetAchievementMediumRecyclerViewAdapter(AchievementBase achievement, List<Pair<Integer, Integer>> colorItems,
                                                        int opacity,
                                                        OnWidgetAchievementItemListInteractionListener listener) {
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
                .inflate(R.layout.fragment_widget_achievement_medium_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * This function is called by the recycler view to bind the data of a item to their ViewHolder when it needs to be displayed
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so the click listener reports the color of the row this holder was
        // last bound to.
        holder.mColor = colors.get(position);

        // Get the description of the color item; the first two entries are transparent colors
        String colorText;
        // The first two entries are transparent variants. Later entries map to the supported color
        // pairs offset by two, e.g. position 5 reads pair index 3.
        if (position < ShareActivity.TRANSPARENT_COLORS_COUNT) {
            colorText = ShareActivity.getTextForTransparentColor(holder.mView.getContext(), position);
        }
        else {
            colorText = ShareActivity.getTextForSupportedColorPairs(holder.mView.getContext(), position - ShareActivity.TRANSPARENT_COLORS_COUNT);
        }

        // Public and static, so a holder can be bound the same way from outside this adapter.
        bindViewHolder(holder, achievement, holder.mColor, opacity, colorText, listener);
    }

    /**
     * Binds the {@link ViewHolder} with the content
     */
    public static void bindViewHolder(final ViewHolder holder, AchievementBase achievement, Pair<Integer, Integer> color, int opacity, String colorText, final OnWidgetAchievementItemListInteractionListener listener) {
        // Inform the view holder of its own achievement
        holder.mAchievement = achievement;

        // Card view
        holder.mCardView.setCardBackgroundColor(ContextCompat.getColor(holder.mView.getContext(), R.color.colorPrimaryDark));

        // Set the background image or color with the given opacity
        if (ShareActivity.isBackgroundImage(color.second)) {
            // This clears a background color left by a recycled holder that last showed a plain
            // color, so only the image shows, at its own alpha.
            holder.mBackgroundImage.setBackgroundColor(Color.TRANSPARENT);
            holder.mBackgroundImage.setImageResource(ShareActivity.getDrawableIdForBackgroundImage(color.second));
            // setImageAlpha takes 0..255, the same opacity range the color branch relies on.
            holder.mBackgroundImage.setImageAlpha(opacity);
        }
        else {
            // This clears an image left by a recycled holder that last showed a background image,
            // which would otherwise cover the color.
            holder.mBackgroundImage.setImageResource(0);
            // The mask keeps the RGB of color.second and sets alpha to opacity ANDed with the
            // color's own alpha, so opacity is expected in 0..255. Example: opacity 0x80 with
            // 0xFF336699 gives 0x80336699, and a color with alpha 0 stays fully transparent.
            holder.mBackgroundImage.setBackgroundColor((opacity << 24 | 0xffffff) & color.second);
        }

        // Color
        holder.mTitleText.setTextColor(color.first);

        // Set description of the color items
        holder.mColorText.setText(colorText);

        // Only fill in the achievement data if there is an achievement
        if (achievement != null)
        {
            // Star, title and achievement image are only set when an achievement is given.
            setStarImage(achievement, holder);

            // Set the title of the entry
            if (achievement.getTitleStringId() != 0) {
                // A title string id of 0 means there is no resource. Custom achievements then use
                // the prefix plus their own title; otherwise the title text is not changed.
                holder.mTitleText.setText(achievement.getTitleStringId());
            }
            else if (achievement instanceof AchievementCustom) {
                holder.mTitleText.setText(holder.mView.getResources().getText(R.string.achievement_custom_prefix) + " " + ((AchievementCustom) achievement).getTitle());
            }

            // Set the image of the achievement
            if (achievement.getImageDrawableId() != 0) {
                // A drawable id of 0 falls back to the custom bitmap, and a null bitmap hides the
                // image.
                holder.setAchievementImage(achievement.getImageDrawableId());
            }
            else if (achievement instanceof AchievementCustom) {
                holder.setAchievementImage(((AchievementCustom) achievement).getBitmap());
            }
        }

        // Assign the listener to the current view
        holder.mView.setOnClickListener(new View.OnClickListener() {
            // The handler reads mAchievement and mColor from the holder at click time, so it
            // reports the latest binding rather than values captured here.
            @Override
            public void onClick(View v) {
                // Without a listener a click does nothing.
                if (listener != null) {
                    // Notify the active callbacks interface that an item has been selected.
                    listener.onListFragmentInteraction(v, holder.mAchievement, holder.mColor);
                }
            }
        });
    }

    /**
     * Set the star image based on the achievement data
     */
    private static void setStarImage(AchievementBase data, ViewHolder holder)
    {
        // Type and level together pick the star. Any combination not listed leaves the star image
        // unchanged.
        switch (data.getType())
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

    /**
     * Gets the total number of items that are in the list
     */
    @Override
    public int getItemCount() {
        // One row per color variant; every row shows the same achievement.
        return colors.size();
    }

    /**
     * The view holder holds the view of the items in the adapter
     *
     * mView is the view of this ViewHolder and mTitleText the TextView of the title.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Gui Elements
        public final View mView;
        public final CardView mCardView;
        public final TextView mColorText;
        public final ImageView mStarImage;
        public final ImageView mBackgroundImage;
        public final TextView mTitleText;

        /**
         * Private, so its visibility and content change together only through setAchievementImage.
         */
        private final ImageView mAchievementImage;

        // Variable data items
        public AchievementBase mAchievement;

        public Pair<Integer, Integer> mColor;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mCardView =  view.findViewById(R.id.widget_achievement_medium_card);
            mColorText =  view.findViewById(R.id.widget_achievement_medium_color_text);
            mBackgroundImage = view.findViewById(R.id.widget_achievement_background);
            mStarImage =  view.findViewById(R.id.widget_achievement_star_image);
            mTitleText = view.findViewById(R.id.widget_achievement_title);
            mAchievementImage = view.findViewById(R.id.widget_achievement_image);
        }

        /**
         * This function sets the image of the item
         */
        public void setAchievementImage(@DrawableRes int resId)
        {
            // Only positive ids count as a resource. 0 hides the view with INVISIBLE, which keeps
            // its layout space.
            if (resId > 0) {
                mAchievementImage.setVisibility(View.VISIBLE);
                mAchievementImage.setImageResource(resId);
            }
            else {
                mAchievementImage.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * This function sets the image of the item
         */
        public void setAchievementImage(Bitmap bitmap)
        {
            // A null bitmap hides the view but keeps its layout space.
            if (bitmap != null) {
                mAchievementImage.setVisibility(View.VISIBLE);
                mAchievementImage.setImageBitmap(bitmap);
            }
            else {
                mAchievementImage.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Creates a string out of the title.
         */
        @NonNull
        @Override
        public String toString() {
            // Appends the title text to the default description.
            return super.toString() + " '" + mTitleText.getText() + "'";
        }
    }
}
