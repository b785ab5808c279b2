/*
 * Builds the app's main screen from the shared database and achievement caches. It shows a
 * logarithmic savings bar with a filled history chart, up to three achievement stars placed along
 * that bar, a statistics block and the daily-savings toggle, followed by the latest or highest
 * achievement, the next custom goal and an optional donation prompt. onCreateView refreshes the
 * signed-in user and the cache asynchronously and then calls updateView, which reads
 * DatabaseCacheHolder and AchievementsCacheHolder and redraws every section in a fixed order.
 * onResume, tab selection, the toggle and each plus-one action call updateView again, and fields
 * carry state such as the last shown achievements and a deferred plus-one request between these
 * redraws. On the first resume only, at most one reminder dialog is offered and the full intro
 * animation runs.
 */
package com.melvofen.nonsmokingonline;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.achievements.AchievementType;
import com.melvofen.nonsmokingonline.achievements.AchievementsContainer;
import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.caching.DatabaseCache;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.controls.ProgressImageView;
import com.melvofen.nonsmokingonline.controls.ProgressLayout;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.OnInsertRegularEntriesResultListener;
import com.melvofen.nonsmokingonline.donate.IabWrapper;
import com.melvofen.nonsmokingonline.donate.TimeDeltaCalculator;
import com.melvofen.nonsmokingonline.notifications.NotificationWorkerHelper;
import com.android.billingclient.api.SkuDetails;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.firebase.auth.FirebaseUser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Main screen that shows the progress towards to current achievement.
 * It also contains details about how much money / how many packages were already saved and how
 * these numbers changed recently.
 */
public class MainFragment extends TabFragment
{
    /**
     * Tag for the debug and warning log lines written by this fragment.
     */
    private static final String TAG = "MainFragment";

    /**
     * HTML wrappers that fromHtml turns into an enlarged bold number ahead of its label. The
     * closing tag ends in a space so the label follows with a gap. Example: number "12" and label
     * "packages" become <big><big><b>12</b></big></big> packages.
     */
    public static final String HIGHLIGHTED_TEXT_NUMBER_OPENING_TAG = "<big><big><b>";
    public static final String HIGHLIGHTED_TEXT_NUMBER_CLOSING_TAG = "</b></big></big> ";

    /**
     * One size step smaller than the pair above; only setFormattedTextViewSmaller uses it, for the
     * total package count.
     */
    public static final String HIGHLIGHTED_TEXT_NUMBER_OPENING_TAG_SMALLER = "<big><b>";
    public static final String HIGHLIGHTED_TEXT_NUMBER_CLOSING_TAG_SMALLER = "</b></big> ";

    /**
     * 259200 seconds is three days (3 × 86400). showBottomAchievementsAndShare uses it as the
     * window for a "latest" achievement. In onResume it is the span within which another dialog's
     * due date counts as too close.
     */
    public static final long LATEST_ACHIEVEMENT_TIMESPAN_SECONDS = 259200L;

    /**
     * Short-click handler that registerPlusOneButton installs on the activity's floating action
     * button. It stays null until a redraw gets past the cache check in updateView, and
     * performPlusOneAction relies on that to decide whether the action can run now.
     */
    private View.OnClickListener plusOneClickListener;
    /**
     * Set by performPlusOneAction when no handler exists yet. The end of updateView clears it and
     * runs the action, so a request made before the first full redraw is carried out once.
     */
    private boolean plusOneRequested;

    /**
     * Achievement shown in the bottom card at the previous redraw. showBottomAchievement compares
     * against it so the background pulse plays only when the shown achievement changes.
     */
    private AchievementBase lastBottomAchievement;
    /**
     * Custom goal shown in the custom card at the previous redraw. showCustomBottomAchievement
     * compares it by database id for the same pulse rule.
     */
    private AchievementCustom lastBottomCustomAchievement;
    /**
     * False until the end of the first onResume of this fragment instance. It limits the reminder
     * dialogs and the full intro animation to that first resume.
     */
    private boolean openedOnce;
    /**
     * True from a successful cache update in onCreateView until onDestroyView. updateOnTabSelected
     * redraws only while it holds.
     */
    private boolean created;
    /**
     * Daily-savings toggle state at the last redraw. Null means no redraw has reached the toggle
     * yet; hasDailySavingsEnabledStateChanged treats null as a change, so the colour transition
     * also plays on the first draw.
     */
    private Boolean lastDailySavingsEnabledState = null;

    /**
     * Host context saved in onAttach. The dialog builders and the preference reads in onResume use
     * it, and some dialog buttons cast it to Activity or BaseActivity.
     */
    private Context context;

