/*
 * Tests the savings features end to end through the real screens in Robolectric; most cases sign
 * in a fresh user with a pack price of 8.00. A booking is usually checked in three places: the
 * shared in-memory cache, the Firestore transfers collection read back by storedTransfers, and the
 * text on the summary. Transfer types appear as bare numbers: 0 the pre-app start value, 1 the
 * regular daily entry, 2 a +1 and 3 a manual entry, as the tests that book them show. Asynchronous
 * work completes only after AppDriver.idle or a looper idle, so most actions are followed by one
 * before anything is checked.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.caching.DatabaseCache;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;
import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.data.SettingsData;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.melvofen.nonsmokingonline.data.TransfersDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

/** The savings jobs from their start in the running app: +1, transfers, pre-app savings, settings, charts. */
@RunWith(RobolectricTestRunner.class)
public class SavingsJobsTest {

    /**
     * Runs AppDriver.reset before every test, so each case starts from the same state instead of
     * from what an earlier test left.
     */
    @Before
    public void setUp() {
        AppDriver.reset();
    }

    @Test
    public void plusOneBooksAtTheSettingsAndUndoDeletesIt() {
        MainActivity main = AppDriver.startAsNewUser("paul@example.com", "8.00");
        // Takes the total and the configured extra packs before the tap, so the +1 is expected to
        // add 8.00 times packs, for example 16.00 for 2 packs.
        float before = cache().aggregatedTotalPaidAmounts.sum;
        float packs = Float.parseFloat(pref("pref_key_additionalsavings_amountpackages"));

        main.findViewById(R.id.main_floating_plusone).performClick();
        // the undo lasts as long as the Snackbar: run only what is due now
        shadowOf(Looper.getMainLooper()).idle();

        // The +1 is booked at the current settings: the sign-up price per pack and the
        // additional-packs preference as amount.
        TransferData plusOne = firstOfType(2);
        assertEquals(8.00f, plusOne.pricePerPackage, 0.001f);
        assertEquals(packs, plusOne.packageAmount, 0.001f);
        assertEquals(before + 8.00f * packs, cache().aggregatedTotalPaidAmounts.sum, 0.001f);
        // The summary must show the same new total, formatted as currency.
        assertEquals(StringFormatHelper.formatCurrencyValue(before + 8.00f * packs), text(main, R.id.main_statistics_total_savings));

        // Tapping the Snackbar's undo action must remove the +1 from the cache and bring back the
        // old total and summary text.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(firstOfType(2));
        assertEquals(before, cache().aggregatedTotalPaidAmounts.sum, 0.001f);
        assertEquals(StringFormatHelper.formatCurrencyValue(before), text(main, R.id.main_statistics_total_savings));
    }

    @Test
    public void longPressOnPlusOneBooksPriceAmountAndNote() {
        MainActivity main = AppDriver.startAsNewUser("ada@example.com", "8.00");
        float before = cache().aggregatedTotalPaidAmounts.sum;

        // A long press opens a dialog prefilled with the pack price instead of booking at once.
        main.findViewById(R.id.main_floating_plusone).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("8.00", ((EditText) dialog.findViewById(R.id.dialog_plus_one_pack_price_text)).getText().toString());
        ((EditText) dialog.findViewById(R.id.dialog_plus_one_pack_price_text)).setText("5.5");
        ((EditText) dialog.findViewById(R.id.dialog_plus_one_pack_amount_text)).setText("2");
        ((EditText) dialog.findViewById(R.id.dialog_plus_one_description_text)).setText("cigarillos");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TransferData plusOne = firstOfType(2);
        assertEquals(5.5f, plusOne.pricePerPackage, 0.001f);
        assertEquals(2f, plusOne.packageAmount, 0.001f);
        assertEquals("cigarillos", plusOne.note);
        // 5.5 per pack times 2 packs adds 11; the store must hold exactly one +1, so confirming
        // books once.
        assertEquals(before + 11f, cache().aggregatedTotalPaidAmounts.sum, 0.001f);
        assertEquals(1, storedTransfers(2).size());
    }

