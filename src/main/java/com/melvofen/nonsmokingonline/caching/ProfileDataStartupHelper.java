/*
 * Builds the user's profile data at startup, stores it in ProfileDataCacheHolder and writes it to
 * the user's Firestore document. applyProfileDataIntoDb picks one of two paths from the already
 * fetched document: without a fixed profile it creates the fixed and dynamic parts from the
 * FirebaseUser, otherwise it reuses the stored ones. In both cases the locale part is built fresh
 * from the device. The cache is updated before the write starts and write results are only logged,
 * so a failed write leaves the cache ahead of the server. getRequestedBoardUsers separately lists
 * the distinct authors of the cached board messages.
 */
package com.melvofen.nonsmokingonline.caching;

import android.content.Context;
import android.util.Log;

import com.melvofen.nonsmokingonline.data.DynamicProfileData;
import com.melvofen.nonsmokingonline.data.FixedProfileData;
import com.melvofen.nonsmokingonline.data.LocaleProfileData;
import com.melvofen.nonsmokingonline.data.ProfileMessageData;
import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.util.LocaleHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProfileDataStartupHelper {
    private static final String TAG = "ProfileDataStartup";

    public static void applyProfileDataIntoDb(Context context, DocumentSnapshot documentSnapshot, FirebaseFirestore db, FirebaseUser user){
        if(!documentSnapshot.contains("profilefixed")){
            writeFixedProfileDataIntoDb(context, db, user);
        }else{
            updateLocaleDataIntoDb(context, db, user, documentSnapshot);
        }
    }

    /**
     * The fixed part comes from the account email; the dynamic part comes from the display name
     * with an empty byte blob and an empty string. The merge keeps fields already in the document,
     * such as settings, while adding the three profile fields.
     */
    private static void writeFixedProfileDataIntoDb(final Context context, final FirebaseFirestore db, final FirebaseUser user){
        FixedProfileData fixedProfileData = new FixedProfileData(user.getEmail());
        DynamicProfileData dynamicProfileData = new DynamicProfileData(user.getDisplayName(), Blob.fromBytes(new byte[0]), "");
        LocaleProfileData localeProfileData = createLocaleProfileData(context);
        ProfileDataCacheHolder.Instance.updateProfileData(fixedProfileData, dynamicProfileData, localeProfileData);
        Map<String, Object> data = new HashMap<>();
        data.put("profilefixed", fixedProfileData);
        data.put("profiledynamic", dynamicProfileData);
        data.put("profilelocale", localeProfileData);
        RootDbHelper.getUserDocument(db, user)
                .set(data, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Fixed profile data successfully added to DB");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "Error adding fixed profile data", e);
                    }
                });
    }

    /**
     * Only the locale field is sent back; Firestore's update fails if the user document does not
     * exist, and that failure is only logged.
     */
    private static void updateLocaleDataIntoDb(final Context context, final FirebaseFirestore db, final FirebaseUser user, DocumentSnapshot documentSnapshot){
        FixedProfileData fixedProfileData = documentSnapshot.get("profilefixed", FixedProfileData.class);
        DynamicProfileData dynamicProfileData = documentSnapshot.get("profiledynamic", DynamicProfileData.class);
        LocaleProfileData localeProfileData = createLocaleProfileData(context);
        ProfileDataCacheHolder.Instance.updateProfileData(fixedProfileData, dynamicProfileData, localeProfileData);
        RootDbHelper.getUserDocument(db, user)
                .update("profilelocale", localeProfileData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Profile locale data successfully updated into DB");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "Error updating profile locale data", e);
                    }
                });
    }

    /**
     * Country and language come from the LocaleHelper locale, but the currency symbol and code
     * come from a NumberFormat for the JVM default locale, so the two can disagree when those
     * locales differ.
     */
    private static LocaleProfileData createLocaleProfileData(Context context){
        Locale locale = LocaleHelper.getLocaleWrapper(context);
        String currencySymbol = NumberFormat.getCurrencyInstance().getCurrency().getSymbol();
        String currencyCode = NumberFormat.getCurrencyInstance().getCurrency().getCurrencyCode();
        return new LocaleProfileData(locale.getCountry(), currencySymbol, locale.getLanguage(), currencyCode, "1.3.5", false);
    }

    /**
     * Returns distinct uids in first-seen order, e.g. messages from A, B, A give [A, B]. With no
     * messages the list is empty. List.contains makes this quadratic in the number of messages.
     */
    public static List<String> getRequestedBoardUsers(){
        List<String> requestedBoardUsers = new ArrayList<>();
        for (ProfileMessageData boardMessage : DatabaseCacheHolder.Instance.DatabaseCache.allBoardEntries) {
            if(!requestedBoardUsers.contains(boardMessage.getUid()))
                requestedBoardUsers.add(boardMessage.getUid());
        }
        return requestedBoardUsers;
    }
}
