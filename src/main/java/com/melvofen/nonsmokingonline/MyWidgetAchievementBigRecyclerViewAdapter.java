/*
 * Previews a single achievement as a large card, once per entry in a color list, so the rows offer
 * style choices rather than different achievements. Each color entry pairs a text color with a
 * background that is either a color or, when ShareActivity recognizes it, a background image.
 * Positions below TRANSPARENT_COLORS_COUNT are named by the transparent-color texts, and later
 * positions by the supported color pairs. The static bindViewHolder fills a card from its
 * parameters alone. Tapping a card reports the shown achievement together with its color pair to
 * the listener.
 */
package com.melvofen.nonsmokingonline;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;

import java.util.Date;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link AchievementBase}.
 */
public class MyWidgetAchievementBigRecyclerViewAdapter extends RecyclerView.Adapter<MyWidgetAchievementBigRecyclerViewAdapter.ViewHolder> {

    private final AchievementBase achievement;
    /**
     * One entry per row, and getItemCount returns its size; first is the text color, second is the
     * background color or background image code.
     */
    private final List<Pair<Integer, Integer>> colors;
    /**
     * Used as the image alpha or as the alpha byte of the background color, so it is expected in
     * 0..255.
     */
    private final int opacity;
    private final OnWidgetAchievementItemListInteractionListener listener;

    public MyWidgetAchievementBigRecyclerViewAdapter(AchievementBase achievement,
                                                     List<Pair<Integer, Integer>> colors,
                                                     int opacity,
                                                     OnWidgetAchievementItemListInteractionListener listener) {
        this.achievement = achievement;
        this.colors = colors;
        this.opacity = opacity;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_widget_achievement_big_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Pair<Integer, Integer> color = holder.mColor = colors.get(position);
        // Positions past the transparent entries are shifted so the supported pairs start at index
        // 0; for example, with a count of 3, position 5 asks for pair 2.
        String colorText = position<ShareActivity.TRANSPARENT_COLORS_COUNT
                ? ShareActivity.getTextForTransparentColor(holder.mView.getContext(), position)
                : ShareActivity.getTextForSupportedColorPairs(holder.mView.getContext(), position-ShareActivity.TRANSPARENT_COLORS_COUNT);
        bindViewHolder(holder, achievement, color, opacity, colorText, listener);
    }

    /**
     * Fills a holder from explicit arguments and needs no adapter instance. Colors, the color
     * label and the click listener are set even when achievement is null. The star, date, amount,
     * title, message and image are changed only for a non-null achievement and otherwise keep
     * their earlier content.
     */
    public static void bindViewHolder(final ViewHolder holder,
                                      AchievementBase achievement,
                                      Pair<Integer, Integer> color,
                                      int opacity,
                                      String colorText,
                                      final OnWidgetAchievementItemListInteractionListener listener) {
        holder.mAchievement = achievement;

        holder.mCardView.setCardBackgroundColor(ContextCompat.getColor(holder.mView.getContext(), R.color.colorPrimaryDark));
        if(ShareActivity.isBackgroundImage(color.second)) {
            holder.mBackgroundImage.setBackgroundColor(Color.TRANSPARENT);
            // For an image background, the background color is cleared so only the drawable shows,
            // with opacity as its alpha.
            holder.mBackgroundImage.setImageResource(ShareActivity.getDrawableIdForBackgroundImage(color.second));
            holder.mBackgroundImage.setImageAlpha(opacity);
        } else {
            holder.mBackgroundImage.setImageResource(0);
            // setImageResource(0) removes any drawable from a previous bind. The mask keeps the
            // color's RGB and ANDs its alpha with opacity; for example, opacity 0x80 and color
            // 0xFF336699 give 0x80336699.
            holder.mBackgroundImage.setBackgroundColor((opacity<< 24 | 0x00FFFFFF) & color.second);
        }
        holder.mTitleText.setTextColor(color.first);
        holder.mMessageText.setTextColor(color.first);
        holder.mAmountText.setTextColor(color.first);
        holder.mDateReachedText.setTextColor(color.first);

        holder.mColorText.setText(colorText);

        if(achievement != null) {
            setStarImage(achievement, holder);
            if(achievement.getReachedDate()>0) {
                // getReachedDate is in seconds and is scaled by 1000 for Date; 0 or less hides the
                // date line and clears its text.
                String reachedDate = StringFormatHelper.formatDateValue(new Date(achievement.getReachedDate()*1000));
                holder.mDateReachedText.setVisibility(View.VISIBLE);
                holder.mDateReachedText.setText(reachedDate);
            } else {
                holder.mDateReachedText.setVisibility(View.GONE);
                holder.mDateReachedText.setText("");
            }
            // A count threshold takes precedence over a money threshold; with neither, the amount
            // text is emptied.
            if(achievement.getThresholdCount()>0) {
                holder.mAmountText.setText(achievement.getThresholdCount() + "x");
            } else if(achievement.getThresholdMoneyValue()>0) {
                String thresholdAmount = StringFormatHelper.formatCurrencyValue(achievement.getThresholdMoneyValue());
                holder.mAmountText.setText(thresholdAmount);
                Paint p = new Paint();
                float density = holder.mView.getResources().getDisplayMetrics().density;
                int textSizeDP = 15;
                float width;
                // shrink the text size until the amount fits the available width
                do {
                    p.setTextSize(textSizeDP*density);
                    width = p.measureText(thresholdAmount);
                    textSizeDP--;
                } while(width/density >= 88.0f);
                // The loop starts at 15dp and lowers textSizeDP after each measurement, so it ends
                // one below the last size tried, and the +1 restores the size whose width fell
                // under 88dp. Example: if 15dp measures 92dp and 14dp measures 86dp, the loop
                // exits at 13 and 14dp is applied.
                holder.mAmountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDP + 1);
            } else {
                holder.mAmountText.setText("");
            }
            // A string id of 0 means no resource; a custom achievement then gets the prefix plus
            // its own title, and any other type keeps the previous title.
            if(achievement.getTitleStringId()!=0) {
                holder.mTitleText.setText(achievement.getTitleStringId());
            } else if(achievement instanceof AchievementCustom) {
                holder.mTitleText.setText(holder.mView.getResources().getText(R.string.achievement_custom_prefix) + " " + ((AchievementCustom)achievement).getTitle());
            }
            if(achievement.getMessageStringId()!=0) {
                holder.mMessageText.setText(achievement.getMessageStringId());
            } else {
                holder.mMessageText.setText("");
            }
            // A drawable id takes precedence; a custom achievement without one shows its bitmap,
            // and a null bitmap hides the image.
            if(achievement.getImageDrawableId()!=0) {
                holder.setAchievementImage(achievement.getImageDrawableId());
            } else if(achievement instanceof AchievementCustom) {
                holder.setAchievementImage(((AchievementCustom)achievement).getBitmap());
            }
        }

