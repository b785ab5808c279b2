/*
 * Shows the donation screen. It waits until the signed-in user and cache are refreshed, connects
 * to Play billing through the shared IabWrapper, then fills the price buttons and starts
 * purchases. Control runs from onCreateView to initUpdateView to updateView, which fills the three
 * fixed-price items and, when TimeDeltaCalculator allows it, up to four items priced as a share of
 * the saved total. Each tappable view is stored in clickTriggerToSkuDict with its SKU, and onClick
 * looks the tapped view up there to launch the purchase. The donation views stay hidden while
 * connecting, after a failed connection and after a successful purchase.
 */
package com.melvofen.nonsmokingonline;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.donate.IabWrapper;
import com.melvofen.nonsmokingonline.donate.TimeDeltaCalculator;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.auth.FirebaseUser;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Serves as the click listener for every registered price view, and gives its menu title through
 * IMenuFragment.
 */
public class DonateFragment extends Fragment implements IMenuFragment, View.OnClickListener {

    public final String TAG = "DonateFragment";

    /**
     * Shared billing wrapper, set in initUpdateView; the fill methods and onClick read it, so they
     * must run only after it is set.
     */
    private IabWrapper iabWrapper;
    /**
     * Maps each tappable price view to the SKU it buys. It is rebuilt on every initUpdateView, and
     * views with no matching SKU are never added, so taps on them do nothing.
     */
    private Dictionary<View, String> clickTriggerToSkuDict;

    /**
     * - Establish connection to Google Playstore
     * - hide views before the connection is established
     * - show views after the connection is established
     * - calculate values
     * - show calculated values for fixed payments and percentage payments
     */

    private TimeDeltaCalculator timeDeltaCalculator = new TimeDeltaCalculator();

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
        View rootView = inflater.inflate(R.layout.fragment_donate, container, false);

        // The connecting text and the hidden donation views stay in place until the billing
        // connection result arrives.
        TextView infotext = rootView.findViewById(R.id.donate_descriptiontext);
        infotext.setText(R.string.donate_description_connecting);
        hideAllViewsBeforeConnecting(rootView);

