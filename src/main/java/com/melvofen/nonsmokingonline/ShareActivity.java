/*
 * Builds the share screen. After the signed-in user and cache data are refreshed, it fills cards
 * that share a plain text, a savings-amount image, an achievement image and a custom-achievement
 * progress image. Each image is drawn on a canvas from a template drawable, the background picked
 * in a color spinner, and figures from the database cache. The image is then written as a PNG to
 * shared storage and handed to a system chooser as a content URI. Image shares first pass a
 * storage permission check; when a request is needed, the chosen option is remembered and resumed
 * in the permission callback.
 */
package com.melvofen.nonsmokingonline;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.achievements.AchievementType;
import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.caching.DatabaseCache;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.controls.ColorAndBackgroundSpinnerAdapter;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.util.LocaleHelper;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the resolved achievement and custom achievement, the chosen colors and the pending share
 * option as instance state, shared by the view setup, the click listeners and the permission
 * callback.
 */
public class ShareActivity extends BaseActivity {
    /**
     * Indexes 1 to 4 stand in the background half of a color pair in place of an ARGB color;
     * isBackgroundImage tells them apart from colors and getDrawableIdForBackgroundImage maps them
     * to drawables.
     */
    private static final int BACKGROUND_IMAGE_BLUE_SMOKE = 1;
    private static final int BACKGROUND_IMAGE_GRAY_SMOKE = 2;
    private static final int BACKGROUND_IMAGE_METAL = 3;
    private static final int BACKGROUND_IMAGE_WOOD = 4;
    private static final int MAX_BACKGROUND_IMAGE_INDEX = 10; // Used to identify background images vs. colors
    private static final int MIN_BACKGROUND_IMAGE_INDEX = 0;  // Used to identify background images vs. colors

    /**
     * An int extra where -1 means no preset achievement was chosen.
     */
    public static final String EXTRA_ACHIEVEMENT_ID = "ShareActivity:achievementId"; // Intent extra id for the selected achievement
	public static final String EXTRA_CUSTOM_ACHIEVEMENT_ID = "ShareActivity:databaseId"; // Intent extra id for the selected custom achievement

    /**
     * Request code used for every storage permission request on this screen;
     * onRequestPermissionsResult resumes the pending share only for this code.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;

    /**
     * Preference key holding the spinner position, read on startup and written on each selection,
     * so the value only has meaning against the list order of createSupportedColorPairs.
     */
    private static final String PREFERENCE_COLOR_INDEX = "ColorIndex";

    /**
     * Count returned by insertTransparentColorPairs so callers can shift their own indexes past
     * the two prepended pairs.
     */
    public static final int TRANSPARENT_COLORS_COUNT = 2;
    /**
     * Each pair is (text color, background value); the background 0x101010 lies outside the 0 to
     * 10 image index range, so it is painted as a color, not an image.
     */
    public static final Pair<Integer, Integer> COLOR_PAIR_TRANSPARENT_BRIGHT_TEXT = new Pair<>(0xffd0d0d0, 0x101010);
    public static final Pair<Integer, Integer> COLOR_PAIR_TRANSPARENT_DARK_TEXT = new Pair<>(0xff181818, 0x101010);

    private int lastSelectedShareOption; // Stores the last selected share option to execute the action after permission was granted

    /**
     * Set in updateView from the intent or from the evaluated achievements; it may stay null,
     * which hides the achievement card in refreshPreviewImages.
     */
    private AchievementBase achievement;
	/**
	 * Custom achievement for the progress card; null hides that card and skips its preview.
	 */
	private CustomAchievementData customAchievement;

    /**
     * Current text color and background value from the spinner; every preview and share image is
     * drawn with these.
     */
    private int selectedForegroundColor;
    private int selectedBackgroundColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		setTitle(R.string.share_dialog_title);