    @Test
    public void transfersTabListsBooksAManualEntryAndDeletesOnTap() {
        MainActivity main = AppDriver.startAsNewUser("tina@example.com", "8.00");
        float before = cache().aggregatedTotalPaidAmounts.sum;
        // Selects the transfers tab, whose list is inspected later in this test.
        selectTab(main, MainActivity.FRAGMENT_INDEX_TRANSFERS);

        main.findViewById(R.id.main_floating_add_transaction).performClick();
        AddTransactionActivity add = AppDriver.follow(main, AddTransactionActivity.class).get();
        ((EditText) add.findViewById(R.id.addtransaction_card_input_amount)).setText("12.5");
        ((EditText) add.findViewById(R.id.addtransaction_card_input_description)).setText("refund");
        // Saving goes through the menu item; a successful save finishes the add screen.
        shadowOf(add).clickMenuItem(R.id.action_custom_achievement_save);
        AppDriver.idle();

        assertTrue(add.isFinishing());
        TransferData manual = firstOfType(3);
        // A manual entry keeps price and packs as separate fields, so only their product is
        // checked against the 12.5 entered.
        assertEquals(12.5f, manual.packageAmount * manual.pricePerPackage, 0.001f);
        assertEquals("refund", manual.note);
        assertEquals(1, storedTransfers(3).size());
        assertEquals(before + 12.5f, cache().aggregatedTotalPaidAmounts.sum, 0.001f);

        // the list shows both entries; the regular one offers only delete
        RecyclerView list = transferList(main);
        assertEquals(2, list.getAdapter().getItemCount());
        // The row of type 1, the regular entry: its dialog hides the neutral button, which on
        // manual entries opens the edit screen.
        tapRow(list, 1);
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        tapRow(list, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // On the manual entry's dialog the positive button deletes it from cache, store and list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        assertNull(firstOfType(3));
        assertEquals(0, storedTransfers(3).size());
        assertEquals(before, cache().aggregatedTotalPaidAmounts.sum, 0.001f);
        // transferList is called again so the list is laid out after the deletion before counting.
        assertEquals(1, transferList(main).getAdapter().getItemCount());
    }

    /** Of two manual entries booked within three hours, edit and delete act on the tapped one. */
    @Test
    public void editAndDeleteActOnTheTappedOneOfTwoCloseEntries() throws Exception {
        MainActivity main = AppDriver.startAsNewUser("ilse@example.com", "8.00");
        selectTab(main, MainActivity.FRAGMENT_INDEX_TRANSFERS);
        // Books two manual entries, 23.75 noted lighter and 9.90 noted carton; the note is what
        // tells their rows apart later.
        for (String[] entry : new String[][]{{"23.75", "lighter"}, {"9.90", "carton"}}) {
            main.findViewById(R.id.main_floating_add_transaction).performClick();
            AddTransactionActivity add = AppDriver.follow(main, AddTransactionActivity.class).get();
            ((EditText) add.findViewById(R.id.addtransaction_card_input_amount)).setText(entry[0]);
            ((EditText) add.findViewById(R.id.addtransaction_card_input_description)).setText(entry[1]);
            shadowOf(add).clickMenuItem(R.id.action_custom_achievement_save);
            AppDriver.idle();
            // the app dates an entry by the real clock, in seconds
            Thread.sleep(1000);
        }

        // Taps the lighter row and edits it to 31.40; carton must keep 9.9.
        tapRow(transferList(main), 3, "lighter");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idle();
        AddTransactionActivity edit = AppDriver.follow(main, AddTransactionActivity.class).get();
        ((EditText) edit.findViewById(R.id.addtransaction_card_input_amount)).setText("31.40");
        shadowOf(edit).clickMenuItem(R.id.action_custom_achievement_save);
        AppDriver.idle();
        // The TreeMap keeps notes sorted, so the expected string does not depend on the order the
        // store returns.
        assertEquals("{carton=9.9, lighter=31.4}", storedManualAmounts().toString());

        tapRow(transferList(main), 3, "lighter");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The toast after deleting names the removed amount, which shows the deleted entry is the
        // edited one; the toast text doubles as the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("31.40"));
        assertEquals("{carton=9.9}", storedManualAmounts().toString());
    }

    /**
     * Maps each stored manual entry's note to price times packs; two entries with the same note
     * would overwrite each other here.
     */
    private static TreeMap<String, Float> storedManualAmounts() {
        TreeMap<String, Float> amounts = new TreeMap<>();
        for (TransferData t : storedTransfers(3)) amounts.put(t.note, t.packageAmount * t.pricePerPackage);
        return amounts;
    }

    /** The edit screen changes the cached entry in place; the totals and the ranking value must follow. */
    @Test
    public void changingAnEntryUpdatesTheTotals() {
        MainActivity main = AppDriver.startAsNewUser("emil@example.com", "8.00");
        main.findViewById(R.id.main_floating_plusone).performClick();
        AppDriver.idle();
        // regular is the total without the +1, worked out from the cached +1 entry, so after the
        // edit the total is expected to be regular plus the new amount.
        float regular = cache().aggregatedTotalPaidAmounts.sum - firstOfType(2).pricePerPackage * firstOfType(2).packageAmount;
        selectTab(main, MainActivity.FRAGMENT_INDEX_TRANSFERS);

        // Taps the +1 row and opens its edit screen through the neutral button.
        tapRow(transferList(main), 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idle();
        AddTransactionActivity edit = AppDriver.follow(main, AddTransactionActivity.class).get();
        EditText amount = edit.findViewById(R.id.addtransaction_card_input_amount);
        // The edit screen shows the +1 as one amount, price times additional packs: at 8 per pack
        // and 2 packs it shows 16.
        assertEquals(Float.parseFloat(pref("pref_key_additionalsavings_amountpackages")) * 8f, Float.parseFloat(amount.getText().toString()), 0.001f);
        amount.setText("3");
        shadowOf(edit).clickMenuItem(R.id.action_custom_achievement_save);
        AppDriver.idle();

        // After saving 3 the cached product is 3, and the stored +1's price on its own is 3 as
        // well.
        assertEquals(3f, firstOfType(2).pricePerPackage * firstOfType(2).packageAmount, 0.001f);
        assertEquals(3f, storedTransfers(2).get(0).pricePerPackage, 0.001f);
        assertEquals(regular + 3f, cache().aggregatedTotalPaidAmounts.sum, 0.001f);
        // The total kept in the user document under ENTRY_TOTAL_SAVINGS_CACHE must match the cache
        // total.
        assertEquals(regular + 3f, ((Number) userDocument().getData().get(TransfersDbHelper.ENTRY_TOTAL_SAVINGS_CACHE)).doubleValue(), 0.001);
        // Back on the summary, the displayed total must follow the edit too.
        selectTab(main, MainActivity.FRAGMENT_INDEX_SUMMARY);
        assertEquals(StringFormatHelper.formatCurrencyValue(regular + 3f), text(main, R.id.main_statistics_total_savings));
    }

    @Test
    public void preAppSavingsAreSetChangedAndDeleted() {
        MainActivity main = AppDriver.startAsNewUser("otto@example.com", "8.00");
        float regular = cache().aggregatedTotalPaidAmounts.sum;
        float packsPerDay = Float.parseFloat(pref("pref_key_regularsavings_amountpackages"));
        // The start value controls live on the database-management screen opened from the drawer.
        AppDriver.openDrawerEntry(main, R.string.title_dbmanagement);
        View screen = contentFrameFragment(main).getView();
        assertTrue(contentFrameFragment(main) instanceof DatabaseManagementFragment);

        // set a value
        screen.findViewById(R.id.startvalue_card_button_set_value).performClick();
        enterInLatestDialog("50");
        // A value set without a date becomes a type 0 entry with transfer date 0 and counts in the
        // total.
        assertEquals(50f, firstOfType(0).pricePerPackage * firstOfType(0).packageAmount, 0.001f);
        assertEquals(0L, firstOfType(0).transferDate);
        assertEquals(regular + 50f, cache().aggregatedTotalPaidAmounts.sum, 0.001f);
        // Once a value exists, the change button is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.startvalue_card_button_change_value).getVisibility());

        // change the value
        screen.findViewById(R.id.startvalue_card_button_change_value).performClick();
        enterInLatestDialog("60");
        assertEquals(60f, firstOfType(0).pricePerPackage * firstOfType(0).packageAmount, 0.001f);
        // Changing the value edits the one entry instead of adding a second.
        assertEquals(1, storedTransfers(0).size());

        // change the date: three days before the first day in the app
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(cache().firstNonPreAppSavingsDate * 1000);
        day.add(Calendar.DAY_OF_YEAR, -3);
        screen.findViewById(R.id.startvalue_card_button_change_date).performClick();
        pickInLatestDatePicker(day);
        TransferData dated = firstOfType(0);
        // Dating the value turns it into daily packs at the current price, replacing the 60: three
        // days times packsPerDay packs at 8, so 24 for 1 pack a day.
        assertEquals(3 * packsPerDay, dated.packageAmount, 0.001f);
        assertEquals(8f, dated.pricePerPackage, 0.001f);
        // The stored date must fall on the picked day; only the day of year is compared.
        assertEquals(day.get(Calendar.DAY_OF_YEAR), dayOf(dated.transferDate).get(Calendar.DAY_OF_YEAR));
        assertEquals(1, storedTransfers(0).size());
        // The shown value starts with 24 times packsPerDay, that is 3 days at 8 per pack.
        assertTrue(((TextView) screen.findViewById(R.id.startvalue_card_currentvalue_value)).getText().toString()
                .startsWith(StringFormatHelper.formatCurrencyValue(24f * packsPerDay)));

        // delete
        screen.findViewById(R.id.startvalue_card_button_delete).performClick();
        AppDriver.idle();
        // Deleting removes the entry from cache and store and restores the total.
        assertNull(firstOfType(0));
        assertEquals(0, storedTransfers(0).size());
        assertEquals(regular, cache().aggregatedTotalPaidAmounts.sum, 0.001f);

        // set a date: the picker opens on the day before the first day in the app
        screen.findViewById(R.id.startvalue_card_button_set_date).performClick();
        // null keeps the date the picker opened on, so one day's packs are booked, worth 8 times
        // packsPerDay.
        pickInLatestDatePicker(null);
        assertEquals(packsPerDay, firstOfType(0).packageAmount, 0.001f);
        assertEquals(regular + 8f * packsPerDay, cache().aggregatedTotalPaidAmounts.sum, 0.001f);
    }

    /** The undated start value's row, shown in a row that held a dated entry, opens nothing. */
    @Test
    public void anUndatedRowScrolledIntoAReusedRowOpensNothing() {
        MainActivity main = AppDriver.startAsNewUser("rita@example.com", "8.00");
        // Four +1 entries, with the regular entry and the start value, make the list longer than
        // the short viewport used below.
        for (int i = 0; i < 4; i++) {
            main.findViewById(R.id.main_floating_plusone).performClick();
            AppDriver.idle();
        }
        AppDriver.openDrawerEntry(main, R.string.title_dbmanagement);
        contentFrameFragment(main).getView().findViewById(R.id.startvalue_card_button_set_value).performClick();
        enterInLatestDialog("50");
        // Goes back to the summary screen, where the tabs are.
        AppDriver.openDrawerEntry(main, R.string.title_summary);
        selectTab(main, MainActivity.FRAGMENT_INDEX_TRANSFERS);

        // a short list: scrolling to its end shows the last rows in the rows of the first
        RecyclerView list = (RecyclerView) fragmentOf(main, TransferItemsFragment.class).getView();
        // Lays the list out only 200 pixels tall, so few rows exist and scrolling rebinds them to
        // later entries.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 200);
        // Six scrolls of 100 pixels move towards the end, binding the last rows into reused
        // holders.
        for (int i = 0; i < 6; i++) {
            list.scrollBy(0, 100);
        }
        // The undated row must open no dialog, so the latest dialog stays the one from before the
        // tap; tapRow fails if no type 0 row is on screen.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapRow(list, 0);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A price that is no number, such as a lone decimal point, counts as 0 like an empty one. */
    @Test
    public void aPriceThatIsNoNumberCountsAsZero() {
        MainActivity main = AppDriver.startAsNewUser("hugo@example.com", "8.00");
        AppDriver.openDrawerEntry(main, R.string.title_settings);
        SettingsFragment settings = (SettingsFragment) contentFrameFragment(main);

        ((EditTextPreference) settings.findPreference("pref_key_packageprice_price")).setText(".");
        AppDriver.idle();

        // After idle the stored text must read 0.00, the same as for an empty price.
        assertEquals("0.00", pref("pref_key_packageprice_price"));
    }

    /** Leaving the settings screen applies a changed price to the summary. */
    @Test
    public void settingsAreWrittenToTheUserAndReachTheSummaryWhenLeft() {
        MainActivity main = AppDriver.startAsNewUser("sara@example.com", "8.00");
        float packsPerDay = Float.parseFloat(pref("pref_key_regularsavings_amountpackages"));
        // Before any change, the daily status shows 8 per pack times the daily packs.
        assertTrue(text(main, R.id.daily_status_text_status).contains(StringFormatHelper.formatCurrencyValue(8f * packsPerDay)));
        AppDriver.openDrawerEntry(main, R.string.title_settings);
        SettingsFragment settings = (SettingsFragment) contentFrameFragment(main);

        ((EditTextPreference) settings.findPreference("pref_key_packageprice_price")).setText("9.5");
        ((ListPreference) settings.findPreference("pref_key_additionalsavings_amountpackages")).setValue("2");
        AppDriver.idle();

        // The price is stored back with two decimals, 9.5 becoming 9.50.
        assertEquals("9.50", pref("pref_key_packageprice_price"));
        // The settings are also written to the user document under SETTINGS, with the changed
        // price and packs and the daily-savings flag on.
        SettingsData stored = userDocument().get(SettingsFragment.SETTINGS, SettingsData.class);
        assertEquals(9.5f, stored.getPricePerPackage(), 0.001f);
        assertEquals(2f, stored.getPacksAdditional(), 0.001f);
        assertTrue(stored.isDailySavingsEnabled());

        // Leaving settings for the summary is what makes the daily status show 9.5 times the daily
        // packs.
        AppDriver.openDrawerEntry(main, R.string.title_summary);
        assertTrue(text(main, R.id.daily_status_text_status).contains(StringFormatHelper.formatCurrencyValue(9.5f * packsPerDay)));
    }

    @Test
    public void chartsShowTheStoredTransfersAndAchievementsAndOpenTheirDetails() {
        MainActivity main = AppDriver.startAsNewUser("carl@example.com", "8.00");
        main.findViewById(R.id.main_floating_plusone).performClick();
        AppDriver.idle();
        // A custom goal of 500 named bike, inserted through the helper instead of the screens.
        CustomAchievementData bike = new CustomAchievementData();
        bike.amount = 500f;
        bike.description = "bike";
        CustomAchievementsDbHelper.getInstance(main).insertEntry(bike, AppDriver.MUST_SUCCEED);
        AppDriver.idle();
        float total = cache().aggregatedTotalPaidAmounts.sum;
        // regular is the value of the type 1 entry, which the daily chart's second data set must
        // add up to.
        float regular = firstOfType(1).pricePerPackage * firstOfType(1).packageAmount;
        selectTab(main, MainActivity.FRAGMENT_INDEX_CHARTS);
        View charts = fragmentOf(main, ChartsFragment.class).getView();

        CombinedChart totalChart = charts.findViewById(R.id.chart_total_savings);
        CombinedData totalData = totalChart.getData();
        List<Entry> line = entries(totalData.getLineData().getDataSets().get(0));
        // The total line ends at the current total.
        assertEquals(total, line.get(line.size() - 1).getY(), 0.001f);
        // the cocktail (10) is reached by 8 + 8
        List<Entry> stars = entries(totalData.getBubbleData().getDataSets().get(0));
        assertFalse(stars.isEmpty());

        LineChart dailyChart = charts.findViewById(R.id.chart_daily_savings);
        // The daily chart's first data set sums every booking, its second only the regular entry.
        assertEquals(total, sumOfY(entries(dailyChart.getData().getDataSets().get(0))), 0.001f);
        assertEquals(regular, sumOfY(entries(dailyChart.getData().getDataSets().get(1))), 0.001f);

        CombinedChart forecast = charts.findViewById(R.id.chart_forecast_custom_achievements);
        assertEquals(View.VISIBLE, forecast.getVisibility());
        // The forecast's first star is the bike goal at 500, carrying an AchievementCustom with
        // the goal's database id.
        BubbleEntry bikeStar = (BubbleEntry) forecast.getData().getBubbleData().getDataSets().get(0).getEntryForIndex(0);
        assertEquals(500f, bikeStar.getY(), 0.001f);
        assertEquals(bike.id, ((AchievementCustom) bikeStar.getData()).getDatabaseId());
        // The forecast's second line runs from the current total to the 500 goal.
        List<Entry> forecastLine = entries(forecast.getData().getLineData().getDataSets().get(1));
        assertEquals(total, forecastLine.get(0).getY(), 0.001f);
        assertEquals(500f, forecastLine.get(1).getY(), 0.001f);

        // the marker opens the details of a reached achievement and of a goal
        BubbleEntry star = (BubbleEntry) stars.get(0);
        // Refreshing the marker on a star starts a details activity; getNextStartedActivity
        // consumes that intent, so the peek below sees the one started for the goal.
        totalChart.getMarker().refreshContent(star, new Highlight(star.getX(), star.getY(), 1));
        assertEquals(AchievementDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        forecast.getMarker().refreshContent(bikeStar, new Highlight(bikeStar.getX(), bikeStar.getY(), 2));
        Intent next = shadowOf(main).peekNextStartedActivity();
        assertEquals(CustomAchievementDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The goal's details screen, built from that intent, must stay open.
        CustomAchievementDetailsActivity details = AppDriver.follow(main, CustomAchievementDetailsActivity.class).get();
        assertFalse(details.isFinishing());
    }

    /** Nothing is booked for a zero amount, a zero +1 price or a pre-app date that is not before the first day. */
    @Test
    public void zeroAmountsAndLatePreAppDatesBookNothing() {
        MainActivity main = AppDriver.startAsNewUser("nils@example.com", "8.00");
        // The count before the three attempts; none of them may change it.
        int stored = cache().allTransferEntries.size();

        main.findViewById(R.id.main_floating_plusone).performLongClick();
        AlertDialog plusOne = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) plusOne.findViewById(R.id.dialog_plus_one_pack_price_text)).setText("0");
        plusOne.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        selectTab(main, MainActivity.FRAGMENT_INDEX_TRANSFERS);
        main.findViewById(R.id.main_floating_add_transaction).performClick();
        AddTransactionActivity add = AppDriver.follow(main, AddTransactionActivity.class).get();
        ((EditText) add.findViewById(R.id.addtransaction_card_input_amount)).setText("0.001");
        shadowOf(add).clickMenuItem(R.id.action_custom_achievement_save);
        AppDriver.idle();
        assertFalse(add.isFinishing());

        AppDriver.openDrawerEntry(main, R.string.title_dbmanagement);
        contentFrameFragment(main).getView().findViewById(R.id.startvalue_card_button_set_date).performClick();
        // Picks the first day in the app itself, which is not before it, so no start value is
        // booked.
        pickInLatestDatePicker(dayOf(cache().firstNonPreAppSavingsDate));

        assertEquals(stored, cache().allTransferEntries.size());
        // The store is summed over all four types so it can be compared with the cache count.
        assertEquals(stored, storedTransfers(0).size() + storedTransfers(1).size() + storedTransfers(2).size() + storedTransfers(3).size());
    }

    /** The total chart: a dated start value ramps from 0 up to the day before the next entry, then sums run on. */
    @Test
    public void totalChartRampsADatedStartValueAndSumsPerDay() {
        // Day 20000 in epoch seconds; the three entries are listed newest first.
        long day = 20000L * 86400L;
        List<TransferData> newestFirst = Arrays.asList(
                transfer(2, day + 10 * 86400L + 60, 5f, 1f),
                transfer(1, day + 10 * 86400L, 8f, 1f),
                transfer(0, day, 8f, 4f));

        // Keys are day numbers since the epoch. The start value of 8 times 4 is 32 and ramps from
        // 0 on day 20000 to 32 on day 20009, the day before the next entry. Day 20010 adds the
        // regular 8 and the +1 of 5: 32 + 8 + 5 = 45. Only these three days get keys.
        TreeMap<Long, Float> totals = ChartsFragment.getTotalPaidChartEntries(newestFirst);

        assertEquals(3, totals.size());
        assertEquals(0f, totals.get(20000L), 0.001f);
        assertEquals(32f, totals.get(20009L), 0.001f);
        assertEquals(45f, totals.get(20010L), 0.001f);
    }

    // --- helpers ---

    private static DatabaseCache cache() {
        // The cache is one shared instance, so tests read the same object the app updates.
        return DatabaseCacheHolder.Instance.DatabaseCache;
    }

    /**
     * Returns the first entry of the type in the cache's list order, or null when there is none,
     * which several asserts rely on.
     */
    private static TransferData firstOfType(int type) {
        for (TransferData t : cache().allTransferEntries) {
            if (t.transferType == type) return t;
        }
        return null;
    }

    /**
     * Builds an unsaved entry for feeding chart code directly; dates are in seconds.
     */
    private static TransferData transfer(int type, long date, float price, float amount) {
        TransferData t = new TransferData();
        t.transferType = type;
        t.transferDate = date;
        t.pricePerPackage = price;
        t.packageAmount = amount;
        return t;
    }

    /**
     * Reads a preference as the string it is stored as, or null when the key is unset.
     */
    private static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).getString(key, null);
    }

    private static String text(MainActivity main, int id) {
        // The summary fragment is looked up among the activity's fragments, so this works while it
        // sits on a tab.
        Fragment summary = fragmentOf(main, MainFragment.class);
        return ((TextView) summary.getView().findViewById(id)).getText().toString();
    }

    private static DocumentSnapshot userDocument() {
        // The Firestore get completes only after idle; getResult then throws if the read failed.
        Task<DocumentSnapshot> task = RootDbHelper.getCurrentUserDocument(FirebaseFirestore.getInstance()).get();
        AppDriver.idle();
        return task.getResult();
    }

    private static List<TransferData> storedTransfers(int type) {
        // Reads the whole transfers collection from Firestore, not from the cache, then keeps one
        // type, so tests can check that both sides agree.
        Task<com.google.firebase.firestore.QuerySnapshot> task = TransfersDbHelper.getTransfersCollection(FirebaseFirestore.getInstance()).get();
        AppDriver.idle();
        List<TransferData> ofType = new ArrayList<>();
        for (TransferData t : task.getResult().toObjects(TransferData.class)) {
            if (t.transferType == type) ofType.add(t);
        }
        return ofType;
    }

    private static void selectTab(MainActivity main, int index) {
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(index).select();
        AppDriver.idle();
    }

    private static Fragment contentFrameFragment(MainActivity main) {
        // The screen opened from the drawer sits in content_frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static <T extends Fragment> T fragmentOf(MainActivity main, Class<T> type) {
        // Returns the first attached fragment of the class and throws AssertionError when none is
        // attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView transferList(MainActivity main) {
        RecyclerView list = (RecyclerView) fragmentOf(main, TransferItemsFragment.class).getView();
        // Measures and lays out the list at 1080 by 1920 pixels so its rows exist as child views
        // that can be tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Taps the first row showing an entry of this type. */
    private static void tapRow(RecyclerView list, int type) {
        tapRow(list, type, null);
    }

    /** Taps the first row showing an entry of this type with this note (any note if null). */
    private static void tapRow(RecyclerView list, int type, String note) {
        // Only attached child rows are searched, so an entry scrolled out of view cannot be
        // tapped.
        for (int i = 0; i < list.getChildCount(); i++) {
            MyTransferItemRecyclerViewAdapter.ViewHolder holder = (MyTransferItemRecyclerViewAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (holder.mItem.transferType == type && (note == null || note.equals(holder.mItem.note))) {
                holder.itemView.performClick();
                AppDriver.idle();
                return;
            }
        }
        // No matching row on screen fails the test.
        throw new AssertionError("no row of type " + type);
    }

    static void enterInLatestDialog(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Expects the dialog's custom view to hold the input as its first child; the OK button
        // then applies the value.
        EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        input.setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static void pickInLatestDatePicker(Calendar day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // With null the picker keeps the date it opened on. Calendar and DatePickerDialog both
        // count months from 0, so the month passes through unchanged.
        if (day != null) {
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /**
     * Converts stored seconds to a Calendar in the default time zone.
     */
    private static Calendar dayOf(long seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        return c;
    }

    /**
     * Copies a chart data set's entries in index order.
     */
    private static List<Entry> entries(IBarLineScatterCandleBubbleDataSet<? extends Entry> set) {
        List<Entry> list = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) list.add(set.getEntryForIndex(i));
        return list;
    }

    private static float sumOfY(List<Entry> entries) {
        float sum = 0;
        for (Entry e : entries) sum += e.getY();
        return sum;
    }
}
