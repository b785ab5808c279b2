/*
 * Callback for transfer reads: the TransferData list, or the exception.
 */
package com.melvofen.nonsmokingonline.data;

import java.util.List;

public interface OnTransferDataResultListener {

    public void onSuccess(List<TransferData> resultArrayList);
    public void onError(Exception e);
}
