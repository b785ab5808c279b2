package com.melvofen.nonsmokingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void setUp() {
        AppDriver.reset();
    }

    @Test
    public void newUserSignsInSetsUpAndSeesTheSummary() {
        MainActivity main = AppDriver.startAsNewUser("anna@example.com", "7.50");

        TabLayout tabs = main.findViewById(R.id.tablayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(6, tabs.getTabCount());
        // "today" books one regular entry at the price
        assertEquals(1, DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries.size());
        TextView total = main.findViewById(R.id.main_statistics_total_savings);
        assertTrue(total.getText().toString(), total.getText().toString().contains("7.50"));
    }
}
