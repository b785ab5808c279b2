/*
 * Lists the custom achievements passed in as spinner rows. Each row is a horizontal layout with
 * the achievement's image on the left and "description / amount" on the right. getView and
 * getDropDownView both rebuild the row for every call from the item at that position. The list is
 * read live, so its size sets the count.
 */
package com.melvofen.nonsmokingonline.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvofen.nonsmokingonline.CustomAchievementActivity;
import com.melvofen.nonsmokingonline.R;
import com.melvofen.nonsmokingonline.StringFormatHelper;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;

import java.util.ArrayList;

public class CustomAchievementSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private final Context activity;
    private ArrayList<CustomAchievementData> arrayList;

    public CustomAchievementSpinnerAdapter(Context context, ArrayList<CustomAchievementData> customAchievements) {
        activity = context;
        arrayList = customAchievements;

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
        // The item at the requested position supplies the image, description and amount for this
        // row.
        CustomAchievementData item = arrayList.get(index);

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(16, 2, 16, 3);
        linearLayout.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT
        ));
        // Sets the app background color on the row container.
        linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackground));

        ImageView imageView = new ImageView(activity);
        // The image slot is a fixed 60 by 75 dp; at density 2 that is 120 by 150 px.
        imageView.setLayoutParams(new AbsListView.LayoutParams(
                (int)(60 * activity.getResources().getDisplayMetrics().density),
                (int)(75 * activity.getResources().getDisplayMetrics().density)
        ));

        // A null image or an empty byte array leaves the ImageView blank but still adds it, so the
        // text stays in the same place on every row.
        if(item.image != null && item.image.toBytes().length > 0) {
            imageView.setImageBitmap(CustomAchievementActivity.getBitmapFromByteArray(item.image.toBytes()));
        }
        linearLayout.addView(imageView);

        TextView textView = new TextView(activity);
        textView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT
        ));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(18);

        // For example, the description "Bike" and an amount of 250 produce "Bike / " followed by
        // 250 formatted as currency by StringFormatHelper.
        textView.setText(item.description + " / " + StringFormatHelper.formatCurrencyValue(item.amount));
        linearLayout.addView(textView);

        return linearLayout;
    }
}
