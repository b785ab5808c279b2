/*
 * Robolectric tests that drive the app through AppDriver from a new user's first start to what
 * gets shared and notified: the share screen's cards and chooser intents, the new-achievement and
 * board-message notifications with their actions, and the WorkManager jobs a boot broadcast
 * reschedules. Custom achievements are written straight through CustomAchievementsDbHelper and the
 * queued work is run to completion before anything is asserted. The static helpers at the end
 * unwrap what the app hands to Android (a chooser intent, a pending intent's saved intents, work
 * infos by tag) so a test can check it or build the next activity from it.
 */
package com.melvofen.nonsmokingonline;

import static com.melvofen.nonsmokingonline.AchievementsTest.row;
import static com.melvofen.nonsmokingonline.AchievementsTest.tab;
import static com.melvofen.nonsmokingonline.AchievementsTest.text;
import static com.melvofen.nonsmokingonline.AchievementsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.melvofen.nonsmokingonline.data.BoardMessagesDbHelper;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;
import com.melvofen.nonsmokingonline.data.ProfileMessageData;
import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.notifications.BoardMessagesWorker;
import com.melvofen.nonsmokingonline.notifications.NotificationWorkerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SharingNotificationsTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the state AppDriver.reset sets up rather
        // than from what an earlier test left behind.
        AppDriver.reset();
    }

    @Test
    public void mainMenuSharesTextAndMakesSavingsAchievementAndCustomAchievementImages() {
        MainActivity main = AppDriver.startAsNewUser("dora@example.com", "12.00");
        // An amount of 100 is well above the 12.00 saved, so this goal is not reached yet, but it
        // still has a card with an image and a visible parent.
        insertCustomAchievement(main, 100, "Bike");

        // Clicking the menu item through the shadow starts ShareActivity; AppDriver.follow builds
        // that started activity so its views can be checked.
        shadowOf(main).clickMenuItem(R.id.action_main_share);
        ShareActivity share = AppDriver.follow(main, ShareActivity.class).get();
        // 12.00 reached the lowest savings achievement (10); the custom one is on its way
        for (int image : new int[]{R.id.share_card_amount_image, R.id.share_card_achievement_image, R.id.share_card_custom_achievement_image}) {
            assertNotNull(((ImageView) share.findViewById(image)).getDrawable());
        }
        assertEquals(View.VISIBLE, share.findViewById(R.id.share_card_custom_achievement_parent).getVisibility());

        // The text card shares at once: the chooser wraps an ACTION_SEND of plain text that must
        // carry the saved amount.
        share.findViewById(R.id.share_card_text_parent).performClick();
        Intent sent = sent(share);
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("12.00"));
        // an image share first asks for storage access; once allowed, the image goes to the
        // media store and from there to the chooser
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        // This first click only asks for storage access. The share goes on in
        // onRequestPermissionsResult, so the test grants the permission on the shadow application
        // and then calls the callback itself with the matching request code.
        share.findViewById(R.id.share_card_amount_parent).performClick();
        assertNotNull(shadowOf(share).getLastRequestedPermission());
        shadowOf(share.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        share.onRequestPermissionsResult(ShareActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // getNextStartedActivity consumes what it returns, so this second call yields the image
        // share and not the earlier text share.
        sent = sent(share);
        assertEquals("image/png", sent.getType());
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // MediaStoreHost maps the shared URI back to its file; a non-zero length shows the PNG was
        // really written.
        assertTrue(MediaStoreHost.file(image).length() > 0);
    }

    @Test
    public void aLongGoalTitleEndingInOneLongWordIsDrawnOnBothImages() {
        MainActivity main = AppDriver.startAsNewUser("jan@example.com", "7.50");
        // reached: it is the achievement card's "Saved for: ..." and the goal card's "Saving for: ..."
        insertCustomAchievement(main, 5, "A new bike Superlightweightcarbonfibreframe");

        shadowOf(main).clickMenuItem(R.id.action_main_share);
        ShareActivity share = AppDriver.follow(main, ShareActivity.class).get();
        assertNotNull(((ImageView) share.findViewById(R.id.share_card_achievement_image)).getDrawable());
        assertNotNull(((ImageView) share.findViewById(R.id.share_card_custom_achievement_image)).getDrawable());
    }

    @Test
    public void customAchievementWithNegativeIdHashIsSelectedWhenSharedFromDetailsNotificationAndCustomDetails() {
        MainActivity main = AppDriver.startAsNewUser("eva@example.com", "7.50");
        // Firestore picks the ids: add (and remove again) until one hashes negative
        CustomAchievementData gloves = insertCustomAchievement(main, 5, "Gloves");
        // The notification id of a custom achievement is its id's hashCode (see the lookup below),
        // so the loop deletes and re-adds the entry until that id is negative; each round idles so
        // the deletion completes before the next insert.
        while (gloves.id.hashCode() >= 0) {
            CustomAchievementActivity.deleteEntry(main, gloves.id);
            AppDriver.idle();
            gloves = insertCustomAchievement(main, 5, "Gloves");
        }

        // from the achievements tab's details
        RecyclerView list = tab(main, MainActivity.FRAGMENT_INDEX_ACHIEVEMENTS, AchievementItemsFragment.class);
        // The row is found by its full title, the custom prefix followed by " Gloves"; if no row
        // matched, indexOf would give -1 and row would fail.
        String title = main.getString(R.string.achievement_custom_prefix) + " Gloves";
        row(list, texts(list, R.id.achievement_title).indexOf(title)).itemView.performClick();
        AchievementDetailsActivity details = AppDriver.follow(main, AchievementDetailsActivity.class).get();
        shadowOf(details).clickMenuItem(R.id.action_achievement_details_share);
        assertSharesSelectedAchievement(AppDriver.follow(details, ShareActivity.class).get());

        // from its notification's share action
        Notification notification = shadowOf(notificationManager()).getNotification("NewAchievement", gloves.id.hashCode());
        assertNotNull(notification);
        // The second action is the share action; its pending intent is unwrapped and the activity
        // built straight from the resulting intent.
        assertSharesSelectedAchievement(Robolectric.buildActivity(ShareActivity.class, target(notification.actions[1].actionIntent)).setup().get());

        // from the custom achievement's own details
        row(tab(main, MainActivity.FRAGMENT_INDEX_CUSTOMACHIEVEMENTS, CustomAchievementsFragment.class), 0).itemView.performClick();
        CustomAchievementDetailsActivity customDetails = AppDriver.follow(main, CustomAchievementDetailsActivity.class).get();
        shadowOf(customDetails).clickMenuItem(R.id.action_custom_achievement_details_share);
        assertSharesSelectedAchievement(AppDriver.follow(customDetails, ShareActivity.class).get());
    }

    /** Only the selected achievement's card is left, and its image share starts at once (asking for storage access). */
    static void assertSharesSelectedAchievement(ShareActivity share) {
        // Idles first so the selection applied after start-up has run before the cards are
        // checked.
        AppDriver.idle();
        assertEquals(View.GONE, share.findViewById(R.id.share_card_text_parent).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.share_card_amount_parent).getVisibility());
        assertEquals(share.getString(R.string.share_image_selected_achievement), text(share, R.id.share_card_achievement_text));
        assertNotNull(shadowOf(share).getLastRequestedPermission());
    }

    @Test
    public void newAchievementIsNotifiedWithDetailsAndShareAndTapOpensAchievementsTab() {
        MainActivity main = AppDriver.startAsNewUser("fred@example.com", "7.50");
        // The floating plus-one books an additional entry, which reaches the 1x additional-count
        // achievement.
        main.findViewById(R.id.main_floating_plusone).performClick();
        AppDriver.idle();

        int titleId = R.string.achievement_additionalcount_1x_title;
        // Built-in achievements are notified with their title resource id plus 100 as id, unlike
        // custom ones, which use their id's hash.
        Notification notification = shadowOf(notificationManager()).getNotification("NewAchievement", titleId + 100);
        assertNotNull(notification);
        assertEquals("NewAchievement", notification.getChannelId());
        assertEquals(main.getString(titleId), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Exactly two actions: index 0 opens the details, index 1 the share screen.
        assertEquals(2, notification.actions.length);

        AchievementDetailsActivity details = Robolectric.buildActivity(AchievementDetailsActivity.class,
                target(notification.actions[0].actionIntent)).setup().get();
        AppDriver.idle();
        assertEquals(main.getString(titleId), text(details, R.id.achievementdetails_card_title));
        assertEquals(ShareActivity.class.getName(), target(notification.actions[1].actionIntent).getComponent().getClassName());

        // Tapping the notification itself opens MainActivity, which must land on the achievements
        // tab of its ViewPager.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, target(notification.contentIntent)).setup().get();
        AppDriver.idle();
        assertEquals(MainActivity.FRAGMENT_INDEX_ACHIEVEMENTS, ((ViewPager) opened.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void deletingAReachedGoalRemovesItsNotification() {
        MainActivity main = AppDriver.startAsNewUser("ida@example.com", "7.50");
        CustomAchievementData gloves = insertCustomAchievement(main, 5, "Gloves");
        // Reached at once (5 against 7.50), so its notification is already posted before the
        // deletion.
        assertNotNull(shadowOf(notificationManager()).getNotification("NewAchievement", gloves.id.hashCode()));

        row(tab(main, MainActivity.FRAGMENT_INDEX_CUSTOMACHIEVEMENTS, CustomAchievementsFragment.class), 0).itemView.performClick();
        CustomAchievementDetailsActivity details = AppDriver.follow(main, CustomAchievementDetailsActivity.class).get();
        shadowOf(details).clickMenuItem(R.id.action_custom_achievement_details_delete);
        AppDriver.idle();
        assertNull(shadowOf(notificationManager()).getNotification("NewAchievement", gloves.id.hashCode()));
    }

    @Test
    public void bootReschedulesTheWorkers() throws Exception {
        AppDriver.startAsNewUser("gina@example.com", "7.50");
        // Ids of the notification work that exists before the boot, so the loop after the
        // broadcast can tell old work from new.
        Set<String> before = new HashSet<>();
        for (WorkInfo info : work(NotificationWorkerHelper.NOTIFICATION_WORKER_TAG)) {
            before.add(info.getId().toString());
        }
        assertEquals(1, count(NotificationWorkerHelper.NOTIFICATION_WORKER_TAG, WorkInfo.State.ENQUEUED));

        // The boot broadcast must cancel every earlier notification job and enqueue fresh ones,
        // leaving one enqueued board-messages job as well.
        AppDriver.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.idle();
        for (WorkInfo info : work(NotificationWorkerHelper.NOTIFICATION_WORKER_TAG)) {
            boolean old = before.contains(info.getId().toString());
            // info.toString() is the failure message, so a mismatch shows which job and state it
            // was.
            assertEquals(info.toString(), old ? WorkInfo.State.CANCELLED : WorkInfo.State.ENQUEUED, info.getState());
        }
        assertEquals(1, count(NotificationWorkerHelper.BOARD_MESSAGES_WORKER_TAG, WorkInfo.State.ENQUEUED));
    }

    @Test
    public void boardMessageFromAnotherUserIsNotifiedAndStays() {
        AppDriver.startAsNewUser("hugo@example.com", "7.50");
        String hugo = RootDbHelper.getCurrentUser().getUid();
        // the queued BoardMessagesWorker waits for a network; run it as WorkManager would
        new BoardMessagesWorker(AppDriver.context(), new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                new ArrayList<String>(), new WorkerParameters.RuntimeExtras(), 0, null, null, null, null, null)).doWork();
        AppDriver.idle();

        // The timestamp is in seconds and the sender differs from hugo's uid, so this counts as
        // another user's message on hugo's board.
        ProfileMessageData message = new ProfileMessageData(System.currentTimeMillis() / 1000, "another-user", "Well done!");
        BoardMessagesDbHelper.getInstance().insertEntry(message, hugo, AppDriver.MUST_SUCCEED);
        AppDriver.idle();

        NotificationManager manager = (NotificationManager) AppDriver.context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Only this one notification is posted, on the board-messages channel, with the message as
        // its text.
        assertEquals(1, posted.size());
        assertEquals("NewBoardMessages", posted.get(0).getChannelId());
        assertEquals("Well done!", shadowOf(posted.get(0)).getContentText().toString());
    }

    /** Adds a custom achievement the way CustomAchievementActivity saves one. */
    static CustomAchievementData insertCustomAchievement(Activity activity, float amount, String description) {
        // Filled like CustomAchievementActivity's entry; the insert sets entry.id, so a non-null
        // id after idling shows the write completed.
        CustomAchievementData entry = new CustomAchievementData();
        entry.amount = amount;
        entry.description = description;
        CustomAchievementsDbHelper.getInstance(activity).insertEntry(entry, AppDriver.MUST_SUCCEED);
        AppDriver.idle();
        assertNotNull(entry.id);
        return entry;
    }

    /** The ACTION_SEND intent that the activity handed to the chooser. */
    static Intent sent(Activity activity) {
        // Fails with "nothing started" when no activity is pending, and checks both layers: a
        // chooser wrapping an ACTION_SEND.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The intent a pending intent starts (the last of a task stack). */
    static Intent target(PendingIntent pendingIntent) {
        // A pending intent may hold a task stack; the last intent is the activity shown on top,
        // and a copy is returned so the saved one is left unchanged.
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        return new Intent(intents[intents.length - 1]);
    }

    static NotificationManager notificationManager() {
        return AppDriver.context().getSystemService(NotificationManager.class);
    }

    static List<WorkInfo> work(String tag) throws Exception {
        // get() waits on the future and throws if the query failed, hence throws Exception.
        return WorkManager.getInstance(AppDriver.context()).getWorkInfosByTag(tag).get();
    }

    static int count(String tag, WorkInfo.State state) throws Exception {
        // Counts the jobs of one tag in one state; a tag with no work gives 0.
        int count = 0;
        for (WorkInfo info : work(tag)) {
            if (info.getState() == state) {
                count++;
            }
        }
        return count;
    }
}
