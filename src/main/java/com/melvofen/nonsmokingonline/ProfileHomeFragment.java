/*
 * Renders the profile home screen from the ProfileDataHolder owned by the hosting ProfileActivity:
 * a savings progress bar with a filled savings chart, the daily-savings status, duration and
 * average statistics, up to three achievement stars placed along the bar, and cards for the
 * highest reached and the next custom achievement. onCreateView inflates the layout and refreshes
 * the Firebase user and cache in the background. The success callback runs the first updateView
 * and sets created. onResume and tab selection re-run updateView later. If no user is signed in or
 * the data fails to load, a toast is shown and the activity is finished. The last rendered
 * daily-savings state is kept between renders so the status colour animates only when it actually
 * changes.
 */
package com.melvofen.nonsmokingonline;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.achievements.AchievementType;
import com.melvofen.nonsmokingonline.achievements.AchievementsContainer;
import com.melvofen.nonsmokingonline.achievements.AchievementsCreator;
import com.melvofen.nonsmokingonline.achievements.AchievementsEvaluator;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.controls.ProgressImageView;
import com.melvofen.nonsmokingonline.controls.ProgressLayout;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.ProfileDataHolder;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.firebase.auth.FirebaseUser;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class ProfileHomeFragment extends TabFragment {

  private static final String TAG = "ProfHomeFrag";

  /**
   * Three days in seconds: 3 × 24 × 60 × 60 = 259200.
   */
  public static final long LATEST_ACHIEVEMENT_TIMESPAN_SECONDS = 3 * 24 * 60 * 60;

  /**
   * Null means no status has been rendered yet. hasDailySavingsEnabledStateChanged treats null as
   * a change, so the first render on API 23+ animates the status colour.
   */
  private Boolean lastDailySavingsEnabledState = null;

  /**
   * True only between the first successful Firebase-driven render and onDestroyView.
   * updateOnTabSelected checks it so that it does not render into a view whose first update has
   * not happened yet.
   */
  private boolean created;
  /**
   * Set to true at the end of every onResume.
   */
  private boolean openedOnce;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");
    final View rootView = inflater.inflate(R.layout.fragment_profile_home, container, false);

    FragmentActivity activity = getActivity();

    // Every callback path either renders the view or closes the activity, so the screen is never
    // left waiting without an outcome.
    FirebaseUpdater.updateFirebaseUserAndCache(activity, false, new OnFirebaseUpdateListener() {
      @Override
      public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser) {
        Log.d(TAG, "onCreateView, firebase update successful");
        // The callback may arrive after the fragment has been detached. Without this check,
        // updateView would cast a null activity and fail when it reads the data holder.
        if (getActivity() == null) return; // the user has left the screen meanwhile

        // Uses the root captured from inflation rather than getView(), because the callback may
        // run before the fragment has published its view.
        ProfileHomeFragment.this.updateView(rootView);

        // Set only after the first render succeeds, so later tab selections know the view has
        // valid content to refresh.
        created = true;
      }

      @Override
      public void onFirebaseNoUserSignedIn() {
        // Both failure callbacks behave the same way. They use the activity captured before the
        // request, because the fragment may no longer be attached when the callback runs.
        CustomAchievementsFragment.showDatabaseErrorToast(activity);
        activity.finish();
      }

      @Override
      public void onFirebaseDataError(Exception exception) {
        CustomAchievementsFragment.showDatabaseErrorToast(activity);
        activity.finish();
      }
    });

    return rootView;
  }

  @Override
  public void onDestroyView() {
    // Cleared before the view is destroyed so that a tab selection arriving afterwards does not
    // call updateView on a view that is gone.
    created = false;
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();

    Log.d(TAG, "onResume");

    // Re-renders from the holder's current data on every resume, so changes made on other screens
    // appear when the user returns.
    updateView(getView());

    openedOnce = true;
  }

  @Override
  protected void updateOnTabSelected() {
    // Both guards are needed: created proves a first render happened, and the activity check
    // protects the cast to ProfileActivity inside updateView.
    if (created) {
      if (getActivity() != null) {
        updateView(getView());
      }
    }
  }

  /**
   * Fills every part of the screen in a fixed order: header amounts, chart, daily status,
   * statistics, stars, then the two custom-achievement cards. Each step reads the same holder and
   * the same currency format, and each step either shows or hides its own section, so repeated
   * calls leave no stale sections behind.
   */
  private void updateView(final View rootView) {
    Log.d(TAG, "update view");

    ProfileActivity activity = (ProfileActivity) getActivity();
    ProfileDataHolder profileDataHolder = activity.getProfileDataHolder();
    NumberFormat format = NumberFormat.getCurrencyInstance();
    // Currency.getInstance throws IllegalArgumentException for a code that is not a valid ISO 4217
    // currency, so the profile's currency code must be valid for the rest of the render to run.
    format.setCurrency(Currency.getInstance(profileDataHolder.localeProfile.getCurrencyCode()));

    // The value returned by MainFragment.getLogarithmFromAmount for the total saved sum. It sets
    // the fill of the green bar and also scales where the achievement stars sit along that bar.
    float percentageAmount = MainFragment.getLogarithmFromAmount(profileDataHolder.aggregatedTotalPaidAmounts.sum);

    ProgressLayout progressLayoutGreen = rootView.findViewById(R.id.profile_home_progress_layout_green);
    progressLayoutGreen.setProgress(percentageAmount);

    TextView zeroAmountTextView = rootView.findViewById(R.id.profile_home_progress_green_amount_zero);
    // Cleared first so that a profile without a first savings date shows an empty start label
    // rather than a date from an earlier render.
    zeroAmountTextView.setText("");

    TextView totalSavingsAmountTextView = rootView.findViewById(R.id.profile_home_progress_green_amount_total);
    totalSavingsAmountTextView.setText(StringFormatHelper.formatCurrencyValue(format, profileDataHolder.aggregatedTotalPaidAmounts.sum));

    TextView totalSavingsStatisticsAmountTextView = rootView.findViewById(R.id.profile_home_statistics_total_savings);
    TextView totalPackagesStatisticsAmountTextView = rootView.findViewById(R.id.profile_home_statistics_total_packages);
    totalSavingsStatisticsAmountTextView.setText(StringFormatHelper.formatCurrencyValue(format, profileDataHolder.aggregatedTotalPaidAmounts.sum));

    DecimalFormat decimalFormat = new DecimalFormat("#,##0");
    String formattedAmount = decimalFormat.format(profileDataHolder.aggregatedPaidPackageAmount);
    // The singular string is chosen only when the formatted text is exactly "1". For example, 1.4
    // packages formats as "1" and gets the singular, while 0 or 2 get the plural.
    String totalPackages = getResources().getString(formattedAmount.equals("1") ? R.string.summary_statistics_savings_packages_2_singular : R.string.summary_statistics_savings_packages_2);
    setFormattedTextViewSmaller(totalPackagesStatisticsAmountTextView, formattedAmount, totalPackages);
    // Has an effect only below API 23, where the statistics icons get a fixed multiply tint
    // instead of their default appearance.
    setColorTintOnStatisticsForKitKat(rootView);

    long firstDate = profileDataHolder.firstSavingsDate;
    if (firstDate > 0) {
      // firstSavingsDate is stored in epoch seconds, and Date expects milliseconds, hence the
      // factor of 1000.
      zeroAmountTextView.setText(StringFormatHelper.formatDateValue(new Date(firstDate * 1000)));
    }

    fillMainChartData(rootView, profileDataHolder);

    ImageView mainStatusImage = rootView.findViewById(R.id.profile_home_status_image);
    TextView mainStatusTextView = rootView.findViewById(R.id.profile_home_status_text_status);

    boolean newDailySavingsEnabledState = profileDataHolder.settings.isDailySavingsEnabled();
    if (newDailySavingsEnabledState) {
      int newTextColor = ContextCompat.getColor(activity, R.color.colorIndicatorGreen);

      mainStatusImage.setImageResource(R.drawable.baseline_pause_circle_outline_white_36);

      float packsPerDay = profileDataHolder.settings.getPacksPerDay();
      float pricePerPackage = profileDataHolder.settings.getPricePerPackage();
      // Daily amount shown in the status line, for example 1.5 packs per day × 6.00 per pack =
      // 9.00 per day.
      float moneyPerDay = packsPerDay * pricePerPackage;
      String dailySavingsFormatted = StringFormatHelper.formatCurrencyValue(format, moneyPerDay);

      mainStatusTextView.setText(fromHtml("<b>" + getResources().getString(R.string.summary_daily_status_enabled) + "</b> (" + dailySavingsFormatted + " " + getResources().getString(R.string.summary_daily_status_amount_per_day) + ")"));

      // Animates only on API 23+ and only when the enabled state differs from the previous render.
      // Otherwise the colour is applied directly, so repeated refreshes do not replay the fade.
      if (isAnimationSupported() && hasDailySavingsEnabledStateChanged(newDailySavingsEnabledState)) {
        startAnimationOnView(R.animator.main_status_text_fade_to_green, mainStatusTextView);
      } else {
        mainStatusTextView.setTextColor(newTextColor);
        mainStatusImage.setColorFilter(newTextColor, PorterDuff.Mode.MULTIPLY);
      }
    } else {
      // The disabled state shows the play icon and removes any green tint left over from an
      // earlier enabled render.
      mainStatusImage.setImageResource(R.drawable.baseline_play_circle_outline_white_36);
      mainStatusImage.clearColorFilter();

      mainStatusTextView.setText(fromHtml("<b>" + getResources().getString(R.string.summary_daily_status_disabled) + "</b>"));

      if (isAnimationSupported() && hasDailySavingsEnabledStateChanged(newDailySavingsEnabledState)) {
        startAnimationOnView(R.animator.main_status_text_fade_to_gray, mainStatusTextView);
      } else {
        int newTextColor = ContextCompat.getColor(activity, R.color.colorBright);
        mainStatusTextView.setTextColor(newTextColor);
        mainStatusImage.clearColorFilter();
      }
    }

    // Recorded after rendering so that the next call compares against what is now on screen.
    lastDailySavingsEnabledState = newDailySavingsEnabledState;

    showStatistics(rootView, profileDataHolder, format);

    // Receives the logarithmic progress so the stars line up with the green bar drawn above.
    showAchievementStars(rootView, profileDataHolder, percentageAmount, format);

    showHighestReachedCustomAchievement(rootView, profileDataHolder, format);
    showCustomBottomAchievement(rootView, profileDataHolder, format);
  }

  /**
   * Draws the cumulative-savings chart behind the green bar. It uses two line sets built by
   * ChartsFragment from the same total-paid map: the regular entry list and the mirrored entry
   * list. All axes, the description and the legend are switched off, so only the filled shapes are
   * visible.
   */
  private void fillMainChartData(View rootView, ProfileDataHolder profileDataHolder) {
    LineChart chart = rootView.findViewById(R.id.profile_home_progress_chart_green);

    // The TreeMap is keyed by time, so both entry lists come out in ascending x order, which
    // MPAndroidChart expects for line data.
    TreeMap<Long, Float> totalPaidMap = ChartsFragment.getTotalPaidChartEntries(profileDataHolder.transferEntries);
    List<Entry> totalSavingsValues = ChartsFragment.convertMapToEntryList(totalPaidMap, true);

    List<Entry> mirroredTotalSavingsValues = ChartsFragment.convertMapToEntryListMirrored(totalPaidMap, true);

    // Zero offsets let the chart fill the view edge to edge. Because all axes and the legend are
    // disabled, no space needs to be reserved for them.
    chart.setViewPortOffsets(0, 0, 0, 0);

    String totalSavingsDetailsText = getResources().getString(R.string.charts_total_savings_header);
    LineDataSet totalSavingsDataSet = new LineDataSet(totalSavingsValues, totalSavingsDetailsText);
    totalSavingsDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorIndicatorGreen));
    totalSavingsDataSet.setLineWidth(1f);
    totalSavingsDataSet.setDrawCircles(false);
    totalSavingsDataSet.setDrawValues(false);
    totalSavingsDataSet.setDrawCircleHole(false);

    totalSavingsDataSet.setDrawFilled(true);
    // Returning 0 makes the fill run from each line down or up to y = 0 rather than to the chart's
    // minimum.
    totalSavingsDataSet.setFillFormatter(new IFillFormatter() {
      @Override
      public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
        return 0;
      }
    });


    // The label exists only to tell the two data sets apart; with the legend disabled it is never
    // displayed.
    String totalSavingsDetailsMirror = totalSavingsDetailsText + "_mirror";
    LineDataSet mirroredTotalSavingsDataSet = new LineDataSet(mirroredTotalSavingsValues, totalSavingsDetailsMirror);
    mirroredTotalSavingsDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorIndicatorGreen));
    mirroredTotalSavingsDataSet.setLineWidth(1f);
    mirroredTotalSavingsDataSet.setDrawCircles(false);
    mirroredTotalSavingsDataSet.setDrawValues(false);
    mirroredTotalSavingsDataSet.setDrawCircleHole(false);

    mirroredTotalSavingsDataSet.setDrawFilled(true);
    mirroredTotalSavingsDataSet.setFillFormatter(new IFillFormatter() {
      @Override
      public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
        return 0;
      }
    });


    // Both sets share one drawable instance, so they use the same gradient fill.
    Drawable greenFillDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.fade_chart_green_mirrored);
    totalSavingsDataSet.setFillDrawable(greenFillDrawable);
    mirroredTotalSavingsDataSet.setFillDrawable(greenFillDrawable);

    List<ILineDataSet> dataSets = new ArrayList<>();
    // The chart draws data sets in list order, so the mirrored set is drawn first and the regular
    // set is painted over it.
    dataSets.add(mirroredTotalSavingsDataSet);
    dataSets.add(totalSavingsDataSet);

    LineData data = new LineData(dataSets);

    chart.getDescription().setEnabled(false);

    chart.getAxisLeft().setEnabled(false);
    chart.getAxisRight().setEnabled(false);
    chart.getXAxis().setEnabled(false);

    YAxis leftAxis = chart.getAxisLeft();
    leftAxis.setDrawAxisLine(false); // left y-axis
    leftAxis.setDrawZeroLine(false);
    leftAxis.setDrawGridLines(false);

    chart.setData(data);

    Legend legend = chart.getLegend();
    legend.setEnabled(false);
  }

  /**
   * Null counts as changed, which makes the first render behave like a transition.
   */
  private boolean hasDailySavingsEnabledStateChanged(boolean newDailySavingsEnabledState) {
    return lastDailySavingsEnabledState == null || lastDailySavingsEnabledState != newDailySavingsEnabledState;
  }

  /**
   * API 23 (Marshmallow) is the threshold for animations here. The statistics tint and the pulse
   * fallback also depend on this check.
   */
  public static boolean isAnimationSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  /**
   * Runs only below API 23 and applies one fixed colour with MULTIPLY to the stopwatch and cycle
   * icons. On newer versions the icons are left untouched.
   */
  private void setColorTintOnStatisticsForKitKat(View rootView) {
    if (!isAnimationSupported()) {
      ImageView[] iconsTinted = new ImageView[] {
          rootView.findViewById(R.id.profile_home_statistics_image_stopwatch),
          rootView.findViewById(R.id.profile_home_statistics_image_cycle)
      };

      int tintColor = 0xff004267;
      for (int i = 0; i < iconsTinted.length; i++) {
        iconsTinted[i].setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
      }
    }
  }

  /**
   * Hides the whole statistics block when there are no transfers or no whole package saved.
   * Otherwise it shows the saving duration split into calendar units, in up to three text slots,
   * plus per-year averages for money and packages.
   */
  private void showStatistics(View rootView, ProfileDataHolder profileDataHolder, NumberFormat format) {
    View statisticsLayout = rootView.findViewById(R.id.profile_home_statistics_layout);

    // The cast truncates toward zero, so 0.9 saved packages counts as 0 and hides the block.
    int packageAmount = (int) profileDataHolder.aggregatedPaidPackageAmount;

    if (profileDataHolder.transferEntries == null || profileDataHolder.transferEntries.size() <= 0 || packageAmount <= 0) {
      statisticsLayout.setVisibility(View.GONE);
      return;
    }

    statisticsLayout.setVisibility(View.VISIBLE);

    // Counts the days recorded by the app plus the days before the app was used, taken from the
    // two oldest transfers.
    int totalDays = profileDataHolder.aggregatedRegularAmounts.count + (int)calculatePreAppSavingsDays(profileDataHolder);

    if (totalDays <= 0) {
      statisticsLayout.setVisibility(View.GONE);
      return;
    }

    TextView[] statisticsDuration = new TextView[] {
        rootView.findViewById(R.id.profile_home_statistics_duration_text1),
        rootView.findViewById(R.id.profile_home_statistics_duration_text2),
        rootView.findViewById(R.id.profile_home_statistics_duration_text3)
    };

    // Splits the days into years of 365.25, months of 30.4375 (365.25 / 12), weeks of 7 and the
    // remaining days. For example, 400 days gives 1 year, with a remainder of 34.75, then 1 month,
    // remainder 4.3125, then 0 weeks and 4 days.
    int years = (int)(totalDays / 365.25f);
    float fraction = totalDays - years * 365.25f;
    int months = (int)(fraction / 30.4375f);
    fraction -= months * 30.4375f;
    int weeks = (int)(fraction/7f);
    fraction -= weeks * 7f;
    int days = (int)fraction;

    // Index of the next free duration slot. Only non-zero units take a slot, in order from largest
    // to smallest. With 404 days, the units are 1 year, 1 month, 1 week and 1 day; the day is
    // dropped because only three slots exist.
    int currentStatistic = 0;
    if (years > 0) {
      if (years == 1) {
        String durationSuffix = getResources().getString(R.string.summary_statistics_savings_duration_year);
        currentStatistic = setFormattedTextView(statisticsDuration, currentStatistic, 1, durationSuffix);
      } else {
        String durationSuffix = getResources().getString(R.string.summary_statistics_savings_duration_years);
        currentStatistic = setFormattedTextView(statisticsDuration, currentStatistic, years, durationSuffix);
      }
    }
    if (months > 0) {
      if (months == 1) {
        String durationSuffix = getResources().getString(R.string.summary_statistics_savings_duration_month);
        currentStatistic = setFormattedTextView(statisticsDuration, currentStatistic, 1, durationSuffix);
      } else {
        String durationSuffix = getResources().getString(R.string.summary_statistics_savings_duration_months);
        currentStatistic = setFormattedTextView(statisticsDuration, currentStatistic, months, durationSuffix);
      }
    }
    if (weeks > 0) {
      if (weeks == 1) {
        String durationSuffix = getResources().getString(R.string.summary_statistics_savings_duration_week);
        currentStatistic = setFormattedTextView(statisticsDuration, currentStatistic, 1, durationSuffix);
      } else {
        String durationSuffix = getResources().getString(R.string.summary_statistics_savings_duration_weeks);
        currentStatistic = setFormattedTextView(statisticsDuration, currentStatistic, weeks, durationSuffix);
      }
    }
    if (days > 0) {
      if (days == 1) {
        String durationSuffix = getResources().getString(R.string.summary_statistics_savings_duration_day);
        currentStatistic = setFormattedTextView(statisticsDuration, currentStatistic, 1, durationSuffix);
      } else {
        String durationSuffix = getResources().getString(R.string.summary_statistics_savings_duration_days);
        currentStatistic = setFormattedTextView(statisticsDuration, currentStatistic, days, durationSuffix);
      }
    }

    View durationSuffixTextView = rootView.findViewById(R.id.profile_home_statistics_duration_text_suffix);
    // The separate suffix view is always hidden; each unit carries its own suffix inside its slot.
    durationSuffixTextView.setVisibility(View.GONE);

    // Blanks the unused slots so text from a longer duration rendered earlier does not remain.
    for (int i = currentStatistic; i < statisticsDuration.length; i++) {
      statisticsDuration[i].setText("");
    }



    TextView averagePerYearAmount = rootView.findViewById(R.id.profile_home_statistics_average_savings);
    TextView averagePerYearPackages = rootView.findViewById(R.id.profile_home_statistics_average_packages);

    // The average per 365.25-day year is computed by StatisticsCalculationHelper from the first
    // savings date and the total sum.
    averagePerYearAmount.setText(StringFormatHelper.formatCurrencyValue(
        format,
        StatisticsCalculationHelper.calculateAverageSavingsAmount(365.25f, profileDataHolder.firstSavingsDate, profileDataHolder.aggregatedTotalPaidAmounts.sum)));

    DecimalFormat decimalFormat = new DecimalFormat("#,##0");
    String formattedPackageAmount = decimalFormat.format(StatisticsCalculationHelper.calculateAveragePackageAmount(365.25f, profileDataHolder.firstSavingsDate, profileDataHolder.aggregatedPaidPackageAmount));
    // Uses the same rule as the header: the singular only when the rounded average reads exactly
    // "1".
    String packages = getResources().getString(formattedPackageAmount.equals("1") ? R.string.summary_statistics_savings_packages_2_singular : R.string.summary_statistics_savings_packages_2);
    setFormattedTextView(averagePerYearPackages, formattedPackageAmount, packages);

    TextView averagePerYearSuffix = rootView.findViewById(R.id.profile_home_statistics_average_suffix);
    averagePerYearSuffix.setText(getResources().getString(R.string.summary_statistics_average_per) + " " + getResources().getString(R.string.summary_statistics_savings_duration_year));
  }

  /**
   * Returns the whole days between the last two entries of the transfer list. It requires at least
   * two entries, and the last one must have transferType 0 and a positive date; otherwise it
   * returns 0. The caller has already ensured the list is non-null.
   */
  private long calculatePreAppSavingsDays(ProfileDataHolder profileDataHolder) {
    List<TransferData> transferEntries = profileDataHolder.transferEntries;
    int earliestEntryIndex = transferEntries.size() - 1;
    int secondEarliestEntryIndex = earliestEntryIndex - 1;

    if (!(secondEarliestEntryIndex >= 0 && transferEntries.size() >= 2 && transferEntries.get(earliestEntryIndex).transferType == 0 && transferEntries.get(earliestEntryIndex).transferDate > 0)) {
      return 0;
    }

    final long secondsPerDay = 60 * 60 * 24;

    // Dividing and multiplying by 86400 rounds each epoch-second timestamp down to midnight UTC,
    // so the time of day does not affect the count. For example, day 100 at 10:00 and day 130 at
    // 08:00 give 30 days.
    long earliestDateInSeconds = (transferEntries.get(earliestEntryIndex).transferDate / secondsPerDay) * secondsPerDay;
    long secondEarliestDateInSeconds = (transferEntries.get(secondEarliestEntryIndex).transferDate / secondsPerDay) * secondsPerDay;
    long preAppSavingsDays = (secondEarliestDateInSeconds - earliestDateInSeconds) / secondsPerDay;

    return preAppSavingsDays;
  }

  /**
   * Writes into the slot at currentTextView and returns the next index. When all slots are used it
   * writes nothing and returns the index unchanged, so extra units are silently dropped.
   */
  private int setFormattedTextView(TextView[] textViews, int currentTextView, int number, String suffix) {
    if (currentTextView >= textViews.length) {
      return currentTextView;
    }

    setFormattedTextView(textViews[currentTextView], Integer.toString(number), suffix);
    return currentTextView + 1;
  }

  /**
   * One big tag here versus two in the overload below, giving a smaller emphasised number in the
   * header statistics.
   */
  private void setFormattedTextViewSmaller(TextView textView, String number, String suffix) {
    textView.setText(fromHtml("<big><b>" + number + "</b></big> " + suffix));
  }

  private void setFormattedTextView(TextView textView, String number, String suffix) {
    textView.setText(fromHtml("<big><big><b>" + number + "</b></big></big> " + suffix));
  }

  /**
   * API 24+ needs an explicit flag; FROM_HTML_MODE_LEGACY keeps the older rendering, so both
   * branches lay out the bold and big tags alike.
   */
  public static Spanned fromHtml(String html){
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    } else {
      return Html.fromHtml(html);
    }
  }

  /**
   * Returns false without doing anything below API 23. setPulseAnimationOnLayout uses that result
   * to fall back to a static alpha.
   */
  private boolean startAnimationOnView(int animationResourceId, View animationView) {
    if (!isAnimationSupported()) {
      return false;
    }

    startAnimationOnViewForced(animationResourceId, animationView, null);
    return true;
  }

  private void startAnimationOnViewForced(int animationResourceId, View animationView, Interpolator interpolator) {
    // The animator resource must have a set as its root, because the cast to AnimatorSet fails for
    // any other animator type.
    AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), animationResourceId);
    set.setTarget(animationView);
    if (interpolator != null) {
      set.setInterpolator(interpolator);
    }
    set.start();
  }

  /**
   * Builds the custom achievements from the profile data and evaluates them against the transfers.
   * It then sorts them with the container's level-and-date comparator, drops those the two amount
   * filters reject, and positions the first three on the bar.
   */
  private void showAchievementStars(View rootView, ProfileDataHolder profileDataHolder, float percentageAmountGreen, NumberFormat format) {
    float achievementRelevanceValue = profileDataHolder.aggregatedTotalPaidAmounts.sum;

    AchievementsEvaluator achievementEvaluator = new AchievementsEvaluator();
    AchievementsCreator achievementCreator = new AchievementsCreator();
    AchievementsContainer achievements = new AchievementsContainer();

    achievementCreator.createAllCustom(getActivity(), achievements, profileDataHolder.customAchievements);
    achievementEvaluator.evaluateCustom(achievements, profileDataHolder.transferEntries);

    List<AchievementBase> customAchievements = achievements.getEvaluated(AchievementType.Custom);
    Collections.sort(customAchievements, new AchievementsContainer.ByLevelAndDateComparator());

    customAchievements = AchievementsContainer.filterByAmount(customAchievements, achievementRelevanceValue);
    customAchievements = MainFragment.filterOutAchievementsWithTooSmallRelativeAmount(customAchievements, achievementRelevanceValue);


    long firstSavingsDate = profileDataHolder.firstSavingsDate;
    // Elapsed time in seconds since the first saving. It is the denominator for each star's
    // relative position.
    long secondsSinceFirstSavingsDate = System.currentTimeMillis() / 1000L - firstSavingsDate;
    float totalProgress = percentageAmountGreen;
    // With no start date, no elapsed time or no progress, the time base and total progress are
    // zeroed, so the right-hand layouts receive zero progress plus the star's own offset.
    if (firstSavingsDate <= 0 || secondsSinceFirstSavingsDate <= 0 || percentageAmountGreen <= 0) {
      secondsSinceFirstSavingsDate = 0;
      firstSavingsDate = 0;
      totalProgress = 0;
    }

    // Sorted index 2 goes to the layout slots named 3, index 1 to slot 2, and index 0 to slot 1.
    showAchievementStar(rootView, percentageAmountGreen, customAchievements, 2, format, totalProgress, firstSavingsDate, secondsSinceFirstSavingsDate,
        R.id.profile_home_achievement_3_parent,
        R.id.profile_home_achievement_3_amount,
        R.id.profile_home_achievement_3_line,
        R.id.profile_home_achievement_3_star_starimage_left,
        R.id.profile_home_achievement_3_star_starimage_right,
        R.id.profile_home_achievement_3_layout,
        R.id.profile_home_achievement_3_dummyimage_right,
        R.id.profile_home_achievement_3_star_layout_left,
        R.id.profile_home_achievement_3_star_layout_right);

    showAchievementStar(rootView, percentageAmountGreen, customAchievements, 1, format, totalProgress, firstSavingsDate, secondsSinceFirstSavingsDate,
        R.id.profile_home_achievement_2_parent,
        R.id.profile_home_achievement_2_amount,
        R.id.profile_home_achievement_2_line,
        R.id.profile_home_achievement_2_star_starimage_left,
        R.id.profile_home_achievement_2_star_starimage_right,
        R.id.profile_home_achievement_2_layout,
        R.id.profile_home_achievement_2_dummyimage_right,
        R.id.profile_home_achievement_2_star_layout_left,
        R.id.profile_home_achievement_2_star_layout_right);

    showAchievementStar(rootView, percentageAmountGreen, customAchievements, 0, format, totalProgress, firstSavingsDate, secondsSinceFirstSavingsDate,
        R.id.profile_home_achievement_1_parent,
        R.id.profile_home_achievement_1_amount,
        R.id.profile_home_achievement_1_line,
        R.id.profile_home_achievement_1_star_starimage_left,
        R.id.profile_home_achievement_1_star_starimage_right,
        R.id.profile_home_achievement_1_layout,
        R.id.profile_home_achievement_1_dummyimage_right,
        R.id.profile_home_achievement_1_star_layout_left,
        R.id.profile_home_achievement_1_star_layout_right);
  }

  /**
   * Shows or hides one star slot. The layout ids are taken by position, so achievementLayoutMiddle
   * receives the "_layout" id, achievementLayoutRight the "_dummyimage_right" id,
   * achievementLayoutLeft the "_star_layout_left" id and achievementStarLayoutRight the
   * "_star_layout_right" id. The left parts get the star's offset and the right parts get what
   * remains up to totalProgress.
   */
  private void showAchievementStar(View rootView, float percentageAmountGreen, List<AchievementBase> achievements, int achievementIndex, NumberFormat format, float totalProgress, long firstSavingsDate, float secondsSinceFirstSavingsDate, int achievementLayout, int achievementAmountView, int achievementLineView, int achievementStarImageLeft, int achievementStarImageRight, int achievementLayoutMiddle, int achievementLayoutRight, int achievementLayoutLeft, int achievementStarLayoutRight) {
    LinearLayout achievementParentLayout = rootView.findViewById(achievementLayout);
    TextView achievementAmountText = rootView.findViewById(achievementAmountView);
    ImageView achievementLineImage = rootView.findViewById(achievementLineView);
    ImageView achievementStarImageLeftView = rootView.findViewById(achievementStarImageLeft);
    ImageView achievementStarImageRightView = rootView.findViewById(achievementStarImageRight);

    // Slots beyond the number of available achievements are hidden. This covers a list of fewer
    // than three or an empty list.
    if (achievements.size() > achievementIndex) {
      AchievementBase achievement = achievements.get(achievementIndex);

      achievementParentLayout.setVisibility(View.VISIBLE);
      achievementAmountText.setVisibility(View.VISIBLE);
      achievementLineImage.setVisibility(View.VISIBLE);

      applyStarImage(achievement, achievementStarImageLeftView, achievementStarImageRightView);
      applyClickHandlerOnStarImage(achievement, achievementStarImageLeftView, achievementStarImageRightView);

      achievementStarImageLeftView.setVisibility(View.VISIBLE);
      achievementStarImageRightView.setVisibility(View.VISIBLE);

      // relative and absolute achievement position/distance from 0 on green progress bar
      ProgressLayout dummyLayout = rootView.findViewById(achievementLayoutMiddle);
      ProgressImageView dummyLayoutRight = rootView.findViewById(achievementLayoutRight);
      ProgressLayout dummyLayoutLeft = rootView.findViewById(achievementLayoutLeft);
      ProgressLayout greenStarLayout = rootView.findViewById(achievementStarLayoutRight);
      // The star's reach time as a fraction of the elapsed time, scaled by the bar's progress. For
      // example, with a first saving 100 days ago, a star reached 25 days ago and progress 0.8,
      // the fraction is 0.75, the offset is 0.6 and the right part is 0.2.
      float relativeAchievementDate = ((float)(achievement.getReachedDate() - firstSavingsDate)) / secondsSinceFirstSavingsDate;
      float achievementDateDistance = relativeAchievementDate * percentageAmountGreen;
      dummyLayout.setProgress(achievementDateDistance);
      dummyLayoutRight.setProgress(totalProgress - achievementDateDistance);
      dummyLayoutLeft.setProgress(achievementDateDistance);
      greenStarLayout.setProgress(totalProgress - achievementDateDistance);
      // end relative and absolute achievement position/distance from 0 on green progress bar

      achievementAmountText.setText(StringFormatHelper.formatCurrencyValue(format, achievement.getThresholdMoneyValue()));
    } else {
      achievementAmountText.setVisibility(View.GONE);
      achievementLineImage.setVisibility(View.GONE);
      achievementParentLayout.setVisibility(View.GONE);
      achievementStarImageLeftView.setVisibility(View.GONE);
      achievementStarImageRightView.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the card for the cheapest custom goal not yet reached, with its remaining time,
   * percentage and level star. It is hidden when there are no goals or all are reached, which also
   * guarantees that findNextCustomAchievement returns a non-null goal below.
   */
  private void showCustomBottomAchievement (View rootView, ProfileDataHolder profileDataHolder, NumberFormat format) {
    View layoutView = rootView.findViewById(R.id.profile_home_custom_achievement_layout);

    ImageView backgroundLayout = rootView.findViewById(R.id.profile_home_custom_achievement_background);
    TextView header = rootView.findViewById(R.id.profile_home_custom_achievement_header);
    TextView time = rootView.findViewById(R.id.profile_home_custom_achievement_time);
    TextView amount = rootView.findViewById(R.id.profile_home_custom_achievement_amount);
    TextView percentageText = rootView.findViewById(R.id.profile_home_custom_achievement_percentage);
    ImageView starImage = rootView.findViewById(R.id.profile_home_custom_achievement_star_image);
    ProgressBar progressBar = rootView.findViewById(R.id.profile_home_custom_achievement_progress);

    if (profileDataHolder.customAchievements.size() == 0 || isEveryCustomAchievementReached(profileDataHolder)) {
      layoutView.setVisibility(View.GONE);
      return;
    }
    layoutView.setVisibility(View.VISIBLE);

    percentageText.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);


    CustomAchievementData achievementData = findNextCustomAchievement(profileDataHolder);

    header.setText(getResources().getString(R.string.summary_custom_achievement_next_header_prefix) + " " + achievementData.description);
    amount.setText(StringFormatHelper.formatCurrencyValue(format, achievementData.amount));
    time.setText(CustomAchievementDetailsActivity.getRemainingTimeString(getActivity(), achievementData.amount, profileDataHolder.firstSavingsDate, profileDataHolder.aggregatedTotalPaidAmounts.sum));

    // The percentage is clamped to 0–100. For example, a sum of 45 toward a goal of 120 gives
    // 37.5, shown as "37.5%"; the bar gets 37 because the cast truncates.
    float percentage = profileDataHolder.aggregatedTotalPaidAmounts.sum * 100f / achievementData.amount;
    percentage = Math.min(percentage, 100f);
    percentage = Math.max(0f, percentage);
    // String.format uses the default locale, so the decimal separator follows the device language.
    percentageText.setText(String.format("%.01f", percentage) + "%");
    progressBar.setProgress((int)percentage);

    switch (AchievementCustom.calculateLevel(achievementData.amount)) {
      case Gold:
        starImage.setImageResource(R.drawable.gold_star_custom_big);
        // The animateColor argument is false, so the background always gets the static 0.7 alpha
        // and never pulses.
        setPulseAnimationOnLayout(backgroundLayout, R.drawable.gold_gradient, false);
        break;
      case Silver:
        starImage.setImageResource(R.drawable.silver_star_custom_big);
        setPulseAnimationOnLayout(backgroundLayout, R.drawable.silver_gradient, false);
        break;
      case Bronze:
        starImage.setImageResource(R.drawable.bronze_star_custom_big);
        setPulseAnimationOnLayout(backgroundLayout, R.drawable.bronze_gradient, false);
        break;
    }

    // A tap on the card switches the profile screen to the custom achievements page.
    layoutView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ProfileActivity activity = (ProfileActivity) getActivity();
        activity.selectItem(ProfileActivity.FRAGMENT_INDEX_CUSTOM_ACHIEVEMENT);
      }
    });
  }

  /**
   * Returns the goal with the smallest amount strictly above the total saved, or null if none
   * exists. Ties keep the earlier entry. For example, goals of 50, 200 and 120 with 100 saved give
   * 120.
   */
  private CustomAchievementData findNextCustomAchievement(ProfileDataHolder profileDataHolder) {
    List<CustomAchievementData> list = profileDataHolder.customAchievements;
    float totalSavingsAmount = profileDataHolder.aggregatedTotalPaidAmounts.sum;

    CustomAchievementData nextAchievement = null;
    for (int i = 0; i < list.size(); i++) {
      CustomAchievementData achievement = list.get(i);

      if (achievement.amount > totalSavingsAmount) {
        if (nextAchievement == null || achievement.amount < nextAchievement.amount) {
          nextAchievement = achievement;
        }
      }
    }

    return nextAchievement;
  }

  /**
   * Returns the goal with the largest amount at or below the total saved, or null if none exists.
   * Ties keep the earlier entry. For example, goals of 50, 200 and 120 with 100 saved give 50.
   */
  private CustomAchievementData findHighestReachedCustomAchievement(ProfileDataHolder profileDataHolder) {
    List<CustomAchievementData> list = profileDataHolder.customAchievements;
    float totalSavingsAmount = profileDataHolder.aggregatedTotalPaidAmounts.sum;

    CustomAchievementData reachedAchievement = null;
    for (int i = 0; i < list.size(); i++) {
      CustomAchievementData achievement = list.get(i);

      if (achievement.amount <= totalSavingsAmount) {
        if (reachedAchievement == null || achievement.amount > reachedAchievement.amount) {
          reachedAchievement = achievement;
        }
      }
    }

    return reachedAchievement;
  }

  /**
   * Returns true for an empty list as well, which is why the caller also checks the size.
   */
  private boolean isEveryCustomAchievementReached(ProfileDataHolder profileDataHolder) {
    List<CustomAchievementData> list = profileDataHolder.customAchievements;
    float totalSavingsAmount = profileDataHolder.aggregatedTotalPaidAmounts.sum;

    for (int i = 0; i < list.size(); i++) {
      CustomAchievementData achievement = list.get(i);

      if (achievement.amount > totalSavingsAmount) {
        return false;
      }
    }

    return true;
  }

  /**
   * Shows the card for the highest reached custom goal, including its reach date when one is
   * known. It also toggles the lower divider, so the divider disappears together with the card.
   */
  private void showHighestReachedCustomAchievement(View rootView, ProfileDataHolder profileDataHolder, NumberFormat format) {
    View layoutView = rootView.findViewById(R.id.profile_home_achievement_layout);

    CustomAchievementData achievementData = findHighestReachedCustomAchievement(profileDataHolder);

    if (achievementData == null) {
      layoutView.setVisibility(View.GONE);
      rootView.findViewById(R.id.profile_home_divider_lower_area).setVisibility(View.GONE);
      return;
    }

    ImageView backgroundLayout = rootView.findViewById(R.id.profile_home_achievement_background);

    layoutView.setVisibility(View.VISIBLE);
    rootView.findViewById(R.id.profile_home_divider_lower_area).setVisibility(View.VISIBLE);

    TextView headerTextView = rootView.findViewById(R.id.profile_home_achievement_header);
    headerTextView.setText(R.string.summary_highest_custom_achievement_header);

    TextView title = rootView.findViewById(R.id.profile_home_achievement_title);
    title.setText(achievementData.description);
    TextView amount = rootView.findViewById(R.id.profile_home_achievement_amount);
    amount.setText(StringFormatHelper.formatCurrencyValue(format, achievementData.amount));

    final TextView timeReached = rootView.findViewById(R.id.profile_home_achievement_time);

    // The returned timestamp is in epoch seconds. A value of 0 or below means no reach date is
    // known, and the time line is left blank.
    long timeStamp = ProfileCustomAchievementsFragment.getReachedDateFromProfileData(profileDataHolder, achievementData);
    if (timeStamp > 0) {
      Date date = new Date(timeStamp * 1000);
      timeReached.setText(getActivity().getResources().getString(R.string.summary_achievement_time_reached) + " " + StringFormatHelper.formatDateValue(date));
    } else {
      timeReached.setText("");
    }

    ImageView starImage = rootView.findViewById(R.id.profile_home_achievement_star_image);
    switch (AchievementCustom.calculateLevel(achievementData.amount)) {
      case Gold:
        starImage.setImageResource(R.drawable.gold_star_custom_big);
        setPulseAnimationOnLayout(backgroundLayout, R.drawable.gold_gradient, false);
        break;
      case Silver:
        starImage.setImageResource(R.drawable.silver_star_custom_big);
        setPulseAnimationOnLayout(backgroundLayout, R.drawable.silver_gradient, false);
        break;
      case Bronze:
        starImage.setImageResource(R.drawable.bronze_star_custom_big);
        setPulseAnimationOnLayout(backgroundLayout, R.drawable.bronze_gradient, false);
        break;
    }

    layoutView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ProfileActivity activity = (ProfileActivity) getActivity();
        activity.selectItem(ProfileActivity.FRAGMENT_INDEX_CUSTOM_ACHIEVEMENT);
      }
    });
  }

  /**
   * Sets the gradient image. The view pulses only when animateColor is true and the animation
   * starts (API 23+). In every other case it is dimmed to a fixed 0.7 alpha, and the short-circuit
   * skips the animation call entirely when animateColor is false.
   */
  private void setPulseAnimationOnLayout(ImageView imageViewLayout, int gradientResourceId, boolean animateColor) {
    imageViewLayout.setImageResource(gradientResourceId);

    final float visibilityLow = 0.7f;

    if (!animateColor || !startAnimationOnView(R.animator.main_achievement_pulse_alpha, imageViewLayout)) {
      imageViewLayout.setAlpha(visibilityLow);
    }
  }

  /**
   * Chooses the left and right star halves by level and by type. Only the TotalAmountSaved and
   * Custom types set images; any other combination leaves the views' current drawables in place.
   */
  private void applyStarImage(AchievementBase achievement, ImageView starImageLeft, ImageView starImageRight) {
    switch (achievement.getLevel()) {
      case Gold:
        switch (achievement.getType()) {
          case TotalAmountSaved:
            starImageLeft.setImageResource(R.drawable.gold_star_savings_left);
            starImageRight.setImageResource(R.drawable.gold_star_savings_right);
            break;
          case Custom:
            starImageLeft.setImageResource(R.drawable.gold_star_custom_left);
            starImageRight.setImageResource(R.drawable.gold_star_custom_right);
            break;
        }
        break;
      case Silver:
        switch (achievement.getType()) {
          case TotalAmountSaved:
            starImageLeft.setImageResource(R.drawable.silver_star_savings_left);
            starImageRight.setImageResource(R.drawable.silver_star_savings_right);
            break;
          case Custom:
            starImageLeft.setImageResource(R.drawable.silver_star_custom_left);
            starImageRight.setImageResource(R.drawable.silver_star_custom_right);
            break;
        }
        break;
      case Bronze:
        switch (achievement.getType()) {
          case TotalAmountSaved:
            starImageLeft.setImageResource(R.drawable.bronze_star_savings_left);
            starImageRight.setImageResource(R.drawable.bronze_star_savings_right);
            break;
          case Custom:
            starImageLeft.setImageResource(R.drawable.bronze_star_custom_left);
            starImageRight.setImageResource(R.drawable.bronze_star_custom_right);
            break;
        }
        break;
    }
  }

  /**
   * One listener serves both halves, so either half opens the details for the same captured
   * achievement. The tapped view is passed to AchievementDetailsActivity.launch along with it.
   */
  private void applyClickHandlerOnStarImage(final AchievementBase achievement, ImageView starImageLeft, ImageView starImageRight) {
    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AchievementDetailsActivity.launch(getActivity(), v, achievement);
      }
    };

    starImageLeft.setOnClickListener(onClickListener);
    starImageRight.setOnClickListener(onClickListener);
  }
}
