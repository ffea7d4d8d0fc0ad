/*
 * Holds two shared string keys for registration and token-sent status.
 */
package com.dortavan.g023g.prod;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
