/*
 * Mutable bean written only through setters, with no getters; Gson reads its fields directly when
 * RestUtil sends it.
 */
package com.jalnemex.jagannki.patient.vo;

/**
 * Body of the create and update customer calls. Fields left null are not sent.
 */
public class CustomerRequestVO {
    private String mobileNumber;
    private String name;
    private String country;
    private String failureReason;
    private String purchaseToken;
    /**
     * Boolean rather than boolean, so an unset flag stays null like the strings instead of reading
     * false.
     */
    private Boolean registered;
    private Boolean subscribed;

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /**
     * Boxes the argument, so after this call the flag is never null.
     */
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
