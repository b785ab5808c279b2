/*
 * Builds, posts and cancels the app's system notifications for newly reached achievements and for
 * board messages. For achievements, showNotificationsInCaseOfNewAchievements compares an earlier
 * evaluation with the cached current one and hands the difference to showNotifications, which
 * ensures the channel exists, builds one notification per achievement with details and share
 * actions and an optional big picture, adds a grouped summary when there are more than two on API
 * 24+, and posts everything. Board messages use a second channel, with a notification id derived
 * from the message timestamp so that postBoardMessageReceived and clearBoardMessageReceived
 * address the same notification. Each notification is posted with its channel id as tag, so
 * cancelling needs both the tag and the id.
 */
package com.melvofen.nonsmokingonline.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.melvofen.nonsmokingonline.AchievementDetailsActivity;
import com.melvofen.nonsmokingonline.CustomAchievementActivity;
import com.melvofen.nonsmokingonline.MainActivity;
import com.melvofen.nonsmokingonline.MainFragment;
import com.melvofen.nonsmokingonline.R;
import com.melvofen.nonsmokingonline.ShareActivity;
import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.data.ProfileMessageData;
import com.melvofen.nonsmokingonline.data.UserData;

import java.util.List;

public class NotificationPoster {
    /**
     * Serves both as the channel id and as the notification tag for every achievement
     * notification.
     */
    private static final String NOTIFICATION_CHANNEL_ID_NEW_ACHIEVEMENTS = "NewAchievement";
    /**
     * Added to a preset achievement's title string id to form its notification id.
     */
    private static final int NOTIFICATION_ID_PRESET_OFFSET = 100;
    /**
     * Channel id and notification tag for board message notifications.
     */
    private static final String NOTIFICATION_CHANNEL_ID_NEW_BOARD_MESSAGES = "NewBoardMessages";
    /**
     * Group key for achievement notifications; applied only when a summary is built.
     */
    private static final String GROUP_KEY_NEW_ACHIEVEMENTS = "com.melvofen.nonsmokingonline.NEW_ACHIEVEMENTS";
    /**
     * Added to the last achievement's notification id to form the summary id, e.g. an id of 4711
     * gives a summary id of 504711.
     */
    private static final int NOTIFICATION_ID_ACHIEVEMENTS_SUMMARY_ADDITION = 500000;

    public static void showNotificationsInCaseOfNewAchievements(Context context, List<AchievementBase> oldEvaluatedAchievements, boolean triggeredInApp) {
        // null check, do nothing in case of invalid old evaluated achievements
        if (oldEvaluatedAchievements == null)
            return;
        final AchievementsCacheHolder achievementsCacheHolder = AchievementsCacheHolder.Instance;
        final List<AchievementBase> newAchievements = achievementsCacheHolder.getEvaluatedAchievements();
        // Only the delta between the caller's earlier evaluation and the cached current one is
        // posted; an empty delta makes showNotifications loop zero times and post nothing.
        List<AchievementBase> newlyReachedAchievements = achievementsCacheHolder.getAchievementsDelta(oldEvaluatedAchievements, newAchievements);

        showNotifications(context, NotificationManagerCompat.from(context), newlyReachedAchievements, triggeredInApp);
    }