        // Billing setup starts only after the user and cache update succeeds. With no signed-in
        // user or with a data error, a toast is shown and the hosting activity is closed, so no
        // donation options ever appear.
        FirebaseUpdater.updateFirebaseUserAndCache(getActivity(), false, new OnFirebaseUpdateListener() {

            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser user) {
                initUpdateView(rootView);
            }

            @Override
            public void onFirebaseNoUserSignedIn() {
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }

            @Override
            public void onFirebaseDataError(Exception e) {
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }
        });
        return rootView;
    }

    /**
     * Reuses the singleton's open billing connection when there is one, which skips the
     * asynchronous round trip; otherwise the two callbacks below handle the connection result.
     */
    private void initUpdateView(View rootView) {
        TextView descriptionTextView = rootView.findViewById(R.id.donate_descriptiontext);
        clickTriggerToSkuDict = new Hashtable<>();

        // Runs the same three steps as the already-connected branch below, so both paths leave the
        // screen in the same state.
        IabWrapper.SuccessCallback successCallback = new IabWrapper.SuccessCallback() {
            @Override
            public void onSuccess() {
                descriptionTextView.setText(R.string.donate_description);
                showAllViewsOnConnectionSuccess(rootView);
                updateView(rootView);
            }
        };

        // A connection failure and a user cancel are handled alike: the not-available text is
        // shown and all donation views are hidden.
        IabWrapper.FailedCallback failedCallback = new IabWrapper.FailedCallback() {
            @Override
            public void onFailed() {
                deactivateBilling(rootView, descriptionTextView);
            }

            @Override
            public void userCanceled() {
                deactivateBilling(rootView, descriptionTextView);
            }
        };

        iabWrapper = IabWrapper.getInstance();
        if (iabWrapper.isConnectionEstablished()) {
            descriptionTextView.setText(R.string.donate_description);
            showAllViewsOnConnectionSuccess(rootView);
            updateView(rootView);
        } else {
            iabWrapper.establishConnection(getActivity(), successCallback, failedCallback);
        }
    }

    private void deactivateBilling(View rootView, TextView descriptionTextView) {
        hideAllViewsBeforeConnecting(rootView);
        descriptionTextView.setText(R.string.donate_description_notavailable);
    }

    private void hideAllViewsBeforeConnecting(View rootView) {
        rootView.findViewById(R.id.donate_fixed_header).setVisibility(View.GONE);
        rootView.findViewById(R.id.donate_percentage_header).setVisibility(View.GONE);
        rootView.findViewById(R.id.donate_fixed_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.donate_percentage_layout).setVisibility(View.GONE);
    }

    private void showAllViewsOnConnectionSuccess(View rootView) {
        rootView.findViewById(R.id.donate_fixed_header).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.donate_percentage_header).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.donate_fixed_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.donate_percentage_layout).setVisibility(View.VISIBLE);
    }


    /**
     * Fixed items are always filled. For the percentage area, the result of
     * calculateContributionPossibility picks either an explanatory message with the rows hidden,
     * or filled rows.
     */
    private void updateView(View view) {
        fillFixedViewElements(view);

        TextView percentageInfotext = view.findViewById(R.id.donate_percentage_infotext);
        TimeDeltaCalculator.TimeDeltaResult timeDeltaResult = timeDeltaCalculator.calculateContributionPossibility(1);

        // There is no default branch, so any other result leaves the percentage area as the layout
        // defines it.
        switch (timeDeltaResult) {
            case NeverContributedAndFirstSavingDateTooNear:
                percentageInfotext.setVisibility(View.VISIBLE);
                percentageInfotext.setText(R.string.donate_infotext_firstsavingdatetoonear);
                disablePercentageButtons(view);
                break;
            case AlreadyContributedLastTime:
                percentageInfotext.setVisibility(View.VISIBLE);
                percentageInfotext.setText(R.string.donate_infotext_alreadycontributed);
                disablePercentageButtons(view);
                break;
            case ContributionPossible:
                fillPercentageBasedViewElements(view);
                break;
        }
    }

    private void fillFixedViewElements(View view) {
        TextView fixedDonateFirst = view.findViewById(R.id.donate_fixed_first);
        TextView fixedDonateSecond = view.findViewById(R.id.donate_fixed_second);
        TextView fixedDonateThird = view.findViewById(R.id.donate_fixed_third);

        fillSingleFixedViewElement(fixedDonateFirst, "units_one");
        fillSingleFixedViewElement(fixedDonateSecond, "units_three");
        fillSingleFixedViewElement(fixedDonateThird, "units_five");
    }

    /**
     * Looks the SKU up in the wrapper's loaded list. A found SKU shows its localized price and
     * becomes clickable. A missing one shows "-" and is disabled without being registered, so it
     * can never start a purchase.
     */
    private void fillSingleFixedViewElement(TextView fixedDonateFirst, String skuID) {
        SkuDetails skuDetails = iabWrapper.findSkuInList(skuID);
        if(skuDetails != null) {
            fixedDonateFirst.setText(skuDetails.getPrice());
            clickTriggerToSkuDict.put(fixedDonateFirst, skuID);
            fixedDonateFirst.setClickable(true);
            fixedDonateFirst.setOnClickListener(this);
        }
        else {
            fixedDonateFirst.setText("-");
            fixedDonateFirst.setEnabled(false);
        }
    }

    /**
     * The four rows use 1%, 0.5%, 0.2% and 0.1% of the total saved since the start calendar as
     * price ceilings, from the largest share down. Each row receives the previous row's SKU so it
     * can hide itself when it would offer the same item. Example: a total of 500 gives ceilings of
     * 5, 2.5, 1 and 0.5.
     */
    private void fillPercentageBasedViewElements(View view) {
        Calendar calendar = timeDeltaCalculator.calculateTotalAmountStartCalendar();
        int delta = timeDeltaCalculator.getMonthsDelta(calendar);
        float totalAmount = timeDeltaCalculator.getTotalAmountSinceCalendar(calendar);

        List<SkuDetails> skuList = iabWrapper.getSkuDetails();

        TextView firstDescription = view.findViewById(R.id.donate_percentage_first_description);
        TextView firstAmount = view.findViewById(R.id.donate_percentage_first_amount);
        View firstLayout = view.findViewById(R.id.donate_percentage_first_layout);
        // null as lastSku, because the first row has no row before it to duplicate.
        String firstSku = fillSinglePercentageBasedViewElement(delta, skuList, firstLayout, totalAmount, 0.01f, firstDescription, firstAmount, null);

        TextView secondDescription = view.findViewById(R.id.donate_percentage_second_description);
        TextView secondAmount = view.findViewById(R.id.donate_percentage_second_amount);
        View secondLayout = view.findViewById(R.id.donate_percentage_second_layout);
        String secondSku = fillSinglePercentageBasedViewElement(delta, skuList, secondLayout, totalAmount, 0.005f, secondDescription, secondAmount, firstSku);

        TextView thirdDescription = view.findViewById(R.id.donate_percentage_third_description);
        TextView thirdAmount = view.findViewById(R.id.donate_percentage_third_amount);
        View thirdLayout = view.findViewById(R.id.donate_percentage_third_layout);
        String thirdSku = fillSinglePercentageBasedViewElement(delta, skuList, thirdLayout, totalAmount, 0.002f, thirdDescription, thirdAmount, secondSku);

        TextView fourthDescription = view.findViewById(R.id.donate_percentage_fourth_description);
        TextView fourthAmount = view.findViewById(R.id.donate_percentage_fourth_amount);
        View fourthLayout = view.findViewById(R.id.donate_percentage_fourth_layout);
        String fourthSku = fillSinglePercentageBasedViewElement(delta, skuList, fourthLayout, totalAmount, 0.001f, fourthDescription, fourthAmount, thirdSku);

        TextView percentageInfotext = view.findViewById(R.id.donate_percentage_infotext);
        // The ceilings shrink row by row, so if no price fits the 1% ceiling, none fits the others
        // either. In that case all four SKUs are null and the too-low-amount message replaces the
        // rows.
        if(firstSku != null || secondSku != null || thirdSku != null || fourthSku != null)
            percentageInfotext.setVisibility(View.GONE);
        else {
            percentageInfotext.setText(R.string.donate_infotext_toolowamount);
            percentageInfotext.setVisibility(View.VISIBLE);
        }
    }

    private void disablePercentageButtons(View view) {
        view.findViewById(R.id.donate_percentage_first_layout).setVisibility(View.GONE);
        view.findViewById(R.id.donate_percentage_second_layout).setVisibility(View.GONE);
        view.findViewById(R.id.donate_percentage_third_layout).setVisibility(View.GONE);
        view.findViewById(R.id.donate_percentage_fourth_layout).setVisibility(View.GONE);
    }

    /**
     * Returns the SKU chosen for this row, or null when no price fits totalAmount times the given
     * rate. A row whose SKU equals lastSku is hidden but still returns that SKU, so the next row
     * compares against the same item. Each row is compared only with the row directly before it.
     */
    private String fillSinglePercentageBasedViewElement(int delta, List<SkuDetails> skuDetailsOrdered, View percentageParentLayout, float totalAmount, float promille, TextView percentageDonationDescription, TextView percentageDonationAmount, String lastSku) {
        SkuDetails skuDetails = findSkuForPercentageAmount(skuDetailsOrdered, totalAmount * promille);
        if(lastSku != null && skuDetails != null && skuDetails.getSku().equals(lastSku)) {
            percentageParentLayout.setVisibility(View.GONE);
            return skuDetails.getSku();
        }
        else if(skuDetails != null) {
            // Gives the share of the total that this actual price represents, in percent. A price
            // of 4.99 against a total of 500 gives 0.998.
            float percentageAmount = (float) IabWrapper.getPriceFromSkuDetails(skuDetails) / totalAmount * 100f;

            String period;

            // delta is the month count from getMonthsDelta. The values 1 and 12 get their own
            // labels, and any other count is spelled out with its number.
            if (delta == 1)
                period = getResources().getString(R.string.donate_percentage_of_month);
            else if (delta == 12)
                period = getResources().getString(R.string.donate_percentage_of_year);
            else
                period = getResources().getString(R.string.donate_percentage_of) + " " + delta + " " + getResources().getString(R.string.donate_percentage_months);

            // Formats to two decimals in the default locale, so 0.998 shows as 1.00, followed by
            // the period label chosen above.
            percentageDonationDescription.setText(String.format("%.02f", percentageAmount) + "% " + period);
            percentageDonationAmount.setText(skuDetails.getPrice());
            percentageParentLayout.setVisibility(View.VISIBLE);
            // Registering the whole row layout means a tap anywhere on the row starts the purchase
            // of this SKU.
            clickTriggerToSkuDict.put(percentageParentLayout, skuDetails.getSku());
            percentageParentLayout.setClickable(true);
            percentageParentLayout.setOnClickListener(this);
            return skuDetails.getSku();
        }
        else{
            percentageParentLayout.setVisibility(View.GONE);
            return null;
        }
    }

    /**
     * Walks the list from the last index back and returns the first non-null entry whose price
     * does not exceed amount. If the list is sorted by ascending price, that is the most expensive
     * affordable item. Example: prices 0.99, 2.99 and 4.99 with an amount of 3 give 2.99. Returns
     * null when the list is empty or every price is above amount.
     */
    private SkuDetails findSkuForPercentageAmount(List<SkuDetails> skuDetailsOrdered, float amount) {
        for(int i = skuDetailsOrdered.size() - 1; i >= 0; i--) {
            SkuDetails currentDetails = skuDetailsOrdered.get(i);
            if(currentDetails != null) {
                float value = IabWrapper.getPriceFromSkuDetails(currentDetails);
                if (value <= amount) {
                    return skuDetailsOrdered.get(i);
                }
            }
        }

        return null;
    }

    @Override
    public void onClick(View view) {
        // Views that are not in the map, such as disabled fixed items, give null and are ignored.
        String SkuToPurchase = clickTriggerToSkuDict.get(view);
        if(SkuToPurchase != null) {
            Log.d(TAG, "Launch purchase flow for SKU=" + SkuToPurchase);
            // The layout stays disabled, with the processing text shown, until one of the purchase
            // callbacks below re-enables it.
            getView().findViewById(R.id.donate_layout).setEnabled(false);
            TextView descriptionTextView = getView().findViewById(R.id.donate_descriptiontext);
            descriptionTextView.setText(R.string.donate_description_purchaseprocessing);
            iabWrapper.performPurchase(getActivity(), SkuToPurchase, new IabWrapper.SuccessCallback() {
                @Override
                public void onSuccess() {
                    updateViewAfterSuccessfulPurchase();
                }
            }, new IabWrapper.FailedCallback() {
                @Override
                public void onFailed() {
                    TextView descriptionTextView = getView().findViewById(R.id.donate_descriptiontext);
                    descriptionTextView.setText(R.string.donate_description_purchasefailed);
                    getView().findViewById(R.id.donate_layout).setEnabled(true);
                }

                @Override
                public void userCanceled() {
                    TextView descriptionTextView = getView().findViewById(R.id.donate_descriptiontext);
                    descriptionTextView.setText(R.string.donate_description_purchasecanceled);
                    getView().findViewById(R.id.donate_layout).setEnabled(true);
                }
            });
        }
    }

    /**
     * Hides the donation views after a purchase. Only the callback from a new onCreateView shows
     * them again.
     */
    private void updateViewAfterSuccessfulPurchase(){
        getView().findViewById(R.id.donate_layout).setEnabled(true);
        TextView descriptionTextView = getView().findViewById(R.id.donate_descriptiontext);
        descriptionTextView.setText(R.string.donate_description_purchasesuccess);
        hideAllViewsBeforeConnecting(getView());

        CacheUpdater.refreshCache(getActivity());
    }

    /**
     * Title resource required by IMenuFragment.
     */
    @Override
    public int getFragmentTitleId() {
        return R.string.title_donate;
    }
}
