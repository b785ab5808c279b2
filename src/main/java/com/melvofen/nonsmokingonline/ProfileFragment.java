/*
 * Shows and edits the signed-in user's profile. It reads everything from the
 * ProfileDataCacheHolder singleton and fills in the email, name, status, picture and locale views.
 * The name and status dialogs edit a copy of the dynamic profile data and pass it to
 * updateProfileDataIntoDb. Only after Firestore accepts the write does that method refresh the
 * views and the cache, and on failure it offers a retry. Logout clears local state and restarts
 * the host activity. Deletion needs two confirmations. deleteProfile then removes the user data
 * and then the auth account; if the account needs a fresh login, it restarts the activity carrying
 * the email so deleteProfileOnReauthenticate can finish the job.
 */
package com.melvofen.nonsmokingonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.ProfileDataCacheHolder;
import com.melvofen.nonsmokingonline.data.DynamicProfileData;
import com.melvofen.nonsmokingonline.data.FullResolutionProfileData;
import com.melvofen.nonsmokingonline.data.OnUserDataResultListener;
import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.data.UserData;
import com.melvofen.nonsmokingonline.data.UsersDbHelper;
import com.melvofen.nonsmokingonline.notifications.NotificationPoster;
import com.melvofen.nonsmokingonline.notifications.NotificationWorkerHelper;
import com.melvofen.nonsmokingonline.util.LocaleHelper;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class ProfileFragment extends Fragment implements IMenuFragment {

    /**
     * Log tag used by every Log call in this class, including those in the static deletion
     * helpers.
     */
    private static final String TAG = "ProfileFragment";

    public static final String PROFILE_FIXED = "profilefixed";
    /**
     * Name of the field in the current user's Firestore document that updateProfileDataIntoDb
     * overwrites with the whole dynamic profile object.
     */
    public static final String PROFILE_DYNAMIC = "profiledynamic";
    public static final String PROFILE_LOCALE = "profilelocale";
    public static final String PROFILE_COLLECTION_FULL_IMAGE = "profileimage";
    public static final String PROFILE_DOCUMENT_FULL_IMAGE = "fullimage";

    /**
     * The fragment framework re-creates fragments through a public no-argument constructor, so
     * this must stay present and empty.
     */
    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        // Runs after onCreateView, so getView() already holds the inflated layout here. Reloading
        // the picture on every resume means a cached image that changed while the fragment was
        // hidden is shown again.
        super.onResume();
        View rootView = getView();
        // Read fresh from the cache rather than kept in a field, so the latest cached copy is
        // always used.
        DynamicProfileData dynamicProfileData = ProfileDataCacheHolder.Instance.getDynamicProfileData();

        showProfileImage(rootView, dynamicProfileData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // Every view below reads this singleton, so the fixed and dynamic profile data must
        // already be loaded before the fragment is created. A null entry would fail on the first
        // getter.
        final ProfileDataCacheHolder profileDataCache = ProfileDataCacheHolder.Instance;

        //Set email address
        TextView textViewEmail = rootView.findViewById(R.id.profile_user_email);
        String email = profileDataCache.getFixedProfileData().getEmail();
        textViewEmail.setText(email);

        //Set profile name
        TextView textViewProfileName = rootView.findViewById(R.id.profile_user_name_text);
        DynamicProfileData dynamicProfileData = profileDataCache.getDynamicProfileData();
        String displayName = dynamicProfileData.getDisplayName();
        textViewProfileName.setText(displayName);

        //Set profile status message
        TextView textViewProfileStatus = rootView.findViewById(R.id.profile_user_status_text);
        String statusMessage = dynamicProfileData.getStatus();
        textViewProfileStatus.setText(statusMessage);

        //Set profile picture
        showProfileImage(rootView, dynamicProfileData);

        //Set current locale settings
        TextView textViewLocale = rootView.findViewById(R.id.profile_locale);
        Locale locale = LocaleHelper.getLocaleWrapper(getActivity());
        // Country and language come from the locale LocaleHelper returns, but the currency symbol
        // comes from NumberFormat's default locale. The two can differ. For example, with a German
        // locale the text reads "<country label>: Germany", a newline, "<language label>: German",
        // a newline, then "<currency label>: " and the default currency symbol.
        String localeText = getResources().getString(R.string.about_locale_country) + ": "+locale.getDisplayCountry() +"\n"+getResources().getString(R.string.about_locale_language) +": " +locale.getDisplayLanguage() +"\n"+getResources().getString(R.string.about_locale_currency) +": " +NumberFormat.getCurrencyInstance().getCurrency().getSymbol();
        textViewLocale.setText(localeText);

        //Edit profile name
        rootView.findViewById(R.id.profile_user_name_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(R.string.profile_dialog_name_title);
                // The current cached name pre-fills the field so the user edits it rather than
                // retyping it. The 50 passed below caps the length of any new input.
                String oldName = profileDataCache.getDynamicProfileData().getDisplayName();
                final EditText input = setInnerEditTextOnDialog(alertDialogBuilder, oldName, 50);

                // set dialog buttons
                alertDialogBuilder.setPositiveButton(R.string.profile_dialog_change, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String newName = input.getText().toString();
                        // Edits a copy so the cached object keeps the old name until Firestore
                        // confirms the write. If the write fails, or the user cancels, the cache
                        // and the views are unchanged.
                        DynamicProfileData copiedProfileData = new DynamicProfileData(profileDataCache.getDynamicProfileData());
                        copiedProfileData.setDisplayName(newName);
                        updateProfileDataIntoDb(copiedProfileData, rootView);
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.profile_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       // Cancelling discards the typed text; nothing is written or cached.
                       dialog.cancel();
                    }
                });

                // show dialog
                alertDialogBuilder.show();
            }
        });

        //Edit profile status message
        rootView.findViewById(R.id.profile_user_status_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(R.string.profile_dialog_status_title);
                String oldStatus = profileDataCache.getDynamicProfileData().getStatus();
                // Same flow as the name dialog, but for the status message, with a 160-character
                // cap.
                final EditText input = setInnerEditTextOnDialog(alertDialogBuilder, oldStatus, 160);

                // set dialog buttons
                alertDialogBuilder.setPositiveButton(R.string.profile_dialog_change, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String newStatus = input.getText().toString();
                        // A copy again, so the cache is only updated by the success path of
                        // updateProfileDataIntoDb.
                        DynamicProfileData copiedProfileData = new DynamicProfileData(profileDataCache.getDynamicProfileData());
                        copiedProfileData.setStatus(newStatus);
                        updateProfileDataIntoDb(copiedProfileData, rootView);
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.profile_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                // show dialog
                alertDialogBuilder.show();
            }
        });

        //Logout button
        View buttonLogout = rootView.findViewById(R.id.profile_button_logout);
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Auto sign-in is turned off before signOut so the credentials client does not
                // sign the user straight back in when the activity restarts. Workers,
                // notifications and the cache are then cleared so nothing from this account
                // survives the logout.
                Credentials.getClient(getActivity()).disableAutoSignIn();
                FirebaseAuth.getInstance().signOut();
                NotificationWorkerHelper.cancelExistingWorkerTasks(getActivity());
                NotificationPoster.removeNotifications(getActivity());
                CacheUpdater.clearCache();
                // The intent is taken before finish(). Starting the same intent again relaunches
                // the host activity in the signed-out state.
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        });
        View buttonDeleteProfile = rootView.findViewById(R.id.profile_button_delete_profile);
        buttonDeleteProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Delete profile attempt");
                //Build dialog
                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(ProfileFragment.this.getActivity());
                deleteDialog.setTitle(R.string.profile_delete_dialog_title)
                        .setMessage(R.string.profile_delete_dialog_message)
                        .setIcon(R.drawable.outline_delete_white_48)
                        .setCancelable(true)
                        .setPositiveButton(R.string.profile_delete_dialog_button_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Log.d(TAG, "Delete profile attempt, really");
                                        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(ProfileFragment.this.getActivity());
                                        deleteDialog.setTitle(R.string.profile_delete_dialog_title_really)
                                                .setMessage(R.string.profile_delete_dialog_message_really)
                                                .setIcon(R.drawable.outline_delete_white_48)
                                                .setCancelable(true)
                                                .setPositiveButton(R.string.profile_delete_dialog_button_yes,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                Log.d(TAG, "Delete profile now");
                                                                // Passes the host activity because deleteProfile is
                                                                // static. It uses the activity for credentials,
                                                                // toasts and the finish or restart that follows.
                                                                deleteProfile(getActivity());
                                                            }
                                                        })
                                                .setNegativeButton(R.string.firebase_auth_login_question_try_again_button_exit,
                                                        new DialogInterface.OnClickListener() {
                                                            // Left empty on purpose: AlertDialog dismisses
                                                            // itself on any button, so "exit" simply closes the
                                                            // dialog without deleting.
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                            }
                                                        });

                                        deleteDialog.create().show();
                                    }
                                })
                        .setNegativeButton(R.string.firebase_auth_login_question_try_again_button_exit,
                                new DialogInterface.OnClickListener() {
                            // Same as the inner dialog: dismissal only, and no deletion is
                            // started.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                deleteDialog.create().show();
            }
        });

        return rootView;
    }

    /**
     * Builds the single-line text field for the name and status dialogs, wraps it in a padded
     * container and attaches it as the dialog's view. The caller gets the EditText back so its
     * click handler can read the text once the dialog is confirmed.
     */
    private EditText setInnerEditTextOnDialog(AlertDialog.Builder alertDialogBuilder, String oldText, int maxLength) {

        // Converts the dp paddings below into pixels. At a density of 2.0 the left padding becomes
        // (int)(19.0 × 2.0) = 38 px and the right (int)(14.0 × 2.0) = 28 px.
        float density = getActivity().getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        final EditText input = new EditText(getActivity());

        input.setText(oldText);
        input.setLayoutParams(lparams);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The LengthFilter applies only to later edits, because the old text was set before it. A
        // stored value longer than maxLength therefore shows in full, while typed or pasted input
        // past the limit is cut off.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});

        // The EditText sits inside this container so the side padding can inset it from the dialog
        // edges; the padding is set on the container, not the field.
        RelativeLayout container = new RelativeLayout(getActivity());

        container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        );

        container.addView(input);
        container.setPadding((int)(19.0f*density), 0, (int)(14.0f*density), 0);
        alertDialogBuilder.setView(container);

        return input;
    }

    /**
     * Local cleanup runs first, before any network call, so workers, notifications and the cache
     * are gone even if a later step fails. The user data is deleted before the auth account, so a
     * failed account deletion leaves the data already removed.
     */
    private static void deleteProfile(final Activity activity) {
        NotificationWorkerHelper.cancelExistingWorkerTasks(activity);
        NotificationPoster.removeNotifications(activity);
        CacheUpdater.clearCache();

        // Captured before the asynchronous calls so the callback deletes the account that was
        // signed in when deletion started. This assumes a signed-in user.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        UsersDbHelper.getInstance().deleteUser(new OnUserDataResultListener() {
            @Override
            public void onSuccess(List<UserData> data) {
                user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // On success the user is signed out and the activity finished, with no
                        // restart.
                        if (task.isSuccessful()) {
                            Log.d(TAG, "User account deleted from auth.");
                            Credentials.getClient(activity).disableAutoSignIn();
                            FirebaseAuth.getInstance().signOut();
                            activity.finish();
                        } else {
                            Log.w(TAG, "Error on deleting account from auth.", task.getException());
                            // Firebase refuses to delete an account without a recent login.
                            // Instead of failing, the user is signed out and the activity is
                            // restarted with an "EmailToDelete" extra holding this account's
                            // email. After the user signs in again, that email can be passed to
                            // deleteProfileOnReauthenticate.
                            if(task.getException() instanceof FirebaseAuthRecentLoginRequiredException) {
                                //Re login and delete again
                                Toast.makeText(activity, activity.getResources().getString(R.string.profile_delete_toast_reauthentication), Toast.LENGTH_LONG).show();
                                Credentials.getClient(activity).disableAutoSignIn();
                                FirebaseAuth.getInstance().signOut();
                                Intent intent = activity.getIntent();
                                activity.finish();
                                // Adding the extra after finish() still works, because the Intent
                                // object stays usable after the activity that owned it has
                                // finished.
                                intent.putExtra("EmailToDelete", user.getEmail());
                                activity.startActivity(intent);
                            } else {
                                // Any other auth failure only shows a toast. The user stays signed
                                // in, although the data was already deleted.
                                Toast.makeText(activity, activity.getResources().getString(R.string.profile_delete_toast_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // The data deletion failed, so the auth account is never touched and the user only
                // sees an error toast.
                Log.w(TAG, "Error on deleting data from firestore.", e);
                Toast.makeText(activity, activity.getResources().getString(R.string.profile_delete_toast_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Restarts deletion after a fresh login, but only if the newly signed-in account has the same
     * email as the one that asked to be deleted. That way signing in as a different account never
     * deletes it. It returns true when deletion was started, not when it finished, since
     * deleteProfile is asynchronous. A signed-in user with an email is required.
     */
    public static boolean deleteProfileOnReauthenticate(String email, Activity activity) {
        String reAuthenticationUserEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        if(reAuthenticationUserEmail.equals(email)) {
            deleteProfile(activity);
            return true;
        }
        return false;
    }

    /**
     * Chooses and shows the profile picture, then wires the picture area to open the full picture
     * view.
     */
    private void showProfileImage(View rootView, final DynamicProfileData dynamicProfileData) {
        FullResolutionProfileData fullResolutionProfileData = ProfileDataCacheHolder.Instance.getFullResolutionProfileData();

        CardView imageCard = rootView.findViewById(R.id.profile_image_card);
        final ImageView profileImageView = rootView.findViewById(R.id.profile_image);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Turns off the extra inner padding CardView adds to avoid its rounded corners on
            // older platforms, so the image fills the card there.
            imageCard.setPreventCornerOverlap(false);
        }

        //Prefer the full resolution image, fall back to the thumbnail
        if(dynamicProfileData.getImageThumbnailBlob() != null && dynamicProfileData.getImageThumbnailBlob().toBytes().length > 0) {
            byte[] imageData;
            if(fullResolutionProfileData.getImageFullBlob() != null && fullResolutionProfileData.getImageFullBlob().toBytes().length > 0) {
                imageData = fullResolutionProfileData.getImageFullBlob().toBytes();
            } else {
                imageData = dynamicProfileData.getImageThumbnailBlob().toBytes();
            }
            // imageData holds the full-resolution bytes when they exist, otherwise the
            // thumbnail bytes.
            Bitmap image = CustomAchievementActivity.getBitmapFromByteArray(imageData);
            profileImageView.setImageBitmap(image);
        } else {
            // Default avatar used when there is no thumbnail, whether it is null or has zero
            // bytes.
            profileImageView.setImageResource(R.drawable.person_200px);
        }

        //Open the profile picture view
        rootView.findViewById(R.id.profile_image_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host activity to be a BaseActivity, otherwise the click
                // throws. The image view is passed along with the activity to the picture screen.
                ProfilePictureActivity.launch((BaseActivity) getActivity(), profileImageView);
            }
        });
    }

    @Override
    public int getFragmentTitleId() {
        // String resource that IMenuFragment callers use as this screen's title.
        return R.string.title_profile;
    }

    /**
     * Writes the whole dynamic object into the PROFILE_DYNAMIC field of the current user's
     * document. The name and status are written together, so each edit sends both even though only
     * one changed.
     */
    private void updateProfileDataIntoDb(final DynamicProfileData dynamicProfileData, final View rootView) {
        FirebaseFirestore db = FirebaseUpdater.initFirestore();
        RootDbHelper.getCurrentUserDocument(db)
                .update(PROFILE_DYNAMIC, dynamicProfileData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Profile dynamic data successfully updated into DB");
                        //Update Profile name
                        TextView textViewProfileName = rootView.findViewById(R.id.profile_user_name_text);
                        // Both text views are refreshed from the written object, because it
                        // carries the unchanged field as well as the edited one.
                        textViewProfileName.setText(dynamicProfileData.getDisplayName());
                        //Update profile status message
                        TextView textViewProfileStatus = rootView.findViewById(R.id.profile_user_status_text);
                        textViewProfileStatus.setText(dynamicProfileData.getStatus());
                        //Update cache
                        ProfileDataCacheHolder.Instance.updateDynamicProfileData(dynamicProfileData);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error updating profile dynamic data", e);
                        // The failure dialog lets the user retry or give up. Giving up leaves the
                        // cache and views as they were before the edit.
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
                        errorDialog.setTitle(R.string.firebase_db_write_profile_data_header)
                                .setMessage(R.string.firebase_db_write_profile_data_text)
                                .setIcon(R.drawable.baseline_person_white_24)
                                .setPositiveButton(R.string.firebase_db_write_question_try_again_button_repeat,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Retrying calls this method again with the same
                                                // object. Each further failure shows a new dialog,
                                                // so the user can retry any number of times.
                                                updateProfileDataIntoDb(dynamicProfileData, rootView);
                                            }
                                        })
                                .setNegativeButton(R.string.firebase_db_write_question_try_again_button_abort,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        });
                        errorDialog.create().show();
                    }
                });
    }
}