		FirebaseUpdater.updateFirebaseUserAndCache(this, false, new OnFirebaseUpdateListener() {
			@Override
			public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser) {
				updateView();
			}

			@Override
			public void onFirebaseNoUserSignedIn() {
				CustomAchievementsFragment.showDatabaseErrorToast(ShareActivity.this);
				finish();
			}

			@Override
			public void onFirebaseDataError(Exception exception) {
				CustomAchievementsFragment.showDatabaseErrorToast(ShareActivity.this);
				finish();
			}
		});
	}

	/**
	 * Resolves which achievement and custom achievement to show, wires up the spinner and the four
	 * share cards, and, when the intent named a specific item, hides the other cards and starts
	 * that share at once. A custom extra overrides whatever the preset extra resolved, for both
	 * fields.
	 */
	private void updateView() {
		// Evaluate the selected achievement
		int intentAchievementId = getIntent().getIntExtra(EXTRA_ACHIEVEMENT_ID, -1);
		boolean hasSelectedAchievement = false;
		if (intentAchievementId != -1) {
			achievement = AchievementDetailsActivity.getAchievementFromIntentId(intentAchievementId);

			// A custom achievement reached through the preset extra also fills customAchievement,
			// so the progress card shows the same entry.
			if (achievement instanceof AchievementCustom) {
				customAchievement = CustomAchievementDetailsActivity.getCustomAchievementDataFromDatabaseId(this, ((AchievementCustom)achievement).getDatabaseId());
			}

			hasSelectedAchievement = true;
		}
		else {
			// Evaluate the highest reached achievement
			achievement = getHighestAmountBasedAchievement();
		}

		boolean hasSelectedCustomAchievement = false;
		// Evaluate the selected achievement
		String intentDatabaseId = getIntent().getStringExtra(EXTRA_CUSTOM_ACHIEVEMENT_ID);
		// An empty string counts as no custom selection, the same as a missing extra.
		if ((intentDatabaseId != null) && (intentDatabaseId.equals("") == false)) {
			customAchievement = CustomAchievementDetailsActivity.getCustomAchievementDataFromDatabaseId(this, intentDatabaseId);

			// May resolve to null; the branch at the end then hides the achievement card and
			// shares the progress image instead.
			achievement = CustomAchievementDetailsActivity.getAchievementFromIntentId(intentDatabaseId);

			hasSelectedCustomAchievement = true;
		}
		else {
			// Evaluate the highest reached achievement
			if (customAchievement == null) {
				customAchievement = getLastReachedOrHighestUnreachedCustomAchievement();
			}
		}

		// Its aggregated total drives every amount shown and drawn on this screen.
		DatabaseCache databaseCache = DatabaseCacheHolder.Instance.DatabaseCache;

		final ImageView amountImageView = findViewById(R.id.share_card_amount_image);
		final ImageView achievementImageView = findViewById(R.id.share_card_achievement_image);
		final ImageView customAchievementImageView = findViewById(R.id.share_card_custom_achievement_image);

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		// Defaults to position 0, the first pair of createSupportedColorPairs.
		int selectedColorIndex = preferences.getInt(PREFERENCE_COLOR_INDEX, 0);

		final Spinner spinnerColors = findViewById(R.id.share_card_color_spinner);
		ArrayList<Pair<Integer, Integer>> colorPairsList = createSupportedColorPairs(this);
		spinnerColors.setAdapter(new ColorAndBackgroundSpinnerAdapter(this, colorPairsList));
		// The selection is set before the listener is attached; preview images are drawn only from
		// that listener, which the spinner also calls for its initial selection after layout.
		spinnerColors.setSelection(selectedColorIndex);
		spinnerColors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The adapter items are the Pair objects of colorPairsList, so the raw cast holds.
				Pair<Integer, Integer> selectedColorPair = (Pair)parent.getItemAtPosition(position);
				selectedForegroundColor = selectedColorPair.first;
				selectedBackgroundColor = selectedColorPair.second;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(PREFERENCE_COLOR_INDEX, position);
				// commit writes synchronously; the stored position is what the next startup
				// restores.
				editor.commit();

				refreshPreviewImages(amountImageView, achievementImageView, customAchievementImageView);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        // Set here as well so the fields hold the stored pair before the spinner callback runs,
        // for example when a share starts immediately at the end of this method.
        selectedForegroundColor = colorPairsList.get(selectedColorIndex).first;
        selectedBackgroundColor = colorPairsList.get(selectedColorIndex).second;


        // Construct the share text.
		String shareText = getResources().getString(R.string.share_text_part_1) + " " + StringFormatHelper.formatCurrencyValue(databaseCache.aggregatedTotalPaidAmounts.sum) + " " + getResources().getString(R.string.share_text_part_2) + " " + getResources().getString(R.string.share_text_part_3);
        final TextView shareTextView = findViewById(R.id.share_card_text_text);
		shareTextView.setText(shareText);

		final View shareTextParent = findViewById(R.id.share_card_text_parent);
		shareTextParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text shares need no storage permission, so this card skips the permission check.
				Intent shareTextIntent = new Intent();
				shareTextIntent.setAction(Intent.ACTION_SEND);
				shareTextIntent.putExtra(Intent.EXTRA_TEXT, shareTextView.getText());
				shareTextIntent.setType("text/plain");
				startActivity(Intent.createChooser(shareTextIntent, getResources().getString(R.string.share_dialog_title)));
			}
		});

		final View shareAmountParent = findViewById(R.id.share_card_amount_parent);
		shareAmountParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Option codes 0, 2 and 3 are matched again in onRequestPermissionsResult, so they
				// must stay in step with its switch.
				lastSelectedShareOption = 0;

				// Returns false when a permission request was started; the share then resumes from
				// the permission callback if it is granted.
				if (checkPermission_READ_EXTERNAL_STORAGE(ShareActivity.this)) {
					shareSavedAmountBasedImage();
				}
			}
		});

		final View shareAchievementParent = findViewById(R.id.share_card_achievement_parent);
		final View.OnClickListener achievementClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastSelectedShareOption = 2;

				if (checkPermission_READ_EXTERNAL_STORAGE(ShareActivity.this)) {
					shareHighestAmountAchievementBasedImage();
				}
			}
		};
		shareAchievementParent.setOnClickListener(achievementClickListener);

		final View shareCustomAchievementParent = findViewById(R.id.share_card_custom_achievement_parent);
		final View.OnClickListener customAchievementClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastSelectedShareOption = 3;

				if (checkPermission_READ_EXTERNAL_STORAGE(ShareActivity.this)) {
					shareCustomAchievementProgressImage();
				}
			}
		};
		// Without a custom achievement the card is hidden and no listener is attached.
		if (customAchievement != null) {
			shareCustomAchievementParent.setOnClickListener(customAchievementClickListener);
		}
		else {
			shareCustomAchievementParent.setVisibility(View.GONE);
		}

		// A specific preset achievement hides the text and amount cards, and the custom card
		// unless the achievement is custom, relabels the achievement card and shares immediately;
		// onClick ignores its view argument, so null is passed.
		if (hasSelectedAchievement) {
			shareTextParent.setVisibility(View.GONE);
			shareAmountParent.setVisibility(View.GONE);
			if (!(achievement instanceof AchievementCustom)) {
				shareCustomAchievementParent.setVisibility(View.GONE);
			}
			final TextView achievementTextView = findViewById(R.id.share_card_achievement_text);
			achievementTextView.setText(R.string.share_image_selected_achievement);

			achievementClickListener.onClick(null);
		}
		// A specific custom achievement takes the same path when it maps to an achievement object;
		// otherwise the achievement card is hidden and the progress image is shared directly.
		if (hasSelectedCustomAchievement) {
			shareTextParent.setVisibility(View.GONE);
			shareAmountParent.setVisibility(View.GONE);
			if (achievement != null) {
				final TextView achievementTextView = findViewById(R.id.share_card_achievement_text);
				achievementTextView.setText(R.string.share_image_selected_achievement);

				achievementClickListener.onClick(null);
			}
			else {
				shareAchievementParent.setVisibility(View.GONE);

				customAchievementClickListener.onClick(null);
			}
		}
	}

	/**
	 * Redraws every preview bitmap with the current colors; the amount preview is always drawn,
	 * while the achievement card is also shown or hidden here depending on whether achievement is
	 * null.
	 */
	private void refreshPreviewImages(ImageView amountImageView, ImageView achievementImageView, ImageView customAchievementImageView) {
		amountImageView.setImageBitmap(createSavedAmountBasedShareBitmap(true, selectedForegroundColor, selectedBackgroundColor));

		if (achievement != null) {
			achievementImageView.setImageBitmap(createHighestAmountAchievementBasedShareBitmap(achievement, true, selectedForegroundColor, selectedBackgroundColor));
			findViewById(R.id.share_card_achievement_parent).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.share_card_achievement_parent).setVisibility(View.GONE);
		}

		if (customAchievement != null) {
			customAchievementImageView.setImageBitmap(createCustomAchievementProgressShareBitmap(customAchievement, true, selectedForegroundColor, selectedBackgroundColor));
		}
	}

	/**
	 * Returns true when sharing can go ahead now: below API 23 permissions are granted at install
	 * time, and from 23 on only if already granted. Otherwise it starts a request and returns
	 * false, leaving the pending share to onRequestPermissionsResult. The context is cast to
	 * Activity, so callers must pass one.
	 */
	public boolean checkPermission_READ_EXTERNAL_STORAGE(final Context context) {
		int currentAPIVersion = Build.VERSION.SDK_INT;

		// Before Q the image is written to shared storage, which needs the write permission (it
		// includes reading).
		String permission = currentAPIVersion < Build.VERSION_CODES.Q ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;

		if (currentAPIVersion >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(context, permission)
					!= PackageManager.PERMISSION_GRANTED) {

				// Both branches start the same request with the same request code; the rationale
				// branch goes through requestStoragePermission.
				if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
						permission)) {
					requestStoragePermission("External storage", context,
							permission);

				} else {
					ActivityCompat
							.requestPermissions(
									(Activity) context,
									new String[]{permission},
									MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
				}
				return false;
			} else {
				return true;
			}

		} else {
			return true;
		}

	}

	/**
	 * Requests the given permission for the activity in context with
	 * MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, so the answer reaches
	 * onRequestPermissionsResult.
	 */
	public void requestStoragePermission(final String msg, final Context context,
						   final String permission) {

		ActivityCompat
				.requestPermissions(
						(Activity) context,
						new String[]{permission},
						MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
				// Only one permission is requested per call, so only the first grant result is
				// checked; a denial drops the pending share and shows a toast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Replays the share that was chosen before the request;
					// lastSelectedShareOption was set by that card's click listener.
					switch (lastSelectedShareOption) {
						case 0:
                            shareSavedAmountBasedImage();
                            break;
						case 2:
                            shareHighestAmountAchievementBasedImage();
                            break;
						case 3:
                            shareCustomAchievementProgressImage();
                            break;
					}
				} else {

					Toast.makeText(this, "Permission for SD-Card access denied", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Other request codes go to the base class.
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

    /**
     * The three share methods differ only in which image they create; each hands a URI that may be
     * null to openShareActivityForImage.
     */
    private void shareSavedAmountBasedImage() {
        Uri shareImageUri = createSavedAmountBasedImage(selectedForegroundColor, selectedBackgroundColor);
        openShareActivityForImage(shareImageUri);
    }

	private void shareHighestAmountAchievementBasedImage() {
		Uri shareImageUri = createHighestAmountAchievementBasedImage(achievement, selectedForegroundColor, selectedBackgroundColor);
		openShareActivityForImage(shareImageUri);
	}

	private void shareCustomAchievementProgressImage() {
		Uri shareImageUri = createCustomAchievementProgressImage(customAchievement, selectedForegroundColor, selectedBackgroundColor);
		openShareActivityForImage(shareImageUri);
	}

	private void openShareActivityForImage(Uri shareImageUri) {
		// A null URI means storing failed and a toast was already shown, so no chooser opens.
		if (shareImageUri != null) {
			// Construct a ShareIntent with link to image
			Intent shareIntent = new Intent();
			// Grants the receiving app read access to the content URI from the media store or the
			// FileProvider; without it the target cannot open the image.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
			shareIntent.setType("image/png");
			// Launch sharing dialog for image
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_dialog_title)));
		}
	}

    private Uri createSavedAmountBasedImage(int foregroundColor, int backgroundColor) {
        Bitmap shareBitmap = createSavedAmountBasedShareBitmap(false, foregroundColor, backgroundColor);

        // The name holds the total in cents, so the same total and background reuse one name; a
        // total of 12.5 with language en and background index 2 gives
        // share_amount_en_img2_1250.png.
        String imageFileName = generateShareFileName("amount", backgroundColor, Integer.toString((int)(DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum * 100.0f)));

        return storeBitmapToStorageAndReturnUri(shareBitmap, imageFileName);
    }

	/**
	 * Draws the savings card: a background fill or image, the template on top, a centered tagline
	 * and the green amount block around x 900.
	 */
	private Bitmap createSavedAmountBasedShareBitmap(boolean isPreviewImage, int foregroundColor, int backgroundColor) {
		// Create sharable bitmap as a composite of the template and the current savings amount.
		Bitmap shareTemplateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_savings);
		shareTemplateBitmap = shareTemplateBitmap.copy(Bitmap.Config.ARGB_8888, true); // Ensure that the Bitmap is mutable

		Bitmap shareBitmap;
		// Both offsets are zero, so the output has the template's size and the template lands at
		// the origin.
		float borderTopOffset = 0.0f;
		float borderLeftOffset = 0.0f;

		shareBitmap = Bitmap.createBitmap(shareTemplateBitmap.getWidth() + (int) (borderLeftOffset), shareTemplateBitmap.getHeight() + (int) (borderTopOffset), Bitmap.Config.ARGB_8888);

		Bitmap tempBitmap = shareBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(tempBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// Values 0 to 10 select a background drawable drawn unscaled at the origin; any other
		// value is an ARGB color filled over the template area.
		if (isBackgroundImage(backgroundColor)) {
			int backgroundResourceId = getDrawableIdForBackgroundImage(backgroundColor);
			Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), backgroundResourceId);
			canvas.drawBitmap(backgroundBitmap, 0.0f, 0.0f, paint);
		}
		else {
			paint.setColor(backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0.0f, 0.0f, shareTemplateBitmap.getWidth(), shareTemplateBitmap.getHeight(), paint);
		}

		// The template is drawn over the background, so its transparent regions let the background
		// show through.
		canvas.drawBitmap(shareTemplateBitmap, borderTopOffset, borderLeftOffset, paint);

		Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
		paint.setTextSize(50);
		paint.setTypeface(typeface);
		paint.setColor(foregroundColor);
		// Center alignment makes x = 1280 / 2 = 640 the middle of the text, not its left edge.
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(getResources().getString(R.string.share_text_part_3), 1280 / 2, 573, paint);

		typeface = Typeface.defaultFromStyle(Typeface.BOLD);
		paint.setTypeface(typeface);
		// The amount block uses the indicator green and stays center aligned, at x 900.
		paint.setColor(ContextCompat.getColor(this, R.color.colorIndicatorGreen));

		paint.setTextSize(60);
		canvas.drawText(getResources().getString(R.string.share_text_part_1), 900, 166, paint);
		String amountText = StringFormatHelper.formatCurrencyValue(DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum);
		float textWidth;
		int textFontSize = 110;
		// Shrink the font until the amount fits into the available width
		do {
			// The size is set before the decrement, so the first pass measures at 110 and each
			// further pass one point smaller; the loop stops at the first size whose width is at
			// most 700 px, and an empty string stops after one pass.
			paint.setTextSize(textFontSize--);
			textWidth = paint.measureText(amountText);
		}
		while (textWidth > 700);
		canvas.drawText(amountText, 900, 281, paint);
		paint.setTextSize(60);
		canvas.drawText(getResources().getString(R.string.share_text_part_2), 900, 356, paint);

		return tempBitmap;
	}

    /**
     * Draws the achievement image and names the file after the achievement, so the same
     * achievement and background map to one name.
     */
    private Uri createHighestAmountAchievementBasedImage(AchievementBase achievement, int foregroundColor, int backgroundColor) {
		Bitmap shareBitmap = createHighestAmountAchievementBasedShareBitmap(achievement, false, foregroundColor, backgroundColor);

		String imageFileName;
		if (achievement instanceof AchievementCustom) {
			AchievementCustom customAchievement = (AchievementCustom) achievement;
			// Custom names combine the database id with the hex hash of the title, so renaming the
			// achievement yields a new file name.
			imageFileName = generateShareFileName("achievement_custom", backgroundColor, customAchievement.getDatabaseId() + "-" + Integer.toHexString(customAchievement.getTitle().hashCode()));
		}
		else {
			// Preset names use the title string resource id in hex.
			imageFileName = generateShareFileName("achievement_preset", backgroundColor, Integer.toHexString(achievement.getTitleStringId()));
		}

		return storeBitmapToStorageAndReturnUri(shareBitmap, imageFileName);
	}

    /**
     * From Android Q (API 29) the image goes through MediaStore; earlier versions write a file and
     * expose it through FileProvider. Either path returns null after an I/O failure.
     */
    private Uri storeBitmapToStorageAndReturnUri(Bitmap shareBitmap, String imageFileName) {
        Uri fileUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fileUri = storeBitmapForAndroidQ(shareBitmap, imageFileName);
        } else {
            fileUri = storeBitmapForPreAndroidQ(shareBitmap, imageFileName);
        }

        return fileUri;
    }

    /**
     * Creates a pending MediaStore image, writes the PNG through a file descriptor and then clears
     * the pending flag, which keeps other apps from seeing the entry until the write is done.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private Uri storeBitmapForAndroidQ(Bitmap shareBitmap, String imageFileName) {
        Uri fileUri = null;

        // Insert a pending entry into the media store
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        ContentResolver resolver = getContentResolver();

        // Inserts into the image collection of the primary external volume.
        Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

        try {
            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "w", null);

            try {
                // Write the bitmap to the output stream.
                FileOutputStream fileOutputStream = new FileOutputStream(descriptor.getFileDescriptor());
                // PNG is lossless, so the quality argument 100 has no effect on the output.
                shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            finally {
                // The descriptor is closed even when compress or the stream throws.
                if (descriptor != null)
                    descriptor.close();
            }

            // Reset the IS_PENDING status.
            values.clear();
            // values is reused for the update, so it was cleared to send only IS_PENDING.
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);

            // Set the correct resulting uri
            fileUri = uri;
        }
        catch (IOException e) {
            // On failure the log keeps the file name and the method returns null.
            Log.e("ShareActivity", "Storing share image " + imageFileName + " failed", e);
            Toast.makeText(this, "Creating share image on external storage failed", Toast.LENGTH_SHORT).show();
        }

        return fileUri;
    }

    private Uri storeBitmapForPreAndroidQ(Bitmap shareBitmap, String imageFileName) {
        Uri resultUri = null;

        try {
            String root = Environment.getExternalStorageDirectory().toString(); //store in primary Shared/External storage

            // Files go to a nonsmoking folder at the storage root; mkdirs leaves an existing
            // folder as it is.
            File shareDir = new File(root + "/nonsmoking/");
            shareDir.mkdirs();

            File imageFile = new File(root + "/nonsmoking/" + imageFileName);

            // try-with-resources closes the stream; an existing file with the same name is
            // overwritten.
            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            }

            // The authority is the package name plus .provider; getUriForFile throws
            // IllegalArgumentException unless a FileProvider with that authority is declared and
            // its path configuration covers this directory.
            resultUri = FileProvider.getUriForFile(ShareActivity.this, getApplicationContext().getPackageName() + ".provider", imageFile);
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, with the same log and
            // toast.
            Log.e("ShareActivity", "Storing share image " + imageFileName + " failed", e);
            Toast.makeText(this, "Creating share image on external storage failed", Toast.LENGTH_SHORT).show();
        }
        catch (IOException e) {
            Log.e("ShareActivity", "Storing share image " + imageFileName + " failed", e);
            Toast.makeText(this, "Creating share image on external storage failed", Toast.LENGTH_SHORT).show();
        }

        return resultUri;
    }

	/**
	 * Returns the first evaluated achievement of the total-amount and custom types, or null when
	 * none is evaluated; the order comes from the achievements container.
	 */
	public static AchievementBase getHighestAmountBasedAchievement() {
		// The first entry of the evaluated amount based achievements is used
		List<AchievementBase> achievementsList = AchievementsCacheHolder.Instance.Container.getEvaluated(new AchievementType[] { AchievementType.TotalAmountSaved, AchievementType.Custom });

		return (achievementsList.size() == 0) ? null : achievementsList.get(0);
	}

    /**
     * Draws the achievement card: background, template, the badge scaled into a fixed box, the
     * tagline, the green title on one or two lines and, when the achievement has a money
     * threshold, that amount.
     */
    private Bitmap createHighestAmountAchievementBasedShareBitmap(AchievementBase achievement, boolean isPreviewImage, int foregroundColor, int backgroundColor) {
		// Create sharable bitmap as a composite of the template and the achievement.
		Bitmap shareTemplateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_achievements);
		shareTemplateBitmap = shareTemplateBitmap.copy(Bitmap.Config.ARGB_8888, true); // Ensure that the Bitmap is mutable

		Bitmap shareBitmap;
		float borderTopOffset = 0.0f;
		float borderLeftOffset = 0.0f;

		shareBitmap = Bitmap.createBitmap(shareTemplateBitmap.getWidth() + (int) (borderLeftOffset), shareTemplateBitmap.getHeight() + (int) (borderTopOffset), Bitmap.Config.ARGB_8888);

		Bitmap tempBitmap = shareBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(tempBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		if (isBackgroundImage(backgroundColor)) {
			int backgroundResourceId = getDrawableIdForBackgroundImage(backgroundColor);
			Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), backgroundResourceId);
			canvas.drawBitmap(backgroundBitmap, 0.0f, 0.0f, paint);
		}
		else {
			paint.setColor(backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0.0f, 0.0f, shareTemplateBitmap.getWidth(), shareTemplateBitmap.getHeight(), paint);
		}

		canvas.drawBitmap(shareTemplateBitmap, borderTopOffset, borderLeftOffset, paint);


		// Scale and draw achievement badge
		Bitmap achievementDrawableBitmap;
		// Drawable id 0 or -1 marks an achievement without a bundled image; custom achievements
		// then use their own bitmap, and all others fall back to the placeholder.
		if ((achievement.getImageBigDrawableId() == 0) || (achievement.getImageBigDrawableId() == -1)) {
			if (achievement instanceof AchievementCustom) {
				AchievementCustom customAchievement = (AchievementCustom) achievement;
				if (customAchievement.getBitmap() != null) {
					achievementDrawableBitmap = customAchievement.getBitmap();
				}
				else {
					achievementDrawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.achievements_noimage_nodpi);
				}
			}
			else {
				achievementDrawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.achievements_noimage_nodpi);
			}
		}
		else {
			achievementDrawableBitmap = BitmapFactory.decodeResource(getResources(), achievement.getImageBigDrawableId());
		}
		// The badge is stretched into the 400 by 500 box from (800, 70) to (1200, 570) without
		// keeping its aspect ratio.
		canvas.drawBitmap(achievementDrawableBitmap, new Rect(0, 0, achievementDrawableBitmap.getWidth(), achievementDrawableBitmap.getHeight()),
				new Rect(800, 70, 1200, 570), paint);


		// Write achievement description and name
		Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
		paint.setTypeface(typeface);
		paint.setColor(foregroundColor);
		paint.setTextSize(50);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(getResources().getString(R.string.share_text_part_3), 1280 / 2, 613, paint);

		typeface = Typeface.defaultFromStyle(Typeface.BOLD);
		paint.setTypeface(typeface);
		paint.setColor(ContextCompat.getColor(this, R.color.colorIndicatorGreen));

		paint.setTextSize(50);
		// Baseline of a one-line title; a two-line title is drawn at 45 and 100 instead.
		int yPos = 55;
		String titleText = "";
		// A non-zero string id wins; otherwise a custom achievement shows the prefix and its own
		// title, and any other achievement gets an empty title.
		if (achievement.getTitleStringId() != 0) {
			titleText = getResources().getString(achievement.getTitleStringId());
		}
		else if (achievement instanceof AchievementCustom) {
			AchievementCustom achievementCustom = (AchievementCustom) achievement;
			titleText = getResources().getText(R.string.achievement_custom_prefix) + " " + achievementCustom.getTitle();
		}
		// Titles of 49 or more characters go on two lines. The cut is made at half length. The
		// word fragment that starts the second half is then moved to the first line, and the
		// whitespace after it is dropped, so no word is split. A second half without whitespace
		// moves entirely, leaving the second line empty. Both lines are raised by 10 px to fit.
		if (titleText.length() >= 49) {
			String firstLine = titleText.substring(0, titleText.length() / 2);
			String secondLine = titleText.substring(titleText.length() / 2, titleText.length());
			String[] splittedTextSecondLine = secondLine.split("\\s+", 2);
			firstLine += splittedTextSecondLine[0];
			secondLine = splittedTextSecondLine.length > 1 ? splittedTextSecondLine[1] : "";

			canvas.drawText(firstLine, 1280 / 2, yPos - 10, paint);
			yPos += 55;
			canvas.drawText(secondLine, 1280 / 2, yPos - 10, paint);
		}
		else {
			canvas.drawText(titleText, 1280 / 2, yPos, paint);
		}

		// Write achievement requirement
		if (achievement.getThresholdMoneyValue() > 0) {
			String amountText = StringFormatHelper.formatCurrencyValue(achievement.getThresholdMoneyValue());

			paint.setColor(foregroundColor);
			paint.setTextSize((amountText.length() > 11) ? 40 : 50);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(amountText, shareBitmap.getWidth() / 2, 160, paint);
		}

		return tempBitmap;
	}

	private Uri createCustomAchievementProgressImage(CustomAchievementData customAchievement, int foregroundColor, int backgroundColor) {
		Bitmap shareBitmap = createCustomAchievementProgressShareBitmap(customAchievement, false, foregroundColor, backgroundColor);

		float absoluteMoneyValue = DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum;
		// Progress in permille capped at 1000: a total of 45.5 against a goal of 91 gives 45.5 *
		// 1000 / 91 = 500, so the name ends in id-500; any total at or past the goal gives 1000.
		int moneyProgressPermille = Math.min(1000, (int) (absoluteMoneyValue * 100.0f * 10 / customAchievement.amount));
		String imageFileName = generateShareFileName("custom_achievement", backgroundColor, customAchievement.id + "-" + moneyProgressPermille);

        return storeBitmapToStorageAndReturnUri(shareBitmap, imageFileName);
	}

	public static CustomAchievementData getLastReachedOrHighestUnreachedCustomAchievement() {
		// Sorts a copy so the cache's own list keeps its order.
		List<CustomAchievementData> sortedList = new ArrayList<>(AchievementsCacheHolder.Instance.CustomAchievementCache.allCustomAchievementEntries);
		Collections.sort(sortedList, new AchievementCustom.ByAmountComparator());

		if (sortedList.size() == 0) return null;

		// Find highest achievement amount that has been reached. If such an achievement exists, it has to be the "current" achievement.
		DatabaseCache databaseCache = DatabaseCacheHolder.Instance.DatabaseCache;
		// Walks from the end of the sorted list and stops at the first entry whose goal is met.
		// With goals ordered 50, 100, 200 and a total of 120, index 2 gives 60% and index 1 gives
		// 120%, so the 100 entry is returned; with a total of 30 no goal is met, index ends at -1
		// and the first entry is returned.
		int index = sortedList.size() - 1;
		while (index >= 0) {
			float progressPercent = databaseCache.aggregatedTotalPaidAmounts.sum * 100.0f / sortedList.get(index).amount;
			if (progressPercent >= 100.0f) break; // Highest reached amount based achievement found
			index--;
		}

		CustomAchievementData achievementData;
		if (index >= 0) {
			achievementData = sortedList.get(index); // Recently reached amount based achievement found, show that achievement as current
		}
		else {
			achievementData = sortedList.get(0); // No amount based achievement reached yet, show the first one.
		}

		return achievementData;
	}

	/**
	 * Draws the progress card: the template plus a 50 px band for the slider, the badge from the
	 * stored image bytes, the description title, the gradient slider with caps and a marker, a
	 * percent label and the goal amount.
	 */
	private Bitmap createCustomAchievementProgressShareBitmap(CustomAchievementData customAchievement, boolean isPreviewImage, int foregroundColor, int backgroundColor) {
		// Create sharable bitmap as a composite of the template and the custom achievement progress.
		Bitmap shareTemplateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_achievements);
		shareTemplateBitmap = shareTemplateBitmap.copy(Bitmap.Config.ARGB_8888, true); // Ensure that the Bitmap is mutable

		int extraTopHeightForSlider;
		Bitmap shareBitmap;
		float borderTopOffset = 0.0f;
		float borderLeftOffset = 0.0f;

		// The bitmap is made 50 px taller than the template; the slider fills that extra band,
		// which runs from 120 to 70 px above the bottom.
		extraTopHeightForSlider = 50;
		shareBitmap = Bitmap.createBitmap(shareTemplateBitmap.getWidth() + (int) (borderLeftOffset), shareTemplateBitmap.getHeight() + (int) (borderTopOffset) + extraTopHeightForSlider, Bitmap.Config.ARGB_8888);

		Bitmap tempBitmap = shareBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(tempBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		if (isBackgroundImage(backgroundColor)) {
			// Draw first part of background
			int backgroundResourceId = getDrawableIdForBackgroundImage(backgroundColor);
			Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), backgroundResourceId);
			// With a background image the top part is drawn in place down to 70 px above the
			// template's bottom, and its last 70 rows go to the bottom of the taller bitmap; the
			// 50 px gap between them is exactly the slider band.
			canvas.drawBitmap(backgroundBitmap, new Rect(0, 0, shareTemplateBitmap.getWidth(), shareTemplateBitmap.getHeight() - 70),
					new Rect(0, 0, shareTemplateBitmap.getWidth(), shareTemplateBitmap.getHeight() - 70), paint);

			// Draw second part of background
			canvas.drawBitmap(backgroundBitmap, new Rect(0, shareTemplateBitmap.getHeight() - 70, shareTemplateBitmap.getWidth(), shareTemplateBitmap.getHeight()),
					new Rect(0, shareBitmap.getHeight() - 70, shareBitmap.getWidth(), shareBitmap.getHeight()), paint);
		}
		else {
			// A plain color fills the whole taller bitmap, gap included.
			paint.setColor(backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0.0f, 0.0f, shareBitmap.getWidth(), shareBitmap.getHeight(), paint);
		}

		canvas.drawBitmap(shareTemplateBitmap, borderTopOffset, borderLeftOffset, paint);


		// Scale and draw achievement badge
		Bitmap achievementDrawableBitmap;
		// Uses the stored image bytes when present and non-empty, otherwise the placeholder; the
		// badge goes into the same 400 by 500 box as on the achievement card.
		if ((customAchievement.image != null) && (customAchievement.image.toBytes().length > 0)) {
			achievementDrawableBitmap = BitmapFactory.decodeByteArray(customAchievement.image.toBytes(), 0, customAchievement.image.toBytes().length);
		}
		else {
			achievementDrawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.achievements_noimage_nodpi);
		}
		canvas.drawBitmap(achievementDrawableBitmap, new Rect(0, 0, achievementDrawableBitmap.getWidth(), achievementDrawableBitmap.getHeight()),
				new Rect(800, 70, 1200, 570), paint);


		// Write share text
		Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
		paint.setTypeface(typeface);
		paint.setColor(foregroundColor);
		paint.setTextSize(50);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(getResources().getString(R.string.share_text_part_3), 1280 / 2, 673, paint);

		typeface = Typeface.defaultFromStyle(Typeface.BOLD);
		paint.setTypeface(typeface);
		paint.setColor(ContextCompat.getColor(this, R.color.colorIndicatorGreen));

		paint.setTextSize(50);
		int yPos = 55;
		// The progress prefix and the description form the title, split into two lines at 49
		// characters or more as on the achievement card. A 60-character text is cut at index 30; a
		// word fragment that begins the second half is appended to line one, and the rest after
		// its whitespace becomes line two.
		String titleText = getResources().getString(R.string.share_image_custom_achievement_text_progress) + " " + customAchievement.description;
		if (titleText.length() >= 49) {
			String firstLine = titleText.substring(0, titleText.length() / 2);
			String secondLine = titleText.substring(titleText.length() / 2, titleText.length());
			String[] splittedTextSecondLine = secondLine.split("\\s+", 2);
			firstLine += splittedTextSecondLine[0];
			secondLine = splittedTextSecondLine.length > 1 ? splittedTextSecondLine[1] : "";

			canvas.drawText(firstLine, 1280 / 2, yPos - 10, paint);
			yPos += 55;
			canvas.drawText(secondLine, 1280 / 2, yPos - 10, paint);
		}
		else {
			canvas.drawText(titleText, 1280 / 2, yPos, paint);
		}

		
		// Draw progress slider
		Paint brushPaint = new Paint();
		// Unclamped progress in percent: a total of 150 against a goal of 100 gives 150.
		// maxPercent caps it at 100 for drawing, while the raw value still feeds the multiplier
		// below.
		float moneyProgressPercent = DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum * 100.0f / customAchievement.amount;
		float maxPercent = Math.min(moneyProgressPercent, 100);

		// Value part of slider
		brushPaint.setShader(new LinearGradient(0, 0, shareBitmap.getWidth(), 0,
				new int[] {ContextCompat.getColor(this, R.color.colorIndicatorRed), ContextCompat.getColor(this, R.color.colorIndicatorOrange), ContextCompat.getColor(this, R.color.colorIndicatorGreen)},
				new float[] { 0, 0.3f, 1 }, android.graphics.Shader.TileMode.CLAMP));
		canvas.drawRect(0, shareBitmap.getHeight() - 70 - extraTopHeightForSlider, shareBitmap.getWidth(), shareBitmap.getHeight() - 70, brushPaint);

		// Shaded part of slider
		paint.setColor(0xc0202020);
		// The cover starts at the fill edge x = 2 + (width - 4) * maxPercent / 100; for a 1004 px
		// wide bitmap at 50% that is 2 + 1000 * 0.5 = 502, and at 100% it starts 2 px before the
		// right edge.
		canvas.drawRect(2 + ((shareBitmap.getWidth() - 4) * maxPercent) / 100.0f, shareBitmap.getHeight() - 70 - extraTopHeightForSlider, shareBitmap.getWidth(), shareBitmap.getHeight() - 70, paint);

		// Slider cap
		brushPaint.setShader(new LinearGradient(0, shareBitmap.getHeight() - 70 -100, 0, shareBitmap.getHeight() - 70 + 16,
				new int[]{0xff555555, 0xffdddddd, 0xff888888},
				new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP));
		// The left cap is 2 px wide at x 0; the right cap, drawn next, reaches 50 px higher; the
		// third rect is a 2 px marker centered on the fill edge.
		canvas.drawRect(0, shareBitmap.getHeight() - 70 - 100, 2, shareBitmap.getHeight() - 70 + 16, brushPaint);
		canvas.drawRect(shareTemplateBitmap.getWidth() - 2, shareBitmap.getHeight() - 70 - 100 - extraTopHeightForSlider, shareBitmap.getWidth(), shareBitmap.getHeight() - 70 + 16, brushPaint);
		canvas.drawRect(2 + ((shareBitmap.getWidth() - 4) * maxPercent) / 100.0f - 1, shareBitmap.getHeight() - 70 - 100, 2 + ((shareBitmap.getWidth() - 4) * maxPercent) / 100.0f + 1, shareBitmap.getHeight() - 70 + 16, brushPaint);

		// Paint progress text and progress
		String progressText;
		// Counts whole multiples of the goal: at 250% the label reads 100.0% [2x], while 150%
		// gives multiplier 1 and no suffix. The number format follows the default locale, so the
		// decimal separator may be a comma.
		int multiplier = (int)(moneyProgressPercent / 100.0f);
		if (multiplier > 1) {
			progressText = String.format("%.01f%%", maxPercent) + " [" + multiplier + "x]";
		}
		else {
			progressText = String.format("%.01f%%", maxPercent);
		}
		typeface = Typeface.defaultFromStyle(Typeface.BOLD);
		paint.setTypeface(typeface);
		paint.setColor(foregroundColor);
		paint.setTextSize(50);
		// The label baseline sits 25 px above the band: height minus 70, minus 50, minus 25.
		int progressTextYPos = shareBitmap.getHeight() - 70 - extraTopHeightForSlider - extraTopHeightForSlider/2;
		// Below 50% the label starts 25 px right of the fill edge; above 70% it is centered on
		// half the filled width; from 50 to 70 it is right-aligned 25 px before (width - 4) *
		// maxPercent / 100. Above 99% it turns green.
		if (maxPercent < 50) {
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(progressText, 25 + ((shareBitmap.getWidth() - 4) * maxPercent)/100.0f, progressTextYPos, paint);
		}
		else if (maxPercent > 70) {
			paint.setTextAlign(Paint.Align.CENTER);
			if (maxPercent > 99) {
				paint.setColor(ContextCompat.getColor(this, R.color.colorIndicatorGreen));
			}
			canvas.drawText(progressText, 2 + ((shareBitmap.getWidth() - 4) * maxPercent)/100.0f/2, progressTextYPos, paint);
		}
		else {
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(progressText, ((shareBitmap.getWidth() - 4) * maxPercent)/100.0f - 25, progressTextYPos, paint);
		}


		// Write achievement requirement
		paint.setColor(foregroundColor);
		paint.setTextAlign(Paint.Align.CENTER);
		// Once the goal is practically reached only the goal amount is shown, sized as on the
		// achievement card; otherwise two smaller lines show the total with the of text and then
		// the goal.
		if (maxPercent > 99) {
			String amountText = StringFormatHelper.formatCurrencyValue(customAchievement.amount);

			paint.setTextSize((amountText.length() > 11) ? 40 : 50);
			canvas.drawText(amountText, shareBitmap.getWidth() / 2, 160, paint);
		}
		else {
			paint.setTextSize(40);

			String progressStr = StringFormatHelper.formatCurrencyValue(DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum);
			String progressInfoStr = getResources().getString(R.string.share_image_custom_achievement_text_of);

			String amountText = StringFormatHelper.formatCurrencyValue(customAchievement.amount);

			canvas.drawText(progressStr + " " + progressInfoStr, shareBitmap.getWidth() / 2, 150, paint);
			canvas.drawText(amountText, shareBitmap.getWidth() / 2, 192, paint);
		}

		return tempBitmap;
	}

	/**
	 * Builds share_<part1>_<language>_<background>_<part2>.png; image backgrounds print as img
	 * plus the hex index, colors as six hex RGB digits with alpha dropped. For example, part1
	 * amount, language de, color 0xff336699 and part2 1250 give share_amount_de_336699_1250.png.
	 */
	private String generateShareFileName(String part1, int backgroundColor, String part2) {
		Locale currentUserLocale = LocaleHelper.getLocaleWrapper(this);
		String imageFileName = "share_" + part1 + "_" + currentUserLocale.getLanguage() + "_" + (isBackgroundImage(backgroundColor) ? String.format("img%01X", backgroundColor) : String.format("%06X", backgroundColor & 0xFFFFFF)) + "_" + part2 + ".png";
		return imageFileName;
	}

	/**
	 * Returns eight (text color, background value) pairs: the first four pair a text color with
	 * image indexes 2, 1, 3 and 4, and the last four use plain colors. The saved spinner position
	 * and the label arrays of getTextForSupportedColorPairs index this list, so reordering it
	 * changes saved selections and labels.
	 */
	public static ArrayList<Pair<Integer, Integer>> createSupportedColorPairs(Context context) {
		ArrayList<Pair<Integer, Integer>> colorPairsList = new ArrayList<>();

		colorPairsList.add(new Pair<Integer, Integer>(ContextCompat.getColor(context, R.color.colorBright), BACKGROUND_IMAGE_GRAY_SMOKE));
		colorPairsList.add(new Pair<Integer, Integer>(ContextCompat.getColor(context, R.color.colorBright), BACKGROUND_IMAGE_BLUE_SMOKE));
		colorPairsList.add(new Pair<Integer, Integer>(ContextCompat.getColor(context, R.color.colorBackground), BACKGROUND_IMAGE_METAL));
		colorPairsList.add(new Pair<Integer, Integer>(0xfff5f5dc, BACKGROUND_IMAGE_WOOD));

		colorPairsList.add(new Pair<Integer, Integer>(ContextCompat.getColor(context, R.color.colorBright), ContextCompat.getColor(context, R.color.colorPrimaryDark)));
		colorPairsList.add(new Pair<Integer, Integer>(ContextCompat.getColor(context, R.color.colorAccent), ContextCompat.getColor(context, R.color.colorBackground)));
		colorPairsList.add(new Pair<Integer, Integer>(ContextCompat.getColor(context, R.color.colorPrimaryDark), ContextCompat.getColor(context, R.color.colorBright)));
		colorPairsList.add(new Pair<Integer, Integer>(ContextCompat.getColor(context, R.color.colorBackground), ContextCompat.getColor(context, R.color.colorAccent)));

		return colorPairsList;
	}

	/**
	 * Prepends the two transparent pairs at positions 0 and 1, shifting existing entries by two,
	 * and returns that shift.
	 */
	public static int insertTransparentColorPairs(ArrayList<Pair<Integer, Integer>> colorPairsList) {
		colorPairsList.add(0, COLOR_PAIR_TRANSPARENT_BRIGHT_TEXT);
		colorPairsList.add(1, COLOR_PAIR_TRANSPARENT_DARK_TEXT);

		return TRANSPARENT_COLORS_COUNT;
	}

	/**
	 * Prepends only the bright-text transparent pair and returns a shift of 1.
	 */
	public static int insertSingleTransparentColorPair(ArrayList<Pair<Integer, Integer>> colorPairsList) {
		colorPairsList.add(0, COLOR_PAIR_TRANSPARENT_BRIGHT_TEXT);

		return 1;
	}

	/**
	 * The label is the background name and the text color name at the same index, joined with " /
	 * "; an index beyond either array throws ArrayIndexOutOfBoundsException.
	 */
	public static String getTextForSupportedColorPairs(Context context, int index) {
	    String text = getBackgroundTextForSupportedColorPairs(context, index);
	    text += " / " + context.getResources().getStringArray(R.array.share_background_selection_text_colors)[index];
	    return text;
    }

	public static String getBackgroundTextForSupportedColorPairs(Context context, int index) {
		return context.getResources().getStringArray(R.array.share_background_selection_backgrounds)[index];
	}

    /**
     * Transparent labels combine one fixed background string with the text color name at index.
     */
    public static String getTextForTransparentColor(Context context, int index) {
		String text = getBackgroundTextForTransparentColor(context);
		text += " / " + context.getResources().getStringArray(R.array.widget_background_transparent_text_colors)[index];
		return text;
    }

	public static String getBackgroundTextForTransparentColor(Context context) {
		return context.getResources().getString(R.string.widget_background_transparent_background);
	}

	/**
	 * Opens the screen with -1 as the achievement extra, which updateView treats as no selection;
	 * the extra key doubles as the shared-element transition name.
	 */
	public static void launch(@NonNull final BaseActivity activity, @NonNull final View viewToAnimate) {
		ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, viewToAnimate, EXTRA_ACHIEVEMENT_ID);

		final Intent intent = new Intent(activity, ShareActivity.class);
		intent.putExtra(ShareActivity.EXTRA_ACHIEVEMENT_ID, -1);
		ActivityCompat.startActivity(activity, intent, activityOptions.toBundle());
	}

	/**
	 * Passes the achievement's intent id, which updateView turns back into the achievement and,
	 * for a custom one, its data.
	 */
	public static void launch(@NonNull final BaseActivity activity, @NonNull final View viewToAnimate, AchievementBase achievement) {
		ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, viewToAnimate, EXTRA_ACHIEVEMENT_ID);

		final Intent intent = new Intent(activity, ShareActivity.class);
		intent.putExtra(ShareActivity.EXTRA_ACHIEVEMENT_ID, AchievementDetailsActivity.getAchievementIntentId(achievement));
		ActivityCompat.startActivity(activity, intent, activityOptions.toBundle());
	}

	/**
	 * Passes the custom achievement's database id as a string extra, with that extra key as the
	 * transition name.
	 */
	public static void launch(@NonNull final BaseActivity activity, @NonNull final View viewToAnimate, CustomAchievementData customAchievement) {
		ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, viewToAnimate, EXTRA_CUSTOM_ACHIEVEMENT_ID);

		final Intent intent = new Intent(activity, ShareActivity.class);
		intent.putExtra(ShareActivity.EXTRA_CUSTOM_ACHIEVEMENT_ID, customAchievement.id);
		ActivityCompat.startActivity(activity, intent, activityOptions.toBundle());
	}

    /**
     * Maps image indexes 1 to 4 to background drawables; any other value gives 0.
     */
    public static int getDrawableIdForBackgroundImage(int backgroundImageIndex) {
        switch (backgroundImageIndex) {
            case BACKGROUND_IMAGE_GRAY_SMOKE:
                return R.drawable.share_background_darkgray_smoke;
            case BACKGROUND_IMAGE_BLUE_SMOKE:
                return R.drawable.share_background_blue_smoke;
            case BACKGROUND_IMAGE_METAL:
                return R.drawable.share_background_metal;
            case BACKGROUND_IMAGE_WOOD:
                return R.drawable.share_background_wood;
            default:
                return 0;
        }
    }

    /**
     * Values 0 to 10 count as image indexes. Opaque ARGB colors have the alpha byte set and are
     * negative as int, so they never fall in this range.
     */
    public static boolean isBackgroundImage(int backgroundColorOrType) {
        return (backgroundColorOrType >= MIN_BACKGROUND_IMAGE_INDEX) && (backgroundColorOrType <= MAX_BACKGROUND_IMAGE_INDEX);
    }

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_share;
	}
}
