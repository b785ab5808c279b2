/*
 * Shows the app's settings screen and mirrors each change into the settings field of the current
 * user's Firestore document. Every preference change updates summaries and enabled states, and
 * writeSettingsToDb then re-reads the document and writes a SettingsData built from the shared
 * preferences. Changes to savings or mode keys, or a first visit before the savings amount exists,
 * set a one-shot refresh flag that a caller reads through getAndResetAppRefreshRequested. The
 * change listener is registered only between onResume and onPause, so this fragment does not write
 * changes made while it is paused.
 */
package com.melvofen.nonsmokingonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.data.SettingsData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.takisoft.preferencex.PreferenceFragmentCompat;

import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends PreferenceFragmentCompat implements IMenuFragment, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SettingsFragment";
    /**
     * Name of the settings field in the user's document, used both for reading it and for writing
     * it.
     */
    public static final String SETTINGS = "settings";

    /**
     * Set by refreshApp or on a first visit, and cleared only when read through
     * getAndResetAppRefreshRequested.
     */
    private boolean appRefreshRequested;

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        setRefreshInCaseOfInitialEntering(prefs); // Must be before the default values are set!
        setPreferencesFromResource(R.xml.settings, rootKey);
        // Summaries are filled here once for the whole tree, and afterwards only for the changed
        // key in onSharedPreferenceChanged.
        initSummary(getPreferenceScreen());
        setEnabledStateForBools(prefs);
    }

    /**
     * The absence of the savings amount key marks a first visit. The check must see the
     * preferences before inflation, because inflating the XML can persist default values and make
     * the key look present.
     */
    private void setRefreshInCaseOfInitialEntering(final SharedPreferences prefs) {
        if (!prefs.contains("pref_key_regularsavings_amountpackages")) {
            appRefreshRequested = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is active only while the fragment is resumed; onPause removes it before
        // calling super.onPause.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "SharedPreferenceChanged: Key=" + key);
        Preference pref = findPreference(key);
        // An empty price counts as 0. Commas, minus signs, apostrophes and spaces are stripped
        // before parsing, so "1,234.5" becomes 1234.5 and "-3" becomes 3. Any other non-numeric
        // text, such as a lone ".", counts as 0 as well.
        if (key.equals("pref_key_packageprice_price")) {
            Log.d(TAG, "PackagePrice changed");
            // Example: "12,346" has its comma stripped to 12.346, rounds to 12.35, and the
            // formatted, separator-free text replaces the stored value.
            String editTextPrefValue = sharedPreferences.getString(key, "0");
            if (editTextPrefValue.isEmpty()) {
                editTextPrefValue = "0";
            }
            float floatValue;
            try {
                floatValue = Float.parseFloat(editTextPrefValue.replace(",", "").replace("-", "").replace("'", "").replace(" ", ""));
            } catch (NumberFormatException e) {
                floatValue = 0f;
            }
            String replacementText = formatMoneyValueWithoutSeparators(floatValue);
            // When the stored text is replaced, the summary, DB write and refresh request happen
            // in this branch, and the early return skips the general summary and enabled-state
            // update.
            if (editTextPrefValue != replacementText) {
                sharedPreferences.edit().putString(key, replacementText).commit();
                ((EditTextPreference)pref).setText(replacementText);
                pref.setSummary(replacementText);
                writeSettingsToDb(getActivity(), getPreferenceManager().getSharedPreferences(), null);
                refreshApp();
                return;
            }
        }
        updatePrefSummary(pref);
        setEnabledStateForBools(sharedPreferences);
        writeSettingsToDb(getActivity(), getPreferenceManager().getSharedPreferences(), null);
        // Only keys whose names contain "regularsavings" or "mode" request an app refresh; other
        // changes are only saved.
        if (key.contains("regularsavings") || key.contains("mode")) {
            refreshApp();
        }
    }

    /**
     * Rounds the value to 2 decimal digits and formats it to a user friendly string (string will not include thousands (and decimal) separators)
     * @param originalValue The unformatted number to round and format
     * @return The unformatted number rounded to 2 decimal digits and formatted to a user friendly string
     */
    public static String formatMoneyValueWithoutSeparators(final float originalValue) {
        // Example: 12.346 times 100 is 1234.6, which rounds to 1235 and divides back to 12.35
        // before formatting. Commas, minus signs, apostrophes and spaces that the formatter adds
        // are then stripped, so they never reach the stored text.
        return StringFormatHelper.formatMoneyValueForTextInput((float)Math.round(originalValue * 100) / 100).replace(",", "").replace("-", "").replace("'", "").replace(" ", "");
    }

    /**
     * Rounds the value to 2 decimal digits and formats it to a user friendly string (string will not include thousands (and decimal) separators)
     * @param originalValue The unformatted number to round and format
     * @return The unformatted number rounded to 2 decimal digits and formatted to a user friendly string
     */
    public static String formatDecimalValueWithoutSeparators(final float originalValue) {
        // Uses the same rounding and stripping as formatMoneyValueWithoutSeparators, but the
        // decimal formatter instead of the money formatter.
        return StringFormatHelper.formatDecimalValueForTextInput((float)Math.round(originalValue * 100) / 100).replace(",", "").replace("-", "").replace("'", "").replace(" ", "");
    }

    /**
     * Walks the preference tree depth first: groups are only traversed and leaves get their
     * summaries.
     */
    private void initSummary(final Preference pref) {
        if ( pref instanceof PreferenceGroup ) {
            PreferenceGroup prefGroup = (PreferenceGroup) pref;
            for ( int i = 0 ; i < prefGroup.getPreferenceCount() ; i++ ){
                initSummary(prefGroup.getPreference(i));
            }
        } else {
            updatePrefSummary(pref);
        }
    }

    /**
     * Only text and list preferences get a summary, namely the text itself or the visible entry of
     * the selected list value; other types keep theirs.
     */
    private void updatePrefSummary(final Preference pref) {
        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.setSummary(editTextPref.getText());
        } else if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

    private void setEnabledStateForBools(final SharedPreferences sharedPreferences) {
        // The daily packs amount can be edited only while regular savings are switched on, and the
        // toggle defaults to off.
        findPreference("pref_key_regularsavings_amountpackages").setEnabled(sharedPreferences.getBoolean("pref_key_regularsavings_enabled", false));
    }

    /**
     * Returns true at most once per request, so the caller refreshes once even after several
     * changes.
     */
    public boolean getAndResetAppRefreshRequested() {
        if (appRefreshRequested) {
            appRefreshRequested = false;
            return true;
        }
        return false;
    }

    /**
     * Static, so it works with any context and preferences. It reads the user document first so
     * that an existing SettingsData is reused and only the fields set below are overwritten.
     * successListener may be null and is called after either kind of write succeeds.
     */
    public static void writeSettingsToDb(final Context context, final SharedPreferences sharedPreferences, final OnSuccessListener<Void> successListener) {
        final OnFailureListener failureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w(TAG, "Error writing/updating settings data", e);
                // A screen closed since takes no dialog: the failure is shown as a toast.
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    Toast.makeText(context, R.string.firebase_db_write_settings_failed_text, Toast.LENGTH_LONG).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder
                        .setTitle(R.string.firebase_db_write_settings_failed_header)
                        .setMessage(R.string.firebase_db_write_settings_failed_text)
                        .setIcon(R.drawable.settings)
                        .setPositiveButton(R.string.firebase_db_write_question_try_again_button_repeat, new DialogInterface.OnClickListener() {
                            @SuppressWarnings("UnusedParameters")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A retry repeats the full read-then-write with the same listener,
                                // so it picks up values changed in the meantime.
                                writeSettingsToDb(context, sharedPreferences, successListener);
                            }
                        })
                        .setNegativeButton(R.string.firebase_db_write_question_try_again_button_postpone, new DialogInterface.OnClickListener() {
                            @SuppressWarnings("UnusedParameters")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        };
        FirebaseFirestore db = FirebaseUpdater.initFirestore();
        final DocumentReference docRef = RootDbHelper.getCurrentUserDocument(db);
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot curDocumentSnapshot = task.getResult();
                    SettingsData settingsData;
                    // Whether the settings field exists decides the write. An update is used only
                    // when the field, and so the document, already exists, while a merge set adds
                    // the field without touching the rest of the document.
                    boolean rootDataContainsSettings = curDocumentSnapshot.contains(SETTINGS);
                    if (rootDataContainsSettings) {
                        settingsData = curDocumentSnapshot.get(SETTINGS, SettingsData.class);
                    } else {
                        settingsData = new SettingsData();
                    }
                    // The numbers are stored as text in the preferences and parsed here; when a
                    // key is missing, the price defaults to 0 and both pack counts to 1.
                    settingsData.setPricePerPackage(Float.parseFloat(sharedPreferences.getString("pref_key_packageprice_price", "0")));
                    settingsData.setDailySavingsEnabled(sharedPreferences.getBoolean("pref_key_regularsavings_enabled", false));
                    settingsData.setPacksPerDay(Float.parseFloat(sharedPreferences.getString("pref_key_regularsavings_amountpackages", "1")));
                    settingsData.setPacksAdditional(Float.parseFloat(sharedPreferences.getString("pref_key_additionalsavings_amountpackages", "1")));
                    settingsData.setLastApplicationDate(sharedPreferences.getLong("last_application_date", 0L));

                    if (rootDataContainsSettings) {
                        RootDbHelper.getCurrentUserDocument(db)
                                .update(SETTINGS, settingsData).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d(TAG, "Settings changes successfully written to DB");
                                if (successListener != null) {
                                    successListener.onSuccess(aVoid);
                                }
                            }
                        })
                                .addOnFailureListener(failureListener);
                    } else {
                        Map<String, Object> rootUpdate = new HashMap<>();
                        rootUpdate.put(SETTINGS, settingsData);
                        RootDbHelper.getCurrentUserDocument(db).set(rootUpdate, SetOptions.merge())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.d(TAG, "Settings successfully added to DB");
                                        if (successListener != null) {
                                            successListener.onSuccess(aVoid);
                                        }
                                    }
                                })
                                .addOnFailureListener(failureListener);
                    }


                } else {
                    // A failed read is handled like a failed write, so the same retry dialog or
                    // toast appears.
                    Log.w(TAG, "Fetching data for user failed, user: " + RootDbHelper.getCurrentUser().getUid(), task.getException());
                    failureListener.onFailure(task.getException());
                }
            }
        });
    }

    /**
     * Only sets the flag; the refresh itself happens wherever getAndResetAppRefreshRequested is
     * checked.
     */
    private void refreshApp() {
        appRefreshRequested = true;
    }

    @Override
    public int getFragmentTitleId() {
        return R.string.title_settings;
    }
}
