/*
 * Shows a list of user-defined savings goals, one row per CustomAchievementData. Each row has a
 * tier star, the amount, a title, an optional picture, either a reached date or the remaining
 * time, and a progress bar. The caller supplies the items together with a parallel list of reached
 * dates, which getReachedDateValuesFromItems can build by looking up each item's achievement by
 * id. The adapter reads both lists at the same position when binding. totalSavedAmount and
 * firstSavingsDate are shared by every row and feed both the remaining-time text and the progress
 * percentage, and tapping a row hands the bound item to the change listener.
 */
package com.melvofen.nonsmokingonline;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.controls.ProgressLayout;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.google.firebase.firestore.Blob;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CustomAchievementData}.
 */
public class MyCustomAchievementsRecyclerViewAdapter extends RecyclerView.Adapter<MyCustomAchievementsRecyclerViewAdapter.ViewHolder> {

    /**
     * Rows in display order; getItemCount uses its size, so reachedDateValues is indexed by the
     * same positions.
     */
    private final List<CustomAchievementData> mValues;
    /**
     * One reached date per item in mValues. A negative value means not reached yet; the row then
     * shows the remaining time instead of the reached date.
     * Parallel to mValues by index: onBindViewHolder reads entry N for item N, so this list must
     * be at least as long as mValues and in the same order.
     */
    private final List<Long> reachedDateValues;
    private final OnChangeCustomAchievementListener changeListener;
    /**
     * Id of the row to highlight, compared with each item's id; null leaves every row transparent.
     */
    private final String highlightedItem;
    private final long firstSavingsDate;
    /**
     * Overall saved amount shared by all rows; it drives the remaining-time text and also each
     * row's progress percentage against that item's amount.
     */
    private final float totalSavedAmount;
    private final NumberFormat currencyInstance;

    public MyCustomAchievementsRecyclerViewAdapter(List<CustomAchievementData> items,
                                                   List<Long> reachedDateValues,
                                                   long firstSavingsDate,
                                                   float totalSavedAmount,
                                                   NumberFormat currencyInstance,
                                                   String highlightedItem,
                                                   OnChangeCustomAchievementListener changeListener) {
        mValues = items;
        this.reachedDateValues = reachedDateValues;
        this.firstSavingsDate = firstSavingsDate;
        this.totalSavedAmount = totalSavedAmount;
        this.currencyInstance = currencyInstance;
        this.highlightedItem = highlightedItem;
        this.changeListener = changeListener;
    }

