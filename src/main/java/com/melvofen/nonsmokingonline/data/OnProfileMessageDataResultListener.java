/*
 * Callback for profile message changes: added messages, removed messages, or an error.
 */
package com.melvofen.nonsmokingonline.data;

import java.util.List;

public interface OnProfileMessageDataResultListener {
    void onAdded(List<ProfileMessageData> resultList);
    void onRemoved(List<ProfileMessageData> resultList);
    void onError(Exception e);
}
