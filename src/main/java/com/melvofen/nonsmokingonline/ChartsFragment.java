/*
 * Builds three MPAndroidChart charts from the cached transfer list and cached achievements: a
 * cumulative savings line with star icons on the days achievements were reached, two lines of
 * daily sums, and a dashed forecast toward custom achievements not yet reached. Every x value is a
 * day number (a date divided by 86400) and every y value is a money amount. updateView runs after
 * the Firebase refresh in onCreateView succeeds and again on each tab selection, reading
 * DatabaseCacheHolder.Instance and AchievementsCacheHolder.Instance. The total-savings entries it
 * builds first are passed on to the forecast chart, and applyGeneralChartProperties supplies the
 * shared axis, marker and label setup.
 */
package com.melvofen.nonsmokingonline;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.achievements.AchievementType;
import com.melvofen.nonsmokingonline.achievements.AchievementsContainer;
import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.charts.MyMarkerView;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarLineScatterCandleBubbleData;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.firebase.auth.FirebaseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChartsFragment extends TabFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * The charts are filled only after the Firebase refresh succeeds. If no user is signed in or
     * loading fails, the hosting activity is finished instead. A fragment detached by then does
     * nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_charts, container, false);

        // update firebase user to get newest data
        FirebaseUpdater.updateFirebaseUserAndCache(getActivity(), false, new OnFirebaseUpdateListener() {
            // updateView reads colors and strings through getActivity() and getResources(), so the
            // refresh callback draws only while the fragment is still attached.
            @Override public void onFirebaseUpdateSuccessful(FirebaseUser user) { if (getActivity() != null) updateView(view); }
            @Override public void onFirebaseNoUserSignedIn() {
                if (getActivity() == null) return;
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }
            @Override public void onFirebaseDataError(Exception e) {
                if (getActivity() == null) return;
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Redraws from whatever the caches hold now, without a new Firebase refresh; nothing happens
     * before the view exists or after the fragment is detached.
     */
    @Override
    protected void updateOnTabSelected() {
        View view = getView();
        if (view != null && getActivity() != null)
            updateView(view);
    }

    /**
     * Order matters: the total-savings chart must be built first because its entry list is reused
     * as the solid savings line of the forecast chart, and its last point becomes the forecast's
     * starting point.
     */
    private void updateView(View view) {
        ArrayList<Entry> totalSavingsEntries = updateTotalSavingsChart(view);
        updateDailySavingsChart(view);
        updateForecastChart(view, totalSavingsEntries);
    }

    /**
     * Returns the same Entry list it gave to the line set, so the forecast chart shares those
     * Entry objects. Stars are placed with the same day-to-sum map the line is built from, so a
     * star on a transfer day sits exactly on the line, and the line and bubbles share one
     * CombinedData and thus one set of axes.
     */
    private ArrayList<Entry> updateTotalSavingsChart(View view) {
        CombinedChart chart = view.findViewById(R.id.chart_total_savings);
        applyGeneralChartProperties(chart);

        // create line entries
        TreeMap<Long, Float> allTransfersEntries = getTotalPaidChartEntries(DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries);
        // Negative cumulative values are kept as they are, not capped to zero.
        ArrayList<Entry> values = convertMapToEntryList(allTransfersEntries, false);

        // create LineDataSet
        LineDataSet set = new LineDataSet(
                values,
                getResources().getString(R.string.charts_total_savings_header));

        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(ContextCompat.getColor(getActivity(), R.color.colorIndicatorGreen));
        set.setLineWidth(2f);
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setHighLightColor(ContextCompat.getColor(getActivity(), R.color.colorBright));
        set.setHighlightLineWidth(1.5f);
        set.setDrawCircleHole(false);
        set.setDrawFilled(true);
        // Fills down to the left axis minimum, read each time the fill is drawn, so the shaded
        // area reaches the chart bottom even when that minimum is not zero.
        set.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chart.getAxisLeft().getAxisMinimum();
            }
        });
        set.setFillDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fade_chart_green));

        // add entries to LineData
        LineData lineData = new LineData(set);
        lineData.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        lineData.setValueTextSize(9f);

        // create bubble entries
        ArrayList<BubbleEntry> bubbleEntries = getAchievementReachedEntries(AchievementsCacheHolder.Instance.getEvaluatedAchievements(), allTransfersEntries);

        // create BubbleDataSet
        BubbleDataSet achievementStarSet = new BubbleDataSet(bubbleEntries, getResources().getString(R.string.charts_total_savings_header) + "_" + getResources().getString(R.string.title_achievements));
        achievementStarSet.setDrawIcons(true);
        achievementStarSet.setDrawValues(false);
        // A transparent bubble color with zero alpha hides the bubbles themselves, leaving only
        // the star icons enabled above.
        achievementStarSet.setColor(Color.TRANSPARENT, 0);

        // add entries to BubbleData
        BubbleData bubbleData = new BubbleData();
        bubbleData.setDrawValues(false);
        bubbleData.addDataSet(achievementStarSet);

        // set CombinedData
        CombinedData data = new CombinedData();
        data.setData(lineData);
        data.setData(bubbleData);

        chart.setData(data);
        chart.getLegend().setEnabled(false);

        return values;
    }

    /**
     * Walks the list from its last index down to 0, adding pricePerPackage * packageAmount to a
     * running sum and storing the sum under each entry's day; an entry processed later on the same
     * day replaces that day's value. Entries whose day is 0 or less still add to the sum but get
     * no point. If the last entry has type 0 and a positive date, it yields two points instead,
     * zero on its own day and its amount on the day before the next entry, so the line ramps up
     * from zero. Example: entries A (type 0, day 1, 100), B (day 10, 3), C (day 20, 5), walked A
     * to C, give {1:0, 9:100, 10:103, 20:108}.
     */
    public static TreeMap<Long, Float> getTotalPaidChartEntries(List<TransferData> allTransfersEntries) {
        TreeMap<Long, Float> allTransfersEntriesMap = new TreeMap<>();

        float previousValue = 0;
        long previousDay = -1;
        int i = allTransfersEntries.size() - 1;
        if (i >= 1) {
            if (allTransfersEntries.size() >= 2
                    && allTransfersEntries.get(i).transferType == 0
                    && allTransfersEntries.get(i).transferDate > 0) {
                // start with value zero on the first day and reach the first amount the day before the second entry to show full chart
                long currentDay = allTransfersEntries.get(i).transferDate / 86400L;
                // If the next entry falls on the following day, the second put lands on this same
                // key and replaces the zero.
                allTransfersEntriesMap.put(currentDay, 0f);
                currentDay = allTransfersEntries.get(i-1).transferDate / 86400L - 1;
                previousValue = allTransfersEntries.get(i).pricePerPackage * allTransfersEntries.get(i).packageAmount;
                allTransfersEntriesMap.put(currentDay, previousValue);
                i -= 1;
            }
        }

        while (i >= 0) {
            TransferData entry = allTransfersEntries.get(i);
            previousValue = previousValue + entry.pricePerPackage * entry.packageAmount;

            long currentDay = entry.transferDate / 86400L;
            // exclude entries with date 0
            if (currentDay > 0) {
                // Consecutive entries on one day overwrite each other, so the point shows the sum
                // after the last of them.
                if (previousDay == currentDay) {
                    allTransfersEntriesMap.remove(currentDay);
                    allTransfersEntriesMap.put(currentDay, previousValue);
                } else {
                    allTransfersEntriesMap.put(currentDay, previousValue);
                }
                previousDay = currentDay;
            }
            i--;
        }

        return allTransfersEntriesMap;
    }

    /**
     * Turns each day/value pair into an Entry in ascending day order, as TreeMap iteration yields
     * it, which is the x order line data sets expect. With capNegativeValuesToZero, values below
     * zero become 0.
     */
    public static ArrayList<Entry> convertMapToEntryList(TreeMap<Long, Float> transfersMap, boolean capNegativeValuesToZero) {
        ArrayList<Entry> entries = new ArrayList<>();

        for (Map.Entry<Long, Float> entry : transfersMap.entrySet()){
            if (capNegativeValuesToZero && entry.getValue() < 0f)
                entries.add(new Entry(entry.getKey(), 0f));
            else
                entries.add(new Entry(entry.getKey(), entry.getValue()));
        }

        return entries;
    }

    /**
     * Negates every value so the line runs below the axis. With capNegativeValuesToZero, a
     * negative input becomes 0 rather than a positive value: {5:3, 6:-2} gives (5,-3),(6,0) when
     * capping and (5,-3),(6,2) otherwise.
     */
    public static ArrayList<Entry> convertMapToEntryListMirrored(TreeMap<Long, Float> transfersMap, boolean capNegativeValuesToZero) {
        ArrayList<Entry> entries = new ArrayList<>();

        for (Map.Entry<Long, Float> entry : transfersMap.entrySet()){
            if (capNegativeValuesToZero && entry.getValue() < 0f) {
                entries.add(new Entry(entry.getKey(), 0f));
            } else {
                entries.add(new Entry(entry.getKey(), -entry.getValue()));
            }
        }

        return entries;
    }

    /**
     * Builds one star bubble per achievement that has a positive money threshold, a positive
     * reached date and a known star image. Its x is the reached day; its y is the map's value on
     * that day if present, otherwise a linear interpolation along the opening zero ramp, otherwise
     * the threshold itself. The list is walked from its end, so bubbles come out in reverse list
     * order.
     */
    private ArrayList<BubbleEntry> getAchievementReachedEntries(List<AchievementBase> achievements, TreeMap<Long, Float> allTransfersEntries) {
        ArrayList<BubbleEntry> bubbleEntries = new ArrayList<>();
        // Per-call cache of the six scaled star images, indexed by the slot from
        // getDrawableIdAndIndexFromAchievement, so repeated stars reuse one loaded and scaled
        // image.
        Drawable[] cachedSizedImages = new Drawable[6];

        for (int i = achievements.size() - 1; i >= 0; i--) {
            AchievementBase achievement = achievements.get(i);
            // the threshold value is not supposed to be zero or negative
            if (achievement.getThresholdMoneyValue() <= 0) continue;
            // the achievement must have a valid reached date
            if (achievement.getReachedDate() <= 0) continue;

            // find correct position on chart for the achievement
            long achievementDateAsKey = achievement.getReachedDate() / 86400L;
            float chartYValueForAchievement = achievement.getThresholdMoneyValue();

            // An exact day match takes the line's value. Otherwise interpolation applies only when
            // the map has at least two points, its first value is near zero as the ramp's start
            // is, and the day is not after the ramp's end; the size check runs first so
            // getSecondKeyOfEntries never sees fewer than two entries.
            if (allTransfersEntries.containsKey(achievementDateAsKey)) {
                // exactly existing transfer in allTransfersEntries found
                chartYValueForAchievement = allTransfersEntries.get(achievementDateAsKey);
            } else if (allTransfersEntries.entrySet().size() >= 2
                    && Math.abs(allTransfersEntries.firstEntry().getValue()) < 0.01f
                    && achievementDateAsKey >= 0
                    && achievementDateAsKey <= getSecondKeyOfEntries(allTransfersEntries)) {
                // interpolate between the zero start value and the second entry

                // get first transfer entry date and calculate
                long beginningTime = allTransfersEntries.firstEntry().getKey();
                long fullSpan = getSecondKeyOfEntries(allTransfersEntries) - beginningTime;
                long timeSinceFirstEntry = achievementDateAsKey - beginningTime;
                // Example: first key 1 with value 0, second key 9 with value 100, reached day 5:
                // span 8, offset 4, ratio 0.5, y = 50. TreeMap keys are distinct, so the span is
                // never zero.
                float relativeTimePoint = (float)timeSinceFirstEntry / fullSpan;
                chartYValueForAchievement = relativeTimePoint * getSecondValueOfEntries(allTransfersEntries);
            }

            int[] drawableIdAndIndex = getDrawableIdAndIndexFromAchievement(achievement);
            int starResourceId = drawableIdAndIndex[0];
            int cachedIndex = drawableIdAndIndex[1];
            // Types or levels without a star image come back as -1 and get no bubble.
            if (starResourceId == -1 || cachedIndex == -1) continue;
            Drawable drawable = createAndGetCachedDrawable(starResourceId, cachedSizedImages, cachedIndex);

            // The y value doubles as the bubble size, and the achievement object is attached as
            // the entry's data.
            BubbleEntry entry = new BubbleEntry(
                    achievementDateAsKey,
                    chartYValueForAchievement,
                    chartYValueForAchievement, // for the bubble size
                    drawable,
                    achievement
            );
            bubbleEntries.add(entry);
        }

        return bubbleEntries;
    }

    /**
     * Returns the key of the second-smallest entry; the caller must ensure at least two entries,
     * or the second next() throws NoSuchElementException.
     */
    private long getSecondKeyOfEntries(TreeMap<Long, Float> allTransfersEntries) {
        Iterator<Map.Entry<Long, Float>> iterator = allTransfersEntries.entrySet().iterator();
        iterator.next();
        return iterator.next().getKey();
    }

    /**
     * Same walk as getSecondKeyOfEntries but returns the value, with the same two-entry
     * precondition.
     */
    private float getSecondValueOfEntries(TreeMap<Long, Float> allTransfersEntries) {
        Iterator<Map.Entry<Long, Float>> iterator = allTransfersEntries.entrySet().iterator();
        iterator.next();
        return iterator.next().getValue();
    }

    /**
     * Maps type and level to a star drawable and a slot in the six-element image cache: slots 0 to
     * 2 for TotalAmountSaved bronze, silver and gold, slots 3 to 5 for Custom. Any other type or
     * level leaves both values at -1, which callers treat as no star.
     */
    private int[] getDrawableIdAndIndexFromAchievement(AchievementBase achievement) {
        int resourceId = -1;
        int cachedIndex = -1;
        switch (achievement.getType()) {
            case TotalAmountSaved:
                switch (achievement.getLevel()) {
                    case Bronze:
                        resourceId = R.drawable.bronze_star_savings_big;
                        cachedIndex = 0;
                        break;
                    case Silver:
                        resourceId = R.drawable.silver_star_savings_big;
                        cachedIndex = 1;
                        break;
                    case Gold:
                        resourceId = R.drawable.gold_star_savings_big;
                        cachedIndex = 2;
                        break;
                }
                break;
            case Custom:
                switch (achievement.getLevel()) {
                    case Bronze:
                        resourceId = R.drawable.bronze_star_custom_big;
                        cachedIndex = 3;
                        break;
                    case Silver:
                        resourceId = R.drawable.silver_star_custom_big;
                        cachedIndex = 4;
                        break;
                    case Gold:
                        resourceId = R.drawable.gold_star_custom_big;
                        cachedIndex = 5;
                        break;
                }
                break;
        }
        return new int[]{resourceId, cachedIndex};
    }

    /**
     * Fills the cache slot on first use. Bitmap images are scaled to 40 percent of their intrinsic
     * size with integer math, so 100x50 becomes 40x20 and a side of 33 becomes 13; other drawable
     * kinds are cached unscaled.
     */
    private Drawable createAndGetCachedDrawable(int starResourceId, Drawable[] cachedSizedImages, int cachedIndex) {
        if (cachedSizedImages[cachedIndex] == null) {
            Drawable drawable = ContextCompat.getDrawable(getActivity(), starResourceId);
            if (drawable instanceof BitmapDrawable) {
                final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // shrink Bitmap to usable icon size on the chart
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, drawable.getIntrinsicWidth() * 4 / 10, drawable.getIntrinsicHeight() * 4 / 10, true);
                cachedSizedImages[cachedIndex] = new BitmapDrawable(getResources(), resized);
            } else {
                cachedSizedImages[cachedIndex] = drawable;
            }
        }
        return cachedSizedImages[cachedIndex];
    }

    /**
     * Draws two filled lines from the per-day sums of getDailySavedChartEntries: red for regular
     * plus additional amounts and orange for regular amounts alone. The red set is listed first in
     * LineData, so it is drawn first and the orange line and fill are drawn over it.
     */
    private void updateDailySavingsChart(View view) {
        LineChart chart = view.findViewById(R.id.chart_daily_savings);
        applyGeneralChartProperties(chart);
        // A fixed minimum of 0 means the fill formatter below fills each line down to zero.
        chart.getAxisLeft().setAxisMinimum(0);

        // create line entries
        ArrayList<Entry>[] daySavingsChartEntries = getDailySavedChartEntries(DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries);

        // add lines to LineDataSet
        IFillFormatter formatter = new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chart.getAxisLeft().getAxisMinimum();
            }
        };

        LineDataSet dailySavingsSet = new LineDataSet(
                daySavingsChartEntries[0],
                getResources().getString(R.string.charts_daily_savings_header) + " regular");

        dailySavingsSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dailySavingsSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorIndicatorOrange));
        dailySavingsSet.setLineWidth(2f);
        dailySavingsSet.setDrawCircles(false);
        dailySavingsSet.setDrawValues(false);
        dailySavingsSet.setHighLightColor(ContextCompat.getColor(getActivity(), R.color.colorBright));
        dailySavingsSet.setHighlightLineWidth(1.5f);
        dailySavingsSet.setDrawCircleHole(false);
        dailySavingsSet.setDrawFilled(true);
        // The same formatter instance serves the additional set too; both read the axis minimum
        // when the fill is drawn.
        dailySavingsSet.setFillFormatter(formatter);
        dailySavingsSet.setFillDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fade_chart_orange));

        LineDataSet additionalDailySavingsSet = new LineDataSet(
                daySavingsChartEntries[1],
                getResources().getString(R.string.charts_daily_savings_header) + " additional");

        additionalDailySavingsSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        additionalDailySavingsSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorIndicatorRed));
        additionalDailySavingsSet.setLineWidth(2f);
        additionalDailySavingsSet.setDrawCircles(false);
        additionalDailySavingsSet.setDrawValues(false);
        additionalDailySavingsSet.setHighLightColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        additionalDailySavingsSet.setHighlightLineWidth(1.5f);
        additionalDailySavingsSet.setDrawCircleHole(false);
        additionalDailySavingsSet.setDrawFilled(true);
        additionalDailySavingsSet.setFillFormatter(formatter);
        additionalDailySavingsSet.setFillDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fade_chart_red));

        // add entries to LineData
        LineData data = new LineData(additionalDailySavingsSet, dailySavingsSet);
        data.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        data.setValueTextSize(9f);

        chart.setData(data);
        chart.getLegend().setEnabled(false);
    }

    /**
     * Shows this chart only when some custom achievement is not yet evaluated; otherwise it hides
     * the chart and its header and returns before any setup. When shown, it draws the solid
     * savings line from the total-savings chart, dashed forecast segments out to each unreached
     * custom achievement, and stars on each estimated reach day.
     */
    private void updateForecastChart(View view, ArrayList<Entry> savingsEntries) {
        CombinedChart chart = view.findViewById(R.id.chart_forecast_custom_achievements);
        TextView chartHeader = view.findViewById(R.id.chart_forecast_custom_achievements_header);

        AchievementsContainer achievementsContainer = AchievementsCacheHolder.Instance.Container;
        int countCustomAchievements = achievementsContainer.getAll(AchievementType.Custom).size();
        int countEvaluatedCustomAchievements = achievementsContainer.getEvaluated(AchievementType.Custom).size();

        // Visibility is set both ways because the same view is updated again on each tab
        // selection.
        if (countCustomAchievements <= countEvaluatedCustomAchievements) {
            chart.setVisibility(View.GONE);
            chartHeader.setVisibility(View.GONE);
            return;
        } else {
            chart.setVisibility(View.VISIBLE);
            chartHeader.setVisibility(View.VISIBLE);
        }

        applyGeneralChartProperties(chart);

        // savings ChartEntries
        LineDataSet savingsDataSet = new LineDataSet(
                savingsEntries,
                getResources().getString(R.string.charts_forecast_custom_achievements_header));

        savingsDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        savingsDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorIndicatorGreen));
        savingsDataSet.setLineWidth(2f);
        savingsDataSet.setDrawCircles(false);
        savingsDataSet.setDrawValues(false);
        savingsDataSet.setHighLightColor(ContextCompat.getColor(getActivity(), R.color.colorBright));
        savingsDataSet.setHighlightLineWidth(1.5f);
        savingsDataSet.setDrawCircleHole(false);
        savingsDataSet.setDrawFilled(true);
        savingsDataSet.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chart.getAxisLeft().getAxisMinimum();
            }
        });
        savingsDataSet.setFillDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fade_chart_green_light));

        // create bubble entries
        ArrayList<BubbleEntry> starEntries = getCustomAchievementForecastBubbleEntries(AchievementsCacheHolder.Instance);

        // create line entries
        ArrayList<Entry> forecastEntries = getCustomAchievementForecastLineEntries(savingsEntries, starEntries);

        // create LineDataSet
        LineDataSet forecastDataSet = new LineDataSet(
                forecastEntries,
                getResources().getString(R.string.charts_forecast_custom_achievements_header) + "_Forecast");

        forecastDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        forecastDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorIndicatorGreen));
        forecastDataSet.setLineWidth(2f);
        forecastDataSet.setDrawCircles(false);
        forecastDataSet.setDrawValues(false);
        forecastDataSet.setHighLightColor(ContextCompat.getColor(getActivity(), R.color.colorBright));
        forecastDataSet.setHighlightLineWidth(1.5f);
        forecastDataSet.setDrawCircleHole(false);
        float dashLen = 15f; // dash length
        float gapLen = 10f; // gap length
        float dashPhase = 0f;
        forecastDataSet.enableDashedLine(dashLen, gapLen, dashPhase);
        forecastDataSet.enableDashedHighlightLine(dashLen, gapLen, dashPhase);
        // Touches do not highlight the forecast line, so the marker appears only for real savings
        // points and stars.
        forecastDataSet.setHighlightEnabled(false);
        forecastDataSet.setDrawFilled(true);
        forecastDataSet.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chart.getAxisLeft().getAxisMinimum();
            }
        });
        forecastDataSet.setFillDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fade_chart_green_dark));

        // add both LineDataSets to LineData
        LineData lineData = new LineData(savingsDataSet, forecastDataSet);
        lineData.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        lineData.setValueTextSize(9f);

        // create BubbleDataSet
        BubbleDataSet achievementStarSet = new BubbleDataSet(starEntries, getResources().getString(R.string.charts_forecast_custom_achievements_header) + "_" + getResources().getString(R.string.title_achievements));
        achievementStarSet.setDrawIcons(true);
        achievementStarSet.setDrawValues(false);
        achievementStarSet.setColor(Color.TRANSPARENT, 0);

        // add BubbleDataSet to BubbleData
        BubbleData bubbleData = new BubbleData();
        bubbleData.setDrawValues(false);
        bubbleData.addDataSet(achievementStarSet);

        // set CombinedData
        CombinedData combinedData = new CombinedData();
        combinedData.setData(lineData);
        combinedData.setData(bubbleData);
        chart.setData(combinedData);

        chart.getLegend().setEnabled(false);
    }

    /**
     * Called after the stars are built, since its points come from them. Starts at the last
     * savings point, the same Entry object as in the savings line, then adds one point per star in
     * the order starEntries holds them, copying each star's x, y and data into a plain Entry. With
     * no savings points the line starts at the first star.
     */
    private ArrayList<Entry> getCustomAchievementForecastLineEntries(ArrayList<Entry> savingsEntries, ArrayList<BubbleEntry> starEntries) {
        ArrayList<Entry> forecastEntries = new ArrayList<>();

        // add latest savings point to show starting point of forecast (if exists)
        if (!savingsEntries.isEmpty()) forecastEntries.add(savingsEntries.get(savingsEntries.size() - 1));

        for (BubbleEntry e : starEntries) {
            forecastEntries.add(new Entry(e.getX(), e.getY(), e.getData()));
        }

        return forecastEntries;
    }

    /**
     * Keeps only custom achievements whose threshold is above the current total paid sum. Each
     * gets an estimated reach date from CustomAchievementDetailsActivity.getEstimatedReachedDate;
     * its x is that date's day number and its y is the threshold itself.
     */
    private ArrayList<BubbleEntry> getCustomAchievementForecastBubbleEntries(AchievementsCacheHolder cache) {
        ArrayList<BubbleEntry> starEntries = new ArrayList<>();
        // Per-call image cache, filled the same way as in getAchievementReachedEntries.
        final Drawable[] cachedSizedImages = new Drawable[6];

        List<AchievementBase> customAchievements = filterUnreachedEntries(
                cache.Container.getAll(AchievementType.Custom)
        );

        for (int i = 0; i < customAchievements.size(); i += 1) {
            // getAll(Custom) must return AchievementCustom instances for this cast. The future
            // reach date is set on a new AchievementCustom built from the cached entry rather than
            // on the cached entry itself.
            AchievementCustom achievement = new AchievementCustom((AchievementCustom)customAchievements.get(i));
            long reachDate = CustomAchievementDetailsActivity.getEstimatedReachedDate(achievement.getThresholdMoneyValue());
            long key = reachDate / 86400L;
            achievement.setFutureReachDate(reachDate);
            float thresholdValue = achievement.getThresholdMoneyValue();
            int[] drawableIdAndIndex = getDrawableIdAndIndexFromAchievement(achievement);
            int starResourceId = drawableIdAndIndex[0];
            int cachedIndex = drawableIdAndIndex[1];
            if (starResourceId == -1 || cachedIndex == -1) continue;
            Drawable drawable = createAndGetCachedDrawable(starResourceId, cachedSizedImages, cachedIndex);

            BubbleEntry entry = new BubbleEntry(
                    key,
                    thresholdValue,
                    thresholdValue, // for the bubble size
                    drawable,
                    achievement
            );
            starEntries.add(entry);
        }

        return starEntries;
    }

    /**
     * Keeps an achievement only when its threshold is strictly greater than
     * aggregatedTotalPaidAmounts.sum, so a threshold equal to the sum counts as reached. Example:
     * with a sum of 120, thresholds 100, 120 and 150 leave only 150.
     */
    private List<AchievementBase> filterUnreachedEntries(List<AchievementBase> achievements) {
        List<AchievementBase> unreachedAchievements = new ArrayList<>();

        for (AchievementBase achievement : achievements) {
            // skip achievements already reached by the total paid amount
            if (!(achievement.getThresholdMoneyValue() > DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum))
                continue;

            unreachedAchievements.add(achievement);
        }

        return unreachedAchievements;
    }

    /**
     * Index 0 holds regular amounts (type 1). Index 1 holds regular plus additional amounts (types
     * 1 and 2). Other types and undated entries are ignored.
     */
    private ArrayList<Entry>[] getDailySavedChartEntries(List<TransferData> allTransfersEntries) {
        // maps to sum up amounts per day
        @SuppressWarnings("unchecked") TreeMap<Long, Float>[] lineEntries = new TreeMap[2];
        lineEntries[0] = new TreeMap<Long, Float>(); //regular saved amounts
        lineEntries[1] = new TreeMap<Long, Float>(); //regular saved plus additional amounts

        for (TransferData entry : allTransfersEntries) {
            // exclude entries with date 0, as the total chart does
            if (entry.transferDate / 86400L <= 0) {
                continue;
            }
            if (entry.transferType == 1) {
                addAmountToDaySum(entry, lineEntries[0]);
                addAmountToDaySum(entry, lineEntries[1]);
            } else if (entry.transferType == 2) {
                addAmountToDaySum(entry, lineEntries[1]);
            }
        }

        // fill up data points to every date(!) and create list of entries
        ArrayList<Entry>[] dataEntries = new ArrayList[]{new ArrayList<Entry>(), new ArrayList<Entry>()};
        // Each series is padded separately with zero points for every missing day between its own
        // first and last day, so days without transfers drop the line to zero. Example: sums
        // {10:5, 13:2} become (10,5), (11,0), (12,0), (13,2). A series with no sums stays an empty
        // list.
        for (int i = 0; i < 2; i += 1) {
            if (lineEntries[i].size() < 1) continue;
            // Starting at the first key means the gap loop adds nothing before the first entry.
            long previousDay = lineEntries[i].firstKey();

            for (Map.Entry<Long, Float> entry : lineEntries[i].entrySet()) {
                long key = entry.getKey();
                float value = entry.getValue();

                for (long j = previousDay + 1; j < key; j += 1) {
                    dataEntries[i].add(new Entry(j, 0f));
                }
                dataEntries[i].add(new Entry(key, value));

                previousDay = key;
            }
        }

        return dataEntries;
    }

    /**
     * Adds pricePerPackage * packageAmount to the day's running sum, creating the day on first
     * use. The containsKey check makes sure remove returns a stored value before it is unboxed.
     */
    private void addAmountToDaySum(TransferData entry, TreeMap<Long, Float> map) {
        long key = entry.transferDate / 86400L;
        if (map.containsKey(key)) {
            float value = map.remove(key);
            value = value + entry.packageAmount * entry.pricePerPackage;
            map.put(key, value);
        } else {
            map.put(key, entry.packageAmount * entry.pricePerPackage);
        }
    }

    /**
     * The generic bound lets one method configure both the CombinedChart and the LineChart. Drag
     * and scale are off, so the view does not pan or zoom, while touch with highlight-per-drag
     * lets the user slide the marker across points.
     */
    private <T extends BarLineScatterCandleBubbleData<? extends IBarLineScatterCandleBubbleDataSet<? extends Entry>>> void applyGeneralChartProperties(BarLineChartBase<T> chart) {
        chart.getDescription().setEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        // enable touch gestures
        chart.setTouchEnabled(true);
        chart.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        // Zero offsets make the plot fill the whole view, which is why the axis labels are placed
        // inside the chart.
        chart.setViewPortOffsets(0, 0, 0, 0);

        // add marker view for highlight display
        MyMarkerView mv = new MyMarkerView(getActivity(), R.layout.chart_marker_view);
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv);

        // The library skips drawing values and icons once a chart's data holds more entries than
        // this limit; the high value keeps the star icons drawn when the savings history has many
        // points.
        chart.setMaxVisibleValueCount(10000);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE);
        xAxis.setTypeface(Typeface.DEFAULT);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorBright));
        xAxis.setDrawGridLines(true);

        // center axis labels
        xAxis.setCenterAxisLabels(true);
        // A granularity of 1 keeps x labels at least one day apart, since x values are whole days.
        xAxis.setGranularity(1f);

        // Computed once per chart setup, so the label style depends on how long saving has gone
        // on, not on the visible range.
        final long durationDays = StatisticsCalculationHelper.calculateDurationDays(DatabaseCacheHolder.Instance.DatabaseCache.firstSavingsDate);

        xAxis.setValueFormatter(new ValueFormatter() {
            private final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
            private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
            private final int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;

            @Override
            public String getFormattedValue(float value) {
                // x is a day number, shown as the local date of that day
                Date currentDate = MyMarkerView.dayToLocalDate((long) value);
                // Example: 400 days of saving shows years, 90 days shows abbreviated month names,
                // and 20 days shows day and month without the year.
                if (durationDays > 365) {
                    return yearFormat.format(currentDate);
                } else if (durationDays > 30) {
                    return monthFormat.format(currentDate);
                }
                return DateUtils.formatDateTime(getActivity(), currentDate.getTime(), dateFlags);
            }
        });

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setTypeface(Typeface.DEFAULT);
        leftAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorBright));
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setYOffset(-9f);
        leftAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorBright));
        // Every y value is a money amount, so each label goes through the app's currency
        // formatter.
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return StringFormatHelper.formatCurrencyValue(value);
            }
        });

        YAxis rightAxis = chart.getAxisRight();
        // All data sets depend on the left axis, so the right axis is switched off.
        rightAxis.setEnabled(false);
    }
}
