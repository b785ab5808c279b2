/*
 * One transfer's note, package amount, type, date and package price.
 */
package com.melvofen.nonsmokingonline.data;

public class TransferData {

    public String note;
    public float packageAmount;
    public int transferType;
    public long transferDate;
    public float pricePerPackage;
}
