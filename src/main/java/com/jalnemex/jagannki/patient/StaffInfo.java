/*
 * Immutable record of four values set once by the constructor; only the name is readable, through
 * getStaffName.
 */
package com.jalnemex.jagannki.patient;

/**
 * A doctor or other staff member who takes appointments.
 */
public class StaffInfo {
    private final String staffName;
    private final String phone;
    private final String email;
    private final String speciality;

    /**
     * Nothing is checked here, so a null passed in is kept as is.
     */
    public StaffInfo(String staffName, String phone, String email, String speciality) {
        this.staffName = staffName;
        this.phone = phone;
        this.email = email;
        this.speciality = speciality;
    }

    public String getStaffName() {
        return staffName;
    }
}
