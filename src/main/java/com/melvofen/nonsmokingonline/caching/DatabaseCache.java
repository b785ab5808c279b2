/*
 * Holds data read from the database: the transfer, donation and board lists, savings dates and
 * aggregated amounts. Fields stay null or zero until assigned elsewhere, except allUserEntries,
 * which starts as an empty map.
 */
package com.melvofen.nonsmokingonline.caching;

import com.melvofen.nonsmokingonline.data.DonationData;
import com.melvofen.nonsmokingonline.data.ProfileMessageData;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.melvofen.nonsmokingonline.data.TransfersDbHelper;
import com.melvofen.nonsmokingonline.data.UserData;

import java.util.HashMap;
import java.util.List;

public class DatabaseCache {

    public List<TransferData> allTransferEntries;
    public List<DonationData> allDonationEntries;
    public List<ProfileMessageData> allBoardEntries;

    public long firstSavingsDate;
    public long firstNonPreAppSavingsDate;

    public float aggregatedPaidPackageAmount;
    public TransfersDbHelper.TransfersAggregatedValue aggregatedTotalPaidAmounts;
    public TransfersDbHelper.TransfersAggregatedValue aggregatedRegularAmounts;

    public HashMap<String, UserData> allUserEntries = new HashMap<>();

    public DatabaseCache() {
    }
}
