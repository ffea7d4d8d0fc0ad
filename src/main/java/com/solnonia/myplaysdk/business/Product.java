/*
 * Immutable product entry. toString returns the name because ArrayAdapter renders each item
 * through toString. allowed and unallowedMsg decide whether choosing the product goes ahead or
 * shows that message.
 */
package com.solnonia.myplaysdk.business;

public class Product {
    private final String id;
    private final String name;
    private final String des;
    private final boolean allowed;
    private final String unallowedMsg;

    public Product(String id, String name, String des, boolean allowed, String unallowedMsg) {
        this.id = id;
        this.name = name;
        this.des = des;
        this.allowed = allowed;
        this.unallowedMsg = unallowedMsg;
    }

    public String getId() { return id; }
    public boolean isAllowed() { return allowed; }
    public String getUnallowedMsg() { return unallowedMsg; }

    // the product list shows this
    @Override
    public String toString() { return name; }
}
