/*
 * Drives the app's online screens end to end under Robolectric: board messages, the community
 * ranking and its filter, other users' profile pages, the own profile's name, status, logout and
 * account deletion, and the profile picture. Each test signs users up one after another through
 * the launcher with signUp, which records every activity controller in open. signOutAsTheAppDoes
 * signs the user out, clears the cache and destroys those controllers, so the next user starts on
 * a new MainActivity. Results are checked both on screen and by reading the Firestore documents
 * back through userDoc and boardDocs. Most actions are followed by AppDriver.idle() before an
 * assertion reads their outcome.
 */
package com.melvofen.nonsmokingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.data.BoardMessagesDbHelper;
import com.melvofen.nonsmokingonline.data.ProfileMessageData;
import com.melvofen.nonsmokingonline.notifications.NotificationWorkerHelper;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Message boards, community ranking, other users' profiles, the own profile and the profile
 * picture, each driven from the launcher with several users signing in one after another against
 * the same Firestore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineJobsTest {

    /**
     * Every controller a test builds is added here, so signOutAsTheAppDoes can pause, stop and
     * destroy it before the next user signs in; the list is emptied there, not in tearDown.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();
    /**
     * Captured when JUnit constructs the class, which it does once per test method, so tearDown
     * can put back whatever default locale the test changed.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @Before
    public void setUp() {
        AppDriver.reset();
    }

    @After
    public void tearDown() {
        // signUpIn already restores the locale in its finally block; this also covers a test that
        // sets the locale some other way.
        Locale.setDefault(defaultLocale);
    }

    // ---- jobs ----------------------------------------------------------------------------

    @Test
    public void boardSendsListsDeletesShowsOthersLiveAndMarksReceivedRead() {
        // bert signs up and is signed out first, so anna is the current user from here on, and
        // uid() returns whoever is signed in at the moment it is called.
        String bert = signUp("bert@example.com", "5.00").uid;
        signOutAsTheAppDoes();
        MainActivity main = signUp("anna@example.com", "7.50").main;
        String anna = uid();

        selectTab(main, MainActivity.FRAGMENT_INDEX_BOARD);
        ((EditText) main.findViewById(R.id.profile_board_message_entered)).setText("Hello board");
        main.findViewById(R.id.profile_board_button_send).performClick();
        AppDriver.idle();
        RecyclerView board = main.findViewById(R.id.profile_board_recycler);
        assertEquals(List.of("Hello board"), messages(board));
        // Sending clears the input field, and exactly one document lands in anna's board
        // collection.
        assertEquals("", ((EditText) main.findViewById(R.id.profile_board_message_entered)).getText().toString());
        assertEquals(1, boardDocs(anna).size());

        // bert's device writes on anna's board as his board tab does: the open board shows it
        writeOnBoard(bert, anna, "Hi Anna");
        // The message shows up without reselecting the tab, so the open board follows the
        // collection live. It comes after anna's own message because writeOnBoard stamps it one
        // second ahead of the current epoch second.
        assertEquals(List.of("Hello board", "Hi Anna"), messages(board));

        // tapping one's own message offers to delete it
        clickItem(board, 0);
        // The latest dialog is the delete confirmation. Its positive button removes row 0 both
        // from the list and from Firestore, leaving bert's message as the single document.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(List.of("Hi Anna"), messages(board));
        assertEquals(1, boardDocs(anna).size());

        // opening the own board again marks the received message read
        markReceived(anna);
        // Switching to the summary and back re-enters the board tab, and that is when the received
        // message gets its readTimestamp.
        selectTab(main, MainActivity.FRAGMENT_INDEX_SUMMARY);
        selectTab(main, MainActivity.FRAGMENT_INDEX_BOARD);
        // A readTimestamp above zero shows the board stamped the message as read after
        // markReceived had stamped it as received.
        assertTrue(boardDocs(anna).get(0).getLong("readTimestamp") > 0);
    }

    @Test
    public void communityRanksRecentUsersFiltersAndOpensTheirProfile() {
        // signUpIn switches the device locale for each user, so bert signs up under de-DE and carl
        // under es-EC, and each is signed out again afterwards.
        signUpIn("bert@example.com", "20", "de", "DE");
        signUpIn("carl@example.com", "12", "es", "EC");
        String dora = signUp("dora@example.com", "30").uid;
        // dora was last online eleven days ago
        FirebaseFirestore.getInstance().collection("users").document(dora)
                .update("settings.lastApplicationDate", System.currentTimeMillis() / 1000 - 11 * 24 * 3600);
        // The update to dora's lastApplicationDate must be written before anna's community list
        // reads the users.
        AppDriver.idle();
        signOutAsTheAppDoes();
        MainActivity main = signUp("anna@example.com", "7.50").main;

        AppDriver.openDrawerEntry(main, R.string.title_community);
        RecyclerView list = main.findViewById(R.id.community_recycler_view);
        // The order bert, carl, anna follows their entered amounts 20, 12 and 7.50. dora, whose
        // last application date is eleven days back, is not in the list although her 30 is the
        // highest.
        assertEquals(List.of("bert", "carl", "anna"), names(list));

        Spinner spinner = main.findViewById(R.id.community_spinner);
        // Filter index 1 leaves only anna and index 2 leaves carl and anna. The chosen index is
        // saved as CommunityFilter in the default shared preferences, so 2 is read back.
        spinner.setSelection(1);
        AppDriver.idle();
        assertEquals(List.of("anna"), names(list));
        spinner.setSelection(2);
        AppDriver.idle();
        assertEquals(List.of("carl", "anna"), names(list));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("CommunityFilter", 0));

        // With filter 2 active, row 0 is carl, so the profile that opens is his. It starts on tab
        // 0 of 3, and its total contains his 12.00.
        clickItem(list, 0);
        ActivityController<ProfileActivity> profile = AppDriver.follow(main, ProfileActivity.class);
        open.add(profile);
        ProfileActivity carl = profile.get();
        assertEquals("carl", carl.getTitle().toString());
        TabLayout tabs = carl.findViewById(R.id.activity_profile_tablayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        TextView total = carl.findViewById(R.id.profile_home_statistics_total_savings);
        assertTrue(total.getText().toString(), total.getText().toString().contains("12.00"));

        // anna writes on carl's board
        tabs.getTabAt(1).select();
        AppDriver.idle();
        ((EditText) carl.findViewById(R.id.profile_board_message_entered)).setText("Hi Carl");
        carl.findViewById(R.id.profile_board_button_send).performClick();
        AppDriver.idle();
        // The board written to is carl's (carl.getUid()), and the message's uid field is anna's,
        // the signed-in writer.
        List<DocumentSnapshot> carlsBoard = boardDocs(carl.getUid());
        assertEquals(1, carlsBoard.size());
        assertEquals(uid(), carlsBoard.get(0).getString("uid"));
        // Tab 2 can be selected as well and stays selected after idle.
        tabs.getTabAt(2).select();
        AppDriver.idle();
        assertEquals(2, tabs.getSelectedTabPosition());
    }

    @Test
    public void leavingTheCommunityBeforeItsListArrivesKeepsTheAppRunning() {
        // with no savings yet the cache stays empty, so every screen loads it from Firestore again
        ActivityController<MainActivity> controller = AppDriver.launch();
        open.add(controller);
        MainActivity main = controller.get();
        AppDriver.signIn(main, "anna@example.com", "anna");
        AppDriver.welcomeNotYetStarted(main, "7.50");
        AppDriver.openDrawerEntry(main, R.string.title_community);

        // back from another app, the user goes on to the profile before the list is loaded again
        controller.pause().resume();
        AppDriver.openDrawerEntry(main, R.string.title_profile);
        // Opening the profile right after resume must neither finish MainActivity nor leave the
        // profile without the user's name.
        assertFalse(main.isFinishing());
        assertEquals("anna", text(main, R.id.profile_user_name_text));
    }

    @Test
    public void theBoardOfADeletedAccountClosesInsteadOfCrashing() {
        String bert = signUp("bert@example.com", "5.00").uid;
        signOutAsTheAppDoes();
        MainActivity main = signUp("anna@example.com", "7.50").main;
        selectTab(main, MainActivity.FRAGMENT_INDEX_BOARD);
        writeOnBoard(bert, uid(), "Hi Anna");
        // bert deletes his account as his profile's delete button does: his messages stay
        FirebaseFirestore.getInstance().collection("users").document(bert).delete();
        // bert's user document is gone before anna taps his message, but his board message still
        // refers to his uid.
        AppDriver.idle();

        // Tapping bert's message and confirming opens his profile. With his user document deleted,
        // ProfileActivity must finish itself, which isFinishing shows.
        clickItem(main.findViewById(R.id.profile_board_recycler), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityController<ProfileActivity> profile = AppDriver.follow(main, ProfileActivity.class);
        open.add(profile);
        assertTrue(profile.get().isFinishing());
    }

    @Test
    public void summaryStarOfAProfileOpensTheAchievementDetails() {
        MainActivity main = signUp("anna@example.com", "7.50").main;
        // Adds the custom achievement "Bike" for 5 through the real save menu, so the profile's
        // first achievement star has something to show.
        addCustomAchievement("Bike", "5");

        // anna is the only user here, so row 0 of the community list is her own profile.
        AppDriver.openDrawerEntry(main, R.string.title_community);
        clickItem(main.findViewById(R.id.community_recycler_view), 0);
        ActivityController<ProfileActivity> profile = AppDriver.follow(main, ProfileActivity.class);
        open.add(profile);
        View star = profile.get().findViewById(R.id.profile_home_achievement_1_star_starimage_left);
        assertEquals(View.VISIBLE, star.getVisibility());
        // The left star of the first achievement is visible, and tapping it opens
        // AchievementDetailsActivity, whose title contains "Bike".
        star.performClick();

        ActivityController<AchievementDetailsActivity> details = AppDriver.follow(profile.get(), AchievementDetailsActivity.class);
        open.add(details);
        assertFalse(details.get().isFinishing());
        TextView title = details.get().findViewById(R.id.achievementdetails_card_title);
        assertTrue(title.getText().toString(), title.getText().toString().contains("Bike"));
    }

    @Test
    public void aTurnedProfileLoadsItsPagesAgain() {
        MainActivity main = signUp("anna@example.com", "7.50").main;
        AppDriver.openDrawerEntry(main, R.string.title_community);
        clickItem(main.findViewById(R.id.community_recycler_view), 0);
        ActivityController<ProfileActivity> profile = AppDriver.follow(main, ProfileActivity.class);
        open.add(profile);

        // recreate() destroys and rebuilds the activity, as a rotation does. The rebuilt profile
        // must load its pages again and still show anna's 7.50.
        profile.recreate();
        AppDriver.idle();
        assertFalse(profile.get().isFinishing());
        assertTrue(text(profile.get(), R.id.profile_home_statistics_total_savings).contains("7.50"));
    }

    @Test
    public void ownProfileEditsNameAndStatusShowsLocaleAndLogsOut() {
        MainActivity main = signUp("anna@example.com", "7.50").main;
        AppDriver.openDrawerEntry(main, R.string.title_profile);
        assertEquals("anna@example.com", text(main, R.id.profile_user_email));
        assertEquals("anna", text(main, R.id.profile_user_name_text));
        String locale = text(main, R.id.profile_locale);
        // The locale line is checked for country, language and currency symbol under the default
        // en-US qualifiers, which signUpIn puts back after each change.
        assertTrue(locale, locale.contains("United States") && locale.contains("English") && locale.contains("$"));

        // 60 and 170 characters go in, and both the screen and the user document keep the first 50
        // and 160, so the name and status dialogs cut input to those lengths.
        String longName = repeat('n', 60);
        main.findViewById(R.id.profile_user_name_layout).performClick();
        typeIntoDialogAndConfirm(longName);
        assertEquals(repeat('n', 50), text(main, R.id.profile_user_name_text));
        main.findViewById(R.id.profile_user_status_layout).performClick();
        typeIntoDialogAndConfirm(repeat('s', 170));
        assertEquals(repeat('s', 160), text(main, R.id.profile_user_status_text));
        DocumentSnapshot user = userDoc(uid());
        assertEquals(repeat('n', 50), user.getString("profiledynamic.displayName"));
        assertEquals(repeat('s', 160), user.getString("profiledynamic.status"));

        // Logout finishes MainActivity and leaves no current user; follow then picks up the
        // MainActivity the app starts again.
        main.findViewById(R.id.profile_button_logout).performClick();
        AppDriver.idle();
        assertTrue(main.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        ActivityController<MainActivity> restarted = AppDriver.follow(main, MainActivity.class);
        open.add(restarted);
        // the restarted app asks for a sign-in; bert signs in on the same device
        AppDriver.signIn(restarted.get(), "bert@example.com", "bert");
        AppDriver.welcome(restarted.get(), "5.00");
        AppDriver.openDrawerEntry(restarted.get(), R.string.title_profile);
        assertEquals("bert@example.com", text(restarted.get(), R.id.profile_user_email));
        assertEquals("bert", text(restarted.get(), R.id.profile_user_name_text));
    }

    @Test
    public void deleteAccountRemovesTheUserDocumentAndTheUser() {
        String bert = signUp("bert@example.com", "5.00").uid;
        signOutAsTheAppDoes();
        Signed anna = signUp("anna@example.com", "7.50");
        AppDriver.openDrawerEntry(anna.main, R.string.title_profile);

        // deleteAccount confirms both dialogs. Only anna's user document goes; bert's stays, and
        // the app signs out and finishes.
        deleteAccount(anna.main);

        assertFalse(userDoc(anna.uid).exists());
        assertTrue(userDoc(bert).exists());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(anna.main.isFinishing());
    }

    @Test
    public void boardOfAWriterWhoSignedUpAgainButNotYetSetUpStillStarts() {
        String bert = signUp("bert@example.com", "5.00").uid;
        signOutAsTheAppDoes();
        Signed anna = signUp("anna@example.com", "7.50");
        writeOnBoard(bert, anna.uid, "Hi Anna");
        markReceived(anna.uid);
        selectTab(anna.main, MainActivity.FRAGMENT_INDEX_BOARD);
        signOutAsTheAppDoes();
        // bert deletes his account and signs in again, but leaves at the welcome screen: his
        // document has his profile, but no totals and no settings
        MainActivity again = signIn("bert@example.com");
        AppDriver.openDrawerEntry(again, R.string.title_profile);
        deleteAccount(again);
        // The second signIn after deleting the account creates bert's document again in that
        // incomplete state; he is then signed out without finishing the welcome.
        signIn("bert@example.com");
        signOutAsTheAppDoes();

        // anna's start reads the users who wrote on her board
        MainActivity main = signIn("anna@example.com");
        // All tab fragments being present shows anna's start got past reading bert's incomplete
        // document.
        assertEquals(MainActivity.TAB_FRAGMENTS_COUNT, ((TabLayout) main.findViewById(R.id.tablayout)).getTabCount());
        selectTab(main, MainActivity.FRAGMENT_INDEX_BOARD);
        assertEquals(List.of("Hi Anna"), messages(main.findViewById(R.id.profile_board_recycler)));
    }

    @Test
    public void reLoginWithTheEmailToDeleteDeletesThatAccountOnly() {
        String anna = signUp("anna@example.com", "7.50").uid;
        signOutAsTheAppDoes();

        // signing in as someone else does not delete and starts the app as usual
        Intent intent = AppDriver.context().getPackageManager().getLaunchIntentForPackage(AppDriver.context().getPackageName());
        // Each activity below gets its own copy through new Intent(intent), so both runs start
        // from the same extras without sharing one Intent object.
        intent.putExtra(MainActivity.INTENT_EXTRA_EMAIL_TO_DELETE, "anna@example.com");
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class, new Intent(intent)).setup();
        open.add(other);
        AppDriver.idle();
        AppDriver.signIn(other.get(), "bert@example.com", "bert");
        AppDriver.welcome(other.get(), "5.00");
        // Signing in as bert with anna's address in the extra must not delete anything:
        // MainActivity keeps running and anna's document still exists.
        assertFalse(other.get().isFinishing());
        assertTrue(userDoc(anna).exists());
        signOutAsTheAppDoes();

        // signing in again with the address to delete deletes that account
        ActivityController<MainActivity> relogin = Robolectric.buildActivity(MainActivity.class, new Intent(intent)).setup();
        open.add(relogin);
        AppDriver.idle();
        // Signing in as the address named in INTENT_EXTRA_EMAIL_TO_DELETE deletes that user's
        // document, signs out and finishes the activity, as the three assertions check.
        AppDriver.signIn(relogin.get(), "anna@example.com", "");
        assertFalse(userDoc(anna).exists());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(relogin.get().isFinishing());
    }

    @Test
    public void profilePictureIsPickedCroppedStoredAsThumbnailAndFullImageAndDeleted() throws Exception {
        MainActivity main = signUp("anna@example.com", "7.50").main;
        // Camera and storage permissions are granted up front, and the next assertion expects the
        // edit action to go straight to a chooser started for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppDriver.openDrawerEntry(main, R.string.title_profile);
        main.findViewById(R.id.profile_image_layout).performClick();
        ActivityController<ProfilePictureActivity> controller = AppDriver.follow(main, ProfilePictureActivity.class);
        open.add(controller);
        ProfilePictureActivity picture = controller.get();

        assertTrue(shadowOf(picture).clickMenuItem(R.id.action_profile_edit));
        Intent chooser = shadowOf(picture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri png = writePng(300, 200);
        // Returning the PNG's content Uri as the chooser result makes the picture screen start the
        // crop activity.
        shadowOf(picture).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(png));
        AppDriver.idle();
        ActivityController<CropImageActivity> crop = AppDriver.follow(picture, CropImageActivity.class);
        // Robolectric does not hand one activity's result to another, so the crop activity's
        // result code and intent are passed back to the picture screen with receiveResult.
        shadowOf(picture).receiveResult(crop.getIntent(), shadowOf(crop.get()).getResultCode(), shadowOf(crop.get()).getResultIntent());
        AppDriver.idle();

        // The thumbnail is checked at 100x100, and the full image keeps the 300x200 the crop
        // activity returned.
        assertStoredPicture(uid(), 300, 200);

        assertTrue(shadowOf(picture).clickMenuItem(R.id.action_profile_delete));
        AppDriver.idle();
        // Deleting keeps the thumbnail field but leaves an empty blob, so its byte length is 0
        // rather than the field being absent.
        assertEquals(0, userDoc(uid()).getBlob("profiledynamic.imageThumbnailBlob").toBytes().length);
    }

    // ---- rules ---------------------------------------------------------------------------

    @Test
    public void anImageSharedFromAnotherAppBecomesTheProfilePicture() throws Exception {
        signUp("anna@example.com", "7.50");
        // An ACTION_SEND of type image/png with the picture's content Uri in EXTRA_STREAM is what
        // another app's share sheet delivers.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, writePng(120, 240));
        send.setClassName(AppDriver.context(), ProfilePictureActivity.class.getName());
        // setClassName makes the intent explicit, so resolveActivity only proves
        // ProfilePictureActivity is declared in the manifest.
        assertNotNull(AppDriver.context().getPackageManager().resolveActivity(send, 0));
        ActivityController<ProfilePictureActivity> controller = Robolectric.buildActivity(ProfilePictureActivity.class, send).setup();
        open.add(controller);
        AppDriver.idle();

        // The 120x240 portrait is stored as 100x100 thumbnail and full-size image without going
        // through the crop screen.
        assertStoredPicture(uid(), 120, 240);
        // the screen shows the shared picture, not the one cached before it
        Bitmap shown = ((BitmapDrawable) ((ImageView) controller.get().findViewById(R.id.profile_picture_card_input_image)).getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        assertEquals(240, shown.getHeight());
    }

    // ---- helpers -------------------------------------------------------------------------

    private static final class Signed {
        /**
         * The MainActivity and the uid of the user it signed up, read right after the welcome
         * step.
         */
        final MainActivity main;
        final String uid;

        Signed(MainActivity main, String uid) {
            this.main = main;
            this.uid = uid;
        }
    }

    private Signed signUp(String email, String price) {
        ActivityController<MainActivity> controller = AppDriver.launch();
        open.add(controller);
        AppDriver.signIn(controller.get(), email, email.substring(0, email.indexOf('@')));
        AppDriver.welcome(controller.get(), price);
        // uid() is read after welcome, so it belongs to the user just signed up.
        return new Signed(controller.get(), uid());
    }

    /** A user who has an account: the launcher, then the sign-in. */
    private MainActivity signIn(String email) {
        // Same launch and sign-in as signUp but with no welcome step, so it returns whatever
        // screen the app shows to an existing or half set up account.
        ActivityController<MainActivity> controller = AppDriver.launch();
        open.add(controller);
        AppDriver.signIn(controller.get(), email, email.substring(0, email.indexOf('@')));
        return controller.get();
    }

    /** The profile's delete button and its two confirmations. */
    private static void deleteAccount(MainActivity main) {
        // The second confirmation dialog is only there after the first has been confirmed and idle
        // has run, so the two clicks must stay in this order.
        main.findViewById(R.id.profile_button_delete_profile).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /** A new user on a device set to the given language and country, signed out again. */
    private void signUpIn(String email, String price, String language, String country) {
        Locale before = Locale.getDefault();
        // Both the JVM default locale and Robolectric's resource qualifiers are switched; "de" and
        // "DE" give qualifiers "de-rDE".
        Locale.setDefault(new Locale(language, country));
        RuntimeEnvironment.setQualifiers(language + "-r" + country);
        try {
            signUp(email, price);
            signOutAsTheAppDoes();
        } finally {
            Locale.setDefault(before);
            RuntimeEnvironment.setQualifiers("en-rUS");
        }
    }

    /** What ProfileFragment's logout does, and the app's screens closed. */
    private void signOutAsTheAppDoes() {
        // Signs out first, then cancels the notification workers and clears the cache, so nothing
        // of the old user is left when its activities are destroyed.
        FirebaseAuth.getInstance().signOut();
        NotificationWorkerHelper.cancelExistingWorkerTasks(AppDriver.context());
        CacheUpdater.clearCache();
        for (ActivityController<?> controller : open) {
            controller.pause().stop().destroy();
        }
        // Emptying the list keeps the next signOutAsTheAppDoes from destroying the same
        // controllers a second time.
        open.clear();
        AppDriver.idle();
    }

    private static String uid() {
        // Throws a NullPointerException if nobody is signed in, so call it only after a sign-in.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static void selectTab(MainActivity main, int index) {
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(index).select();
        AppDriver.idle();
    }

    private static void clickItem(RecyclerView list, int position) {
        // Board rows are clicked on their board_message_parent view; rows without one, such as
        // community rows, are clicked on the row itself.
        View item = AchievementsTest.row(list, position).itemView;
        View parent = item.findViewById(R.id.board_message_parent);
        (parent != null ? parent : item).performClick();
        AppDriver.idle();
    }

    private static List<String> messages(RecyclerView board) {
        List<String> result = new ArrayList<>();
        // Reads the adapter's items rather than bound views, so the list order is the adapter's
        // order whether or not rows are laid out.
        for (ProfileMessageData message : ((MyBoardMessagesRecyclerViewAdapter) board.getAdapter()).getItems()) {
            result.add(message.getMessage());
        }
        return result;
    }

    /** The names the ranking shows, each followed by the user's country flag. */
    private static List<String> names(RecyclerView list) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            String name = ((TextView) AchievementsTest.row(list, i).itemView.findViewById(R.id.community_user_name)).getText().toString();
            // Keeps the text before the first space, so a row showing carl followed by his flag
            // gives "carl".
            result.add(name.split(" ")[0]);
        }
        return result;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String repeat(char c, int n) {
        // A new char array holds only '\0', so replacing it yields n copies of c; repeat('n', 3)
        // gives "nnn".
        return new String(new char[n]).replace('\0', c);
    }

    private static void typeIntoDialogAndConfirm(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Searches the dialog's whole view tree, so the input is found wherever the dialog layout
        // nests it.
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void writeOnBoard(String fromUid, String boardUid, String text) {
        // The timestamp is in seconds, one ahead of now, so the message is later than anything
        // sent earlier in the same second.
        ProfileMessageData message = new ProfileMessageData(System.currentTimeMillis() / 1000 + 1, fromUid, text);
        BoardMessagesDbHelper.getInstance().insertEntry(message, boardUid, AppDriver.MUST_SUCCEED);
        AppDriver.idle();
    }

    /** What the board worker does when a message reaches the user's device. */
    private static void markReceived(String boardUid) {
        for (DocumentSnapshot doc : boardDocs(boardUid)) {
            // Only messages not yet marked received, with receivedTimestamp 0, get the current
            // epoch second.
            if (doc.getLong("receivedTimestamp") == 0) {
                BoardMessagesDbHelper.getBoardMessagesCollection(FirebaseFirestore.getInstance(), boardUid).document(doc.getId())
                        .update("receivedTimestamp", System.currentTimeMillis() / 1000);
            }
        }
        AppDriver.idle();
    }

    private static List<DocumentSnapshot> boardDocs(String uid) {
        // getResult throws while the task is incomplete, so the query must have finished during
        // idle before it is read.
        com.google.android.gms.tasks.Task<com.google.firebase.firestore.QuerySnapshot> task =
                BoardMessagesDbHelper.getBoardMessagesCollection(FirebaseFirestore.getInstance(), uid).get();
        AppDriver.idle();
        return task.getResult().getDocuments();
    }

    private static DocumentSnapshot userDoc(String uid) {
        // A missing document still gives a snapshot, with exists() false, which the delete tests
        // rely on.
        com.google.android.gms.tasks.Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection("users").document(uid).get();
        AppDriver.idle();
        return task.getResult();
    }

    private void addCustomAchievement(String description, String amount) {
        // Started from an explicit intent rather than from a screen, then saved through the
        // activity's own save menu item.
        ActivityController<CustomAchievementActivity> controller = Robolectric.buildActivity(CustomAchievementActivity.class,
                new Intent(AppDriver.context(), CustomAchievementActivity.class)).setup();
        open.add(controller);
        AppDriver.idle();
        ((EditText) controller.get().findViewById(R.id.addcustomachievement_card_input_description)).setText(description);
        ((EditText) controller.get().findViewById(R.id.addcustomachievement_card_input_amount)).setText(amount);
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_custom_achievement_save));
        AppDriver.idle();
    }

    /**
     * A PNG as a gallery app hands it out, behind a content Uri. (A file Uri would need the JVM
     * option --add-opens java.base/java.io=ALL-UNNAMED for Robolectric to close its descriptor.)
     */
    private static Uri writePng(int width, int height) throws Exception {
        // A solid-colour ARGB_8888 bitmap of the requested size, saved as a lossless PNG in the
        // cache directory, for example picked-300x200.png.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        File file = new File(AppDriver.context().getCacheDir(), "picked-" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://com.example.gallery/images/" + width + "x" + height);
        // Every open of the Uri gets a new FileInputStream, so the picture can be read more than
        // once; an IOException is rethrown as AssertionError because the supplier cannot throw
        // checked exceptions.
        shadowOf(AppDriver.context().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        return uri;
    }

    /** The document keeps a 100x100 thumbnail and the image collection the full picture. */
    private static void assertStoredPicture(String uid, int width, int height) {
        // Whatever the input size, the thumbnail blob in the user document decodes to 100x100.
        Blob thumbnail = userDoc(uid).getBlob("profiledynamic.imageThumbnailBlob");
        Bitmap thumb = BitmapFactory.decodeByteArray(thumbnail.toBytes(), 0, thumbnail.toBytes().length);
        assertEquals(100, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
        // The full image sits in the profileimage subcollection under document fullimage, field
        // fullimage, and must decode to the given width and height.
        com.google.android.gms.tasks.Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection("users").document(uid)
                .collection("profileimage").document("fullimage").get();
        AppDriver.idle();
        Blob full = task.getResult().getBlob("fullimage");
        Bitmap image = BitmapFactory.decodeByteArray(full.toBytes(), 0, full.toBytes().length);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }
}
