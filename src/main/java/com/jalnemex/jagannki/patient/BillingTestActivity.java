/*
 * Screen that offers one subscription through BillingUtility. It starts a purchase query on
 * creation and shows a buy button whose tap fetches the subscription's details, which then open
 * the purchase flow. The button is hidden whenever the cached subscribed flag is true; this is
 * checked in onCreate and again in onStart.
 */
package com.jalnemex.jagannki.patient;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.List;

public class BillingTestActivity extends AppCompatActivity {
    Button buyButton;
    private BillingUtility billingUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_test);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // No tracking adapter or ad view is passed; the calls this screen makes do not use either.
        billingUtil = new BillingUtility(BillingTestActivity.this, null, null);
        billingUtil.queryPurchases();
        buyButton = findViewById(R.id.buy_button);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> skus = new ArrayList<String>();
                skus.add("jalnemex_patients_123");
                billingUtil.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skus);
            }
        });

        // queryPurchases finishes asynchronously once the client connects, so this reads the flag
        // as it is now, not the query's result.
        if(billingUtil.isSubscribed()){
            buyButton.setVisibility(View.INVISIBLE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onStart(){
        super.onStart();
        if(billingUtil != null && billingUtil.isSubscribed()){
            buyButton.setVisibility(View.INVISIBLE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
        }
    }

}
