/*
 * Holds the savings settings: price per package, a daily-savings switch, packs per day, additional
 * packs and a last application date. Getter/setter pairs let Firestore map these fields, and the
 * class also defines string constants used as preference keys.
 */
package com.melvofen.nonsmokingonline.data;

public class SettingsData {

    /**
     * Key strings only; nothing in this class reads or writes preferences with them.
     */
    public static final String PREF_KEY_PACKAGE_PRICE = "pref_key_packageprice_price";
    public static final String PREF_KEY_REGULARSAVINGS_ENABLED = "pref_key_regularsavings_enabled";
    public static final String PREF_KEY_REGULARSAVINGS_AMOUNTPACKAGES = "pref_key_regularsavings_amountpackages";
    public static final String PREF_KEY_ADDITIONALSAVINGS_AMOUNTPACKAGES = "pref_key_additionalsavings_amountpackages";
    public static final String PREF_KEY_LAST_APPLICATION_DATE = "last_application_date";


    /**
     * Package counts below are floats, so fractional values such as 0.5 packs per day can be
     * stored.
     */
    private float pricePerPackage;
    private boolean dailySavingsEnabled;
    private float packsPerDay;
    private float packsAdditional;
    /**
     * Stays 0 when the no-arg constructor is used and nothing sets it.
     */
    private long lastApplicationDate;



    public SettingsData() {
    }

    /**
     * Assigns through the setters, so constructing the object and calling the setters give the
     * same result.
     */
    public SettingsData(float pricePerPackage, boolean dailySavingsEnabled, float packsPerDay, float packsAdditional, long lastApplicationDate) {
        setPricePerPackage(pricePerPackage);
        setDailySavingsEnabled(dailySavingsEnabled);
        setPacksPerDay(packsPerDay);
        setPacksAdditional(packsAdditional);
        setLastApplicationDate(lastApplicationDate);
    }

    public float getPricePerPackage() {
        return pricePerPackage;
    }

    public void setPricePerPackage(float pricePerPackage) {
        this.pricePerPackage = pricePerPackage;
    }

    public boolean isDailySavingsEnabled() {
        return dailySavingsEnabled;
    }

    public void setDailySavingsEnabled(boolean dailySavingsEnabled) {
        this.dailySavingsEnabled = dailySavingsEnabled;
    }

    public float getPacksPerDay() {
        return packsPerDay;
    }

    public void setPacksPerDay(float packsPerDay) {
        this.packsPerDay = packsPerDay;
    }

    public float getPacksAdditional() {
        return packsAdditional;
    }

    public void setPacksAdditional(float packsAdditional) {
        this.packsAdditional = packsAdditional;
    }

    public long getLastApplicationDate() {
        return lastApplicationDate;
    }

    public void setLastApplicationDate(long lastApplicationDate) {
        this.lastApplicationDate = lastApplicationDate;
    }
}
