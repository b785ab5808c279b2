/*
 * A Robolectric test that reaches the custom achievement form and its preset list the way a user
 * does: it picks a tab, taps the floating button and taps a preset tile. Then it checks the filled
 * form, saves through the menu and reads the stored entry from the achievements cache. AppDriver
 * resets the app before each test and follows the started activity.
 */
package com.melvofen.nonsmokingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Issue 3: the classes written anew (BaseActivity, MyPresetItemsRecyclerViewAdapter) as the user
 * reaches them. TermsAndConditionsFragment and PrivacyPolicyFragment are reached through the
 * drawer in ResourcesWalkTest.everyDrawerEntryShowsItsScreenWithItsTitle.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingClassesTest {

    @Before
    public void setUp() {
        AppDriver.reset();
    }

    @Test
    public void tappingAPresetTileFillsTheNewCustomAchievementAndSavesIt() {
        MainActivity main = AppDriver.startAsNewUser("preset@example.com", "6.00");

        // Fills and saves the form, and returns the id of the only custom achievement in the
        // cache.
        String id = addPresetCustomAchievement(main);

        CustomAchievementData saved = AchievementsCacheHolder.Instance.CustomAchievementCache.allCustomAchievementEntries.get(0);
        assertEquals(id, saved.id);
        assertEquals(main.getString(R.string.achievement_preset_cinema), saved.description);
        // en-US scales the cinema's 20 by 1.15 to 23, rounded down to a multiple of 5
        assertEquals(20.0f, saved.amount, 0.001f);
        assertNotNull(saved.image);
    }

    /**
     * Opens the custom achievements tab, taps its floating button, taps the first preset tile
     * (the cinema), checks the form it fills and saves it; returns the new entry's id.
     */
    private static String addPresetCustomAchievement(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tablayout);
        // Selects the custom achievements tab first, so the floating add button belongs to the
        // shown screen.
        tabs.getTabAt(MainActivity.FRAGMENT_INDEX_CUSTOMACHIEVEMENTS).select();
        AppDriver.idle();
        main.findViewById(R.id.main_floating_add_customachievement).performClick();
        // Starts the activity that MainActivity launched and returns its controller.
        CustomAchievementActivity form = AppDriver.follow(main, CustomAchievementActivity.class).get();

        RecyclerView presets = form.findViewById(R.id.addcustomachievement_preset_recyclerview);
        // The list holds 15 presets, and position 0 is the cinema tile.
        assertEquals(15, presets.getAdapter().getItemCount());
        RecyclerView.ViewHolder cinema = presets.findViewHolderForAdapterPosition(0);
        assertEquals(form.getString(R.string.achievement_preset_cinema),
                ((TextView) cinema.itemView.findViewById(R.id.preset_item_title)).getText().toString());
        cinema.itemView.performClick();

        assertEquals(form.getString(R.string.achievement_preset_cinema),
                ((EditText) form.findViewById(R.id.addcustomachievement_card_input_description)).getText().toString());
        assertEquals("20.00", ((EditText) form.findViewById(R.id.addcustomachievement_card_input_amount)).getText().toString());
        // After choosing a preset the image picker layout is hidden, yet the saved entry still
        // carries an image.
        assertEquals(View.GONE, form.findViewById(R.id.addcustomachievement_card_input_selectimagelayout).getVisibility());

        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(form).clickMenuItem(R.id.action_custom_achievement_save));
        AppDriver.idle();
        assertTrue(form.isFinishing());
        List<CustomAchievementData> entries = AchievementsCacheHolder.Instance.CustomAchievementCache.allCustomAchievementEntries;
        // The store was empty before, so the single entry is the one just saved.
        assertEquals(1, entries.size());
        return entries.get(0).id;
    }
}
