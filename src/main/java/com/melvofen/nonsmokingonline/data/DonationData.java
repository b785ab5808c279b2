/*
 * Public-field donation record; creationDate and sku also form its document id.
 */
package com.melvofen.nonsmokingonline.data;

public class DonationData {

    public int id;
    public long creationDate;
    public float donatedAmount;
    public String sku;


}
