/*
 * Records a single "plus one" saving as a transfer entry worth the package price times the package
 * amount, then refreshes the caller's cache through CacheUpdateAction and confirms the amount to
 * the user. The overload that reads preferences feeds the full overload, which writes
 * asynchronously through TransfersDbHelper. On success, a Snackbar offers an undo that deletes the
 * entry by its type and timestamp and refreshes the cache again; without a Snackbar layout, a
 * Toast is shown and no undo is offered. If the write fails, a dialog lets the user retry with the
 * same arguments.
 */
package com.melvofen.nonsmokingonline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;

import com.melvofen.nonsmokingonline.data.OnInsertEntryResultListener;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.melvofen.nonsmokingonline.data.TransfersDbHelper;
import com.google.android.material.snackbar.Snackbar;

public class PlusOneHelper {

    /**
     * Lets each caller refresh its own cached totals after the entry is written and again after an
     * undo.
     */
    public interface CacheUpdateAction {
        void updateCacheOnDirectTransfer(Context context);
    }

    public static void performPlusOneAction(final Context context, final CacheUpdateAction cacheUpdateAction, final CoordinatorLayout snackbarLayout) {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The values are stored as strings, so a missing key yields 0, which makes the full
        // overload return without writing; a non-numeric value makes parseFloat throw.
        float myPackagePrice = Float.parseFloat(mySharedPrefs.getString("pref_key_packageprice_price", "0"));
        float myPackageAmount = Float.parseFloat(mySharedPrefs.getString("pref_key_additionalsavings_amountpackages", "0"));
        performPlusOneAction(context, cacheUpdateAction, snackbarLayout, myPackagePrice, myPackageAmount, "");
    }

    public static void performPlusOneAction(final Context context, final CacheUpdateAction cacheUpdateAction, final CoordinatorLayout snackbarLayout,
                                            final float packagePrice, final float packageAmount, final String note) {
        // A zero or negative price records nothing and shows no message.
        if (packagePrice <= 0) {
            return;
        }

        final TransfersDbHelper transfersDbHelper = TransfersDbHelper.getInstance(context);
        final TransferData transferData = new TransferData();
        // Seconds since the epoch; the undo deletes by this value together with the type, so
        // neither may change after insertion.
        transferData.transferDate = System.currentTimeMillis() / 1000;
        transferData.transferType = 2;
        transferData.pricePerPackage = packagePrice;
        transferData.packageAmount = packageAmount;
        transferData.note = note;
        // Computed before the write so the confirmation can show it; for example, price 7.5 and
        // amount 2 give 15.
        final float addedAmount = transferData.pricePerPackage * transferData.packageAmount;

        transfersDbHelper.insertEntry(transferData, new OnInsertEntryResultListener() {
            @Override
            public void onSuccess() {
                cacheUpdateAction.updateCacheOnDirectTransfer(context);

                String myText = context.getResources().getString(R.string.summary_plusone_confirmation_part1)
                        + " " + StringFormatHelper.formatCurrencyValue(addedAmount)
                        + " " + context.getResources().getString(R.string.summary_plusone_confirmation_part2);

                // A Snackbar needs a CoordinatorLayout to attach to, so callers that pass null get
                // a plain Toast and no undo action.
                if (snackbarLayout != null) {
                    Snackbar mySnackbar = Snackbar.make(snackbarLayout, myText, Snackbar.LENGTH_SHORT);
                    mySnackbar.setAction(R.string.summary_plusone_undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Deletes by the same type and date written above, then refreshes the
                            // cache so the totals drop back.
                            transfersDbHelper.deleteEntry(transferData.transferType, transferData.transferDate, new OnInsertEntryResultListener() {
                                @Override
                                public void onSuccess() {
                                    cacheUpdateAction.updateCacheOnDirectTransfer(context);
                                }

                                @Override
                                public void onError(Exception e) {
                                    Log.w("PlusOneHelper", "Deleting transfer entry with transferType=" + transferData.transferType
                                            + ", transferDate=" + transferData.transferDate + " failed", e);
                                    Toast.makeText(context, context.getResources().getString(R.string.firebase_db_read_error_toast_text), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    mySnackbar.show();
                } else {
                    Toast.makeText(context, myText, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.firebase_db_write_additional_data_header)
                        .setIcon(R.mipmap.ic_launcher_adaptive_round)
                        .setMessage(context.getResources().getString(R.string.firebase_db_write_additional_data_text))
                        .setPositiveButton(R.string.firebase_auth_login_question_try_again_button_repeat, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A retry repeats the whole action and builds a new entry with a
                                // fresh timestamp, and the dialog returns on each further failure.
                                performPlusOneAction(context, cacheUpdateAction, snackbarLayout, packagePrice, packageAmount, note);
                            }
                        })
                        .setNegativeButton(R.string.firebase_auth_login_question_try_again_button_exit, new DialogInterface.OnClickListener() {
                            // Dismissing leaves the saving unrecorded and the cache untouched.
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
}
