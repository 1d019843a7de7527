/*
 * Shows the help screen: a fixed description of the app, the support email from string resources,
 * and a call icon that phones the support number. Tapping the icon builds an ACTION_CALL intent,
 * asks for CALL_PHONE if it is missing, and starts the call only when the permission is already
 * granted. The user's answer to the request comes back later in onRequestPermissionsResult under
 * request code 2.
 */
package com.jalnemex.jagannki.patient;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

public class HelpActivity extends AppCompatActivity {
    private  TextView supportEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView about = findViewById(R.id.text_about);
        about.setText("Welcome to Jalnemex your appointment tracking system. You can view your queue position, distance to hospital, travel duration, alerts on when you have to start from home .Gone are those days waiting in queues without any knowledge of your appointment status. To track your appointments please talk to your doctor to download the Jalnemex for doctors app in playstore and book appointments." +
                "For any support please contact us in the email provided below and we can get in touch with your doctor.");

        supportEmail = findViewById(R.id.mobile_about);
        supportEmail.setText(getResources().getString(R.string.support_email));

        ImageView imageCall = findViewById(R.id.image_call_about);
        imageCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL places the call directly instead of opening the dialer, which is why
                // it needs the CALL_PHONE permission.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + getResources().getString(R.string.support_mobile)));
                // requestPermissions returns at once and the user answers later. So on a first tap
                // without the permission, the check below still fails and the toast appears. The
                // call only starts on a later tap, once the permission has been granted.
                if (ActivityCompat.checkSelfPermission(HelpActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(HelpActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 2);
                }
                if (ActivityCompat.checkSelfPermission(HelpActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                } else {
                    Toast.makeText(HelpActivity.this, "Permission not granted. Please dial the number.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 2 matches the request sent from the call icon. An empty grantResults array means
        // the request was cancelled, so the length is checked before reading the first entry.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }


        }
    }
}
