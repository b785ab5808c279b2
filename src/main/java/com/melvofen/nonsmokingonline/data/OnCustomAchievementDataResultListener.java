/*
 * Callback for custom achievement reads: the fetched list, or the failure.
 */
package com.melvofen.nonsmokingonline.data;

import java.util.List;

public interface OnCustomAchievementDataResultListener {
    void onSuccess(List<CustomAchievementData> resultArrayList);
    void onError(Exception e);
}
