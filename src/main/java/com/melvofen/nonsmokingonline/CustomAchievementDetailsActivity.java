/*
 * Shows one custom savings goal, found by the database id carried in the launching intent, and
 * offers share, edit and delete through the options menu. Each time the screen resumes, the card
 * stays hidden until FirebaseUpdater refreshes the user and cache. On success, updateView reads
 * the stored entry from CustomAchievementsDbHelper and the evaluated achievement from
 * AchievementsCacheHolder, then fills in the star, image, remaining time, past progress and
 * current progress. If no user is signed in or the data fails to load, a toast is shown and the
 * screen closes. The public static helpers turn the cached first savings date and aggregated paid
 * sum from DatabaseCacheHolder into remaining days, remaining-time text and estimated dates.
 */
package com.melvofen.nonsmokingonline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.achievements.AchievementType;
import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.controls.ProgressLayout;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.Blob;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Displays the details of a custom achievement
 */
public class CustomAchievementDetailsActivity extends BaseActivity {

    // The name of the extra (database id of the custom achievement) in the intent bundle
    public static final String EXTRA_DATABASE_ID = "CustomAchievementDetailsActivity:databaseId";

    // Displays the appropriate menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated items appear in the action bar.
        getMenuInflater().inflate(R.menu.custom_achievement_details_menu, menu);
        return true;
    }

    // Defines the action when a menu item is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch reads the id from the intent again instead of keeping it in a field. Known
        // items return true to mark the click as handled, and any other item id returns false.
        switch (item.getItemId()) {
            case R.id.action_custom_achievement_details_share:
                // The share screen gets the entry as it is stored now, read fresh from the
                // database.
                ShareActivity.launch(this, findViewById(R.id.toolbar), getCustomAchievementDataFromDatabaseId(
                        this, getDatabaseIdFromIntent()));
                return true;

            case R.id.action_custom_achievement_details_edit:
                CustomAchievementActivity.launch(this, findViewById(R.id.toolbar), getDatabaseIdFromIntent());
                return true;

            case R.id.action_custom_achievement_details_delete:
                // Delete this achievement
                CustomAchievementActivity.deleteEntry(this, getDatabaseIdFromIntent());
                // Leaves the screen right after the entry is deleted, so the card is not left
                // showing a goal that no longer exists.
                super.onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_custom_achievement_details;
    }

    @Override
    protected void onResume() {
        // Setup runs in onResume rather than once at creation, so the card is rebuilt whenever the
        // activity comes back to the foreground, for example after returning from the edit screen.
        super.onResume();

        setTitle(R.string.title_custom_achievement_details);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        final View cardParent = findViewById(R.id.customachievementdetails_card_parent);

        // The card stays hidden until the refresh finishes, so old or empty values are never
        // visible while data loads.
        cardParent.setVisibility(View.GONE);

        // Only the success callback builds the view; the two failure callbacks both show the
        // database error toast and close the activity.
        FirebaseUpdater.updateFirebaseUserAndCache(this, false, new OnFirebaseUpdateListener(){

            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser user) {
                cardParent.setVisibility(View.VISIBLE);

                updateView();
            }

            @Override
            public void onFirebaseNoUserSignedIn() {
                // Without a signed-in user the goal cannot be loaded, so the screen is closed
                // instead of showing an empty card.
                CustomAchievementsFragment.showDatabaseErrorToast(CustomAchievementDetailsActivity.this);
                CustomAchievementDetailsActivity.this.finish();
            }

            @Override
            public void onFirebaseDataError(Exception e) {
                CustomAchievementsFragment.showDatabaseErrorToast(CustomAchievementDetailsActivity.this);
                CustomAchievementDetailsActivity.this.finish();
            }
        });
    }

    /**
     * Needs the caches refreshed first, because both the aggregated sum and the evaluated
     * achievements come from them. The stored entry is required, while the evaluated achievement
     * may be null; in that case the reached date and the past progress section stay hidden.
     */
    private void updateView(){
        final ImageView mAchievementImage;
        final TextView mDateReached, mThresholdValue, mCardTitle;
        final ImageView mStarImage;
        String databaseId;
        CustomAchievementData cacheData;
        AchievementCustom evaluatedAchievement;

        mDateReached = findViewById(R.id.customachievementdetails_card_reacheddate);
        mStarImage = findViewById(R.id.customachievementdetails_card_star_image);
        mThresholdValue = findViewById(R.id.customachievementdetails_card_threshold);
        mCardTitle = findViewById(R.id.customachievementdetails_card_title);
        mAchievementImage = findViewById(R.id.customachievementdetails_card_item_image);

        databaseId = getDatabaseIdFromIntent();

        cacheData = getCustomAchievementDataFromDatabaseId(this, databaseId);

        // A missing stored entry, for example one deleted elsewhere, closes the screen before any
        // view is filled in.
        if (cacheData == null) {
            finish();
            return;
        }

        evaluatedAchievement = getAchievementCustomFromDatabaseId(databaseId);

        // A reached date above zero, in epoch seconds, means the goal has been reached at least
        // once. Otherwise the label is hidden and cleared, so no text is left over from an earlier
        // resume.
        if (evaluatedAchievement != null && evaluatedAchievement.getReachedDate() > 0) {
            // With shortForm false the result is only the long date, with no label in front of it.
            String dateText = getReachedDateString(this, evaluatedAchievement, false, false);
            mDateReached.setVisibility(View.VISIBLE);
            mDateReached.setText(dateText);
        } else {
            mDateReached.setVisibility(View.GONE);
            mDateReached.setText("");
        }

        // Set star images
        setStarImage(cacheData, mStarImage);

        // Set the view values
        mThresholdValue.setText(StringFormatHelper.formatCurrencyValue(cacheData.amount));
        mCardTitle.setText(cacheData.description);

        // Set the image of the achievement
        setAchievementImage(mAchievementImage, cacheData.image);

        // Calculate the remaining or reached value and set it
        setRemainingOrReached(cacheData.amount);

        // Set the past progress display
        setAchievementPastProgressAndText(cacheData.amount, evaluatedAchievement);

        // Set the current progress
        setAchievementCurrentProgress(cacheData.amount);
    }

    // Gets the database id from the extras of the activity intent
    private String getDatabaseIdFromIntent() {
        return getIntent().getStringExtra(EXTRA_DATABASE_ID);
    }

    /**
     * Reads from the database helper singleton on every call; the result is null-checked by
     * updateView.
     */
    public static CustomAchievementData getCustomAchievementDataFromDatabaseId(Context context, String databaseId) {
        return CustomAchievementsDbHelper.getInstance(context).readEntry(databaseId);
    }

    public static AchievementCustom getAchievementCustomFromDatabaseId(String databaseId) {
        // Searches the evaluated custom achievements in order, skips any entry that is not an
        // AchievementCustom, and returns the first whose database id equals the given one, or null
        // if none matches.
        List<AchievementBase> achievements = AchievementsCacheHolder.Instance.Container.getEvaluated(AchievementType.Custom);
        for (AchievementBase achievement: achievements) {
            if (!(achievement instanceof AchievementCustom))
                continue;

            AchievementCustom customAchievement = (AchievementCustom)achievement;

            if (customAchievement.getDatabaseId().equals(databaseId))
                return customAchievement;
        }
        return null;
    }

    /**
     * Runs the same search as getAchievementCustomFromDatabaseId, written as a nested check
     * instead of continue.
     */
    public static AchievementCustom getAchievementFromIntentId(String databaseId) {
        for (AchievementBase achievement: AchievementsCacheHolder.Instance.Container.getEvaluated(AchievementType.Custom)) {
            if (achievement instanceof AchievementCustom) {
                AchievementCustom customAchievement = (AchievementCustom) achievement;

                if (customAchievement.getDatabaseId().equals(databaseId))
                    return customAchievement;
            }
        }
        return null;
    }

    // Sets the star image level based on amount
    private void setStarImage(CustomAchievementData cacheData, ImageView starImage) {
        // An amount below THRESHOLD_SILVER gets bronze, an amount from THRESHOLD_SILVER up to but
        // not including THRESHOLD_GOLD gets silver, and anything at or above THRESHOLD_GOLD gets
        // gold.
        if (cacheData.amount < AchievementCustom.THRESHOLD_SILVER) {
            starImage.setImageResource(R.drawable.bronze_star_custom_big);
        }
        else if (cacheData.amount < AchievementCustom.THRESHOLD_GOLD) {
            starImage.setImageResource(R.drawable.silver_star_custom_big);
        }
        else {
            starImage.setImageResource(R.drawable.gold_star_custom_big);
        }
    }

    // Sets the image of the achievement or hides the image if the image is invalid or not set
    private void setAchievementImage(ImageView mAchievementImage, Blob image) {
        // A null or zero-length blob hides the image view. If the bytes cannot be decoded,
        // decodeByteArray returns null and the view stays visible but empty.
        if (image == null || image.toBytes().length <= 0) {
            mAchievementImage.setVisibility(View.GONE);
        }
        else {
            mAchievementImage.setVisibility(View.VISIBLE);

            // Convert blob image to bitmap
            Bitmap bitmap = BitmapFactory.decodeByteArray(image.toBytes(), 0, image.toBytes().length);
            mAchievementImage.setImageBitmap(bitmap);
        }
    }

    // Sets the label of the remaining time or the reached time
    private void setRemainingOrReached(float amount) {
        // Hidden first, so the label only appears when a non-empty remaining text is produced
        // below.
        TextView mCardRemaining = findViewById(R.id.customachievementdetails_card_remaining);
        mCardRemaining.setVisibility(View.GONE);

        // Return if the aggregated amount saved is already higher than the threshold
        if (amount < DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum)
            return;

        // Code from here on runs only when the goal amount is at least the saved sum. An empty
        // result (no positive remaining days) or a null one (under one whole day remaining) leaves
        // the label hidden.
        String remainingText = getRemainingTimeString(this, amount);
        // Only shown together with a non-empty remaining text, and that requires a usable average,
        // so the zero fallback date from getEstimatedReachedDate never reaches this label.
        String dateText = getEstimatedReachedDateString(this, amount);

        if (remainingText != null && !remainingText.isEmpty()) {
            mCardRemaining.setVisibility(View.VISIBLE);
            // Puts the remaining time on the first line and the estimated date on the second.
            mCardRemaining.setText(remainingText + "\n" + dateText);
        }
    }

    public static String getReachedDateString(Context context, AchievementCustom evaluatedItem, boolean shortForm, boolean details) {
        // Passes the achievement's reached date, which is in epoch seconds, on to the overload
        // below.
        return getReachedDateString(context, evaluatedItem.getReachedDate(), shortForm, details);
    }

    public static String getReachedDateString(Context context, long epochDate, boolean shortForm, boolean details) {
        // Epoch seconds times 1000 gives the milliseconds that Date expects; the long arithmetic
        // keeps large values from overflowing.
        Date reachedDate = new Date(epochDate * 1000);
        String formattedDateStr = shortForm ? StringFormatHelper.formatDateValue(reachedDate)
                : StringFormatHelper.formatLongDateValue(reachedDate);
        // In short form the short date gets a label in front, and details picks which label string
        // is used. In long form the long date is returned alone, and details has no effect.
        return shortForm ? (context.getResources().getString(details ? R.string.customachievement_reached_time
                : R.string.customachievement_reached_past_time) + " " + formattedDateStr) : formattedDateStr;
    }

    /**
     * Uses the cached first savings date and aggregated sum through getRemainingDays.
     */
    public static String getRemainingTimeString(Context context, float amount) {
        float remainingDays = getRemainingDays(amount);

        // Zero or below covers the -1 result when no average is available, as well as goals
        // already passed.
        if (remainingDays <= 0)
            return "";

        return getRemainingTimeStringDays(context, remainingDays);
    }

    // Gets a string that displays the remaining time required until the amount for the custom achievement is reached
    public static String getRemainingTimeString(Context context, float amount, long firstSavingsDate, float totalAmountSaved) {
        // Same as the overload above, but the caller supplies the savings start and the saved
        // total instead of using the cache.
        float remainingDays = getRemainingDays(amount, firstSavingsDate, totalAmountSaved);

        if (remainingDays <= 0)
            return "";

        return getRemainingTimeStringDays(context, remainingDays);
    }

    private static String getRemainingTimeStringDays(Context context, float remainingDays) {
        // Splits the float day count into whole years of 365.25 days, then months of 30.4375 days,
        // then weeks, then days. For example, 400 days gives 1 year (34.75 left), 1 month (4.3125
        // left), 0 weeks and 4 days.
        int remainingYears = (int)(remainingDays / 365.25f);
        remainingDays -= 365.25f * remainingYears;

        int remainingMonths = (int)(remainingDays / (365.25f / 12f));
        remainingDays -= 365.25f / 12f * remainingMonths;

        int remainingWeeks = (int)(remainingDays / 7f);
        remainingDays -= 7f * remainingWeeks;

        // Always gets exactly four slots, in the order years, months, weeks, days. A null marks a
        // unit that is zero, so the positions stay fixed for the adjacency check below.
        List<String> remainingTime = new ArrayList<>();

        // Add remaining years if present
        if (remainingYears > 0) {
            if (remainingYears == 1) {
                remainingTime.add(1 + " " + context.getResources().getString(R.string.summary_statistics_savings_duration_year));
            }
            else {
                remainingTime.add(remainingYears + " "+ context.getResources().getString(R.string.summary_statistics_savings_duration_years));
            }
        }
        else {
            remainingTime.add(null);
        }

        // Add remaining months if present
        if (remainingMonths > 0) {
            if (remainingMonths == 1) {
                remainingTime.add(1 + " " + context.getResources().getString(R.string.summary_statistics_savings_duration_month));
            }
            else {
                remainingTime.add(remainingMonths + " "+ context.getResources().getString(R.string.summary_statistics_savings_duration_months));
            }
        }
        else {
            remainingTime.add(null);
        }

        // Add remaining weeks if present
        if (remainingWeeks > 0) {
            if (remainingWeeks == 1) {
                remainingTime.add(1 + " " + context.getResources().getString(R.string.summary_statistics_savings_duration_week));
            }
            else {
                remainingTime.add(remainingWeeks + " "+ context.getResources().getString(R.string.summary_statistics_savings_duration_weeks));
            }
        }
        else {
            remainingTime.add(null);
        }

        // Any fractional day left over is dropped.
        int wholeRemainingDays = (int)remainingDays;

        // Add remaining days if present
        if (wholeRemainingDays > 0) {
            if (wholeRemainingDays == 1) {
                remainingTime.add(1 + " " + context.getResources().getString(R.string.summary_statistics_savings_duration_day));
            }
            else {
                remainingTime.add(wholeRemainingDays + " "+ context.getResources().getString(R.string.summary_statistics_savings_duration_days));
            }
        }
        else {
            remainingTime.add(null);
        }

        // Find the first valid (not null) entry in the remaining time list
        int firstEntryPos = -1;

        // Finds the largest unit that is not zero.
        for (int i = 0; i < remainingTime.size(); i++) {
            if (remainingTime.get(i) != null) {
                firstEntryPos = i;
                break;
            }
        }

        if (firstEntryPos >= 0) {
            StringBuilder remainingTimeText = new StringBuilder();
            remainingTimeText.append(context.getResources().getString(R.string.customachievement_remaining_time));

            remainingTimeText.append(" ");

            // At most the largest unit and the one directly after it are shown. For 400 days the
            // text is the remaining label, then "1 year, 1 month". With 1 year, 0 months and 2
            // weeks only the year appears, because the month slot is null.
            remainingTimeText.append(remainingTime.get(firstEntryPos));

            // Add another entry if possible so that there are: "MM unit1, NN unit2"
            if (firstEntryPos < remainingTime.size() - 1 && remainingTime.get(firstEntryPos + 1) != null) {
                remainingTimeText.append(", ");
                remainingTimeText.append(remainingTime.get(firstEntryPos + 1));
            }

            return remainingTimeText.toString();
        }

        // Null means every unit is zero, which happens when the remaining time is above zero but
        // under one day.
        return null;
    }

    /**
     * Uses the cached first savings date and aggregated paid sum as the inputs.
     */
    public static float getRemainingDays(float amount) {
        return getRemainingDays(amount, DatabaseCacheHolder.Instance.DatabaseCache.firstSavingsDate,
                DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum);
    }

    // Gets the remaining days until the amount is reached with the current average progress
    public static float getRemainingDays(float amount, long firstSavingsDate, float totalAmountSaved) {
        // The helper's result for a first argument of 1 is used as the amount saved per day. If
        // that amount or the saved total is 0.01 or less, the method returns -1. Otherwise it
        // returns (amount - saved) / average + 1; for example, a goal of 100 with 40 saved at 2
        // per day gives 31. Goals already well past the saved total give results of zero or below.
        float averageDayAmount = StatisticsCalculationHelper.calculateAverageSavingsAmount(1, firstSavingsDate, totalAmountSaved);

        // Return if the average day amount cannot be determined
        if (averageDayAmount <= 0.01f || totalAmountSaved <= 0.01f)
            return -1;

        // Return remaining days
        return ((amount - totalAmountSaved) / averageDayAmount) + 1;
    }

    // Gets a string containing the estimated reached date at the current average progress
    public static String getEstimatedReachedDateString(Context context, float amount) {
        // A zero result means no usable average and would format as the Unix epoch start.
        long dateLong = getEstimatedReachedDate(amount);

        Date estDate = new Date(dateLong * 1000);

        return context.getResources().getString(R.string.customachievement_reached_date) + " " + StringFormatHelper.formatDateValue(estDate);
    }

    // Gets the epoch date (in seconds) of the estimated reached date
    public static long getEstimatedReachedDate(float amount) {
        // Uses the same average and cutoff as getRemainingDays, but returns 0 instead of -1. The
        // day count is cut to a whole number before it is turned into seconds: 30.6 days becomes
        // 30, which adds 2,592,000 seconds to the current time.
        float totalAmountSaved = DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum;
        float averageDayAmount = StatisticsCalculationHelper.calculateAverageSavingsAmount(1,
                DatabaseCacheHolder.Instance.DatabaseCache.firstSavingsDate, totalAmountSaved);

        // Return 0 if the average day amount cannot be determined
        if (averageDayAmount <= 0.01f || totalAmountSaved <= 0.01f)
            return 0;

        // Return the epoch date
        return (System.currentTimeMillis() / 1000) + (long)(((amount - totalAmountSaved) / averageDayAmount) + 1) * 24 * 60 * 60;
    }

    // Sets the progress bar display and text for the optional past progress section of the activity
    public void setAchievementPastProgressAndText(float amount, AchievementCustom evaluatedItem) {
        // Hide the section if the evaluated item is not valid
        if (evaluatedItem == null || shouldPastProgressBeHidden(amount, evaluatedItem)) {

            // Both the reached label and the past progress bars are hidden, so the section
            // disappears completely.
            findViewById(R.id.customachievementdetails_past_reached).setVisibility(View.GONE);
            findViewById(R.id.customachievementdetails_past_progress_parent).setVisibility(View.GONE);

            return;
        }

        // Display the formatted date string in short form
        TextView mReachedText = findViewById(R.id.customachievementdetails_past_reached);
        // Short form with details false gives the past-time label followed by the short date.
        mReachedText.setText(getReachedDateString(this, evaluatedItem, true, false));

        // Calculate the percentage that has been saved
        float rawPercentage = evaluatedItem.getHighestPaidAmount() * 100 / amount;
        // rawPercentage keeps any overshoot for the multiplier, while the bars use the value
        // clamped to 0–100. For a highest paid amount of 250 against a goal of 100, raw is 250,
        // the bar is full and the text reads "100.0% [2x]".
        float percentage = Math.max(0.0f, Math.min(rawPercentage, 100.0f));

        ProgressLayout mProgressGreen = findViewById(R.id.customachievementdetails_past_progress_layout_green);
        ProgressLayout mProgressRemaining = findViewById(R.id.customachievementdetails_past_progress_layout_remaining);
        TextView mProgressTextRight = findViewById(R.id.customachievementdetails_past_progress_green_amount_right);
        TextView mProgressTextLeft = findViewById(R.id.customachievementdetails_past_progress_green_amount_left);
        TextView mProgressTextCenter = findViewById(R.id.customachievementdetails_past_progress_green_amount_center);

        mProgressGreen.setProgress(percentage);
        mProgressRemaining.setProgress(100.0f - percentage);

        // Set progress text view based on percentage
        mProgressTextRight.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        // All three labels are reset to the accent colour on every call, because an earlier call
        // may have changed the centre label's colour in the branch above 99.
        mProgressTextLeft.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        mProgressTextCenter.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));

        // Below 50 the right label is used, above 70 the centre label, and from 50 to 70 inclusive
        // the left label. Only the chosen label is left visible.
        if (percentage < 50){
            mProgressTextLeft.setVisibility(View.GONE);
            mProgressTextCenter.setVisibility(View.GONE);
            mProgressTextRight.setVisibility(View.VISIBLE);

            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            mProgressTextRight.setText(String.format("%.01f", percentage) + "%");
        }
        else if (percentage > 70) {
            mProgressTextLeft.setVisibility(View.GONE);
            mProgressTextRight.setVisibility(View.GONE);
            mProgressTextCenter.setVisibility(View.VISIBLE);

            // The number of whole times the goal was exceeded; it is only shown from 2 upward,
            // never as 1x.
            int multiplier = (int)(rawPercentage / 100);

            if (multiplier > 1)
                // Show the multiplier
                mProgressTextCenter.setText(String.format("%.01f%% [%dx]", percentage, multiplier));
            else
                mProgressTextCenter.setText(String.format("%.01f%%", percentage));

            // Above 99 percent the centre text switches to the bright colour.
            if (percentage > 99)
                mProgressTextCenter.setTextColor(ContextCompat.getColor(this, R.color.colorBright));
        }
        else {
            mProgressTextRight.setVisibility(View.GONE);
            mProgressTextCenter.setVisibility(View.GONE);
            mProgressTextLeft.setVisibility(View.VISIBLE);

            mProgressTextLeft.setText(String.format("%.01f", percentage) + "%");
        }
    }

    /**
     * Returns false only when the past peak reached the goal and the saved sum has passed it a
     * different number of whole times. With a goal of 100, a sum of 150 and a peak of 250, the
     * counts are 1 and 2, so the section is shown. A sum of 120 with a peak of 180 gives 1 and 1,
     * so it is hidden, and a peak of 80 is hidden too.
     */
    public static boolean shouldPastProgressBeHidden(float amount, AchievementCustom evaluatedItem) {
        // Calculate the percentage of the saved amount and of the highest past amount
        float savedAmountPercentage = DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum * 100
                / amount;
        float pastAmountPercentage = evaluatedItem.getHighestPaidAmount() * 100 / amount;

        // Hidden if the past amount never reached the threshold
        if (pastAmountPercentage < 100)
            return true;

        // Hidden if the saved and the past amount reached the threshold equally often
        return (int)(savedAmountPercentage / 100) == (int)(pastAmountPercentage / 100);
    }

    // Sets the current progress for the custom achievement
    public void setAchievementCurrentProgress(float amount) {
        // Calculate the percentage that has been saved
        float percentage = DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum * 100
                / amount;
        // The bars need 0–100, but the multiplier below is computed again from the unclamped
        // ratio.
        percentage = Math.max(0.0f, Math.min(percentage, 100.0f));

        ProgressLayout mProgressGreen = findViewById(R.id.customachievementdetails_current_progress_layout_green);
        ProgressLayout mProgressRemaining = findViewById(R.id.customachievementdetails_current_progress_layout_remaining);
        TextView mProgressTextRight = findViewById(R.id.customachievementdetails_current_progress_green_amount_right);
        TextView mProgressTextLeft = findViewById(R.id.customachievementdetails_current_progress_green_amount_left);
        TextView mProgressTextCenter = findViewById(R.id.customachievementdetails_current_progress_green_amount_center);

        mProgressGreen.setProgress(percentage);
        mProgressRemaining.setProgress(100.0f - percentage);

        // Set progress text view based on percentage
        mProgressTextRight.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        mProgressTextLeft.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        mProgressTextCenter.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));

        if (percentage < 50){
            mProgressTextLeft.setVisibility(View.GONE);
            mProgressTextCenter.setVisibility(View.GONE);
            mProgressTextRight.setVisibility(View.VISIBLE);

            mProgressTextRight.setText(String.format("%.01f", percentage) + "%");
        }
        else if (percentage > 70) {
            mProgressTextLeft.setVisibility(View.GONE);
            mProgressTextRight.setVisibility(View.GONE);
            mProgressTextCenter.setVisibility(View.VISIBLE);

            // Uses the unclamped ratio: a sum of 320 against a goal of 100 gives 3, shown as
            // "100.0% [3x]".
            int multiplier = (int)(DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum * 100
                    / amount / 100);

            if (multiplier > 1)
                // Show the multiplier
                mProgressTextCenter.setText(String.format("%.01f%% [%dx]", percentage, multiplier));
            else
                mProgressTextCenter.setText(String.format("%.01f%%", percentage));

            // Here the near-complete colour is the green indicator, not the bright colour used in
            // the past section.
            if (percentage > 99)
                mProgressTextCenter.setTextColor(ContextCompat.getColor(this, R.color.colorIndicatorGreen));
        }
        else {
            mProgressTextRight.setVisibility(View.GONE);
            mProgressTextCenter.setVisibility(View.GONE);
            mProgressTextLeft.setVisibility(View.VISIBLE);

            mProgressTextLeft.setText(String.format("%.01f", percentage) + "%");
        }
    }

    // Launches the activity to view the details of the custom achievement data
    public static void launch(BaseActivity activity, View transitionView, CustomAchievementData cacheData) {
        // Launches with the entry's id, so the details screen reads the entry fresh from storage.
        launch(activity, transitionView, cacheData.id);
    }

    // Launches the activity to view the details of the custom achievement with the given database id
    public static void launch(BaseActivity activity, View transitionView, String databaseId) {
        // Sets up a shared-element transition from transitionView, using EXTRA_DATABASE_ID as the
        // transition name; a view in the new screen with the same transitionName is needed for the
        // animation.
        ActivityOptionsCompat options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(activity,
                        transitionView,  // The view which starts the transition
                        EXTRA_DATABASE_ID    // The transitionName of the view we’re transitioning to
                );
        Intent intent = new Intent(activity, CustomAchievementDetailsActivity.class);

        // Put the database id of the custom achievement in the intent
        intent.putExtra(EXTRA_DATABASE_ID, databaseId);

        // ActivityCompat starts the activity with the transition options bundle.
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
