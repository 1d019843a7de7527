/*
 * Tests the appointment-tracking screen against a local backend seeded through TestBackend. The
 * open helper starts MainActivity with the extras LoginActivity sends and waits for the first poll
 * to fill the list. It then grants the location request and waits until rows are laid out. The
 * tests check what a row shows for an unsubscribed user, including the ad view. They also check
 * the call button's permission flow and the map icon's navigation intent.
 */
package com.jalnemex.jagannki.patient;

import static com.jalnemex.jagannki.patient.TestBackend.PHONE;
import static com.jalnemex.jagannki.patient.TestBackend.appointment;
import static com.jalnemex.jagannki.patient.TestBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private BackendServer backend;

    /**
     * Each test assigns backend itself before opening the screen; it is stopped here.
     */
    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the tracking screen as LoginActivity does, and waits for the first poll. */
    static MainActivity open(String id) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("phone", PHONE).putExtra("id", id)
                .putExtra("sign_up", true).putExtra("name", "Asha");
        intent.setClassName("com.jalnemex.jagannki.patient", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_track_appointments);
        // The adapter has items once the first poll has answered; rows are laid out later.
        await(() -> list.getAdapter().getItemCount() > 0);
        // The first poll asks for the location; the user allows it.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granting through the shadow only changes what permission checks return, so the result
        // callback is called by hand.
        activity.onRequestPermissionsResult(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Waiting for child views ensures firstRow finds a laid-out row.
        await(() -> list.getChildCount() > 0);
        return activity;
    }

    static View firstRow(MainActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.list_track_appointments)).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheQueueOfThePhoneWithUpgradeAndAdsWhenNotSubscribed() throws Exception {
        // The other phone's appointment is five minutes in the past and this phone's is twenty
        // minutes ahead, both "Created". That leaves exactly one person before this user in the
        // queue.
        backend = TestBackend.start(appointment("+915550100002", "Bloom Clinic", "Dr Nora", -5, "Created", ""),
                appointment(PHONE, "Bloom Clinic", "Dr Nora", 20, "Created", ""));
        MainActivity activity = open(null);

        View row = firstRow(activity);
        assertEquals("Bloom Clinic", text(row, R.id.text_organisation));
        assertEquals("Dr Nora", text(row, R.id.text_staff));
        assertEquals("No. of people currently before you in the queue today : 1", text(row, R.id.text_queue_status));
        // "Asha" comes from the name extra set in open.
        assertEquals("Hello Asha", text(row, R.id.text_user));
        // The BillingClient shown returns no purchases, so the row offers an upgrade and hides
        // travel time.
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_upgrade).getVisibility());
        assertTrue(text(row, R.id.text_alert).startsWith("Please click on upgrade"));
        assertTrue(text(row, R.id.text_travel_time).endsWith("Can be viewed after upgrade"));

        AdView adView = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals("Advertisement", adView.getText().toString());
    }

    @Test
    public void callAsksPermissionThenCallsAndMapNavigates() throws Exception {
        backend = TestBackend.start(appointment(PHONE, "Bloom Clinic", "Dr Nora", 20, "Created", ""));
        MainActivity activity = open(null);
        View row = firstRow(activity);

        row.findViewById(R.id.button_call_org).performClick();
        // The first click only requests CALL_PHONE; the call starts after the grant below.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        row.findViewById(R.id.button_call_org).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is the organisation's contactNumber from TestBackend's seed data.
        assertEquals("tel:5550100099", call.getDataString());

        row.findViewById(R.id.map_icon).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // The destination is the organisation's address, sent to the Google Maps package as a
        // navigation URI.
        assertEquals("google.navigation:q=" + TestBackend.BLOOM_ADDRESS, map.getData().toString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
    }
}
