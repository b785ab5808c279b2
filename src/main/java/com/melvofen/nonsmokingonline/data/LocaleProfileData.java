/*
 * Read-only record of a country, language, currency symbol and currency code, plus a version code
 * and a debug flag. Values can only come from the six-argument constructor; the no-arg one leaves
 * the strings null and debugVersion false.
 */
package com.melvofen.nonsmokingonline.data;

public class LocaleProfileData {

    private String country;
    private String currencySymbol;
    private String language;
    private String currencyCode;

    private String versionCode;
    private boolean debugVersion;

    public LocaleProfileData() {
    }

    /**
     * Argument order is country, currency symbol, language, currency code, so the two currency
     * values are not adjacent.
     */
    public LocaleProfileData(String country, String currencySymbol, String language, String currencyCode, String versionCode, boolean debugVersion) {
        this.country = country;
        this.currencySymbol = currencySymbol;
        this.language = language;
        this.currencyCode = currencyCode;
        this.versionCode = versionCode;
        this.debugVersion = debugVersion;
    }

    public String getCountry() {
        return country;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getLanguage() {
        return language;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public boolean isDebugVersion() {
        return debugVersion;
    }
}
