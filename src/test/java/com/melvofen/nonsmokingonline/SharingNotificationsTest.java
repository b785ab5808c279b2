package com.melvofen.nonsmokingonline;

import static com.melvofen.nonsmokingonline.AchievementsTest.row;
import static com.melvofen.nonsmokingonline.AchievementsTest.tab;
import static com.melvofen.nonsmokingonline.AchievementsTest.text;
import static com.melvofen.nonsmokingonline.AchievementsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.auth.FirebaseAuth;
import com.melvofen.nonsmokingonline.data.BoardMessagesDbHelper;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;
import com.melvofen.nonsmokingonline.data.OnInsertEntryResultListener;
import com.melvofen.nonsmokingonline.data.ProfileMessageData;
import com.melvofen.nonsmokingonline.notifications.NotificationWorkerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SharingNotificationsTest {

    @Before
    public void setUp() {
        AppDriver.reset();
        MediaStand.names.clear();
    }

    @Test
    public void mainMenuSharesTextSavingsAchievementAndCustomAchievementImages() {
        MainActivity main = AppDriver.startAsNewUser("dora@example.com", "12.00");
        insertCustomAchievement(main, 100, "Bike");
        allowStorageAndMediaStore();

        shadowOf(main).clickMenuItem(R.id.action_main_share);
        ShareActivity share = AppDriver.follow(main, ShareActivity.class).get();

        share.findViewById(R.id.share_card_text_parent).performClick();
        Intent sent = sent(share);
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("12.00"));

        share.findViewById(R.id.share_card_amount_parent).performClick();
        assertTrue(sharedImageName(sent(share)).startsWith("share_amount_"));
        // 12.00 reached the lowest savings achievement (10)
        share.findViewById(R.id.share_card_achievement_parent).performClick();
        assertEquals("share_achievement_preset", sharedImageName(sent(share)).substring(0, 24));
        share.findViewById(R.id.share_card_custom_achievement_parent).performClick();
        assertTrue(sharedImageName(sent(share)).startsWith("share_custom_achievement_"));
    }

    @Test
    public void customAchievementWithNegativeIdHashIsSharedFromDetailsNotificationAndCustomDetails() {
        MainActivity main = AppDriver.startAsNewUser("eva@example.com", "7.50");
        // Firestore picks the ids: add (and remove again) until one hashes negative
        CustomAchievementData gloves = insertCustomAchievement(main, 5, "Gloves");
        while (gloves.id.hashCode() >= 0) {
            CustomAchievementActivity.deleteEntry(main, gloves.id);
            AppDriver.idle();
            gloves = insertCustomAchievement(main, 5, "Gloves");
        }
        allowStorageAndMediaStore();
        String expectedName = "share_achievement_custom_" + gloves.id + "-";

        // from the achievements tab's details
        RecyclerView list = tab(main, MainActivity.FRAGMENT_INDEX_ACHIEVEMENTS, AchievementItemsFragment.class);
        String title = main.getString(R.string.achievement_custom_prefix) + " Gloves";
        row(list, texts(list, R.id.achievement_title).indexOf(title)).itemView.performClick();
        AchievementDetailsActivity details = AppDriver.follow(main, AchievementDetailsActivity.class).get();
        shadowOf(details).clickMenuItem(R.id.action_achievement_details_share);
        ShareActivity share = AppDriver.follow(details, ShareActivity.class).get();
        assertEquals(View.GONE, share.findViewById(R.id.share_card_text_parent).getVisibility());
        assertTrue(sharedImageName(sent(share)).startsWith(expectedName));

        // from its notification's share action
        Notification notification = shadowOf(notificationManager()).getNotification("NewAchievement", gloves.id.hashCode());
        assertNotNull(notification);
        share = Robolectric.buildActivity(ShareActivity.class, target(notification.actions[1].actionIntent)).setup().get();
        AppDriver.idle();
        assertTrue(sharedImageName(sent(share)).startsWith(expectedName));

        // from the custom achievement's own details
        row(tab(main, MainActivity.FRAGMENT_INDEX_CUSTOMACHIEVEMENTS, CustomAchievementsFragment.class), 0).itemView.performClick();
        CustomAchievementDetailsActivity customDetails = AppDriver.follow(main, CustomAchievementDetailsActivity.class).get();
        shadowOf(customDetails).clickMenuItem(R.id.action_custom_achievement_details_share);
        share = AppDriver.follow(customDetails, ShareActivity.class).get();
        assertTrue(sharedImageName(sent(share)).startsWith(expectedName));
    }

    @Test
    public void newAchievementIsNotifiedWithDetailsAndShareAndTapOpensAchievementsTab() {
        MainActivity main = AppDriver.startAsNewUser("fred@example.com", "7.50");
        main.findViewById(R.id.main_floating_plusone).performClick();
        AppDriver.idle();

        int titleId = R.string.achievement_additionalcount_1x_title;
        Notification notification = shadowOf(notificationManager()).getNotification("NewAchievement", titleId + 100);
        assertNotNull(notification);
        assertEquals("NewAchievement", notification.getChannelId());
        assertEquals(main.getString(titleId), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notification.actions.length);

        AchievementDetailsActivity details = Robolectric.buildActivity(AchievementDetailsActivity.class,
                target(notification.actions[0].actionIntent)).setup().get();
        AppDriver.idle();
        assertEquals(main.getString(titleId), text(details, R.id.achievementdetails_card_title));
        assertEquals(ShareActivity.class.getName(), target(notification.actions[1].actionIntent).getComponent().getClassName());

        MainActivity opened = Robolectric.buildActivity(MainActivity.class, target(notification.contentIntent)).setup().get();
        AppDriver.idle();
        assertEquals(MainActivity.FRAGMENT_INDEX_ACHIEVEMENTS, ((ViewPager) opened.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void bootReschedulesTheWorkersAndABoardMessageFromAnotherUserIsNotified() throws Exception {
        AppDriver.startAsNewUser("gina@example.com", "7.50");
        Set<String> before = new HashSet<>();
        for (WorkInfo info : work(NotificationWorkerHelper.NOTIFICATION_WORKER_TAG)) {
            before.add(info.getId().toString());
        }
        assertEquals(1, count(NotificationWorkerHelper.NOTIFICATION_WORKER_TAG, WorkInfo.State.ENQUEUED));

        AppDriver.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.idle();
        for (WorkInfo info : work(NotificationWorkerHelper.NOTIFICATION_WORKER_TAG)) {
            boolean old = before.contains(info.getId().toString());
            assertEquals(info.toString(), old ? WorkInfo.State.CANCELLED : WorkInfo.State.ENQUEUED, info.getState());
        }
        assertEquals(1, count(NotificationWorkerHelper.BOARD_MESSAGES_WORKER_TAG, WorkInfo.State.ENQUEUED));

        // the rescheduled workers run 6 and 10 seconds later
        awaitWork(NotificationWorkerHelper.BOARD_MESSAGES_WORKER_TAG, WorkInfo.State.SUCCEEDED);
        awaitWork(NotificationWorkerHelper.NOTIFICATION_WORKER_TAG, WorkInfo.State.SUCCEEDED);

        // another user writes on this user's board
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        BoardMessagesDbHelper.getInstance().insertEntry(new ProfileMessageData(1234567L, "other-uid", "Keep going!"),
                uid, new OnInsertEntryResultListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        throw new AssertionError(e);
                    }
                });
        AppDriver.idle();
        Notification notification = shadowOf(notificationManager()).getNotification("NewBoardMessages", 1234567);
        assertNotNull(notification);
        assertEquals("NewBoardMessages", notification.getChannelId());
        assertEquals("Keep going!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        MainActivity opened = Robolectric.buildActivity(MainActivity.class, target(notification.contentIntent)).setup().get();
        AppDriver.idle();
        assertEquals(MainActivity.FRAGMENT_INDEX_BOARD, ((ViewPager) opened.findViewById(R.id.viewpager)).getCurrentItem());
    }

    /** Adds a custom achievement the way CustomAchievementActivity saves one. */
    static CustomAchievementData insertCustomAchievement(Activity activity, float amount, String description) {
        CustomAchievementData entry = new CustomAchievementData();
        entry.amount = amount;
        entry.description = description;
        CustomAchievementsDbHelper.getInstance(activity).insertEntry(entry, new OnInsertEntryResultListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        AppDriver.idle();
        assertNotNull(entry.id);
        return entry;
    }

    /** The user allowed storage access, and Android's media store takes the share images. */
    static void allowStorageAndMediaStore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
    }

    /** The ACTION_SEND intent that the activity handed to the chooser. */
    static Intent sent(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    static String sharedImageName(Intent send) {
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        int index = (int) ContentUris.parseId(stream) - 1;
        assertTrue(MediaStand.file(index + 1).length() > 0);
        return MediaStand.names.get(index);
    }

    /** The intent a pending intent starts (the last of a task stack). */
    static Intent target(PendingIntent pendingIntent) {
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        return new Intent(intents[intents.length - 1]);
    }

    static NotificationManager notificationManager() {
        return AppDriver.context().getSystemService(NotificationManager.class);
    }

    static List<WorkInfo> work(String tag) throws Exception {
        return WorkManager.getInstance(AppDriver.context()).getWorkInfosByTag(tag).get();
    }

    static int count(String tag, WorkInfo.State state) throws Exception {
        int count = 0;
        for (WorkInfo info : work(tag)) {
            if (info.getState() == state) {
                count++;
            }
        }
        return count;
    }

    /** WorkManager runs due work on its own threads; the main looper drives its delays. */
    static void awaitWork(String tag, WorkInfo.State state) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (count(tag, state) > 0) {
                AppDriver.idle();
                return;
            }
            AppDriver.idle();
            Thread.sleep(20);
        }
        fail(tag + " never " + state + ": " + work(tag));
    }

    /** Stands in for Android's media provider: keeps each inserted image in a file. */
    public static class MediaStand extends ContentProvider {
        static final List<String> names = new ArrayList<>();

        static File file(long id) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "media-" + id + ".png");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            names.add(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
            return ContentUris.withAppendedId(uri, names.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
