/*
 * Lists savings transfers, one row per TransferData, each showing a date or a summary label, the
 * total price, an optional note and a type icon. transferType 1 and 2 choose the icon and, for
 * undated rows, a colored summary label. Only dated rows react to taps, passing the item and its
 * note to the listener.
 */
package com.melvofen.nonsmokingonline;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.data.TransferData;

import java.util.Date;
import java.util.List;

public class MyTransferItemRecyclerViewAdapter extends RecyclerView.Adapter<MyTransferItemRecyclerViewAdapter.ViewHolder> {

    private final List<TransferData> mValues;
    private final OnTransferItemListInteractionListener mListener;

    public MyTransferItemRecyclerViewAdapter(List<TransferData> items, OnTransferItemListInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_transferitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        TransferData currentItem = mValues.get(position);
        holder.mItem = currentItem;
        // Cleared first so a recycled holder does not keep the note of a previous row; only dated
        // rows of type 2 or 3 fill it again.
        holder.mDescription.setText("");
        if(currentItem.transferDate>0) {
            // transferDate is in seconds and is multiplied by 1000 for Date; a value of 0 or below
            // marks a row without a date, which the else branch handles.
            String transferDate = StringFormatHelper.formatLongDateWithTimeValue(new Date(currentItem.transferDate*1000));
            holder.mIdView.setText(transferDate);
            if(currentItem.transferType==3 || currentItem.transferType==2) {
                holder.mDescription.setText(currentItem.note);
            }
            // Text colors are set in every branch because the undated branch changes them and
            // holders are reused.
            holder.mIdView.setTextColor(Color.WHITE);
            holder.mContentView.setTextColor(Color.WHITE);
        } else {
            if(currentItem.transferType==1) {
                holder.mIdView.setText(R.string.summary_orange_description);
                holder.mIdView.setTextColor(0xFFEE9000);
                holder.mContentView.setTextColor(0xFFEE9000);
            } else if(currentItem.transferType==2) {
                holder.mIdView.setText(R.string.summary_red_description);
                holder.mIdView.setTextColor(0xFFEE0000);
                holder.mContentView.setTextColor(0xFFEE0000);
            } else {
                holder.mIdView.setText(" - ");
                holder.mIdView.setTextColor(Color.WHITE);
                holder.mContentView.setTextColor(Color.WHITE);
            }
        }
        // The amount is price per package times the package count; for example, 2 packages at 7.50
        // show the currency text for 15.00.
        holder.mContentView.setText(StringFormatHelper.formatCurrencyValue(currentItem.pricePerPackage*currentItem.packageAmount));
        if(currentItem.transferType==1) {
            holder.mSavingsTypeImage.setImageAlpha(0xFF);
            holder.mSavingsTypeImage.setImageResource(R.drawable.icon_recurring);
        } else if(currentItem.transferType==2) {
            holder.mSavingsTypeImage.setImageAlpha(0xFF);
            holder.mSavingsTypeImage.setImageResource(R.drawable.icon_plus);
        } else {
            // Alpha 0 makes the icon fully transparent while the view keeps its place in the row;
            // types 1 and 2 restore full alpha 0xFF before setting their icon.
            holder.mSavingsTypeImage.setImageAlpha(0x00);
        }
        // A listener is attached here only for dated rows, and removed from a reused holder for
        // the others. The note passed comes from the item captured at bind time.
        if(currentItem.transferDate>0) {
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(v, holder.mItem, currentItem.note);
                    }
                }
            });
        } else {
            holder.mView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @SuppressWarnings("WeakerAccess")
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public TransferData mItem;
        public final ImageView mSavingsTypeImage;
        public final TextView mDescription;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.transferdate);
            mContentView = view.findViewById(R.id.transfercontent);
            mSavingsTypeImage = view.findViewById(R.id.savingstype);
            mDescription = view.findViewById(R.id.transferdescription);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
