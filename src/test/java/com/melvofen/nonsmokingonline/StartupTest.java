/*
 * Robolectric tests of how the app starts: FirebaseUI sign-in and its cancellation, the welcome
 * setup with price, packs a day and start date, and the booking of one regular savings entry per
 * day since the last start. Results are read back from the Firestore user document, the transfers
 * collection and DatabaseCache, and checked against the texts on the summary screen. Passing days
 * are simulated by moving the stored dates back by whole days and calling restartProcess, which
 * drops cached singletons and listeners while keeping stored data, the signed-in user and
 * preferences. setUp pins the default time zone so that "today" stays one calendar day for the
 * whole test, and tearDown restores it.
 */
package com.melvofen.nonsmokingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceManager;

import com.firebase.ui.auth.SignInActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.data.BoardMessagesDbHelper;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;
import com.melvofen.nonsmokingonline.data.DonationDataDbHelper;
import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.data.SettingsData;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.melvofen.nonsmokingonline.data.TransfersDbHelper;
import com.melvofen.nonsmokingonline.data.UsersDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Seconds in a day, 86400; all stored dates here are epoch seconds.
     */
    private static final long DAY = 24L * 60L * 60L;

    /**
     * Holds the zone that was the default before the test, so tearDown can put it back.
     */
    private TimeZone savedTimeZone;

    @Before
    public void setUp() {
        // The app reads the real clock. A zone in which it is now about noon keeps a test on one
        // calendar day whenever it runs.
        savedTimeZone = TimeZone.getDefault();
        // The offset is 12 minus the current UTC hour: at 15:xx UTC it is -3, so local time reads
        // 12:xx. It stays between -11 and +12, inside the range ZoneOffset accepts.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - Instant.now().atZone(ZoneOffset.UTC).getHour())));
        AppDriver.reset();
    }

    @After
    public void tearDown() {
        // Restores the JVM-wide default so later tests do not run in the shifted zone.
        TimeZone.setDefault(savedTimeZone);
    }

    @Test
    public void newUserSignsInSetsUpAndSeesTheSummary() {
        MainActivity main = AppDriver.launch().get();
        // With nobody signed in, MainActivity opens FirebaseUI sign-in for a result; peek leaves
        // that request in place.
        assertEquals(SignInActivity.ACTION_SIGN_IN, shadowOf(main).peekNextStartedActivityForResult().intent.getAction());
        AppDriver.signIn(main, "anna@example.com", "anna");

        // welcome: 7.50 a pack, two packs a day from the chooser, starting today
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The welcome screen is built from a copy of the requested intent, and its result is later
        // handed back to main with returnResult.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(request.intent)).setup().get();
        ((EditText) welcome.findViewById(R.id.welcome_input_packageprice)).setText("7.50");
        welcome.findViewById(R.id.welcome_input_packageamount).performClick();
        // The item is chosen by finding "2" in the packages_amount array, so the click does not
        // depend on the array's order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(main.getResources().getStringArray(R.array.packages_amount)).indexOf("2"));
        welcome.findViewById(R.id.welcome_button_apply).performClick();
        AppDriver.idle();
        AppDriver.returnResult(main, welcome, request.intent);

        ProgressBar progress = main.findViewById(R.id.main_progress_loading);
        // A full progress bar means loading has finished and the main views are set up.
        assertEquals(progress.getMax(), progress.getProgress());
        TabLayout tabs = main.findViewById(R.id.tablayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(6, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        // the drawer is set up with the home entry checked, and the action bar opens it
        assertTrue(((NavigationView) main.findViewById(R.id.left_drawer)).getMenu().getItem(0).isChecked());
        assertTrue((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The welcome values must be stored in the user document's settings, with daily savings
        // switched on.
        SettingsData settings = userDocument().get("settings", SettingsData.class);
        assertEquals(7.5f, settings.getPricePerPackage(), 0.001f);
        assertEquals(2f, settings.getPacksPerDay(), 0.001f);
        assertTrue(settings.isDailySavingsEnabled());
        // "today" books one regular entry of two packs
        assertEquals(Collections.singletonList(startOfToday()), regularEntryDates());
        // One entry of 2 packs at 7.50 gives $15.00, shown in the statistics, the progress bar and
        // the daily status.
        assertEquals("$15.00", text(main, R.id.main_statistics_total_savings));
        assertEquals("$15.00", text(main, R.id.progress_green_amount_total));
        assertEquals(StringFormatHelper.formatDateValue(new Date(startOfToday() * 1000)), text(main, R.id.progress_green_amount_zero));
        assertTrue(text(main, R.id.daily_status_text_status), text(main, R.id.daily_status_text_status).contains("$15.00"));
        assertEquals("1 day", text(main, R.id.main_statistics_duration_text1));
    }

    @Test
    public void cancelledSignInOffersRetryAndExit() {
        MainActivity main = AppDriver.launch().get();

        // A cancelled sign-in shows a dialog and keeps the tabs hidden; the positive button
        // retries and the negative one ends the app.
        cancelSignIn(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(main.getString(R.string.firebase_auth_login_canceled_text)));
        assertEquals(View.GONE, main.findViewById(R.id.tablayout).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(SignInActivity.ACTION_SIGN_IN, shadowOf(main).peekNextStartedActivityForResult().intent.getAction());
        assertFalse(main.isFinishing());

        cancelSignIn(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void returningUserGetsOneEntryPerMissedDayOnce() {
        ActivityController<MainActivity> first = AppDriver.launch();
        AppDriver.signIn(first.get(), "ben@example.com", "ben");
        // Welcome with a price of 5, started today, which books a regular entry for today.
        AppDriver.welcome(first.get(), "5");
        first.pause().stop().destroy();

        // Three days pass: the first start, the entry it booked and the stored start time move
        // three days back, and the process ends.
        long today = startOfToday();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference transfers = TransfersDbHelper.getTransfersCollection(db);
        // A regular entry's document id is its date followed by "-1", so moving its date means
        // reading it, deleting the old document and writing it under the new id.
        TransferData booked = await(transfers.document(today + "-1").get()).toObject(TransferData.class);
        booked.transferDate = today - 3 * DAY;
        await(transfers.document(today + "-1").delete());
        await(transfers.document(booked.transferDate + "-1").set(booked));
        // The last start time is moved back both in Firestore and in the shared preferences, so
        // both agree that three days have passed.
        long lastStart = userDocument().get("settings", SettingsData.class).getLastApplicationDate() - 3 * DAY;
        await(RootDbHelper.getCurrentUserDocument(db).update("settings.lastApplicationDate", lastStart));
        PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).edit().putLong("last_application_date", lastStart).commit();
        restartProcess();

        MainActivity main = AppDriver.launch().get();
        // The user is still signed in after the restart, so no sign-in is requested.
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tablayout).getVisibility());
        List<Long> expected = Arrays.asList(today - 3 * DAY, today - 2 * DAY, today - DAY, today);
        // Three days back to today gives four dated entries: the moved one, one for each missed
        // day and today. Four documents in all shows none was booked twice; 4 × 5.00 = $20.00.
        assertEquals(expected, regularEntryDates());
        assertEquals(4, await(transfers.get()).getDocuments().size());
        assertEquals("$20.00", text(main, R.id.main_statistics_total_savings));
        assertEquals("4 days", text(main, R.id.main_statistics_duration_text1));

        // Pausing and resuming the daily savings on the summary processes the app start again
        View dailyStatus = main.findViewById(R.id.daily_status_image);
        // Two taps pause and then resume the daily savings; afterwards saving is on again and the
        // same four entries remain, with no second booking.
        dailyStatus.performClick();
        AppDriver.idle();
        dailyStatus.performClick();
        AppDriver.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("pref_key_regularsavings_enabled", false));
        assertEquals(expected, regularEntryDates());
        assertEquals("$20.00", text(main, R.id.main_statistics_total_savings));
    }

    @Test
    public void notYetStoppedUserSwitchingSavingsOnDaysLaterGetsOnlyToday() throws Exception {
        MainActivity main = AppDriver.launch().get();
        AppDriver.signIn(main, "dora@example.com", "dora");
        // This user has not stopped yet and enters a price of 6, so no savings entry is booked at
        // setup.
        AppDriver.welcomeNotYetStarted(main, "6");

        // five days pass
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        long lastStart = userDocument().get("settings", SettingsData.class).getLastApplicationDate() - 5 * DAY;
        await(RootDbHelper.getCurrentUserDocument(db).update("settings.lastApplicationDate", lastStart));
        PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).edit().putLong("last_application_date", lastStart).commit();
        restartProcess();

        main = AppDriver.launch().get();
        // the start is stored by the real clock, in seconds: a start within the same second is skipped
        Thread.sleep(1000);
        // Switching savings on books only today's entry, $6.00, not the five days that passed
        // before.
        main.findViewById(R.id.daily_status_image).performClick();
        AppDriver.idle();
        assertEquals(Collections.singletonList(startOfToday()), regularEntryDates());
        assertEquals("$6.00", text(main, R.id.main_statistics_total_savings));
    }

    @Test
    public void welcomeRefusesZeroPriceAndBooksSavingsFromAPastStart() {
        MainActivity main = AppDriver.launch().get();
        AppDriver.signIn(main, "cleo@example.com", "cleo");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(request.intent)).setup().get();
        EditText price = welcome.findViewById(R.id.welcome_input_packageprice);

        // A zero price is refused with a toast; the welcome screen stays and no settings reach the
        // user document.
        price.setText("0");
        welcome.findViewById(R.id.welcome_button_apply).performClick();
        AppDriver.idle();
        assertEquals(welcome.getString(R.string.addtransaction_error_zerovalue), ShadowToast.getTextOfLatestToast());
        assertFalse(welcome.isFinishing());
        assertFalse(userDocument().contains("settings"));

        // started three days ago: those three days are booked as savings from before the app
        price.setText("4");
        welcome.findViewById(R.id.welcome_radio_past).performClick();
        welcome.findViewById(R.id.welcome_button_apply).performClick();
        AppDriver.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate start = LocalDate.now().minusDays(3);
        // DatePicker months are zero-based, hence getMonthValue() - 1.
        picker.updateDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(welcome.isFinishing());
        AppDriver.returnResult(main, welcome, request.intent);

        TransferData preApp = null;
        // Type 0 marks the savings booked from before the app; the loop keeps the last such entry
        // it finds.
        for (TransferData entry : DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries) {
            if (entry.transferType == 0) {
                preApp = entry;
            }
        }
        // Three days before today at 4.00 a day books 3 packs, so one pack a day; with today's
        // regular entry that is 4 × 4.00 = $16.00 over 4 days.
        assertEquals(startOfToday() - 3 * DAY, preApp.transferDate);
        assertEquals(3f, preApp.packageAmount, 0.001f);
        assertEquals(Collections.singletonList(startOfToday()), regularEntryDates());
        assertEquals("$16.00", text(main, R.id.main_statistics_total_savings));
        assertEquals(StringFormatHelper.formatDateValue(new Date(preApp.transferDate * 1000)), text(main, R.id.progress_green_amount_zero));
        assertEquals("4 days", text(main, R.id.main_statistics_duration_text1));
    }

    /** Backs out of the sign-in screen that MainActivity opened. */
    private static void cancelSignIn(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, new Intent(intent)).setup().get();
        signIn.onBackPressed();
        AppDriver.idle();
        AppDriver.returnResult(main, signIn, intent);
    }

    /** A new process: the stored data, the signed-in user and the preferences stay. */
    private static void restartProcess() {
        // Clears the cache and nulls each helper's static instance so the next start builds new
        // ones from the stored data.
        CacheUpdater.clearCache();
        for (Class<?> helper : new Class<?>[]{TransfersDbHelper.class, UsersDbHelper.class,
                BoardMessagesDbHelper.class, CustomAchievementsDbHelper.class, DonationDataDbHelper.class}) {
            AppDriver.setStatic(helper, "instance", null);
        }
        // Resets the update flag and empties both listener lists, so listeners left by the
        // destroyed activities are not called after the restart.
        AppDriver.setStatic(FirebaseUpdater.class, "dbOperationOngoing", false);
        ((List<?>) AppDriver.getStatic(FirebaseUpdater.class, "pendingListeners")).clear();
        ((List<?>) AppDriver.getStatic(CacheUpdater.class, "cacheUpdateListeners")).clear();
    }

    private static long startOfToday() {
        // Midnight of today in epoch seconds, in the zone pinned by setUp.
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    /**
     * Collects the dates of regular entries (type 1) and sorts them, so the comparison does not
     * depend on the cache's order.
     */
    private static List<Long> regularEntryDates() {
        List<Long> dates = new ArrayList<>();
        for (TransferData entry : DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries) {
            if (entry.transferType == 1) {
                dates.add(entry.transferDate);
            }
        }
        Collections.sort(dates);
        return dates;
    }

    private static DocumentSnapshot userDocument() {
        return await(RootDbHelper.getCurrentUserDocument(FirebaseFirestore.getInstance()).get());
    }

    private static <T> T await(Task<T> task) {
        // Idles first so the queued Firestore work runs; getResult throws if the task has not
        // completed.
        AppDriver.idle();
        return task.getResult();
    }

    private static String text(MainActivity main, int id) {
        // Trims the view text so surrounding whitespace does not break the exact string
        // comparisons.
        return ((TextView) main.findViewById(id)).getText().toString().trim();
    }
}
