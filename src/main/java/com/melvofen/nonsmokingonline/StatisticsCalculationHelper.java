package com.melvofen.nonsmokingonline;

public class StatisticsCalculationHelper {
    /**
     * Calculates the average amount of money saved from daily data.
     */
    public static float calculateAverageSavingsAmount(float dailyPackages, long firstSavingsDate, float aggregatedPaidPriceSum) {
        // Calculate
        return (aggregatedPaidPriceSum * dailyPackages) / calculateDurationDays(firstSavingsDate);
    }

    /**
     * Calculates the average number of packages paid per day.
     */
    public static float calculateAveragePackageAmount(float dailyPackages, long firstSavingsDate, float aggregatedPaidPackageAmount) {
        return (aggregatedPaidPackageAmount * dailyPackages) / calculateDurationDays(firstSavingsDate);
    }

    /**
     * firstSavingsDate is in epoch seconds, not milliseconds. The result is whole elapsed days
     * plus one, so the start day counts as day 1. For example, 36 hours elapsed gives 1 + 1 = 2.
     */
    public static long calculateDurationDays(long firstSavingsDate) {
        long currentTimeDate = System.currentTimeMillis() / 1000L;
        return ((currentTimeDate - firstSavingsDate) / (60L * 60L * 24L)) + 1L;
    }
}
