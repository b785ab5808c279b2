/*
 * Drives the app's home-screen widgets under Robolectric and checks what they draw. setUp resets
 * AppDriver and keeps the shadow of the AppWidgetManager. Each test starts a user through
 * AppDriver and places widgets, either with the shadow's createWidget or with place, which binds
 * an id to a provider info naming its configure activity. It then reads the TextViews of the views
 * the providers last drew, calling AppDriver.idle after steps that queue work. The first test
 * replays update broadcasts through deliverWidgetUpdatesAsAndroidDoes, so each provider draws only
 * its own widgets.
 */
package com.melvofen.nonsmokingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The app context from AppDriver, taken after the reset in setUp.
     */
    private Context context;
    /**
     * Shadow of the AppWidgetManager: it creates and binds widgets and holds the view last drawn
     * for each widget id.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Next id that place binds; JUnit makes a new test instance for each test method, so every
     * test counts from 1.
     */
    private int nextWidgetId = 1;

    @Before
    public void setUp() {
        AppDriver.reset();
        context = AppDriver.context();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @Test
    public void widgetsShowTheCacheAndThePlusOneButtonBooksAndRefreshesThem() {
        // The checks below show that the start books one transfer of 7.50: the widgets read 7.50,
        // and one plus-one tap leaves two entries and 15.00.
        AppDriver.startAsNewUser("wilma@example.com", "7.50");
        // createWidget instantiates the provider, calls its onUpdate with the new id and returns
        // that id.
        int horizontal = widgets.createWidget(WidgetTotalAmountHorizontalProvider.class, R.layout.widget_totalamount_horizontal);
        int vertical = widgets.createWidget(WidgetTotalAmountVerticalProvider.class, R.layout.widget_totalamount_vertical);
        int medium = widgets.createWidget(WidgetAchievementMediumProvider.class, R.layout.widget_achievement_medium);
        int big = widgets.createWidget(WidgetAchievementBigProvider.class, R.layout.widget_achievement_big);
        int plusOne = widgets.createWidget(WidgetPlusOneSmallProvider.class, R.layout.widget_plusone_small);
        // Lets the work queued by the start and by the providers run before any view is read.
        AppDriver.idle();

        // The message argument prints the actual text when the check fails.
        assertTrue(text(horizontal, R.id.widget_text_savings_horizontal), text(horizontal, R.id.widget_text_savings_horizontal).contains("7.50"));
        // 7.50 reaches no achievement yet
        assertEquals(context.getString(R.string.summary_highest_achievement_header), text(medium, R.id.widget_achievement_title));

        // Empties the broadcast record so that the replay below sees only the broadcasts caused by
        // the tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // Clicks the button in the view the provider drew, as a tap on the home screen would.
        widgets.getViewFor(plusOne).findViewById(R.id.widget_button_plusone_small).performClick();
        AppDriver.idle();
        deliverWidgetUpdatesAsAndroidDoes();

        // One transfer from the start plus one from the tap.
        assertEquals(2, DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries.size());
        // 7.50 + 7.50 = 15.00, shown with two decimals.
        assertTrue(text(horizontal, R.id.widget_text_savings_horizontal).contains("15.00"));
        assertTrue(text(vertical, R.id.widget_text_savings_vertical).contains("15.00"));
        // 15.00 reaches the first achievement at 10
        assertEquals(context.getString(R.string.achievement_totalamount_cocktail_title), text(medium, R.id.widget_achievement_title));
        assertEquals(context.getString(R.string.achievement_totalamount_cocktail_title), text(big, R.id.widget_achievement_big_title));
        // The big widget also shows the achievement's threshold, 10.00, not the saved amount.
        assertTrue(text(big, R.id.widget_achievement_big_amount).contains("10.00"));
    }

    /** A resize changes only the text size: the amount and the tap action stay. */
    @Test
    public void resizedTotalAmountWidgetsKeepTheirAmountAndTapAction() {
        AppDriver.startAsNewUser("xaver@example.com", "7.50");
        // Each row pairs a widget id with the id of its amount TextView.
        int[][] placed = {
                {widgets.createWidget(WidgetTotalAmountHorizontalProvider.class, R.layout.widget_totalamount_horizontal), R.id.widget_text_savings_horizontal},
                {widgets.createWidget(WidgetTotalAmountVerticalProvider.class, R.layout.widget_totalamount_vertical), R.id.widget_text_savings_vertical}};
        AppDriver.idle();
        // One options bundle, 250 by 180 dp, reused for both widgets and later given a lower
        // height.
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        for (int[] widget : placed) {
            AppWidgetManager.getInstance(context).updateAppWidgetOptions(widget[0], size);
            // Idle after each options change, so the provider's response is drawn before the view
            // is rebuilt.
            AppDriver.idle();
            // Rebuilds the view from the provider's latest remote views, so the checks see only
            // what the provider sent.
            widgets.reconstructWidgetViewAsIfPhoneWasRotated(widget[0]);
            assertTrue(text(widget[0], widget[1]), text(widget[0], widget[1]).contains("7.50"));
            assertTrue(widgets.getViewFor(widget[0]).findViewById(widget[1]).hasOnClickListeners());
        }
        // 80 dp leave the tall widget no height for the text: the size search ends all the same
        // (it never ended before, and a busy loop can't be timed out)
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 80);
        // placed[1][0] is the vertical widget.
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(placed[1][0], size);
        AppDriver.idle();
        // Reaching this line shows the size search returned; the amount must still be drawn.
        assertTrue(text(placed[1][0], placed[1][1]).contains("7.50"));
    }

    @Test
    public void widgetsScreenListsPlacedWidgetsAndATapConfiguresOne() throws Exception {
        // startAsNewUser also returns the MainActivity, used below to store a goal and to open
        // screens.
        MainActivity main = AppDriver.startAsNewUser("walter@example.com", "7.50");
        // The only custom achievement, so the save below stores its id for the widget.
        CustomAchievementData goal = new CustomAchievementData();
        goal.description = "Bike";
        goal.amount = 100f;
        // Idle so the insert's queued work finishes before the widget is placed.
        CustomAchievementsDbHelper.getInstance(main).insertEntry(goal, AppDriver.MUST_SUCCEED);
        AppDriver.idle();
        // Placed first, so it gets id 1 and the horizontal widget gets id 2.
        int custom = place(WidgetCustomAchievementProvider.class, CustomAchievementWidgetConfigActivity.class);
        place(WidgetTotalAmountHorizontalProvider.class, null);

        RecyclerView list = openWidgetsScreen(main);
        assertEquals(2, list.getAdapter().getItemCount());
        // each row names what its widget shows
        assertEquals(context.getString(R.string.widget_label_custom_achievement), rowTitle(list, 0));
        assertEquals(context.getString(R.string.widget_label_total_amount_horizontal), rowTitle(list, 1));
        // rows in ascending widget id: the custom achievement widget comes first
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // follow gives the CustomAchievementWidgetConfigActivity started from main by the tap.
        Activity config = AppDriver.follow(main, CustomAchievementWidgetConfigActivity.class).get();
        // The default of -1 makes a missing extra fail the check, since ids from place start at 1.
        assertEquals(custom, config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        ((SeekBar) config.findViewById(R.id.widget_config_opacity_seekbar)).setProgress(128);
        shadowOf(config).clickMenuItem(R.id.widget_config_save);

        // A home screen keeps a configured widget only when its configure activity finishes with
        // RESULT_OK.
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // Both settings are stored and read back per widget id.
        assertEquals(goal.id, CustomAchievementWidgetConfigActivity.loadDatabaseIdPref(context, custom));
        assertEquals(128, CustomAchievementWidgetConfigActivity.loadDatabaseOpacityStatic(context, custom));
        assertEquals("Bike", text(custom, R.id.widget_custom_achievement_title));
        // 7.50 of 100
        assertEquals("7.5%", text(custom, R.id.widget_custom_achievement_progress_value));
    }

    /** The Widgets screen of a user with no transfers (started "not yet") threw in onResume. */
    @Test
    public void widgetsScreenOpensForAUserWithNoTransfers() throws Exception {
        // Takes the user through sign-in and the welcome screen by hand, instead of
        // startAsNewUser, to choose the not-yet-started path.
        MainActivity main = AppDriver.launch().get();
        AppDriver.signIn(main, "nora@example.com", "nora");
        AppDriver.welcomeNotYetStarted(main, "7.50");
        // Confirms the precondition: no transfer exists.
        assertEquals(0, DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries.size());
        place(WidgetPlusOneSmallProvider.class, null);

        RecyclerView list = openWidgetsScreen(main);

        // A throw while the screen opens would fail the test before this check.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Saving a custom achievement widget's settings with no custom achievement crashed the provider. */
    @Test
    public void customAchievementWidgetSavesWithNoCustomAchievement() throws Exception {
        AppDriver.startAsNewUser("olga@example.com", "7.50");
        // Placed with a configure activity, but no custom achievement exists in this test.
        int custom = place(WidgetCustomAchievementProvider.class, CustomAchievementWidgetConfigActivity.class);
        // the home screen starts the configure activity when the widget is placed
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context, CustomAchievementWidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, custom);
        // setup runs the activity through create, start and resume, as the home screen's configure
        // step would.
        Activity config = Robolectric.buildActivity(CustomAchievementWidgetConfigActivity.class, configure).setup().get();
        AppDriver.idle();

        // Saves straight away, with no custom achievement to choose.
        shadowOf(config).clickMenuItem(R.id.widget_config_save);

        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals("", CustomAchievementWidgetConfigActivity.loadDatabaseIdPref(context, custom));
        // The provider still draws the widget, with the not-found text as its title.
        assertEquals(context.getString(R.string.customachievements_widget_entrynotfound), text(custom, R.id.widget_custom_achievement_title));
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so a missing row
     * throws NullPointerException here.
     */
    private static String rowTitle(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.widget_title)).getText().toString();
    }

    /**
     * Reads the widget's current view from the shadow; the view under viewId must be a TextView.
     */
    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** Binds a widget as the home screen does, with the provider info its configure attribute gives. */
    private int place(Class<?> provider, Class<?> configure) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        info.configure = configure == null ? null : new ComponentName(context, configure);
        // getReceiverInfo throws NameNotFoundException when the provider class is not a receiver
        // in the manifest, which is why place declares Exception.
        info.providerInfo = context.getPackageManager().getReceiverInfo(info.provider, 0);
        widgets.addInstalledProvider(info);
        widgets.bindAppWidgetId(nextWidgetId, info.provider);
        // Returns the id just bound and advances the counter for the next call.
        return nextWidgetId++;
    }

    private static RecyclerView openWidgetsScreen(MainActivity main) {
        // Switches to the Widgets fragment; idle lets the fragment transaction and its resume run.
        main.selectItem(MainActivity.FRAGMENT_INDEX_WIDGETS);
        AppDriver.idle();
        // The Widgets fragment's root view is the list itself, so it is cast directly.
        return (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /**
     * Android hands an explicit broadcast to its component only; Robolectric also hands it to every
     * manifest receiver whose filter has the action, so each provider also drew the others' widgets.
     * Hand each widget update that was sent once more to the provider it names, as Android would.
     */
    private void deliverWidgetUpdatesAsAndroidDoes() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // An update intent with no component has no single provider to hand it to, so it is
            // skipped.
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && intent.getComponent() != null) {
                try {
                    // The provider class needs a public no-argument constructor; any reflective
                    // failure fails the test as an AssertionError.
                    BroadcastReceiver provider = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance();
                    provider.onReceive(context, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Runs the work the providers queued, so the views are drawn before the checks.
        AppDriver.idle();
    }
}