    /**
     * Builds the reached-date list the constructor expects: one entry per item, in the same order.
     * Each entry holds the looked-up achievement's reached date, or -1 when no achievement exists
     * for the item's id, so the result is always exactly as long as items.
     */
    public static List<Long> getReachedDateValuesFromItems(@NonNull List<CustomAchievementData> items) {
        List<Long>reachedDateValues = new ArrayList<>();
        for(CustomAchievementData item : items) {
            AchievementCustom achievement = CustomAchievementDetailsActivity.getAchievementCustomFromDatabaseId(item.id);
            if(achievement!=null) {
                reachedDateValues.add(achievement.getReachedDate());
            } else {
                reachedDateValues.add(-1L);
            }
        }
        return reachedDateValues;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_custom_achievement_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // The background is set on every bind, to the accent color or to transparent, so a
        // recycled holder never keeps the highlight of the row it showed before.
        holder.mLayout.setBackgroundColor(highlightedItem !=null && highlightedItem.equals(holder.mItem.id) ? ContextCompat.getColor(holder.mView.getContext(), R.color.colorAccent) : Color.TRANSPARENT);

        setStarImage(holder.mItem, holder);
        holder.mAmountText.setText(StringFormatHelper.formatCurrencyValue(currencyInstance, holder.mItem.amount));
        holder.mTitleText.setText(holder.mItem.description);
        holder.setAchievementImage(holder.mItem.image);
        // Reads the parallel entry for this position; 0 counts as reached and takes the date
        // branch, and only negative values show the remaining time.
        long timeValue = reachedDateValues.get(position);
        holder.mTimeText.setText(timeValue>=0?
                CustomAchievementDetailsActivity.getReachedDateString(holder.mView.getContext(), timeValue, true, false) :
                CustomAchievementDetailsActivity.getRemainingTimeString(holder.mView.getContext(), holder.mItem.amount, firstSavingsDate, totalSavedAmount));

        // No achievement is passed here, so the row always shows the plain remaining-progress
        // image and a label without the past-progress prefix.
        holder.setAchievementProgress(holder.mItem, null);

        // The item is read from the holder at click time, so the listener gets the item from the
        // latest bind.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != changeListener) {
                    changeListener.onChangeCustomAchievementInteraction(v, holder.mItem);
                }
            }
        });
    }

    /**
     * Picks the tier by amount: below THRESHOLD_SILVER gives bronze, below THRESHOLD_GOLD gives
     * silver, and anything else gives gold.
     */
    private void setStarImage(CustomAchievementData item, @NonNull ViewHolder holder) {
        if(item.amount<AchievementCustom.THRESHOLD_SILVER)
            holder.mStarImage.setImageResource(R.drawable.bronze_star_custom_big);
        else if(item.amount<AchievementCustom.THRESHOLD_GOLD)
            holder.mStarImage.setImageResource(R.drawable.silver_star_custom_big);
        else
            holder.mStarImage.setImageResource(R.drawable.gold_star_custom_big);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @SuppressWarnings("WeakerAccess")
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mAmountText;
        public final TextView mTimeText;
        private final ImageView mAchievementImage;
        public final View mLayout;
        public final ImageView mStarImage;
        public final TextView mTitleText;
        public CustomAchievementData mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mLayout = view.findViewById(R.id.custom_achievement_layout);
            mStarImage = view.findViewById(R.id.custom_achievement_star_image);
            mAmountText = view.findViewById(R.id.custom_achievement_amount);
            mTitleText = view.findViewById(R.id.custom_achievement_title);
            mAchievementImage = view.findViewById(R.id.custom_achievement_image);
            mTimeText = view.findViewById(R.id.custom_achievement_time);
        }

        /**
         * Shows the decoded picture and its backdrop when the blob holds bytes; a null or empty
         * blob hides both as INVISIBLE, which keeps their space in the layout.
         */
        public void setAchievementImage(Blob image) {
            if(image!=null && image.toBytes().length>0) {
                mAchievementImage.setVisibility(View.VISIBLE);
                mView.findViewById(R.id.custom_achievement_background).setVisibility(View.VISIBLE);
                mAchievementImage.setImageBitmap(BitmapFactory.decodeByteArray(image.toBytes(), 0, image.toBytes().length));
            } else {
                mAchievementImage.setVisibility(View.INVISIBLE);
                mView.findViewById(R.id.custom_achievement_background).setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Fills the two-part progress bar and its percentage label. percentValue is the saved
         * total as a percent of the goal, clamped to 0..100 for the bars, so the green and
         * remaining parts always add up to 100. Example: saved 30 toward 100 gives 30%, so green
         * is 30 and remaining is 70.
         */
        public void setAchievementProgress(CustomAchievementData item, AchievementCustom achievement) {
            float percentValue = (totalSavedAmount*100.0f) / item.amount;
            float percentValueBounded = Math.max(0.0f, Math.min(percentValue, 100.0f));
            float percentValuePast = 0.0f;
            int multiplier = 0;
            // With a past achievement, multiplier is how many whole times its highest paid amount
            // covered the goal; for example, 250 against 100 gives 250% and a multiplier of 2.
            if(achievement !=null) {
                percentValuePast = (achievement.getHighestPaidAmount()*100.0f) / item.amount;
                multiplier = (int)(percentValuePast /100.0f);
            }
            ProgressLayout progressLayoutGreen = itemView.findViewById(R.id.custom_achievement_progress_layout_green);
            ProgressLayout progressLayoutRemaining = itemView.findViewById(R.id.custom_achievement_progress_layout_remaining);
            ImageView progressImageRemaining = itemView.findViewById(R.id.custom_achievement_progress_remaining);
            ImageView progressImagePastRemaining = itemView.findViewById(R.id.custom_achievement_progress_past_remaining);
            TextView progressAmountRight = itemView.findViewById(R.id.custom_achievement_progress_green_amount_right);
            TextView progressAmountLeft = itemView.findViewById(R.id.custom_achievement_progress_green_amount_left);
            TextView progressAmountCenter = itemView.findViewById(R.id.custom_achievement_progress_green_amount_center);
            progressLayoutGreen.setProgress(percentValueBounded);
            progressLayoutRemaining.setProgress(100.0f-percentValueBounded);
            // All three labels are reset to the accent color because the center label may have
            // been turned green in an earlier bind of this holder.
            progressAmountRight.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.colorAccent));
            progressAmountLeft.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.colorAccent));
            progressAmountCenter.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.colorAccent));
            // showRemaining chooses which of the two remaining images is visible and whether the
            // label starts with a "100% / " prefix; that prefix adds " [Nx]" only when the past
            // multiplier is above 1.
            boolean showRemaining = achievement==null || CustomAchievementDetailsActivity.shouldPastProgressBeHidden(item.amount, achievement);
            progressImageRemaining.setVisibility(showRemaining?View.VISIBLE:View.GONE);
            progressImagePastRemaining.setVisibility(showRemaining?View.GONE:View.VISIBLE);
            String progressStringPrefix = showRemaining ? "" : "100%" + (multiplier<=1 ? "":String.format(" [%dx]", multiplier)) + " / ";
            // The label's position follows the bar: below 50% it sits right of the green part,
            // above 70% it sits in its center, and from 50 to 70 inclusive it sits on its left.
            // Example: 30 uses the right label with "30.0%".
            if(percentValueBounded<50) {
                progressAmountLeft.setVisibility(View.GONE);
                progressAmountCenter.setVisibility(View.GONE);
                progressAmountRight.setVisibility(View.VISIBLE);
                progressAmountRight.setText(progressStringPrefix + String.format("%.01f", percentValueBounded) + "%");
            } else if(percentValueBounded>70) {
                progressAmountLeft.setVisibility(View.GONE);
                progressAmountRight.setText("");
                progressAmountRight.setVisibility(View.GONE);
                progressAmountCenter.setVisibility(View.VISIBLE);
                // Here multiplier is recomputed from the unclamped current percentage, so saving
                // 250 toward 100 shows "100.0% [2x]" while the bar stays full.
                multiplier = (int)(percentValue/100.0f);
                progressAmountCenter.setText(progressStringPrefix + (multiplier<=1 ? String.format("%.01f%%", percentValueBounded) : String.format("%.01f%% [%dx]", percentValueBounded, multiplier)));
                // Green marks progress above 99%, as in the goal details, the goal widget and the
                // share image.
                if(percentValueBounded>99.0) {
                    progressAmountCenter.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.colorIndicatorGreen));
                }
            } else {
                progressAmountRight.setText("");
                progressAmountRight.setVisibility(View.GONE);
                progressAmountCenter.setVisibility(View.GONE);
                progressAmountLeft.setVisibility(View.VISIBLE);
                progressAmountLeft.setText(progressStringPrefix + String.format("%.01f", percentValueBounded) + "%");
            }
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + mTitleText.getText() + "'";
        }
    }
}
