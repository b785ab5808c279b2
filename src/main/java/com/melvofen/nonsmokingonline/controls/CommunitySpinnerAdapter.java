/*
 * Supplies a fixed three-entry spinner for the community filter: worldwide, the user's country and
 * the user's currency. Each item is just its position. Each row is a new EmojiTextView holding an
 * icon, a tab and a localized label. A tab stop 40 dp wide lines the labels up even when the icons
 * differ in width.
 */
package com.melvofen.nonsmokingonline.controls;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TabStopSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import androidx.emoji.widget.EmojiTextView;

import com.melvofen.nonsmokingonline.MyCommunityRecyclerViewAdapter;
import com.melvofen.nonsmokingonline.R;
import com.melvofen.nonsmokingonline.util.LocaleHelper;

import java.text.NumberFormat;

public class CommunitySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private final Context activity;

    public CommunitySpinnerAdapter(Context context) {
        activity = context;
    }

    public int getCount() {
        // The count of 3 matches the three switch cases in generateView. A higher index would
        // match no case and produce an empty title.
        return 3;
    }

    public Object getItem(int i) {
        // The item is the position itself, boxed as an Integer, so callers choose the filter by
        // index.
        return i;
    }

    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {

       return generateView(position);
    }

    @Override public View getView(int i, View view, ViewGroup viewGroup) {
        return generateView(i);
    }

    private View generateView(int index) {
        EmojiTextView textView = new EmojiTextView(activity);
        textView.setPadding(20, 2, 20, 2);
        textView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int)(40 * activity.getResources().getDisplayMetrics().density)
        ));
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setTextSize(20);

        String itemTitle = "";

        switch (index) {
            case 0:
                //Worldwide
                itemTitle += "\uD83C\uDF0D";
                itemTitle += "\t" + activity.getResources().getString(R.string.community_filter_worldwide);
                break;
            case 1:
                //Country
                itemTitle += MyCommunityRecyclerViewAdapter.localeToEmojiFlag(LocaleHelper.getLocaleWrapper(activity).getCountry());
                itemTitle += "\t" + activity.getResources().getString(R.string.community_filter_country);
                break;
            case 2:
                //Currency
                itemTitle += NumberFormat.getCurrencyInstance().getCurrency().getSymbol();
                itemTitle += "\t" + activity.getResources().getString(R.string.community_filter_currency);
                break;
        }

        SpannableString ss = new SpannableString(itemTitle);
        // Tab stops every 40 dp; at density 3 that is 120 px. Every label therefore starts at the
        // same x as long as the icon is narrower than the stop.
        int widthPixels = (int)(40 * activity.getResources().getDisplayMetrics().density);
        ss.setSpan(new TabStopSpan.Standard(widthPixels), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);

        return textView;
    }
}
