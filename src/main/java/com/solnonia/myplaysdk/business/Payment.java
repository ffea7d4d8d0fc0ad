/*
 * Immutable description of one payment method: id, display name, an availability flag and its
 * status text. toString returns the name, so adapters display it.
 */
package com.solnonia.myplaysdk.business;

public class Payment {
    private final String id;
    private final String name;
    private final boolean status;
    private final String statusDes;

    public Payment(String id, String name, boolean status, String statusDes) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.statusDes = statusDes;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isStatus() { return status; }
    public String getStatusDes() { return statusDes; }

    // the list dialog shows this
    @Override
    public String toString() { return name; }
}
