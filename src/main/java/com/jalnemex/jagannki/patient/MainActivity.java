package com.jalnemex.jagannki.patient;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * The tracking screen LoginActivity opens, with the extras phone, id, sign_up and name: the live
 * queue of the customer's appointments, polled from the backend.
 */
public class MainActivity extends AppCompatActivity {

    private CustomerTrackingAdapter customerTrackingAdapter;
    private BillingUtility billingUtility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter asks for travel directions while it binds a row, on this thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AdView adView = findViewById(R.id.adView);
        billingUtility = new BillingUtility(this, null, adView);
        customerTrackingAdapter = new CustomerTrackingAdapter(this, new ArrayList<>(), billingUtility);
        customerTrackingAdapter.setPhone(getIntent().getStringExtra("phone"));
        customerTrackingAdapter.setName(getIntent().getStringExtra("name"));
        RecyclerView recyclerView = findViewById(R.id.list_track_appointments);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(customerTrackingAdapter);

        billingUtility.queryToCheckIfCustomerSubscribedAlready();
        customerTrackingAdapter.getHandler().post(customerTrackingAdapter.getRunnable());
    }

    /**
     * Request code 2 is the adapter's location request: once granted, poll again so that travel
     * time is read; else show the queue without it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                customerTrackingAdapter.getHandler().removeCallbacks(customerTrackingAdapter.getRunnable());
                customerTrackingAdapter.getHandler().post(customerTrackingAdapter.getRunnable());
            } else {
                customerTrackingAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        customerTrackingAdapter.getHandler().removeCallbacks(customerTrackingAdapter.getRunnable());
        billingUtility.destroy();
        super.onDestroy();
    }
}
