/*
 * Shows and edits one savings entry that stands for money saved before the app was used, read from
 * the transfers database with readEntry(0). onCreateView first refreshes the Firebase user and
 * cache, and only then does updateView read the entry and choose between the set buttons and the
 * change/delete buttons. A typed value is stored as one package at that price with date 0. A
 * picked date is turned into a count of days before the first regular savings date and priced from
 * the package preferences. Both kinds of write delete the existing entry first, then insert, and
 * on success call updateView again.
 */
package com.melvofen.nonsmokingonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.data.OnInsertEntryResultListener;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.melvofen.nonsmokingonline.data.TransfersDbHelper;
import com.google.firebase.auth.FirebaseUser;

import java.util.Calendar;
import java.util.Date;

/**
 * Menu screen for the start value; it has no fields, so all state it uses is reread from the
 * database, the preferences and DatabaseCacheHolder on each updateView call.
 */
public class DatabaseManagementFragment extends Fragment implements IMenuFragment {
    @Override
    public void onCreate(Bundle savedInstanceState)                                                 //Called when the fragment is created
    {
        super.onCreate(savedInstanceState);                                                         //Call standard method

    }
    @Override
    public void onResume()                                                                          //Called whenever the fragment is resumed
    {
        super.onResume();                                                                           //Call the standard method

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_database_management, container, false);        //Get the view and inflate the defined layout made for this fragment
        // The inflated view is returned at once with its default content, and the buttons are
        // wired only when this callback reports a signed-in user. That keeps updateView, which
        // reads the cache, from running before the update finishes.
        FirebaseUpdater.updateFirebaseUserAndCache(getActivity(), false, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser) {
                // The callback can arrive after the fragment has left its activity; without this
                // check updateView would call getActivity() and get null.
                if(getActivity() == null)
                    return;
                updateView(rootView);
            }

            @Override
            public void onFirebaseNoUserSignedIn() {
                // Without a signed-in user or readable data, the screen cannot work, so the
                // activity is closed. A fragment detached by then does nothing.
                if(getActivity() == null)
                    return;
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }

