/*
 * Lets the user add a new money transaction or change an existing one. The two launch overloads
 * start it with a shared-element transition, and the edit overload also passes type, date, amount
 * and description extras. onCreate uses the amount and description extras to prefill the form and
 * pick the title. The save action then either updates the stored entry, when EXTRA_DATE is
 * present, or inserts a new one through TransfersDbHelper. A successful write clears the inputs,
 * refreshes the cache and goes back; a failed write shows a toast and re-enables the card.
 */
package com.melvofen.nonsmokingonline;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.data.OnInsertEntryResultListener;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.melvofen.nonsmokingonline.data.TransfersDbHelper;

public class AddTransactionActivity extends BaseActivity {
    /**
     * Also serves as the shared-element transition name in both launch methods.
     */
    private static final String TAG = "AddTransactionActivity";

    /**
     * EXTRA_AMOUNT and EXTRA_DESCRIPTION must both be present for onCreate to prefill the form;
     * the presence of EXTRA_DATE alone selects edit mode when saving.
     */
    public static final String EXTRA_AMOUNT = "AddTransactionActivity:amount";
    public static final String EXTRA_DESCRIPTION = "AddTransactionActivity:description";
    public static final String EXTRA_DATE = "AddTransactionActivity:date";
    public static final String EXTRA_TYPE = "AddTransactionActivity:type";

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_add_transaction;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.custom_achievement_menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == (R.id.action_custom_achievement_save)) {
            final TransfersDbHelper dbHelper = TransfersDbHelper.getInstance(AddTransactionActivity.this);

            final EditText transactionInputAmount = findViewById(R.id.addtransaction_card_input_amount);
            final EditText transactionInputDescription = findViewById(R.id.addtransaction_card_input_description);

            // The input may carry a minus sign, so negative amounts are accepted; the parsed value
            // is rounded by StringFormatHelper before the zero check.
            final float amountCash = StringFormatHelper.roundValue(StringFormatHelper.convertTextInputWithMinusIntoFloat(transactionInputAmount));

            // Any amount whose magnitude is below 0.001 is rejected with a toast and nothing is
            // written; returning true still marks the menu event as handled.
            if (Math.abs(amountCash) < 0.001f) {
                Toast.makeText(this, this.getResources().getString(R.string.addtransaction_error_zerovalue), Toast.LENGTH_LONG).show();
                return true;
            }

            final String description = transactionInputDescription.getText().toString();

            // The card is disabled before the asynchronous write, and both onError callbacks
            // enable it again so the user can retry.
            findViewById(R.id.addtransaction_card_view).setEnabled(false);

            if (getIntent().hasExtra(EXTRA_DATE)) {
                // The date is known to exist here, but the type falls back to 3 if the launching
                // intent did not supply it; the pair (type, date) identifies the entry to read.
                final int type = getIntent().getIntExtra(EXTRA_TYPE, 3);
                final long date = getIntent().getLongExtra(EXTRA_DATE, 0);
                TransferData transferData = dbHelper.readEntry(type, date);
                // Type 2 stores the amount as the price of one package, while other types store it
                // as the package count at price 1. Either way packageAmount * pricePerPackage
                // equals the entered amount, e.g. 12.5 becomes 1.0 * 12.5 for type 2 and 12.5 *
                // 1.0 otherwise.
                if (type == 2) {
                    transferData.packageAmount = 1.0f;
                    transferData.pricePerPackage = amountCash;
                } else {
                    transferData.packageAmount = amountCash;
                    transferData.pricePerPackage = 1.0f;
                }
                transferData.note = description;

                dbHelper.updateEntry(transferData, new OnInsertEntryResultListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onSuccess() {
                        // The description and a slash are shown only when the description is
                        // non-empty, e.g. "Lunch / " followed by the formatted amount.
                        Toast.makeText(AddTransactionActivity.this, getResources().getString(R.string.addtransaction_changed_toast_part_1) + " " + (description.length() > 0 ? description + " / " : "") + StringFormatHelper.formatCurrencyValue(amountCash) + " " + getResources().getString(R.string.addtransaction_changed_toast_part_2), Toast.LENGTH_LONG).show();

                        transactionInputAmount.setText("");
                        transactionInputDescription.setText("");

                        // The cache is refreshed before leaving so the previous screen sees the
                        // changed entry.
                        CacheUpdater.refreshCache(AddTransactionActivity.this);

                        AddTransactionActivity.this.onBackPressed();
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(AddTransactionActivity.this, AddTransactionActivity.this.getResources().getString(R.string.firebase_db_write_additional_transaction_text), Toast.LENGTH_LONG).show();

                        findViewById(R.id.addtransaction_card_view).setEnabled(true);
                    }
                });
            } else {
                TransferData transferData = new TransferData();

                // New entries are always type 3 with price 1, so the product again equals the
                // entered amount. The date is stored in whole seconds since the epoch.
                transferData.transferType = 3;
                transferData.pricePerPackage = 1.0f;
                transferData.packageAmount = amountCash;
                transferData.transferDate = System.currentTimeMillis() / 1000;
                transferData.note = description;

                dbHelper.insertEntry(transferData, new OnInsertEntryResultListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onSuccess() {
                        Toast.makeText(AddTransactionActivity.this, getResources().getString(R.string.addtransaction_toast_part_1) + " " + (description.length() > 0 ? description + " / " : "") + StringFormatHelper.formatCurrencyValue(amountCash) + " " + getResources().getString(R.string.addtransaction_toast_part_2), Toast.LENGTH_LONG).show();

                        transactionInputAmount.setText("");
                        transactionInputDescription.setText("");

                        CacheUpdater.refreshCache(AddTransactionActivity.this);

                        AddTransactionActivity.this.onBackPressed();
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(AddTransactionActivity.this, AddTransactionActivity.this.getResources().getString(R.string.firebase_db_write_additional_transaction_text), Toast.LENGTH_LONG).show();

                        findViewById(R.id.addtransaction_card_view).setEnabled(true);
                    }
                });
            }

            // True is returned as soon as the write is started; its outcome is only reported
            // through the callbacks.
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set back button in toolbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Check if we have A) an amount passed and B) a description
        if (getIntent().hasExtra(EXTRA_AMOUNT) && getIntent().hasExtra(EXTRA_DESCRIPTION)) {
            // String.format uses the default locale, so a comma decimal separator is replaced by a
            // dot, e.g. "12,50" becomes "12.50".
            float amount = getIntent().getFloatExtra(EXTRA_AMOUNT, 0);
            ((EditText)findViewById(R.id.addtransaction_card_input_amount)).setText(String.format("%.2f", amount).replace(",", "."));

            ((EditText)findViewById(R.id.addtransaction_card_input_description)).setText(getIntent().getStringExtra(EXTRA_DESCRIPTION));

            setTitle(R.string.addtransaction_title_change);
        } else {
            setTitle(R.string.addtransaction_title_add);
        }
    }

    /**
     * Sets up the transition from the given sharedView of previousActivity to the {@link AddTransactionActivity}
     *
     * @param previousActivity
     *      Activity to be used for loading the shared resources from
     * @param sharedView
     *      View to be shared / used for the transition
     */
    public static void launch(BaseActivity previousActivity, View sharedView) {
        final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                previousActivity, sharedView, TAG);
        final Intent i = new Intent(previousActivity, AddTransactionActivity.class);
        // Both overloads put -1 under the class's simple name.
        i.putExtra(AddTransactionActivity.class.getSimpleName(), -1);
        ActivityCompat.startActivity(previousActivity, i, options.toBundle());
    }

    /**
     * Sets up the transition from the given sharedView of previousActivity to the {@link AddTransactionActivity}
     * passing type, date and amount of the given TransferData object and the description to it.
     *
     * @param previousActivity
     *      Activity to be used for loading the shared resources from
     * @param sharedView
     *      View to be shared / used for the transition
     */
    public static void launch(BaseActivity previousActivity, View sharedView, TransferData transferData, String description) {
        final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                previousActivity, sharedView, TAG);
        final Intent i = new Intent(previousActivity, AddTransactionActivity.class);
        i.putExtra(AddTransactionActivity.class.getSimpleName(), -1);
        i.putExtra(EXTRA_TYPE, transferData.transferType);
        i.putExtra(EXTRA_DATE, transferData.transferDate);
        // The amount passed is the product of count and price, e.g. 2 packages at 6.0 give 12.0;
        // saving splits it back according to the type.
        i.putExtra(EXTRA_AMOUNT, transferData.packageAmount * transferData.pricePerPackage);
        i.putExtra(EXTRA_DESCRIPTION, description);
        ActivityCompat.startActivity(previousActivity, i, options.toBundle());
    }
}
