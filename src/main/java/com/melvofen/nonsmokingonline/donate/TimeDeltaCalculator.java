/*
 * Decides from stored timestamps whether a new contribution is due and how much spending counts
 * toward it. The last donation time comes from DonationDataDbHelper, and the first savings date
 * and transfer entries come from a shared cache. All of these are in seconds and are turned into
 * Calendar milliseconds. calculateContributionPossibility compares a cutoff taken monthsDelta × 31
 * days back with those dates, using year and day of year. calculateTotalAmountStartCalendar picks
 * the start of the counted period, and getMonthsDelta and getTotalAmountSinceCalendar measure from
 * that start.
 */
package com.melvofen.nonsmokingonline.donate;

import android.util.Log;

import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.data.DonationDataDbHelper;
import com.melvofen.nonsmokingonline.data.TransferData;

import java.util.Calendar;
import java.util.List;

public class TimeDeltaCalculator {

    public enum TimeDeltaResult
    {
        NeverContributedAndFirstSavingDateTooNear,
        AlreadyContributedLastTime,
        ContributionPossible
    }

    public static String TAG = "TimeDeltaCalculator";

    /**
     * Only the calendar day is compared, not the time of day. A stored first savings date of 0
     * always gives the "too near" result.
     */
    public TimeDeltaResult calculateContributionPossibility(int monthsDelta)
    {
        Calendar lastContributableCalendar = createLastContributedCalendar();

        Calendar firstSavingDate = Calendar.getInstance();
        firstSavingDate.setTimeInMillis(DatabaseCacheHolder.Instance.DatabaseCache.firstSavingsDate * 1000);

        Calendar monthNeededCalendar = Calendar.getInstance();
        monthNeededCalendar.setTimeInMillis(System.currentTimeMillis());
        // Each month is counted as 31 days
        monthNeededCalendar.add(Calendar.HOUR, (31 * monthsDelta) * -24);

        Log.d(TAG, "Timestamp-Calendars: LastContributed={" + lastContributableCalendar + "}, FirstSavings={" + firstSavingDate + "}, OneMonthAgo={" + monthNeededCalendar + "}");

        if (DatabaseCacheHolder.Instance.DatabaseCache.firstSavingsDate == 0 ||
                (
                        lastContributableCalendar == null
                        && ((monthNeededCalendar.get(Calendar.DAY_OF_YEAR) < firstSavingDate.get(Calendar.DAY_OF_YEAR)
                        && monthNeededCalendar.get(Calendar.YEAR) == firstSavingDate.get(Calendar.YEAR))
                        || monthNeededCalendar.get(Calendar.YEAR) < firstSavingDate.get(Calendar.YEAR)))) {
            return TimeDeltaResult.NeverContributedAndFirstSavingDateTooNear;
        }

        // && binds tighter than ||, so contribution is possible when there is no donation, or when
        // the cutoff is on or after the donation day in the same year, or when the cutoff falls in
        // a later year.
        if (lastContributableCalendar == null
        || monthNeededCalendar.get(Calendar.DAY_OF_YEAR) >= lastContributableCalendar.get(Calendar.DAY_OF_YEAR)
        && monthNeededCalendar.get(Calendar.YEAR) == lastContributableCalendar.get(Calendar.YEAR)
        || monthNeededCalendar.get(Calendar.YEAR) > lastContributableCalendar.get(Calendar.YEAR))
        {
            return TimeDeltaResult.ContributionPossible;
        }

        return TimeDeltaResult.AlreadyContributedLastTime;
    }

    /**
     * With no donation, or with the last donation more than 366 days ago, the start is the later
     * of the first savings date and 366 days ago. Otherwise the start is the last donation.
     */
    public Calendar calculateTotalAmountStartCalendar()
    {
        Calendar lastContributableCalendar = createLastContributedCalendar();

        Calendar monthMinusOneCalendar = Calendar.getInstance();
        monthMinusOneCalendar.setTimeInMillis(System.currentTimeMillis());
        // 366 days back
        monthMinusOneCalendar.add(Calendar.HOUR, 366 * -24);

        Calendar firstSavingDate = Calendar.getInstance();
        firstSavingDate.setTimeInMillis(DatabaseCacheHolder.Instance.DatabaseCache.firstSavingsDate * 1000);

        Calendar fromCalendar = null;

        if (lastContributableCalendar == null
                || monthMinusOneCalendar.getTimeInMillis() > lastContributableCalendar.getTimeInMillis()) {
            if (firstSavingDate.getTimeInMillis() > monthMinusOneCalendar.getTimeInMillis()) {
                fromCalendar = firstSavingDate;
            } else {
                fromCalendar = monthMinusOneCalendar;
            }
        } else {
            fromCalendar = lastContributableCalendar;
        }

        return fromCalendar;
    }

    /**
     * Adds one month at a time until the result reaches now, then returns the additions minus one.
     * Starting 2.5 months ago, the steps land 1.5 months ago, 0.5 months ago and then in the
     * future, so the result is 2. A start less than a month ago, or in the future, gives 0.
     */
    public int getMonthsDelta(Calendar startCalendar)
    {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());
        Calendar currentIncreasedByOne = Calendar.getInstance();
        currentIncreasedByOne.setTimeInMillis(startCalendar.getTimeInMillis());

        int monthCount = -1;
        do {
            monthCount++;
            currentIncreasedByOne.add(Calendar.MONTH, 1);
        } while (current.getTimeInMillis() > currentIncreasedByOne.getTimeInMillis());

        return monthCount;
    }

    /**
     * Sums price × package count over transfers strictly after the start second, so an entry
     * exactly at the start is excluded. An empty list gives 0.
     */
    public float getTotalAmountSinceCalendar(Calendar calendar){

        float amount = 0f;
        List<TransferData> listData = DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries;

        long fromSeconds = calendar.getTimeInMillis() / 1000l;

        for (TransferData data : listData) {

            if (data.transferDate > fromSeconds)
            {
                float dataAmount = data.pricePerPackage * data.packageAmount;
                amount += dataAmount;
            }
        }

        return amount;
    }

    /**
     * A stored value of 0 or less means no donation and gives null, which the methods above treat
     * as never having contributed.
     */
    public Calendar createLastContributedCalendar()
    {
        Calendar lastContributedCalendar = null;
        long lastDonationSeconds = DonationDataDbHelper.getLastDonatedDate();

        if (lastDonationSeconds > 0) {
            lastContributedCalendar = Calendar.getInstance();
            lastContributedCalendar.setTimeInMillis(lastDonationSeconds * 1000);
        }
        return lastContributedCalendar;
    }

}
