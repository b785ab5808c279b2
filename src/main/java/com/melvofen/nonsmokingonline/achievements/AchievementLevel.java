/*
 * Ranks achievements; declaration order sets the ordinal, which sorting uses with Gold highest.
 */
package com.melvofen.nonsmokingonline.achievements;

public enum AchievementLevel {
    Bronze,
    Silver,
    Gold
}