    /**
     * Stores the context in which the fragment was registered.
     * Is used for the launch of the dialogs.
     */
    @Override
    public void onAttach(Context context)
    {
        // The superclass call comes first, as fragment lifecycle overrides require, before the
        // context is kept for later dialogs.
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Method that is invoked when the main screen is initially created.
     * The Firebase user and the cache are updated, then the view is filled.
     * If no user is signed in or the data cannot be read, the activity is finished.
     *
     * @param inflater the inflater for the container
     * @param container the parent container for the view hierarchy
     * @param savedInstanceState the provided saved instance state as bundle (if available)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        Log.d(TAG, "onCreateView, enter");
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        final Activity activity = getActivity();
        // The update completes asynchronously, so the listener may run after this method has
        // returned the still empty rootView. The callbacks then fill that same view or close the
        // activity.
        FirebaseUpdater.updateFirebaseUserAndCache(activity, false, new OnFirebaseUpdateListener()
        {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser user)
            {
                Log.d(TAG, "onCreateView, firebase update successful");

                // The view is filled first and created is set only afterwards. A tab selection can
                // therefore not redraw before the cache has been loaded here.
                updateView(rootView);
                created = true;
            }

            @Override
            public void onFirebaseNoUserSignedIn()
            {
                // Both failure callbacks show the same database error toast and finish the hosting
                // activity. Neither one retries or leaves the screen open without data.
                CustomAchievementsFragment.showDatabaseErrorToast(activity);
                activity.finish();
            }

            @Override
            public void onFirebaseDataError(Exception e)
            {
                CustomAchievementsFragment.showDatabaseErrorToast(activity);
                activity.finish();
            }
        });
        return rootView;
    }

    /**
     * Cleanup the main activity view.
     * Close in-app purchase connection.
     */
    @Override
    public void onDestroyView()
    {
        // Cleared first, so a tab selection arriving during teardown no longer redraws the view
        // being destroyed.
        created = false;
        // Closes the billing connection of the shared IabWrapper instance, which showDonateRequest
        // may have opened.
        IabWrapper.getInstance().endConnection();
        super.onDestroyView();
    }

    /**
     * Update the values on the screen and reschedule the notification worker tasks.
     * On the first opening, show the custom achievement, 2048 or feedback dialog when due
     * and start the intro animation.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        // The view returned by onCreateView. On the first resume the Firebase callback may not
        // have filled the cache yet; updateView then returns early at its null check, and the
        // callback redraws later.
        View rootView = getView();
        FragmentActivity activity = getActivity();

        // The worker tasks are cancelled, the view is redrawn and the tasks are enqueued again, in
        // that order, on every resume.
        NotificationWorkerHelper.cancelExistingWorkerTasks(activity);
        updateView(rootView);
        NotificationWorkerHelper.enqueueWorkerTasks(activity, false);

        // On the first opening, show the custom achievement, 2048 or feedback dialog if its timestamp has passed
        if (!openedOnce &&
                AchievementsCacheHolder.Instance != null &&
                AchievementsCacheHolder.Instance.Container != null)
        {
            // Preference timestamps are Unix seconds, compared against System.currentTimeMillis()
            // / 1000, and a missing key reads as 0, which makes that dialog due at once. The three
            // branches exclude each other in the order custom, 2048, feedback, so at most one
            // dialog opens. If the achievements cache is not ready on the first resume, no dialog
            // is offered by this instance, because openedOnce is set regardless.
            if (AchievementsCacheHolder.Instance.Container.getAll(AchievementType.Custom).size() == 0 &&
                    System.currentTimeMillis() / 1000 >
                            PreferenceManager.getDefaultSharedPreferences(context)
                                    .getLong("pref_key_customachievement_dialog_timestamp", 0))
            {
                // If the feedback dialog would come due within the next three days, its date is set
                // to at least seven days from now. That keeps it from following closely after the
                // custom achievement prompt.
                if (PreferenceManager.getDefaultSharedPreferences(context)
                                .getLong("pref_key_feedback_dialog_timestamp", 0) <=
                        (System.currentTimeMillis() / 1000 + LATEST_ACHIEVEMENT_TIMESPAN_SECONDS))
                {
                    // Example: a feedback due date of now plus one day lies inside the three-day
                    // window and is moved. A due date of now plus five days is left as it is.
                    MainActivity.addDaysToFeedbackDialogTimestamp(context, 7);
                }
                // Same spacing rule for the 2048 dialog, set to at least three days from now.
                if (PreferenceManager.getDefaultSharedPreferences(context)
                                .getLong("pref_key_2048_dialog_timestamp", 0) <=
                        (System.currentTimeMillis() / 1000 + LATEST_ACHIEVEMENT_TIMESPAN_SECONDS))
                {
                    MainActivity.addDaysTo2048DialogTimestamp(context, 3);
                }

                // The other two due dates are adjusted before the prompt opens. The dialog's own
                // buttons and dismiss listener then move the custom achievement date.
                showCustomAchievementDialog(rootView);
            }
            else if (System.currentTimeMillis() / 1000 >
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .getLong("pref_key_2048_dialog_timestamp", 0))
            {
                // When the 2048 dialog is shown, a feedback dialog due within three days is set to
                // at least four days from now.
                if (PreferenceManager.getDefaultSharedPreferences(context)
                        .getLong("pref_key_feedback_dialog_timestamp", 0) <=
                        (System.currentTimeMillis() / 1000 + LATEST_ACHIEVEMENT_TIMESPAN_SECONDS))
                {
                    MainActivity.addDaysToFeedbackDialogTimestamp(context, 4);
                }

                // Reached only when a custom achievement already exists or the custom prompt is
                // not yet due, and the 2048 date has passed.
                show2048Dialog();
            }
            else if (System.currentTimeMillis() / 1000 >
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .getLong("pref_key_feedback_dialog_timestamp", 0))
            {
                // Last fallback, reached only when neither the custom prompt nor the 2048 dialog
                // is due.
                showFeedbackDialog();
            }
        }

        // Push back the feedback and custom achievement dialogs
        MainActivity.addDaysToFeedbackDialogTimestamp(context, 1);
        // Together with the line above, this runs on every resume, not only the first. Each visit
        // therefore keeps the feedback and custom achievement dates at least one day from now. The
        // 2048 date is only moved inside the first-opening branch.
        MainActivity.addDaysToCustomAchievementDialogTimestamp(context, 1);

        // On the first resume the intro plays in full; later resumes pass false, which hides the
        // intro overlays at once. openedOnce is set only after this call, so the dialog block
        // above and this call both see the first-resume value.
        animateIntro(rootView, !openedOnce);
        openedOnce = true;
    }

    /**
     * Updates the view when the tab is selected, once the view has been created.
     */
    @Override
    protected void updateOnTabSelected()
    {
        // Both checks are needed: created shows that the cache was loaded into this view, and an
        // attached activity is required because updateView reads preferences, resources and
        // MainActivity through it.
        if (created && getActivity() != null)
        {
            updateView(getView());
        }
    }

    /**
     * Shows a dialog to ask for a feedback.
     * There are options to push the feedback back by some days or
     * completely disable the feedback question.
     */
    private void showFeedbackDialog()
    {
        // Built on the context stored in onAttach, so the fragment must still be attached when
        // this runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The message is two string resources joined by a blank line.
        builder.setMessage(getResources().getString(R.string.feedback_message_line1) + "\n\n" +
                        getResources().getString(R.string.feedback_message_line2))
                .setTitle(R.string.feedback_title)
                .setIcon(R.mipmap.ic_launcher_adaptive_round)
                .setNegativeButton(R.string.feedback_button_never, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // With Long.MAX_VALUE as due date, the check in onResume (current seconds
                        // greater than the stored value) can never pass again.
                        MainActivity.setFeedbackDialogTimestamp(context, Long.MAX_VALUE);
                    }
                })
                .setNeutralButton(R.string.feedback_button_later, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // "Later" postpones the feedback question through the shared helper by
                        // five days.
                        MainActivity.addDaysToFeedbackDialogTimestamp(context, 5);
                    }
                })
                .setPositiveButton(R.string.feedback_button_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // After postponing, the details dialog opens on the host. The stored
                        // context is cast to Activity, so the host must be one.
                        MainActivity.addDaysToFeedbackDialogTimestamp(context, 2);
                        MainActivity.showFeedbackDetailsDialog((Activity)context);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel fires for a back press or a tap outside the dialog, when no
                        // button handler has run.
                        MainActivity.addDaysToFeedbackDialogTimestamp(context, 2);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // A dialog dismiss runs after every way of closing, including button
                        // presses and cancel. The date is then at least two days from now; this does
                        // not add to what the chosen button or onCancel already applied.
                        MainActivity.addDaysToFeedbackDialogTimestamp(context, 2);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a dialog to ask the user to download the 2048 game.
     * The download button opens the app page in the store.
     * There are options to push the dialog back by some days or never show it again.
     */
    private void show2048Dialog()
    {
        // Same pattern as the feedback dialog, with its own preference key and with a store link
        // on the positive button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(R.string.dialog_2048_message_line_1) + "\n\n" +
                        getResources().getString(R.string.dialog_2048_message_line_2))
                .setTitle(R.string.dialog_2048_title)
                .setIcon(R.mipmap.app_icon)
                .setNegativeButton(R.string.dialog_2048_button_never, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Long.MAX_VALUE makes the onResume due check fail from now on, so the
                        // 2048 dialog is never offered again.
                        MainActivity.set2048DialogTimestamp(context, Long.MAX_VALUE);
                    }
                })
                .setNeutralButton(R.string.dialog_2048_button_later, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // "Later" postpones the 2048 dialog by five days.
                        MainActivity.addDaysTo2048DialogTimestamp(context, 5);
                    }
                })
                .setPositiveButton(R.string.dialog_2048_button_download, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // ACTION_VIEW with a market: URI hands the listing to the device's store
                        // app. This button does not move the due date itself; only the dismiss
                        // listener below does that.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=com.example.game2048")));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling through back press or an outside tap postpones the 2048
                        // dialog by two days.
                        MainActivity.addDaysTo2048DialogTimestamp(context, 2);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Runs on every close of the 2048 dialog as well, keeping the date at least
                        // two days from now without adding to the button's or onCancel's change.
                        MainActivity.addDaysTo2048DialogTimestamp(context, 2);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a dialog to ask to create a custom achievement.
     * There are options to push the dialog back by some days or never show it again.
     *
     * @param rootView root view that contains the custom achievement layout
     */
    private void showCustomAchievementDialog(final View rootView)
    {
        // rootView is captured by the positive button, which looks up the custom achievement card
        // only when clicked, to pass it to the launch call.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(
                        R.string.dialog_customachievement_line))
                .setTitle(R.string.dialog_customachievement_title)
                .setIcon(R.drawable.round_add_circle_outline_white_48)
                .setNegativeButton(R.string.dialog_customachievement_button_never, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Long.MAX_VALUE disables this prompt for good, by the same comparison
                        // rule as the other two dialogs.
                        MainActivity.setCustomAchievementDialogTimestamp(context, Long.MAX_VALUE);
                    }
                })
                .setNeutralButton(R.string.dialog_customachievement_button_later, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // "Later" postpones the custom achievement prompt by five days.
                        MainActivity.addDaysToCustomAchievementDialogTimestamp(context, 5);
                    }
                })
                .setPositiveButton(R.string.dialog_customachievement_button_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        MainActivity.addDaysToCustomAchievementDialogTimestamp(context, 2);
                        // Opens the creation screen with the custom card as the view argument and
                        // null data. This is the same call the card's own click handler makes when
                        // no custom achievement exists.
                        CustomAchievementActivity.launch((BaseActivity) context, rootView.findViewById(R.id.main_custom_achievement_layout), null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling through back press or an outside tap postpones the prompt by
                        // two days.
                        MainActivity.addDaysToCustomAchievementDialogTimestamp(context, 2);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Runs on every close of the custom achievement dialog as well, keeping the
                        // date at least two days from now without adding to the button's or
                        // onCancel's change.
                        MainActivity.addDaysToCustomAchievementDialogTimestamp(context, 2);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Main method for invocation when updating all data on the view.
     *
     * @param rootView the root view that will be updated with new cache content
     */
    private void updateView(final View rootView)
    {
        Log.d(TAG, "update view");
        // activity is captured by several click listeners below and cast to MainActivity, so this
        // fragment needs a MainActivity host.
        final FragmentActivity activity = getActivity();
        // Reads the shared cache instance directly; DatabaseCacheHolder.Instance has to be set
        // before any redraw.
        final DatabaseCache cache = DatabaseCacheHolder.Instance.DatabaseCache;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        // The totals stay null until the cache has been filled. Returning here leaves the previous
        // screen contents in place and also skips the deferred plus-one at the end, so
        // plusOneRequested stays set for a later redraw.
        if (cache.aggregatedTotalPaidAmounts == null)
        {
            Log.w(TAG, "Cache not yet filled, return");
            return;
        }

        // Apply green background sum based on logarithm of current savings
        ProgressLayout progressLayoutGreen = rootView.findViewById(R.id.progress_layout_green);
        // This value is also passed to showAchievementStars, so the stars are placed on the same
        // scale as this bar.
        float logarithmFromAmount = getLogarithmFromAmount(cache.aggregatedTotalPaidAmounts.sum);
        progressLayoutGreen.setProgress(logarithmFromAmount);

        TextView greenAmountZero = rootView.findViewById(R.id.progress_green_amount_zero);
        // Cleared first; it gets the start date below only when the cache has one.
        greenAmountZero.setText("");
        TextView greenAmountTotal = rootView.findViewById(R.id.progress_green_amount_total);
        greenAmountTotal.setText(StringFormatHelper.formatCurrencyValue(cache.aggregatedTotalPaidAmounts.sum));

        TextView mainStatisticsTotalSavings = rootView.findViewById(R.id.main_statistics_total_savings);
        TextView mainStatisticsTotalPackages = rootView.findViewById(R.id.main_statistics_total_packages);
        mainStatisticsTotalSavings.setText(StringFormatHelper.formatCurrencyValue(cache.aggregatedTotalPaidAmounts.sum));
        // Groups thousands and rounds to whole packages, with separators taken from the default
        // locale. Example: 1234.6 becomes "1,235". The singular label is chosen only when the text
        // is exactly "1", so 0.7 packages, shown as "1", also reads singular.
        DecimalFormat formatter = new DecimalFormat("#,##0");
        String totalPackages = formatter.format(cache.aggregatedPaidPackageAmount);
        setFormattedTextViewSmaller(mainStatisticsTotalPackages,
                totalPackages,
                getResources().getString(totalPackages.equals("1") ? R.string.summary_statistics_savings_packages_2_singular : R.string.summary_statistics_savings_packages_2));

        // Every redraw installs this listener again, replacing the old one. A tap switches
        // MainActivity to the settings tab.
        rootView.findViewById(R.id.daily_status_settings).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity) activity).selectItem(MainActivity.FRAGMENT_INDEX_SETTINGS);
            }
        });

        // Does nothing from API 23 on, where the first-resume intro tints these images by
        // animation instead.
        setColorTintOnStatisticsForKitKat(rootView);

        // Stored as Unix seconds, and zero or less means no savings yet, so the start label stays
        // empty. The factor 1000 converts to the milliseconds that Date expects.
        long firstSavingsDate = cache.firstSavingsDate;
        if (firstSavingsDate > 0)
        {
            greenAmountZero.setText(StringFormatHelper.formatDateValue(new Date(firstSavingsDate * 1000)));
        }

        // The chart is rebuilt from all cached transfer entries on every redraw.
        fillMainChartData(rootView);

        // Register click listener on charts summary inside progress chart
        rootView.findViewById(R.id.progress_chart_green).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ((MainActivity)activity).selectItem(MainActivity.FRAGMENT_INDEX_CHARTS);
                    }
                }
        );

        ImageView dailyStatusImage = rootView.findViewById(R.id.daily_status_image);
        TextView dailyStatusText = rootView.findViewById(R.id.daily_status_text_status);
        // The toggle reads as off when the preference has never been written.
        boolean dailySavingsEnabled = sharedPref.getBoolean("pref_key_regularsavings_enabled", false);
        if (dailySavingsEnabled)
        {
            int colorGreen = ContextCompat.getColor(activity, R.color.colorIndicatorGreen);
            dailyStatusImage.setImageResource(R.drawable.baseline_pause_circle_outline_white_36);
            // These numbers are stored as preference strings, with defaults of one package and a
            // price of zero. Example: 1.5 packages at 8.00 each shows 12.00 per day. Text that is
            // not a number makes Float.parseFloat throw.
            float amountPackages = Float.parseFloat(sharedPref.getString("pref_key_regularsavings_amountpackages", "1"));
            float priceOfPackage = Float.parseFloat(sharedPref.getString("pref_key_packageprice_price", "0"));
            dailyStatusText.setText( fromHtml(
                    "<b>" + getResources().getString(R.string.summary_daily_status_enabled) + "</b> (" +
                    StringFormatHelper.formatCurrencyValue(amountPackages * priceOfPackage) + " " + getResources().getString(R.string.summary_daily_status_amount_per_day) + ")"));

            // The fade runs only on API 23 and above, and only when the state differs from the
            // previous redraw or there was none. Otherwise the final colours are set directly, so
            // frequent redraws do not replay the transition.
            if (isAnimationSupported() && hasDailySavingsEnabledStateChanged(dailySavingsEnabled))
            {
                startAnimationOnView(R.animator.main_status_text_fade_to_green, dailyStatusText);
                animatePlayPauseTransition(dailyStatusImage, Color.WHITE, ContextCompat.getColor(activity, R.color.colorIndicatorGreen));
            }
            else
            {
                dailyStatusText.setTextColor(colorGreen);
                // MULTIPLY with the green colour tints the white pause icon green; the disabled
                // branch clears the filter instead.
                dailyStatusImage.setColorFilter(colorGreen, PorterDuff.Mode.MULTIPLY);
            }

            dailyStatusImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // commit writes synchronously, so the settings written to the database on the
                    // next line already contain the new value. Switching off then redraws at once.
                    sharedPref.edit().putBoolean("pref_key_regularsavings_enabled", false).commit();
                    SettingsFragment.writeSettingsToDb(activity, sharedPref, null);
                    updateView(rootView);
                }
            });
        }
        else
        {
            // In the disabled state a play icon is shown without tint, and the status text turns
            // to the bright colour or fades to grey.
            dailyStatusImage.setImageResource(R.drawable.baseline_play_circle_outline_white_36);
            dailyStatusImage.clearColorFilter();
            dailyStatusText.setText(fromHtml("<b>" + getResources().getString(R.string.summary_daily_status_disabled) + "</b>"));

            if (isAnimationSupported() && hasDailySavingsEnabledStateChanged(dailySavingsEnabled))
            {
                startAnimationOnView(R.animator.main_status_text_fade_to_gray, dailyStatusText);
                animatePlayPauseTransition(dailyStatusImage, ContextCompat.getColor(activity, R.color.colorIndicatorGreen), Color.WHITE);
            }
            else
            {
                dailyStatusText.setTextColor(ContextCompat.getColor(activity, R.color.colorBright));
                dailyStatusImage.clearColorFilter();
            }

            dailyStatusImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Switching on commits the value and saves the settings like switching off
                    // does. The redraw then waits for the app-start processing in
                    // processAppStartAfterResumingDailySavings.
                    sharedPref.edit().putBoolean("pref_key_regularsavings_enabled", true).commit();
                    SettingsFragment.writeSettingsToDb(activity, sharedPref, null);
                    processAppStartAfterResumingDailySavings(rootView);
                }
            });
        }

        // Stored after both branches, so the next redraw compares against the state drawn now.
        lastDailySavingsEnabledState = dailySavingsEnabled;

        // Both button handlers are installed again on every redraw and capture the current
        // rootView and activity.
        registerPlusOneButton(rootView, activity);
        registerAdvancedPlusOneButton(rootView, activity);

        // The tint list on the floating button is set only from API 23 on. The description badge
        // background is set on every version.
        if (isAnimationSupported())
        {
            ((MainActivity) activity).getFloatingActionButton()
                    .setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.colorIndicatorGreen)));
        }
        ((MainActivity) activity).getFloatingButtonDescription()
                .setBackground(ContextCompat.getDrawable(activity, R.drawable.plus_one_description_background_green));

        // The remaining sections are drawn in this order. showAchievementStars gets the plain sum
        // for filtering and the logarithm for placing the stars.
        showStatistics(rootView, cache);
        showAchievementStars(rootView, cache.aggregatedTotalPaidAmounts.sum, logarithmFromAmount);
        showBottomAchievementsAndShare(rootView);
        showCustomBottomAchievement(rootView);
        showDonateRequest(rootView);

        // Runs last, after registerPlusOneButton above has created plusOneClickListener. A
        // plus-one deferred by performPlusOneAction is therefore carried out once, with the fresh
        // handler.
        if (plusOneRequested)
        {
            plusOneRequested = false;
            performPlusOneAction();
        }
    }

    /**
     * Runs the app-start action after daily savings were switched on and redraws on success. On
     * error a non-cancelable dialog offers a retry, which calls this method again and can repeat
     * any number of times, or an abort that finishes the activity.
     */
    private void processAppStartAfterResumingDailySavings(final View rootView)
    {
        final Activity activity = getActivity();
        new AppStartAction().processAppStart(activity, new OnInsertRegularEntriesResultListener()
        {
            @Override
            public void onSuccess(boolean updatedDatabase)
            {
                // The updatedDatabase flag is not read; the view is redrawn in either case.
                updateView(rootView);
            }

            @Override
            public void onError(Exception ex)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // setCancelable(false) means the dialog can only be left through its two buttons,
                // so one of the two outcomes always follows.
                builder.setTitle(R.string.firebase_db_read_error_header)
                        .setMessage(R.string.firebase_db_read_error_text)
                        .setIcon(R.mipmap.ic_launcher_adaptive_round)
                        .setCancelable(false)
                        .setPositiveButton(R.string.firebase_db_write_question_try_again_button_repeat, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                processAppStartAfterResumingDailySavings(rootView);
                            }
                        })
                        .setNegativeButton(R.string.firebase_db_write_question_try_again_button_abort, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                activity.finish();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Builds a normal and a mirrored filled line data set from the cumulative totals in the cache.
     * It hands both to the progress chart with axes, legend and description switched off.
     */
    private void fillMainChartData(View rootView)
    {
        FragmentActivity activity = getActivity();
        LineChart progressChartGreen = rootView.findViewById(R.id.progress_chart_green);

        // The TreeMap keeps the points sorted by their long keys, and both conversions below read
        // from the same sorted map.
        TreeMap<Long, Float> allTotalPaidChartEntries = ChartsFragment.getTotalPaidChartEntries(DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries);

        ArrayList<Entry> values = ChartsFragment.convertMapToEntryList(allTotalPaidChartEntries, true);
        ArrayList<Entry> valuesMirrored = ChartsFragment.convertMapToEntryListMirrored(allTotalPaidChartEntries, true);

        // Zero offsets let the chart fill its view edge to edge, with no space kept for axes or
        // labels.
        progressChartGreen.setViewPortOffsets(0f, 0f, 0f, 0f);

        LineDataSet set1 = new LineDataSet(values, getResources().getString(R.string.charts_total_savings_header));
        set1.setColor(ContextCompat.getColor(activity, R.color.colorIndicatorGreen));
        set1.setLineWidth(1f);
        set1.setDrawCircles(false);
        set1.setDrawValues(false);
        set1.setDrawCircleHole(false);
        set1.setDrawFilled(true);
        // The fill reaches down to the y value 0 rather than to the bottom edge of the chart.
        set1.setFillFormatter(new IFillFormatter()
        {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider)
            {
                return 0f;
            }
        });

        // Gets the same colour, width and fill settings as the first set; only the label suffix
        // and the entries differ.
        LineDataSet set1Mirrored = new LineDataSet(valuesMirrored, getResources().getString(R.string.charts_total_savings_header) + "_mirror");
        set1Mirrored.setColor(ContextCompat.getColor(activity, R.color.colorIndicatorGreen));
        set1Mirrored.setLineWidth(1f);
        set1Mirrored.setDrawCircles(false);
        set1Mirrored.setDrawValues(false);
        set1Mirrored.setDrawCircleHole(false);
        set1Mirrored.setDrawFilled(true);
        set1Mirrored.setFillFormatter(new IFillFormatter()
        {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider)
            {
                return 0f;
            }
        });

        // One drawable instance is shared as the fill of both sets.
        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.fade_chart_green_mirrored);
        set1.setFillDrawable(drawable);
        set1Mirrored.setFillDrawable(drawable);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        // The mirrored set is added first, so the normal set is drawn after it.
        dataSets.add(set1Mirrored);
        dataSets.add(set1);

        LineData data = new LineData(dataSets);

        progressChartGreen.getDescription().setEnabled(false);
        // With every axis disabled the chart shows only the two filled lines, with no labels or
        // grid.
        progressChartGreen.getAxisLeft().setEnabled(false);
        progressChartGreen.getAxisRight().setEnabled(false);
        progressChartGreen.getXAxis().setEnabled(false);

        YAxis yAxis = progressChartGreen.getAxisLeft();
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawZeroLine(false);
        yAxis.setDrawGridLines(false);

        // Setting new data on every redraw replaces the previous data sets.
        progressChartGreen.setData(data);
        progressChartGreen.getLegend().setEnabled(false);
    }

    /**
     * Creates the short-click plus-one handler, keeps it in plusOneClickListener for
     * performPlusOneAction and installs it on the floating action button of MainActivity.
     */
    private void registerPlusOneButton(final View rootView, final FragmentActivity activity)
    {
        // The coordinator layout belongs to the activity, not to this fragment's layout, so it is
        // looked up on the activity.
        final CoordinatorLayout coordinatorLayout = activity.findViewById(R.id.coordinator);
        plusOneClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((MainActivity) activity).getFloatingButtonDescription().setVisibility(View.GONE);

                // The callback runs when the helper reports a direct transfer. It refreshes the
                // cache, redraws and pulses the two totals.
                PlusOneHelper.performPlusOneAction(activity, new PlusOneHelper.CacheUpdateAction()
                {
                    @Override
                    public void updateCacheOnDirectTransfer(Context context)
                    {
                        CacheUpdater.refreshCache(context);
                        // The redraw comes before the animations, so they play on the updated
                        // numbers. startAnimationOnView does nothing below API 23.
                        updateView(rootView);

                        startAnimationOnView(R.animator.plus_one_green_added, rootView.findViewById(R.id.main_statistics_total_savings));
                        startAnimationOnView(R.animator.plus_one_green_added, rootView.findViewById(R.id.main_statistics_total_packages));
                    }
                }, coordinatorLayout);
            }
        };

        ((MainActivity) activity).getFloatingActionButton().setOnClickListener(plusOneClickListener);
    }

    /**
     * Installs a long-click handler on the floating button. It opens a dialog for a plus-one with
     * its own price, package amount and description instead of the stored defaults.
     */
    private void registerAdvancedPlusOneButton(final View rootView, final FragmentActivity activity)
    {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        final CoordinatorLayout coordinatorLayout = activity.findViewById(R.id.coordinator);
        View.OnLongClickListener longClickListener = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                ((MainActivity) activity).getFloatingButtonDescription().setVisibility(View.GONE);

                // Shared by the cancel buttons of the main dialog and the amount sub-dialog; it
                // only dismisses.
                final DialogInterface.OnClickListener listenerDismiss = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                // Inflated with no parent, because the dialog provides its own container through
                // setView.
                LayoutInflater inflater = getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.dialog_plus_one_advanced, null);
                builder.setView(dialogView);

                // The dialog icon depends on API level, like the animations.
                builder.setIcon(isAnimationSupported() ? R.drawable.savings_plus_one : R.drawable.plus1_text);
                builder.setTitle(getResources().getString(R.string.summary_plusone_dialog_title_suffix));
                builder.setCancelable(true);
                builder.setNegativeButton(R.string.summary_plusone_dialog_cancel, listenerDismiss);

                final EditText packPrice = dialogView.findViewById(R.id.dialog_plus_one_pack_price_text);
                // Pre-filled from preferences as stored text, defaulting to "0". The description
                // starts empty on every opening.
                packPrice.setText(sharedPref.getString("pref_key_packageprice_price", "0"));

                final EditText packAmount = dialogView.findViewById(R.id.dialog_plus_one_pack_amount_text);
                packAmount.setText(sharedPref.getString("pref_key_additionalsavings_amountpackages", "0"));
                final EditText description = dialogView.findViewById(R.id.dialog_plus_one_description_text);
                description.setText("");

                // Holds the package amount choices from the string array; the sub-dialog copies
                // the picked entry into packAmount.
                final ArrayAdapter packAmountArrayAdapter = new ArrayAdapter<>(activity,
                        android.R.layout.select_dialog_singlechoice, getResources()
                        .getStringArray(R.array.packages_amount));
                // One sub-dialog builder per long click, reused on every tap of the amount button.
                // setSingleChoiceItems sets the list and the checked index again before each show.
                final AlertDialog.Builder packAmountSubdialogBuilder = new AlertDialog.Builder(activity);
                packAmountSubdialogBuilder.setIcon(isAnimationSupported() ? R.drawable.savings_plus_one : R.drawable.plus1_text);
                packAmountSubdialogBuilder.setTitle(R.string.summary_plusone_dialog_amount_packages);
                packAmountSubdialogBuilder.setNegativeButton(R.string.summary_plusone_dialog_cancel, listenerDismiss);

                dialogView.findViewById(R.id.dialog_plus_one_pack_amount_button).setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // getPosition needs an exact text match. If the current field text
                                // is not one of the array entries it returns -1, and the list
                                // opens with no item checked.
                                int checkedItemIndex = packAmountArrayAdapter
                                        .getPosition(packAmount.getText().toString());
                                packAmountSubdialogBuilder.setSingleChoiceItems(packAmountArrayAdapter,
                                        checkedItemIndex, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Choosing an entry writes it into the amount field
                                                // and closes only the sub-dialog; the main dialog
                                                // stays open.
                                                packAmount.setText((String) packAmountArrayAdapter
                                                        .getItem(which));
                                                dialog.dismiss();
                                            }
                                        });
                                packAmountSubdialogBuilder.show();
                            }
                        }
                );

                builder.setPositiveButton(R.string.summary_plusone_dialog_confirm, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The fields are read when the user confirms, so edits made in the dialog
                        // are used. Preferences are not changed here.
                        final float packageAmount = StringFormatHelper.convertTextInputIntoFloat(
                                packAmount);
                        final float price =
                                StringFormatHelper.convertTextInputIntoFloat(packPrice);
                        final String descriptionText = description.getText().toString();

                        // Same cache refresh, redraw and pulse callback as the short click, with
                        // the price, amount and description passed on to the helper.
                        PlusOneHelper.performPlusOneAction(activity, new PlusOneHelper.CacheUpdateAction()
                        {
                            @Override
                            public void updateCacheOnDirectTransfer(Context context)
                            {
                                CacheUpdater.refreshCache(context);
                                updateView(rootView);

                                startAnimationOnView(R.animator.plus_one_green_added, rootView.findViewById(R.id.main_statistics_total_savings));
                                startAnimationOnView(R.animator.plus_one_green_added, rootView.findViewById(R.id.main_statistics_total_packages));
                            }
                        }, coordinatorLayout, price, packageAmount, descriptionText);
                    }
                });

                AlertDialog dialog = builder.create();

                dialog.show();

                // Returning true consumes the long press, so the short-click plus-one does not
                // fire as well.
                return true;
            }
        };
        MainActivity mainActivity = (MainActivity) activity;
        // The button is made long-clickable before the listener is attached.
        mainActivity.getFloatingActionButton().setLongClickable(true);
        mainActivity.getFloatingActionButton().setOnLongClickListener(longClickListener);
    }

    private boolean hasDailySavingsEnabledStateChanged(boolean dailySavingsEnabled)
    {
        // True on the first call, while the field is still null, and whenever the value differs.
        // The null check comes first, because the comparison unboxes the Boolean.
        return lastDailySavingsEnabledState == null ||
                !(lastDailySavingsEnabledState == dailySavingsEnabled);
    }

    /**
     * Fades the play/pause icon tint from start to end over 300 ms. Pass Color.WHITE for the
     * untinted side.
     */
    private void animatePlayPauseTransition(final ImageView playPauseImage, int start, int end)
    {
        // The ArgbEvaluator blends the channels of the two colours, so the tint passes through
        // intermediate colours rather than jumping.
        ValueAnimator colorAnimator = new ValueAnimator();
        colorAnimator.setIntValues(start, end);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                // MULTIPLY with the animated colour tints the icon. An end or start value of
                // Color.WHITE is 0xFFFFFFFF, opaque white, which leaves the icon unchanged under
                // MULTIPLY. That makes it the "no tint" end of the fade.
                playPauseImage.setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
            }
        });
        colorAnimator.setDuration(300);
        colorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        colorAnimator.start();
    }

    /**
     * Performs a plus one action, or defers it until the plus one button has been registered.
     */
    public void performPlusOneAction()
    {
        // Null until a redraw has passed the cache check. In that case the request is parked in
        // plusOneRequested, and the end of updateView runs it. The handler does not read the view
        // it is given.
        if (plusOneClickListener != null)
        {
            plusOneClickListener.onClick(getView());
        }
        else
        {
            plusOneRequested = true;
        }
    }

    public static boolean isAnimationSupported()
    {
        // API 23 (Android 6.0) and above. Below it, startAnimationOnView does nothing and the
        // screen uses fixed tints and a fixed alpha instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * With animate true, shows the intro overlays and runs their animations, fades in the plus-one
     * description and staggers the statistics animations. With false it only hides the overlays
     * and the description.
     */
    private void animateIntro(View rootView, boolean animate)
    {
        FragmentActivity activity = getActivity();
        ImageView introProgressbarCenter = rootView.findViewById(R.id.main_cover_progress_center);
        ImageView introProgressbarTop = rootView.findViewById(R.id.main_cover_progress_top);
        ImageView introProgressbarBottom = rootView.findViewById(R.id.main_cover_progress_bottom);

        ImageView introLegend = rootView.findViewById(R.id.main_cover_legend);
        // The description badge belongs to MainActivity's layout, not to this fragment's view.
        TextView introPlusOneDescription = ((MainActivity) activity).getFloatingButtonDescription();

        ImageView[] statisticsBackgroundImages =
                new ImageView[] {(ImageView)rootView.findViewById(R.id.statistics_image_total),
                        (ImageView)rootView.findViewById(R.id.statistics_image_stopwatch),
                        (ImageView)rootView.findViewById(R.id.statistics_image_cycle)};
        ImageView[] statisticsStarImages =
                new ImageView[] {(ImageView)rootView.findViewById(R.id.main_statistics_achievements_image),
                        (ImageView)rootView.findViewById(R.id.main_statistics_custom_achievements_image)};
        TextView[] statisticsTextsToAnimate =
                new TextView[] {(TextView)rootView.findViewById(R.id.main_statistics_total_savings),
                        (TextView)rootView.findViewById(R.id.main_statistics_total_packages),
                        (TextView)rootView.findViewById(R.id.main_statistics_total_suffix),
                        (TextView)rootView.findViewById(R.id.main_statistics_duration_text1),
                        (TextView)rootView.findViewById(R.id.main_statistics_duration_text2),
                        (TextView)rootView.findViewById(R.id.main_statistics_duration_text3),
                        (TextView)rootView.findViewById(R.id.main_statistics_duration_text_suffix),
                        (TextView)rootView.findViewById(R.id.main_statistics_average_savings),
                        (TextView)rootView.findViewById(R.id.main_statistics_average_packages),
                        (TextView)rootView.findViewById(R.id.main_statistics_average_suffix),
                        (TextView)rootView.findViewById(R.id.main_statistics_achievements_number),
                        (TextView)rootView.findViewById(R.id.main_statistics_achievements_text),
                        (TextView)rootView.findViewById(R.id.main_statistics_custom_achievements_number),
                        (TextView)rootView.findViewById(R.id.main_statistics_custom_achievements_text)};
        if (animate)
        {
            introProgressbarCenter.setVisibility(View.VISIBLE);
            introProgressbarTop.setVisibility(View.VISIBLE);
            introProgressbarBottom.setVisibility(View.VISIBLE);
            introLegend.setVisibility(View.VISIBLE);

            DecelerateInterpolator easeOutInterpolator = new DecelerateInterpolator();
            AccelerateDecelerateInterpolator easeInOutInterpolator = new AccelerateDecelerateInterpolator();

            Animation progressAnim = AnimationUtils.loadAnimation(activity, R.anim.main_intro_progressbar_center);
            // setFillAfter keeps each overlay at its final animated state; a view animation
            // otherwise snaps back when it ends.
            progressAnim.setFillAfter(true);
            progressAnim.setInterpolator(easeOutInterpolator);
            introProgressbarCenter.startAnimation(progressAnim);
            
            progressAnim = AnimationUtils.loadAnimation(activity, R.anim.main_intro_progressbar_top);
            progressAnim.setFillAfter(true);
            progressAnim.setInterpolator(easeOutInterpolator);
            introProgressbarTop.startAnimation(progressAnim);

            progressAnim = AnimationUtils.loadAnimation(activity, R.anim.main_intro_progressbar_bottom);
            progressAnim.setFillAfter(true);
            progressAnim.setInterpolator(easeOutInterpolator);
            introProgressbarBottom.startAnimation(progressAnim);

            // The forced variant runs on every API level, unlike startAnimationOnView.
            startAnimationOnViewForced(R.animator.main_intro_legend_fadeout, introLegend, easeOutInterpolator);

            introPlusOneDescription.setVisibility(View.VISIBLE);
            // Alpha is set to zero before the animator starts, so the badge does not appear at
            // full opacity first. It is made neither clickable nor focusable.
            introPlusOneDescription.setAlpha(0.0f);
            startAnimationOnViewForced(R.animator.main_plus_one_description_intro, introPlusOneDescription, easeOutInterpolator);
            introPlusOneDescription.setClickable(false);
            introPlusOneDescription.setFocusable(false);

            // Staggered start: the three background images begin at 700, 1000 and 1300 ms. The two
            // star images continue the same 300 ms steps at 1600 and 1900 ms.
            int statisticsStartOffset = 700;
            for(int i=0; i<statisticsBackgroundImages.length; ++i)
            {
                animateStatisticsBackgroundImage(statisticsBackgroundImages[i], statisticsStartOffset + i * 300, easeInOutInterpolator);
            }
            for(int i=0; i<statisticsStarImages.length; ++i)
            {
                animateStatisticsStarsImage(statisticsStarImages[i], statisticsStartOffset + (i + statisticsBackgroundImages.length) * 300, easeInOutInterpolator);
            }

            // Each of the 14 text views starts 100 ms after the one before, from 1000 ms up to
            // 2300 ms.
            int textAnimationStartOffset = 1000;
            for(int i=0; i<statisticsTextsToAnimate.length; ++i)
            {
                animateStatisticsTextView(statisticsTextsToAnimate[i], textAnimationStartOffset + i * 100, easeOutInterpolator);
            }
        }
        else
        {
            // Resumes after the first skip the intro; the overlays and the description badge are
            // hidden at once.
            introProgressbarCenter.setVisibility(View.GONE);
            introProgressbarTop.setVisibility(View.GONE);
            introProgressbarBottom.setVisibility(View.GONE);
            introLegend.setVisibility(View.GONE);
            introPlusOneDescription.setVisibility(View.GONE);
        }

    }

    /**
     * Below API 23 the intro does not tint these images, so fixed MULTIPLY filters are set here.
     * They equal the final values of the background and star colour animations.
     */
    private void setColorTintOnStatisticsForKitKat(View rootView)
    {
        if (!isAnimationSupported())
        {
            ImageView[] statisticsBackgroundImages =
                    new ImageView[] {(ImageView)rootView.findViewById(R.id.statistics_image_total),
                            (ImageView)rootView.findViewById(R.id.statistics_image_stopwatch),
                            (ImageView)rootView.findViewById(R.id.statistics_image_cycle)};
            for(int i=0; i<statisticsBackgroundImages.length; ++i)
            {
                statisticsBackgroundImages[i].setColorFilter(0xFF004267, PorterDuff.Mode.MULTIPLY);
            }
            ImageView[] statisticsStarImages =
                    new ImageView[] {(ImageView)rootView.findViewById(R.id.main_statistics_achievements_image),
                            (ImageView)rootView.findViewById(R.id.main_statistics_custom_achievements_image)};
            for(int i=0; i<statisticsStarImages.length; ++i)
            {
                statisticsStarImages[i].setColorFilter(0xFFb0b0b0, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * The first value is applied at once, so the image is filtered during the start delay. It then
     * animates through four ARGB values over one second and ends on the same value as the fixed
     * tint used below API 23.
     */
    private void animateStatisticsBackgroundImage(final ImageView backgroundImageToAnimate,
                                                  int introStartOffset,
                                                  Interpolator interpolator)
    {
        backgroundImageToAnimate.setColorFilter(0x00002134, PorterDuff.Mode.MULTIPLY);
        ValueAnimator colorAnimator = new ValueAnimator();
        colorAnimator.setIntValues(0x00002134, 0xFF004267, 0xFF0184DE, 0xFF004267);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                backgroundImageToAnimate.setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
            }
        });
        colorAnimator.setDuration(1000);
        // The delay comes from the staggered offsets that animateIntro passes in.
        colorAnimator.setStartDelay(introStartOffset);
        colorAnimator.setInterpolator(interpolator);
        colorAnimator.start();
    }

    /**
     * Works like the background animation with its own four values. It ends on the fixed star tint
     * used below API 23.
     */
    private void animateStatisticsStarsImage(final ImageView starImageToAnimate,
                                             int introStartOffset,
                                             Interpolator interpolator)
    {
        starImageToAnimate.setColorFilter(0x00181A19, PorterDuff.Mode.MULTIPLY);
        ValueAnimator colorAnimator = new ValueAnimator();
        colorAnimator.setIntValues(0x00181A19, 0xFF888888, 0xFFFFFFFF, 0xFFb0b0b0);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                starImageToAnimate.setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
            }
        });
        colorAnimator.setDuration(1000);
        colorAnimator.setStartDelay(introStartOffset);
        colorAnimator.setInterpolator(interpolator);
        colorAnimator.start();
    }

    /**
     * A fresh Animation is loaded for each view, because one instance carries a single start
     * offset. setFillAfter keeps the end state.
     */
    private void animateStatisticsTextView(TextView textViewToAnimate,
                                           int textAnimStartOffset,
                                           Interpolator interpolator)
    {
        Animation textAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.main_intro_statistics_zoomout);
        textAnim.setFillAfter(true);
        textAnim.setStartOffset(textAnimStartOffset);
        textAnim.setInterpolator(interpolator);
        textViewToAnimate.startAnimation(textAnim);
    }

    /**
     * Fills the statistics block with total duration, yearly averages and achievement counts. It
     * hides the whole block when there are no entries, no whole package or no positive duration.
     */
    private void showStatistics(View rootView, DatabaseCache cache)
    {
        final Activity activity = getActivity();
        View mainStatisticsLayout = rootView.findViewById(R.id.main_statistics_layout);

        // The cast truncates, so a total below one package hides the block just like an empty
        // entry list does.
        int totalPaidPackages = (int)cache.aggregatedPaidPackageAmount;
        if (!(cache.allTransferEntries == null ||
                cache.allTransferEntries.size() <= 0 ||
                totalPaidPackages <= 0))
        {
            mainStatisticsLayout.setVisibility(View.VISIBLE);

            // The count of regular amounts in the cache is used as the number of days.
            int totalDurationInDays = cache.aggregatedRegularAmounts.count;
            // Both dates are Unix seconds, and integer division by 86400 adds whole days only.
            // Example: a first saving ten days before the first in-app date adds 10; a 36-hour gap
            // adds 1. The compound assignment narrows the long result back to int.
            if (cache.firstSavingsDate > 0 &&
                    cache.firstNonPreAppSavingsDate > 0 &&
                    cache.firstSavingsDate < cache.firstNonPreAppSavingsDate)
            {
                // Add the days saved before the app was used
                totalDurationInDays += (cache.firstNonPreAppSavingsDate - cache.firstSavingsDate) / 86400L;
            }
            if (totalDurationInDays <= 0)
            {
                mainStatisticsLayout.setVisibility(View.GONE);
                return;
            }

            TextView[] statisticsDurationTexts = new TextView[] {
                    (TextView)rootView.findViewById(R.id.main_statistics_duration_text1),
                    (TextView)rootView.findViewById(R.id.main_statistics_duration_text2),
                    (TextView)rootView.findViewById(R.id.main_statistics_duration_text3)
            };
            int durationTextCount = statisticsDurationTexts.length;

            // Splits the days with an average year of 365.25 and month of 30.4375 days. Example:
            // 400 days gives 1 year, 1 month, 0 weeks and 4 days. 365 days gives 0 years, 11
            // months, 4 weeks and 2 days, since 365 is less than 365.25.
            float durationInDays = totalDurationInDays;
            int numberOfYears = (int)(durationInDays / 365.25f);
            durationInDays -= numberOfYears * 365.25f;
            int numberOfMonths = (int)(durationInDays / 30.4375f);
            durationInDays -= numberOfMonths * 30.4375f;
            int numberOfWeeks = (int)(durationInDays / 7);
            durationInDays -= numberOfWeeks * 7;
            int numberOfDays = (int)(durationInDays);

            // Index of the next free duration slot. Each setFormattedTextView call below returns
            // the advanced index, so units with a zero count leave no gap.
            int durationTextIndex = 0;
            if (numberOfYears > 0)
            {
                if (numberOfYears == 1)
                {
                    // Singular units pass the literal 1 together with the singular label; plural
                    // units pass their count.
                    durationTextIndex = setFormattedTextView(statisticsDurationTexts, durationTextIndex,
                            1,
                            getResources().getString(R.string.summary_statistics_savings_duration_year));
                }
                else
                {
                    durationTextIndex = setFormattedTextView(statisticsDurationTexts, durationTextIndex,
                            numberOfYears,
                            getResources().getString(R.string.summary_statistics_savings_duration_years));
                }
            }
            if (numberOfMonths > 0)
            {
                if (numberOfMonths == 1)
                {
                    durationTextIndex = setFormattedTextView(statisticsDurationTexts, durationTextIndex,
                            1,
                            getResources().getString(R.string.summary_statistics_savings_duration_month));
                }
                else
                {
                    durationTextIndex = setFormattedTextView(statisticsDurationTexts, durationTextIndex,
                            numberOfMonths,
                            getResources().getString(R.string.summary_statistics_savings_duration_months));
                }
            }
            if (numberOfWeeks > 0)
            {
                if (numberOfWeeks == 1)
                {
                    durationTextIndex = setFormattedTextView(statisticsDurationTexts, durationTextIndex,
                            1,
                            getResources().getString(R.string.summary_statistics_savings_duration_week));
                }
                else
                {
                    durationTextIndex = setFormattedTextView(statisticsDurationTexts, durationTextIndex,
                            numberOfWeeks,
                            getResources().getString(R.string.summary_statistics_savings_duration_weeks));
                }
            }
            if (numberOfDays > 0)
            {
                if (numberOfDays == 1)
                {
                    durationTextIndex = setFormattedTextView(statisticsDurationTexts, durationTextIndex,
                            1,
                            getResources().getString(R.string.summary_statistics_savings_duration_day));
                }
                else
                {
                    durationTextIndex = setFormattedTextView(statisticsDurationTexts, durationTextIndex,
                            numberOfDays,
                            getResources().getString(R.string.summary_statistics_savings_duration_days));
                }
            }
            TextView totalDurationSuffix = rootView.findViewById(R.id.main_statistics_duration_text_suffix);
            // The suffix view is hidden, so only the filled slots make up the duration line.
            totalDurationSuffix.setVisibility(View.GONE);
            // Leftover slots are cleared, so text from a longer earlier duration does not stay on
            // screen.
            for(int i=durationTextIndex; i<durationTextCount; ++i)
            {
                statisticsDurationTexts[i].setText("");
            }

            TextView averageSavings = rootView.findViewById(R.id.main_statistics_average_savings);
            TextView averagePackages = rootView.findViewById(R.id.main_statistics_average_packages);
            // Both averages are computed over 365.25 days from the first savings date and the
            // cached totals.
            float amountPerYear = StatisticsCalculationHelper.calculateAverageSavingsAmount(365.25f,
                    DatabaseCacheHolder.Instance.DatabaseCache.firstSavingsDate,
                    DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum);
            averageSavings.setText(StringFormatHelper.formatCurrencyValue(amountPerYear));

            TextView averageSuffix = rootView.findViewById(R.id.main_statistics_average_suffix);
            float packagesPerYear = StatisticsCalculationHelper.calculateAveragePackageAmount(365.25f,
                    DatabaseCacheHolder.Instance.DatabaseCache.firstSavingsDate,
                    DatabaseCacheHolder.Instance.DatabaseCache.aggregatedPaidPackageAmount);
            // Same whole-number format and singular rule as the total package count.
            DecimalFormat amountFormatter = new DecimalFormat("#,##0");
            String averagePackagesFormatted = amountFormatter.format(packagesPerYear);
            setFormattedTextView(averagePackages,
                    averagePackagesFormatted,
                    getResources().getString(averagePackagesFormatted.equals("1") ? R.string.summary_statistics_savings_packages_2_singular : R.string.summary_statistics_savings_packages_2));
            averageSuffix.setText(getResources().getString(R.string.summary_statistics_average_per) + " " +
                    getResources().getString(R.string.summary_statistics_savings_duration_year));

            View achievementsLayout = rootView.findViewById(R.id.main_statistics_achievements_layout);
            View customAchievementsLayout = rootView.findViewById(R.id.main_statistics_custom_achievements_layout);
            ImageView achievementsImage = rootView.findViewById(R.id.main_statistics_achievements_image);
            ImageView customAchievementsImage = rootView.findViewById(R.id.main_statistics_custom_achievements_image);
            TextView achievementsText = rootView.findViewById(R.id.main_statistics_achievements_text);
            TextView achievementsNumber = rootView.findViewById(R.id.main_statistics_achievements_number);
            TextView customAchievementsText = rootView.findViewById(R.id.main_statistics_custom_achievements_text);
            TextView customAchievementsNumber = rootView.findViewById(R.id.main_statistics_custom_achievements_number);

            // Achievement rows are shown only when at least one achievement is evaluated. The star
            // image follows the level of the first entry in the container's evaluated list.
            List<AchievementBase> evaluatedAchievements = AchievementsCacheHolder.Instance.Container.getEvaluated();
            if (evaluatedAchievements != null && evaluatedAchievements.size() > 0)
            {
                achievementsLayout.setVisibility(View.VISIBLE);
                switch (evaluatedAchievements.get(0).getLevel())
                {
                    case Gold:
                        achievementsImage.setImageResource(R.drawable.gold_star_blank_stat);
                        break;

                    case Silver:
                        achievementsImage.setImageResource(R.drawable.silver_star_blank_stat);
                        break;

                    case Bronze:
                        achievementsImage.setImageResource(R.drawable.bronze_star_blank_stat);
                        break;
                }
                List<AchievementBase> customAchievements = AchievementsCacheHolder.Instance.Container.getEvaluated(AchievementType.Custom);
                int customCount = customAchievements.size();
                // The preset count is all evaluated achievements minus the custom ones, so each
                // kind is counted in exactly one row.
                int achievementsCount = evaluatedAchievements.size() - customCount;
                achievementsNumber.setText(Integer.toString(achievementsCount));
                achievementsText.setText(getResources().getString(
                        achievementsCount == 1 ? R.string.summary_statistics_achievements_preset_singular : R.string.summary_statistics_achievements_preset));

                if (customCount > 0)
                {
                    customAchievementsLayout.setVisibility(View.VISIBLE);
                    switch (customAchievements.get(0).getLevel())
                    {
                        case Gold:
                            customAchievementsImage.setImageResource(R.drawable.gold_star_custom_stat);
                            break;

                        case Silver:
                            customAchievementsImage.setImageResource(R.drawable.silver_star_custom_stat);
                            break;

                        case Bronze:
                            customAchievementsImage.setImageResource(R.drawable.bronze_star_custom_stat);
                            break;
                    }
                    customAchievementsNumber.setText(Integer.toString(customCount));
                    customAchievementsText.setText(getResources().getString(
                            customCount == 1 ? R.string.summary_statistics_achievements_custom_singular : R.string.summary_statistics_achievements_custom));
                }
                else
                {
                    customAchievementsLayout.setVisibility(View.GONE);
                }
            }
            else
            {
                achievementsLayout.setVisibility(View.GONE);
                customAchievementsLayout.setVisibility(View.GONE);
            }

            // The listeners are installed even when the rows are hidden; they switch MainActivity
            // to the matching tab.
            achievementsLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((MainActivity) activity).selectItem(MainActivity.FRAGMENT_INDEX_ACHIEVEMENTS);
                }
            });

            customAchievementsLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((MainActivity) activity).selectItem(MainActivity.FRAGMENT_INDEX_CUSTOMACHIEVEMENTS);
                }
            });
        }
        else
        {
            mainStatisticsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes into the slot at the given index and returns the next index. When all slots are used
     * it writes nothing and returns the index unchanged. Example: 404 days gives 1 year, 1 month,
     * 1 week and 1 day, and with three slots the day is dropped.
     */
    private int setFormattedTextView(TextView[] textViews, int textViewIndex, int value, String text) {
        if (textViewIndex >= textViews.length) {
            return textViewIndex;
        }
        setFormattedTextView(textViews[textViewIndex], Integer.toString(value), text);
        return textViewIndex + 1;
    }

    /**
     * Same layout as setFormattedTextView, with the smaller pair of tags.
     */
    private void setFormattedTextViewSmaller(TextView textViewToSet, String number, String text) {
        textViewToSet.setText(fromHtml(
                HIGHLIGHTED_TEXT_NUMBER_OPENING_TAG_SMALLER +
                        number +
                        HIGHLIGHTED_TEXT_NUMBER_CLOSING_TAG_SMALLER +
                        text));
    }

    private void setFormattedTextView(TextView textViewToSet, String number, String text) {
        textViewToSet.setText(fromHtml(
                HIGHLIGHTED_TEXT_NUMBER_OPENING_TAG + number + HIGHLIGHTED_TEXT_NUMBER_CLOSING_TAG + text));
    }

    /**
     * Converts the limited HTML used by the text helpers into styled text. From API 24 the mode
     * flag is passed; the single-argument form used below that has the same legacy behaviour.
     */
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Returns whether the animator was started. setPulseAnimationOnLayout uses false to fall back
     * to a fixed alpha.
     */
    private boolean startAnimationOnView(int animationResourceId, View viewToAnimate)
    {
        if (!isAnimationSupported())
        {
            return false;
        }
        startAnimationOnViewForced(animationResourceId, viewToAnimate, null);
        return true;
    }

    /**
     * The resource must inflate to an AnimatorSet, or the cast throws. With a null interpolator
     * the set keeps the interpolators from its resource.
     */
    private void startAnimationOnViewForced(int animationResourceId, View viewToAnimate, Interpolator interpolatorToUse)
    {
        Activity activity = getActivity();
        AnimatorSet animSet = (AnimatorSet) AnimatorInflater.loadAnimator(activity, animationResourceId);
        animSet.setTarget(viewToAnimate);
        if (interpolatorToUse != null)
        {
            animSet.setInterpolator(interpolatorToUse);
        }
        animSet.start();
    }

    /**
     * Collects amount-based and custom achievements, sorts them with the container's amount
     * comparator and filters them. It then lays out up to three stars on the progress bar.
     * totalGreenAmount is the plain sum, used only for filtering. logarithmFromAmount is the
     * log value the bar was set to.
     */
    private void showAchievementStars(View rootView, float totalGreenAmount, float logarithmFromAmount)
    {
        // Only achievements that count saved money or are custom goals can become stars on the
        // bar.
        List<AchievementBase> amountBasedAchievements =
                AchievementsCacheHolder.Instance.Container.getEvaluated(AchievementType.TotalAmountSaved);
        List<AchievementBase> customAchievements =
                AchievementsCacheHolder.Instance.Container.getEvaluated(AchievementType.Custom);
        List<AchievementBase> allAchievements = new ArrayList<>();
        allAchievements.addAll(amountBasedAchievements);
        allAchievements.addAll(customAchievements);
        // Sorted before filtering. The filter in this class keeps input order, so the star slots
        // follow the comparator's order.
        Collections.sort(allAchievements, new AchievementsContainer.ByLevelAndDateComparator());
        allAchievements = AchievementsContainer.filterByAmount(allAchievements, totalGreenAmount);
        allAchievements = filterOutAchievementsWithTooSmallRelativeAmount(allAchievements, totalGreenAmount);

        long firstSavingsDate = DatabaseCacheHolder.Instance.DatabaseCache.firstSavingsDate;
        // Length of the savings period so far, in seconds, measured from the first saving to now.
        long durationInSeconds = (System.currentTimeMillis() / 1000) - firstSavingsDate;
        float totalProgress;
        // A period without a first date, with no elapsed time or with a non-positive bar value
        // counts as invalid. Progress, start and duration are then all zeroed.
        if (!(firstSavingsDate <= 0 ||
                durationInSeconds <= 0 ||
                logarithmFromAmount <= 0))
        {
            totalProgress = logarithmFromAmount;
        }
        else
        {
            // No valid savings period, reset the progress values
            totalProgress = 0.0f;
            firstSavingsDate = 0;
            durationInSeconds = 0;
        }

        // Index 2 fills the third slot, 1 the second and 0 the first. A slot whose index has no
        // achievement is hidden, and the three calls do not depend on each other.
        showAchievementStar(
                rootView, logarithmFromAmount, allAchievements, 2,
                totalProgress, firstSavingsDate, durationInSeconds,
                R.id.achievement_3_parent, R.id.achievement_3_amount,
                R.id.achievement_3_line, R.id.achievement_3_star_starimage_left, R.id.achievement_3_star_starimage_right,
                R.id.achievement_3_layout, R.id.achievement_3_dummyimage_right,
                R.id.achievement_3_star_layout_left, R.id.achievement_3_star_layout_right);
        showAchievementStar(
                rootView, logarithmFromAmount, allAchievements, 1,
                totalProgress, firstSavingsDate, durationInSeconds,
                R.id.achievement_2_parent, R.id.achievement_2_amount,
                R.id.achievement_2_line, R.id.achievement_2_star_starimage_left, R.id.achievement_2_star_starimage_right,
                R.id.achievement_2_layout, R.id.achievement_2_dummyimage_right,
                R.id.achievement_2_star_layout_left, R.id.achievement_2_star_layout_right);
        showAchievementStar(
                rootView, logarithmFromAmount, allAchievements, 0,
                totalProgress, firstSavingsDate, durationInSeconds,
                R.id.achievement_1_parent, R.id.achievement_1_amount,
                R.id.achievement_1_line, R.id.achievement_1_star_starimage_left, R.id.achievement_1_star_starimage_right,
                R.id.achievement_1_layout, R.id.achievement_1_dummyimage_right,
                R.id.achievement_1_star_layout_left, R.id.achievement_1_star_layout_right);
    }

    /**
     * Shows or hides one star slot. A visible slot gets star images, a click handler, the split of
     * the bar around the star and the threshold label.
     */
    private void showAchievementStar(
            View rootView, float logarithmFromAmount, List<AchievementBase> achievements, int index, float totalProgress,
            long firstSavingsDate, long durationInSeconds,
            int parentLayoutId, int amountTextId, int lineId, int starImageLeftId, int starImageRightId,
            int backgroundImageLayoutLeftId, int backgroundImageLayoutRightId, int backgroundProgressLayoutLeftId,
            int backgroundProgressLayoutRightId)
    {
        LinearLayout achievementLayout = rootView.findViewById(parentLayoutId);
        TextView achievementAmount = rootView.findViewById(amountTextId);
        ImageView achievementLine = rootView.findViewById(lineId);
        ImageView achievementStarImageLeft = rootView.findViewById(starImageLeftId);
        ImageView achievementStarImageRight = rootView.findViewById(starImageRightId);

        // The slot is shown only when an achievement exists at the index and has a positive
        // reached date. Otherwise all five views of the slot are hidden.
        if (!(achievements.size() <= index || achievements.get(index).getReachedDate() <= 0))
        {
            AchievementBase achievement = achievements.get(index);
            achievementLayout.setVisibility(View.VISIBLE);
            achievementAmount.setVisibility(View.VISIBLE);
            achievementLine.setVisibility(View.VISIBLE);
            // Star images exist here only for money-saved and custom achievements, the two types
            // that showAchievementStars collects.
            applyStarImage(achievement, achievementStarImageLeft, achievementStarImageRight);
            applyClickHandlerOnStarImage(achievement, achievementStarImageLeft, achievementStarImageRight);
            achievementStarImageLeft.setVisibility(View.VISIBLE);
            achievementStarImageRight.setVisibility(View.VISIBLE);

            // The dummy layouts and the progress layouts get the same left and right split, so
            // both lie over the same point on the bar.
            ProgressLayout dummyLeftLayout = rootView.findViewById(backgroundImageLayoutLeftId);
            ProgressImageView dummyRightLayout = rootView.findViewById(backgroundImageLayoutRightId);
            ProgressLayout progressLayoutLeft = rootView.findViewById(backgroundProgressLayoutLeftId);
            ProgressLayout progressLayoutRight = rootView.findViewById(backgroundProgressLayoutRightId);

            // Places the star along the bar by time, not by amount. The share of the savings
            // period that had passed when the achievement was reached is scaled onto the
            // logarithmic total. Example: a 100-day period, reached on day 25, log total 2.0 gives
            // 0.5 on the left and 1.5 on the right. When the period is valid, totalProgress
            // equals logarithmFromAmount, so both parts always add up to the whole bar.
            float achievementRelativeAmount =
                    (achievement.getReachedDate() - firstSavingsDate) / (float)durationInSeconds * logarithmFromAmount;
            dummyLeftLayout.setProgress(achievementRelativeAmount);
            float restAmount = totalProgress - achievementRelativeAmount;
            dummyRightLayout.setProgress(restAmount);
            progressLayoutLeft.setProgress(achievementRelativeAmount);
            progressLayoutRight.setProgress(restAmount);
            // The label shows the achievement's money threshold, not the point in time the star
            // marks.
            achievementAmount.setText(StringFormatHelper.formatCurrencyValue(achievement.getThresholdMoneyValue()));
        }
        else
        {
            achievementAmount.setVisibility(View.GONE);
            achievementLine.setVisibility(View.GONE);
            achievementLayout.setVisibility(View.GONE);
            achievementStarImageLeft.setVisibility(View.GONE);
            achievementStarImageRight.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps, in input order, each achievement whose money threshold is at least a quarter of the
     * current total. Example: with 1000 saved, a threshold of 250 stays and 200 is dropped. With 0
     * saved, every threshold of 0 or more stays.
     */
    public static List<AchievementBase> filterOutAchievementsWithTooSmallRelativeAmount(
            List<AchievementBase> achievements, float totalGreenAmount)
    {
        List<AchievementBase> filteredAchievements = new ArrayList<>();
        for(AchievementBase achievement : achievements)
        {
            if (!(achievement.getThresholdMoneyValue() >= totalGreenAmount * 0.25))
            {
                continue;
            }

            filteredAchievements.add(achievement);
        }
        return filteredAchievements;
    }

    /**
     * Chooses the bottom card: the most recently reached achievement of any type within the last
     * three days, shown as "latest". Failing that, the first evaluated money-saved or custom
     * achievement is shown as "highest"; with neither, the card and its divider are hidden.
     */
    private void showBottomAchievementsAndShare(View rootView)
    {
        AchievementBase achievementToShow = null;
        List<AchievementBase> achievements = AchievementsCacheHolder.Instance.Container.getEvaluated();
        for (AchievementBase achievement : achievements)
        {
            // Unreached achievements, with a reached date of 0, fall outside the three-day window.
            // Among equal dates, the strict comparison keeps the one that came first.
            if (achievement.getReachedDate() >= (System.currentTimeMillis() / 1000 - LATEST_ACHIEVEMENT_TIMESPAN_SECONDS))
            {
                if (achievementToShow == null || achievement.getReachedDate() > achievementToShow.getReachedDate())
                {
                    achievementToShow = achievement;
                }
            }
        }
        // The fallback list covers only money-saved and custom types, unlike the scan above, which
        // looks at every evaluated achievement.
        achievements = AchievementsCacheHolder.Instance.Container.getEvaluated(
                new AchievementType[] { AchievementType.TotalAmountSaved, AchievementType.Custom });

        if (achievementToShow != null)
        {
            TextView header = rootView.findViewById(R.id.main_achievement_header);
            header.setText(R.string.summary_latest_achievement_header);
            showBottomAchievement(rootView, achievementToShow);
        }
        else if (achievements.size() > 0)
        {
            TextView header = rootView.findViewById(R.id.main_achievement_header);
            header.setText(R.string.summary_highest_achievement_header);
            // take first element for highest achievement
            showBottomAchievement(rootView, achievements.get(0));
        }
        else
        {
            // Hidden when there is nothing to show. showBottomAchievement makes the divider and
            // card visible again on a later redraw.
            View divider = rootView.findViewById(R.id.main_divider_lower_area);
            divider.setVisibility(View.GONE);
            View layout = rootView.findViewById(R.id.main_achievement_layout);
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the custom-goal card in one of three states: an invitation when no custom achievement
     * exists, the highest one at 100% when all are reached, or otherwise the next unreached goal
     * with its progress.
     */
    private void showCustomBottomAchievement(View rootView)
    {
        final Activity activity = getActivity();
        List<AchievementBase> customAchievements = AchievementsCacheHolder.Instance.Container.getAll(AchievementType.Custom);
        final View layout = rootView.findViewById(R.id.main_custom_achievement_layout);
        ImageView starBackground = rootView.findViewById(R.id.main_custom_achievement_background);
        TextView header = rootView.findViewById(R.id.main_custom_achievement_header);
        TextView amount = rootView.findViewById(R.id.main_custom_achievement_amount);
        TextView time = rootView.findViewById(R.id.main_custom_achievement_time);
        TextView percentage = rootView.findViewById(R.id.main_custom_achievement_percentage);
        final ImageView starImageBig = rootView.findViewById(R.id.main_custom_achievement_star_image);
        ProgressBar progress = rootView.findViewById(R.id.main_custom_achievement_progress);

        // With no custom achievement the card invites creating one. The pulse is always requested
        // in this state, because lastBottomCustomAchievement is not consulted here.
        if (customAchievements.size() == 0)
        {
            header.setText(R.string.summary_custom_achievement_create_1);
            amount.setText(R.string.summary_custom_achievement_create_2);
            time.setText("");
            percentage.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            starImageBig.setImageResource(R.drawable.round_add_circle_outline_white_48);

            setPulseAnimationOnLayout(starBackground, R.drawable.silver_gradient, true);

            layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CustomAchievementActivity.launch((BaseActivity)activity, layout, null);
                }
            });
        }
        else
        {
            percentage.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            AchievementCustom showedAchievement;
            CustomAchievementData showedAchievementData;
            List<AchievementBase> customReachedAchievements = AchievementsCacheHolder.Instance.Container.getEvaluated(AchievementType.Custom);
            // All custom achievements count as reached when the evaluated list is as long as the
            // full list. The first evaluated entry is then shown.
            if (customReachedAchievements.size() == customAchievements.size())
            {
                showedAchievement = (AchievementCustom) customReachedAchievements.get(0);
                showedAchievementData = CustomAchievementDetailsActivity.getCustomAchievementDataFromDatabaseId(
                        activity, showedAchievement.getDatabaseId());
                header.setText(getResources().getString(R.string.summary_custom_achievement_highest_header_prefix)
                        + " " + showedAchievement.getTitle());
                amount.setText(StringFormatHelper.formatCurrencyValue(showedAchievementData.amount));
                time.setText(CustomAchievementDetailsActivity.getReachedDateString(activity,
                        showedAchievement, true, false));
                percentage.setText("100%");
                progress.setProgress(100);
            }
            else
            {
                // Otherwise the goal with the smallest threshold above the current sum is shown.
                showedAchievement = findNextCustomAchievement(customAchievements);
                header.setText(getResources().getString(R.string.summary_custom_achievement_next_header_prefix)
                        + " " + showedAchievement.getTitle());
                showedAchievementData = CustomAchievementDetailsActivity.getCustomAchievementDataFromDatabaseId(
                        activity, showedAchievement.getDatabaseId());
                amount.setText(StringFormatHelper.formatCurrencyValue(showedAchievementData.amount));
                time.setText(CustomAchievementDetailsActivity.getRemainingTimeString(activity, showedAchievementData.amount));
                // Progress is the current sum as a percentage of the goal, limited to 0..100.
                // Example: 150 saved towards 600 shows "25.0%" and fills the bar to 25.
                float progressPercentage = DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum * 100 / showedAchievementData.amount;
                progressPercentage = Math.min(progressPercentage, 100);
                progressPercentage = Math.max(0, progressPercentage);
                // String.format uses the default locale, so the decimal separator follows the
                // device language.
                percentage.setText(String.format("%.01f", progressPercentage) + "%");
                progress.setProgress((int)progressPercentage);
            }

            // Final copy for the click listener, which opens the details screen of the shown goal.
            final CustomAchievementData showedAchievementDataCopy = showedAchievementData;
            layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CustomAchievementDetailsActivity.launch((BaseActivity)activity, layout, showedAchievementDataCopy);
                }
            });

            // The pulse plays unless the same goal, compared by database id, was shown at the
            // previous redraw. The shown goal is stored afterwards for the next comparison.
            boolean executePulseAnimation = true;
            if (lastBottomCustomAchievement != null &&
                    showedAchievement != null &&
                    showedAchievement.getDatabaseId().equals(
                            lastBottomCustomAchievement.getDatabaseId()))
            {
                executePulseAnimation = false;
            }
            lastBottomCustomAchievement = showedAchievement;

            // The level picks both the big star image and the gradient of the pulsing background.
            switch(showedAchievement.getLevel())
            {
                case Gold:
                    starImageBig.setImageResource(R.drawable.gold_star_custom_big);
                    setPulseAnimationOnLayout(starBackground, R.drawable.gold_gradient, executePulseAnimation);
                    break;

                case Silver:
                    starImageBig.setImageResource(R.drawable.silver_star_custom_big);
                    setPulseAnimationOnLayout(starBackground, R.drawable.silver_gradient, executePulseAnimation);
                    break;

                case Bronze:
                    starImageBig.setImageResource(R.drawable.bronze_star_custom_big);
                    setPulseAnimationOnLayout(starBackground, R.drawable.bronze_gradient, executePulseAnimation);
                    break;
            }
        }
    }

    /**
     * Returns the custom achievement with the smallest money threshold strictly above the current
     * sum, or null if none is above it. Among equal thresholds the first in the list wins.
     * Example: with 300 saved and thresholds 200, 500 and 800, the 500 goal is returned.
     */
    private AchievementCustom findNextCustomAchievement(List<AchievementBase> customAchievements)
    {
        DatabaseCache cache = DatabaseCacheHolder.Instance.DatabaseCache;
        AchievementCustom nextAchievement = null;
        for(int i=0; i<customAchievements.size(); ++i)
        {
            AchievementCustom customAchievement = (AchievementCustom)customAchievements.get(i);
            if (customAchievement.getThresholdMoneyValue() > cache.aggregatedTotalPaidAmounts.sum)
            {
                if (nextAchievement == null || customAchievement.getThresholdMoneyValue() < nextAchievement.getThresholdMoneyValue())
                {
                    nextAchievement = customAchievement;
                }
            }
        }
        return nextAchievement;
    }

    private void showBottomAchievement(View rootView, AchievementBase achievement)
    {
        final Activity activity = getActivity();

        // If same achievement as in last update, disable pulsing
        boolean executePulseAnimation = true;
        // The pulse is skipped when both are custom achievements with the same database id, or
        // when their title string ids match. The second clause alone is enough, whatever the
        // types.
        if (lastBottomAchievement != null &&
                achievement != null &&
                ((achievement instanceof AchievementCustom &&
                        lastBottomAchievement instanceof AchievementCustom &&
                        ((AchievementCustom)achievement).getDatabaseId().equals(
                                ((AchievementCustom)lastBottomAchievement).getDatabaseId())) ||
                achievement.getTitleStringId() == lastBottomAchievement.getTitleStringId()
                ))
        {
            // achievement not changed, disable animation
            Log.d(TAG, "bottom achievement is the same, skip animating");
            executePulseAnimation = false;
        }
        // Stored before drawing, so the next redraw compares against this achievement.
        lastBottomAchievement = achievement;

        View layout = rootView.findViewById(R.id.main_achievement_layout);
        ImageView starBackground = rootView.findViewById(R.id.main_achievement_background);
        layout.setVisibility(View.VISIBLE);
        View divider = rootView.findViewById(R.id.main_divider_lower_area);
        divider.setVisibility(View.VISIBLE);
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((MainActivity) activity).selectItem(MainActivity.FRAGMENT_INDEX_ACHIEVEMENTS);
            }
        });
        TextView title = rootView.findViewById(R.id.main_achievement_title);
        // Uses the string resource when there is one, otherwise the custom title. If neither
        // applies, the title text keeps its earlier content.
        if (achievement.getTitleStringId() != 0)
        {
            title.setText(achievement.getTitleStringId());
        }
        else if (achievement instanceof AchievementCustom)
        {
            title.setText(((AchievementCustom)achievement).getTitle());
        }
        TextView amount = rootView.findViewById(R.id.main_achievement_amount);

        // Count-based achievements show a count such as "5x", money-based ones a currency value,
        // and any other achievement shows an empty amount.
        if (achievement.getThresholdCount() > 0)
        {
            amount.setText(achievement.getThresholdCount() + "x");
        }
        else if (achievement.getThresholdMoneyValue() > 0)
        {
            amount.setText(StringFormatHelper.formatCurrencyValue(achievement.getThresholdMoneyValue()));
        }
        else
        {
            amount.setText("");
        }
        TextView time = rootView.findViewById(R.id.main_achievement_time);

        long reachedDate = achievement.getReachedDate();

        // Reached dates are Unix seconds; a date of 0 or less shows no time text.
        if (reachedDate > 0)
        {
            Date date = new Date(reachedDate * 1000L);
            time.setText(activity.getResources().getString(R.string.summary_achievement_time_reached) + " " + StringFormatHelper.formatDateValue(date));
        }
        else
        {
            time.setText("");
        }

        ImageView starImageBig = rootView.findViewById(R.id.main_achievement_star_image);
        // The big star image depends on type and level. The pulsing background below depends on
        // level alone.
        switch (achievement.getType())
        {
            case TotalAmountSaved:
                switch (achievement.getLevel())
                {
                    case Gold:
                        starImageBig.setImageResource(R.drawable.gold_star_savings_big);
                        break;

                    case Silver:
                        starImageBig.setImageResource(R.drawable.silver_star_savings_big);
                        break;

                    case Bronze:
                        starImageBig.setImageResource(R.drawable.bronze_star_savings_big);
                        break;
                }
                break;

            case RegularCountSaved:
                switch (achievement.getLevel())
                {
                    case Gold:
                        starImageBig.setImageResource(R.drawable.gold_star_regular_big);
                        break;

                    case Silver:
                        starImageBig.setImageResource(R.drawable.silver_star_regular_big);
                        break;

                    case Bronze:
                        starImageBig.setImageResource(R.drawable.bronze_star_regular_big);
                        break;
                }
                break;

            case AdditionalCountSaved:
                switch (achievement.getLevel())
                {
                    case Gold:
                        starImageBig.setImageResource(R.drawable.gold_star_additional_big);
                        break;

                    case Silver:
                        starImageBig.setImageResource(R.drawable.silver_star_additional_big);
                        break;

                    case Bronze:
                        starImageBig.setImageResource(R.drawable.bronze_star_additional_big);
                        break;
                }
                break;

            case DonationsMade:
                switch (achievement.getLevel())
                {
                    case Gold:
                        starImageBig.setImageResource(R.drawable.gold_star_donate_big);
                        break;

                    case Silver:
                        starImageBig.setImageResource(R.drawable.silver_star_donate_big);
                        break;

                    case Bronze:
                        starImageBig.setImageResource(R.drawable.bronze_star_donate_big);
                        break;
                }
                break;

            case Custom:
                switch (achievement.getLevel())
                {
                    case Gold:
                        starImageBig.setImageResource(R.drawable.gold_star_custom_big);
                        break;

                    case Silver:
                        starImageBig.setImageResource(R.drawable.silver_star_custom_big);
                        break;

                    case Bronze:
                        starImageBig.setImageResource(R.drawable.bronze_star_custom_big);
                        break;
                }
                break;
        }

        switch (achievement.getLevel())
        {
            case Gold:
                setPulseAnimationOnLayout(starBackground, R.drawable.gold_gradient, executePulseAnimation);
                break;

            case Silver:
                setPulseAnimationOnLayout(starBackground, R.drawable.silver_gradient, executePulseAnimation);
                break;

            case Bronze:
                setPulseAnimationOnLayout(starBackground, R.drawable.bronze_gradient, executePulseAnimation);
                break;
        }
    }

    /**
     * Always sets the gradient image. The alpha is fixed at 0.7 when no pulse is requested or
     * animators are unsupported (below API 23); otherwise the pulse animator sets the alpha
     * itself.
     */
    private void setPulseAnimationOnLayout(ImageView backgroundImageView, int resourceId, boolean executePulseAnimation)
    {
        backgroundImageView.setImageResource(resourceId);
        if (!executePulseAnimation ||
                !startAnimationOnView(R.animator.main_achievement_pulse_alpha, backgroundImageView))
        {
            backgroundImageView.setAlpha(0.7f);
        }
    }

    /**
     * Sets matching left and right halves of the star. Only money-saved and custom types have
     * images here; for any other type both images are left unchanged.
     */
    private void applyStarImage(AchievementBase achievement, ImageView achievementStarImageLeft, ImageView achievementStarImageRight)
    {
        switch (achievement.getLevel())
        {
            case Gold:
                switch (achievement.getType())
                {
                    case TotalAmountSaved:
                        achievementStarImageLeft.setImageResource(R.drawable.gold_star_savings_left);
                        achievementStarImageRight.setImageResource(R.drawable.gold_star_savings_right);
                        break;

                    case Custom:
                        achievementStarImageLeft.setImageResource(R.drawable.gold_star_custom_left);
                        achievementStarImageRight.setImageResource(R.drawable.gold_star_custom_right);
                        break;
                }
                break;

            case Silver:
                switch (achievement.getType())
                {
                    case TotalAmountSaved:
                        achievementStarImageLeft.setImageResource(R.drawable.silver_star_savings_left);
                        achievementStarImageRight.setImageResource(R.drawable.silver_star_savings_right);
                        break;

                    case Custom:
                        achievementStarImageLeft.setImageResource(R.drawable.silver_star_custom_left);
                        achievementStarImageRight.setImageResource(R.drawable.silver_star_custom_right);
                        break;
                }
                break;

            case Bronze:
                switch (achievement.getType())
                {
                    case TotalAmountSaved:
                        achievementStarImageLeft.setImageResource(R.drawable.bronze_star_savings_left);
                        achievementStarImageRight.setImageResource(R.drawable.bronze_star_savings_right);
                        break;

                    case Custom:
                        achievementStarImageLeft.setImageResource(R.drawable.bronze_star_custom_left);
                        achievementStarImageRight.setImageResource(R.drawable.bronze_star_custom_right);
                        break;
                }
                break;
        }
    }

    /**
     * Both halves share one handler. The tapped half is passed to the launch call together with
     * the achievement.
     */
    private void applyClickHandlerOnStarImage(final AchievementBase achievement,
                                              ImageView achievementStarImageLeft,
                                              ImageView achievementStarImageRight)
    {
        final Activity activity = getActivity();
        View.OnClickListener clickHandler = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AchievementDetailsActivity.launch((BaseActivity)activity, v, achievement);
            }
        };
        achievementStarImageLeft.setOnClickListener(clickHandler);
        achievementStarImageRight.setOnClickListener(clickHandler);
    }

    /**
     * Shows a donation suggestion of about half a percent of recent savings, rounded down to an
     * available in-app price, once TimeDeltaCalculator allows it.
     */
    private void showDonateRequest(final View rootView)
    {
        final Activity activity = getActivity();
        final View donateLayout = rootView.findViewById(R.id.main_donate_layout);
        // Hidden first, so the card appears only when the checks below succeed, including after an
        // earlier redraw had shown it.
        donateLayout.setVisibility(View.GONE);

        final TimeDeltaCalculator timeDeltaCalculator = new TimeDeltaCalculator();
        // The argument 2 is passed to the calculator as it is; any result other than
        // ContributionPossible ends the method with the card hidden.
        if (timeDeltaCalculator.calculateContributionPossibility(2)
                != TimeDeltaCalculator.TimeDeltaResult.ContributionPossible)
        {
            return;
        }

        final IabWrapper iabWrapper = IabWrapper.getInstance();
        IabWrapper.SuccessCallback establishedCallback = new IabWrapper.SuccessCallback()
        {
            @Override
            public void onSuccess()
            {
                Calendar startPeriodCalendar = timeDeltaCalculator.calculateTotalAmountStartCalendar();
                float totalAmountSaved = timeDeltaCalculator.getTotalAmountSinceCalendar(startPeriodCalendar);
                // Half a percent of the saved total. Example: 2000 saved gives a target of 10.
                float contributionAmount = totalAmountSaved * 0.005f;

                List<SkuDetails> skuDetailsOrdered = iabWrapper.getSkuDetails();

                // bestContribution is the largest fitting price or -1.0. Only a positive price
                // shows the card, so a price of 0 also hides it.
                float bestContribution = evaluateSkuValueForPercentageAmount(skuDetailsOrdered, contributionAmount);
                if (bestContribution > 0)
                {
                    int elapsedMonthsSinceStart = timeDeltaCalculator.getMonthsDelta(startPeriodCalendar);

                    donateLayout.setVisibility(View.VISIBLE);
                    donateLayout.setClickable(true);
                    donateLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            ((MainActivity) activity).selectItem(MainActivity.FRAGMENT_INDEX_DONATE);
                        }
                    });

                    TextView textFirstLine = rootView.findViewById(R.id.main_donate_amountsaved);
                    textFirstLine.setText(
                            getResources().getText(R.string.summary_donate_saved_part_1) + " " +
                                    StringFormatHelper.formatCurrencyValue(totalAmountSaved) + " " +
                                    getResources().getText(R.string.summary_donate_saved_part_2) + " " +
                                    elapsedMonthsSinceStart + " " +
                                    getResources().getText(R.string.summary_donate_saved_part_3));

                    TextView textRequest = rootView.findViewById(R.id.main_donate_request);
                    // The share is recomputed from the chosen price. Example: a price of 10
                    // against 2000 saved shows "0.50%". When the second text part is at most two
                    // characters long, no space is put before it.
                    textRequest.setText(
                            getResources().getText(R.string.summary_donate_request_part1) + " " +
                                    String.format("%.02f", bestContribution / totalAmountSaved * 100.0f) +
                                    "% / " + StringFormatHelper.formatCurrencyValue(bestContribution) +
                                    (getResources().getText(R.string.summary_donate_request_part2).length() <= 2 ? "" : " " ) +
                                    getResources().getText(R.string.summary_donate_request_part2));
                }
            }
        };
        // With a connection already open the callback runs at once. Otherwise it runs after the
        // connection is set up, and a failure or cancel leaves the card hidden.
        if (iabWrapper.isConnectionEstablished())
        {
            establishedCallback.onSuccess();
        }
        else
        {
            iabWrapper.establishConnection(activity, establishedCallback, new IabWrapper.FailedCallback()
            {
                @Override
                public void onFailed()
                {
                    // do nothing
                }

                @Override
                public void userCanceled()
                {
                    // do nothing
                }
            });
        }
    }

    /**
     * Walks the list from its last entry back to its first and returns the price of the first
     * non-null entry not above the target, or -1.0 if there is none or the list is empty. For a
     * list sorted by rising price, this is the largest price that fits.
     */
    private float evaluateSkuValueForPercentageAmount(List<SkuDetails> skuDetailsOrdered,
                                                      float aggregatedAmountPercent)
    {
        for(int i=skuDetailsOrdered.size()-1; i>=0; --i)
        {
            if (skuDetailsOrdered.get(i) != null &&
                    IabWrapper.getPriceFromSkuDetails(skuDetailsOrdered.get(i)) <= aggregatedAmountPercent)
            {
                return IabWrapper.getPriceFromSkuDetails(skuDetailsOrdered.get(i));
            }
        }
        return -1.0f;
    }

    /**
     * Scales the saved sum for the green bar: log10(1 + sum) multiplied by sum^0.05. Examples: 0
     * gives 0, 99 gives 2 × 1.258 ≈ 2.52, and 999 gives 3 × 1.412 ≈ 4.24.
     */
    public static float getLogarithmFromAmount(float totalGreenAmount)
    {
        return (float)(Math.log10(1 + totalGreenAmount) * Math.pow(totalGreenAmount, 0.05));
    }
}