            @Override
            public void onFirebaseDataError(Exception e) {
                // A data error is handled the same way as a missing user: a database error toast,
                // then the hosting activity closes.
                if(getActivity() == null)
                    return;
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }
        });
        return rootView;                                                                            //Return the inflated view
    }

    /**
     * Rebuilds the start value card from the current database entry. It is called again after
     * every successful write, so the entry captured by the listeners below always matches what is
     * shown.
     */
    private void updateView(final View rootView)
    {
        //-----------------------------
        //Update start value card
        //-----------------------------
        final TransfersDbHelper transfersDbHelper = TransfersDbHelper.getInstance(getActivity());                   //Get a reference to the DbHelper for convenience

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());  //Get access to the shared preference
        final Button setValueButton = rootView.findViewById(R.id.startvalue_card_button_set_value);
        final Button setDateButton = rootView.findViewById(R.id.startvalue_card_button_set_date);
        final Button changeValueButton = rootView.findViewById(R.id.startvalue_card_button_change_value);
        final Button changeDateButton = rootView.findViewById(R.id.startvalue_card_button_change_date);
        final Button deleteButton = rootView.findViewById(R.id.startvalue_card_button_delete);
        final TextView currentValueView = rootView.findViewById(R.id.startvalue_card_currentvalue_value);

        // A null result means no start value exists yet. The buttons below are switched so that
        // change and delete are only visible when this entry is not null, because their listeners
        // dereference it.
        final TransferData startSavingsEntry = transfersDbHelper.readEntry(0);
        float startSavingsAmount = 0f;
        // The shown amount is the product of the two stored fields; for example 30 packages at 8.0
        // gives 240.0.
        if(startSavingsEntry != null)
            startSavingsAmount = startSavingsEntry.packageAmount * startSavingsEntry.pricePerPackage;

        if(startSavingsEntry == null) {
            setValueButton.setVisibility(View.VISIBLE);
            setDateButton.setVisibility(View.VISIBLE);
            changeValueButton.setVisibility(View.GONE);
            changeDateButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            currentValueView.setText(R.string.startvalue_currentvalue_notset);
        }
        else {
            setValueButton.setVisibility(View.GONE);
            setDateButton.setVisibility(View.GONE);
            changeValueButton.setVisibility(View.VISIBLE);
            changeDateButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            currentValueView.setText(StringFormatHelper.formatCurrencyValue(startSavingsAmount));
            // A value set without a date is stored with transferDate 0, so only a positive date is
            // appended to the amount.
            if(startSavingsEntry.transferDate > 0) {
                // transferDate is kept in seconds, and Date expects milliseconds, hence the factor
                // of 1000.
                String dateString = StringFormatHelper.formatLongDateValue(new Date(startSavingsEntry.transferDate * 1000));
                currentValueView.setText(currentValueView.getText() + " - " + dateString);
            }
        }

        // setOnClickListener replaces any listener from an earlier updateView call, so each
        // refresh binds the buttons to the newly read entry.
        setDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cached first savings date is in seconds, like transferDate, and marks the
                // end of the counting loop in insertPreAppSavingsEntriesWithDate.
                final long firstNonPreAppSavingsDate = DatabaseCacheHolder.Instance.DatabaseCache.firstNonPreAppSavingsDate;
                final Calendar firstSavingsCalendar = Calendar.getInstance();
                firstSavingsCalendar.setTimeInMillis(firstNonPreAppSavingsDate*1000);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(firstNonPreAppSavingsDate*1000);
                // The picker opens on the day before the first savings date, the latest date that
                // still passes the check in insertPreAppSavingsEntriesWithDate (it yields one day
                // of savings).
                calendar.add(Calendar.DAY_OF_YEAR, -1);

                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        insertPreAppSavingsEntriesWithDate(year, month, day, startSavingsEntry, firstSavingsCalendar, sharedPref, transfersDbHelper, getActivity(), new OnInsertEntryResultListener() {
                            @Override
                            public void onSuccess() {
                                updateView(rootView);
                            }

                            // Left empty because every error path of
                            // insertPreAppSavingsEntriesWithDate already shows a toast before
                            // calling onError.
                            @Override
                            public void onError(Exception e) {

                            }
                        });
                    }
                };

                // Calendar.MONTH is zero-based, the same as the month DatePickerDialog expects and
                // hands back to onDateSet.
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.setTitle(R.string.startvalue_setdate);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        setValueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());      //Create an alert builder for an alert dialog
                final EditText textInput = new EditText(getActivity());
                // Screen density turns the dp padding below into pixels.
                float textInputScale = getActivity().getResources().getDisplayMetrics().density;
                textInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));       //Set the layout properties of the text input
                textInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);                                                                   //Specify the input types
                textInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});                                                           //Limit longest input to a value of 10 characters
                RelativeLayout amountInputContainer = new RelativeLayout(getActivity());                                                        //Init the amount input container as a new RelativeLayout
                amountInputContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));                                                  //Add all properties to the amount input container
                amountInputContainer.addView(textInput); //Add the input to the container
                // 19 dp scaled to pixels; on a density of 2.0 this gives 38 px on each side.
                int horizontalPadding = (int) (19 * textInputScale); //Calculate the horizontal padding of the relative layout
                amountInputContainer.setPadding(horizontalPadding, 0, horizontalPadding, 0); //Set padding
                alertBuilder.setView(amountInputContainer);                                //Set the view, the container with the loaded input
                alertBuilder.setCancelable(true)                                        //Allow the alert to be canceled
                        .setTitle(R.string.startvalue_setvalue)
                        .setMessage(R.string.startvalue_dialog_message)
                        .setNegativeButton(R.string.startvalue_dialog_cancel, new DialogInterface.OnClickListener() {
                            // Nothing to do; the dialog closes on its own when a button is
                            // pressed.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).setPositiveButton(R.string.startvalue_dialog_set, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Text from the input is converted to a float and rounded before
                                // storing.
                                float valueInput = StringFormatHelper.roundValue(StringFormatHelper.convertTextInputIntoFloat(textInput));
                                // Passes the entry read by this updateView call, which is deleted
                                // before the new one is inserted.
                                insertPreAppSavingEntryWithoutDate(valueInput, startSavingsEntry, transfersDbHelper, rootView);
                            }
                        });
                AlertDialog alertDialog = alertBuilder.create();                            //Create the alert dialog from the fully configured alert builder
                alertDialog.show();                                                         //Show the alert dialog
            }
        });

        changeDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same cached seconds value as in the set-date listener, used as the loop limit
                // for the day count.
                final long firstNonPreAppSavingsDate = DatabaseCacheHolder.Instance.DatabaseCache.firstNonPreAppSavingsDate;
                final Calendar firstSavingsCalendar = Calendar.getInstance();
                firstSavingsCalendar.setTimeInMillis(firstNonPreAppSavingsDate*1000);

                Calendar calendar = Calendar.getInstance();
                // Opens the picker on the stored date if there is one, otherwise on the first
                // savings date. Confirming that date unchanged gives a count of one and is
                // rejected.
                if(startSavingsEntry.transferDate > 0)
                    calendar.setTimeInMillis(startSavingsEntry.transferDate * 1000);
                else
                    calendar.setTimeInMillis(firstNonPreAppSavingsDate*1000);

                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // A new date recomputes the whole amount from the package preferences, so
                        // a value that was typed in by hand is replaced.
                        insertPreAppSavingsEntriesWithDate(year, month, day, startSavingsEntry, firstSavingsCalendar, sharedPref, transfersDbHelper, getActivity(), new OnInsertEntryResultListener() {
                            @Override
                            public void onSuccess() {
                                updateView(rootView);
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
                    }
                };

                DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.setTitle(R.string.startvalue_changedate);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        // startSavingsAmount is reassigned above, so it cannot be captured by the anonymous
        // listener; this final copy can.
        final float finalStartSavingsAmount = startSavingsAmount;
        changeValueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());      //Create an alert builder for an alert dialog
                final EditText textInput = new EditText(getActivity());
                float textInputScale = getActivity().getResources().getDisplayMetrics().density;
                textInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));       //Set the layout properties of the text input
                textInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);                                                                   //Specify the input types
                textInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});                                                           //Limit longest input to a value of 10 characters
                // String.format uses the default locale, which may write a comma as decimal
                // separator. Replacing it with a dot puts the prefilled text in the same form as
                // decimal input, for example "240,00" becomes "240.00".
                textInput.setText(String.format("%.2f", finalStartSavingsAmount).replace(",", "."));
                RelativeLayout amountInputContainer = new RelativeLayout(getActivity());                                                        //Init the amount input container as a new RelativeLayout
                amountInputContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));                                                  //Add all properties to the amount input container
                amountInputContainer.addView(textInput); //Add the input to the container
                int horizontalPadding = (int) (19 * textInputScale); //Calculate the horizontal padding of the relative layout
                amountInputContainer.setPadding(horizontalPadding, 0, horizontalPadding, 0); //Set padding
                alertBuilder.setView(amountInputContainer);                                //Set the view, the container with the loaded input
                alertBuilder.setCancelable(true)                                        //Allow the alert to be canceled
                        .setTitle(R.string.startvalue_changevalue)
                        .setMessage(R.string.startvalue_dialog_message)
                        .setNegativeButton(R.string.startvalue_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).setPositiveButton(R.string.startvalue_dialog_change, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                float valueInput = StringFormatHelper.roundValue(StringFormatHelper.convertTextInputIntoFloat(textInput));
                                // Goes through the same delete-then-insert path as setting a
                                // value, so the stored date becomes 0 and only the amount is shown
                                // afterwards.
                                insertPreAppSavingEntryWithoutDate(valueInput, startSavingsEntry, transfersDbHelper, rootView);
                            }
                        });
                AlertDialog alertDialog = alertBuilder.create();                            //Create the alert dialog from the fully configured alert builder
                alertDialog.show();                                                         //Show the alert dialog
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete button is only visible when the entry exists, so startSavingsEntry is
                // not null here.
                deletePreAppSavingsEntries(startSavingsEntry, transfersDbHelper, new OnInsertEntryResultListener() {
                    @Override
                    public void onSuccess() {
                        updateView(rootView);
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed delete leaves the card unchanged and only shows the error
                        // toast.
                        Toast.makeText(getActivity(), getResources().getString(R.string.firebase_db_read_error_toast_text), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Supplies the title resource for this screen through IMenuFragment.
     */
    @Override
    public int getFragmentTitleId() {
        return R.string.title_dbmanagement;
    }

    /**
     * Replaces the start entry with one that holds a plain amount: deletion runs first, and the
     * insert starts only from its onSuccess. Storing the value as price with packageAmount 1 makes
     * the product in updateView equal the input; for example 120.5 becomes 1 × 120.5.
     */
    private void insertPreAppSavingEntryWithoutDate(final float valueInput, final TransferData startSavingsEntry, final TransfersDbHelper transfersDbHelper, final View rootView)
    {
        deletePreAppSavingsEntries(startSavingsEntry, transfersDbHelper, new OnInsertEntryResultListener() {
            @Override
            public void onSuccess() {
                TransferData insertData = new TransferData();
                insertData.transferType = 0;
                insertData.pricePerPackage = valueInput;
                insertData.packageAmount = 1f;
                // Date 0 marks the entry as having no date, which updateView checks before
                // appending a date string.
                insertData.transferDate = 0;
                transfersDbHelper.insertEntry(insertData, new OnInsertEntryResultListener() {
                    @Override
                    public void onSuccess() {
                        updateView(rootView);
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.firebase_db_read_error_toast_text), Toast.LENGTH_LONG).show();
                    }
                }, true);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.firebase_db_read_error_toast_text), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Creates a start entry covering every day from the chosen date up to the day before the first
     * regular savings date. month follows Calendar's zero-based numbering. resultListener gets
     * onSuccess after the insert, or onError after a toast on any failure, including a date that
     * is too late (where it receives null).
     */
    public static void insertPreAppSavingsEntriesWithDate(int year, int month, int day, final TransferData startSavingsEntry, Calendar firstSavingsCalendar, final SharedPreferences sharedPref, final TransfersDbHelper transfersDbHelper, final Activity activity, final OnInsertEntryResultListener resultListener)
    {
        final Calendar newDateCalendar = Calendar.getInstance();
        // Time is set to midnight, but the milliseconds of the current time are kept; the division
        // by 1000 further down drops them.
        newDateCalendar.set(year, month, day, 0, 0, 0);
        int amountOfCalculatedDays = 0;
        Calendar calculationCalendar = Calendar.getInstance();
        calculationCalendar.set(year, month, day, 0, 0, 0);
        //Count the days from the chosen date up to and including the first savings date
        while(firstSavingsCalendar.get(Calendar.DAY_OF_YEAR) >= calculationCalendar.get(Calendar.DAY_OF_YEAR) && firstSavingsCalendar.get(Calendar.YEAR) == calculationCalendar.get(Calendar.YEAR) || firstSavingsCalendar.get(Calendar.YEAR) > calculationCalendar.get(Calendar.YEAR))
        {
            // The condition reads as (same year and day-of-year not yet past) or (an earlier
            // year), so counting continues across a year end. Example: chosen Mar 7, first savings
            // Mar 10 gives the days 7, 8, 9 and 10, a count of 4.
            amountOfCalculatedDays++;
            AppStartAction.addDayToCalendar(calculationCalendar);
        }
        // A count of 0 means the chosen date lies after the first savings date, and 1 means it is
        // that same date; neither leaves a day before it.
        if(amountOfCalculatedDays <= 1) {
            Toast.makeText(activity, activity.getResources().getString(R.string.startvalue_message_datenotbefore), Toast.LENGTH_LONG).show();
            resultListener.onError(null);
            return;
        }
        // The loop also counted the first savings date itself, which is not a day before the app,
        // so one is taken off; the example above gives 3.
        final int finalAmountOfDays = amountOfCalculatedDays - 1;
        deletePreAppSavingsEntries(startSavingsEntry, transfersDbHelper, new OnInsertEntryResultListener() {
            @Override
            public void onSuccess() {
                // Example: an amount of 1.5 packages per day, a price of 8 and 3 days store
                // packageAmount 4.5 and price 8, shown as 36.
                float amountPackages = Float.parseFloat(sharedPref.getString("pref_key_regularsavings_amountpackages", "1"));
                float pricePerPackage = Float.parseFloat(sharedPref.getString("pref_key_packageprice_price", "0"));
                TransferData insertData = new TransferData();
                insertData.transferType = 0;
                insertData.packageAmount = amountPackages * finalAmountOfDays;
                insertData.pricePerPackage = pricePerPackage;
                // Stored in seconds, matching the * 1000 conversions elsewhere in this class.
                insertData.transferDate = newDateCalendar.getTimeInMillis() / 1000;
                transfersDbHelper.insertEntry(insertData, new OnInsertEntryResultListener() {
                    @Override
                    public void onSuccess() {
                        resultListener.onSuccess();
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.firebase_db_read_error_toast_text), Toast.LENGTH_LONG).show();
                        resultListener.onError(e);
                    }
                }, true);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(activity, activity.getResources().getString(R.string.firebase_db_read_error_toast_text), Toast.LENGTH_LONG).show();
                resultListener.onError(e);
            }
        });
    }

    /**
     * Removes the current start entry if there is one, and always reports back through
     * resultListener. With no entry, onSuccess is called at once, so the insert paths above can
     * chain their insert on this call in both cases.
     */
    public static void deletePreAppSavingsEntries(final TransferData startSavingsEntry, final TransfersDbHelper transfersDbHelper, OnInsertEntryResultListener resultListener)
    {
        if(startSavingsEntry != null)
        {
            // Passes 0 and the entry's own transferDate to deleteEntry, and the database helper
            // reports the result to resultListener.
            transfersDbHelper.deleteEntry(0, startSavingsEntry.transferDate, resultListener);
        } else
            resultListener.onSuccess();
    }
}
