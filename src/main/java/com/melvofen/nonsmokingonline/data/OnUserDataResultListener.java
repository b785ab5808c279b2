/*
 * Callback for user data reads: a UserData list, or the exception.
 */
package com.melvofen.nonsmokingonline.data;

import java.util.List;

public interface OnUserDataResultListener {

    public void onSuccess(List<UserData> resultArrayList);
    public void onError(Exception e);
}
