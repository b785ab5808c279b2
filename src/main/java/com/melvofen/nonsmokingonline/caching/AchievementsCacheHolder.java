/*
 * Builds the app's achievements from the cached transfer and donation lists and keeps the result
 * in a static, replaceable instance. refresh always rebuilds, while initiallyEvaluateAchievements
 * builds only while Container is still null. Both read DatabaseCacheHolder's current cache and
 * need CustomAchievementCache to be set first. Each build fills a new container, evaluates it and
 * sorts it before publishing it, so readers see the previous container until the new one is
 * complete.
 */
package com.melvofen.nonsmokingonline.caching;

import android.content.Context;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.achievements.AchievementsContainer;
import com.melvofen.nonsmokingonline.achievements.AchievementsCreator;
import com.melvofen.nonsmokingonline.achievements.AchievementsEvaluator;
import com.melvofen.nonsmokingonline.data.DonationData;
import com.melvofen.nonsmokingonline.data.TransferData;

import java.util.ArrayList;
import java.util.List;

public class AchievementsCacheHolder {
    public static AchievementsCacheHolder Instance = new AchievementsCacheHolder();

    public AchievementsContainer Container;
    public CustomAchievementCache CustomAchievementCache;

    void refresh(Context currentContext) {
        DatabaseCache currentCache = DatabaseCacheHolder.Instance.DatabaseCache;

        List<DonationData> allDonationEntries = currentCache.allDonationEntries;
        createAndEvaluateAchievements(currentContext, currentCache.allTransferEntries, allDonationEntries);
    }

    static void clear() {
        // Replacing the instance drops the container and the custom achievement cache together.
        Instance = new AchievementsCacheHolder();
    }

    public void initiallyEvaluateAchievements(Context currentContext) {
        if (Container != null) {
            return;
        }

        // create achievement container
        DatabaseCache currentCache = DatabaseCacheHolder.Instance.DatabaseCache;

        List<DonationData> allDonationEntries = currentCache.allDonationEntries;
        createAndEvaluateAchievements(currentContext, currentCache.allTransferEntries, allDonationEntries);
    }

    private void createAndEvaluateAchievements(Context currentContext,
            List<TransferData> allTransferEntries, List<DonationData> allDonationEntries) {

        AchievementsContainer achievementsContainer = new AchievementsContainer();

        // create all achievements
        AchievementsCreator creator = new AchievementsCreator();

        creator.createAllPaidAmountBased(currentContext, achievementsContainer);
        creator.createAllCustom(currentContext, achievementsContainer,
                CustomAchievementCache.allCustomAchievementEntries);
        creator.createAllRegularCountBased(currentContext, achievementsContainer);
        creator.createAllAdditionalCountBased(currentContext, achievementsContainer);
        creator.createAllDonationBased(achievementsContainer);

        // evaluate all achievements
        AchievementsEvaluator evaluator = new AchievementsEvaluator();

        // Without transfers the evaluation flag stays unset, which stops CacheUpdater from posting
        // achievement notifications for this build.
        if (allTransferEntries != null && allTransferEntries.size() > 0) {
            evaluator.evaluateTotalPaidAmountBased(achievementsContainer, allTransferEntries);
            evaluator.evaluateCustom(achievementsContainer, allTransferEntries);
            evaluator.evaluateRegularCountBased(achievementsContainer, allTransferEntries);
            evaluator.evaluateAdditionalCountBased(achievementsContainer, allTransferEntries);
            achievementsContainer.setEvaluationExecuted();
        }

        if (allDonationEntries != null && allDonationEntries.size() > 0) {
            evaluator.evaluateDonationBased(achievementsContainer, allDonationEntries);
        }

        achievementsContainer.sort();
        Container = achievementsContainer;
    }

    public List<AchievementBase> getEvaluatedAchievements() {
        if (Container == null) {
            // Null before the first build, which tells "never built" apart from "built with
            // nothing evaluated".
            return null;
        }
        return Container.getEvaluated();
    }

    public boolean isEvaluationExecuted() {
        return Container != null && Container.isEvaluationExecuted();
    }

    /**
     * Returns the current achievements minus every one that matches an entry of lastAchievements,
     * either by a positive title string id or, for two custom achievements, by database id. For
     * example, last [A] and current [A, B] give [B], and all duplicates of a match are removed.
     */
    public List<AchievementBase> getAchievementsDelta(List<AchievementBase> lastAchievements,
            List<AchievementBase> currentAchievements) {
        // clone current achievements
        List<AchievementBase> newAchievements = new ArrayList<>(currentAchievements);
        for (AchievementBase achievementBase : lastAchievements) {
            for (int n = 0; n < newAchievements.size(); n++) {
                AchievementBase innerAchievementBase = newAchievements.get(n);

                // check for equality based on title
                if (innerAchievementBase.getTitleStringId() > 0
                        && innerAchievementBase.getTitleStringId() == achievementBase.getTitleStringId()) {
                    newAchievements.remove(n);
                    // Steps back after a removal so the element shifted into position n is
                    // compared too.
                    n--;
                } else if (innerAchievementBase instanceof AchievementCustom
                        && achievementBase instanceof AchievementCustom
                        && ((AchievementCustom) innerAchievementBase).getDatabaseId()
                        .equals(((AchievementCustom) achievementBase).getDatabaseId())) {
                    // check for equality based on database id in case of custom achievements
                    newAchievements.remove(n);
                    n--;
                }
            }
        }
        return newAchievements;
    }
}
