/*
 * Defines the fixed set of donation product identifiers, keeps them in a list in the order the
 * constructor adds them, and maps each one to a unit value. IabWrapper sends this list to the
 * billing service as its product query.
 */
package com.melvofen.nonsmokingonline.donate;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class DonationSkus {

    public static final String SKU_1_UNIT           = "units_one";
    public static final String SKU_1P5_UNITS        = "units_oneplusfive";
    public static final String SKU_2_UNITS          = "units_two";
    public static final String SKU_2P5_UNITS        = "units_twoplusfive";
    public static final String SKU_3_UNITS          = "units_three";
    public static final String SKU_3P5_UNITS        = "units_threeplusfive";
    public static final String SKU_4_UNITS          = "units_four";
    public static final String SKU_4P5_UNITS        = "units_fourplusfive";
    public static final String SKU_5_UNITS          = "units_five";
    public static final String SKU_6_UNITS          = "units_six";

    /**
     * Holds the ten identifiers in insertion order. getAllSKUs hands out this list itself, so a
     * caller that changes it also changes later results.
     */
    private List<String> allSKUs;

    /**
     * A Hashtable rejects null keys, so a lookup with a null SKU throws NullPointerException.
     */
    private Dictionary<String, Float> skuToUnitsMap;

    public DonationSkus(){
        allSKUs = new ArrayList<>();
        allSKUs.add(SKU_1_UNIT);
        allSKUs.add(SKU_1P5_UNITS);
        allSKUs.add(SKU_2_UNITS);
        allSKUs.add(SKU_2P5_UNITS);
        allSKUs.add(SKU_3_UNITS);
        allSKUs.add(SKU_3P5_UNITS);
        allSKUs.add(SKU_4_UNITS);
        allSKUs.add(SKU_4P5_UNITS);
        allSKUs.add(SKU_5_UNITS);
        allSKUs.add(SKU_6_UNITS);

        skuToUnitsMap = new Hashtable<>();
        skuToUnitsMap.put(SKU_1_UNIT, 1f);
        skuToUnitsMap.put(SKU_1P5_UNITS, 1.5f);
        skuToUnitsMap.put(SKU_2_UNITS, 2f);
        skuToUnitsMap.put(SKU_2P5_UNITS, 2.5f);
        skuToUnitsMap.put(SKU_3_UNITS, 3f);
        skuToUnitsMap.put(SKU_3P5_UNITS, 3.5f);
        skuToUnitsMap.put(SKU_4_UNITS, 4f);
        skuToUnitsMap.put(SKU_4P5_UNITS, 4.5f);
        skuToUnitsMap.put(SKU_5_UNITS, 5f);
        skuToUnitsMap.put(SKU_6_UNITS, 6f);
    }

    public List<String> getAllSKUs(){
        return allSKUs;
    }

    /**
     * Example: "units_twoplusfive" gives 2.5. For an unknown SKU, get returns null, and unboxing
     * that null to float throws NullPointerException.
     */
    public float getUnitsForSku(String sku){
        return skuToUnitsMap.get(sku);
    }
}
