/*
 * First-run setup screen that collects the package price, the number of packages per day, and
 * whether the user quit not yet, today or on a past date. Apply parses and rounds the price and
 * rejects values that round to zero. It then writes four preferences, syncs them through
 * SettingsFragment.writeSettingsToDb, and finishes with the summary fragment index as the result.
 * For a past date, a date picker comes first. After the preferences are saved, entries are
 * inserted from the picked date up to today. If that insert fails, the preferences are reset to
 * disabled with a zero price and the screen stays open.
 */
package com.melvofen.nonsmokingonline;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.melvofen.nonsmokingonline.data.OnInsertEntryResultListener;
import com.melvofen.nonsmokingonline.data.TransfersDbHelper;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Calendar;

public class WelcomeActivity extends AppCompatActivity {
    /**
     * Key under which finishWithResult hands the fragment index back to the activity that started
     * this screen.
     */
    public static final String EXTRA_FRAGMENT_INDEX = "FragmentIndex";
    public static final int REQUEST = 7891;
    /**
     * Updated from the packages list; the preferences take the amount from the label text rather
     * than from this field.
     */
    private float selectedAmountPackages = 1.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Declared final so the anonymous listeners below can capture them.
        final TransfersDbHelper transfersDbHelper = TransfersDbHelper.getInstance(this);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        final EditText inputPrice = findViewById(R.id.welcome_input_packageprice);
        final TextView inputPackages = findViewById(R.id.welcome_input_packageamount);
        final RadioButton radioNotYet = findViewById(R.id.welcome_radio_notyet);
        final RadioButton radioToday = findViewById(R.id.welcome_radio_today);
        final RadioButton radioPast = findViewById(R.id.welcome_radio_past);
        radioNotYet.setChecked(false);
        radioPast.setChecked(false);
        // Today starts selected, so a user who only enters a price gets regular savings enabled
        // from now.
        radioToday.setChecked(true);

        // The same listener is attached to the label and to the value, so tapping either opens the
        // list.
        View.OnClickListener packageAmountClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Note: The variable "which" (of the onClick) is the choice selected.
                AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
                // The list always opens with index 3 preselected, whatever was picked before. The
                // chosen string is copied to the label unchanged, and that label text is what
                // applyValuesToPreferences stores.
                builder.setTitle(R.string.settings_title_additionalsavings_amountpackages)
                        .setSingleChoiceItems(R.array.packages_amount, 3, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Store the selected package amount and show it.
                                String amountAsString = getResources().getStringArray(R.array.packages_amount)[which];
                                selectedAmountPackages = Float.parseFloat(amountAsString);
                                TextView packageAmountLabel = findViewById(R.id.welcome_input_packageamount);
                                packageAmountLabel.setText(amountAsString);
                                // The single-choice dialog has no buttons, so it is dismissed as
                                // soon as an item is tapped.
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        };
        findViewById(R.id.welcome_label_packageamount).setOnClickListener(packageAmountClickListener);
        findViewById(R.id.welcome_input_packageamount).setOnClickListener(packageAmountClickListener);

