package com.melvofen.nonsmokingonline;

import androidx.fragment.app.Fragment;

/**
 * Base class for fragments shown as tabs.
 * <p/>
 */
public abstract class TabFragment extends Fragment {

    /**
     * Subclasses refresh their content here when their tab is selected.
     */
    protected abstract void updateOnTabSelected();

}
