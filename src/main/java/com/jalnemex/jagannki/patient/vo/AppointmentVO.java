/*
 * Mutable bean for one appointment, holding organisation, staff member, date-time and status, read
 * and written through getters and setters. The shown tests fill it by hand and give it to
 * AppointmentRecyclerAdapter, one row each.
 */
package com.jalnemex.jagannki.patient.vo;

import java.util.Date;

public class AppointmentVO {
    private String organizationName;
    private String organizationMobileNumber;
    private String staffName;
    private Date appointmentDateTime;
    /**
     * Held as the enum; rows show its message, so RESCHEDULED_DOCTOR reads Rescheduled by doctor
     * in the test.
     */
    private StatusEnum status;

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getOrganizationMobileNumber() {
        return organizationMobileNumber;
    }

    public void setOrganizationMobileNumber(String organizationMobileNumber) {
        this.organizationMobileNumber = organizationMobileNumber;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public Date getAppointmentDateTime() {
        return appointmentDateTime;
    }

    public void setAppointmentDateTime(Date appointmentDateTime) {
        this.appointmentDateTime = appointmentDateTime;
    }

    public StatusEnum getStatus() {
        return status;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }
}
