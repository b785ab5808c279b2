/*
 * Brings the savings records up to date each time the app starts. From the stored seconds
 * timestamp of the last start and the current time, it works out the calendar days in between.
 * When regular savings are switched on in the preferences, it inserts one type-1 transfer per
 * missing day through the transfers database helper. processAppStart hands off to
 * insertRegularEntries, which builds the list, and then to insertEntriesDbOperation, which writes
 * it and offers a retry dialog on failure. The new timestamp is written back on every finished
 * path except the early clock check and an insert error.
 */
package com.melvofen.nonsmokingonline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.data.OnInsertEntryResultListener;
import com.melvofen.nonsmokingonline.data.OnInsertRegularEntriesResultListener;
import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.data.SettingsData;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.melvofen.nonsmokingonline.data.TransfersDbHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppStartAction
{
    private static final String TAG = "AppStartAction";

    public void processAppStart(Context context, OnInsertRegularEntriesResultListener resultListener)
    {
        Log.d(TAG, "process app start action");

        synchronized (DatabaseCacheHolder.globalLocker)
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            // Both timestamps are in seconds. A missing preference reads as 0, which the check
            // below turns into a start two seconds ago.
            long lastStoredTimestamp = sharedPref.getLong("last_application_date", 0);
            long currentTimeStamp = System.currentTimeMillis()/1000;

            // Read here, before any insert, and combined with entriesAdded in the callback, so a
            // widget cache update alone is enough to report true.
            boolean cacheUpdatedFromWidget = CacheUpdater.isCacheUpdatedFromWidget();

            // A clock that has not moved forward since the stored start, for example after the
            // time was set back, ends with false and leaves the stored timestamp as it is, so the
            // next start still compares against the later value.
            if (currentTimeStamp <= lastStoredTimestamp)
            {
                // Safety precaution: current time is not after the stored one, return
                Log.d(TAG, "currentTimeStamp is smaller than lastStoredTimestamp, return. LastOpenTimestamp=" + lastStoredTimestamp + ", currentTimestamp=" + currentTimeStamp);
                resultListener.onSuccess(false);
                return;
            }

            if (lastStoredTimestamp <= 0)
            {
                Log.d(TAG, "lastOpenTimestamp <= 0, set it slightly smaller than the current one: " + currentTimeStamp);
                // On a first start the reference becomes now minus 2 seconds. This is the same
                // local day as now unless now is 00:00:01 or 00:00:00, when it falls on the
                // previous day and that day also gets an entry.
                lastStoredTimestamp = currentTimeStamp - 2L;
            }

            if (sharedPref.getBoolean("pref_key_regularsavings_enabled", false))
            {
                AchievementsCacheHolder.Instance.initiallyEvaluateAchievements(context);

                // Date of currentTimeStamp
                Calendar currentTime = Calendar.getInstance();
                currentTime.setTimeInMillis(currentTimeStamp * 1000L);
                Calendar currentDay = Calendar.getInstance();
                // set(..., 0, 0, 0) moves to local midnight but keeps the milliseconds of the
                // getInstance() moment. The later division by 1000 drops them, so transfer dates
                // are whole seconds at local midnight.
                currentDay.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

                // Date of lastTimeStamp
                Calendar lastOpenTime = Calendar.getInstance();
                lastOpenTime.setTimeInMillis(lastStoredTimestamp * 1000L);
                Calendar lastOpenDay = Calendar.getInstance();
                lastOpenDay.set(lastOpenTime.get(Calendar.YEAR), lastOpenTime.get(Calendar.MONTH), lastOpenTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

                // Only start processing if the current day is not before the last open day

                if (currentDay.get(Calendar.DAY_OF_YEAR) < lastOpenDay.get(Calendar.DAY_OF_YEAR) && currentDay.get(Calendar.YEAR) <= lastOpenDay.get(Calendar.YEAR))
                {
                    resultListener.onSuccess(false);
                    // The skip still stores the new timestamp, so the earlier day becomes the
                    // reference for the next start.
                    writeBackLastApplicationDate(context, currentTimeStamp);
                    // This skips applying regular entries when the current day lies before the last open day
                    return;
                }

                Log.d(TAG, "entering insertRegularEntries, LastOpenTimestamp=" + lastStoredTimestamp + ", currentTimestamp=" + currentTimeStamp);

                // Both calendars are passed as they are, and insertRegularEntries advances
                // lastOpenDay in place.
                insertRegularEntries(context, sharedPref, lastOpenDay, currentDay, new OnInsertRegularEntriesResultListener()
                {
                    @Override
                    public void onSuccess(boolean entriesAdded)
                    {
                        if (!entriesAdded && !cacheUpdatedFromWidget)
                        {
                            // Nothing added and no widget update, so nothing to reload
                            resultListener.onSuccess(false);
                        }
                        else
                        {
                            resultListener.onSuccess(true);
                        }

                        // The timestamp only advances after a successful insert. onError stores
                        // nothing, so the same days are built again on the next start.
                        writeBackLastApplicationDate(context, currentTimeStamp);
                    }

                    @Override
                    public void onError(Exception exception)
                    {
                        resultListener.onError(exception);
                    }
                });

                return; // Don't call result listener, as the async method insertRegularEntries "also" needs to call the result
            }

            // Also update the last application date if not using regular savings
            resultListener.onSuccess(false);
            // With regular savings off, the timestamp still moves forward, so days that pass while
            // the option is off are never filled in after it is switched on.
            writeBackLastApplicationDate(context, currentTimeStamp);
        }
    }

    /**
     * Builds one type-1 transfer per local calendar day from lastOpenDay through currentDay
     * inclusive, each with the package count and price set now, and passes the whole list on in a
     * single insert.
     */
    private void insertRegularEntries(final Context context, SharedPreferences sharedPref, Calendar lastOpenDay, Calendar currentDay, OnInsertRegularEntriesResultListener resultListener)
    {
        Log.d(TAG, "entered insertRegularEntries, lastOpenDay=" + lastOpenDay + ", currentDay=" + currentDay);

        TransfersDbHelper dbHelper = TransfersDbHelper.getInstance(context);

        // Both preferences are stored as strings, and the defaults give 1 package at price 0. A
        // value Float.parseFloat cannot read throws NumberFormatException, which nothing in this
        // class catches.
        float amountPackages = Float.parseFloat(sharedPref.getString("pref_key_regularsavings_amountpackages", "1"));
        float packagePrice = Float.parseFloat(sharedPref.getString("pref_key_packageprice_price", "0"));

        // Check if idempotency can be granted
        TransferData entry = dbHelper.readEntry(1, lastOpenDay.getTimeInMillis() / 1000L);

        // If a type-1 entry already exists at the last open day's midnight, that day is skipped.
        // For example, last open on the 3rd and now the 5th gives entries for the 4th and 5th
        // only.
        if (entry != null)
        {
            // Entry already exists on last open day, don't insert another one
            addDayToCalendar(lastOpenDay);
        }

        // Programmatically add all missing days up to and including the current day

        List<TransferData> regularEntries = new ArrayList<>();
        boolean entriesAdded = false;
        // Loops while lastOpenDay is not after currentDay, across a year end as well. Last open 31
        // Dec and now 1 Jan gives 31 Dec (year greater), then 1 Jan (same year, day 1 >= 1), and
        // stops at 2 Jan. If the only day was skipped above, the loop never runs and an empty list
        // goes on with entriesAdded false.
        while (currentDay.get(Calendar.DAY_OF_YEAR) >= lastOpenDay.get(Calendar.DAY_OF_YEAR) && currentDay.get(Calendar.YEAR) == lastOpenDay.get(Calendar.YEAR) ||
                currentDay.get(Calendar.YEAR) > lastOpenDay.get(Calendar.YEAR))
        {
            TransferData regularEntry = new TransferData();
            regularEntry.transferDate = lastOpenDay.getTimeInMillis() / 1000L;
            regularEntry.transferType = 1;
            regularEntry.packageAmount = amountPackages;
            regularEntry.pricePerPackage = packagePrice;
            regularEntry.note = "";

            regularEntries.add(regularEntry);

            Log.d(TAG, "insert entry for savedDate=" + regularEntry.transferDate);

            addDayToCalendar(lastOpenDay);
            entriesAdded = true;
        }

        // entriesAdded is true exactly when regularEntries is non-empty.

        // Insert them all at once
        insertEntriesDbOperation(context, resultListener, dbHelper, regularEntries, entriesAdded);
    }

    /**
     * Reports entriesAdded on success. On failure it shows a dialog: its retry button calls this
     * method again with the same arguments, and its exit button forwards the exception to the
     * listener.
     */
    private void insertEntriesDbOperation(final Context context, final OnInsertRegularEntriesResultListener resultListener, final TransfersDbHelper dbHelper, final List<TransferData> regularEntries, final boolean entriesAdded)
    {
        dbHelper.insertEntries(regularEntries, new OnInsertEntryResultListener()
        {
            @Override
            public void onSuccess()
            {
                Log.d(TAG, "Inserting TransferData to Firestore successful");

                resultListener.onSuccess(entriesAdded);
            }

            @Override
            public void onError(final Exception e)
            {
                // AlertDialog.Builder needs a context that can show a window, so this error path
                // relies on the context passed into processAppStart being an Activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.firebase_db_write_regular_data_header).setMessage(R.string.firebase_db_write_regular_data_text).setIcon(R.mipmap.ic_launcher_adaptive_round);

                builder.setPositiveButton(R.string.firebase_auth_login_question_try_again_button_repeat, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Retry reuses the same list, so this class builds no day twice, and each
                        // further failure opens a new dialog.
                        insertEntriesDbOperation(context, resultListener, dbHelper, regularEntries, entriesAdded);
                    }
                });

                builder.setNegativeButton(R.string.firebase_auth_login_question_try_again_button_exit, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        resultListener.onError(e);
                    }
                });

                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });
    }

    // Helper functions

    public void writeBackLastApplicationDate(Context context, final long currentTimeStamp)
    {
        // Writes the timestamp in seconds to the last_application_date preference, which the next
        // processAppStart reads, and to settings.lastApplicationDate of the current user's
        // document. Callers are never told whether the remote write succeeded.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(SettingsData.PREF_KEY_LAST_APPLICATION_DATE, currentTimeStamp).apply();
        FirebaseFirestore db = FirebaseUpdater.initFirestore();
        Map<String, Object> data = new HashMap<>();
        // The dotted field path updates only lastApplicationDate inside the settings map of the
        // user document, leaving its other settings fields in place.
        data.put("settings.lastApplicationDate", currentTimeStamp);

        // Firestore update fails when the document does not exist. That failure, like any other,
        // only produces a log warning.
        RootDbHelper.getCurrentUserDocument(db).update(data).addOnSuccessListener(new OnSuccessListener<Void>()
        {
            @Override
            public void onSuccess(Void aVoid)
            {
                Log.d(TAG, "Successfully updated remote db timestamp to " + currentTimeStamp);
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                Log.w(TAG, "Failed updating remote db timestamp to " + currentTimeStamp, e);
            }
        });
    }

    public static void addDayToCalendar(Calendar calendar)
    {
        // Calendar.add carries into the year, so adding to 31 Dec gives 1 Jan of the next year,
        // which the year comparisons in insertRegularEntries rely on.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
    }

}
