/*
 * Builds the help screen's paragraphs from string resources, mixing plain text with inline icons
 * and tappable titles. Each paragraph is assembled in a fresh SpannableStringBuilder.
 * addFragmentLinkSpan adds a tappable title, optionally preceded by a tappable icon, that asks
 * MainActivity to switch fragments. addImageSpan draws an icon over placeholder text, and
 * applyStringBuilderToTextView sets the result with LinkMovementMethod so taps reach the
 * ClickableSpans. One paragraph is split from a single string with REGEX_TO_SPLIT so that icons
 * can take the place of the bracketed markers inside it.
 */
package com.melvofen.nonsmokingonline;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class HelpFragment extends Fragment implements IMenuFragment {
    /**
     * Matches a whitespace character, a bracketed marker of one to five characters and an optional
     * trailing whitespace character; split drops the marker. Example: "a [x] b [yy] c" splits into
     * "a", "b" and "c". Longer markers are not matched.
     */
    private final static String REGEX_TO_SPLIT = "\\s\\[.{1,5}\\]\\s?";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);

        TextView settingsTextView = rootView.findViewById(R.id.help_text_settings);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getResources().getString(R.string.help_paragraph_settings_part_1));
        addFragmentLinkSpan(settingsTextView, builder, R.string.title_settings, R.drawable.settings, MainActivity.FRAGMENT_INDEX_SETTINGS);
        builder.append(getResources().getString(R.string.help_paragraph_settings_part_2));
        addImageSpan(settingsTextView, builder, R.drawable.plus1_text);
        builder.append(getResources().getString(R.string.help_paragraph_settings_part_3));
        applyStringBuilderToTextView(settingsTextView, builder);

        TextView homeTextView = rootView.findViewById(R.id.help_text_home);
        builder = new SpannableStringBuilder();
        builder.append(getResources().getString(R.string.help_paragraph_home_part_1));
        addFragmentLinkSpan(homeTextView, builder, R.string.title_summary, R.drawable.baseline_home_white_24, MainActivity.FRAGMENT_INDEX_SUMMARY);
        // The home text must contain four matching markers so that split yields five pieces; with
        // fewer, the index accesses below throw ArrayIndexOutOfBoundsException. The pieces are
        // interleaved with four icons in a fixed order.
        String[] splitStr = getResources().getString(R.string.help_paragraph_home_part_2).split(REGEX_TO_SPLIT);
        builder.append(splitStr[0]);
        addImageSpan(homeTextView, builder, R.drawable.plus1_text);
        builder.append(splitStr[1]);
        addImageSpan(homeTextView, builder, R.drawable.baseline_pause_circle_outline_white_36);
        builder.append(splitStr[2]);
        addImageSpan(homeTextView, builder, R.drawable.baseline_play_circle_outline_white_36);
        builder.append(splitStr[3]);
        addImageSpan(homeTextView, builder, R.drawable.baseline_share_white_48);
        builder.append(splitStr[4]);
        applyStringBuilderToTextView(homeTextView, builder);

        TextView communityTextView = rootView.findViewById(R.id.help_text_community);
        builder = new SpannableStringBuilder();
        builder.append(getResources().getString(R.string.help_paragraph_community_part_1));
        addFragmentLinkSpan(communityTextView, builder, R.string.title_community, R.drawable.baseline_people_alt_white_24, MainActivity.FRAGMENT_INDEX_COMMUNITY);
        builder.append(getResources().getString(R.string.help_paragraph_community_part_2));
        applyStringBuilderToTextView(communityTextView, builder);

        TextView achievementsTextView = rootView.findViewById(R.id.help_text_achievements);
        builder = new SpannableStringBuilder();
        builder.append(getResources().getString(R.string.help_paragraph_achievements_part_1));
        // An image id of 0 gives a text-only link preceded by a space.
        addFragmentLinkSpan(achievementsTextView, builder, R.string.title_achievements, 0, MainActivity.FRAGMENT_INDEX_ACHIEVEMENTS);
        builder.append(getResources().getString(R.string.help_paragraph_achievements_part_2)).append(" ");
        String countriesCurrencies = getResources().getString(R.string.help_paragraph_achievements_part_3);
        builder.append(countriesCurrencies);
        // The span starts at the length minus the just-appended text's length, so it covers
        // exactly that text. Tapping it shows the countries-and-currencies string as a long toast
        // instead of switching fragments.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull final View widget) {
                Toast.makeText(widget.getContext(), getResources().getString(R.string.help_countries_and_currencies), Toast.LENGTH_LONG).show();

            }
        },builder.length() - countriesCurrencies.length(),builder.length(), 0);
        builder.append(getResources().getString(R.string.help_paragraph_achievements_part_4));
        addFragmentLinkSpan(achievementsTextView, builder, R.string.title_customachievements, 0, MainActivity.FRAGMENT_INDEX_CUSTOMACHIEVEMENTS);
        builder.append(getResources().getString(R.string.help_paragraph_achievements_part_5));
        // The achievements screen is linked a second time from this paragraph.
        addFragmentLinkSpan(achievementsTextView, builder, R.string.title_achievements, 0, MainActivity.FRAGMENT_INDEX_ACHIEVEMENTS);
        builder.append(getResources().getString(R.string.help_paragraph_achievements_part_6));
        applyStringBuilderToTextView(achievementsTextView, builder);

        TextView historyTextView = rootView.findViewById(R.id.help_text_history);
        builder = new SpannableStringBuilder();
        builder.append(getResources().getString(R.string.help_paragraph_history_part_1));
        addFragmentLinkSpan(historyTextView, builder, R.string.title_transfers, 0, MainActivity.FRAGMENT_INDEX_TRANSFERS);
        builder.append(getResources().getString(R.string.help_paragraph_history_part_2));
        addFragmentLinkSpan(historyTextView, builder, R.string.title_charts, 0, MainActivity.FRAGMENT_INDEX_CHARTS);
        builder.append(getResources().getString(R.string.help_paragraph_history_part_3));
        applyStringBuilderToTextView(historyTextView, builder);

        TextView dbManagementTextView = rootView.findViewById(R.id.help_text_preappsavings);
        builder = new SpannableStringBuilder();
        builder.append(getResources().getString(R.string.help_paragraph_preappsavings_part_1));
        addFragmentLinkSpan(dbManagementTextView, builder, R.string.title_dbmanagement, R.drawable.baseline_account_balance_wallet_white_24, MainActivity.FRAGMENT_INDEX_DB_MANAGEMENT);
        builder.append(getResources().getString(R.string.help_paragraph_preappsavings_part_2));
        applyStringBuilderToTextView(dbManagementTextView, builder);

        TextView widgetsTextView = rootView.findViewById(R.id.help_text_widgets);
        builder = new SpannableStringBuilder();
        builder.append(getResources().getString(R.string.help_paragraph_widgets_part_1));
        addFragmentLinkSpan(widgetsTextView, builder, R.string.title_widgets, R.drawable.baseline_widgets_white_24,MainActivity.FRAGMENT_INDEX_WIDGETS);
        builder.append(getResources().getString(R.string.help_paragraph_widgets_part_2));
        applyStringBuilderToTextView(widgetsTextView, builder);

        TextView feedbackTextView = rootView.findViewById(R.id.help_text_feedback);
        builder = new SpannableStringBuilder();
        builder.append(getResources().getString(R.string.help_paragraph_feedback_part_1));
        addImageSpan(feedbackTextView, builder, R.drawable.outline_feedback_white_48);
        builder.append(getResources().getString(R.string.help_paragraph_feedback_part_2));
        applyStringBuilderToTextView(feedbackTextView, builder);

        return rootView;
    }

    /**
     * Appends an optional icon and then the title text, each opening the fragment at
     * fragmentOrderIndex through MainActivity, followed by a trailing space. A zero
     * resourceIdImage skips the icon and appends a space instead, so the title stays separated
     * from the text before it.
     */
    private void addFragmentLinkSpan(TextView textView, SpannableStringBuilder builder, int resourceIdText, int resourceIdImage, final int fragmentOrderIndex) {

        if (resourceIdImage != 0) {
            addImageSpan(textView, builder, resourceIdImage);
            // After addImageSpan the builder ends with a space, "img" and one non-breaking space.
            // The range from length - 4 to length - 1 therefore covers exactly the three
            // placeholder characters under the icon, which makes the icon itself tappable.
            builder.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(@NonNull final View widget) {
                                    ((MainActivity)getActivity()).selectItem(fragmentOrderIndex);
                                }
                            },
                    builder.length() - 4, builder.length() - 1, 0);
        } else {
            builder.append(" ");
        }

        String str = getResources().getString(resourceIdText);
        builder.append(str);
        // The range is computed right after appending, so it covers only the title and not the
        // trailing space added next.
        builder.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull final View widget) {
                                ((MainActivity)getActivity()).selectItem(fragmentOrderIndex);
                            }
                        },
                        builder.length() - str.length(), builder.length(), 0);

        builder.append(" ");
    }

    /**
     * "img" is a placeholder that the ImageSpan draws over. The icon is one line high and its
     * width is the line height times widthScaleFactor.
     */
    private void addImageSpan(TextView textView, SpannableStringBuilder builder, int resourceId, float widthScaleFactor) {
        // The leading space keeps the icon apart from the preceding text.
        builder.append(" ").append("img");
        Drawable drawable = ContextCompat.getDrawable(getActivity(), resourceId);
        // The bounds use the TextView's line height so the icon follows the text size; with the
        // default factor of 1 the icon is square.
        drawable.setBounds(0, 0, (int) (textView.getLineHeight() * widthScaleFactor), textView.getLineHeight());
        builder.setSpan(new ImageSpan(drawable), builder.length() - "img".length(), builder.length(), 0);
        // Keeps the icon on the same line as the text that follows it.
        builder.append("\u00A0"); // non-breaking space
    }

    /**
     * Square icon, one line high.
     */
    private void addImageSpan(TextView textView, SpannableStringBuilder builder, int resourceId) {
        addImageSpan(textView, builder, resourceId, 1f);
    }

    /**
     * Without LinkMovementMethod the ClickableSpans would be displayed but would not react to
     * taps.
     */
    private void applyStringBuilderToTextView(TextView textView, SpannableStringBuilder builder) {
        textView.setText(builder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public int getFragmentTitleId() {
        return R.string.title_help;
    }
}
