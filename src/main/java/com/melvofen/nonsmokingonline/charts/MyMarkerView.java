package com.melvofen.nonsmokingonline.charts;

import android.content.Context;
import android.widget.TextView;

import com.melvofen.nonsmokingonline.AchievementDetailsActivity;
import com.melvofen.nonsmokingonline.BaseActivity;
import com.melvofen.nonsmokingonline.CustomAchievementDetailsActivity;
import com.melvofen.nonsmokingonline.R;
import com.melvofen.nonsmokingonline.StringFormatHelper;
import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.Date;
import java.util.TimeZone;

/**
 * Chart marker that shows a date and a currency value for the highlighted entry. For a newly
 * selected bubble entry it also opens a details screen.
 */
public class MyMarkerView extends MarkerView {

    private final TextView tvContent;

    /**
     * The achievement whose details screen was opened last, so that redrawing the same highlight
     * does not open it again. Reset to null whenever a non-bubble entry is shown.
     */
    private AchievementBase lastShownAchievement;

    public MyMarkerView (Context context, int layoutResource) {
        super(context, layoutResource);
        // this markerview only displays a textview
        tvContent = findViewById(R.id.tvContent);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        Date d;
        float yValue;

        // Check if we show the value of a prediction or a real/future achievement.
        if(e instanceof BubbleEntry) {
            // Bubble entries must carry an AchievementBase as their data, or this cast throws.
            AchievementBase achievement = (AchievementBase)e.getData();

            long unixSecondsUsedForDate = achievement.getReachedDate();
            boolean isCustomAchievement = achievement instanceof AchievementCustom;

            if (isCustomAchievement) {
                AchievementCustom achievementCustom = (AchievementCustom) achievement;
                // For custom achievements a positive future reach date takes precedence over the
                // reached date. Zero or less means none is set.
                if(achievementCustom.getFutureReachDate() > 0)
                    unixSecondsUsedForDate = achievementCustom.getFutureReachDate();
            }

            // Stored values are Unix seconds, while Date expects milliseconds.
            d = new Date(unixSecondsUsedForDate*1000L);
            yValue = achievement.getThresholdMoneyValue();

            // Open the details screen once for each newly selected achievement
            if(lastShownAchievement == null ||
                    (  (achievement.getTitleStringId() <= 0 || achievement.getTitleStringId() != lastShownAchievement.getTitleStringId())
                    && (!isCustomAchievement || !(lastShownAchievement instanceof AchievementCustom) || !((AchievementCustom)achievement).getDatabaseId().equals(((AchievementCustom)lastShownAchievement).getDatabaseId()))))
            {
                // A custom achievement that is not yet reached (reached date zero or less) opens
                // the custom screen by database id. Every other achievement opens the general
                // screen. The context must be a BaseActivity.
                if(isCustomAchievement && achievement.getReachedDate() <= 0)
                    CustomAchievementDetailsActivity.launch((BaseActivity)getContext(), tvContent, ((AchievementCustom) achievement).getDatabaseId());
                else
                    AchievementDetailsActivity.launch((BaseActivity)getContext(), tvContent, achievement);

                lastShownAchievement = achievement;
            }
        }
        else {
            // Line entries hold whole days since the epoch. The cast drops any fraction, so x = 2.7
            // gives day 2.
            d = dayToLocalDate((long)e.getX());
            yValue = e.getY();
            lastShownAchievement = null;
        }

        String content  = StringFormatHelper.formatDateValue(d) + "\n" + StringFormatHelper.formatCurrencyValue(yValue);
        tvContent.setText(content);

        // this will perform necessary layouting
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Places the marker left of and above the touched point, with an extra gap of one eighth
        // of its height on both axes.
        return new MPPointF(-getWidth() - getHeight() / 8, -getHeight() - getHeight() / 8);
    }

    /**
     * The local midnight of a chart day number (whole days since the epoch). Day 19000 starts at
     * 1,641,600,000,000 ms, midnight UTC, which is moved to the local midnight of the same date.
     */
    public static Date dayToLocalDate(long day) {
        long dayStart = day * 1000L * 60L * 60L * 24L;
        return new Date(dayStart - TimeZone.getDefault().getOffset(dayStart));
    }
}