    private static void showNotifications(final Context context, final NotificationManagerCompat notificationManager, final List<AchievementBase> newAchievements, final boolean triggeredInApp) {
        // Creating the channel on every call is harmless, because on API 26+ creating a channel
        // whose id already exists does not reset its user-visible behaviour.
        createNotificationChannelNewAchievements(context);
        // Ids and builders are collected first and posted only after the loop, so the summary can
        // be posted before its children.
        int[] notificationIds = new int[newAchievements.size()];
        NotificationCompat.Builder[] notificationBuilders = new NotificationCompat.Builder[newAchievements.size()];

        // Summary Intent for 'Tap' system interaction (this opens main activity with fragment index 2)
        Intent summaryIntentTap = new Intent(context, MainActivity.class);
        // The action string keeps this PendingIntent distinct from the board message one, which
        // also targets MainActivity with request code 0; PendingIntents are matched by action and
        // component, not by extras.
        summaryIntentTap.setAction("AchNotif");
        summaryIntentTap.putExtra("FragmentIndex", MainActivity.FRAGMENT_INDEX_ACHIEVEMENTS);
        // Request code 0 and no flags: the summary and every achievement notification share this
        // single tap PendingIntent.
        PendingIntent summaryPendingIntentTap = PendingIntent.getActivity(context, 0, summaryIntentTap, 0);

        // Summary notification builder, if at least 3 notifications are shown, create a summary notification
        NotificationCompat.Builder summaryNotificationBuilder = null;
        // Example: with 5 new achievements on API 24+, the summary shows the count 5, lists the
        // titles of items 0 and 1 and adds a +3 line; with 1 or 2 achievements, or below API 24,
        // no summary or grouping is used, and the size check also guarantees get(1) exists.
        if (newAchievements.size() > 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            summaryNotificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_NEW_ACHIEVEMENTS)
                    .setContentTitle(context.getResources().getString(R.string.notification_summary_new_achievement_title))
                    .setContentText(newAchievements.size() + " " + context.getResources().getString(R.string.notification_summary_new_achievement_content_text))
                    .setSmallIcon(R.drawable.savings_square_white)
                    .setColor(ContextCompat.getColor(context, R.color.colorIndicatorGreen))
                    .setContentIntent(summaryPendingIntentTap)
                    .setStyle(new NotificationCompat.InboxStyle()
                            .setBigContentTitle(newAchievements.size() + " " + context.getResources().getString(R.string.notification_summary_new_achievement_content_text))
                            .addLine(getTitle(context, newAchievements.get(0)))
                            .addLine(getTitle(context, newAchievements.get(1)))
                            .addLine("+" + (newAchievements.size() - 2) + " " + context.getResources().getString(R.string.notification_summary_new_achievement_more))
                            .setSummaryText(newAchievements.size() + " " + context.getResources().getString(R.string.notification_summary_new_achievement_total)))
                    .setChannelId(NOTIFICATION_CHANNEL_ID_NEW_ACHIEVEMENTS)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setGroup(GROUP_KEY_NEW_ACHIEVEMENTS)
                    .setGroupSummary(true);
        }

