/*
 * Callback for donation reads: the mapped donation list, or the exception.
 */
package com.melvofen.nonsmokingonline.data;

import java.util.List;

public interface OnDonationDataResultListener {

    public void onSuccess(List<DonationData> donationsResult);
    public void onError(Exception e);
}
