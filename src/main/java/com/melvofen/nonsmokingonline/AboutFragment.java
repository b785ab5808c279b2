/*
 * Builds the About screen from string resources in onCreateView. Two paragraphs each get one
 * tappable phrase: one switches the host activity to its donate entry, the other opens a store
 * listing through an ACTION_VIEW intent. A version line adds the build date and the current
 * country, language and currency symbol. getFragmentTitleId supplies the title resource required
 * by IMenuFragment.
 */
package com.melvofen.nonsmokingonline;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvofen.nonsmokingonline.util.LocaleHelper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A {@link Fragment} subclass.
 */
public class AboutFragment extends Fragment implements IMenuFragment {

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_about, container, false);

        // Each paragraph is assembled as before-text, a space, the link text, a space and
        // after-text, and only the link text carries the span.
        final TextView aboutParagraphAppPart3TextView = view.findViewById(R.id.about_paragraph_app_part_3);
        SpannableStringBuilder part3String = new SpannableStringBuilder();
        part3String.append(getResources().getString(R.string.about_paragraph_app_part_3_before_link));
        part3String.append(" ");
        String donateText = getResources().getString(R.string.about_paragraph_app_part_3_donate_link);
        part3String.append(donateText);
        // The span range is taken right after the link is appended, so the end is the current
        // length and the start is that minus the link length. For example, a 20-character prefix
        // plus one space plus a 6-character link gives a span from 21 to 27.
        part3String.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View textView) {
                ((MainActivity) getActivity()).selectItem(MainActivity.FRAGMENT_INDEX_DONATE); //select the donate fragment (which is in the menu drawer)
            }
        }, part3String.length() - donateText.length(), part3String.length(), 0);
        part3String.append(" ");
        part3String.append(getResources().getString(R.string.about_paragraph_app_part_3_after_link));
        aboutParagraphAppPart3TextView.setText(part3String);
        // LinkMovementMethod routes taps to ClickableSpan.onClick; without it the spans show but
        // ignore touches.
        aboutParagraphAppPart3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView aboutParagraphAppPart4TextView = view.findViewById(R.id.about_paragraph_app_part_4);
        SpannableStringBuilder part4String = new SpannableStringBuilder();
        part4String.append(getResources().getString(R.string.about_paragraph_app_part_4_before_link));
        part4String.append(" ");
        String appLinkText = getResources().getString(R.string.about_paragraph_app_part_4_app_link);
        part4String.append(appLinkText);
        part4String.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View textView) {
                // Uses the market: scheme, so startActivity throws ActivityNotFoundException if no
                // installed app handles it.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melvofen.nonsmokingsavesmoney")));
            }
        }, part4String.length() - appLinkText.length(), part4String.length(), 0);
        part4String.append(" ");
        part4String.append(getResources().getString(R.string.about_paragraph_app_part_4_after_link));
        aboutParagraphAppPart4TextView.setText(part4String);
        aboutParagraphAppPart4TextView.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView aboutVersionTextView = view.findViewById(R.id.about_version);
        // Hard-coded version text, then BuildConfig.buildTime formatted with the default locale's
        // default date style, ending in a newline so the locale details start on their own line.
        String versionText = getResources().getString(R.string.about_version) + " 1.3.5, "
                + getResources().getString(R.string.about_timestamp) + " "+ SimpleDateFormat.getDateInstance().format(BuildConfig.buildTime) + "\n";

        // Country and language come from LocaleHelper's locale for the activity, while the
        // currency symbol comes from NumberFormat's default locale, so the two parts can disagree
        // when those locales differ.
        Locale currentLocale = LocaleHelper.getLocaleWrapper(getActivity());
        versionText += (getResources().getString(R.string.about_locale_intro) + " "
                + getResources().getString(R.string.about_locale_country) + " = " + currentLocale.getCountry() + ", "
                + getResources().getString(R.string.about_locale_language) + " = " + currentLocale.getLanguage() + ", "
                + getResources().getString(R.string.about_locale_currency) + " = " + NumberFormat.getCurrencyInstance().getCurrency().getSymbol());

        aboutVersionTextView.setText(versionText);

        return view;
    }

    @Override
    public int getFragmentTitleId() {
        // Title resource returned through IMenuFragment.
        return R.string.title_about;
    }
}
