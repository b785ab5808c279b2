/*
 * Robolectric tests that drive the app as a user would, through AppDriver. They start a signed-in
 * user, reach screens by banner, drawer entry, toolbar menu or text link, and tap buttons. Then
 * they check the shown texts, the intents started, the donation documents read back from Firestore
 * and the prompt timestamps in the default shared preferences. Every test begins from
 * AppDriver.reset with the billing singleton cleared. After each click the tests call
 * AppDriver.idle so queued transactions, tasks and callbacks finish before the asserts read their
 * effects.
 */
package com.melvofen.nonsmokingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.melvofen.nonsmokingonline.achievements.AchievementType;
import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.data.DonationData;
import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.donate.IabWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DonationsFeedbackInfoTest {

    /**
     * Seconds in a day (86400), because every timestamp here is compared with
     * System.currentTimeMillis() / 1000 rather than milliseconds.
     */
    private static final long DAY = 24 * 60 * 60;
    /**
     * Preference keys holding the epoch second from which each start prompt may show. The tests
     * write 0 to make a prompt due and expect Long.MAX_VALUE after "never".
     */
    private static final String CUSTOM_PROMPT = "pref_key_customachievement_dialog_timestamp";
    private static final String GAME_PROMPT = "pref_key_2048_dialog_timestamp";
    private static final String FEEDBACK_PROMPT = "pref_key_feedback_dialog_timestamp";

    /**
     * Taken from AppDriver after each reset, so it always belongs to the current test's
     * application.
     */
    private Context context;

    @Before
    public void setUp() {
        // The reset comes first, so the singleton cleared on the next line is not rebuilt by
        // leftover state before the test starts.
        AppDriver.reset();
        // the billing connection is a process-wide singleton
        AppDriver.setStatic(IabWrapper.class, "instance", null);
        context = AppDriver.context();
    }

    @After
    public void tearDown() {
        // The paid-purchase flag is a static field and would survive into later tests. Only the
        // test that sets it sees paid purchases, and every other test runs with unpaid ones.
        AppDriver.setStatic(BillingClient.class, "purchasesPaid", false);
    }

    @Test
    public void donateBannerLeadsToTheTiersAndAnUnpaidPurchaseRecordsNothing() {
        // The start date lies 100 days back with a package price of 700, which gives savings large
        // enough for the percentage tiers below to reach real prices.
        MainActivity main = startAsUserSavingSince("dora@example.com", "700", 100);

        View banner = main.findViewById(R.id.main_donate_layout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // Idling lets the fragment transaction opened by the banner commit, so content_frame holds
        // the donate fragment when it is read.
        AppDriver.idle();

        View donate = shownFragment(main).getView();
        assertEquals(context.getString(R.string.title_donate), main.getSupportActionBar().getTitle().toString());
        assertEquals("€1.09", text(donate, R.id.donate_fixed_first));
        assertEquals("€3.29", text(donate, R.id.donate_fixed_second));
        assertEquals("€5.49", text(donate, R.id.donate_fixed_third));
        // only what was saved after the first day counts, today's 700:
        // 1 % buys 6.59, 0.5 % 3.29, 0.2 % 1.09, 0.1 % nothing
        assertEquals("€6.59", text(donate, R.id.donate_percentage_first_amount));
        assertEquals("€3.29", text(donate, R.id.donate_percentage_second_amount));
        assertEquals("€1.09", text(donate, R.id.donate_percentage_third_amount));
        assertEquals(View.GONE, donate.findViewById(R.id.donate_percentage_fourth_layout).getVisibility());

        // purchasesPaid is false here, so the chosen purchase goes unpaid. The screen shows the
        // canceled text, and neither Firestore nor the cache may hold a donation afterwards.
        donate.findViewById(R.id.donate_percentage_second_layout).performClick();
        AppDriver.idle();

        assertEquals(context.getString(R.string.donate_description_purchasecanceled), text(donate, R.id.donate_descriptiontext));
        assertEquals(0, storedDonations().size());
        assertTrue(DatabaseCacheHolder.Instance.DatabaseCache.allDonationEntries.isEmpty());
    }

    @Test
    public void paidDonationIsStoredAndReachesItsAchievement() {
        // Set before the app starts, so the purchase flow of this test reports the purchase as
        // paid.
        AppDriver.setStatic(BillingClient.class, "purchasesPaid", true);
        MainActivity main = AppDriver.startAsNewUser("paula@example.com", "7.50");
        // Checked empty before the purchase, so the non-empty result at the end shows the stored
        // donation is what unlocked the achievement.
        assertTrue(AchievementsCacheHolder.Instance.Container.getEvaluated(AchievementType.DonationsMade).isEmpty());
        AppDriver.openDrawerEntry(main, R.string.title_donate);
        View donate = shownFragment(main).getView();

        // The first fixed tier shows €1.09 in the other test, which matches the stored sku
        // units_one and the amount 1.09 asserted below.
        donate.findViewById(R.id.donate_fixed_first).performClick();
        AppDriver.idle();

        assertEquals(context.getString(R.string.donate_description_purchasesuccess), text(donate, R.id.donate_descriptiontext));
        List<DonationData> stored = storedDonations();
        assertEquals(1, stored.size());
        assertEquals("units_one", stored.get(0).sku);
        assertEquals(1.09f, stored.get(0).donatedAmount, 0.001f);
        assertFalse(AchievementsCacheHolder.Instance.Container.getEvaluated(AchievementType.DonationsMade).isEmpty());
    }

    @Test
    public void feedbackMenuOpensTheStoreTheMailAndTheReview() {
        MainActivity main = AppDriver.startAsNewUser("fred@example.com", "7.50");
        // Taken before the clicks, so a timestamp written during the test is at least now plus the
        // postponement.
        long now = System.currentTimeMillis() / 1000;

        // feedbackMenu reopens the dialog for each button and returns the latest AlertDialog. Each
        // press is therefore checked on a fresh dialog.
        feedbackMenu(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("market://details?id=" + context.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        // asked again in 60 days
        assertTrue(prefs().getLong(FEEDBACK_PROMPT, 0) >= now + 60 * DAY);

        feedbackMenu(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The mail is not started directly: the started intent is a chooser, and the ACTION_SEND
        // intent travels inside it as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("feedback@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

        // Earlier started activities are dropped, so the null check below sees only what the
        // neutral button would start.
        shadowOf(main).clearNextStartedActivities();
        AlertDialog review = feedbackMenu(main);
        review.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idle();
        assertFalse(review.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void summaryPromptsInTurnAndLaterOrNeverPutsThemOff() {
        AppDriver.startAsNewUser("tina@example.com", "7.50");
        long now = System.currentTimeMillis() / 1000;
        // Only the custom achievement prompt is due (0). The other two are pushed 30 days ahead,
        // so the next start must show that one.
        prefs().edit().putLong(CUSTOM_PROMPT, 0).putLong(GAME_PROMPT, now + 30 * DAY).putLong(FEEDBACK_PROMPT, now + 30 * DAY).commit();

        AlertDialog prompt = promptOnNextStart();
        assertEquals(context.getString(R.string.dialog_customachievement_title), shadowOf(prompt).getTitle().toString());
        // "Later" postpones by five days. The stored value minus now must fall in [5 days, 5 days
        // + 600 s), and the 600 seconds leave room for the time the test itself takes.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idle();
        long later = prefs().getLong(CUSTOM_PROMPT, 0) - now;
        assertTrue(String.valueOf(later), later >= 5 * DAY && later < 5 * DAY + 600);

        // The custom prompt now lies five days ahead, so making the game prompt due turns it into
        // the only candidate.
        prefs().edit().putLong(GAME_PROMPT, 0).commit();
        prompt = promptOnNextStart();
        assertEquals(context.getString(R.string.dialog_2048_title), shadowOf(prompt).getTitle().toString());
        // The negative button means "never" and writes Long.MAX_VALUE, so no later timestamp
        // comparison can make the prompt due again.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertEquals(Long.MAX_VALUE, prefs().getLong(GAME_PROMPT, 0));

        prefs().edit().putLong(FEEDBACK_PROMPT, 0).commit();
        prompt = promptOnNextStart();
        assertEquals(context.getString(R.string.feedback_title), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertEquals(Long.MAX_VALUE, prefs().getLong(FEEDBACK_PROMPT, 0));

        // nothing is due any more
        assertSame(prompt, promptOnNextStart());
    }

    @Test
    public void helpLinksAboutTermsAndPrivacyOpenTheirScreens() {
        MainActivity main = AppDriver.startAsNewUser("ida@example.com", "7.50");
        // The drawer titles decide which clickable spans count as screen links, because a span
        // whose text is not a drawer title is skipped.
        List<String> screens = Arrays.asList(context.getResources().getStringArray(R.array.drawer_overview));

        int links = 0;
        for (int textId : new int[]{R.id.help_text_settings, R.id.help_text_home, R.id.help_text_community,
                R.id.help_text_achievements, R.id.help_text_history, R.id.help_text_preappsavings, R.id.help_text_widgets}) {
            // Spans are counted once per help text. Following a link leaves the help screen, so
            // helpText reopens it for every index and the span is taken afresh from the new view.
            int spanCount = helpSpans(main, textId).length;
            for (int i = 0; i < spanCount; i++) {
                TextView help = helpText(main, textId);
                Spanned text = (Spanned) help.getText();
                // Picks the i-th span of the freshly opened text. This relies on the span order
                // being the same every time the help screen is built.
                ClickableSpan span = text.getSpans(0, text.length(), ClickableSpan.class)[i];
                String linkText = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
                if (!screens.contains(linkText)) {
                    continue; // an icon in front of a link, or the countries note
                }
                span.onClick(help);
                AppDriver.idle();
                // A followed link must land on the screen whose drawer or tab title equals the
                // link's own text.
                assertEquals(linkText, shownScreenTitle(main));
                links++;
            }
        }
        // Exactly ten spans across the seven help texts are screen links.
        assertEquals(10, links);

        AppDriver.openDrawerEntry(main, R.string.title_about);
        TextView about = shownFragment(main).getView().findViewById(R.id.about_version);
        // The about line must begin with the version label and BuildConfig.VERSION_NAME, then the
        // build-time label and BuildConfig.buildTime formatted as a date in the default locale.
        assertTrue(about.getText().toString(), about.getText().toString().startsWith(
                context.getString(R.string.about_version) + " " + BuildConfig.VERSION_NAME + ", "
                        + context.getString(R.string.about_timestamp) + " " + SimpleDateFormat.getDateInstance().format(BuildConfig.buildTime)));
        TextView donateLink = shownFragment(main).getView().findViewById(R.id.about_paragraph_app_part_3);
        ((Spanned) donateLink.getText()).getSpans(0, donateLink.getText().length(), ClickableSpan.class)[0].onClick(donateLink);
        AppDriver.idle();
        assertEquals(context.getString(R.string.title_donate), shownScreenTitle(main));

        AppDriver.openDrawerEntry(main, R.string.title_terms_and_conditions);
        assertEquals(context.getString(R.string.title_terms_and_conditions), shownScreenTitle(main));
        AppDriver.openDrawerEntry(main, R.string.title_privacy_policy);
        assertEquals(context.getString(R.string.title_privacy_policy), shownScreenTitle(main));
    }

    private SharedPreferences prefs() {
        // The same default preferences the app reads, so values written here decide which prompt
        // shows on the next start.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Fragment shownFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The title of the drawer screen shown, or of the tab shown. */
    private static String shownScreenTitle(MainActivity main) {
        // A visible content_frame means a drawer screen is shown, and its fragment supplies the
        // title id through IMenuFragment. Otherwise the tabbed ViewPager is shown, and the title
        // is the adapter's page title for the current item.
        if (main.findViewById(R.id.content_frame).getVisibility() == View.VISIBLE) {
            return main.getString(((IMenuFragment) shownFragment(main)).getFragmentTitleId());
        }
        ViewPager pager = main.findViewById(R.id.viewpager);
        return pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString();
    }

    private static TextView helpText(MainActivity main, int textId) {
        // Opens the help entry on every call, so the returned TextView always belongs to a newly
        // shown help fragment.
        AppDriver.openDrawerEntry(main, R.string.title_help);
        return shownFragment(main).getView().findViewById(textId);
    }

    private static ClickableSpan[] helpSpans(MainActivity main, int textId) {
        Spanned text = (Spanned) helpText(main, textId).getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    private static AlertDialog feedbackMenu(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_main_feedback);
        AppDriver.idle();
        // Returns the most recent AlertDialog. If the menu item opened none, this would be an
        // older dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Starts the app again for the signed-in user; the summary may prompt once. */
    private static AlertDialog promptOnNextStart() {
        // Launches the app again while the user stays signed in, so the start-up summary can show
        // at most the one prompt that is due.
        AppDriver.launch();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<DonationData> storedDonations() {
        // Reads users/<uid>/donations straight from Firestore. The idle has to run before
        // getResult, because the task completes only when queued work is run.
        Task<QuerySnapshot> read = FirebaseFirestore.getInstance().collection("users")
                .document(RootDbHelper.getCurrentUser().getUid()).collection("donations").get();
        AppDriver.idle();
        return read.getResult().toObjects(DonationData.class);
    }

    /** A new user whose first-run setup says they stopped the given number of days ago. */
    private static MainActivity startAsUserSavingSince(String email, String price, int daysAgo) {
        MainActivity main = AppDriver.launch().get();
        // The display name is the part of the e-mail before '@'. Signing in with a new account
        // starts WelcomeActivity for a result.
        AppDriver.signIn(main, email, email.substring(0, email.indexOf('@')));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // WelcomeActivity is built from a copy of the started intent, and the original is kept for
        // returnResult at the end.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(intent)).setup().get();
        ((EditText) welcome.findViewById(R.id.welcome_input_packageprice)).setText(price);
        ((RadioButton) welcome.findViewById(R.id.welcome_radio_past)).setChecked(true);
        // Choosing "past" and applying opens a date picker for the start date.
        welcome.findViewById(R.id.welcome_button_apply).performClick();
        AppDriver.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar start = Calendar.getInstance();
        // The start goes daysAgo calendar days back from today. With 100, the picker is set to the
        // date 100 days before today.
        start.add(Calendar.DAY_OF_YEAR, -daysAgo);
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Hands WelcomeActivity's result to MainActivity, which completes the first-run setup.
        AppDriver.returnResult(main, welcome, intent);
        // Transfer entries in the cache show the setup reached the database and the cache before
        // the caller continues.
        assertNotNull(DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries);
        return main;
    }
}
