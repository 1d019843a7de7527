/*
 * Manages a Play Billing client for an activity that sells a subscription, caches whether the user
 * is subscribed, and reports new purchases to the server. Work that needs the client goes through
 * startServiceConnectionIfNeeded, which runs it at once when the client is ready and otherwise
 * connects first, dropping it if setup fails. queryPurchases and
 * queryToCheckIfCustomerSubscribedAlready set the subscribed flag from the current subscription
 * purchases; the latter also loads an ad when a fresh connection finds no subscription. A purchase
 * passes from querySkuDetailsAsync to startPurchaseFlow to onPurchasesUpdated, which sends the
 * token through updateCustomerService and refreshes the tracking adapter.
 */
package com.jalnemex.jagannki.patient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jalnemex.jagannki.patient.util.RestUtil;
import com.jalnemex.jagannki.patient.vo.CustomerRequestVO;
import com.jalnemex.jagannki.patient.vo.CustomerVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BillingUtility implements PurchasesUpdatedListener {

    // A reference to BillingClient
    private final BillingClient mBillingClient;

    private final Activity mActivity;

    private static final String TAG = "BillingManager";

    private static final String[] SUBS_SKUS = new String[] {"gold_monthly", "gold_yearly"};

    // SKUs by SKU type
    private static final HashMap<String, List<String>> SKUS = new HashMap<>();
    static {
        // getSkus returns these lists; any SKU type other than the two put here maps to null.
        SKUS.put(BillingClient.SkuType.INAPP, Arrays.asList("gas", "premium"));
        SKUS.put(BillingClient.SkuType.SUBS,
                Arrays.asList(SUBS_SKUS));
    }

    /**
     * Starts true, so isSubscribed reports a subscription until a query or purchase changes it.
     * Only a non-empty query result or onPurchasesUpdated sets it to true.
     */
    private boolean subscribed = true;
    private CustomerTrackingAdapter customerTrackingAdapter;

    public void setAdview(AdView adview) {
        this.adview = adview;
    }

    private AdView adview;
    /**
     * Created on the constructing thread and bound to that thread's Looper, so construction must
     * happen on a thread that has one; exposed through getHandler.
     */
    private  Handler handler = new Handler();

    /**
     * Only builds the client with this object as the purchases listener. No connection starts
     * until work goes through startServiceConnectionIfNeeded or
     * queryToCheckIfCustomerSubscribedAlready.
     */
    public BillingUtility(final Activity activity, CustomerTrackingAdapter customerTrackingAdapter, AdView adview) {
        mActivity = activity;
        this.customerTrackingAdapter = customerTrackingAdapter;
        this.adview = adview;
        mBillingClient = BillingClient
                .newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this).build();
    }

    public void queryToCheckIfCustomerSubscribedAlready(){
        // When the client is already connected, the query runs synchronously and only sets the
        // flag; no ad is requested on this path.
        if(mBillingClient.isReady()){
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (result.getPurchasesList() != null && !result.getPurchasesList().isEmpty()) {
                    Purchase purchase = result.getPurchasesList().get(0);

                    subscribed = true;
                } else {
                    subscribed = false;
                    // The user is not subscribed and you should remove premium features.
                }

            } else {
                subscribed = false;
            }
        } else {
            // Otherwise a connection is opened and the query runs in its setup callback. There a
            // missing subscription or a non-OK query code also requests an ad, so adview must be
            // set by then. If setup is not OK, the flag is left unchanged.
            mBillingClient.startConnection( new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (result.getPurchasesList() != null && !result.getPurchasesList().isEmpty()) {
                                Purchase purchase = result.getPurchasesList().get(0);

                                subscribed = true;
                            } else {
                                subscribed = false;
                                // Not subscribed: show ads
                                AdRequest adRequest = new AdRequest.Builder().build();
                                adview.loadAd(adRequest);
                            }

                        } else {
                            subscribed = false;
                            AdRequest adRequest = new AdRequest.Builder().build();
                            adview.loadAd(adRequest);
                        }
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Shows the upgrade offer only while the activity is not finishing, since showing a dialog on
     * a finishing activity can fail with a window error. Upgrade fetches the subscription SKU's
     * details, which lead into the purchase flow; Cancel only dismisses.
     */
    private void showWelcomeMessageAndUpgrade() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

        alertDialog.setTitle("Upgrade for only 10Rs per month");
        alertDialog.setMessage("Upgrade to receive alerts and unlock all features of Track for just Rs 10 per month. You can cancel anytime later. Go ahead and give a try");
        alertDialog.setPositiveButton(R.string.Upgrade, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                List<String> skus = new ArrayList<String>();
                skus.add("jalnemex_patients_123");
                querySkuDetailsAsync(BillingClient.SkuType.SUBS, skus);
            }
        });


        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        });

        alertDialog.setCancelable(true);

        if(!mActivity.isFinishing()){

            alertDialog.create();
            alertDialog.show();

        }

    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Readiness is checked on each call, so after a disconnect the next call reconnects.
     * executeOnSuccess may be null, and it is dropped if setup returns any code other than OK.
     */
    public void startServiceConnectionIfNeeded(final Runnable executeOnSuccess) {
        if(mBillingClient.isReady()) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Only an OK response acts: the first returned SKU is purchased as a subscription whatever
     * itemType was queried, and an empty or null list shows an error toast. Non-OK responses show
     * nothing.
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType,
                                     final List<String> skuList) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query the SKU details async
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList).setType(itemType)
                        .build();

                mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

                            if(skuDetailsList != null && !skuDetailsList.isEmpty()){
                                SkuDetails skuDetails =skuDetailsList.get(0);
                                startPurchaseFlow(skuDetails, BillingClient.SkuType.SUBS);

                            } else {
                                Toast.makeText(mActivity, "Error while subscribing. Please contact support.", Toast.LENGTH_LONG).show();
                            }


                        }
                    }
                });
            }
        };

        startServiceConnectionIfNeeded(queryRequest);
    }

    public List<String> getSkus(@BillingClient.SkuType String type) {
        return SKUS.get(type);
    }

    /**
     * Runs launchBillingFlow once the client is ready; the outcome arrives later in
     * onPurchasesUpdated, not here.
     */
    public void startPurchaseFlow(final com.android.billingclient.api.SkuDetails skuDetails,
                                     final String billingType) {
        startServiceConnectionIfNeeded(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
            }
        });
    }

    /**
     * Ends the connection whether or not the client was ready.
     */
    public void destroy() {
        mBillingClient.endConnection();
    }

    /**
     * Queries the subscription purchases and updates the subscribed flag
     */
    public void queryPurchases() {

        startServiceConnectionIfNeeded(new Runnable() {
            @Override
            public void run() {
                // Same flag rules as queryToCheckIfCustomerSubscribedAlready but without loading
                // ads, and nothing changes if setup fails.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (result.getPurchasesList() != null && !result.getPurchasesList().isEmpty()) {
                        Purchase purchase = result.getPurchasesList().get(0);

                        subscribed = true;
                    } else {
                        subscribed = false;
                        // The user is not subscribed and you should remove premium features.
                    }

                } else {
                    subscribed = false;
                }

            }
        });
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Only an OK result with a non-null list is processed. The loop skips entries that are not
        // purchased and stops after the first purchased one, so for pending, purchased, purchased
        // only the second is reported to the server. Other codes, including cancellation, change
        // nothing.
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                subscribed = true;

                CustomerRequestVO customerRequestVO = new CustomerRequestVO();
                customerRequestVO.setPurchaseToken(purchase.getPurchaseToken());
                customerRequestVO.setSubscribed(true);
                customerRequestVO.setRegistered(true);
                updateCustomerService(customerRequestVO);
                break;
            }
        }
    }

    /**
     * The customer ID comes from the Login preferences key USER_ID. When that is absent, empty or
     * the DEFAULT fallback, the activity's id intent extra is used instead, and if that is also
     * null no request is sent.
     */
    public void updateCustomerService(CustomerRequestVO customerRequestVO){
        SharedPreferences sharedPref = mActivity.getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String instanceId = sharedPref.getString("USER_ID", "DEFAULT");
        if(instanceId == null || instanceId.isEmpty() || instanceId.equals("DEFAULT")){
            instanceId = mActivity.getIntent().getStringExtra("id");
        }
        Log.e("BILLING", "Instance :"+instanceId);

        if(instanceId != null){
        Call<CustomerVO> updateCall = RestUtil.updateCustomerService(instanceId, customerRequestVO);
        updateCall.enqueue(new Callback<CustomerVO>() {
            @Override
            public void onResponse(Call<CustomerVO> call, Response<CustomerVO> response) {
                // A null body, as Retrofit gives for an error response, shows the failure toast,
                // but the adapter is refreshed either way; a network failure shows the toast
                // without a refresh.
                CustomerVO customerVO = response.body();
                if (customerVO == null) {
                    Toast.makeText(mActivity, "Unable to create customer. Please try after sometime", Toast.LENGTH_SHORT).show();
                }

                if (customerTrackingAdapter != null) {
                    customerTrackingAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<CustomerVO> call, Throwable t) {
                Toast.makeText(mActivity, "Unable to create customer. Please try after sometime", Toast.LENGTH_SHORT).show();
            }
        });
        }
    }


}
