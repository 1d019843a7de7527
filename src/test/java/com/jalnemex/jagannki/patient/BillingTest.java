/*
 * Drives BillingUtility and BillingUtil with hand-made Purchase objects and a test backend. It
 * checks the subscribed flag, the purchase sheet, the toasts and what reaches the backend. A
 * purchase completes when a test calls onPurchasesUpdated directly, and the stored customer is
 * then polled with await until the change shows. Customers are created through RestUtil first, and
 * their ids are handed to the screen or stored under LOGIN_USER_ID.
 */
package com.jalnemex.jagannki.patient;

import static com.jalnemex.jagannki.patient.TestBackend.PHONE;
import static com.jalnemex.jagannki.patient.TestBackend.appointment;
import static com.jalnemex.jagannki.patient.TestBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.jalnemex.jagannki.patient.util.RestUtil;
import com.jalnemex.jagannki.patient.vo.CustomerRequestVO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Started only by the tests that use it; the others leave it null, which tearDown allows.
     */
    private BackendServer backend;

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    /**
     * Builds a Purchase from a JSON original holding the token, state and acknowledged flag, with
     * an empty signature.
     */
    private static Purchase purchase(String token, int state, boolean acknowledged) throws Exception {
        return new Purchase("{\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state + ",\"acknowledged\":" + acknowledged + "}", "");
    }

    /**
     * In these tests a launched purchase flow appears as an alert dialog whose message starts with
     * the product id.
     */
    private static String purchaseSheet() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String createCustomer() throws Exception {
        CustomerRequestVO customerRequestVO = new CustomerRequestVO();
        customerRequestVO.setMobileNumber(PHONE);
        customerRequestVO.setRegistered(true);
        // execute() blocks on the test thread until the backend answers; the returned id is what
        // the screen or the preferences are given.
        return RestUtil.createCustomerService(customerRequestVO).execute().body().getId();
    }

    /**
     * Index 0 is the one customer each test creates.
     */
    private JsonObject customer() {
        return backend.customers().get(0).getAsJsonObject();
    }

    @Test
    public void upgradeStartsThePurchaseFlowAndAPurchaseSubscribesTheCustomer() throws Exception {
        backend = TestBackend.start(appointment(PHONE, "Bloom Clinic", "Dr Nora", 20, "Created", ""));
        MainActivity activity = MainActivityTest.open(createCustomer());
        // Reads the private field billingUtility by reflection, so renaming that field breaks this
        // test.
        Field field = MainActivity.class.getDeclaredField("billingUtility");
        field.setAccessible(true);
        BillingUtility billingUtility = (BillingUtility) field.get(activity);
        assertFalse(billingUtility.isSubscribed());

        MainActivityTest.firstRow(activity).findViewById(R.id.button_upgrade).performClick();
        // The sheet starts with the product id and its price.
        assertTrue(purchaseSheet().startsWith("jalnemex_patients_123: Rs 10.00"));

        // A purchased, unacknowledged purchase marks the customer subscribed at once; the backend
        // shows subscribed and the token only later, hence the await.
        billingUtility.onPurchasesUpdated(ok(), Collections.singletonList(purchase("token-1", Purchase.PurchaseState.PURCHASED, false)));
        assertTrue(billingUtility.isSubscribed());
        await(() -> customer().has("subscribed"));
        assertTrue(customer().get("subscribed").getAsBoolean());
        assertEquals("token-1", customer().get("purchaseToken").getAsString());
    }

    @Test
    public void pendingPurchaseOrUnknownProductSubscribesNobodyAndTheLoginIdIsUpdated() throws Exception {
        backend = TestBackend.start();
        BillingTestActivity activity = Robolectric.buildActivity(BillingTestActivity.class).setup().get();
        // commit() writes synchronously, so the id is in place before BillingUtility is created.
        activity.getSharedPreferences("Login", 0).edit().putString(LoginActivity.LOGIN_USER_ID, createCustomer()).commit();
        BillingUtility billingUtility = new BillingUtility(activity, null, null);
        billingUtility.queryPurchases();
        assertFalse(billingUtility.isSubscribed());

        // A pending purchase must leave the customer unsubscribed.
        billingUtility.onPurchasesUpdated(ok(), Collections.singletonList(purchase("token-2", Purchase.PurchaseState.PENDING, false)));
        assertFalse(billingUtility.isSubscribed());
        // gold_monthly is not a known product, so the query ends in the error toast.
        billingUtility.querySkuDetailsAsync(BillingClient.SkuType.SUBS, Collections.singletonList("gold_monthly"));
        assertEquals("Error while subscribing. Please contact support.", ShadowToast.getTextOfLatestToast());

        // A completed purchase sends its token to the customer under the stored login id.
        billingUtility.onPurchasesUpdated(ok(), Collections.singletonList(purchase("token-3", Purchase.PurchaseState.PURCHASED, false)));
        await(() -> customer().has("purchaseToken"));
        assertEquals("token-3", customer().get("purchaseToken").getAsString());
    }

    /**
     * The buy button on BillingTestActivity is visible from the start and opens the same purchase
     * sheet.
     */
    @Test
    public void billingTestScreenBuyButtonStartsThePurchaseFlow() {
        BillingTestActivity activity = Robolectric.buildActivity(BillingTestActivity.class).setup().get();
        View buy = activity.findViewById(R.id.buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        assertTrue(purchaseSheet().startsWith("jalnemex_patients_123"));
    }

    @Test
    public void billingUtilShowsThePriceBuysAndAcknowledges() throws Exception {
        BillingTestActivity activity = Robolectric.buildActivity(BillingTestActivity.class).setup().get();
        BillingUtil billingUtil = new BillingUtil(activity, null);
        assertFalse(billingUtil.isSubscribed());
        assertTrue(billingUtil.areSubscriptionsSupported());

        // Querying the monthly product shows a price dialog before any purchase; its positive
        // button starts the flow.
        billingUtil.querySkuDetailsAsync(BillingClient.SkuType.SUBS, Collections.singletonList("jalnemex_patients_123"), billingUtil);
        AlertDialog price = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Monthly Subscription Payment", ((TextView) price.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) price.findViewById(android.R.id.message)).getText().toString().startsWith("Monthly Price :Rs 10.00"));
        price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The flow is launched through the main looper, so the looper is idled before the sheet is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(purchaseSheet().startsWith("jalnemex_patients_123"));

        // One new and one already acknowledged purchase: only the new one is acknowledged, as the
        // single log entry under BillingClient shows.
        List<Purchase> purchases = Arrays.asList(purchase("new", Purchase.PurchaseState.PURCHASED, false),
                purchase("old", Purchase.PurchaseState.PURCHASED, true));
        billingUtil.onPurchasesUpdated(ok(), purchases);
        List<ShadowLog.LogItem> acknowledged = ShadowLog.getLogsForTag("BillingClient");
        assertEquals(1, acknowledged.size());
        assertEquals("acknowledged new", acknowledged.get(0).msg);
        billingUtil.destroy();
    }
}
