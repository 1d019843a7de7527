/*
 * Stand-in for the Play Billing client (the real one needs the Play Store app on the device). It
 * connects at once and answers unpaid: no purchases. It sells one product, the subscription
 * jalnemex_patients_123, and finds nothing for other SKUs. launchBillingFlow shows a plain
 * purchase sheet where no payment can be made; closing it reports USER_CANCELED. A purchase
 * reaches the app only by a test's own call of its PurchasesUpdatedListener.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final String PRODUCT = "jalnemex_patients_123";

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, whereas the real builder keeps it to bind to the Play Store
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The answer here is fixed by the feature name alone, whereas the real client asks the Play
     * Store on the device.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        if (SkuType.SUBS.equals(params.type) && params.skus.contains(PRODUCT)) {
            found.add(new SkuDetails(PRODUCT, "Rs 10.00", "Queue alerts, travel time and no ads, every month"));
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails sku = params.skuDetails;
        new AlertDialog.Builder(activity)
                .setTitle("Subscribe")
                .setMessage(sku.sku + ": " + sku.getPrice() + "\nNo payment can be made on this device.")
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null))
                .show();
        return result(BillingResponseCode.OK);
    }

    /**
     * The acknowledgement is only logged and answered OK here, whereas the real client sends it to
     * Google Play and reports the outcome asynchronously.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Log.i("BillingClient", "acknowledged " + params.purchaseToken);
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }
}
