// Stand-in for Play Billing Library 3.x: BillingClient, answering from catalogue.properties; nothing is charged.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Connects at once; product details come from the class-path resource catalogue.properties next
 * to this class (sku=price-in-micros,currency,formatted-price,title). Every purchase flow is
 * answered USER_CANCELED with no purchases. Only a test can set purchasesPaid (nothing here or in
 * the app sets it); then it is answered OK with one PURCHASED, unacknowledged purchase of the
 * chosen product. All answers are posted to the main looper.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    private static volatile boolean purchasesPaid;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here; the real builder keeps it to reach the billing service.
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            // Does nothing here; Play Billing's build() throws unless pending purchases were
            // enabled.
            return this;
        }

        public BillingClient build() {
            // No checks here; the real build() throws when no listener was set.
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(ok());
            }
        });
    }

    /**
     * Empty here; the real endConnection closes the link to the billing service.
     */
    public void endConnection() {
    }

    /** The requested products that the catalogue lists, in the requested order. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        Properties catalogue = loadCatalogue();
        final List<SkuDetails> details = new ArrayList<>();
        // The SKU type in params is ignored; every requested SKU is looked up in the one
        // catalogue.
        for (String sku : params.getSkusList()) {
            String line = catalogue.getProperty(sku);
            if (line != null) {
                String[] fields = line.split(",", 4);
                details.add(new SkuDetails(sku, Long.parseLong(fields[0].trim()), fields[1].trim(), fields[2].trim(), fields[3].trim()));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(ok(), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.getSkuDetails() == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SKU details are missing");
        }
        final String sku = params.getSkuDetails().getSku();
        final boolean paid = purchasesPaid;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    Purchase purchase = new Purchase(sku, UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED, false);
                    listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, ""), null);
                }
            }
        });
        return ok();
    }

    /** No purchase stays open in the stand-in. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ok(), new ArrayList<Purchase>());
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Answers OK for any token; Play Billing answers an error for a purchase that is
                // not owned.
                responseListener.onConsumeResponse(ok(), params.getPurchaseToken());
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(ok());
            }
        });
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static Properties loadCatalogue() {
        Properties catalogue = new Properties();
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.properties")) {
            if (in == null) {
                throw new IllegalStateException("catalogue.properties is not on the class path");
            }
            catalogue.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("catalogue.properties cannot be read", e);
        }
        return catalogue;
    }
}
