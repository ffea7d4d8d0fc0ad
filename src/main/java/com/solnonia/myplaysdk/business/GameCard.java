package com.solnonia.myplaysdk.business;

/** A stored-value game card: a payway that the game card page takes. */
public class GameCard extends Payment {
    public GameCard(String id, String name, boolean status, String statusDes) {
        super(id, name, status, statusDes);
    }
}
