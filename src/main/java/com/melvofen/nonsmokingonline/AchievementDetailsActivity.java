/*
 * Shows one achievement in a card. The activity receives an int id in an intent extra, waits for
 * FirebaseUpdater to refresh the achievements cache, then looks the achievement up in that cache
 * and fills the date, star, threshold, title, message and image views. launch and
 * getAchievementIntentId encode an achievement as that int, and getAchievementFromIntentId decodes
 * it by scanning the cache; the share action reuses the same lookup. The card stays hidden until
 * the refresh succeeds, and either failure callback shows an error toast and closes the activity.
 */
package com.melvofen.nonsmokingonline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.google.firebase.auth.FirebaseUser;

import java.util.Date;

public class AchievementDetailsActivity extends BaseActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_achievement_details;
    }
    /**
     * Key for the id extra, also passed as the shared-element transition name in launch.
     */
    public static final String EXTRA_ACHIEVEMENT_ID = "AchievementDetailsActivity:achievementId";
    // allows any achievement title string saved as a resource to be shared/placed in the extra above
    public static final int EXTRA_OFFSET_PRESET_ACHIEVEMENT = 1000000;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.achievement_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //handle action menu clicks here
        switch (item.getItemId()) {
            case R.id.action_achievement_details_share:
                // Re-runs the lookup from the extra, so the shared achievement can be null if the
                // cache no longer holds a match.
                ShareActivity.launch(this, findViewById(R.id.toolbar), getAchievementFromIntentId(getAchievementIdFromIntent()));
                return true;
        }
        // Other items, such as the Up arrow enabled in onCreate, are not handled here.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_achievement_details);
        // Used without a null check, so the theme or BaseActivity must provide a support action
        // bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        final View cardParentView = findViewById(R.id.achievementdetails_card_parent);
        // Hidden so no empty or stale card shows before the cache refresh completes.
        cardParentView.setVisibility(View.GONE);

        FirebaseUpdater.updateFirebaseUserAndCache(this, false, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser) {
                //Firebase successfully updated the cache!
                cardParentView.setVisibility(View.VISIBLE);
                // Runs only after the refresh because updateView reads the achievement from the
                // refreshed cache.
                updateView();
            }

            @Override
            public void onFirebaseNoUserSignedIn() {
                //This should never happen - user is already signed in.
                CustomAchievementsFragment.showDatabaseErrorToast(AchievementDetailsActivity.this);
                AchievementDetailsActivity.this.finish();
            }

            @Override
            public void onFirebaseDataError(Exception e) {
                //Uh oh! Lost connection to the database when trying to update it
                //just close the activity and warn the user...
                CustomAchievementsFragment.showDatabaseErrorToast(AchievementDetailsActivity.this);
                AchievementDetailsActivity.this.finish();
            }
        });
    }

    private void updateView() {
        // Null when no cached achievement matches the id, for example a custom one that no longer
        // exists; the activity then just closes.
        final AchievementBase myAchievement = getAchievementFromIntentId(getAchievementIdFromIntent());
        if (myAchievement == null) {
            finish();
            return;
        }

        final TextView achievementDateTextView = findViewById(R.id.achievementdetails_card_date);
        final ImageView achievementStarImageView = findViewById(R.id.achievementdetails_card_star_image);
        final TextView achievementThresholdTextView = findViewById(R.id.achievementdetails_card_threshold);
        final TextView achievementTitleTextView = findViewById(R.id.achievementdetails_card_title);
        final TextView achievementMessageTextView = findViewById(R.id.achievementdetails_card_message);
        final ImageView achievementImageView = findViewById(R.id.achievementdetails_card_item_image);
        final Button buttonOpenCustom = findViewById(R.id.achievementdetails_button_open_custom);

        if (myAchievement.getReachedDate() > 0) {
            // The reached date is stored in seconds and multiplied by 1000 for Date's
            // milliseconds; 1600000000 becomes 1600000000000. A value of 0 or less means not
            // reached and hides the date.
            String reachedDateFormatted = StringFormatHelper.formatLongDateValue(new Date(myAchievement.getReachedDate() * 1000));
            achievementDateTextView.setText(reachedDateFormatted);
            achievementDateTextView.setVisibility(View.VISIBLE);
        } else {
            achievementDateTextView.setText("");
            achievementDateTextView.setVisibility(View.GONE);
        }

        this.setStarImage(myAchievement, achievementStarImageView);

        // A count threshold takes precedence over money. Count 3 shows "3x"; count 0 with money 5
        // shows the formatted currency; both 0 leaves the text blank.
        if (myAchievement.getThresholdCount() > 0) {
            String thresholdCount = Long.toString(myAchievement.getThresholdCount()) + "x";
            achievementThresholdTextView.setText(thresholdCount);
        } else if (myAchievement.getThresholdMoneyValue() > 0) {
            String thresholdMoneyValue = StringFormatHelper.formatCurrencyValue(myAchievement.getThresholdMoneyValue());
            achievementThresholdTextView.setText(thresholdMoneyValue);
        } else {
            achievementThresholdTextView.setText("");
        }

        //set the title
        if (myAchievement.getTitleStringId() != 0) {
            achievementTitleTextView.setText(myAchievement.getTitleStringId());
        } else {
            if (myAchievement instanceof AchievementCustom) {
                achievementTitleTextView.setText(getResources().getText(R.string.achievement_custom_prefix) + " " + ((AchievementCustom) myAchievement).getTitle());
            }
        }

        //set the message
        if (myAchievement.getMessageStringId() != 0) {
            achievementMessageTextView.setVisibility(View.VISIBLE);
            achievementMessageTextView.setText(myAchievement.getMessageStringId());
        } else {
            achievementMessageTextView.setVisibility(View.GONE);
        }

        //set the item image
        buttonOpenCustom.setVisibility(View.GONE); //default is gone and only set to visible if it's a custom achievement
        // A big drawable resource wins. Otherwise a custom achievement shows its bitmap and gets
        // the button that opens its own details screen.
        if (myAchievement.getImageBigDrawableId() != 0) {
            this.setAchievementImage(achievementImageView, myAchievement.getImageBigDrawableId());
        } else {
            if (myAchievement instanceof AchievementCustom) {
                this.setAchievementImage(achievementImageView, ((AchievementCustom) myAchievement).getBitmap());
                buttonOpenCustom.setVisibility(View.VISIBLE);
                buttonOpenCustom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the button as the transition view and the database id to identify
                        // the custom achievement.
                        CustomAchievementDetailsActivity.launch(AchievementDetailsActivity.this, buttonOpenCustom, ((AchievementCustom) myAchievement).getDatabaseId());
                    }
                });
            }
        }
    }

    /**
     * Defaults to 0 when the extra is missing; 0 can only match a custom achievement whose
     * database id hashes to 0, because preset ids are at least the offset.
     */
    private int getAchievementIdFromIntent() {
        // get the achievement from the list from the intent id
        return getIntent().getIntExtra(EXTRA_ACHIEVEMENT_ID, 0);
    }

    /**
     * Scans the whole cache and returns the first entry matching either rule. A custom entry
     * matches when its database id's hash equals intentId; a preset matches when intentId is at
     * least the offset and minus the offset equals its title id. Returns null when nothing
     * matches.
     */
    public static AchievementBase getAchievementFromIntentId(int intentId) {
        // first try to tie the intentId to a custom achievement (then check for if it's a pre-existing achievement)
        for (AchievementBase achievement : AchievementsCacheHolder.Instance.Container.getAll()) {
            if ( (achievement instanceof AchievementCustom && ((AchievementCustom)achievement).getDatabaseId().hashCode() == intentId) ||
                    (!(achievement instanceof AchievementCustom) && intentId >= EXTRA_OFFSET_PRESET_ACHIEVEMENT && achievement.getTitleStringId() ==  intentId - EXTRA_OFFSET_PRESET_ACHIEVEMENT)) {
                return achievement;
            }
        }

        return null;
    }

    /**
     * Picks the star drawable from the achievement's type and level; a type or level not listed
     * leaves the image unchanged.
     */
    private void setStarImage(AchievementBase achievement, ImageView achievementStarImage) {
        switch ( achievement.getType()) {
            case TotalAmountSaved:
                switch ( achievement.getLevel()) {
                    case Bronze:
                        achievementStarImage.setImageResource(R.drawable.bronze_star_savings_nodpi);
                        break;
                    case Silver:
                        achievementStarImage.setImageResource(R.drawable.silver_star_savings_nodpi);
                        break;
                    case Gold:
                        achievementStarImage.setImageResource(R.drawable.gold_star_savings_nodpi);
                        break;
                }
                break;

            case RegularCountSaved:
                switch (achievement.getLevel()) {
                    case Bronze:
                        achievementStarImage.setImageResource(R.drawable.bronze_star_regular_nodpi);
                        break;
                    case Silver:
                        achievementStarImage.setImageResource(R.drawable.silver_star_regular_nodpi);
                        break;
                    case Gold:
                        achievementStarImage.setImageResource(R.drawable.gold_star_regular_nodpi);
                        break;
                }
                break;
            case AdditionalCountSaved:
                switch (achievement.getLevel()) {
                    case Bronze:
                        achievementStarImage.setImageResource(R.drawable.bronze_star_additional_nodpi);
                        break;
                    case Silver:
                        achievementStarImage.setImageResource(R.drawable.silver_star_additional_nodpi);
                        break;
                    case Gold:
                        achievementStarImage.setImageResource(R.drawable.gold_star_additional_nodpi);
                        break;
                }
                break;
            case DonationsMade:
                switch (achievement.getLevel()) {
                    case Bronze:
                        achievementStarImage.setImageResource(R.drawable.bronze_star_donate_nodpi);
                        break;
                    case Silver:
                        achievementStarImage.setImageResource(R.drawable.silver_star_donate_nodpi);
                        break;
                    case Gold:
                        achievementStarImage.setImageResource(R.drawable.gold_star_donate_nodpi);
                        break;
                }
                break;
            case Custom:
                switch (achievement.getLevel()) {
                    case Bronze:
                        achievementStarImage.setImageResource(R.drawable.bronze_star_custom_nodpi);
                        break;
                    case Silver:
                        achievementStarImage.setImageResource(R.drawable.silver_star_custom_nodpi);
                        break;
                    case Gold:
                        achievementStarImage.setImageResource(R.drawable.gold_star_custom_nodpi);
                        break;
                }
                break;
        }
    }

    public void setAchievementImage(ImageView mAchievementImage, int imageDrawableResource) {
        // Zero or negative means no image; INVISIBLE rather than GONE keeps the view's space in
        // the layout.
        if (imageDrawableResource > 0) {
            mAchievementImage.setVisibility(View.VISIBLE);
            mAchievementImage.setImageResource(imageDrawableResource);
        } else {
            mAchievementImage.setVisibility(View.INVISIBLE); //invisible but still maintains layout mapping
        }
    }

    public void setAchievementImage(ImageView mAchievementImage, Bitmap bitmap) {
        // A null bitmap hides the view the same way as a missing resource id.
        if (bitmap != null) {
            mAchievementImage.setVisibility(View.VISIBLE);
            mAchievementImage.setImageBitmap(bitmap);
        } else {
            mAchievementImage.setVisibility(View.INVISIBLE); //invisible but still maintains layout mapping
        }
    }

    public static void launch(Activity activity, View transitionView, AchievementBase achievement) {
        // Shares transitionView under the name EXTRA_ACHIEVEMENT_ID, so the details layout must
        // give its target view the same transition name for the animation to pair them.
        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                transitionView,
                EXTRA_ACHIEVEMENT_ID);
        Intent myIntent = new Intent(activity, AchievementDetailsActivity.class);
        myIntent.putExtra(EXTRA_ACHIEVEMENT_ID, getAchievementIntentId(achievement));
        ActivityCompat.startActivity(activity, myIntent, activityOptions.toBundle());
    }

    /**
     * Inverse of getAchievementFromIntentId's matching rules. Custom achievements use the hash of
     * their database id; presets use the title resource id plus EXTRA_OFFSET_PRESET_ACHIEVEMENT.
     */
    public static int getAchievementIntentId(AchievementBase achievement) {
        // if it's a custom achievement, keep id; if it's a preset, id is done by adding an offset to the id
        return (achievement instanceof AchievementCustom) ? ((AchievementCustom)achievement).getDatabaseId().hashCode() :
                achievement.getTitleStringId() + EXTRA_OFFSET_PRESET_ACHIEVEMENT;
    }
}