        for (int i = 0; i < newAchievements.size(); i++) {
            // Details Intent to start details activity (with its parent stack, one pending intent per achievement)
            final int uniqueNotificationId = getUniqueNotificationId(newAchievements.get(i));
            // achievementId is both the extra and the request code, giving each achievement its
            // own details and share PendingIntents; FLAG_UPDATE_CURRENT refreshes the extra when
            // one with that code already exists.
            final int achievementId = AchievementDetailsActivity.getAchievementIntentId(newAchievements.get(i));
            Intent detailsIntent = new Intent(context, AchievementDetailsActivity.class);
            detailsIntent.putExtra("AchievementDetailsActivity:achievementId", achievementId);
            TaskStackBuilder detailsBuilder = TaskStackBuilder.create(context);
            // addNextIntentWithParentStack places the activity's declared parent below it, so Back
            // from the details screen leads to that parent.
            detailsBuilder.addNextIntentWithParentStack(detailsIntent);
            PendingIntent detailsPendingIntent = detailsBuilder.getPendingIntent(achievementId, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action detailsAction = new NotificationCompat.Action.Builder(
                R.drawable.baseline_details_white_18,
                context.getResources().getString(R.string.notification_action_details), detailsPendingIntent)
                    .build();

            // Share Intent to start share activity (with its parent stack, one pending intent per achievement)
            Intent shareIntent = new Intent(context, ShareActivity.class);
            shareIntent.putExtra("ShareActivity:achievementId", achievementId);
            TaskStackBuilder shareBuilder = TaskStackBuilder.create(context);
            shareBuilder.addNextIntentWithParentStack(shareIntent);
            // Reusing the details request code does not merge the two PendingIntents because the
            // target activity differs.
            PendingIntent sharePendingIntent = shareBuilder.getPendingIntent(achievementId, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action shareAction = new NotificationCompat.Action.Builder(
                R.drawable.baseline_share_white_18,
                context.getResources().getString(R.string.notification_action_share), sharePendingIntent)
                    .build();

            // The title resource depends on whether the achievement is custom, and the content
            // text comes from getTitle; the sound, vibration and light choice below affects
            // behaviour only below API 26, since from API 26 the channel's settings apply.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_NEW_ACHIEVEMENTS)
                    .setSmallIcon(R.drawable.savings_square_white)
                    .setColor(ContextCompat.getColor(context, R.color.colorIndicatorGreen))
                    .setLargeIcon(getLargeIconForAchievementType(context, newAchievements.get(i)))
                    .setContentTitle(context.getResources().getString(newAchievements.get(i) instanceof AchievementCustom ? R.string.notification_new_custom_achievement_title : R.string.notification_new_achievement_title))
                    .setContentText(getTitle(context, newAchievements.get(i)))
                    .setChannelId(NOTIFICATION_CHANNEL_ID_NEW_ACHIEVEMENTS)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(summaryPendingIntentTap)
                    .setAutoCancel(true)
                    .addAction(detailsAction)
                    .addAction(shareAction);
            // Vibration depends on app running in foreground
            if (triggeredInApp)
                // Sound, vibration and lights only when triggered in app
                builder = builder
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setVibrate(new long[] { 800, 800 })
                        .setLights(Color.LTGRAY, 800, 2000);
            else
                builder = builder.setDefaults(0);
            // A custom achievement's own bitmap is laid over the gray gradient and then widened
            // with borders; a null bitmap leaves the notification without a big picture.
            if (newAchievements.get(i) instanceof AchievementCustom) {
                final Bitmap bitmap = ((AchievementCustom) newAchievements.get(i)).getBitmap();
                if (bitmap != null)
                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(addBordersToAchievementBitmap(addGradientToBitmap(bitmap))));
            }
            else {
                // Add borders only, no gradient for preset achievements
                final int drawableId = newAchievements.get(i).getImageBigDrawableId();
                // Both 0 and -1 are treated as no image for a preset achievement, leaving the
                // default style.
                if (drawableId != 0 && drawableId != -1)
                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(addBordersToAchievementBitmap(BitmapFactory.decodeResource(context.getResources(), drawableId))));
            }
            // Children join the group only when a summary exists, so without one each is posted as
            // a standalone notification.
            if (summaryNotificationBuilder != null) {
                builder = builder.setGroup(GROUP_KEY_NEW_ACHIEVEMENTS);
            }

            notificationIds[i] = uniqueNotificationId;
            notificationBuilders[i] = builder;
        }

        // The summary goes out before any child; the children then follow from the last index down
        // to 0, so index 0 is posted last.
        if (summaryNotificationBuilder != null)
            notificationManager.notify(NOTIFICATION_CHANNEL_ID_NEW_ACHIEVEMENTS, notificationIds[newAchievements.size() - 1] + NOTIFICATION_ID_ACHIEVEMENTS_SUMMARY_ADDITION, summaryNotificationBuilder.build());