        // Set the click listener for the button
        Button applyButton = findViewById(R.id.welcome_button_apply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read the input, apply the values and proceed to the MainActivity
                final float amountPrice = StringFormatHelper.roundValue(StringFormatHelper.convertTextInputIntoFloat(inputPrice));

                // Check if values are set
                if (Math.abs(amountPrice) < 0.001f) {
                    // convertTextInputIntoFloat yields 0 for empty or unparsable text and drops
                    // minus signs, so those inputs end here as well; for example, 0.004 rounds to
                    // 0.0 and is rejected.
                    Toast invalidInputToast = Toast.makeText(WelcomeActivity.this, getResources().getString(R.string.addtransaction_error_zerovalue), Toast.LENGTH_LONG);
                    invalidInputToast.show();
                    return;
                }

                // If none of the three options is checked, the click does nothing.
                if (radioNotYet.isChecked()) {
                    // Not having started yet - the regular savings are disabled, the other values are still stored
                    applyValuesToPreferences(false, amountPrice, sharedPref, inputPackages, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Proceed to the MainActivity
                            finishWithResult(MainActivity.FRAGMENT_INDEX_SUMMARY);
                        }
                    });
                } else if (radioToday.isChecked()) {
                    // Enabled from today; no entries for earlier days are inserted.
                    applyValuesToPreferences(true, amountPrice, sharedPref, inputPackages, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Proceed to the MainActivity
                            finishWithResult(MainActivity.FRAGMENT_INDEX_SUMMARY);
                        }
                    });
                } else if(radioPast.isChecked()) {
                    // Defer date configuration and entry creation until a date is picked
                    Calendar lastCalendarDate = Calendar.getInstance();
                    lastCalendarDate.setTimeInMillis(System.currentTimeMillis());
                    final Calendar todayDate = Calendar.getInstance();
                    todayDate.setTimeInMillis(System.currentTimeMillis());
                    // The picker starts 24 hours back, while todayDate keeps the click time and is
                    // later passed as the end of the inserted range.
                    lastCalendarDate.add(Calendar.HOUR, -24); // start the picker one day before today
                    DatePickerDialog.OnDateSetListener dateForValueListener = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                            // Apply values to the preferences and insert the entries since the picked date.
                            applyValuesToPreferences(true, amountPrice, sharedPref, inputPackages, new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // Runs only after the preferences are saved, so the inserted
                                    // entries follow the new settings; the picked year, month and
                                    // day are passed unchanged from the picker.
                                    DatabaseManagementFragment.insertPreAppSavingsEntriesWithDate(year, monthOfYear, dayOfMonth, null, todayDate, sharedPref, transfersDbHelper, WelcomeActivity.this, new OnInsertEntryResultListener() {
                                        @Override
                                        public void onSuccess() {
                                            // Finally, when done, return to the MainActivity
                                            finishWithResult(MainActivity.FRAGMENT_INDEX_SUMMARY);
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            // Since something failed, do not save the new value, but return to the defaults (disabled value)
                                            applyValuesToPreferences(false, 0.0f, sharedPref, inputPackages, new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    // DO NOT FINISH THE VIEW, just update the settings back to the standard state....
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    };

                    // Display a date picker starting one day before today
                    final int yearOfOneDayBefore = lastCalendarDate.get(Calendar.YEAR);
                    final int monthOfOneDayBefore = lastCalendarDate.get(Calendar.MONTH);
                    final int dayOfMonthOfOneDayBefore = lastCalendarDate.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog dpd = new DatePickerDialog(WelcomeActivity.this, dateForValueListener, yearOfOneDayBefore, monthOfOneDayBefore, dayOfMonthOfOneDayBefore);
                    // Set the prompt title
                    dpd.setTitle(R.string.startvalue_setdate);
                    // Back presses and outside taps do not close the picker, so leaving this path
                    // without a date writes nothing.
                    dpd.setCancelable(false);
                    dpd.setCanceledOnTouchOutside(false);
                    dpd.show();
                }
            }
        });
    }

    /**
     * commit writes the preferences synchronously before writeSettingsToDb receives the same
     * SharedPreferences. The price is stored with Locale.ROOT and two decimals, so 6.5 becomes
     * "6.50". The label text is stored for both the regular and the additional package amount.
     * Only a success listener is passed, so callers continue only when writeSettingsToDb reports
     * success.
     */
    private void applyValuesToPreferences(boolean enabled, float amountPrice, SharedPreferences sharedPref, TextView inputPackages, final OnSuccessListener<Void> successListener) {
        sharedPref.edit()
                .putBoolean("pref_key_regularsavings_enabled", enabled)
                .putString("pref_key_packageprice_price", StringFormatHelper.formatMoneyValueForTextInput(amountPrice))
                .putString("pref_key_regularsavings_amountpackages", inputPackages.getText().toString())
                .putString("pref_key_additionalsavings_amountpackages", inputPackages.getText().toString())
                .commit();
        SettingsFragment.writeSettingsToDb(this, sharedPref, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                successListener.onSuccess(aVoid);
            }
        });
    }

    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.welcome_radio_notyet:
                if (checked)
                    break;
            case R.id.welcome_radio_today:
                if (checked)
                    break;
            case R.id.welcome_radio_past:
                if (checked)
                    break;
        }
    }

    /**
     * Every caller in this class passes MainActivity.FRAGMENT_INDEX_SUMMARY.
     */
    private void finishWithResult(int fragmentIndexResult) {
        Intent resultData = new Intent();
        resultData.putExtra(WelcomeActivity.EXTRA_FRAGMENT_INDEX, fragmentIndexResult);
        // The result carries the index under EXTRA_FRAGMENT_INDEX with RESULT_OK; finish then
        // returns control to the caller.
        setResult(RESULT_OK, resultData);
        finish();
    }
}
