/*
 * Collects achievements in two lists: every candidate added through add, and those the caller
 * passes to evaluate. The evaluated list can be filtered by type and sorted by level and date, and
 * a flag records that evaluation ran. The filtering helpers build new lists and leave the source
 * unchanged.
 */
package com.melvofen.nonsmokingonline.achievements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AchievementsContainer
{
    /**
     * Orders by highest level first, then by latest reached date, then by larger money threshold,
     * then by larger count threshold.
     * For example, a Gold achievement comes before any Silver one, whatever the dates.
     */
    public static class ByLevelAndDateComparator implements Comparator<AchievementBase> {
        @Override
        public int compare(AchievementBase o1, AchievementBase o2) {
            // order by level
            if (o1.getLevel().ordinal() < o2.getLevel().ordinal()) {
                return 1;
            } else if (o1.getLevel().ordinal() > o2.getLevel().ordinal()) {
                return -1;
            } else {
                // order by date reached, the latest one must be at the top of the list
                if (o1.getReachedDate() < o2.getReachedDate()) {
                    return 1;
                } else if (o1.getReachedDate() > o2.getReachedDate()) {
                    return -1;
                }
                else if (o1.getThresholdMoneyValue() != o2.getThresholdMoneyValue()) {
                    return o1.getThresholdMoneyValue() < o2.getThresholdMoneyValue() ? 1 : -1;
                }
                else {
                    // The arguments are swapped to get descending order; for example, thresholds
                    // 10 and 30 put the 30 first.
                    return Integer.compare(o2.getThresholdCount(), o1.getThresholdCount());
                }
            }
        }
    }

    /**
     * Set by setEvaluationExecuted and never cleared within this class.
     */
    private boolean evaluationExecuted;

    private List<AchievementBase> allAchievements = new ArrayList<>();

    private List<AchievementBase> evaluatedAchievements = new ArrayList<>();

    public void add(AchievementBase achievement)
    {
        // Null is dropped silently, which absorbs the null that AchievementTotalAmount.create
        // returns when no price applies.
        if (achievement != null) {
            allAchievements.add(achievement);
        }
    }

    public void evaluate(AchievementBase achievement) {
        // Unlike add, this makes no null check, and the same achievement can be added more than
        // once.
        evaluatedAchievements.add(achievement);
    }

    /**
     * Returns the live list, so changes by the caller alter the container's contents.
     */
    public List<AchievementBase> getAll() { return allAchievements; }

    public List<AchievementBase> getAll(AchievementType type) {
        List<AchievementBase> selectedAchievements = new ArrayList<>();
        for (AchievementBase achievement: allAchievements) {
            if (achievement.getType().equals(type)) {
                selectedAchievements.add(achievement);
            }
        }
        return selectedAchievements;
    }

    public List<AchievementBase> getEvaluated() { return evaluatedAchievements; }

    public List<AchievementBase> getEvaluated(AchievementType type) {
        List<AchievementBase> selectedAchievements = new ArrayList<>();
        for (AchievementBase achievement: evaluatedAchievements) {
            if (achievement.getType().equals(type)) {
                selectedAchievements.add(achievement);
            }
        }
        return selectedAchievements;
    }

    /**
     * The break stops at the first matching type, so an achievement appears once even if the array
     * lists its type twice.
     */
    public List<AchievementBase> getEvaluated(AchievementType[] types) {
        List<AchievementBase> selectedAchievements = new ArrayList<>();
        for (AchievementBase achievement: evaluatedAchievements) {
            for (int i = 0; i < types.length; i++) {
                if (achievement.getType().equals(types[i])) {
                    selectedAchievements.add(achievement);
                    break;
                }
            }
        }
        return selectedAchievements;
    }

    public void sort() {
        // Sorts only the evaluated list, in place; the full list keeps insertion order.
        Collections.sort(evaluatedAchievements, new AchievementsContainer.ByLevelAndDateComparator());
    }

    public static List<AchievementBase> filterByAmount(List<AchievementBase> source, final float biggestAmount) {
        return filter(source, new MaxThresholdAmountFilterPredicate(biggestAmount));
    }

    private static class MaxThresholdAmountFilterPredicate implements IPredicate<AchievementBase> {

        private float maxThresholdAmount;

        public MaxThresholdAmountFilterPredicate(float maxThresholdAmount) {
            this.maxThresholdAmount = maxThresholdAmount;
        }

        @Override
        public boolean apply(AchievementBase value) {
            // Count-based achievements have a money threshold of 0, so with a bound of 50 they
            // pass along with money thresholds up to 50; a negative bound excludes them.
            return value.getThresholdMoneyValue() <= maxThresholdAmount;
        }
    }

    public static <T> List<T> filter(List<T> source, IPredicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T value: source) {
            if (predicate.apply(value)) {
                result.add(value);
            }
        }
        return result;
    }

    public interface IPredicate<T> {
        boolean apply(T value);
    }

    public void setEvaluationExecuted() {
        evaluationExecuted = true;
    }

    public boolean isEvaluationExecuted() { return evaluationExecuted; }
}