        // Post in reverse order
        for (int i = newAchievements.size() - 1; i >= 0; i--)
            notificationManager.notify(NOTIFICATION_CHANNEL_ID_NEW_ACHIEVEMENTS, notificationIds[i], notificationBuilders[i].build());
    }

    /**
     * Cancels by the achievement channel tag and the same hashed database id used when posting; a
     * null achievement is ignored.
     */
    public static void removeNotification(Context context, AchievementCustom achievement) {
        if (achievement != null) {
            final int uniqueNotificationId = getUniqueNotificationId(achievement);
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_CHANNEL_ID_NEW_ACHIEVEMENTS, uniqueNotificationId);
        }
    }

    /**
     * Either custom or system title for the given achievement
     * @param context the context
     * @param achievement the base achievement
     * @return either custom or system title for the given achievement
     */
    private static String getTitle(Context context, AchievementBase achievement) {
        return achievement instanceof AchievementCustom
                ? ((AchievementCustom) achievement).getTitle()
                : context.getResources().getString(achievement.getTitleStringId());
    }

    /**
     * If achievement is an AchievementCustom an instance of this class a specific notification id is needed in order to avoid 2 achievement notification for 1 achievement.
     * If not and achievement has a predefined (system) type use a predefined id plus an offset.
     * @param achievement the achievement for which the unique id is requested
     * @return a unique notification id (not a system notification id)
     */
    private static int getUniqueNotificationId(AchievementBase achievement) {
        // Example for a preset: a title string id of 1000 yields notification id 1100; custom
        // achievements use the hash of their database id instead.
        return achievement instanceof AchievementCustom
                ? ((AchievementCustom) achievement).getDatabaseId().hashCode()
                : (achievement.getTitleStringId() + NOTIFICATION_ID_PRESET_OFFSET);
    }

    /**
     * Returns a proper large icon for the given achievement type
     * @param context the context
     * @param achievement the base achievement
     * @return a proper large icon for the given achievement type
     */
    private static Bitmap getLargeIconForAchievementType(Context context, AchievementBase achievement) {
        // 0 marks no match; any type or level outside the listed cases leaves it at 0 and falls
        // back to the launcher logo.
        int drawableId = 0;
        // Example: TotalAmountSaved at Silver selects the silver savings star, and Custom at Gold
        // selects the gold custom star.
        switch (achievement.getType()) {
            case TotalAmountSaved:
                switch (achievement.getLevel()) {
                    case Bronze:
                        drawableId = R.drawable.notification_bronze_star_savings;
                        break;
                    case Silver:
                        drawableId = R.drawable.notification_silver_star_savings;
                        break;
                    case Gold:
                        drawableId = R.drawable.notification_gold_star_savings;
                        break;
                    default:
                        break;
                }
                break;
            case RegularCountSaved:
                switch (achievement.getLevel()) {
                    case Bronze:
                        drawableId = R.drawable.notification_bronze_star_regular;
                        break;
                    case Silver:
                        drawableId = R.drawable.notification_silver_star_regular;
                        break;
                    case Gold:
                        drawableId = R.drawable.notification_gold_star_regular;
                        break;
                    default:
                        break;
                }
                break;
            case AdditionalCountSaved:
                switch (achievement.getLevel()) {
                    case Bronze:
                        drawableId = R.drawable.notification_bronze_star_additional;
                        break;
                    case Silver:
                        drawableId = R.drawable.notification_silver_star_additional;
                        break;
                    case Gold:
                        drawableId = R.drawable.notification_gold_star_additional;
                        break;
                    default:
                        break;
                }
                break;
            case DonationsMade:
                switch (achievement.getLevel()) {
                    case Bronze:
                        drawableId = R.drawable.notification_bronze_star_donate;
                        break;
                    case Silver:
                        drawableId = R.drawable.notification_silver_star_donate;
                        break;
                    case Gold:
                        drawableId = R.drawable.notification_gold_star_donate;
                        break;
                    default:
                        break;
                }
                break;
            case Custom:
                switch (achievement.getLevel()) {
                    case Bronze:
                        drawableId = R.drawable.notification_bronze_star_custom;
                        break;
                    case Silver:
                        drawableId = R.drawable.notification_silver_star_custom;
                        break;
                    case Gold:
                        drawableId = R.drawable.notification_gold_star_custom;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        if (drawableId != 0)
            return BitmapFactory.decodeResource(context.getResources(), drawableId);
        else
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher_logo);
    }

    /**
     * Add a subtle light gray to transparent gradient behind the bitmap
     * @param bitmap the bitmap source bitmap (this will not be modified/reused)
     * @return the given bitmap drawn over a light gray gradient
     */
    private static Bitmap addGradientToBitmap(Bitmap bitmap) {
        // Same size and config as the source, so the gradient covers exactly the area the source
        // is drawn over.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        Canvas canvas = new Canvas(result);

        Paint paint = new Paint();
        final int ALPHA_LOW = 0x00;
        final int ALPHA_MID = 0xb0;
        final int ALPHA_HIGH = 0xf0;
        // All three stops share the light gray 0xe0e0e0 and differ only in alpha, shifted into the
        // top byte.
        final int[] colorsGradient = new int[] { (ALPHA_LOW << 24) | 0xe0e0e0, (ALPHA_MID << 24) | 0xe0e0e0, (ALPHA_HIGH << 24) | 0xe0e0e0 };
        final float[] positionGradient = new float[] { 0.0f, 0.3f, 1.0f };
        // The gradient spans x from 0 to half the width and MIRROR reflects it across the other
        // half; example for width 400: transparent at x 0, alpha 0xb0 at x 60, 0xf0 at x 200, back
        // to 0xb0 at x 340 and transparent at x 400.
        paint.setShader(new LinearGradient(0, 0, bitmap.getWidth() / 2, 0, colorsGradient, positionGradient, Shader.TileMode.MIRROR));

        // Gradient first, then the source on top with a null paint, so the gradient shows only
        // where the source is transparent or translucent.
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
        canvas.drawBitmap(bitmap, 0, 0, null);

        return result;
    }

    /**
     * Add a cropped dark gray smoke background pattern behind the bitmap
     * @param context the context will be used to load the background resources
     * @param bitmap the bitmap source bitmap (this will not be modified/reused)
     * @return the given bitmap with the background pattern
     */
    private static Bitmap addBackgroundToBitmap(Context context, Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.share_background_darkgray_smoke),
                new Rect(440, 70, 840, 570),
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                null
        );
        canvas.drawBitmap(bitmap, 0, 0, null);

        return result;
    }

    /**
     * Paste the original picture horizontally centered into a new bitmap which is 1.5 times as wide,
     * leaving a quarter of the original width free on the left and on the right
     *
     * @param bitmap bitmap the original achievement picture (this will not be modified/reused)
     * @return a 1.5x wide bitmap with the original picture centered horizontally
     */
    private static Bitmap addBordersToAchievementBitmap(Bitmap bitmap) {
        // Example: a 300-pixel-wide picture gives a 450-pixel result drawn at x 75, leaving 75
        // pixels on each side; integer division rounds odd widths down, so 301 gives 451 with 75
        // on each side.
        Bitmap result = Bitmap.createBitmap(
                bitmap.getWidth() + bitmap.getWidth() / 2,
                bitmap.getHeight(),
                bitmap.getConfig()
        );

        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bitmap, bitmap.getWidth() / 4, 0, null);

        return result;
    }

    private static void createNotificationChannelNewAchievements(Context context) {
        // Create the NotificationChannel, but only on API 26+ (needed) because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getResources().getString(R.string.notification_channel_new_achievement);
            String description = context.getResources().getString(R.string.notification_channel_new_achievement_description);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_NEW_ACHIEVEMENTS, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.LTGRAY);
            channel.enableVibration(true);
            // Values alternate off and on durations in milliseconds, starting with a 100 ms pause
            // before the first vibration.
            channel.setVibrationPattern(new long[]
                    { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts one notification for a board message; tapping it opens MainActivity on the board
     * fragment.
     */
    public static void postBoardMessageReceived(Context context, ProfileMessageData profileMessageData) {
        createNotificationChannelNewBoardMessages(context);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        Intent detailsIntent = new Intent(context, MainActivity.class);
        detailsIntent.setAction("BoardNotif");
        detailsIntent.putExtra("FragmentIndex", MainActivity.FRAGMENT_INDEX_BOARD);
        // Request code 0 and flags 0 mean every board notification shares one PendingIntent; the
        // BoardNotif action keeps it apart from the achievement tap intent.
        PendingIntent detailsPendingIntent = PendingIntent.getActivity(context, 0, detailsIntent, 0);

        // The content text starts as the raw message and is replaced below only when the sender is
        // found in the cache.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_NEW_BOARD_MESSAGES)
                .setSmallIcon(R.drawable.savings_square_white)
                .setColor(ContextCompat.getColor(context, R.color.colorIndicatorGreen))
                .setContentTitle(context.getResources().getString(R.string.notification_new_board_message_title))
                .setContentText(profileMessageData.getMessage())
                .setChannelId(NOTIFICATION_CHANNEL_ID_NEW_BOARD_MESSAGES)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(detailsPendingIntent)
                .setAutoCancel(true);
        // Every level of the shared cache is checked for null; if the cache or the sender uid is
        // missing, the plain message remains and no large icon is set.
        if (DatabaseCacheHolder.Instance != null && DatabaseCacheHolder.Instance.DatabaseCache != null && DatabaseCacheHolder.Instance.DatabaseCache.allUserEntries != null) {
            if (DatabaseCacheHolder.Instance.DatabaseCache.allUserEntries.containsKey(profileMessageData.getUid())) {
                UserData userData = DatabaseCacheHolder.Instance.DatabaseCache.allUserEntries.get(profileMessageData.getUid());
                // The profile name is wrapped in bold tags and rendered through
                // MainFragment.fromHtml for both the collapsed and the expanded text.
                final String sender = "<b>" + userData.getProfileName() + "</b>";
                // If available, set large icon to the users profile picture (thumbnail)
                if (userData.getPictureThumbnail() != null && userData.getPictureThumbnail().length > 0)
                    builder = builder.setLargeIcon(CustomAchievementActivity.getBitmapFromByteArray(userData.getPictureThumbnail()));
                // Collapsed view shows the sender, expanded view shows sender and message
                builder = builder
                        .setContentText(MainFragment.fromHtml(sender))
                        .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(MainFragment.fromHtml(sender + "<br>" + profileMessageData.getMessage())));
            }
        }
        // Unlike achievement notifications, board notifications request default sound, vibration
        // and lights on every post.
        builder = builder
                .setDefaults(Notification.DEFAULT_ALL)
                .setVibrate(new long[] { 800, 800 })
                .setLights(Color.LTGRAY, 800, 2000);
        // A remainder of division by Integer.MAX_VALUE always fits in an int, so the cast keeps
        // it; example: a timestamp of 1000000000000 gives 1420104145.
        int notificationId = (int) (profileMessageData.getEnteredTimestamp() % Integer.MAX_VALUE);
        notificationManager.notify(NOTIFICATION_CHANNEL_ID_NEW_BOARD_MESSAGES, notificationId, builder.build());
    }

    public static void clearBoardMessageReceived(Context context, ProfileMessageData profileMessageData) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Must match the id formula in postBoardMessageReceived so the same notification is
        // cancelled; no channel needs to exist to cancel.
        int notificationId = (int) (profileMessageData.getEnteredTimestamp() % Integer.MAX_VALUE);
        notificationManager.cancel(NOTIFICATION_CHANNEL_ID_NEW_BOARD_MESSAGES, notificationId);
    }

    public static void removeNotifications(Context context) {
        // Cancels every notification this app has posted, achievements and board messages alike.
        NotificationManagerCompat.from(context).cancelAll();
    }

    private static void createNotificationChannelNewBoardMessages(Context context) {
        // Create the NotificationChannel, but only on API 26+ (needed) because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getResources().getString(R.string.notification_channel_new_board_messages);
            String description = context.getResources().getString(R.string.notification_channel_new_board_messages_description);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_NEW_BOARD_MESSAGES, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.LTGRAY);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]
                    { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
