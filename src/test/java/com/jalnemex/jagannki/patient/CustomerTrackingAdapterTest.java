/*
 * Binds CustomerTrackingAdapter to a RecyclerView in a bare Robolectric activity. The setup grants
 * location permissions, sets a last known GPS fix and uses a BillingUtility that is already
 * subscribed; the tests then check row texts, colours and whether polling goes on. Each test
 * serves its appointments from a fresh test backend through poll(), which restarts the poll loop
 * and waits for the expected item count. Rows are read by binding a new holder in row(), so the
 * bind, including its directions request, runs on the test thread.
 */
package com.jalnemex.jagannki.patient;

import static com.jalnemex.jagannki.patient.TestBackend.PHONE;
import static com.jalnemex.jagannki.patient.TestBackend.appointment;
import static com.jalnemex.jagannki.patient.TestBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.jalnemex.jagannki.patient.util.DirectionUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;

import standin.BackendServer;

/**
 * The rules of the tracking rows and of polling, for a subscribed customer.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerTrackingAdapterTest {
    private BackendServer backend;
    private Activity activity;
    private RecyclerView list;
    private CustomerTrackingAdapter adapter;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both location permissions are granted here; one test withdraws the fine one to show the
        // queue without it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.045); // 5 km north of Bloom Clinic: 10 minutes at the stand-in's speed
        here.setLongitude(77.6);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This fix is the origin for the directions request, giving the 10 mins and 5.0 km the
        // first test expects.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        BillingUtility billingUtility = new BillingUtility(activity, null, null);
        // A purchased purchase marks the customer subscribed before the adapter exists, so the
        // rows show the subscriber's view.
        billingUtility.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"purchaseToken\":\"t\",\"purchaseState\":1}", "")));
        adapter = new CustomerTrackingAdapter(activity, new ArrayList<>(), billingUtility);
        adapter.setPhone(PHONE);
        adapter.setName("Asha");
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
    }

    @After
    public void tearDown() {
        // Removes any pending poll so that it cannot run into the next test.
        adapter.getHandler().removeCallbacks(adapter.getRunnable());
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * rows counts adapter items, and an empty reply still yields one item, the no-appointments
     * row, so poll(1) with no appointments waits for it.
     */
    private void poll(int rows, String... appointments) throws Exception {
        if (backend != null) {
            backend.stop();
        }
        backend = TestBackend.start(appointments);
        // Removing first keeps one pending run instead of two.
        adapter.getHandler().removeCallbacks(adapter.getRunnable());
        adapter.getHandler().post(adapter.getRunnable());
        await(() -> adapter.getItemCount() == rows);
    }

    private View row(int position) {
        // A fresh holder each time, so nothing from an earlier bind is left in its views.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder((CustomerTrackingAdapter.ViewHolder) holder, position);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Throws ClassCastException if the background is not a plain colour drawable.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void alertsFollowTravelTimeQueueAndStatus() throws Exception {
        // Four appointments at 10, -1, 60 and 180 minutes from now; the last two carry extra JSON
        // fields with their reasons.
        poll(4, appointment(PHONE, "Bloom Clinic", "Dr Nora", 10, "Created", ""),
                appointment(PHONE, "Bloom Clinic", "Dr Arjun", -1, "Created", ""),
                appointment(PHONE, "Bloom Clinic", "Dr Leela", 60, "Cancelled by doctor", ",\"cancelReason\":\"Doctor on leave\""),
                appointment(PHONE, "Bloom Clinic", "Dr Meera", 180, "Rescheduled by doctor", ",\"rescheduleReason\":\"Surgery\""));

        // Due in 10 minutes with a 10-minute drive: the alert says to start now, on red.
        View startNow = row(0);
        assertTrue(text(startNow, R.id.text_alert).startsWith("Please start now."));
        assertEquals(Color.RED, background(startNow.findViewById(R.id.card_alert)));
        assertEquals("Travel time from you current location to the hospital : 10 mins", text(startNow, R.id.text_travel_time));
        assertEquals("Travel distance from your current location to the hospital : 5.0 km", text(startNow, R.id.text_travel_distance));
        assertEquals("Hello Asha", text(startNow, R.id.text_user));

        // Started one minute ago: the alert says it is the customer's turn, on blue.
        View yourTurn = row(1);
        assertEquals("Its now your turn to meet the doctor. Best wishes", text(yourTurn, R.id.text_alert));
        assertEquals(Color.BLUE, background(yourTurn.findViewById(R.id.card_alert)));

        // Cancelled: the whole row turns red, and the alert and the time text both say so, the
        // alert with the reason.
        View cancelled = row(2);
        assertEquals("Your appointment is CANCELLED. Reason :Doctor on leave", text(cancelled, R.id.text_alert));
        assertEquals(Color.RED, background(cancelled));
        assertEquals("Your appointment is cancelled", text(cancelled, R.id.text_appointment_time));

        View rescheduled = row(3);
        assertEquals("Your appointment is :Rescheduled by doctor. REASON :Surgery", text(rescheduled, R.id.text_status));
        // Rescheduled and three hours away: only the status text carries the reason, and the alert
        // and the upgrade button are hidden.
        assertEquals(View.INVISIBLE, rescheduled.findViewById(R.id.text_alert).getVisibility());
        assertEquals(View.INVISIBLE, rescheduled.findViewById(R.id.button_upgrade).getVisibility());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        // An address the service cannot route to and a null origin both give null.
        assertNull(new DirectionUtility(activity).getDirectionsResult("Nowhere Clinic", here));
        assertNull(new DirectionUtility(activity).getDirectionsResult(TestBackend.BLOOM_ADDRESS, null));
    }

    @Test
    public void queueShowsWithOnlyApproximateLocation() throws Exception {
        // Only coarse location is left, yet the row still appears with its staff name.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        poll(1, appointment(PHONE, "Bloom Clinic", "Dr Nora", 20, "Created", ""));
        await(() -> list.getChildCount() == 1);
        assertEquals("Dr Nora", text(list.getChildAt(0), R.id.text_staff));
    }

    @Test
    public void queueCountsThoseAheadThatAreNotOver() throws Exception {
        // Appointments for three other phones with the same doctor come before this phone's at +2
        // minutes. Only this phone's appointment becomes a row, and only one of the other three is
        // expected to count as ahead.
        poll(1, appointment("+915550100002", "Bloom Clinic", "Dr Nora", -40, "Created", ""),
                appointment("+915550100003", "Bloom Clinic", "Dr Nora", -5, "Created", ""),
                appointment("+915550100004", "Bloom Clinic", "Dr Nora", 0, "Cancelled by patient", ""),
                appointment(PHONE, "Bloom Clinic", "Dr Nora", 2, "Created", ""));

        View row = row(0);
        assertEquals("No. of people currently before you in the queue today : 1", text(row, R.id.text_queue_status));
        assertTrue(text(row, R.id.text_appointment_time).startsWith("Your appointment could be delayed."));
    }

    @Test
    public void pollsAgainOnlyWhileAnAppointmentOfTodayIsOpen() throws Exception {
        // An appointment of today, rescheduled by the patient, keeps a poll pending.
        poll(1, appointment(PHONE, "Bloom Clinic", "Dr Nora", 0, "Rescheduled by patient", ""));
        assertTrue(adapter.getHandler().hasCallbacks(adapter.getRunnable()));

        // The negative count of minutes from the same time a month ago until now, e.g. -43200 when
        // that month has 30 days.
        long lastMonth = -ChronoUnit.MINUTES.between(LocalDateTime.now().minusMonths(1), LocalDateTime.now());
        // One is today's but cancelled, one is tomorrow's and one is last month's: none is an open
        // appointment of today, so no further poll is scheduled.
        poll(3, appointment(PHONE, "Bloom Clinic", "Dr Nora", 0, "Cancelled by doctor", ""),
                appointment(PHONE, "Bloom Clinic", "Dr Nora", 24 * 60, "Created", ""),
                appointment(PHONE, "Bloom Clinic", "Dr Nora", lastMonth, "Created", ""));
        assertFalse(adapter.getHandler().hasCallbacks(adapter.getRunnable()));
    }

    @Test
    public void noAppointmentsShowsTheNoticeAndAFailedCallStopsPolling() throws Exception {
        // With no appointments, one placeholder row shows the notice, hides the map icon and opens
        // a dialog.
        poll(1);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder((CustomerTrackingAdapter.ViewHolder) holder, 0);
        View row = holder.itemView;
        assertEquals("No Appointments", text(row, R.id.text_appointment_date));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.map_icon).getVisibility());
        assertEquals("Y wait in Q when U can JALNEMEX", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // With the backend down, the next poll fails, shows the support toast and schedules no
        // further run.
        backend.stop();
        adapter.getHandler().post(adapter.getRunnable());
        await(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Getting latest queue position. Please contact support"));
        assertFalse(adapter.getHandler().hasCallbacks(adapter.getRunnable()));
        // Already stopped, so tearDown and the next poll() must not stop it again.
        backend = null;

        // The same holder, rebound once an appointment arrives, shows its controls again.
        poll(1, appointment(PHONE, "Bloom Clinic", "Dr Nora", 20, "Created", ""));
        await(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.text_staff).equals("Dr Nora"));
        // RecyclerView reuses holders, so a bind for a real appointment must show again each view
        // that the empty row hid.
        adapter.bindViewHolder((CustomerTrackingAdapter.ViewHolder) holder, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.map_icon).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_call_org).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_organisation).getVisibility());
    }
}