        // holder.mAchievement and holder.mColor are read at click time, so the listener gets the
        // values from the latest bind.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onListFragmentInteraction(v, holder.mAchievement, holder.mColor);
                }
            }
        });
    }

    /**
     * Chooses a star drawable from the achievement type and its bronze, silver or gold level; any
     * type or level outside these cases leaves the star image unchanged.
     */
    private static void setStarImage(AchievementBase item, @NonNull ViewHolder holder) {
        switch (item.getType()) {
            case DonationsMade:
                switch (item.getLevel()) {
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
            case RegularCountSaved:
                switch (item.getLevel()) {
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
                switch (item.getLevel()) {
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
            case TotalAmountSaved:
                switch (item.getLevel()) {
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
            case Custom:
                switch (item.getLevel()) {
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
        return colors.size();
    }

    @SuppressWarnings("WeakerAccess")
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CardView mCardView;
        public final TextView mColorText;
        public final TextView mAmountText;
        public final TextView mTitleText;
        public final TextView mMessageText;
        public final TextView mDateReachedText;
        private final ImageView mAchievementImage;
        public AchievementBase mAchievement;
        /**
         * Set in onBindViewHolder, not in bindViewHolder, and read by the click listener.
         */
        public Pair<Integer, Integer> mColor;
        public final ImageView mBackgroundImage;
        public final ImageView mStarImage;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mCardView = view.findViewById(R.id.widget_achievement_big_card);
            mColorText = view.findViewById(R.id.widget_achievement_big_color_text);
            mBackgroundImage = view.findViewById(R.id.widget_achievement_big_background);
            mStarImage = view.findViewById(R.id.widget_achievement_big_star_image);
            mAmountText = view.findViewById(R.id.widget_achievement_big_amount);
            mTitleText = view.findViewById(R.id.widget_achievement_big_title);
            mMessageText = view.findViewById(R.id.widget_achievement_big_message);
            mDateReachedText = view.findViewById(R.id.widget_achievement_big_date_reached);
            mAchievementImage = view.findViewById(R.id.widget_achievement_big_image);
        }

        /**
         * Only positive ids are shown; 0 or a negative id hides the image as INVISIBLE, keeping
         * its space.
         */
        public void setAchievementImage(int drawableId) {
            if(drawableId>0) {
                mAchievementImage.setVisibility(View.VISIBLE);
                mAchievementImage.setImageResource(drawableId);
            } else {
                mAchievementImage.setVisibility(View.INVISIBLE);
            }
        }

        public void setAchievementImage(Bitmap image) {
            if(image!=null) {
                mAchievementImage.setVisibility(View.VISIBLE);
                mAchievementImage.setImageBitmap(image);
            } else {
                mAchievementImage.setVisibility(View.INVISIBLE);
            }
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + mTitleText.getText() + "'";
        }
    }
}
