/*
 * Holds an email address set only by the constructor; the no-arg constructor leaves it null.
 */
package com.melvofen.nonsmokingonline.data;

public class FixedProfileData {

    private String email;

    public FixedProfileData() {
    }

    public FixedProfileData(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
