package com.melvofen.nonsmokingonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.firebase.ui.auth.SignInActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.data.BoardMessagesDbHelper;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;
import com.melvofen.nonsmokingonline.data.DonationDataDbHelper;
import com.melvofen.nonsmokingonline.data.OnInsertEntryResultListener;
import com.melvofen.nonsmokingonline.data.TransfersDbHelper;
import com.melvofen.nonsmokingonline.data.UsersDbHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Drives the app the way a user does: the launcher intent, the sign-in screen, the welcome
 * screen, and the results that Android would hand from one activity to the next.
 */
public final class AppDriver {

    /** For writes that a test makes as another device would: they must succeed. */
    public static final OnInsertEntryResultListener MUST_SUCCEED = new OnInsertEntryResultListener() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(Exception e) {
            throw new AssertionError(e);
        }
    };

    private AppDriver() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The process outlives a test under Robolectric: start each test with no data and no user. */
    public static void reset() {
        FirebaseFirestore.getInstance().clearPersistence();
        FirebaseAuth.getInstance().signOut();
        CacheUpdater.clearCache();
        for (Class<?> helper : new Class<?>[]{TransfersDbHelper.class, UsersDbHelper.class,
                BoardMessagesDbHelper.class, CustomAchievementsDbHelper.class, DonationDataDbHelper.class}) {
            setStatic(helper, "instance", null);
        }
        setStatic(FirebaseUpdater.class, "dbOperationOngoing", false);
        ((List<?>) getStatic(FirebaseUpdater.class, "pendingListeners")).clear();
        ((List<?>) getStatic(CacheUpdater.class, "cacheUpdateListeners")).clear();
        // Android creates the manifest's providers at the start of the process; this one
        // initialises WorkManager for the new application
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        // androidx.startup remembers what it initialised; a new process would start without that
        setStatic(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class);
        idle();
    }

    /** Runs what is due on the main looper, animations and delayed posts included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    public static ActivityController<MainActivity> launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Starts the activity that the given one asked for, as Android would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
        Intent intent = next != null ? shadowOf(from).getNextStartedActivityForResult().intent : shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(intent)).setup();
        idle();
        return controller;
    }

    /** Hands the result of a finished activity back to the one that started it. */
    public static void returnResult(Activity to, Activity finished, Intent startIntent) {
        shadowOf(to).receiveResult(startIntent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Signs in through the sign-in stand-in that MainActivity opened. */
    public static void signIn(MainActivity main, String email, String name) {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, new Intent(intent)).setup().get();
        ((EditText) signIn.findViewById(SignInActivity.ID_EMAIL)).setText(email);
        ((EditText) signIn.findViewById(SignInActivity.ID_DISPLAY_NAME)).setText(name);
        signIn.findViewById(SignInActivity.ID_OK).performClick();
        idle();
        returnResult(main, signIn, intent);
    }

    /** Fills the first-run setup with a price and the "today" start, and returns to MainActivity. */
    public static void welcome(MainActivity main, String price) {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(intent)).setup().get();
        ((EditText) welcome.findViewById(R.id.welcome_input_packageprice)).setText(price);
        welcome.findViewById(R.id.welcome_button_apply).performClick();
        idle();
        returnResult(main, welcome, intent);
    }

    /** The first-run setup answered with "not yet started": no daily savings, no transfers. */
    public static void welcomeNotYetStarted(MainActivity main, String price) {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(intent)).setup().get();
        ((EditText) welcome.findViewById(R.id.welcome_input_packageprice)).setText(price);
        ((RadioButton) welcome.findViewById(R.id.welcome_radio_notyet)).setChecked(true);
        welcome.findViewById(R.id.welcome_button_apply).performClick();
        idle();
        returnResult(main, welcome, intent);
    }

    /** A new user from the launcher to the summary. */
    public static MainActivity startAsNewUser(String email, String price) {
        MainActivity main = launch().get();
        signIn(main, email, email.substring(0, email.indexOf('@')));
        welcome(main, price);
        // the sign-in and welcome screens are done: what follow() takes next is started later
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Opens the drawer and taps the entry with this title, as a user does. */
    public static void openDrawerEntry(MainActivity main, int titleId) {
        shadowOf(main).clickMenuItem(android.R.id.home);
        MenuBuilder menu = (MenuBuilder) ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(main.getString(titleId))) {
                menu.performItemAction(menu.getItem(i), 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + main.getString(titleId));
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // view animations would start at their first frame: show the state they end in
        endAnimations(root);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void endAnimations(View view) {
        if (view.getAnimation() != null) {
            view.getAnimation().setStartTime(-10_000_000L);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
