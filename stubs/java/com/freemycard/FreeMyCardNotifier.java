package com.freemycard;

/** Stand-in for the FreeMyCard SDK's result callback. */
public interface FreeMyCardNotifier {
    void connectSuccess();

    void connectFailure();
}
