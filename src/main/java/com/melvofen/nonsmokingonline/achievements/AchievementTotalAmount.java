/*
 * Defines money-threshold achievements tagged TotalAmountSaved. The threshold is either given
 * directly or looked up in a per-country price dictionary. For the lookup, the locale is first
 * mapped to a dictionary key, then that key's price is read, falling back to the Austrian entry
 * and finally to PRICE_NOT_AVAILABLE_IN_COUNTRY. The locale-based factory returns null when no
 * positive price results, and AchievementsContainer.add ignores that null.
 */
package com.melvofen.nonsmokingonline.achievements;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Dictionary;
import java.util.Locale;

public class AchievementTotalAmount extends AchievementBase
{
    public static final String LOCALE_US = "US";
    public static final String LOCALE_AUSTRIA = "AT";
    public static final String LOCALE_SWISS = "CH";
    /**
     * The key is "UK" while the locale country code for the United Kingdom is "GB";
     * createDictionaryKeyFromLocale maps one to the other, so price dictionaries must use "UK".
     */
    public static final String LOCALE_UK = "UK";
    public static final String LOCALE_GERMANY = "DE";
    public static final String LOCALE_CANADA = "CA";

    /**
     * A negative sentinel, so it never passes the positive-price check in the locale-based
     * factory.
     */
    public static final int PRICE_NOT_AVAILABLE_IN_COUNTRY = -1;

    public static AchievementTotalAmount create(AchievementLevel level,
                                                 float thresholdMoneyValue,
                                                 int titleStringId,
                                                 int messageStringId,
                                                 int imageDrawableId,
                                                 int imageBigDrawableId)
    {
        return new AchievementTotalAmount(level, thresholdMoneyValue, titleStringId, messageStringId,
                imageDrawableId, imageBigDrawableId);
    }

    public static AchievementTotalAmount create(AchievementLevel level,
                                                int titleStringId,
                                                int messageStringId,
                                                int imageDrawableId,
                                                int imageBigDrawableId,
                                                Locale currentLocale,
                                                Dictionary<String, Float> localeSpecificPrices) {
        float thresholdMoneyValue = getPriceForCurrentLocale(localeSpecificPrices, currentLocale);
        // Zero, negative prices and the -1 sentinel all fail this check, so the caller gets null
        // instead of an achievement.
        if (thresholdMoneyValue > 0) {
            return new AchievementTotalAmount(level, thresholdMoneyValue, titleStringId, messageStringId,
                    imageDrawableId, imageBigDrawableId);
        }
        return null;
    }
    protected AchievementTotalAmount(AchievementLevel level, float thresholdMoneyValue,
                                     int titleStringId, int messageStringId,
                                     int imageDrawableId, int imageBigDrawableId)
    {
        super(thresholdMoneyValue, 0, AchievementType.TotalAmountSaved, level, 0,
                titleStringId, messageStringId, imageDrawableId, imageBigDrawableId);
    }

    private static float getPriceForCurrentLocale(Dictionary<String, Float> localeSpecificPrices, Locale currentLocale) {
        return getPriceForSelectedLocale(localeSpecificPrices, createDictionaryKeyFromLocale(currentLocale));
    }

    public static String createDictionaryKeyFromLocale(Locale currentLocale) {
        String countryKey = currentLocale.getCountry();
        // The currency comes from the formatter for the default locale, not from currentLocale, so
        // the dollar fallback below depends on the device default.
        Currency currency = NumberFormat.getCurrencyInstance().getCurrency();
        String currencySymbol = currency.getSymbol();
        // US, AT, DE, CH and CA map to themselves and GB maps to UK; a French locale, for example,
        // is not listed and reaches the currency check.
        if (countryKey.equals(LOCALE_US) || countryKey.equals(LOCALE_AUSTRIA)) {
            return countryKey;
        } else if (countryKey.equals("GB")) {
            return LOCALE_UK;
        } else if (countryKey.equals(LOCALE_GERMANY)) {
            return LOCALE_GERMANY;
        } else if (countryKey.equals(LOCALE_SWISS)) {
            return LOCALE_SWISS;
        } else if (countryKey.equals(LOCALE_CANADA)) {
            return LOCALE_CANADA;
        }
        if (currencySymbol.equals("$")) {
            // Use US dollar prices if no better applicable price is available
            return LOCALE_US;
        }
        // all other countries use the Austrian prices
        return LOCALE_AUSTRIA;
    }

    public static float getPriceForSelectedLocale(Dictionary<String, Float> localeSpecificPrices, String countryKey)
    {
        // Example: with prices only for AT and US, key CA misses, recurses once with AT and
        // returns the AT price; if AT is also missing, the recursion stops at the AT check and
        // returns -1.
        Float price = localeSpecificPrices.get(countryKey);
        if (price == null) {
            if (countryKey.equals(LOCALE_AUSTRIA)) {
                return PRICE_NOT_AVAILABLE_IN_COUNTRY;
            }
            // fall back to the Austrian prices
            return getPriceForSelectedLocale(localeSpecificPrices, LOCALE_AUSTRIA);
        }
        return price;
    }
}
