/*
 * Immutable record whose eight values are fixed by the constructor; only the staff member can be
 * read back, through getStaff.
 */
package com.jalnemex.jagannki.patient;

/**
 * One appointment held by DataManager: the patient, when, with whom, why, and its state.
 */
public class AppointmentInfo {
    private final String patientName;
    private final String patientPhone;
    private final String appointmentId;
    private final String date;
    private final String time;
    /**
     * The same StaffInfo object the caller passed in, shared rather than copied; it cannot change
     * either, since all its fields are final.
     */
    private final StaffInfo staff;
    private final String reason;
    private final String status;

    public AppointmentInfo(String patientName, String patientPhone, String appointmentId, String date,
                           String time, StaffInfo staff, String reason, String status) {
        this.patientName = patientName;
        this.patientPhone = patientPhone;
        this.appointmentId = appointmentId;
        this.date = date;
        this.time = time;
        this.staff = staff;
        this.reason = reason;
        this.status = status;
    }

    public StaffInfo getStaff() {
        return staff;
    }
}
