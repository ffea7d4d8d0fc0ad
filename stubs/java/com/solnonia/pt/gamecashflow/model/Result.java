package com.solnonia.pt.gamecashflow.model;

/** Stand-in for the carrier billing SDK's outcomes. */
public enum Result {
    PAY_SUCCESS, CANCEL, UNKNOWN, LOGOUT_SUCCESS
}
