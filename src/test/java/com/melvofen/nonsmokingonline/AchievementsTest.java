/*
 * Robolectric tests that use the app the way a user would, through AppDriver and the helpers at
 * the end. They cover reaching built-in achievements by recording units or by setting a start
 * value, opening those achievements' details and the share screen, and creating, editing and
 * deleting custom goals, whose documents are read back from Firestore under the signed-in user.
 * Two further tests cover a goal with nothing saved and leaving the app while the goals tab loads.
 * Each step that starts work is followed by AppDriver.idle, so the queued main-looper tasks run
 * before the next assertion.
 */
package com.melvofen.nonsmokingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    /**
     * Robolectric reuses the process between tests, so each test starts with no stored data, no
     * signed-in user and a fresh WorkManager.
     */
    @Before
    public void setUp() {
        AppDriver.reset();
    }

    @Test
    public void achievementsTabListsReachedAchievementsAndOpensDetailsAndShare() {
        // a +1 books two packs here; three of them save six packs additionally
        MainActivity main = startAsNewUser("anna@example.com", "7.50", "2");
        // Idling after every tap lets each entry finish before the next tap is made.
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.main_floating_plusone).performClick();
            AppDriver.idle();
        }

        RecyclerView list = tab(main, MainActivity.FRAGMENT_INDEX_ACHIEVEMENTS, AchievementItemsFragment.class);
        List<String> titles = texts(list, R.id.achievement_title);
        String fiveTimes = main.getString(R.string.achievement_additionalcount_5x_title);
        // six packs reach the 5x milestone (fails with the old running count of 1 per entry)
        assertTrue(titles.toString(), titles.contains(fiveTimes));
        // Six packs lie between the 5x and the 10x milestones, so only the lower title may be
        // listed.
        assertFalse(titles.contains(main.getString(R.string.achievement_additionalcount_10x_title)));

        // titles is collected in adapter order, so indexOf gives the position that row() scrolls
        // to.
        row(list, titles.indexOf(fiveTimes)).itemView.performClick();
        AchievementDetailsActivity details = AppDriver.follow(main, AchievementDetailsActivity.class).get();
        assertEquals(fiveTimes, text(details, R.id.achievementdetails_card_title));
        assertEquals("5x", text(details, R.id.achievementdetails_card_threshold));

        // The share item in the details menu starts ShareActivity, which follow() builds from the
        // recorded intent.
        shadowOf(details).clickMenuItem(R.id.action_achievement_details_share);
        ShareActivity share = AppDriver.follow(details, ShareActivity.class).get();
        // the share screen opens with this achievement selected: only its card is left
        assertEquals(View.GONE, share.findViewById(R.id.share_card_text_parent).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.share_card_achievement_parent).getVisibility());
        assertEquals(share.getString(R.string.share_image_selected_achievement), text(share, R.id.share_card_achievement_text));
    }

    @Test
    public void largeEarlierSavingsReachACarThresholdBelowTheLastBikes() {
        MainActivity main = AppDriver.startAsNewUser("olga@example.com", "7.50");
        AppDriver.openDrawerEntry(main, R.string.title_dbmanagement);
        // Opens the start value dialog on the database screen; the helper then types 22000 into
        // the latest dialog.
        main.findViewById(R.id.startvalue_card_button_set_value).performClick();
        SavingsJobsTest.enterInLatestDialog("22000");

        // the golf (21000 here) comes after the gold wing (27000) in the creator's list
        RecyclerView list = tab(main, MainActivity.FRAGMENT_INDEX_ACHIEVEMENTS, AchievementItemsFragment.class);
        List<String> titles = texts(list, R.id.achievement_title);
        // With 22000 saved, the golf's 21000 is passed and the gold wing's 27000 is not, so only
        // the golf title may appear.
        assertTrue(titles.toString(), titles.contains(main.getString(R.string.achievement_totalamount_vw_golf_title)));
        assertFalse(titles.contains(main.getString(R.string.achievement_totalamount_honda_goldwing_title)));
    }

    @Test
    public void customAchievementsAreCreatedFromPresetAndPickedImageEditedAndDeleted() throws Exception {
        MainActivity main = AppDriver.startAsNewUser("carl@example.com", "7.50");
        RecyclerView list = tab(main, MainActivity.FRAGMENT_INDEX_CUSTOMACHIEVEMENTS, CustomAchievementsFragment.class);
        View add = main.findViewById(R.id.main_floating_add_customachievement);
        assertEquals(View.VISIBLE, add.getVisibility());

        // from the first preset tile (cinema, 20)
        add.performClick();
        CustomAchievementActivity preset = AppDriver.follow(main, CustomAchievementActivity.class).get();
        RecyclerView presets = preset.findViewById(R.id.addcustomachievement_preset_recyclerview);
        // Tapping the first preset fills the form, so the description must then equal the cinema
        // preset's string.
        row(presets, 0).itemView.performClick();
        String cinema = preset.getString(R.string.achievement_preset_cinema);
        assertEquals(cinema, text(preset, R.id.addcustomachievement_card_input_description));
        shadowOf(preset).clickMenuItem(R.id.action_custom_achievement_save);
        AppDriver.idle();
        // Saving closes the form, and the test checks this through isFinishing, not through a
        // result handed back.
        assertTrue(preset.isFinishing());

        // from a description, an amount and a picked image, which the cropper hands back
        add.performClick();
        CustomAchievementActivity own = AppDriver.follow(main, CustomAchievementActivity.class).get();
        ((EditText) own.findViewById(R.id.addcustomachievement_card_input_description)).setText("New shoes");
        ((EditText) own.findViewById(R.id.addcustomachievement_card_input_amount)).setText("5");
        own.findViewById(R.id.addcustomachievement_card_input_selectimage_gallery).performClick();
        // The gallery button starts a pick activity for result; the test answers it directly with
        // the content Uri from galleryImage instead of building that activity.
        Intent pick = shadowOf(own).getNextStartedActivityForResult().intent;
        shadowOf(own).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryImage(own)));
        AppDriver.idle();
        // Once the picked image arrives, the form starts the cropper for result; the test checks
        // that intent, sets up CropImageActivity from it and hands its result back to the form.
        Intent cropIntent = shadowOf(own).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        AppDriver.returnResult(own, crop, cropIntent);
        assertNotNull(((ImageView) own.findViewById(R.id.addcustomachievement_card_input_image)).getDrawable());
        // With an image set, the layout holding the picker buttons is hidden.
        assertEquals(View.GONE, own.findViewById(R.id.addcustomachievement_card_input_selectimagelayout).getVisibility());
        shadowOf(own).clickMenuItem(R.id.action_custom_achievement_save);
        AppDriver.idle();

        List<DocumentSnapshot> stored = customAchievements();
        // Both saves, the preset and the own goal, are stored under the current user.
        assertEquals(2, stored.size());
        // The query order is not relied on; the shoes document is found by its description.
        DocumentSnapshot shoes = "New shoes".equals(stored.get(0).getString("description")) ? stored.get(0) : stored.get(1);
        // The cropped image is saved with the document as a Firestore blob.
        assertNotNull(shoes.getBlob("image"));

        // the list shows both with their progress: 7.50 saved of 20 and of 5
        list = tab(main, MainActivity.FRAGMENT_INDEX_CUSTOMACHIEVEMENTS, CustomAchievementsFragment.class);
        List<String> titles = texts(list, R.id.custom_achievement_title);
        assertTrue(titles.toString(), titles.contains(cinema) && titles.contains("New shoes"));
        RecyclerView.ViewHolder cinemaRow = row(list, titles.indexOf(cinema));
        // Both goals count the same 7.50 saved: 7.5 / 20 = 0.375, shown as 37.5%.
        assertEquals("37.5%", text(cinemaRow.itemView, R.id.custom_achievement_progress_green_amount_right));
        RecyclerView.ViewHolder shoesRow = row(list, titles.indexOf("New shoes"));
        // 7.5 of 5 would be 150%, yet the expected label reads 100.0% and sits in the center view,
        // not in the right one used for the cinema row.
        assertEquals("100.0%", text(shoesRow.itemView, R.id.custom_achievement_progress_green_amount_center));
        assertTrue(text(shoesRow.itemView, R.id.custom_achievement_time).startsWith(main.getString(R.string.customachievement_reached_past_time)));

        // details: the reached one shows its date, the open one its estimated date
        shoesRow.itemView.performClick();
        CustomAchievementDetailsActivity shoesDetails = AppDriver.follow(main, CustomAchievementDetailsActivity.class).get();
        assertEquals(View.VISIBLE, shoesDetails.findViewById(R.id.customachievementdetails_card_reacheddate).getVisibility());
        assertEquals(View.GONE, shoesDetails.findViewById(R.id.customachievementdetails_card_remaining).getVisibility());
        row(list, titles.indexOf(cinema)).itemView.performClick();
        // The controller is kept so that the details screen can be stopped and brought back around
        // the edit below.
        ActivityController<CustomAchievementDetailsActivity> detailsController = AppDriver.follow(main, CustomAchievementDetailsActivity.class);
        CustomAchievementDetailsActivity details = detailsController.get();
        assertEquals(cinema, text(details, R.id.customachievementdetails_card_title));
        assertEquals(View.GONE, details.findViewById(R.id.customachievementdetails_card_reacheddate).getVisibility());
        assertTrue(text(details, R.id.customachievementdetails_card_remaining)
                .contains(details.getString(R.string.customachievement_reached_date)));
        assertEquals("37.5%", text(details, R.id.customachievementdetails_current_progress_green_amount_right));

        // edit the amount
        shadowOf(details).clickMenuItem(R.id.action_custom_achievement_details_edit);
        // Stops the details screen as Android would when the edit form covers it; restart and
        // resume below let it show the new amount.
        detailsController.pause().stop();
        CustomAchievementActivity edit = AppDriver.follow(details, CustomAchievementActivity.class).get();
        EditText amount = edit.findViewById(R.id.addcustomachievement_card_input_amount);
        amount.setText("30");
        shadowOf(edit).clickMenuItem(R.id.action_custom_achievement_save);
        AppDriver.idle();
        assertTrue(edit.isFinishing());
        detailsController.restart().resume();
        AppDriver.idle();
        // After the edit the same 7.50 of 30 gives 7.5 / 30 = 0.25, shown as 25.0%.
        assertEquals("25.0%", text(details, R.id.customachievementdetails_current_progress_green_amount_right));

        // delete it
        String cinemaId = shoes == stored.get(0) ? stored.get(1).getId() : stored.get(0).getId();
        // A fresh read from Firestore shows that the edit was stored and not only displayed.
        assertEquals(30.0f, customAchievement(cinemaId).toObject(CustomAchievementData.class).amount, 0.001f);
        shadowOf(details).clickMenuItem(R.id.action_custom_achievement_details_delete);
        AppDriver.idle();
        // Deleting from the details screen leaves only the shoes document.
        assertEquals(1, customAchievements().size());
        assertEquals("New shoes", customAchievements().get(0).getString("description"));
    }

    /** Nothing saved yet: a goal's details show no remaining time and no estimated date. */
    @Test
    public void goalDetailsShowNoEstimateWhileNothingIsSaved() {
        // Unlike AppDriver.startAsNewUser, the welcome screen is answered with not yet started, so
        // nothing is saved when the preset goal is stored.
        MainActivity main = AppDriver.launch().get();
        AppDriver.signIn(main, "dora@example.com", "dora");
        AppDriver.welcomeNotYetStarted(main, "7.50");
        tab(main, MainActivity.FRAGMENT_INDEX_CUSTOMACHIEVEMENTS, CustomAchievementsFragment.class);
        main.findViewById(R.id.main_floating_add_customachievement).performClick();
        CustomAchievementActivity add = AppDriver.follow(main, CustomAchievementActivity.class).get();
        row((RecyclerView) add.findViewById(R.id.addcustomachievement_preset_recyclerview), 0).itemView.performClick();
        shadowOf(add).clickMenuItem(R.id.action_custom_achievement_save);
        AppDriver.idle();

        RecyclerView list = tab(main, MainActivity.FRAGMENT_INDEX_CUSTOMACHIEVEMENTS, CustomAchievementsFragment.class);
        row(list, 0).itemView.performClick();
        CustomAchievementDetailsActivity details = AppDriver.follow(main, CustomAchievementDetailsActivity.class).get();
        // The remaining-time part must stay hidden while nothing has been saved.
        assertEquals(View.GONE, details.findViewById(R.id.customachievementdetails_card_remaining).getVisibility());
    }

    /** The user leaves the app while the goals tab still loads its list. */
    @Test
    public void leavingWhileTheGoalsTabLoadsDoesNotCrash() {
        // The controller is kept so the test can drive the lifecycle to destroy by hand.
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity main = controller.get();
        AppDriver.signIn(main, "emma@example.com", "emma");
        AppDriver.welcomeNotYetStarted(main, "7.50");
        // with nothing saved the list is read again for the tab; the user leaves before it arrives
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(MainActivity.FRAGMENT_INDEX_CUSTOMACHIEVEMENTS).select();
        main.finish();
        controller.pause().stop().destroy();
        // Runs the work that was still queued when the activity was destroyed; the test passes if
        // none of it throws.
        AppDriver.idle();
    }

    /** A new user who picks the pack amount in the welcome screen's chooser. */
    static MainActivity startAsNewUser(String email, String price, String packs) {
        MainActivity main = AppDriver.launch().get();
        // The display name is the part before '@'; for an email without '@', indexOf returns -1
        // and substring throws.
        AppDriver.signIn(main, email, email.substring(0, email.indexOf('@')));
        // This is the welcome intent that MainActivity started for result after sign-in; it is
        // kept so the result can be handed back at the end.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(intent)).setup().get();
        ((EditText) welcome.findViewById(R.id.welcome_input_packageprice)).setText(price);
        // Opens the chooser dialog whose items are the entries of packages_amount.
        welcome.findViewById(R.id.welcome_input_packageamount).performClick();
        String[] amounts = welcome.getResources().getStringArray(R.array.packages_amount);
        // Clicks the index whose text equals packs, e.g. "2"; if no entry matches, no item is
        // clicked.
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i].equals(packs)) {
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            }
        }
        welcome.findViewById(R.id.welcome_button_apply).performClick();
        AppDriver.idle();
        AppDriver.returnResult(main, welcome, intent);
        return main;
    }

    /**
     * Selects the tab, lets the pager settle and returns the root view of the first fragment of
     * the given type, which must be a RecyclerView or the cast fails; if there is no such
     * fragment, an AssertionError is thrown.
     */
    static RecyclerView tab(MainActivity main, int index, Class<? extends Fragment> type) {
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(index).select();
        AppDriver.idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (RecyclerView) fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Scrolls to the position first, so that its holder is bound before the lookup.
     */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppDriver.idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            // a page the pager has not laid out since its adapter changed
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            // A forced 1080 x 1920 measure and layout binds the visible rows; a row that is still
            // missing fails the assertion below.
            list.layout(0, 0, 1080, 1920);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("row " + position, holder);
        return holder;
    }

    /**
     * Goes through row() for every adapter position, so off-screen rows get bound too and index i
     * of the result is adapter position i.
     */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(row(list, i).itemView, id));
        }
        return texts;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A picture that a gallery app offers under a content Uri. */
    static Uri galleryImage(Activity activity) {
        // A 40 x 50 bitmap of one colour, encoded as PNG at full quality, gives the cropper a real
        // image to decode.
        Bitmap bitmap = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] bytes = out.toByteArray();
        Uri uri = Uri.parse("content://gallery.example/images/1");
        // The supplier makes a new stream on each call, so the Uri can be opened more than once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    static List<DocumentSnapshot> customAchievements() {
        // Reads users/{uid}/customachievements for the signed-in user; with no one signed in,
        // getCurrentUser returns null and the chain throws.
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection("users")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .collection("customachievements").get();
        // The query completes only once the main looper runs, and getResult on a task that is not
        // complete throws.
        AppDriver.idle();
        return task.getResult().getDocuments();
    }

    /**
     * A linear search over a fresh read of all documents; an unknown id fails as an assertion.
     */
    static DocumentSnapshot customAchievement(String id) {
        for (DocumentSnapshot document : customAchievements()) {
            if (document.getId().equals(id)) {
                return document;
            }
        }
        throw new AssertionError("no custom achievement " + id);
    }
}
