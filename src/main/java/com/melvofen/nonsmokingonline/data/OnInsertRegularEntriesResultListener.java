/*
 * Callback whose success carries one boolean flag and whose failure carries the exception.
 */
package com.melvofen.nonsmokingonline.data;

public interface OnInsertRegularEntriesResultListener {

    public void onSuccess(boolean isAnythingInserted);
    public void onError(Exception e);
}
