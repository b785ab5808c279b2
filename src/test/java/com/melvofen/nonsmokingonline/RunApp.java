/*
 * Drives the whole app once in Robolectric, rendering with native graphics on a 360 by 640 dp
 * screen, as a single test method that records a picture after each step. Activities the app
 * starts for a result are not run on their own. Each one is built by hand from the recorded
 * intent, filled in, and its result handed back to the main activity, so the steps must keep the
 * order shown.
 */
package com.melvofen.nonsmokingonline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;

import com.firebase.ui.auth.SignInActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the app through the launcher intent, signs in with
 * -Demail/-Dname, sets it up with -Dprice, walks every tab and drawer screen and books a +1,
 * saving a screenshot of each screen under target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RunApp {

    @Test
    public void run() throws Exception {
        AppDriver.reset();
        MainActivity main = AppDriver.launch().get();
        AppDriver.screenshot(main, "00-start");

        // Taking the recorded sign-in intent removes it from the queue, so the peek below sees
        // only what the app asks for afterwards.
        Intent signInIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, new Intent(signInIntent)).setup().get();
        ((EditText) signIn.findViewById(SignInActivity.ID_EMAIL)).setText(System.getProperty("email", "you@example.com"));
        ((EditText) signIn.findViewById(SignInActivity.ID_DISPLAY_NAME)).setText(System.getProperty("name", "You"));
        AppDriver.screenshot(signIn, "01-sign-in");
        signIn.findViewById(SignInActivity.ID_OK).performClick();
        AppDriver.idle();
        // Hands the sign-in screen's result back to the main activity; whether the welcome step
        // below runs depends on what that triggers.
        AppDriver.returnResult(main, signIn, signInIntent);

        // The welcome step runs only when the main activity has asked for another activity after
        // sign-in; otherwise the price property goes unused.
        if (shadowOf(main).peekNextStartedActivityForResult() != null) {
            Intent welcomeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(welcomeIntent)).setup().get();
            ((EditText) welcome.findViewById(R.id.welcome_input_packageprice)).setText(System.getProperty("price", "7.50"));
            AppDriver.screenshot(welcome, "02-welcome");
            welcome.findViewById(R.id.welcome_button_apply).performClick();
            AppDriver.idle();
            AppDriver.returnResult(main, welcome, welcomeIntent);
        }
        AppDriver.screenshot(main, "03-summary");

        main.findViewById(R.id.main_floating_plusone).performClick();
        AppDriver.idle();
        AppDriver.screenshot(main, "04-summary-after-plus-one");

        ViewPager pager = main.findViewById(R.id.viewpager);
        // Starts at tab 1 because the pager is still on its first page for the shots above; the
        // page title goes into the file name.
        for (int tab = 1; tab < MainActivity.TAB_FRAGMENTS_COUNT; tab++) {
            pager.setCurrentItem(tab);
            AppDriver.idle();
            AppDriver.screenshot(main, "05-tab-" + tab + "-" + pager.getAdapter().getPageTitle(tab));
        }

        Menu drawer = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        // Starts at item 1, so the drawer's first entry is not opened; the cast to MenuBuilder is
        // needed because Menu itself cannot fire an item the way a tap does.
        for (int item = 1; item < drawer.size(); item++) {
            ((MenuBuilder) drawer).performItemAction(drawer.getItem(item), 0);
            AppDriver.idle();
            AppDriver.screenshot(main, "06-drawer-" + item + "-" + drawer.getItem(item).getTitle());
        }
        System.out.println("Screenshots in target/screens/");
    }
}
