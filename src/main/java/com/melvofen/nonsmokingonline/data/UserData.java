/*
 * Holds one user's ranking and profile values read from a Firestore user document. The constructor
 * sets every field once, and there are getters but no setters.
 */
package com.melvofen.nonsmokingonline.data;

public class UserData {
    private String userId;
    private String profileName;
    private String profileStatus;
    /**
     * Taken from the cached total savings field; the ranking list keeps only users whose value is
     * above 0.
     */
    private float totalAmount;
    private long startDate;
    private String localeCurrencySymbol;
    private String localeCurrencyCode;
    private String localeLanguage;
    private String localeCountry;
    /**
     * Null when the document had no thumbnail or an empty one.
     */
    private byte[] pictureThumbnail;
    /**
     * In seconds: UsersDbHelper compares it with a cutoff built from currentTimeMillis / 1000.
     */
    private long lastOnlineDate;
    private String versionCode;
    private boolean debugFlag;

    /**
     * The caller passes 0 for a missing total, start date or last-online date.
     */
    public UserData(String userId, String profileName, String profileStatus, float totalAmount,
                    long startDate, String localeCurrencySymbol, String localeCurrencyCode,
                    String localeLanguage, String localeCountry, byte[] pictureThumbnail,
                    long lastOnlineDate, String versionCode, boolean debugFlag) {
        this.userId = userId;
        this.profileName = profileName;
        this.profileStatus = profileStatus;
        this.totalAmount = totalAmount;
        this.startDate = startDate;
        this.localeCurrencySymbol = localeCurrencySymbol;
        this.localeCurrencyCode = localeCurrencyCode;
        this.localeLanguage = localeLanguage;
        this.localeCountry = localeCountry;
        this.pictureThumbnail = pictureThumbnail;
        this.lastOnlineDate = lastOnlineDate;
        this.versionCode = versionCode;
        this.debugFlag = debugFlag;
    }

    public String getUserId() {
        return userId;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getProfileStatus() {
        return profileStatus;
    }

    public float getTotalAmount() {
        return totalAmount;
    }

    public long getStartDate() {
        return startDate;
    }

    public String getLocaleCurrencySymbol() {
        return localeCurrencySymbol;
    }

    public String getLocaleCurrencyCode() {
        return localeCurrencyCode;
    }

    public String getLocaleLanguage() {
        return localeLanguage;
    }

    public String getLocaleCountry() {
        return localeCountry;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show in this object.
     */
    public byte[] getPictureThumbnail() {
        return pictureThumbnail;
    }

    public long getLastOnlineDate() {
        return lastOnlineDate;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public boolean isDebugFlag() {
        return debugFlag;
    }
}
