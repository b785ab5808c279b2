/*
 * Robolectric tests of how Firestore queries, merges and listeners behave as the app's DbHelpers
 * use them. They cover inserting and deleting transfers against the cached aggregates and the
 * user's total, ordering and filtering the ranking, and a partial settings update read back on a
 * new start. Each test resets AppDriver, signs in a new user and writes other users' documents
 * with seedUser. Results are collected through the small listener classes Result and Users after
 * AppDriver.idle has completed the pending tasks.
 */
package com.melvofen.nonsmokingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.caching.DatabaseCache;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.data.OnInsertEntryResultListener;
import com.melvofen.nonsmokingonline.data.OnTransferDataResultListener;
import com.melvofen.nonsmokingonline.data.OnUserDataResultListener;
import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.melvofen.nonsmokingonline.data.TransfersDbHelper;
import com.melvofen.nonsmokingonline.data.UserData;
import com.melvofen.nonsmokingonline.data.UsersDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Issue 4: the query, merge/update and listener rules of the Firestore replacement that the app's
 * jobs rest on, seen through the app's own DbHelpers.
 */
@RunWith(RobolectricTestRunner.class)
public class FirestoreRulesTest {

    /**
     * Seconds in a day, matching the second-based dates of transfers and user documents.
     */
    private static final long DAY = 24 * 3600;

    @Before
    public void setUp() {
        AppDriver.reset();
    }

    @Test
    public void transfersKeepTheCachedAggregatesAndMergeTheTotalIntoTheUserDocument() {
        MainActivity main = AppDriver.startAsNewUser("anna@example.com", "7.50");
        String uid = RootDbHelper.getCurrentUser().getUid();
        TransfersDbHelper transfers = TransfersDbHelper.getInstance(main);
        DatabaseCache cache = DatabaseCacheHolder.Instance.DatabaseCache;
        // The one regular transfer created by the first-run setup at a package price of 7.50.
        TransferData regular = cache.allTransferEntries.get(0);

        TransferData gift = new TransferData();
        gift.transferType = 3;
        gift.transferDate = regular.transferDate - 2 * DAY;
        // Type 3 with 2 packages at 5 adds 10 to the paid total. 7.5 + 10 = 17.5 over 2 entries,
        // while the regular aggregate stays 7.5 over 1.
        gift.packageAmount = 2;
        gift.pricePerPackage = 5;
        gift.note = "gift";
        Result inserted = new Result();
        transfers.insertEntry(gift, inserted);
        AppDriver.idle();
        assertTrue(inserted.success);
        assertEquals(17.5f, cache.aggregatedTotalPaidAmounts.sum, 0.001f);
        assertEquals(2, cache.aggregatedTotalPaidAmounts.count);
        assertEquals(7.5f, cache.aggregatedRegularAmounts.sum, 0.001f);
        assertEquals(1, cache.aggregatedRegularAmounts.count);
        // the merge of the cached total keeps the user document's settings and profile
        UserData anna = readRanking(0, null).get(0);
        assertEquals(uid, anna.getUserId());
        assertEquals(17.5f, anna.getTotalAmount(), 0.001f);
        assertTrue(anna.getLastOnlineDate() > 0);
        assertEquals("anna", anna.getProfileName());

        // read back without touching the cache: newest first (document ids "date-type")
        List<TransferData> stored = readTransfers(uid);
        assertEquals(2, stored.size());
        // The regular entry is newer than the gift by two days, so it comes first.
        assertEquals(regular.transferDate, stored.get(0).transferDate);
        assertEquals("gift", stored.get(1).note);
        assertEquals(2f, stored.get(1).packageAmount, 0.001f);

        // a delete finds the entry within three hours of the given date
        Result deleted = new Result();
        // The date given is an hour off the gift's date and still finds it. Afterwards the total,
        // the count, the stored entries and the user document's total are all back to the single
        // regular transfer.
        transfers.deleteEntry(3, gift.transferDate + 3600, deleted);
        AppDriver.idle();
        assertTrue(deleted.success);
        assertEquals(7.5f, cache.aggregatedTotalPaidAmounts.sum, 0.001f);
        assertEquals(1, cache.aggregatedTotalPaidAmounts.count);
        assertEquals(1, readTransfers(uid).size());
        assertEquals(7.5f, readRanking(0, null).get(0).getTotalAmount(), 0.001f);
    }

    @Test
    public void theRankingOrdersByTotalFiltersByCountryOrCurrencyAndDropsUsersOfflineTenDays() {
        AppDriver.startAsNewUser("anna@example.com", "7.50");
        String anna = RootDbHelper.getCurrentUser().getUid();
        long now = System.currentTimeMillis() / 1000;
        // Totals 120, 80, 50 and the new user's 7.5 give the order below. The 200 user is left out
        // after eleven days offline, and the user with no total field never matches the ordered
        // query.
        seedUser("at-low", 50, "AT", "EUR", now - DAY);
        seedUser("us-high", 120, "US", "USD", now - DAY);
        seedUser("at-mid", 80, "AT", "EUR", now - 9 * DAY);
        seedUser("at-gone", 200, "AT", "EUR", now - 11 * DAY);
        seedUser("no-total", null, "AT", "EUR", now);
        AppDriver.idle();

        assertEquals(Arrays.asList("us-high", "at-mid", "at-low", anna), ids(readRanking(0, null)));
        // the cache keeps every user the query returned, the long-offline one too; the one
        // without a total is not returned by the ordered query at all
        Map<String, UserData> cached = DatabaseCacheHolder.Instance.DatabaseCache.allUserEntries;
        assertTrue(cached.containsKey("at-gone"));
        assertFalse(cached.containsKey("no-total"));

        // Mode 1 filters by the country of the given locale. Only the two recent Austrian users
        // remain, as the third is offline too long.
        assertEquals(Arrays.asList("at-mid", "at-low"), ids(readRanking(1, new Locale("de", "AT"))));
        // Robolectric's default locale is en-US, so the device currency is USD
        assertEquals(Arrays.asList("us-high", anna), ids(readRanking(2, null)));

        // no user in that country: onError(null)
        Users none = new Users();
        // With no user in France the listener gets onError with a null exception instead of
        // onSuccess with an empty list.
        UsersDbHelper.getInstance().readAllUserData(1, new Locale("fr", "FR"), none);
        AppDriver.idle();
        assertTrue(none.failed);
        assertNull(none.error);
    }

