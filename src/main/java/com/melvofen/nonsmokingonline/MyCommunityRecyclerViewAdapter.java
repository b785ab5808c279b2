/*
 * Lists community users as cards with name plus flag, status, total saved amount in the user's own
 * currency, time since their start date and a thumbnail. The current signed-in user's card gets a
 * translucent green background. The list starts empty and is replaced only by setAdapterData,
 * which does not notify the RecyclerView. A click hands the row view and its user to the listener
 * when one is set.
 */
package com.melvofen.nonsmokingonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.data.UserData;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link UserData} and makes a call to the
 * specified {@link OnCommunityItemListInteractionListener}.
 */
public class MyCommunityRecyclerViewAdapter extends RecyclerView.Adapter<MyCommunityRecyclerViewAdapter.ViewHolder> {

    /**
     * Starts as an empty list so getItemCount returns 0 before any data is set.
     */
    private List<UserData> mUserEntries = new ArrayList<>();
    private final OnCommunityItemListInteractionListener listener;

    public MyCommunityRecyclerViewAdapter(OnCommunityItemListInteractionListener listener) {
        this.listener = listener;
    }

    public void setAdapterData(List<UserData> userDataList) {
        mUserEntries = userDataList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_community_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Context context = holder.mView.getContext();

        holder.mParentLayout.setVisibility(View.VISIBLE);

        final UserData data = mUserEntries.get(position);
        holder.mItem = data;

        String totalAmountString = "";
        // Currency.getInstance throws IllegalArgumentException for a code it does not know; an
        // empty or null code leaves the amount blank.
        if (data.getLocaleCurrencyCode() != null && !data.getLocaleCurrencyCode().isEmpty()) {
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            Currency currency = Currency.getInstance(data.getLocaleCurrencyCode());
            formatter.setCurrency(currency);

            totalAmountString = StringFormatHelper.formatCurrencyValue(formatter, data.getTotalAmount());
        }

        String countryFlag = "";
        if (data.getLocaleCountry() != null && !data.getLocaleCountry().isEmpty()) {
            countryFlag = localeToEmojiFlag(data.getLocaleCountry());
        }

        holder.mUserNameText.setText(data.getProfileName() + "  " + countryFlag);
        holder.mUserStatusText.setText(data.getProfileStatus());
        holder.mAmountTotal.setText(totalAmountString);

        String timeSince = calculateTimeSinceStartText(context, data.getStartDate(), false);
        holder.mDateSince.setText(timeSince);

        // Before Android M the card's corner-overlap padding is turned off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            holder.mCardView.setPreventCornerOverlap(false);
        }

        byte[] byteArray = data.getPictureThumbnail();

        if (byteArray != null && byteArray.length > 0) {
            Bitmap bmp = CustomAchievementActivity.getBitmapFromByteArray(byteArray);
            holder.mUserImage.setImageBitmap(bmp);
        } else {
            holder.mUserImage.setImageResource(R.drawable.profile_nopicture);
        }

        // Other users get 0, which is fully transparent and clears a recycled row's highlight.
        // ANDing with 0x50FFFFFF keeps the RGB bits and masks alpha, so an opaque colour ends up
        // at alpha 0x50, about 31%.
        int backgroundColor = 0;
        if (RootDbHelper.getCurrentUser().getUid().equals(holder.mItem.getUserId()))
            backgroundColor = (ContextCompat.getColor(context, R.color.colorIndicatorGreen) & 0x50FFFFFF);

        holder.mParentLayout.setBackgroundColor(backgroundColor);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    listener.onListFragmentInteraction(v, holder.mItem);
                }
            }
        });
    }

    /**
     * startDate is in seconds; only the largest non-zero unit is returned. For example, 400 days
     * gives 1 year: 400 - 365 = 35, 35 / 30.4375 is 1 month, leaving 5 days. Under one day, or a
     * start date in the future, returns "".
     */
    private String calculateTimeSinceStartText(Context context, long startDate, boolean showHours) {
        long diff = (System.currentTimeMillis() / 1000) - startDate;

        // diff / 86400 is integer division, so whole days are stored before the float conversion.
        float afterStartTimeInDays = diff / (60 * 60 * 24);
        // The only call passes false, so this hours and minutes branch is not reached from this
        // adapter.
        if (afterStartTimeInDays < 2 && showHours) {
            float afterStartTimeInMinutes = diff / (60);

            if (afterStartTimeInMinutes > 120)
                return ((int) (afterStartTimeInMinutes / 60)) + "h";
            else if (afterStartTimeInMinutes > 2)
                return ((int) afterStartTimeInMinutes) + "m";
            else
                return "now";
        }

        int time = (int) afterStartTimeInDays;

        int years = (int) (time / 365.25f);
        time -= (int) (years * 365.25f);

        int months = (int) (time / 30.4375f);
        time -= (int) (months * 30.4375f);

        int weeks = (int) (time / 7.0f);
        time -= (int) (weeks * 7.0f);

        int days = time;

        if (years > 0)
            return years + context.getResources().getString(R.string.community_time_delta_years);
        else if (months > 0)
            return months + context.getResources().getString(R.string.community_time_delta_months);
        else if (weeks > 0)
            return weeks + context.getResources().getString(R.string.community_time_delta_weeks);
        else if (days > 0)
            return days + context.getResources().getString(R.string.community_time_delta_days);

        return "";
    }

    @Override
    public int getItemCount() {
        return mUserEntries.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final View mParentLayout;
        public final CardView mCardView;

        public final ImageView mUserImage;

        public final TextView mUserNameText;
        public final TextView mUserStatusText;
        public final TextView mAmountTotal;
        public final TextView mDateSince;
        public final TextView mDateLastOnline;

        public UserData mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mParentLayout = view.findViewById(R.id.community_parent_layout);
            mCardView = view.findViewById(R.id.community_user_card);

            mUserImage = view.findViewById(R.id.community_user_image);

            mUserNameText = view.findViewById(R.id.community_user_name);
            mUserStatusText = view.findViewById(R.id.community_user_status);
            mAmountTotal = view.findViewById(R.id.community_amount_total);
            mDateSince = view.findViewById(R.id.community_date_since);
            mDateLastOnline = view.findViewById(R.id.community_date_last_online);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mUserNameText.getText() + "'";
        }
    }


    /**
     * Maps each of the first two letters to its Unicode regional indicator symbol ('A' at 0x41
     * becomes U+1F1E6), and the pair renders as a flag. "de" becomes "DE", giving U+1F1E9 and
     * U+1F1EA. A code shorter than two characters makes codePointAt throw.
     */
    public static String localeToEmojiFlag(String countryCode) {

        String countryCodeCaps = countryCode.toUpperCase();
        int firstLetter = Character.codePointAt(countryCodeCaps, 0) - 0x41 + 0x1F1E6;
        int secondLetter = Character.codePointAt(countryCodeCaps, 1) - 0x41 + 0x1F1E6;
        return new String(Character.toChars(firstLetter)) + new String(Character.toChars(secondLetter));

    }
}
