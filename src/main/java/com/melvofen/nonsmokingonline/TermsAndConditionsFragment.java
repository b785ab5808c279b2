package com.melvofen.nonsmokingonline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shows the terms and conditions (drawer entry FRAGMENT_INDEX_TERMS_AND_CONDITIONS).
 */
public class TermsAndConditionsFragment extends Fragment implements IMenuFragment {

    public TermsAndConditionsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The text is set in the layout from the string resources.
        return inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
    }

    @Override
    public int getFragmentTitleId() {
        return R.string.title_terms_and_conditions;
    }
}
