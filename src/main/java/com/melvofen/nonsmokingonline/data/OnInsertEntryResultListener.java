/*
 * Callback for writes without a result: plain success, or the exception.
 */
package com.melvofen.nonsmokingonline.data;

public interface OnInsertEntryResultListener {

    public void onSuccess();
    public void onError(Exception e);
}
