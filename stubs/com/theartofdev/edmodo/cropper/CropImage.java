// Stand-in for Android-Image-Cropper's CropImage: picker intents, permission checks and the (stand-in) crop step.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CropImage {

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final int CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE = 2011;

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** Null when the crop step returned no data. */
    public static ActivityResult getActivityResult(Intent data) {
        // The library reads its result from a Parcelable extra that the crop screen sets, and it
        // reports failures through getError(). Here the result is just the intent's data Uri, and
        // the error is always null.
        return data == null ? null : new ActivityResult(data.getData(), null);
    }

    /**
     * One intent per camera app, each writing to the capture file that getPickImageResultUri
     * returns for a camera result.
     */
    public static List<Intent> getCameraIntents(Context context, PackageManager packageManager) {
        List<Intent> intents = new ArrayList<>();
        Uri outputUri = getCaptureImageOutputUri(context);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        for (ResolveInfo info : packageManager.queryIntentActivities(captureIntent, 0)) {
            Intent intent = new Intent(captureIntent);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            if (outputUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            }
            intents.add(intent);
        }
        return intents;
    }

    /** One image pick intent per gallery app; without documents the system documents UI is left out. */
    public static List<Intent> getGalleryIntents(PackageManager packageManager, String action, boolean includeDocuments) {
        List<Intent> intents = new ArrayList<>();
        Intent galleryIntent = Intent.ACTION_GET_CONTENT.equals(action)
                ? new Intent(action)
                : new Intent(action, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        for (ResolveInfo info : packageManager.queryIntentActivities(galleryIntent, 0)) {
            if (!includeDocuments && "com.android.documentsui".equals(info.activityInfo.packageName)) {
                continue;
            }
            Intent intent = new Intent(galleryIntent);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            intents.add(intent);
        }
        return intents;
    }

    /** A camera result (no data, or the capture action) gives the capture file; a gallery result its data Uri. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        if (data == null || data.getData() == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction())) {
            return getCaptureImageOutputUri(context);
        }
        return data.getData();
    }

    /** Whether the manifest asks for the camera permission and it is not granted yet. */
    public static boolean isExplicitCameraPermissionRequired(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return requestsPermission(context, Manifest.permission.CAMERA)
                && context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the storage permission is not granted and the Uri cannot be read without it. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private static boolean requestsPermission(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Uri getCaptureImageOutputUri(Context context) {
        File dir = context.getExternalCacheDir();
        return dir == null ? null : Uri.fromFile(new File(dir, "pickImageResult.jpeg"));
    }

    /** The crop options are kept but not applied: the stand-in crop step returns the image as it is. */
    public static final class ActivityBuilder {

        private final Uri source;
        private CropImageView.Guidelines guidelines;
        private int aspectRatioX;
        private int aspectRatioY;
        private int requestedWidth;
        private int requestedHeight;
        private CropImageView.RequestSizeOptions requestedSizeOptions;
        private CharSequence activityTitle;
        private int cropMenuCropButtonIcon;
        private Bitmap.CompressFormat outputCompressFormat;
        private boolean allowRotation;
        private boolean allowCounterRotation;
        private boolean allowFlipping;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /**
         * Only the two numbers are stored. The library's setAspectRatio also turns on a fixed
         * aspect ratio, and the library rejects values of zero or less when the crop screen
         * starts.
         */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) {
            this.requestedWidth = width;
            this.requestedHeight = height;
            this.requestedSizeOptions = options;
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence activityTitle) {
            this.activityTitle = activityTitle;
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonIcon(int drawableResource) {
            this.cropMenuCropButtonIcon = drawableResource;
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat outputCompressFormat) {
            this.outputCompressFormat = outputCompressFormat;
            return this;
        }

        public ActivityBuilder setAllowRotation(boolean allowRotation) {
            this.allowRotation = allowRotation;
            return this;
        }

        public ActivityBuilder setAllowCounterRotation(boolean allowCounterRotation) {
            this.allowCounterRotation = allowCounterRotation;
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            this.allowFlipping = allowFlipping;
            return this;
        }

        /** Starts CropImageActivity for CROP_IMAGE_ACTIVITY_REQUEST_CODE, with the source Uri as the intent's data. */
        public void start(Activity activity) {
            // The library puts the source Uri and all the collected options into intent extras.
            // Here only the source Uri goes along, as the intent's data, which CropImageActivity
            // hands straight back.
            activity.startActivityForResult(new Intent(activity, CropImageActivity.class).setData(source), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {

        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
