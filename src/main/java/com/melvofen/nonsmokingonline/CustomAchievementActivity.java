/*
 * Lets the user add a money-valued custom achievement, or edit or delete an existing one; which
 * mode applies depends on whether the launching intent carries a non-empty achievement id.
 * onCreate first refreshes the signed-in user and the achievement cache, and only after that
 * succeeds does updateView fill the form, so a missing user or a data error closes the screen
 * before any input is shown. An image can come from the camera or gallery (through a crop step),
 * from a shared image intent, or from a preset tile. Each route leaves the decoded bitmap in
 * selectedBitmap and its compressed bytes in selectedBitmapSerialized, and saving turns those
 * bytes into a Firestore Blob. A save or delete goes through the database helper; success closes
 * the screen or shows a toast, and failure offers a retry dialog.
 */
package com.melvofen.nonsmokingonline;

import android.Manifest;
import android.app.Activity;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.achievements.AchievementTotalAmount;
import com.melvofen.nonsmokingonline.achievements.AchievementType;
import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.CustomAchievementPresetItem;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;
import com.melvofen.nonsmokingonline.data.OnInsertEntryResultListener;
import com.melvofen.nonsmokingonline.notifications.NotificationPoster;
import com.melvofen.nonsmokingonline.util.LocaleHelper;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.Blob;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CustomAchievementActivity extends BaseActivity implements OnPresetItemListInteractionListener {

    /**
     * Intent extra key for the id of the achievement being edited. launch also uses it as the
     * shared-element transition name.
     */
    public static final String EXTRA_ACHIEVEMENT_ID = "CustomAchievementActivity:transferId";
    private static final String TAG = "CusAchievementActivity";

    /**
     * Compressed image bytes that are stored with the entry. Saving only attaches them when
     * selectedBitmap is also non-null, and the delete-image button clears both fields together.
     */
    private byte[] selectedBitmapSerialized;
    private Bitmap selectedBitmap;

    /**
     * Gallery or camera image URI that is kept while the storage-read permission request is
     * pending, so onRequestPermissionsResult can still start the crop with it.
     */
    private Uri cropImageUri;
    /**
     * Target file URI handed to the camera apps; getPickImageResultUri falls back to it because a
     * capture result may carry no data URI.
     */
    private Uri requestedUri;

    /**
     * Price multipliers keyed by country code, used to scale the preset amounts. It is filled
     * through an anonymous-subclass initializer.
     */
    private Hashtable<String, Float> localeToPriceMultiplierMap = new Hashtable<String, Float>() {{
        put("AT", 1.0f);
        put("US", 1.15f);
        put("DE", 1.0f);
        put("UK", 0.9f);
        put("CH", 1.2f);
        put("CA", 1.3f);
    }};

    /**
     * Chooses the edit menu for an existing id and the add menu otherwise, using the same
     * non-empty-id check as updateView and onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Intent intent = getIntent();
        String achievementId = intent.getStringExtra(EXTRA_ACHIEVEMENT_ID);

        MenuInflater inflater = getMenuInflater();
        if(achievementId != null && !achievementId.equals(""))
            inflater.inflate(R.menu.custom_achievement_menu_edit, menu);
        else
            inflater.inflate(R.menu.custom_achievement_menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = getIntent();
        String achievementId = intent.getStringExtra(EXTRA_ACHIEVEMENT_ID);

        final View cardLayout = findViewById(R.id.addcustomachievement_card_layout);
        final EditText descriptionInput = findViewById(R.id.addcustomachievement_card_input_description);
        final EditText amountInput = findViewById(R.id.addcustomachievement_card_input_amount);

        // Save validates the amount before anything else. An invalid amount returns true, which
        // consumes the click and leaves the form open for correction.
        switch(item.getItemId()) {
            case R.id.action_custom_achievement_save:

                // Edit path: it works on a copy of the cached entry, so the cache is not changed
                // until the database write reports back.
                if(achievementId != null && !achievementId.equals("")) {
                    CustomAchievementData entry = findAndCopyEntry(achievementId);
                    entry.amount = StringFormatHelper.convertTextInputIntoFloat(amountInput);

                    if(!checkValidAmount(entry.amount))
                        return true;

                    entry.description = descriptionInput.getText().toString();
                    // Both image fields must be set for the image to be stored; otherwise the
                    // image is cleared. This means an edit that removes the image also removes it
                    // from the stored entry.
                    if(selectedBitmap != null && selectedBitmapSerialized != null)
                        entry.image = Blob.fromBytes(selectedBitmapSerialized);
                    else
                        entry.image = null;

                    // Disabling the card while the write is pending keeps the user from changing
                    // input whose values are already captured in entry.
                    cardLayout.setEnabled(false);

                    updateEntryInDatabase(entry);
                } else {
                    CustomAchievementData entry = new CustomAchievementData();

                    entry.amount = StringFormatHelper.convertTextInputIntoFloat(amountInput);

                    if(!checkValidAmount(entry.amount))
                        return true;

                    entry.description = descriptionInput.getText().toString();
                    if(selectedBitmap != null && selectedBitmapSerialized != null)
                        entry.image = Blob.fromBytes(selectedBitmapSerialized);
                    else
                        entry.image = null;

                    cardLayout.setEnabled(false);

                    insertEntryIntoDatabase(entry);
                }

                return true;
            // The delete request is started and the screen is left right away, without waiting for
            // its result. deleteEntry's error branch therefore checks whether the activity is
            // finishing before it shows a dialog.
            case R.id.action_custom_achievement_delete:

                deleteEntry(this, achievementId);

                super.onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Linear search of the cached custom entries by id. It returns a copy built by the copy
     * constructor, or null when no cached entry has that id.
     */
    private CustomAchievementData findAndCopyEntry(String achievementId) {
        for (final CustomAchievementData entry : AchievementsCacheHolder.Instance.CustomAchievementCache.allCustomAchievementEntries) {
            if (entry.id.equals(achievementId)) {
                return new CustomAchievementData(entry);
            }
        }

        return null;
    }

    /**
     * Insert and update share one result listener, so both close the screen on success and show
     * the same retry dialog on failure.
     */
    private void insertEntryIntoDatabase(final CustomAchievementData entry) {
        CustomAchievementsDbHelper customAchievementsDbHelper = CustomAchievementsDbHelper.getInstance(this);

        customAchievementsDbHelper.insertEntry(entry, createInsertListener(entry));
    }

    private void updateEntryInDatabase(final CustomAchievementData entry) {
        CustomAchievementsDbHelper customAchievementsDbHelper = CustomAchievementsDbHelper.getInstance(this);

        customAchievementsDbHelper.updateEntry(entry, createInsertListener(entry));
    }

    /**
     * Builds the write callback for both save paths. Success closes the screen through
     * onBackPressed. An error shows a dialog whose positive button calls insertEntryIntoDatabase
     * with the same entry and whose negative button leaves the screen.
     */
    private OnInsertEntryResultListener createInsertListener(final CustomAchievementData entry) {
        return new OnInsertEntryResultListener() {
            @Override
            public void onSuccess() {
                CustomAchievementActivity.this.onBackPressed();
            }

            @Override
            public void onError(Exception e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CustomAchievementActivity.this);
                builder.setTitle(R.string.firebase_db_write_customachievement_data_header)
                        .setMessage(R.string.firebase_db_write_customachievement_data_text)
                        .setIcon(R.mipmap.ic_launcher_adaptive_round)
                        .setPositiveButton(R.string.firebase_db_write_question_try_again_button_repeat, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                insertEntryIntoDatabase(entry);
                            }
                        })
                        .setNegativeButton(R.string.firebase_db_write_question_try_again_button_abort, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CustomAchievementActivity.this.onBackPressed();
                            }
                        });
                // Create the AlertDialog object and show it
                builder.create().show();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable back action bar button
        ActionBar actionBar = getSupportActionBar();
        // The action bar is used without a null check, so the layout's theme has to provide one.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The form is only built once the user and cache are up to date; updateView reads entries
        // from the database helper, so it has to wait for this callback.
        FirebaseUpdater.updateFirebaseUserAndCache(this, false, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser) {
                updateView();
            }

            @Override
            public void onFirebaseNoUserSignedIn() {
                CustomAchievementsFragment.showDatabaseErrorToast(CustomAchievementActivity.this);
                finish();
            }

            @Override
            public void onFirebaseDataError(Exception databaseError) {
                CustomAchievementsFragment.showDatabaseErrorToast(CustomAchievementActivity.this);
                finish();
            }
        });
    }

    private void updateView() {
        Intent intent = getIntent();

        String action = intent.getAction();
        String type = intent.getType();

        // A shared image is loaded before the edit-mode fields. If an edited entry has its own
        // stored image, that image later replaces the shared one in the fields and the view.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if(type.startsWith("image/")) {
                handleSendImage(intent);
            }
        }

        String achievementId = intent.getStringExtra(EXTRA_ACHIEVEMENT_ID);
        CustomAchievementsDbHelper customAchievementsDbHelper = CustomAchievementsDbHelper.getInstance(this);

        final EditText descriptionInput = findViewById(R.id.addcustomachievement_card_input_description);
        final EditText amountInput = findViewById(R.id.addcustomachievement_card_input_amount);
        final ImageView imageInput = findViewById(R.id.addcustomachievement_card_input_image);
        final View imageInputNoImageLayout = findViewById(R.id.addcustomachievement_card_input_selectimagelayout);
        final View imageInputDeleteImageButton = findViewById(R.id.addcustomachievement_card_input_selectimage_delete);

        if(achievementId != null && !achievementId.equals("")) {
            // Update view title
            setTitle(R.string.customachievements_dialog_title_change);

            // The entry is read through the database helper, and its fields are used without a
            // null check, so the id must match an existing entry.
            CustomAchievementData entryToEdit = customAchievementsDbHelper.readEntry(achievementId);

            // Update input views
            descriptionInput.setText(entryToEdit.description);
            amountInput.setText(StringFormatHelper.formatMoneyValueForTextInput(entryToEdit.amount));
            // A null Blob or an empty one both count as having no image; in either case the
            // placeholder layout stays visible.
            if(entryToEdit.image != null && entryToEdit.image.toBytes().length > 0)
            {
                selectedBitmapSerialized = entryToEdit.image.toBytes();
                selectedBitmap = getBitmapFromByteArray(entryToEdit.image.toBytes());
                imageInput.setImageBitmap(selectedBitmap);
                imageInputNoImageLayout.setVisibility(View.GONE);
            }
            else
                imageInputNoImageLayout.setVisibility(View.VISIBLE);

        } else {
            // Update view title
            setTitle(R.string.customachievements_dialog_title_add);
        }

        findViewById(R.id.addcustomachievement_card_input_selectimage_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImageSelectionFromCameraDialog();
            }
        });

        findViewById(R.id.addcustomachievement_card_input_selectimage_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPickImageFromGalleryActivity();
            }
        });

        // Clearing the image resets both the bitmap and its bytes, so a later save stores the
        // entry with a null image.
        imageInputDeleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageInput.setImageBitmap(null);
                imageInputNoImageLayout.setVisibility(View.VISIBLE);

                selectedBitmap = null;
                selectedBitmapSerialized = null;
            }
        });

        RecyclerView presetItemsList = findViewById(R.id.addcustomachievement_preset_recyclerview);
        // The preset tiles are laid out five to a row. They are rebuilt on every updateView call,
        // and a tap on a tile is routed back to onListFragmentInteraction.
        presetItemsList.setLayoutManager(new GridLayoutManager(this, 5));

        List<CustomAchievementPresetItem> presetItems = new ArrayList<>();

        fillPresetItemsList(presetItems);

        MyPresetItemsRecyclerViewAdapter adapter = new MyPresetItemsRecyclerViewAdapter(presetItems, this);
        presetItemsList.setAdapter(adapter);
    }

    /**
     * Handles an image shared from another app through ACTION_SEND. It decodes the URI with
     * ImageDecoder on API 29 and above, or MediaStore on older versions, shows the result, and
     * compresses it for storage. Any failure is logged and reported with a toast, and the previous
     * selection is left in place.
     */
    private void handleSendImage(Intent intent) {

        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if(imageUri != null) {
            try {
                Bitmap selectedBitmap;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Q = 29
                    ImageDecoder.Source source = ImageDecoder.createSource(this.getContentResolver(), imageUri);
                    selectedBitmap = ImageDecoder.decodeBitmap(source);
                } else {
                    selectedBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                }

                final ImageView imageInput = findViewById(R.id.addcustomachievement_card_input_image);
                imageInput.setImageBitmap(selectedBitmap);
                findViewById(R.id.addcustomachievement_card_input_selectimagelayout).setVisibility(View.GONE);

                this.selectedBitmap = selectedBitmap;

                // Serialize bitmap to a byte array, lowering the quality until it is small enough
                byte[] byteArray;
                // Compression starts at JPEG quality 100 and drops by 10 while the result is over
                // 706560 bytes (690 KiB). It stops at quality 10 at the latest, after ten tries;
                // at that point quality is 0, so the loop exits even if the image is still too
                // large.
                int quality = 100;
                do {
                    byteArray = getBitmapAsByteArray(selectedBitmap, quality, Bitmap.CompressFormat.JPEG);
                    quality -= 10;
                } while (byteArray.length > 690 * 1024 && quality > 0); // Check if it can fit into a firestore document (1MB)
                selectedBitmapSerialized = byteArray;
            } catch (IOException e) {
                Log.e(TAG, "Loading shared image failed (IOException)", e);

                showImageErrorToast();
            } catch (Exception e) {
                Log.e(TAG, "Loading shared image failed (general exception)", e);

                showImageErrorToast();
            }
        }
    }

    @Override
    public void onListFragmentInteraction(View view, CustomAchievementPresetItem item) {
        final EditText descriptionInput = findViewById(R.id.addcustomachievement_card_input_description);
        final EditText amountInput = findViewById(R.id.addcustomachievement_card_input_amount);
        final ImageView imageInput = findViewById(R.id.addcustomachievement_card_input_image);

        imageInput.setImageResource(item.imageId);
        amountInput.setText(StringFormatHelper.formatMoneyValueForTextInput(item.moneyValue));
        descriptionInput.setText(item.title);

        // Serialize bitmap to a byte array
        selectedBitmap = BitmapFactory.decodeResource(getResources(), item.imageId);
        // The preset icon is stored as PNG. PNG is lossless and ignores the quality argument, and
        // unlike the camera and shared paths, no size-reducing loop is run here.
        selectedBitmapSerialized = getBitmapAsByteArray(selectedBitmap, 100, Bitmap.CompressFormat.PNG);

        // Hide 'no image', view to provide image
        findViewById(R.id.addcustomachievement_card_input_selectimagelayout).setVisibility(View.GONE);
    }

    /**
     * The base prices are given for the reference locale. createPresetItemFromResources scales and
     * rounds each one, and the list order is the display order.
     */
    private void fillPresetItemsList(List<CustomAchievementPresetItem> myPresetItems) {
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_cinema, R.drawable.twotone_movie_white_48, 20.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_bar_visit, R.drawable.twotone_local_bar_white_48, 30.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_restaurant_visit, R.drawable.twotone_restaurant_white_48, 50.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_concert, R.drawable.twotone_mic_white_48, 80.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_watch, R.drawable.twotone_watch_white_48, 150.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_handbag, R.drawable.twotone_shopping_basket_white_48, 200.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_dress, R.drawable.dress_nodpi, 250.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_wellness_weekend, R.drawable.twotone_spa_white_48, 300.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_phone, R.drawable.twotone_smartphone_white_48, 450.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_tv, R.drawable.twotone_tv_white_48, 600.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_bicycle, R.drawable.twotone_directions_bike_white_48, 800.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_notebook, R.drawable.twotone_laptop_white_48, 1000.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_couch, R.drawable.couch_nodpi, 1200.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_holiday, R.drawable.twotone_beach_access_white_48, 1400.0f));
        myPresetItems.add(createPresetItemFromResources(R.string.achievement_preset_gaming_pc, R.drawable.twotone_desktop_windows_white_48, 1600.0f));
    }

    private CustomAchievementPresetItem createPresetItemFromResources(int title, int image, float moneyValue) {

        // Looks up the multiplier for the current locale's key in localeToPriceMultiplierMap; the
        // lookup itself is done by AchievementTotalAmount.
        float multiplier = AchievementTotalAmount.getPriceForSelectedLocale(localeToPriceMultiplierMap,
                AchievementTotalAmount.createDictionaryKeyFromLocale(LocaleHelper.getLocaleWrapper(this)));
        moneyValue *= multiplier;

        // Values from 100 up are rounded down to a multiple of 10, smaller ones to a multiple of
        // 5. For example, 20 × 1.15 = 23 rounds to 20, 150 × 1.15 = 172.5 rounds to 170, and 1600
        // × 1.3 = 2080 stays 2080. Float arithmetic can make the remainder slightly inexact.
        float modulus = moneyValue >= 100.0f ? 10.0f : 5.0f;
        float roundedMoneyValue = moneyValue - (moneyValue % modulus);

        return new CustomAchievementPresetItem(getResources().getString(title), image, roundedMoneyValue);
    }

    /**
     * Rejects any amount below 0.001, which includes zero and negative values, and shows an error
     * toast. Callers stop the save when it returns false.
     */
    private boolean checkValidAmount(float amount) {
        if(amount < 0.001f) {
            Toast.makeText(CustomAchievementActivity.this, getResources().getString(R.string.customachievements_dialog_error_zerovalue), Toast.LENGTH_LONG).show();

            return false;
        }

        return true;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_add_custom_achievement;
    }

    //#region Image picking

    private void openImageSelectionFromCameraDialog() {
        // On devices that need the camera permission granted at runtime, the capture waits for the
        // permission result; otherwise it starts immediately.
        if (CropImage.isExplicitCameraPermissionRequired(this)) {
            // request permissions and handle the result in onRequestPermissionsResult()
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            startPickImageFromCameraActivity();
        }
    }

    /**
     * Crops to a 4:5 frame and resizes the output to exactly 400 × 500 as JPEG. The result comes
     * back to onActivityResult under the crop request code.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(400,500)
                .setRequestedSize(400, 500, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                .setActivityTitle(getResources().getString(R.string.customachievements_dialog_cropimage))
                .setCropMenuCropButtonIcon(R.drawable.outline_done_white_48)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setAllowRotation(true)
                .setAllowCounterRotation(true)
                .setAllowFlipping(false)
                .start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Step one of picking: camera and gallery both return under the chooser request code. The
        // chosen URI goes on to the crop activity, possibly after a storage-read permission
        // request.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = getPickImageResultUri(data);

            // Check whether permission to read external storage is still needed
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                cropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                // no permissions required or already granted, can start crop image activity
                startCropImageActivity(imageUri);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri resultUri = result.getUri();
                    Bitmap selectedBitmap;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Q = 29
                        ImageDecoder.Source source = ImageDecoder.createSource(this.getContentResolver(), resultUri);
                        selectedBitmap = ImageDecoder.decodeBitmap(source);
                    } else {
                        selectedBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    }

                    final ImageView imageInput = findViewById(R.id.addcustomachievement_card_input_image);
                    imageInput.setImageBitmap(selectedBitmap);
                    findViewById(R.id.addcustomachievement_card_input_selectimagelayout).setVisibility(View.GONE);

                    this.selectedBitmap = selectedBitmap;

                    // Serialize bitmap to a byte array, lowering the quality until it is small enough
                    byte[] byteArray;
                    // Same size-reducing loop as in handleSendImage: quality 100 down to 10 in
                    // steps of 10, while the bytes exceed 690 KiB.
                    int quality = 100;
                    do {
                        byteArray = getBitmapAsByteArray(selectedBitmap, quality, Bitmap.CompressFormat.JPEG);
                        quality -= 10;
                    } while (byteArray.length > 690 * 1024 && quality > 0); // Check if it can fit into a firestore document (1MB)
                    selectedBitmapSerialized = byteArray;
                } catch (IOException e) {
                    Log.e(TAG, "Loading image failed (IOException)", e);

                    showImageErrorToast();
                } catch (Exception e) {
                    Log.e(TAG, "Loading image failed (general exception)", e);

                    showImageErrorToast();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.e(TAG, "Loading image failed (non-success result code)", result.getError());

                showImageErrorToast();
            }
        } else {
            // Request codes other than the two handled above go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Get the URI to load an image from either the camera capture or the gallery.
     */
    private Uri getPickImageResultUri(Intent data) {
        // A missing intent or missing data URI counts as a camera capture, and so does an explicit
        // capture action. In those cases the file URI prepared in startPickImageFromCameraActivity
        // is returned; otherwise the gallery's data URI is used.
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera || data.getData() == null ? requestedUri : data.getData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            // Only the first grant result is checked, since each request asks for a single
            // permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPickImageFromCameraActivity();
            } else {
                Toast.makeText(this, getResources().getString(R.string.customachievements_dialog_loadimage_nopermissions), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // Cropping only starts if a URI was kept when the permission was requested; otherwise
            // the user gets the no-permission toast.
            if (cropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(cropImageUri);
            } else {
                Toast.makeText(this, getResources().getString(R.string.customachievements_dialog_loadimage_nopermissions), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Start a camera capture that writes the picture into a cache file, letting the user
     * choose between the available camera applications if there is more than one.
     */
    public void startPickImageFromCameraActivity() {
        List<Intent> allIntents = CropImage.getCameraIntents(this, getPackageManager());

        // Falls back to internal cache storage when external cache storage is not available.
        File dir = getExternalCacheDir();
        if (dir == null) {
            dir = getCacheDir();
        }

        // The file name ends in the capture time in whole seconds. Two captures within the same
        // second would get the same name.
        File imageFile = new File(dir.getPath(), "cameraImageCropped_" + System.currentTimeMillis() / 1000 + ".jpg");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestedUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", imageFile);
        } else {
            requestedUri = Uri.fromFile(imageFile);
        }

        // Every camera intent gets the same output URI, so whichever app the user chooses writes
        // to the file that getPickImageResultUri returns.
        if (allIntents != null && !allIntents.isEmpty()) {
            for (Intent intent : allIntents) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, requestedUri);
            }

            // A single matching app is started directly. With several, a chooser is shown; an
            // empty list falls back to a plain capture intent.
            if(allIntents.size() == 1) {
                startActivityForResult(allIntents.get(0), CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
            } else {
                startPickActivityWithIntents(allIntents);
            }
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, requestedUri);

            startActivityForResult(intent, CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
        }
    }

    public void startPickImageFromGalleryActivity() {
        // Same dispatch as the camera path: one intent is started directly, several go through the
        // chooser, and none falls back to a plain ACTION_PICK on external media images.
        List<Intent> allIntents = CropImage.getGalleryIntents(getPackageManager(), Intent.ACTION_PICK, true);

        if (allIntents != null && !allIntents.isEmpty()) {
            if(allIntents.size() == 1) {
                startActivityForResult(allIntents.get(0), CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
            } else {
                startPickActivityWithIntents(allIntents);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            startActivityForResult(intent, CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
        }
    }

    /**
     * The last intent becomes the chooser's main target and is removed from the list, and the
     * remaining intents are offered as extra initial choices. For example, three intents give one
     * target plus two initial intents. The list passed in is modified by this call.
     */
    private void startPickActivityWithIntents(List<Intent> allIntents)
    {
        Intent target;

        if (allIntents.isEmpty()) {
            target = new Intent();
        } else {
            target = allIntents.get(allIntents.size() - 1);
            allIntents.remove(allIntents.size() - 1);
        }

        Intent chooserIntent = Intent.createChooser(target, getResources().getString(R.string.customachievements_dialog_chooseimage));
        chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));

        startActivityForResult(chooserIntent, CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    private void showImageErrorToast() {
        Toast.makeText(this, getResources().getString(R.string.customachievements_dialog_loadimage_error), Toast.LENGTH_LONG).show();
    }

    //#endregion

    //#region Static methods
    public static byte[] getBitmapAsByteArray(Bitmap bitmap, int quality, Bitmap.CompressFormat compressFormat) {
        // Compresses the bitmap into memory and returns the bytes; the quality argument only
        // affects lossy formats such as JPEG.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, quality, outputStream);
        return outputStream.toByteArray();
    }

    public static Bitmap getBitmapFromByteArray(byte[] byteArray) {
        // BitmapFactory returns null when the bytes cannot be decoded, and callers then show and
        // store a null bitmap.
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }
    //#endregion

    public static void deleteEntry(final Context context, final String entryID) {
        final CustomAchievementsDbHelper customAchievementsDbHelper = CustomAchievementsDbHelper.getInstance(context);

        if(entryID != null && !entryID.equals("")) {
            final CustomAchievementData entryToDelete = customAchievementsDbHelper.readEntry(entryID);

            if(entryToDelete != null) {
                // Find the evaluated achievement of the entry to remove its notification; the
                // delete refreshes the cache without it
                final AchievementCustom[] achievementToRemove = new AchievementCustom[1];
                // Every evaluated Custom achievement is cast to AchievementCustom and compared by
                // database id; the first match wins.
                for (AchievementBase achievement : AchievementsCacheHolder.Instance.Container.getEvaluated(AchievementType.Custom))
                    if (((AchievementCustom)achievement).getDatabaseId().equals(entryID)) {
                        achievementToRemove[0] = (AchievementCustom) achievement;
                        break;
                    }

                customAchievementsDbHelper.deleteEntry(entryID, new OnInsertEntryResultListener() {
                    @Override
                    public void onSuccess() {
                        // The notification is removed only after the delete succeeds, and the
                        // confirmation toast quotes the deleted entry's description.
                        NotificationPoster.removeNotification(context, achievementToRemove[0]);

                        Toast.makeText(context,
                                context.getResources().getString(R.string.customachievements_dialog_deletedentry_1) +
                                        " '" + entryToDelete.description + "' " +
                                        context.getResources().getString(R.string.customachievements_dialog_deletedentry_2),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(Exception e) {
                        // A screen closed since takes no dialog: the failure is shown as a toast.
                        if (context instanceof Activity && ((Activity) context).isFinishing()) {
                            Toast.makeText(context, R.string.firebase_db_write_customachievement_data_text, Toast.LENGTH_LONG).show();
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.firebase_db_write_customachievement_data_header)
                                .setMessage(R.string.firebase_db_write_customachievement_data_text)
                                .setIcon(R.mipmap.ic_launcher_adaptive_round)
                                .setPositiveButton(R.string.firebase_db_write_question_try_again_button_repeat, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A retry runs the whole delete again, including reading
                                        // the entry and looking up its notification.
                                        deleteEntry(context, entryID);
                                    }
                                })
                                .setNegativeButton(R.string.firebase_db_write_question_try_again_button_abort, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }
                                });
                        builder.create().show();
                    }
                });
            }
        }
    }

    /**
     * Opens this activity with a shared-element transition from the given view. A null or empty id
     * opens it in add mode, and any other id is used to edit that entry.
     */
    public static void launch(BaseActivity sourceActivity, View sourceSharedView, String achievementId) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(sourceActivity, sourceSharedView, EXTRA_ACHIEVEMENT_ID);

        Intent intent = new Intent(sourceActivity, CustomAchievementActivity.class);
        intent.putExtra(EXTRA_ACHIEVEMENT_ID, achievementId);

        ActivityCompat.startActivity(sourceActivity, intent, options.toBundle());
    }
}
