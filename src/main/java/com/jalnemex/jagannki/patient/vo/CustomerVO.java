package com.jalnemex.jagannki.patient.vo;

/**
 * A customer as the backend stores it.
 */
public class CustomerVO {
    private String id;

    public String getId() {
        return id;
    }
}
