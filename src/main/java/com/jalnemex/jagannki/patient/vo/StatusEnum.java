package com.jalnemex.jagannki.patient.vo;

/**
 * Appointment states as the backend reports them; the status strings in the tracking response
 * are these status messages.
 */
public enum StatusEnum {
    CREATED("Created"),
    RESCHEDULED_PATIENT("Rescheduled by patient"),
    RESCHEDULED_DOCTOR("Rescheduled by doctor"),
    CANCELLED_BY_DOCTOR("Cancelled by doctor"),
    CANCELLED_BY_PATIENT("Cancelled by patient");

    private final String statusMessage;

    StatusEnum(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
