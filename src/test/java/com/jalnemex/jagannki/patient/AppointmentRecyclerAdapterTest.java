/*
 * Checks that AppointmentRecyclerAdapter draws one row per appointment and that a row's call
 * button dials only once the phone permission is held. The rows are bound in a bare Robolectric
 * activity and laid out by hand. The button is then clicked twice, once before and once after the
 * permission is granted.
 */
package com.jalnemex.jagannki.patient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnemex.jagannki.patient.vo.AppointmentVO;
import com.jalnemex.jagannki.patient.vo.StatusEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AppointmentRecyclerAdapterTest {

    /**
     * Fills only the five fields the rows show.
     */
    private static AppointmentVO appointment(String organisation, String staff, StatusEnum status, String phone) {
        AppointmentVO appointment = new AppointmentVO();
        appointment.setOrganizationName(organisation);
        appointment.setStaffName(staff);
        appointment.setStatus(status);
        appointment.setOrganizationMobileNumber(phone);
        // GregorianCalendar months count from 0, so 11 is the twelfth month, expected as Dec in
        // the date text; 9 and 5 become 09.05.
        appointment.setAppointmentDateTime(new GregorianCalendar(2026, 11, 24, 9, 5).getTime());
        return appointment;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheAppointmentsAndCallOnceAllowed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AppointmentRecyclerAdapter(activity, Arrays.asList(
                appointment("Sunrise Multispeciality Hospital", "Dr Nora Fernandes-Iyer", StatusEnum.RESCHEDULED_DOCTOR, "5550100099"),
                appointment("Bloom Clinic", "Dr Arjun", StatusEnum.CREATED, "5550100098"))));
        activity.setContentView(list);
        // A manual measure and layout attach the rows without a frame pass; both rows must fit in
        // the 2000-pixel height for getChildAt(1) to find the second.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        View first = list.getChildAt(0);
        // Longer names are cut to 15 characters: the 32-character first organisation name keeps
        // its first 15, while the 12-character second one stays whole.
        assertEquals("Sunrise Multisp", text(first, R.id.text_organisation_name));
        assertEquals("Dr Nora Fernand", text(first, R.id.text_staff_name));
        assertEquals("24.Dec.2026: 09.05", text(first, R.id.text_appointment_date));
        assertEquals("Rescheduled by doctor", text(first, R.id.text_appointment_status));
        View second = list.getChildAt(1);
        assertEquals("Bloom Clinic", text(second, R.id.text_organisation_name));

        // Without the permission, a click requests CALL_PHONE and shows a toast instead of
        // calling.
        second.findViewById(R.id.button_appointment_call).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Please grant permission and try clicking call button again", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        second.findViewById(R.id.button_appointment_call).performClick();
        // After the grant, the click starts an ACTION_CALL intent for the organisation's number,
        // prefixed by tel:.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100098", call.getDataString());
    }
}
