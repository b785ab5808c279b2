/*
 * Wraps the Play Billing client for one-time donation purchases. establishConnection builds the
 * client, loads product details for every SKU in DonationSkus, acknowledges open purchases that
 * are pending or unacknowledged, and then sets the ready flag. performPurchase needs that flag; it
 * stores the caller's callbacks and launches the billing flow, whose result arrives later in
 * onPurchasesUpdated. Each purchase reported there is consumed, and once consumption succeeds a
 * PURCHASED purchase is written to the donation database with its price before the stored success
 * callback runs. The client, the ready flag, the cached product details and the latest callbacks
 * are shared fields on the single instance from getInstance.
 */
package com.melvofen.nonsmokingonline.donate;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.melvofen.nonsmokingonline.data.DonationData;
import com.melvofen.nonsmokingonline.data.DonationDataDbHelper;
import com.melvofen.nonsmokingonline.data.OnInsertEntryResultListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public class IabWrapper implements PurchasesUpdatedListener {

    public final String TAG = "IabWrapper";

    /**
     * Called when setup has finished loading product details, or when a purchase has been stored
     * in the database.
     */
    public interface SuccessCallback
    {
        void onSuccess();
    }

    /**
     * userCanceled is used only when the purchase flow reports USER_CANCELED; every other billing
     * or database error goes to onFailed.
     */
    public interface FailedCallback
    {
        void onFailed();
        void userCanceled();
    }

    /**
     * Set by performPurchase and read by the asynchronous purchase, consume and database
     * listeners. It stays null until the first performPurchase, which is why onPurchasesUpdated
     * checks it for null.
     */
    private FailedCallback failedCallback;

    private SuccessCallback successCallback;

    /**
     * Created lazily by getInstance. The constructor is public, so other instances with their own
     * state can also exist.
     */
    private static IabWrapper instance;

    /**
     * A non-null client means a connection attempt has started or has finished.
     * establishConnection returns early while it is set, and endConnection clears it.
     */
    private BillingClient billingClient;

    /**
     * Becomes true only after product details have loaded and open purchases have been checked.
     * performPurchase refuses to run without it.
     */
    private boolean connectionEstablished;

    private Activity activity;

    private DonationSkus skus;

    /**
     * Holds the product details from the last successful query, and is null before that query.
     * findSkuInList searches this list.
     */
    private List<SkuDetails> skuDetails;

    public IabWrapper()
    {
        skus = new DonationSkus();
    }

    /**
     * The first call creates the instance and later calls return the same one.
     */
    public static IabWrapper getInstance()
    {
        if (instance == null)
        {
            instance = new IabWrapper();
        }

        return instance;
    }

    /**
     * If a client already exists, this returns without calling either callback. setListener(this)
     * routes every purchase result to onPurchasesUpdated, so that method must stay in place.
     */
    public void establishConnection(final Context context, final SuccessCallback successCallback, final FailedCallback failedCallback)
    {
        if (billingClient != null)
        {
            Log.i(TAG, "Connection already established, cancel...");
            return;
        }

        Log.i(TAG, "Creating BillingClient and start connection");
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                {
                    Log.i(TAG, "In-app Billing is set up OK");

                    // The product query uses the same identifier list that the loop below walks
                    // through.
                    final List<String> allSKUs = skus.getAllSKUs();
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList(allSKUs).setType(BillingClient.SkuType.INAPP);

                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                    {
                                        Log.i(TAG, "Query inventory is OK");

                                        // The results are cached before the loop, because
                                        // findSkuInList reads this field.
                                        skuDetails = skuDetailsList;

                                        for (String singleSku : allSKUs) {

                                            // Getting details for SKU
                                            SkuDetails skuDetails = findSkuInList(singleSku);
                                            if (skuDetails != null) {
                                                Log.i(TAG, "SKU details found for '" + singleSku + "': " + skuDetails.toString());
                                            } else {
                                                Log.w(TAG, "No SKU details found for '" + singleSku + "'");
                                            }

                                            // Checking open purchases

                                            Purchase.PurchasesResult purchases = billingClient.queryPurchases(singleSku);

                                            if ( purchases != null && purchases.getPurchasesList() != null && purchases.getPurchasesList().size() > 0 )
                                            {
                                                Log.i(TAG, "Open purchase found for '" + singleSku + "', Count=" + purchases.getPurchasesList().size() );
                                                for ( Purchase purchase : purchases.getPurchasesList())
                                                {
                                                    Log.i(TAG, "Process purchase found with state: " + purchase.getPurchaseState());
                                                    // Pending or unacknowledged purchases are
                                                    // acknowledged, and already acknowledged ones are
                                                    // left alone. Acknowledgement runs asynchronously
                                                    // and its result is only logged.
                                                    if ( purchase.getPurchaseState() == Purchase.PurchaseState.PENDING || !purchase.isAcknowledged() )
                                                    {
                                                        // Process purchase
                                                        acknowledgePurchase(purchase);
                                                    }
                                                }
                                            }
                                        }

                                        Log.i(TAG, "Read IAB data successfully finished, raise handler...");

                                        // The flag is set only after every SKU has been processed,
                                        // although acknowledgements started in the loop may still
                                        // be running.
                                        connectionEstablished = true;
                                        successCallback.onSuccess();

                                    } else {
                                        // Handle failure to query inventory.

                                        Log.w(TAG, "Query inventory failed, ResponseCode=" + billingResult.getResponseCode() + ", Debug Message: " + billingResult.getDebugMessage());
                                        failedCallback.onFailed();
                                        // Clearing the client here lets a later
                                        // establishConnection call start over.
                                        endConnection();
                                    }
                                }
                            });

                } else {
                    // Handle failure to initialize
                    Log.w(TAG, "In-app Billing setup failed, ResponseCode=" +
                            billingResult.getResponseCode() + ", Debug Message: " + billingResult.getDebugMessage());
                    failedCallback.onFailed();
                    endConnection();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // State is reset on disconnect, but neither callback is called, so a caller
                // waiting on setup gets no notice.
                endConnection();
            }
        });
    }

    /**
     * This can be called when no client exists; it still clears the client and the ready flag.
     */
    public void endConnection() {

        if ( billingClient != null ) {
            billingClient.endConnection();
        }

        billingClient = null;
        connectionEstablished = false;
    }

    public void performPurchase(final Activity context, String skuToPurchase, final SuccessCallback successCallback, final FailedCallback failedCallback)
    {
        // Without a finished setup this returns without calling either callback.
        if (!connectionEstablished)
        {
            Log.i(TAG, "No service  available for purchasing, cancel...");
            return;
        }

        // The callbacks are stored because the purchase result arrives later in
        // onPurchasesUpdated, which cannot reach these parameters. A later call replaces them.
        this.activity = context;
        this.successCallback = successCallback;
        this.failedCallback = failedCallback;

        Log.d(TAG, "Launch purchase flow for SKU=" + skuToPurchase);

        // The billing flow is built from the product details cached during setup for this SKU.
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(findSkuInList(skuToPurchase)).build();

        BillingResult responseCode = billingClient.launchBillingFlow(context, purchaseParams);

        // Only a failed launch is reported here. The outcome of a launched flow arrives through
        // onPurchasesUpdated.
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            Log.i(TAG, "Launching purchase successful, purchase: " + skuToPurchase);
        } else {
            Log.w(TAG, "Launching purchase failed, purchase=" + skuToPurchase + ", ResponseCode=" + responseCode.getResponseCode() + ", Debug Message: " + responseCode.getDebugMessage());
            failedCallback.onFailed();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // A null purchase list with an OK code is handled as a failure.
        if ( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
        {
            if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED )
            {
                Log.i(TAG, "Purchases updated, user canceled");

                if ( failedCallback != null) {
                    failedCallback.userCanceled();
                }
            } else {
                Log.w(TAG, "Updating purchases failed, ResponseCode=" + billingResult.getResponseCode() + ", Debug Message: " + billingResult.getDebugMessage());

                if (failedCallback != null) {
                    failedCallback.onFailed();
                }
            }

        } else {
            Log.i(TAG, "Purchases updated with result OK");

            // Each purchase is handled on its own, so an update with several purchases can fire
            // the success callback several times.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }

    }

    /**
     * Consumes the purchase rather than only acknowledging it, which lets the same one-time
     * donation product be bought again. The purchase state is checked only in the consume
     * response.
     */
    private void handlePurchase(final Purchase purchase)
    {
        Log.i(TAG, "Handle purchase, SKU: " + purchase.getSku());

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        final ConsumeResponseListener consumeResponseHandler = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                // When consumption succeeds, only a PURCHASED purchase is recorded. Any other
                // state is acknowledged and reported as a failure.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Log.i(TAG, "Handle purchase response successful, SKU=" + purchase.getSku() +
                                ", PurchaseToken=" + purchaseToken);

                        insertEntryIntoDb(findSkuInList(purchase.getSku()));

                    } else {
                        Log.w(TAG, "Purchase not in a purchased/acknowledged state, SKU=" + purchase.getSku() +
                                ", PurchaseState=" + purchase.getPurchaseState() + ", IsAcknowledged=" + purchase.isAcknowledged());
                        acknowledgePurchase(purchase);

                        if ( failedCallback != null) {
                            failedCallback.onFailed();
                        }
                    }
                } else
                {
                    Log.w(TAG,"Handle purchase response failed, SKU=" + purchase.getSku() +
                            ", PurchaseToken=" + purchaseToken +
                            ", Result=" + billingResult.getResponseCode() +
                            ", Debug messages: " + billingResult.getDebugMessage());

                    if ( failedCallback != null) {
                        failedCallback.onFailed();
                    }
                }
            }
        };

        // The consume result arrives in the listener defined above.
        billingClient.consumeAsync(consumeParams, consumeResponseHandler);
    }

    /**
     * Acknowledges the purchase token. The response is only logged, and no callback is called.
     */
    private void acknowledgePurchase(final Purchase purchase)
    {
        Log.d(TAG,"Acknowledge purchase with token: " + purchase.getPurchaseToken());
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.d(TAG, "Acknowledge purchase, response: " + billingResult.getResponseCode() +
                                ", Debug message: " + billingResult.getDebugMessage());
                    }
                });
    }

    /**
     * Records one donation, using the product identifier, the current time and the price taken
     * from the product details. The database listener then calls the callbacks stored by
     * performPurchase.
     */
    private void insertEntryIntoDb(SkuDetails skuDetails)
    {
        DonationDataDbHelper dbHelper = DonationDataDbHelper.getInstance();

        DonationData data = new DonationData();
        data.sku = skuDetails.getSku();
        // Stored in whole seconds: 1,700,000,000,123 ms becomes 1,700,000,000.
        data.creationDate = System.currentTimeMillis() / 1000L;
        data.donatedAmount = getPriceFromSkuDetails(skuDetails);

        dbHelper.insertEntry(data, new OnInsertEntryResultListener() {
            @Override
            public void onSuccess() {
                successCallback.onSuccess();
            }

            @Override
            public void onError(Exception ex) {
                failedCallback.onFailed();
            }
        });
    }

    /**
     * Does a linear search of the cached details and returns the first entry whose SKU equals the
     * argument. It returns null when nothing is cached or nothing matches. The loop variable has
     * the same name as the field, so inside the loop that name means each element.
     */
    public SkuDetails findSkuInList(String sku)
    {
        if (skuDetails == null)
        {
            return null;
        }

        for (SkuDetails skuDetails : skuDetails )
        {
            if (skuDetails.getSku().equals(sku))
            {
                return skuDetails;
            }
        }

        return null;
    }

    /**
     * Converts micro-units to a two-decimal amount.
     */
    public static float getPriceFromSkuDetails(SkuDetails details)
    {
        long costMicros = details.getPriceAmountMicros();
        // Long division comes first, so anything below a hundredth is dropped: 2,490,000 micros
        // gives 249, then 2.49, and 2,495,000 micros also gives 2.49.
        return costMicros / 10000L / 100f;
    }

    public boolean isConnectionEstablished() {
        return connectionEstablished;
    }

    /**
     * Returns the cached list itself, which is null before setup succeeds.
     */
    public List<SkuDetails> getSkuDetails(){
        return skuDetails;
    }
}
