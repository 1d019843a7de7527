/*
 * Gson fills the fields straight from each entry of the tracking reply, parsing both dates with
 * RestUtil.DATE_FORMAT. The expected date-time, the delay flag and the cancel reason have getters
 * only, waitTime has a setter only, and the rest have both.
 */
package com.jalnemex.jagannki.patient.vo;

import java.util.Date;

/**
 * One tracked appointment as the backend answers it. Counts the backend leaves out read as 0.
 */
public class CustomerTrackingResponseVO {
    private String organisationName;
    private String organisationAddress;
    private String organisationContactNumber;
    private String staffName;
    /**
     * Parsed without a zone, so it is read in the device's default time zone.
     */
    private Date appointmentDateTime;
    private Date expectedAppointmentDateTime;
    /**
     * A primitive, so an entry without it reads as false.
     */
    private boolean delayed;
    /**
     * Kept as text; the tests send StatusEnum messages such as Cancelled by doctor, not constant
     * names.
     */
    private String status;
    private String rescheduleReason;
    private String cancelReason;
    private String promotionMessage;
    /**
     * Boxed so that a count missing from the reply stays null rather than 0 until a getter reads
     * it.
     */
    private Long currentPosition;
    private Long timeRemaining;
    private Long waitTime;

    public String getOrganisationName() {
        return organisationName;
    }

    public void setOrganisationName(String organisationName) {
        this.organisationName = organisationName;
    }

    public String getOrganisationAddress() {
        return organisationAddress;
    }

    public void setOrganisationAddress(String organisationAddress) {
        this.organisationAddress = organisationAddress;
    }

    public String getOrganisationContactNumber() {
        return organisationContactNumber;
    }

    public void setOrganisationContactNumber(String organisationContactNumber) {
        this.organisationContactNumber = organisationContactNumber;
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

    public Date getExpectedAppointmentDateTime() {
        return expectedAppointmentDateTime;
    }

    public boolean isDelayed() {
        return delayed;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRescheduleReason() {
        return rescheduleReason;
    }

    public void setRescheduleReason(String rescheduleReason) {
        this.rescheduleReason = rescheduleReason;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public String getPromotionMessage() {
        return promotionMessage;
    }

    public void setPromotionMessage(String promotionMessage) {
        this.promotionMessage = promotionMessage;
    }

    /**
     * Unboxes only a non-null value: a stored 3 gives 3, and null gives 0 instead of a
     * NullPointerException.
     */
    public long getCurrentPosition() {
        return currentPosition == null ? 0 : currentPosition;
    }

    public void setCurrentPosition(Long currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * Same null-to-0 rule as getCurrentPosition.
     */
    public long getTimeRemaining() {
        return timeRemaining == null ? 0 : timeRemaining;
    }

    public void setTimeRemaining(Long timeRemaining) {
        this.timeRemaining = timeRemaining;
    }

    /**
     * The boxed value is stored as given, null included.
     */
    public void setWaitTime(Long waitTime) {
        this.waitTime = waitTime;
    }
}
