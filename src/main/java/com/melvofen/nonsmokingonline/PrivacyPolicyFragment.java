package com.melvofen.nonsmokingonline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shows the privacy policy (drawer entry FRAGMENT_INDEX_PRIVACY_POLICY).
 */
public class PrivacyPolicyFragment extends Fragment implements IMenuFragment {

    public PrivacyPolicyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The text is set in the layout from the string resources.
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
    }

    @Override
    public int getFragmentTitleId() {
        return R.string.title_privacy_policy;
    }
}
