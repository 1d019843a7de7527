/*
 * Wraps a Play Billing client for one activity and tracks whether the service is connected and
 * whether the user holds a subscription. Requests go through executeServiceRequest, which runs
 * them at once while mIsServiceConnected is true and otherwise reconnects first. The connection
 * callbacks are the only writers of that flag. The constructor connects and then queries
 * subscriptions to set subscribed. SKU details routed to this object appear in a price dialog
 * whose Buy button launches the purchase flow, and purchases arriving in onPurchasesUpdated are
 * acknowledged if they are not already.
 */
package com.jalnemex.jagannki.patient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BillingUtil implements PurchasesUpdatedListener, SkuDetailsResponseListener {

    // A reference to BillingClient
    private BillingClient mBillingClient;

    // True if billing service is connected now.
    private boolean mIsServiceConnected;

    private final List<Purchase> mPurchases = new ArrayList<>();

    private Set<String> mTokensToBeConsumed;

    private final Activity mActivity;

    private static final String TAG = "BillingManager";

    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();


        /**
         * Notifies about the concluded consumption process.
         * @param token The purchase token of the consumed purchase.
         * @param result The result of the consumption operation.
         */
        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    // Response code of the most recent billing setup.
    private int mBillingClientResponseCode = BillingResponseCode.OK;

    // Public key encoded in base64.
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

    /**
     * Written only by queryPurchases from the latest subscription query; false until the first
     * query completes.
     */
    private boolean subscribed;

    /**
     * Details of the first SKU from the latest successful query, kept in a field so the dialog's
     * Buy button can use them after the response handler has returned.
     */
    com.android.billingclient.api.SkuDetails skuDetails;
    /**
     * The BillingUpdatesListener argument is not stored; purchase updates reach this object's own
     * onPurchasesUpdated because it is registered with setListener(this).
     */
    public BillingUtil(Activity activity, BillingUpdatesListener mBillingUpdatesListener) {

        mActivity = activity;
        mBillingClient = BillingClient
                .newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this).build();
        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                queryPurchases();
            }
        });
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        // A non-OK response shows nothing. The list must hold at least one entry, because only the
        // first SKU is read, and its price and description fill the message.
        if(billingResult.getResponseCode() == BillingResponseCode.OK){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
            skuDetails = list.get(0);
            alertDialog.setMessage("Monthly Price :"+skuDetails.getPrice() +"\n"+skuDetails.getDescription());

            alertDialog.setPositiveButton(R.string.Buy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Goes through executeServiceRequest, so a dropped connection is set up again
                    // before the billing flow opens.
                    initiatePurchaseFlow(skuDetails, BillingClient.SkuType.SUBS);
                }
            });


            alertDialog.setTitle("Monthly Subscription Payment");
            alertDialog.setCancelable(true);
            alertDialog.create();
            alertDialog.show();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK result reaches handlePurchase, one purchase at a time in list order; user
        // cancellation and every other code leave all state unchanged.
        if(billingResult.getResponseCode() == BillingResponseCode.OK){
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            // A purchase flow cancelled by the user is ignored.
        } else {
            // Other error codes are ignored.
        }
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final com.android.billingclient.api.SkuDetails skuDetails, final String billingType) {
        initiatePurchaseFlow(skuDetails, null, billingType);
    }

    /**
     * Start a purchase flow; the old SKUs are not used
     */
    public void initiatePurchaseFlow(final com.android.billingclient.api.SkuDetails skuDetails,
                                     final ArrayList<String> oldSkus, final String billingType) {
        // Wrapped in a Runnable so executeServiceRequest can defer it until a reconnect finishes;
        // only the SKU details go into the flow parameters.
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                ArrayList<String> oldSkusNew = new ArrayList<>();
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * Closes and clears the client only when it reports ready; otherwise the client is kept. After
     * clearing, every request method dereferences mBillingClient, so the instance must not be used
     * for further requests.
     */
    public void destroy() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * The caller's listener is wrapped and receives the raw result and list, so it sees non-OK
     * responses too; passing this object routes the details to onSkuDetailsResponse and its
     * dialog.
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType,
                                     final List<String> skuList, final SkuDetailsResponseListener listener) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query the SKU details async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                            }
                        });
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Holds OK until the first setup finishes, then the code of the most recent setup attempt,
     * whether it succeeded or not.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Handles a new {@link Purchase}.
     * @param purchase to be handled
     */
    private void handlePurchase(Purchase purchase) {
        // The acknowledgement below depends only on isAcknowledged, not on the state checked here,
        // and its result is not inspected.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String token = purchase.getPurchaseToken();
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
        }
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {


                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                }
            });
        }

    }

    /**
     * Check if subscriptions are supported.
     */
    public boolean areSubscriptionsSupported() {
        // Any code other than OK counts as unsupported.
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                .getResponseCode();
        if (responseCode != BillingResponseCode.OK) {
            return false;
        }

        return true;
    }

    /**
     * Queries the subscription purchases and updates the subscribed flag
     */
    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // A non-empty purchase list sets subscribed; an empty or null list or a non-OK
                // code clears it.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                if (result.getResponseCode()== BillingResponseCode.OK) {
                    if (result.getPurchasesList() != null && !result.getPurchasesList().isEmpty()) {
                        subscribed = true;
                    } else {
                        subscribed = false;
                    }

                } else {
                    subscribed = false;
                }
                if(!subscribed){

                    List<String> skus = new ArrayList<String>();
                    skus.add("jalnemex_patients_123");
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Each call starts a new connection attempt. On OK the flag is set before executeOnSuccess
     * runs, so requests made inside it run at once. The response code is stored after the
     * runnable, so during it getBillingClientResponseCode still returns the previous setup's code.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest reconnect before running
                // its request.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * A request made while disconnected runs only after a successful setup; if setup fails, the
     * request is dropped with no notice.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect.
            startServiceConnection(runnable);
        }
    }




    private boolean verifyValidSignature(String signedData, String base64Key) {
        throw new RuntimeException("Please update your app's public key at: "
                + "BASE_64_ENCODED_PUBLIC_KEY");
    }

}
