/*
 * Builds the app's list of achievements by appending entries to a caller-supplied
 * AchievementsContainer. The amount-based entries pair a tier and icons with a per-country
 * threshold table, and the count-based entries pair a tier with a fixed count. Custom entries come
 * from user data with an optional decoded image. Three of the methods first read the default
 * SharedPreferences, and the values read there decide which entries are skipped. The class holds
 * no state, so the container's contents depend only on which methods the caller runs and in what
 * order.
 */
package com.melvofen.nonsmokingonline.achievements;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.preference.PreferenceManager;

import com.melvofen.nonsmokingonline.R;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.util.LocaleHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Has no fields, so one instance can be shared or recreated freely. Each method only calls add on
 * the container and never removes or checks for existing entries, so the caller must avoid running
 * the same method twice on one container.
 */
public class AchievementsCreator {

    /**
     * Adds the total-amount achievements in the order written, from the cocktail through the cars.
     * One entry uses the overload with a single fixed amount of 10. Every other entry uses the
     * overload that takes the locale and a table of amounts keyed by country code. Some tables
     * hold -1.0f for a country; how that value is treated is decided inside
     * AchievementTotalAmount.create, not here.
     */
    public void createAllPaidAmountBased(Context context, AchievementsContainer achievements) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The price is stored as a string, so it is parsed here, with "1" used when the key is
        // unset. A value that cannot be parsed throws NumberFormatException before any achievement
        // is added, and nothing in this method catches it.
        float packagePrice = Float.parseFloat(sharedPref.getString("pref_key_packageprice_price", "1"));

        //No amount-based achievements for very high package prices
        if (packagePrice >= 100) {
            // Returns before adding anything, so a price of exactly 100 gets no amount-based
            // achievements while 99.99 gets all of them. A stored "NaN" parses to NaN, which fails
            // the comparison and so continues to the adds.
            return;
        }

        // Resolved once and passed to every table-based create call, and also used at 108 to
        // choose between the two Suzuki entries.
        Locale locale = LocaleHelper.getLocaleWrapper(context);
        //Beverages
        achievements.add(AchievementTotalAmount.create(AchievementLevel.Bronze, 10, R.string.achievement_totalamount_cocktail_title, R.string.achievement_totalamount_cocktail_message, R.drawable.long_island, R.drawable.long_island_nodpi));

        //Retro games
        achievements.add(AchievementTotalAmount.create(AchievementLevel.Bronze, R.string.achievement_totalamount_snes_mini_title, R.string.achievement_totalamount_snes_mini_message, R.drawable.snes_mini, R.drawable.snes_mini_nodpi, locale,
                        new java.util.Hashtable<String, Float>(){{
                    put("AT", 90.0f);
                    put("US", 100.0f);
                    put("DE", 90.0f);
                    put("UK", 80.0f);
                    put("CH", 100.0f);
                    // Each table lists the same six country codes. A country added to one table
                    // should also get a put in every other table and in both Suzuki branches, so
                    // that every entry is covered.
                    put("CA", 180.0f);
                }})
        );

