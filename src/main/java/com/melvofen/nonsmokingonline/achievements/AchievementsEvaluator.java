/*
 * Marks achievements as reached by walking the transfer list from its last entry toward index 0,
 * and the donation list from index 0 upward. Each method takes one achievement type's items from
 * the container and keeps a running total and a cursor that carry over from item to item. For each
 * item it stops at the entry where the total first meets the item's threshold, sets a reached date
 * there and passes the item to the container's evaluate. Because the cursor only moves forward,
 * items are matched in list order. Dates are handled as seconds, 86400 to a day.
 */
package com.melvofen.nonsmokingonline.achievements;

import com.melvofen.nonsmokingonline.data.DonationData;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.melvofen.nonsmokingonline.donate.DonationSkus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds no state; every running total is a local variable, so one instance can serve any number of
 * calls.
 */
public class AchievementsEvaluator {

    /**
     * Transfers are summed from the last index toward index 0. index and totalAmount carry over
     * between items, so each item resumes where the previous one stopped. The items are therefore
     * sorted by ascending threshold first, since the creator adds them grouped by category. Items
     * still pending when the entries run out are not evaluated here.
     */
    public void evaluateTotalPaidAmountBased(AchievementsContainer achievementsContainer,
                                             List<TransferData> allTransferEntries) {
        List<AchievementBase> items = achievementsContainer.getAll(AchievementType.TotalAmountSaved);
        Collections.sort(items, new Comparator<AchievementBase>() {
            @Override
            public int compare(AchievementBase o1, AchievementBase o2) {
                return Float.compare(o1.getThresholdMoneyValue(), o2.getThresholdMoneyValue());
            }
        });
        AchievementBase item;
        // Starts at the last entry; an empty list gives -1, so the inner loop never runs and no
        // item is reached.
        int index = allTransferEntries.size() - 1;
        TransferData transferData;
        float totalAmount = 0;

        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            while (index >= 0) {
                transferData = allTransferEntries.get(index);
                // The test includes this entry's amount, so the crossing entry is the one that
                // carries the total to or past the threshold; for example, an earlier total of 40,
                // an entry worth 30 and a threshold of 60 are reached in this entry.
                if (transferData.packageAmount * transferData.pricePerPackage + totalAmount
                        >= item.getThresholdMoneyValue()) {
                    // index > 0 guarantees that the newer entry at index - 1 exists. The reached
                    // date is the period start plus (threshold - earlier total) / period amount of
                    // the period's length, minus one. For example, a 10-day period worth 100 with
                    // threshold 50 and nothing before gives the start plus 5 days, minus one second.
                    if (transferData.transferType == 0 && transferData.transferDate > 0 && index > 0) {
                        // the following transfer marks the end of this period
                        TransferData nextTransfer = allTransferEntries.get(index - 1);

                        // adjust date to best approximate where threshold was reached
                        item.setReachedDate(transferData.transferDate
                                + (long) ((nextTransfer.transferDate
                                - transferData.transferDate)
                                * (item.getThresholdMoneyValue() - totalAmount)
                                / (transferData.packageAmount
                                * transferData.pricePerPackage)) - 1);
                    } else {
                        // Without a later entry to bound the period, or for other types or dates,
                        // the entry's own date is used unchanged.
                        item.setReachedDate(transferData.transferDate);
                    }
                    achievementsContainer.evaluate(item);
                    // Breaking before index-- leaves the cursor on the crossing entry and keeps
                    // its amount out of totalAmount, so the next, higher threshold can also be
                    // reached within the same entry.
                    break;
                }
                totalAmount += transferData.packageAmount * transferData.pricePerPackage;
                index--;
            }
        }
    }

    /**
     * Type 0 entries with a positive date and a later entry add the whole days between the two
     * dates, and each type 1 entry adds one; every other entry adds nothing to the count or to
     * totalPaid. Items are taken in the container's order, unsorted. When a threshold is reached,
     * the item's money threshold is overwritten with the amount paid up to that point.
     */
    public void evaluateRegularCountBased(AchievementsContainer achievementsContainer,
                                          List<TransferData> allTransferEntries) {
        List<AchievementBase> items = achievementsContainer.getAll(AchievementType.RegularCountSaved);
        AchievementBase item;
        int index = allTransferEntries.size() - 1;
        int totalRegularCount = 0;
        TransferData transferData;
        float totalPaid = 0;

        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            while (index >= 0) {
                transferData = allTransferEntries.get(index);
                if (transferData.transferType == 0 && transferData.transferDate > 0 && index > 0) {
                    // the following transfer marks the end of this period
                    TransferData nextTransfer = allTransferEntries.get(index - 1);

                    // Whole days by integer division, e.g. a span of 864000 seconds gives 10 and a
                    // span of 90000 gives 1.
                    long dayDiff = (nextTransfer.transferDate - transferData.transferDate)
                            / (86400);

                    // With nothing counted before, a 10-day period and threshold 5 set the reached
                    // date to the start plus 864000 * 4 / 10 seconds, 4 days in, and the money
                    // threshold to totalPaid plus the period amount / 10 * 5, half the period.
                    if (totalRegularCount + dayDiff >= item.getThresholdCount()) {
                        // adjust date to best approximates where threshold was reached
                        item.setReachedDate(transferData.transferDate
                                + ((nextTransfer.transferDate - transferData.transferDate)
                                * (item.getThresholdCount() - 1) / (dayDiff)));

                        // adjust threshold as it is approximately at the where threshold was reached
                        item.setThresholdMoneyValue(
                                totalPaid + ((transferData.packageAmount * transferData.pricePerPackage)
                                        / dayDiff * item.getThresholdCount()));

                        achievementsContainer.evaluate(item);
                        break;
                    }
                    // Only a period that did not reach the threshold adds to the totals; the
                    // shared index-- below then moves on.
                    totalPaid += transferData.packageAmount * transferData.pricePerPackage;
                    totalRegularCount += dayDiff;
                } else if (transferData.transferType == 1) {
                    // A type 1 entry counts as one, so after two counted, a threshold of 3 is met
                    // here.
                    if (totalRegularCount + 1 >= item.getThresholdCount()) {
                        item.setReachedDate(transferData.transferDate);

                        // adjust threshold at where threshold was reached
                        item.setThresholdMoneyValue(totalPaid +
                                (transferData.packageAmount * transferData.pricePerPackage));

                        achievementsContainer.evaluate(item);
                        break;
                    }
                    totalPaid += transferData.packageAmount * transferData.pricePerPackage;
                    totalRegularCount += 1;
                }
                // Reached only when this entry met no threshold, so non-matching types, and a type
                // 0 entry at index 0, are passed over.
                index--;
            }
        }
    }

    /**
     * Only type 2 entries count, each adding its package amount rather than one, and totalPaid
     * sums type 2 amounts only. For example, entries of 4 and then 3 packages reach a threshold of
     * 6 in the second entry, and the money threshold becomes the amount of both.
     */
    public void evaluateAdditionalCountBased(AchievementsContainer achievementsContainer,
                                             List<TransferData> allTransferEntries) {
        List<AchievementBase> items = achievementsContainer.getAll(AchievementType.AdditionalCountSaved);
        AchievementBase item;
        int index = allTransferEntries.size() - 1;
        float totalCount = 0;
        TransferData transferData;
        float totalPaid = 0;

        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            while (index >= 0) {
                transferData = allTransferEntries.get(index);
                if (transferData.transferType == 2) {
                    if (totalCount + transferData.packageAmount >= item.getThresholdCount()) {
                        item.setReachedDate(transferData.transferDate);

                        // adjust threshold at where threshold was reached
                        item.setThresholdMoneyValue(totalPaid +
                                (transferData.packageAmount * transferData.pricePerPackage));

                        achievementsContainer.evaluate(item);
                        break;
                    }
                    totalPaid += transferData.packageAmount * transferData.pricePerPackage;
                    totalCount += transferData.packageAmount;
                }
                index--;
            }
        }
    }

    /**
     * The first pass finds the peak running total and gives it to each custom item. The second
     * pass repeats the paid-amount walk of evaluateTotalPaidAmountBased with its own total, in the
     * container's order and without sorting.
     */
    public void evaluateCustom(AchievementsContainer achievementsContainer,
                               List<TransferData> allTransferEntries) {
        List<AchievementBase> items = achievementsContainer.getAll(AchievementType.Custom);

        float totalPaid = 0;
        float highestPaidAmount = 0;
        float currentAmount;
        int index;

        for (index = allTransferEntries.size() - 1; index >= 0; index--) {
            TransferData transferData = allTransferEntries.get(index);
            currentAmount = transferData.packageAmount * transferData.pricePerPackage;

            totalPaid += currentAmount;
            // Keeps the peak of the running total, not the final one: amounts 50, -20, 10 end at
            // 40 but peak at 50.
            highestPaidAmount = Math.max(totalPaid, highestPaidAmount);
        }

        AchievementCustom item;
        TransferData transferData;
        float localTotalPaid = 0;
        // Resets the cursor for the second pass; localTotalPaid starts at 0, apart from totalPaid.
        index = allTransferEntries.size() - 1;

        for (int i = 0; i < items.size(); i++) {
            item = (AchievementCustom) items.get(i);
            // Set before the walk, so every item receives it whether or not its threshold is
            // reached.
            item.setHighestPaidAmount(highestPaidAmount);
            while (index >= 0) {
                transferData = allTransferEntries.get(index);
                if (transferData.packageAmount * transferData.pricePerPackage + localTotalPaid
                        >= item.getThresholdMoneyValue()) {
                    // Same interpolation as in evaluateTotalPaidAmountBased, measured against
                    // localTotalPaid.
                    if (transferData.transferType == 0 && transferData.transferDate > 0 && index > 0) {
                        // the following transfer marks the end of this period
                        TransferData nextTransfer = allTransferEntries.get(index - 1);

                        // adjust date to best approximate where threshold was reached
                        item.setReachedDate(transferData.transferDate
                                + (long) ((nextTransfer.transferDate
                                - transferData.transferDate)
                                * (item.getThresholdMoneyValue() - localTotalPaid)
                                / (transferData.packageAmount
                                * transferData.pricePerPackage)) - 1);
                    } else {
                        item.setReachedDate(transferData.transferDate);
                    }
                    achievementsContainer.evaluate(item);
                    break;
                }
                localTotalPaid += transferData.packageAmount * transferData.pricePerPackage;
                index--;
            }
        }
    }

    /**
     * Runs two independent passes, one per achievement class, each with its own cursor and total;
     * each pass skips items of the other class.
     */
    public void evaluateDonationBased(AchievementsContainer achievementsContainer,
                                      List<DonationData> allDonationEntries) {
        List<AchievementBase> items = achievementsContainer.getAll(AchievementType.DonationsMade);

        // With no entries nothing can be reached, so the items keep their current state.
        if (allDonationEntries == null || allDonationEntries.isEmpty()) {
            return;
        }

        // handle achievements which count donation items at a 1:1 rate
        int index = 0;
        int countSoFar = 0;
        for (int i = 0; i < items.size(); i++) {
            AchievementBase item = items.get(i);
            if (!(item instanceof AchievementDonationsMade)) {
                continue;
            }
            while (index < allDonationEntries.size()) {
                // The count includes the current entry, so threshold 3 is reached at index 2, and
                // a threshold of 1 or less at index 0.
                if (countSoFar + 1 >= item.getThresholdCount()) {
                    item.setReachedDate(allDonationEntries.get(index).creationDate);
                    achievementsContainer.evaluate(item);
                    break;
                }
                countSoFar += 1;
                index++;
            }
        }

        // achievements which count a certain amount of sent
        // 1 donation entry counts a certain amount, based on how much it has been donated
        DonationSkus donationSkus = new DonationSkus();
        index = 0;
        float unitsSoFar = 0;
        float unitsSpentCountValue;
        for (int i = 0; i < items.size(); i++) {
            AchievementBase item = items.get(i);
            if (!(item instanceof AchievementDonationUnitsSpent)) {
                continue;
            }
            while (index < allDonationEntries.size()) {
                DonationData donationEntry = allDonationEntries.get(index);
                // Units depend on the entry's SKU, so one donation can cross several thresholds;
                // breaking leaves index on that entry for the next item.
                unitsSpentCountValue = donationSkus.getUnitsForSku(donationEntry.sku);
                if (unitsSoFar + unitsSpentCountValue >= item.getThresholdCount()) {
                    item.setReachedDate(donationEntry.creationDate);
                    achievementsContainer.evaluate(item);
                    break;
                }
                unitsSoFar += donationSkus.getUnitsForSku(donationEntry.sku);
                index++;
            }
        }
    }
}
