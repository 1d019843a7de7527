/*
 * Checks the DataManager singleton against its seeded data, then changes that data in place: it
 * creates and removes an appointment and a staff member by index. The same instance is returned on
 * every call, so these changes last for the rest of the process. The seed counts asserted first
 * therefore hold only on fresh data.
 */
package com.jalnemex.jagannki.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DataManagerTest {

    @Test
    public void seedsStaffAndAppointmentsAndKeepsThemPerStaff() {
        DataManager dataManager = DataManager.getInstance();
        assertSame(dataManager, DataManager.getInstance());
        assertEquals(3, dataManager.getStaffs().size());
        assertEquals(7, dataManager.getAppointments().size());
        assertEquals(3, dataManager.getCustomerTrackingResponses().size());

        StaffInfo clara = dataManager.getStaff("Clara");
        assertEquals("Clara", clara.getStaffName());
        assertNull(dataManager.getStaff("Nobody"));
        // Clara holds five of the seven seeded appointments, and the list and the count agree.
        assertEquals(5, dataManager.getAppointments(clara).size());
        assertEquals(5, dataManager.getAppointmentCount(clara));
        assertEquals(1, dataManager.getAppointmentsForStaff("Alice").size());
        // A null staff name gives an empty list rather than an exception.
        assertEquals(0, dataManager.getAppointmentsForStaff(null).size());

        AppointmentInfo asha = dataManager.getAppointments().get(0);
        assertEquals(0, dataManager.findAppointment(asha));
        int created = dataManager.createNewAppointment();
        // The new appointment is appended, so its index is the old size, 7. It is tied to no
        // staff, so Clara's count stays at 5.
        assertEquals(7, created);
        assertEquals(0, dataManager.getAppointmentCount(clara) - 5);
        dataManager.removeAppointment(created);
        dataManager.removeAppointment(0);
        // Once the first seeded appointment is removed it is no longer found. It was Alice's only
        // one, so her list becomes empty.
        assertEquals(-1, dataManager.findAppointment(asha));
        assertEquals(0, dataManager.getAppointmentsForStaff("Alice").size());

        int staff = dataManager.createNewStaff();
        assertEquals(3, staff);
        assertNull(dataManager.getStaffs().get(staff).getStaffName());
        dataManager.removeStaff(staff);
        assertEquals(3, dataManager.getStaffs().size());
        assertEquals("Sam Porter", dataManager.getCurrentUserName());
        assertEquals("sam.porter@mail.example", dataManager.getCurrentUserEmail());
    }
}
