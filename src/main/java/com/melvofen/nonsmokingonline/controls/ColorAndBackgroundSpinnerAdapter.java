/*
 * Builds spinner rows that preview one text color over one background for each pair in the list
 * passed in. The first value of each pair is the text color. The second is either a background
 * image key or a plain color, and ShareActivity.isBackgroundImage decides which. getView and
 * getDropDownView both build a new TextView for every call. The row label comes from two string
 * arrays read at the same position, so each array needs at least as many entries as the list.
 */
package com.melvofen.nonsmokingonline.controls;

import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.melvofen.nonsmokingonline.R;
import com.melvofen.nonsmokingonline.ShareActivity;

import java.util.ArrayList;

public class ColorAndBackgroundSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private final Context activity;
    private ArrayList<Pair<Integer, Integer>> arrayList;

    public ColorAndBackgroundSpinnerAdapter(Context context, ArrayList<Pair<Integer, Integer>> styles) {
        activity = context;
        arrayList = styles;

    }

    public int getCount() {
        return arrayList.size();
    }

    public Object getItem(int i) {
        return arrayList.get(i);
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
        TextView textView = new TextView(activity);
        textView.setPadding(16, 2, 16, 2);
        textView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int)(60 * activity.getResources().getDisplayMetrics().density)
        ));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(18);
        // Both arrays are read at the row index, so an array shorter than the list throws
        // ArrayIndexOutOfBoundsException for the last rows.
        textView.setText(activity.getResources().getStringArray(R.array.share_background_selection_backgrounds)[index] + "\n" + activity.getResources().getStringArray(R.array.share_background_selection_text_colors)[index]);
        textView.setTextColor(arrayList.get(index).first);
        int backgroundIdOrColor = arrayList.get(index).second;
        // An image key becomes a drawable resource; any other value is used directly as an ARGB
        // color.
        if (ShareActivity.isBackgroundImage(backgroundIdOrColor)) {
            textView.setBackgroundResource(ShareActivity.getDrawableIdForBackgroundImage(backgroundIdOrColor));
        }
        else {
            textView.setBackgroundColor(backgroundIdOrColor);
        }

        return textView;
    }
}