        //Current games
        achievements.add(AchievementTotalAmount.create(AchievementLevel.Bronze, R.string.achievement_totalamount_nintendo3ds_title, R.string.achievement_totalamount_nintendo3ds_message, R.drawable.nintendo_3ds_xl, R.drawable.nintendo_3ds_xl_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 180.0f);
                    put("US", 180.0f);
                    put("DE", 180.0f);
                    put("UK", 200.0f);
                    put("CH", 220.0f);
                    put("CA", 280.0f);
                }})
        );

        // Thresholds within the game group rise from one entry to the next for each country. For
        // AT they go 90, 180, 300 and 400, and end at 700 for the Silver VR entry.
        achievements.add(AchievementTotalAmount.create(AchievementLevel.Bronze, R.string.achievement_totalamount_nintendo_switch_title, R.string.achievement_totalamount_nintendo_switch_message, R.drawable.nintendo_switch, R.drawable.nintendo_switch_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 300.0f);
                    put("US", 300.0f);
                    put("DE", 290.0f);
                    put("UK", 270.0f);
                    put("CH", 340.0f);
                    put("CA", 390.0f);
                }})
        );

        achievements.add(AchievementTotalAmount.create(AchievementLevel.Bronze, R.string.achievement_totalamount_console_title, R.string.achievement_totalamount_console_message, R.drawable.ps4, R.drawable.ps4_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 400.0f);
                    put("US", 400.0f);
                    put("DE", 400.0f);
                    put("UK", 430.0f);
                    put("CH", 400.0f);
                    put("CA", 500.0f);
                }})
        );

        // The first Silver amount-based entry. Tiers here are set per entry and are not derived
        // from the amount.
        achievements.add(AchievementTotalAmount.create(AchievementLevel.Silver, R.string.achievement_totalamount_vrconsole_title, R.string.achievement_totalamount_vrconsole_message, R.drawable.ps4_vr, R.drawable.ps4_vr_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 700.0f);
                    put("US", 800.0f);
                    put("DE", 700.0f);
                    put("UK", 700.0f);
                    put("CH", 730.0f);
                    put("CA", 950.0f);
                }})
        );

        //Bikes
        achievements.add(AchievementTotalAmount.create(AchievementLevel.Silver, R.string.achievement_totalamount_kymco_agility16_title, R.string.achievement_totalamount_kymco_agility16_message, R.drawable.kymco_agility16, R.drawable.kymco_agility16_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    // The scooter entry is the only bike with -1.0f for CA, while every other
                    // country has a positive amount.
                    put("AT", 2200.0f);
                    put("US", 1900.0f);
                    put("DE", 2400.0f);
                    put("UK", 2300.0f);
                    put("CH", 2700.0f);
                    put("CA", -1.0f);
                }})
        );


        // Any key other than "US" or "CA" takes the else branch. Exactly one of the two Suzuki
        // entries is ever added.
        String localeKey = AchievementTotalAmount.createDictionaryKeyFromLocale(locale);
        // The null check comes first so that equals is never called on a null key. A null key
        // therefore also takes the else branch.
        if (localeKey != null && (localeKey.equals("US") || localeKey.equals("CA")))
        {
            // The US/CA variant. Its own table gives -1.0f for DE, while US is 4500 and CA is
            // 4700.
            achievements.add(AchievementTotalAmount.create(AchievementLevel.Silver, R.string.achievement_totalamount_suzuki_gsx250r_title, R.string.achievement_totalamount_suzuki_gsx250r_message, R.drawable.suzuki_gsx250r, R.drawable.suzuki_gsx250r_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 5000.0f);
                    put("US", 4500.0f);
                    put("DE", -1.0f);
                    put("UK", 4300.0f);
                    put("CH", 5700.0f);
                    put("CA", 4700.0f);
                }})
            );
        }
        else
        {
            // The variant for every other key, including a null one. Its table holds -1.0f for
            // both US and CA.
            achievements.add(AchievementTotalAmount.create(AchievementLevel.Silver, R.string.achievement_totalamount_suzuki_gsxr125_title, R.string.achievement_totalamount_suzuki_gsxr125_message, R.drawable.suzuki_gsxr125, R.drawable.suzuki_gsxr125_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 4000.0f);
                    put("US", -1.0f);
                    put("DE", 4700.0f);
                    put("UK", 4100.0f);
                    put("CH", 5000.0f);
                    put("CA", -1.0f);
                }})
            );
        }

        // From here on, every remaining amount-based entry is Gold, including the cars that follow
        // the bikes.
        achievements.add(AchievementTotalAmount.create(AchievementLevel.Gold, R.string.achievement_totalamount_ktm_rc390_title, R.string.achievement_totalamount_ktm_rc390_message, R.drawable.ktm_rc390, R.drawable.ktm_rc390_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 6000.0f);
                    put("US", 5500.0f);
                    put("DE", 5800.0f);
                    put("UK", 5200.0f);
                    put("CH", 6600.0f);
                    put("CA", 6000.0f);
                }})
        );

        achievements.add(AchievementTotalAmount.create(AchievementLevel.Gold, R.string.achievement_totalamount_kawasaki_z650_title, R.string.achievement_totalamount_kawasaki_z650_message, R.drawable.z650, R.drawable.z650_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 7200.0f);
                    put("US", 7000.0f);
                    put("DE", 6700.0f);
                    put("UK", 6200.0f);
                    put("CH", 7800.0f);
                    put("CA", 7500.0f);
                }})
        );

        achievements.add(AchievementTotalAmount.create(AchievementLevel.Gold, R.string.achievement_totalamount_honda_cbr650f_title, R.string.achievement_totalamount_honda_cbr650f_message, R.drawable.cbr_650f, R.drawable.cbr_650f_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 9200.0f);
                    put("US", 8800.0f);
                    put("DE", 9200.0f);
                    put("UK", 7500.0f);
                    put("CH", 10100.0f);
                    put("CA", 9700.0f);
                }})
        );

        achievements.add(AchievementTotalAmount.create(AchievementLevel.Gold, R.string.achievement_totalamount_yamaha_mt09_title, R.string.achievement_totalamount_yamaha_mt09_message, R.drawable.mt_09, R.drawable.mt_09_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 10700.0f);
                    put("US", 9000.0f);
                    put("DE", 9000.0f);
                    put("UK", 8400.0f);
                    put("CH", 10000.0f);
                    put("CA", 10000.0f);
                }})
        );

        // US has -1.0f here, while the other five countries have amounts between 10300 and 15300.
        achievements.add(AchievementTotalAmount.create(AchievementLevel.Gold, R.string.achievement_totalamount_kawasaki_ninja_z1000_title, R.string.achievement_totalamount_kawasaki_ninja_z1000_message, R.drawable.kawasaki_z1000, R.drawable.kawasaki_z1000_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 15300.0f);
                    put("US", -1.0f);
                    put("DE", 12500.0f);
                    put("UK", 10300.0f);
                    put("CH", 14000.0f);
                    put("CA", 12300.0f);
                }})
        );

        achievements.add(AchievementTotalAmount.create(AchievementLevel.Gold, R.string.achievement_totalamount_suzuki_gsxr1000_title, R.string.achievement_totalamount_suzuki_gsxr1000_message, R.drawable.suzuki_gsxr1000, R.drawable.suzuki_gsxr1000_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 17500.0f);
                    put("US", 14700.0f);
                    put("DE", 16600.0f);
                    put("UK", 13700.0f);
                    put("CH", 19000.0f);
                    put("CA", 18200.0f);
                }})
        );

        achievements.add(AchievementTotalAmount.create(AchievementLevel.Gold, R.string.achievement_totalamount_yamaha_r1_title, R.string.achievement_totalamount_yamaha_r1_message, R.drawable.yamaha_r1, R.drawable.yamaha_r1_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 23500.0f);
                    put("US", 16700.0f);
                    put("DE", 19000.0f);
                    put("UK", 16500.0f);
                    put("CH", 21000.0f);
                    put("CA", 20600.0f);
                }})
        );

        // The largest amounts in the method. For AT, 36000 is above every car threshold that
        // follows.
        achievements.add(AchievementTotalAmount.create(AchievementLevel.Gold, R.string.achievement_totalamount_honda_goldwing_title, R.string.achievement_totalamount_honda_goldwing_message, R.drawable.goldwing_tour, R.drawable.goldwing_tour_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 36000.0f);
                    put("US", 27000.0f);
                    put("DE", 32000.0f);
                    put("UK", 26800.0f);
                    put("CH", 37000.0f);
                    put("CA", 31000.0f);
                }})
        );

        //Cars
        // Entries are grouped by category, not sorted by amount. The car thresholds start again
        // below the last bike's, for example 14000 for AT after 36000 for AT.
        achievements.add(AchievementTotalAmount.create(AchievementLevel.Gold, R.string.achievement_totalamount_vw_polo_title, R.string.achievement_totalamount_vw_polo_message, R.drawable.polo, R.drawable.polo_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    // Polo has -1.0f for both US and CA, so those two countries share this value
                    // with the Leon Cupra entry only for CA.
                    put("AT", 14000.0f);
                    put("US", -1.0f);
                    put("DE", 13000.0f);
                    put("UK", 14000.0f);
                    put("CH", 17000.0f);
                    put("CA", -1.0f);
                }})
        );

        achievements.add(AchievementTotalAmount.create(AchievementLevel.Gold, R.string.achievement_totalamount_vw_golf_title, R.string.achievement_totalamount_vw_golf_message, R.drawable.golf, R.drawable.golf_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 20000.0f);
                    put("US", 21000.0f);
                    put("DE", 18000.0f);
                    put("UK", 18500.0f);
                    put("CH", 22500.0f);
                    put("CA", 20000.0f);
                }})
        );

        achievements.add(AchievementTotalAmount.create(AchievementLevel.Gold, R.string.achievement_totalamount_vw_passat_title, R.string.achievement_totalamount_vw_passat_message, R.drawable.passat, R.drawable.passat_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    put("AT", 30000.0f);
                    put("US", 23000.0f);
                    put("DE", 27000.0f);
                    put("UK", 22000.0f);
                    put("CH", 37000.0f);
                    put("CA", 26500.0f);
                }})
        );

        achievements.add(AchievementTotalAmount.create(AchievementLevel.Gold, R.string.achievement_totalamount_seat_leon_cupra_title, R.string.achievement_totalamount_seat_leon_cupra_message, R.drawable.leon_cupra, R.drawable.leon_cupra_nodpi, locale,
                new java.util.Hashtable<String, Float>(){{
                    // The last entry added. For CA this table has -1.0f, while the other countries
                    // range from 30000 to 40000.
                    put("AT", 40000.0f);
                    put("US", 30000.0f);
                    put("DE", 40000.0f);
                    put("UK", 30000.0f);
                    put("CH", 39000.0f);
                    put("CA", -1.0f);
                }})
        );
    }

    /**
     * Adds the streak achievements by day count in ascending order. Bronze covers 2 to 274 days,
     * Silver 365 to 913 days, and Gold 1095 to 4383 days. Only the first two entries depend on the
     * preference.
     */
    public void createAllRegularCountBased(Context context, AchievementsContainer achievements) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the key is unset, so a fresh install also gets the 2-day and 4-day
        // entries.
        boolean bTransferDirectly = sharedPref.getBoolean("pref_key_mode_transferdirectly", true);

        //Based on NRT or Transferdaily
        if (bTransferDirectly) {
            // Added only in the transfer-directly mode. With the flag false, the first
            // regular-count entry is the 7-day one.
            achievements.add(AchievementRegularCount.create(AchievementLevel.Bronze,     2, R.string.achievement_regularcount_2days_title, R.string.achievement_regularcount_2days_message));
            achievements.add(AchievementRegularCount.create(AchievementLevel.Bronze,     4, R.string.achievement_regularcount_4days_title, R.string.achievement_regularcount_4days_message));
        }
        achievements.add(AchievementRegularCount.create(AchievementLevel.Bronze,     7, R.string.achievement_regularcount_1week_title,    R.string.achievement_regularcount_1week_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Bronze,    14, R.string.achievement_regularcount_2weeks_title,   R.string.achievement_regularcount_2weeks_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Bronze,    21, R.string.achievement_regularcount_3weeks_title,   R.string.achievement_regularcount_3weeks_message));

        //Based on months
        achievements.add(AchievementRegularCount.create(AchievementLevel.Bronze,    30, R.string.achievement_regularcount_1month_title,   R.string.achievement_regularcount_1month_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Bronze,    60, R.string.achievement_regularcount_2months_title,  R.string.achievement_regularcount_2months_message));
        // Month counts are year fractions rounded up to whole days. A quarter is 365 / 4 = 91.25,
        // giving 91. A half is 182.5, giving 183. Three quarters is 273.75, giving 274.
        achievements.add(AchievementRegularCount.create(AchievementLevel.Bronze,    91, R.string.achievement_regularcount_3months_title,  R.string.achievement_regularcount_3months_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Bronze,   183, R.string.achievement_regularcount_6months_title,  R.string.achievement_regularcount_6months_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Bronze,   274, R.string.achievement_regularcount_9months_title,  R.string.achievement_regularcount_9months_message));

        //Based on years
        achievements.add(AchievementRegularCount.create(AchievementLevel.Silver,    365, R.string.achievement_regularcount_1year_title,    R.string.achievement_regularcount_1year_message));
        // Half-year steps round up in the same way: 1.5 × 365 = 547.5 gives 548, and 2.5 × 365 =
        // 912.5 gives 913.
        achievements.add(AchievementRegularCount.create(AchievementLevel.Silver,    548, R.string.achievement_regularcount_1p5year_title,  R.string.achievement_regularcount_1p5year_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Silver,    730, R.string.achievement_regularcount_2years_title,   R.string.achievement_regularcount_2years_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Silver,    913, R.string.achievement_regularcount_2p5years_title, R.string.achievement_regularcount_2p5years_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Gold,      1095, R.string.achievement_regularcount_3years_title,  R.string.achievement_regularcount_3years_message));
        // Whole years add one leap day per four years. For example, 4 × 365 + 1 = 1461 and 5 × 365
        // + 1 = 1826, while 3 years stays at 3 × 365 = 1095.
        achievements.add(AchievementRegularCount.create(AchievementLevel.Gold,      1461, R.string.achievement_regularcount_4years_title,  R.string.achievement_regularcount_4years_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Gold,      1826, R.string.achievement_regularcount_5years_title,  R.string.achievement_regularcount_5years_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Gold,      2191, R.string.achievement_regularcount_6years_title,  R.string.achievement_regularcount_6years_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Gold,      2556, R.string.achievement_regularcount_7years_title,  R.string.achievement_regularcount_7years_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Gold,      2922, R.string.achievement_regularcount_8years_title,  R.string.achievement_regularcount_8years_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Gold,      3287, R.string.achievement_regularcount_9years_title,  R.string.achievement_regularcount_9years_message));
        // The same rule continues: 10 × 365 + 2 = 3652, 11 × 365 + 2 = 4017, and 12 × 365 + 3 =
        // 4383 for the last entry.
        achievements.add(AchievementRegularCount.create(AchievementLevel.Gold,      3652, R.string.achievement_regularcount_10years_title, R.string.achievement_regularcount_10years_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Gold,      4017, R.string.achievement_regularcount_11years_title, R.string.achievement_regularcount_11years_message));
        achievements.add(AchievementRegularCount.create(AchievementLevel.Gold,      4383, R.string.achievement_regularcount_12years_title, R.string.achievement_regularcount_12years_message));
    }

    /**
     * Adds the additional-count achievements in ascending order from 1 to 1000. The flag defaults
     * to true when unset and is read under the same key as in createAllRegularCountBased. So both
     * methods include or drop their short-range entries together.
     */
    public void createAllAdditionalCountBased(Context context, AchievementsContainer achievements) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean transferDirectly = sharedPref.getBoolean("pref_key_mode_transferdirectly", true);

        //Based on NRT or Transferdaily
        if (transferDirectly) {
            // The counts 1 and 3 exist only in the transfer-directly mode. With the flag false,
            // the list starts 2, 5, 10, so the entry for 2 stays in both modes.
            achievements.add(AchievementAdditionalCount.create(AchievementLevel.Bronze, 1, R.string.achievement_additionalcount_1x_title, R.string.achievement_additionalcount_1x_message));
        }
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Bronze, 2, R.string.achievement_additionalcount_2x_title, R.string.achievement_additionalcount_2x_message));
        if (transferDirectly) {
            achievements.add(AchievementAdditionalCount.create(AchievementLevel.Bronze, 3, R.string.achievement_additionalcount_3x_title, R.string.achievement_additionalcount_3x_message));
        }
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Bronze, 5, R.string.achievement_additionalcount_5x_title, R.string.achievement_additionalcount_5x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Bronze,10, R.string.achievement_additionalcount_10x_title, R.string.achievement_additionalcount_10x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Bronze,15, R.string.achievement_additionalcount_15x_title, R.string.achievement_additionalcount_15x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Bronze,20, R.string.achievement_additionalcount_20x_title, R.string.achievement_additionalcount_20x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Bronze,25, R.string.achievement_additionalcount_25x_title, R.string.achievement_additionalcount_25x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Bronze,30, R.string.achievement_additionalcount_30x_title, R.string.achievement_additionalcount_30x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Bronze,40, R.string.achievement_additionalcount_40x_title, R.string.achievement_additionalcount_40x_message));
        // The tier changes at 50, going from Bronze to Silver. It changes again at 200, going from
        // Silver to Gold.
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Silver, 50, R.string.achievement_additionalcount_50x_title, R.string.achievement_additionalcount_50x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Silver, 75, R.string.achievement_additionalcount_75x_title, R.string.achievement_additionalcount_75x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Silver,100, R.string.achievement_additionalcount_100x_title, R.string.achievement_additionalcount_100x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Silver,150, R.string.achievement_additionalcount_150x_title, R.string.achievement_additionalcount_150x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Gold,   200, R.string.achievement_additionalcount_200x_title, R.string.achievement_additionalcount_200x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Gold,   250, R.string.achievement_additionalcount_250x_title, R.string.achievement_additionalcount_250x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Gold,   300, R.string.achievement_additionalcount_300x_title, R.string.achievement_additionalcount_300x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Gold,   400, R.string.achievement_additionalcount_400x_title, R.string.achievement_additionalcount_400x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Gold,   500, R.string.achievement_additionalcount_500x_title, R.string.achievement_additionalcount_500x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Gold,   750, R.string.achievement_additionalcount_750x_title, R.string.achievement_additionalcount_750x_message));
        achievements.add(AchievementAdditionalCount.create(AchievementLevel.Gold,  1000, R.string.achievement_additionalcount_1000x_title, R.string.achievement_additionalcount_1000x_message));
    }

    /**
     * Needs no Context because nothing depends on preferences or locale. It always adds the same
     * eleven entries: six by number of donations made and five by donation units spent.
     */
    public void createAllDonationBased(AchievementsContainer achievements) {
        achievements.add(AchievementDonationsMade.create(AchievementLevel.Bronze, 1, R.string.achievement_donationsmade_1x_title, R.string.achievement_donationsmade_1x_message));
        achievements.add(AchievementDonationsMade.create(AchievementLevel.Bronze, 2, R.string.achievement_donationsmade_2x_title, R.string.achievement_donationsmade_2x_message));
        achievements.add(AchievementDonationsMade.create(AchievementLevel.Silver, 3, R.string.achievement_donationsmade_3x_title, R.string.achievement_donationsmade_3x_message));
        achievements.add(AchievementDonationsMade.create(AchievementLevel.Silver, 4, R.string.achievement_donationsmade_4x_title, R.string.achievement_donationsmade_4x_message));
        achievements.add(AchievementDonationsMade.create(AchievementLevel.Gold, 5, R.string.achievement_donationsmade_5x_title, R.string.achievement_donationsmade_5x_message));
        achievements.add(AchievementDonationsMade.create(AchievementLevel.Gold, 10, R.string.achievement_donationsmade_10x_title, R.string.achievement_donationsmade_10x_message));

        // A separate achievement type with its own thresholds. For example, 3 here is a Bronze
        // units-spent threshold, while 3 donations made is Silver at 346.
        achievements.add(AchievementDonationUnitsSpent.create(AchievementLevel.Bronze, 3, R.string.achievement_donationunitsspent_3_title, R.string.achievement_donationunitsspent_3_message));
        achievements.add(AchievementDonationUnitsSpent.create(AchievementLevel.Silver, 5, R.string.achievement_donationunitsspent_5_title, R.string.achievement_donationunitsspent_5_message));
        achievements.add(AchievementDonationUnitsSpent.create(AchievementLevel.Silver, 10, R.string.achievement_donationunitsspent_10_title, R.string.achievement_donationunitsspent_10_message));
        achievements.add(AchievementDonationUnitsSpent.create(AchievementLevel.Gold, 15, R.string.achievement_donationunitsspent_15_title, R.string.achievement_donationunitsspent_15_message));
        achievements.add(AchievementDonationUnitsSpent.create(AchievementLevel.Gold, 20, R.string.achievement_donationunitsspent_20_title, R.string.achievement_donationunitsspent_20_message));
    }

    /**
     * Appends one AchievementCustom per item in customData, in amount order. A null list throws
     * from the ArrayList constructor before anything is added, and an empty list adds nothing.
     */
    public void createAllCustom(Context context, AchievementsContainer achievements, List<CustomAchievementData> customData) {
        // Add custom achievements in order of their amount
        List<CustomAchievementData> customDataSorted = new ArrayList<>(customData);
        // Sorting a copy leaves the caller's list order untouched. Collections.sort is stable, so
        // two items with equal amounts keep their relative order from customData.
        Collections.sort(customDataSorted, new AchievementCustom.ByAmountComparator());

        for(CustomAchievementData data : customDataSorted) {
            // Stays null when an item has no image or its bytes are empty, and null is then passed
            // on to AchievementCustom.create.
            Bitmap bitmap = null;

            if (data.image != null && data.image.toBytes().length > 0) {
                // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so bitmap
                // can still be null here even with a non-empty image.
                bitmap = BitmapFactory.decodeByteArray(data.image.toBytes(), 0, data.image.toBytes().length);
            }

            // Only id, amount, description and the decoded bitmap are taken from each data item;
            // nothing else on it is read here.
            achievements.add(AchievementCustom.create(data.id, data.amount, data.description, bitmap));
        }

    }
}
