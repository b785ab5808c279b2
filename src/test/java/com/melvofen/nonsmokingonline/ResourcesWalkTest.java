/*
 * Walks the app's resources and entry points under Robolectric: it inflates every layout in
 * R.layout with the app theme, taps each of the navigation drawer's 11 entries and checks the
 * screen and title it shows, and starts each of the app's own activities listed in the manifest.
 * The drawer and activity walks begin from a new signed-up user made by AppDriver.startAsNewUser.
 * The layout walk collects every failure and reports them together in one assertion.
 */
package com.melvofen.nonsmokingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;
import com.melvofen.nonsmokingonline.data.RootDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 6: every layout inflates, every activity of the manifest starts and every drawer entry
 * shows its screen with its title, so a missing resource or a wrong view type fails here.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesWalkTest {

    @Before
    public void setUp() {
        AppDriver.reset();
    }

    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        // Layouts are inflated in R.style.AppTheme, so theme attributes they use must resolve as
        // they do in the app.
        ContextThemeWrapper themed = new ContextThemeWrapper(AppDriver.context(), R.style.AppTheme);
        List<String> failures = new ArrayList<>();
        Field[] layouts = R.layout.class.getFields();
        // Guards against reflection on R.layout finding few or no fields, which would make the
        // walk pass without checking anything.
        assertTrue(layouts.length > 40);
        // MaterialAlertDialogBuilder inflates its layouts in the theme's alert dialog overlay
        TypedValue overlay = new TypedValue();
        assertTrue(themed.getTheme().resolveAttribute(R.attr.materialAlertDialogTheme, overlay, true));
        ContextThemeWrapper dialogThemed = new ContextThemeWrapper(themed, overlay.resourceId);
        for (Field layout : layouts) {
            // Layouts whose names start with mtrl_alert_dialog get the dialog overlay context;
            // every other layout gets the plain themed one.
            android.content.Context context = layout.getName().startsWith("mtrl_alert_dialog") ? dialogThemed : themed;
            FrameLayout parent = new FrameLayout(context);
            try {
                // <merge> layouts need a parent to attach to; the others are inflated as a list
                // adapter or a fragment would (into a parent, not attached)
                View view = LayoutInflater.from(context).inflate(layout.getInt(null), parent, isMerge(context, layout.getInt(null)));
                assertNotNull(view);
            } catch (Throwable e) {
                // Throwable is caught so that errors as well as exceptions are recorded, each with
                // its layout name, and the loop goes on to the next layout.
                failures.add(layout.getName() + ": " + e);
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void everyDrawerEntryShowsItsScreenWithItsTitle() {
        MainActivity main = AppDriver.startAsNewUser("walk@example.com", "6.00");
        NavigationView drawer = main.findViewById(R.id.left_drawer);
        MenuBuilder menu = (MenuBuilder) drawer.getMenu();
        // A new drawer entry changes this count and needs the title and screen checks below to
        // hold for it too.
        assertEquals(11, menu.size());

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // what NavigationView's item view does on a tap: the menu calls the drawer's listener
            assertTrue(item.getTitle().toString(), menu.performItemAction(item, 0));
            AppDriver.idle();

            // Entry 0 is the home screen: it shows the tab layout, and the action bar carries the
            // app name instead of the entry's title.
            if (i == 0) {
                assertEquals(View.VISIBLE, main.findViewById(R.id.tablayout).getVisibility());
                assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle().toString());
            } else {
                // Every other entry must put a fragment with a view into content_frame, and both
                // the action bar title and the fragment's getFragmentTitleId must equal the
                // entry's title.
                Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                assertNotNull(item.getTitle().toString(), shown);
                assertNotNull(item.getTitle().toString(), shown.getView());
                assertEquals(View.VISIBLE, main.findViewById(R.id.content_frame).getVisibility());
                assertEquals(item.getTitle().toString(), main.getSupportActionBar().getTitle().toString());
                assertEquals(item.getTitle().toString(), main.getString(((IMenuFragment) shown).getFragmentTitleId()));
                // For the terms and privacy screens, the full string resource must appear within
                // the text collected from all TextViews of the fragment's view.
                if (shown instanceof TermsAndConditionsFragment || shown instanceof PrivacyPolicyFragment) {
                    String text = main.getString(shown instanceof TermsAndConditionsFragment
                            ? R.string.terms_and_conditions_text : R.string.privacy_policy_text);
                    assertTrue(item.getTitle().toString(), allText(shown.getView()).contains(text));
                }
            }
            // The tapped entry is left checked in the drawer menu.
            assertTrue(item.getTitle().toString(), item.isChecked());
        }
    }

    @Test
    public void everyActivityOfTheManifestStarts() throws Exception {
        MainActivity main = AppDriver.startAsNewUser("walk@example.com", "6.00");
        View anchor = main.findViewById(R.id.toolbar);
        // The first cached achievement and a newly inserted custom goal give the two details
        // screens something to show.
        AchievementBase achievement = AchievementsCacheHolder.Instance.Container.getAll().get(0);
        CustomAchievementData goal = new CustomAchievementData();
        goal.description = "Bicycle";
        goal.amount = 300;
        CustomAchievementsDbHelper.getInstance(main).insertEntry(goal, AppDriver.MUST_SUCCEED);
        AppDriver.idle();
        String customId = goal.id;
        // insertEntry must have set the goal's id by the time idle returns, because
        // CustomAchievementDetailsActivity is launched with it.
        assertNotNull(customId);

        PackageManager pm = AppDriver.context().getPackageManager();
        ActivityInfo[] activities = pm.getPackageInfo(AppDriver.context().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        int started = 0;
        for (ActivityInfo info : activities) {
            if (!info.name.startsWith(BuildConfig.APPLICATION_ID)) {
                continue; // the sign-in and crop stand-ins (stubs/) are not the app's screens
            }
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            Activity activity;
            // MainActivity is already running and is reused, and WelcomeActivity is built directly
            // from an explicit intent.
            if (type == MainActivity.class) {
                activity = main;
            } else if (type == WelcomeActivity.class) {
                activity = Robolectric.buildActivity(WelcomeActivity.class, new Intent(main, WelcomeActivity.class)).setup().get();
            } else if (AchievementWidgetConfigActivityBase.class.isAssignableFrom(type) || type == CustomAchievementWidgetConfigActivity.class) {
                // the home screen's widget host starts these with the new widget's id
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(main, type)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
                activity = Robolectric.buildActivity(type, intent).setup().get();
            } else {
                // The other screens start through their own static launch methods from main, and
                // follow then picks up the activity each one started; an unknown activity fails
                // the test by name.
                if (type == ProfileActivity.class) ProfileActivity.launch(main, anchor, RootDbHelper.getCurrentUser().getUid(), 0);
                else if (type == AchievementDetailsActivity.class) AchievementDetailsActivity.launch(main, anchor, achievement);
                else if (type == CustomAchievementDetailsActivity.class) CustomAchievementDetailsActivity.launch(main, anchor, customId);
                else if (type == AddTransactionActivity.class) AddTransactionActivity.launch(main, anchor);
                else if (type == ShareActivity.class) ShareActivity.launch(main, anchor);
                else if (type == CustomAchievementActivity.class) CustomAchievementActivity.launch(main, anchor, null);
                else if (type == ProfilePictureActivity.class) ProfilePictureActivity.launch(main, anchor);
                else fail("no way to start " + info.name + " is known to this test");
                activity = AppDriver.follow(main, type).get();
            }
            AppDriver.idle();
            // Each started activity must still be running, have a content view and have a
            // non-empty title.
            assertFalse(info.name, activity.isFinishing());
            assertNotNull(info.name, activity.findViewById(android.R.id.content));
            assertTrue(info.name, activity.getTitle() != null && activity.getTitle().length() > 0);
            started++;
        }
        // Twelve of the manifest's activities belong to the app, so adding or removing one needs
        // both a launch branch above and this count changed.
        assertEquals(12, started);
    }

    private static boolean isMerge(android.content.Context context, int layout) throws Exception {
        // Reads the compiled layout XML only up to its first start tag, which is the root element,
        // and the parser is closed in finally on every path.
        android.content.res.XmlResourceParser parser = context.getResources().getLayout(layout);
        try {
            int type;
            while ((type = parser.next()) != org.xmlpull.v1.XmlPullParser.START_TAG
                    && type != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                // skip to the root element
            }
            // true only when that root is <merge>; a layout with no start tag leaves the name null
            // and gives false.
            return "merge".equals(parser.getName());
        } finally {
            parser.close();
        }
    }

    /**
     * Depth-first concatenation of all TextView text in the tree, one line per view, so a check
     * can look for a string anywhere on the screen.
     */
    private static String allText(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof android.widget.TextView) text.append(((android.widget.TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) text.append(allText(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