    @Test
    public void aDottedSettingsUpdateKeepsTheOtherSettings() {
        MainActivity main = AppDriver.startAsNewUser("anna@example.com", "7.50");
        String uid = RootDbHelper.getCurrentUser().getUid();
        long lastUse = System.currentTimeMillis() / 1000 - 3 * DAY;

        // Writes a last use three days back into the user document's settings.
        new AppStartAction().writeBackLastApplicationDate(main, lastUse);
        AppDriver.idle();

        Users selected = new Users();
        // The id of a document that does not exist is dropped, so only one user comes back.
        UsersDbHelper.getInstance().readSelectedUserData(Arrays.asList(uid, "nobody"), selected);
        AppDriver.idle();
        assertEquals(1, selected.users.size());
        assertEquals(lastUse, selected.users.get(0).getLastOnlineDate());

        // a new start of the app reads the settings back from the user document
        CacheUpdater.clearCache();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        prefs.edit().clear().commit();
        // A one-element array lets the anonymous listener record the call.
        final boolean[] loaded = new boolean[1];
        FirebaseUpdater.updateFirebaseUserAndCache(main, false, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser user) {
                loaded[0] = true;
            }

            @Override
            public void onFirebaseNoUserSignedIn() {
            }

            @Override
            public void onFirebaseDataError(Exception exception) {
            }
        });
        AppDriver.idle();
        assertTrue(loaded[0]);
        assertEquals(lastUse, prefs.getLong("last_application_date", 0));
        assertEquals(7.5f, Float.parseFloat(prefs.getString("pref_key_packageprice_price", "0")), 0.001f);
        assertTrue(Float.parseFloat(prefs.getString("pref_key_regularsavings_amountpackages", "0")) > 0);
    }

    // ---- helpers ----

    /** Another user's document as the app writes it on that user's device. */
    private static void seedUser(String uid, Integer total, String country, String currency, long lastOnline) {
        // The total is written only when given and stored as a float. The starting date is 30 days
        // before the last online time, and the display name is the uid.
        Map<String, Object> user = new HashMap<>();
        if (total != null) user.put(TransfersDbHelper.ENTRY_TOTAL_SAVINGS_CACHE, total.floatValue());
        user.put(TransfersDbHelper.ENTRY_STARTING_DATE_CACHE, lastOnline - 30 * DAY);
        Map<String, Object> dynamic = new HashMap<>();
        dynamic.put("displayName", uid);
        user.put("profiledynamic", dynamic);
        Map<String, Object> locale = new HashMap<>();
        locale.put("country", country);
        locale.put("currencyCode", currency);
        user.put("profilelocale", locale);
        Map<String, Object> settings = new HashMap<>();
        settings.put("pricePerPackage", 6.0f);
        settings.put("lastApplicationDate", lastOnline);
        user.put("settings", settings);
        RootDbHelper.getUserDocument(FirebaseFirestore.getInstance(), uid).set(user);
    }

    private static List<UserData> readRanking(int mode, Locale locale) {
        Users users = new Users();
        UsersDbHelper.getInstance().readAllUserData(mode, locale, users);
        AppDriver.idle();
        // A null list means onSuccess never ran, and the message then shows the error received.
        assertNotNull("ranking failed: " + users.error, users.users);
        return users.users;
    }

    private static List<TransferData> readTransfers(String uid) {
        final List<List<TransferData>> result = new ArrayList<>();
        TransfersDbHelper.getInstance(AppDriver.context()).readAllEntries(uid, false, new OnTransferDataResultListener() {
            @Override
            public void onSuccess(List<TransferData> resultArrayList) {
                result.add(resultArrayList);
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        AppDriver.idle();
        // If the callback never ran, the list is empty and this get throws.
        return result.get(0);
    }

    private static List<String> ids(List<UserData> users) {
        List<String> ids = new ArrayList<>();
        for (UserData user : users) ids.add(user.getUserId());
        return ids;
    }

    /**
     * Records success, and turns any error into an AssertionError so the test fails at once.
     */
    private static final class Result implements OnInsertEntryResultListener {
        boolean success;

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onError(Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Keeps the list from onSuccess, or marks failure and keeps the exception, which may be null.
     */
    private static final class Users implements OnUserDataResultListener {
        List<UserData> users;
        boolean failed;
        Exception error;

        @Override
        public void onSuccess(List<UserData> resultArrayList) {
            users = resultArrayList;
        }

        @Override
        public void onError(Exception e) {
            failed = true;
            error = e;
        }
    }
}
