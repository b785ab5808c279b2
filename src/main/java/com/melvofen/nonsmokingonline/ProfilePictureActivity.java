/*
 * Lets the signed-in user view, replace or remove their profile picture, and saves the result to
 * the user's Firestore document. On creation the user and cache are refreshed. Then updateView
 * either takes an image shared into the app through an ACTION_SEND intent or shows the cached
 * picture. Picking goes through a chooser of camera and gallery apps and then a 400x400 crop
 * screen, and the result is turned into full-size and 100x100 thumbnail JPEG bytes held in fields.
 * applySelectedBitmapToDatabase writes a copy of the cached profile data with the new thumbnail,
 * and the cache and full image are updated only after that write succeeds.
 */
package com.melvofen.nonsmokingonline;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.caching.ProfileDataCacheHolder;
import com.melvofen.nonsmokingonline.data.DynamicProfileData;
import com.melvofen.nonsmokingonline.data.FullResolutionProfileData;
import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.data.UsersDbHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.FirebaseFirestore;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfilePictureActivity extends BaseActivity {
    private static final String TAG = "ProfilePicActivity";
    /**
     * Picture currently shown, either loaded from the cache or newly picked; when it is null,
     * applySelectedBitmapToDatabase uploads an empty thumbnail.
     */
    private Bitmap selectedBitmap;
    /**
     * Full-size JPEG bytes of the current picture: quality 100 for a new pick, or the stored full
     * image (or the thumbnail, if no full image exists) when loaded from the cache.
     */
    private byte[] selectedBitmapSerialized;
    /**
     * 100x100 JPEG bytes at quality 80 that are written as the thumbnail blob of the profile data.
     */
    private byte[] selectedBitmapThumbSerialized;
    /**
     * Picked image URI kept across the storage permission request, so onRequestPermissionsResult
     * can start cropping it once access is granted.
     */
    private Uri cropImageUri;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_profile_picture;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        getMenuInflater().inflate(R.menu.profile_picture_menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Removing the picture shows the placeholder at once, before the write finishes, and
            // writes an empty thumbnail blob. Because the thumbnail is empty, the success handler
            // in updateProfileDataIntoDb leaves the stored full image as it is.
            case R.id.action_profile_delete:
                // A new DynamicProfileData built from the cached one is edited, so the cache
                // itself is replaced only in the write's success handler.
                DynamicProfileData dynamicProfileDataToUpdate = new DynamicProfileData(ProfileDataCacheHolder.Instance.getDynamicProfileData());
                dynamicProfileDataToUpdate.setImageThumbnailBlob(Blob.fromBytes(new byte[0]));
                View view = findViewById(android.R.id.content).getRootView();
                view.setEnabled(false);
                final ImageView inputImageView = findViewById(R.id.profile_picture_card_input_image);
                inputImageView.setImageResource(R.drawable.person_200px);
                updateProfileDataIntoDb(dynamicProfileDataToUpdate, Blob.fromBytes(new byte[0]));
                return true;
            case R.id.action_profile_edit:
                openImageSelectionDialog();
                return true;
            default: return false;
        }
    }

    /**
     * Writes the profiledynamic field of the current user's document. On failure a dialog offers a
     * retry with the same arguments, which repeats the whole write. Abort only closes the dialog
     * and leaves the cache and DB unchanged.
     */
    private void updateProfileDataIntoDb(final DynamicProfileData dynamicProfileDataToUpdate, final Blob fullProfileImageBlob) {
        FirebaseFirestore db = FirebaseUpdater.initFirestore();
        RootDbHelper.getCurrentUserDocument(db).update("profiledynamic", dynamicProfileDataToUpdate).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "Profile dynamic data successfully updated into DB");
                // The cache takes the new data only after the server accepts the write, so a
                // failed write leaves the cached picture as it was.
                ProfileDataCacheHolder.Instance.updateDynamicProfileData(dynamicProfileDataToUpdate);
                // Also store the full-resolution image if a picture is set
                if (dynamicProfileDataToUpdate.getImageThumbnailBlob() != null && dynamicProfileDataToUpdate.getImageThumbnailBlob().toBytes().length > 0) {
                    UsersDbHelper.getInstance().setFullProfileImageSilent(fullProfileImageBlob);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w(TAG, "Error updating profile dynamic data", e);
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfilePictureActivity.this);
                builder
                        .setTitle(R.string.firebase_db_write_profile_data_header)
                        .setMessage(R.string.firebase_db_write_profile_data_text)
                        .setIcon(R.drawable.baseline_person_white_24)
                        .setPositiveButton(R.string.firebase_db_write_question_try_again_button_repeat, new DialogInterface.OnClickListener() {
                            @SuppressWarnings("UnusedParameters")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateProfileDataIntoDb(dynamicProfileDataToUpdate, fullProfileImageBlob);
                            }
                        })
                        .setNegativeButton(R.string.firebase_db_write_question_try_again_button_abort, new DialogInterface.OnClickListener() {
                            @SuppressWarnings("UnusedParameters")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        setTitle(R.string.profile_picture_activity_title);

        // Now refresh data
        FirebaseUpdater.updateFirebaseUserAndCache(this, false, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser user) {
                updateView();
            }

            @Override
            public void onFirebaseNoUserSignedIn() {
                CustomAchievementsFragment.showDatabaseErrorToast(ProfilePictureActivity.this);
                ProfilePictureActivity.this.finish();
            }

            @Override
            public void onFirebaseDataError(Exception e) {
                CustomAchievementsFragment.showDatabaseErrorToast(ProfilePictureActivity.this);
                ProfilePictureActivity.this.finish();
            }
        });
    }

    private void updateView() {
        // Check if we have a shared image
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
                return;
            }
        }

        final ImageView inputImageView = findViewById(R.id.profile_picture_card_input_image);

        DynamicProfileData dynamicProfileData = ProfileDataCacheHolder.Instance.getDynamicProfileData();
        FullResolutionProfileData fullResolutionProfileData = ProfileDataCacheHolder.Instance.getFullResolutionProfileData();

        // Check for profile picture blob preference
        Blob thumbnailBlob = dynamicProfileData.getImageThumbnailBlob();

        // A null or empty thumbnail means no picture is set, so the placeholder drawable is shown.
        if (thumbnailBlob != null && thumbnailBlob.toBytes().length > 0) {
            selectedBitmapThumbSerialized = thumbnailBlob.toBytes();
            // The full-resolution blob is preferred. If it is null or empty, the thumbnail bytes
            // are shown instead and also serve as the full-size bytes.
            Blob finalImageBlob = fullResolutionProfileData.getImageFullBlob() != null && fullResolutionProfileData.getImageFullBlob().toBytes().length > 0 ? fullResolutionProfileData.getImageFullBlob() : thumbnailBlob;
            selectedBitmapSerialized = finalImageBlob.toBytes();
            Bitmap storedImage = getBitmapFromByteArray(finalImageBlob.toBytes());
            inputImageView.setImageBitmap(storedImage);
            selectedBitmap = storedImage;
        } else {
            inputImageView.setImageResource(R.drawable.person_200px);
        }
    }

    /**
     * Reads the image URI from EXTRA_STREAM; a missing URI does nothing. Any decoding or
     * compression failure is logged and reported with a toast, and nothing is written.
     */
    private void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            // Update UI to reflect image being shared
            try {
                Bitmap selectedBitmapLocal = getBitmapFromUri(this, imageUri);
                ImageView selectedImageView = findViewById(R.id.profile_picture_card_input_image);
                selectedImageView.setImageBitmap(selectedBitmapLocal);
                selectedBitmap = selectedBitmapLocal;
                // Shared images skip the crop step, so the full-size bytes keep the source
                // dimensions and are compressed as JPEG at quality 100.
                selectedBitmapSerialized = getBitmapAsByteArray(selectedBitmapLocal, 100, Bitmap.CompressFormat.JPEG);
                // The thumbnail is scaled to exactly 100x100 without filtering, whatever the
                // source aspect ratio, so a 400x300 image is squeezed before being compressed at
                // quality 80.
                selectedBitmapThumbSerialized = getBitmapAsByteArray(Bitmap.createScaledBitmap(selectedBitmap, 100, 100, false), 80, Bitmap.CompressFormat.JPEG);
                applySelectedBitmapToDatabase();
            } catch (IOException ex) {
                Log.e(TAG, "Loading shared image failed (IOException)", ex);
                showImageErrorToast();
            } catch (Exception ex) {
                Log.e(TAG, "Loading shared image failed (general exception)", ex);
                showImageErrorToast();
            }
        }
    }

    /**
     * Where the camera needs an explicit runtime permission, it is requested first and
     * onRequestPermissionsResult opens the picker with or without camera apps. Otherwise the
     * picker opens with camera apps included.
     */
    private void openImageSelectionDialog() {
        // start picker to get image for cropping and then use the image in cropping activity
        if (CropImage.isExplicitCameraPermissionRequired(this)) {
            // request permissions and handle the result in onRequestPermissionsResult()
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            startPickImageActivity(true);
        }
    }

    /**
     * Opens the cropper with a square frame and an exact 400x400 JPEG output; its result returns
     * to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(400, 400)
                .setRequestedSize(400, 400, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                .setActivityTitle(getResources().getString(R.string.profile_picture_activity_crop))
                .setCropMenuCropButtonIcon(R.drawable.outline_done_white_48)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setAllowRotation(true)
                .setAllowCounterRotation(true)
                .setAllowFlipping(false)
                .start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker result: if reading the URI needs external storage access, the URI is parked in
        // cropImageUri and cropping waits for the permission result.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // Reading the picked URI may require the external storage permission
            boolean requirePermissions = false;
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                requirePermissions = true;
                cropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            }

            if (!requirePermissions) {
                startCropImageActivity(imageUri);
            }

        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Crop result: on success the cropped file is processed the same way as a shared
            // image. An error code is logged and shown as a toast, and any other result code, such
            // as a cancel, changes nothing.
            final ImageView inputImageView = findViewById(R.id.profile_picture_card_input_image);
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try {
                    Bitmap selectedBitmapLocal = getBitmapFromUri(this, result.getUri());
                    inputImageView.setImageBitmap(selectedBitmapLocal);
                    selectedBitmap = selectedBitmapLocal;
                    selectedBitmapSerialized = getBitmapAsByteArray(selectedBitmapLocal, 100, Bitmap.CompressFormat.JPEG);
                    selectedBitmapThumbSerialized = getBitmapAsByteArray(Bitmap.createScaledBitmap(selectedBitmap, 100, 100, false), 80, Bitmap.CompressFormat.JPEG);
                    applySelectedBitmapToDatabase();
                } catch (IOException ex) {
                    Log.e(TAG, "Loading image failed (IOException)", ex);
                    showImageErrorToast();
                } catch (Exception ex) {
                    Log.e(TAG, "Loading image failed (general exception)", ex);
                    showImageErrorToast();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.e(TAG, "Loading image failed (non-success result code)", result.getError());
                showImageErrorToast();
            }
        } else {
            // Request codes not handled here are passed to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the data to write from a copy of the cached profile data with the new thumbnail. If
     * no bitmap or thumbnail bytes are held, an empty thumbnail is uploaded, which
     * updateProfileDataIntoDb treats like a removal, so it skips the full image.
     */
    private void applySelectedBitmapToDatabase() {
        DynamicProfileData dynamicProfileDataToUpdate = new DynamicProfileData(ProfileDataCacheHolder.Instance.getDynamicProfileData());
        byte[] thumbnailToUpload = selectedBitmap == null || selectedBitmapThumbSerialized == null ? new byte[0] : selectedBitmapThumbSerialized;
        dynamicProfileDataToUpdate.setImageThumbnailBlob(Blob.fromBytes(thumbnailToUpload));
        updateProfileDataIntoDb(dynamicProfileDataToUpdate, Blob.fromBytes(selectedBitmapSerialized));
    }

    /**
     * Decodes the image behind the URI, using ImageDecoder on Android Q and later and MediaStore before.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.getContentResolver(), uri)) :
                MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
    }

    /**
     * Camera permission: the picker opens either way, but includes camera apps only if access was
     * granted. Storage permission: cropping of the parked URI starts only if access was granted;
     * otherwise a toast reports the missing permission. An empty grantResults array counts as
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPickImageActivity(true);
            } else {
                startPickImageActivity(false);
            }
        } else if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            if (cropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(cropImageUri);
            } else {
                Toast.makeText(this, getResources().getString(R.string.customachievements_dialog_loadimage_nopermissions), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds one chooser from camera intents (when enabled) and gallery intents. createChooser
     * takes a single main intent, so the last collected intent becomes the main one and the rest
     * go in EXTRA_INITIAL_INTENTS. For example, with two camera apps and one gallery app, the
     * gallery intent is the main one and both camera intents are extras. If nothing is found, a
     * blank intent is used.
     */
    public void startPickImageActivity(boolean cameraEnabled) {
        PackageManager pm = getPackageManager();
        Intent intent;
        List<Intent> allIntents = new ArrayList<>();

        if (cameraEnabled) {
            // collect all camera intents
            List<Intent> cameraIntents = CropImage.getCameraIntents(this, pm);
            allIntents.addAll(cameraIntents);
        }

        // collect all gallery intents
        List<Intent> galleryIntents = CropImage.getGalleryIntents(pm, Intent.ACTION_PICK, true);
        allIntents.addAll(galleryIntents);

        if (allIntents.isEmpty()) {
            intent = new Intent();
        } else {
            // the last intent in the list is used as the main intent
            intent = allIntents.get(allIntents.size() - 1);
            allIntents.remove(allIntents.size() - 1);
        }

        // Create a chooser from the main intent
        Intent chooserIntent = Intent.createChooser(intent, getResources().getString(R.string.customachievements_dialog_chooseimage));

        // Add all other intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));

        startActivityForResult(chooserIntent, CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    private void showImageErrorToast() {
        Toast.makeText(ProfilePictureActivity.this, getResources().getString(R.string.customachievements_dialog_loadimage_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Compresses the whole bitmap into memory; quality ranges from 0 to 100 and lossless formats
     * such as PNG ignore it.
     */
    public static byte[] getBitmapAsByteArray(Bitmap bitmap, int quality, Bitmap.CompressFormat format) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * As with BitmapFactory, returns null when the bytes cannot be decoded.
     */
    public static Bitmap getBitmapFromByteArray(byte[] byteArray) {
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    /**
     * Starts this screen with a shared-element transition from transitionView, using TAG as the
     * shared-element name.
     */
    public static void launch(BaseActivity activity, View transitionView) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity, transitionView,
                TAG);
        Intent intent = new Intent(activity, ProfilePictureActivity.class);
        intent.putExtra(TAG, -1);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
